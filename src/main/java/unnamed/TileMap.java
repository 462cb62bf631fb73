/*
 * Loads an isometric board from a map resource, a style resource chosen by the map's style id, and
 * a shared thing table, then links cells and draws the board each frame. Construction order
 * matters: readMapFile sets size, layerCount, styleId and cells, and the later steps depend on
 * them. drawMap walks the outer index from size-1 down and the inner index up, projects each cell
 * with isoX/isoY plus the camera offset, and culls points outside the min/max bounds. It then
 * draws tile layers, the cell's thing and the player markers. flashCell and setHighlight block for
 * 20 frames while toggling cursorVisible, which drawCell reads to overlay the cursor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap
{
    /**
     * Pixel metrics: cellWidth and cellHeight centre exit images and size the board, levelHeight
     * lifts each height level, and isoHalfWidth and isoHalfHeight are the projection steps.
     */
    public static byte cellWidth = 60;
    public static byte cellHeight = 28;
    public static byte cellDepth = 38;
    public static byte levelHeight = 10;
    public static byte isoHalfWidth = 32;
    public static byte isoHalfHeight = 16;
    public static byte stepHeight = 2;

    public String mapName;
    public byte size;
    public byte layerCount;
    public byte styleId;

    public HotspotSprite[] styles;
    public Property[] cells;
    /**
     * One size-by-size grid with six shorts per cell; clearFlags resets slots 0–4 to -1 and leaves
     * slot 5 as it is.
     */
    public short[][][] cellFlags;

    /**
     * Thirty-two colour bands painted top to bottom by drawSky, filled from the map file or by
     * setSkyGradient.
     */
    public int[] skyColors = new int[32];
    public String musicName = "";
    public Graphics graphics;
    public BoardScreen context;
    public MapThing[] things;
    public byte originX;
    public byte originY;
    public byte originZ;
    public int seed;
    public EventScript2[] objects;
    public byte frameCounter;
    /**
     * Culling box for projected cell origins: two cells of slack on the left and top and one cell
     * on the right and bottom let partly visible tiles through. With cellWidth 60, minX is -120.
     */
    public int minX = -cellWidth * 2;
    public int minY = -cellHeight * 2;
    public int maxX = MainCanvas.screenWidth + cellWidth;
    public int maxY = MainCanvas.screenHeight + cellHeight;
    /**
     * Index of the cell flashed by flashCell, or -1 for none.
     */
    public int selectedCell = -1;
    /**
     * When highlightList is set, drawCell matches by highlightGroup against zone if that is not
     * -1, otherwise by highlightKind against status.
     */
    public Vector highlightList;
    public int highlightGroup = -1;
    public int highlightKind;
    public Sprite cursorSprite = GameUtil.loadSprite("/images/map/tilew.png", 1, 1);
    public boolean cursorVisible = false;

    public TileMap(String mapName, BoardScreen context, Graphics graphics)
    {
        this.context = context;
        this.graphics = graphics;
        this.mapName = mapName;
        init();
    }

    private void init()
    {
        // readStyles needs styleId, and the steps after it need size and layerCount, all of which
        // this call sets.
        readMapFile();
        readStyles();
        readThings();
        cellFlags = new short[size][size][6];
        // Vertical margin grows with the layer count, for example 3 layers give 3 * 10 + 50 = 80.
        context.margin = layerCount * levelHeight + 50;
        linkCells();
    }

    /**
     * Builds nextProperty links between cells. A kind 2 cell is reached from the neighbour its
     * tier names, and it gets status -1. Kinds 3, 4, 8 and 9 list source coordinates in links.
     * Each listed cell found points to the target, which gets status -2 and level 1.
     */
    private void linkCells()
    {
        for(int i = 0; i < cells.length; i++)
        {
            // Same row-major order as indexOf. With size 8, i = 19 gives x 3 and y 2.
            int x = i % size;
            int y = i / size;
            HotspotSprite obj;

            if((obj = getStyleAt(x, y)) == null)
                continue;

            if(obj.kind == 2)
            {
                Property mTarget = getCell(x, y);
                Property mFrom = null;

                // the tier picks the neighbouring cell that leads into this one
                switch(getCell(x, y).tier)
                {
                case 0:
                    mFrom = getCell(x + 1, y);
                    break;

                case 1:
                    mFrom = getCell(x - 1, y);
                    break;

                case 2:
                    mFrom = getCell(x, y - 1);
                    break;

                case 3:
                    mFrom = getCell(x, y + 1);
                    break;
                }

                // A tier outside 0–3 leaves mFrom null, so no link is made.
                if(mFrom != null)
                {
                    mTarget.status = -1;
                    mFrom.nextProperty = mTarget;
                }
            }
            else if(obj.kind == 3 || obj.kind == 4 || obj.kind == 8 || obj.kind == 9)
            {
                Property mTarget;

                // Cells with no links array are skipped; status and level change only when at
                // least one listed cell resolves.
                if((mTarget = getCell(x, y)).links != null)
                {
                    for(int k = 0; k < mTarget.links.length; k++)
                    {
                        Property mFrom;

                        if((mFrom = getCell(mTarget.links[k][0], mTarget.links[k][1])) != null)
                        {
                            mTarget.status = -2;
                            mTarget.level = 1;
                            mFrom.nextProperty = mTarget;
                        }
                    }

                }
            }
        }

    }

    public final void startMusic()
    {
        if(!musicName.equals(""))
            GameUtil.playMusic(musicName, -1);
        else
            GameUtil.stopMusic();
    }

    private void readMapFile()
    {
        try
        {
            // The map file is read strictly in this order: header bytes, size*size cells, 32 sky
            // colours, an optional music name, the origin, the seed, then the object ids. Any
            // error is printed and the fields read so far are kept.
            DataInputStream mStream = new DataInputStream(getClass().getResourceAsStream("/file/map/" + mapName));
            size = mStream.readByte();
            layerCount = mStream.readByte();
            styleId = mStream.readByte();
            // Cells are row-major, and each Property receives its column i % size and row i / size
            // before reading its own record.
            cells = new Property[size * size];

            for(int i = 0; i < cells.length; i++)
                cells[i] = new Property((byte)(i % size), (byte)(i / size), layerCount, mStream);

            for(int i = 0; i < skyColors.length; i++)
                skyColors[i] = mStream.readInt();

            if(mStream.readBoolean())
                musicName = mStream.readUTF();

            originX = mStream.readByte();
            originY = mStream.readByte();
            originZ = mStream.readByte();
            seed = mStream.readInt();
            // The object count is a signed byte; a negative value throws when the array is
            // created, which the catch below prints.
            objects = new EventScript2[mStream.readByte()];

            for(int i = 0; i < objects.length; i++)
                objects[i] = MainCanvas.saveManager.findEvent(mStream.readInt());

            mStream.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void readStyles()
    {
        DataInputStream mStream = new DataInputStream(getClass().getResourceAsStream("/file/mapstyle/" + styleId));

        try
        {
            // One extra slot so that payload values index styles directly. Slot 0 stays null, and
            // payload values of 0 or less mean an empty layer.
            styles = new HotspotSprite[mStream.readByte() + 1];

            for(int i = 1; i < styles.length; i++)
                styles[i] = MainCanvas.saveManager.findImageSpec(mStream.readInt()).createSprite();

            mStream.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    private void readThings()
    {
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/file/mapthing"));
            // Count byte, then one MapThing record each, read in sequence from the same stream.
            things = new MapThing[in.readByte()];

            for(int i = 0; i < things.length; i++)
                things[i] = new MapThing(in);

            in.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Marks the cell, then blinks the cursor over 20 frames: on for i % 10 in 0–4, off for 5–9.
     * The last pass (i = 19) leaves cursorVisible false before the selection is cleared.
     */
    public final void flashCell(int col, int row)
    {
        BoardScreen.instance.map.selectedCell = BoardScreen.instance.map.indexOf(col, row);

        for(int i = 0; i < 20; i++)
        {
            cursorVisible = i % 10 <= 4;
            BoardScreen.instance.waitFrame();
        }

        BoardScreen.instance.map.selectedCell = -1;
    }

    /**
     * A source with status 0 highlights list cells whose status is 0. Any other source highlights
     * list cells in the same zone. After the 20-frame blink, both selectors return to -1 and the
     * list is dropped.
     */
    public final void setHighlight(Vector targets, Property source)
    {
        highlightList = targets;

        if(source.status == 0)
            highlightKind = source.status;
        else
            highlightGroup = source.zone;

        for(int i = 0; i < 20; i++)
        {
            cursorVisible = i % 10 <= 4;
            BoardScreen.instance.waitFrame();
        }

        highlightGroup = -1;
        highlightKind = -1;
        BoardScreen.instance.map.highlightList = null;
    }

    /**
     * Draws a top-down minimap centred in a 128-pixel panel. Tile size comes from integer
     * division: size 12 gives 10 pixels and a 120-pixel grid, while size 16 gives 7 pixels and
     * 112. Each square is inset one pixel and uses the owner's colour, else the style colour, and
     * is skipped for an unowned kind 0 style.
     */
    public final void drawMinimap(int backdrop)
    {
        int panelX = GameUtil.centerX(128);
        int panelY = GameUtil.centerY(128);
        int tilePx = 120 / size;
        int mapStartX = GameUtil.centerX(tilePx * size);
        int mapStartY = GameUtil.centerY(tilePx * size);
        UiPainter.drawPanel(backdrop, panelX, panelY, 128, 128);
        graphics.setColor(255, 0, 0);

        for(int row = size - 1; row >= 0; row--)
        {
            for(int col = 0; col < size; col++)
            {
                HotspotSprite obj = getStyleAt(row, col);
                int idx = indexOf(row, col);

                if(obj != null)
                {
                    int px = mapStartX + row * tilePx;
                    int py = mapStartY + col * tilePx;
                    Rabbit piece;

                    if((piece = cells[idx].findOwner()) != null)
                        graphics.setColor(piece.color);
                    else if(obj.kind != 0)
                        graphics.setColor(obj.color);
                    else
                        continue;

                    graphics.fillRect(px + 1, py + 1, tilePx - 2, tilePx - 2);
                }
            }
        }

    }

    public final void drawMap()
    {
        drawSky(context.graphics);

        for(int row = size - 1; row >= 0; row--)
        {
            for(int col = 0; col < size; col++)
            {
                int tx, ty;

                if(!isVisible(tx = isoX(row, col) + BoardScreen.cameraX, ty = isoY(row, col) + BoardScreen.cameraY))
                    continue;

                // A cell holding a player is drawn stepHeight pixels lower, along with its thing
                // and markers.
                if(hasObjectAt(row, col))
                    ty += stepHeight;

                drawCell(row, col, tx, ty);
                drawThing(graphics, row, col, tx, ty);
                drawMarkers(context.players, row, col, tx, ty);
            }

        }

        // Called once per full draw so that tile animation keeps pace with redraws.
        advanceAnimation();
    }

    /**
     * Same walk as drawMap, without the player step offset or cursor overlay. At the focus cell's
     * exit layer, it draws the top image height minus cutHeight rows of image at destX, destY +
     * cutHeight instead of the cell's image. For example, a 40-pixel image with cut 10 draws its
     * top 30 rows starting 10 pixels lower.
     */
    public final void drawMapWithImage(Image image, int focusX, int focusY, int cutHeight, int destX, int destY)
    {
        drawSky(context.graphics);

        for(int row = size - 1; row >= 0; row--)
        {
            for(int col = 0; col < size; col++)
            {
                int tx, ty;

                if(!isVisible(tx = isoX(row, col) + BoardScreen.cameraX, ty = isoY(row, col) + BoardScreen.cameraY))
                    continue;

                int idx = indexOf(row, col);

                for(int lvl = 0; lvl < Math.min(layerCount, getHeight(row, col) + 1); lvl++)
                {
                    if(cells[idx].payload[lvl] <= 0)
                        continue;

                    HotspotSprite obj;
                    (obj = styles[cells[idx].payload[lvl]]).setPosition(tx, ty - lvl * levelHeight);
                    drawTileSprite(obj, idx);

                    if(obj.isExit())
                    {
                        Property cell = getCell(row, col);

                        if(focusX == row && focusY == col)
                        {
                            BoardScreen.instance.graphics.drawRegion(image, 0, 0,
                                                                        image.getWidth(), image.getHeight() - cutHeight, 0,
                                                                        destX, destY + cutHeight, 0);
                        }
                        else
                        {
                            Image mImage = cell.currentImage();
                            int cx = tx - (mImage.getWidth() - cellWidth) / 2;
                            int cy = ty - (mImage.getHeight() - cellHeight);
                            graphics.drawImage(mImage, cx, cy, 0);
                        }
                    }
                }

                drawThing(graphics, row, col, tx, ty);
                drawMarkers(context.players, row, col, tx, ty);
            }

        }

        advanceAnimation();
    }

    /**
     * Row-major index: with size 10, cell (3, 2) is 3 + 10 * 2 = 23. No bounds check is made here.
     */
    public final int indexOf(int col, int row)
    {
        return col + size * row;
    }

    private boolean isVisible(int px, int py)
    {
        return px >= minX && px < maxX && py >= minY && py < maxY;
    }

    /**
     * Draws levels 0 through the cell's height, capped at layerCount, each lifted levelHeight
     * pixels. Height 2 places levels at py, py - 10 and py - 20. The cursor is painted on every
     * drawn layer of a selected or highlighted cell.
     */
    private void drawCell(int i, int m, int px, int py)
    {
        int tl;
        int idx = indexOf(i, m);
        tl = Math.min(layerCount, getHeight(i, m) + 1);

        for(int lvl = 0; lvl < tl; lvl++)
        {
            if(cells[idx].payload[lvl] <= 0)
                continue;

            HotspotSprite obj;
            (obj = styles[cells[idx].payload[lvl]]).setPosition(px, py - lvl * levelHeight);
            drawTileSprite(obj, idx);

            if(cursorVisible)
            {
                if(idx == selectedCell)
                {
                    cursorSprite.setPosition(obj.getX(), obj.getY());
                    cursorSprite.paint(graphics);
                }

                if(highlightList != null)
                {
                    if(highlightGroup != -1)
                    {
                        for(int k = 0; k < highlightList.size(); k++)
                        {
                            Property tmCell = (Property)highlightList.elementAt(k);

                            if(indexOf(tmCell.tileX, tmCell.tileY) == idx && highlightGroup == tmCell.zone)
                            {
                                cursorSprite.setPosition(obj.getX(), obj.getY());
                                cursorSprite.paint(graphics);
                            }
                        }
                    }
                    else if(highlightKind != -1)
                    {
                        for(int k = 0; k < highlightList.size(); k++)
                        {
                            Property tmCell = (Property)highlightList.elementAt(k);

                            if(indexOf(tmCell.tileX, tmCell.tileY) == idx && highlightKind == tmCell.status)
                            {
                                cursorSprite.setPosition(obj.getX(), obj.getY());
                                cursorSprite.paint(graphics);
                            }
                        }
                    }
                }

            }

            if(obj.isExit())
            {
                Property cr = getCell(i, m);
                Image bImage = cr.currentImage();
                // Centres the image horizontally on the cell and aligns its bottom with the cell's
                // bottom. An 80 by 50 image gives rx = px - 10 and ry = py - 22.
                int rx = px - (bImage.getWidth() - cellWidth) / 2;
                int ry = py - (bImage.getHeight() - cellHeight);
                graphics.drawImage(bImage, rx, ry, 0);
            }
        }

    }

    private void drawTileSprite(HotspotSprite target, int idx)
    {
        Sprite surface;

        Rabbit piece;
        // An owned cell shows the owner's tile. Otherwise a linked cell shows the owner of its
        // target, and failing both the plain style is used.
        if((piece = cells[idx].findOwner()) != null)
        {
            // The owner's single tileSprite is moved to this layer's position before painting, so
            // it can stand in for any cell's tile.
            piece.tileSprite.setPosition(target.getX(), target.getY());
            surface = piece.tileSprite;
        }
        else if(cells[idx].nextProperty != null)
        {
            Rabbit piece2;

            if((piece2 = cells[idx].nextProperty.findOwner()) != null)
            {
                piece2.tileSprite.setPosition(target.getX(), target.getY());
                surface = piece2.tileSprite;
            }
            else
            {
                surface = target;
            }
        }
        else
        {
            surface = target;
        }

        surface.paint(graphics);
    }

    private void drawMarkers(Vector playersInfo, int i, int m, int px, int py)
    {
        Rabbit current = context.currentPlayer();
        // Holds the current player's list index when it shares the cell with other visible
        // players, so that it gets that index's offset when drawn last.
        int activated = -1;

        for(int k = 0; k < playersInfo.size(); k++)
        {
            Rabbit pv;

            if((pv = (Rabbit)playersInfo.elementAt(k)).tileX == i && pv.tileY == m)
            {
                int pvX = px + pv.offsetX;
                int pvY = py + pv.offsetY;

                // With more than one visible player on the cell, each player index 0-3 gets a
                // different 10-pixel offset so the markers do not overlap.
                if(context.countVisiblePlayers(i, m) > 1)
                {
                    switch(k)
                    {
                    case 0:
                        pvY -= 10;
                        break;

                    case 1:
                        pvX += 10;
                        break;

                    case 2:
                        pvX -= 10;
                        break;

                    case 3:
                        pvY += 10;
                        break;
                    }

                    if(pv.equals(current))
                        activated = k;
                }

                if(!pv.equals(current))
                    pv.renderAt(graphics, pvX, pvY);
            }
        }

        // the current player is drawn last so it stays on top
        if(current.tileX == i && current.tileY == m)
        {
            int crX = px + current.offsetX;
            int crY = py + current.offsetY;

            // If activated is still -1, no case matches and the current player is drawn at its
            // plain offset.
            if(context.isOccupied(i, m))
            {
                switch(activated)
                {
                case 0:
                    crY -= 10;
                    break;

                case 1:
                    crX += 10;
                    break;

                case 2:
                    crX -= 10;
                    break;

                case 3:
                    crY += 10;
                    break;
                }
            }

            current.renderAt(graphics, crX, crY);
        }
    }

    private void drawThing(Graphics g, int i, int m, int sx, int sy)
    {
        int v;

        // Same index as indexOf(i, m). A negative group means the cell has no thing; otherwise it
        // indexes things.
        if(cells[v = m * size + i].group >= 0)
            things[cells[v].group].draw(g, sx, sy, cells[v]);
    }

    /**
     * Checks the players of the shared BoardScreen instance, not context, and is true on the first
     * player standing on the cell.
     */
    public static boolean hasObjectAt(int col, int row)
    {
        for(int i = 0; i < BoardScreen.instance.players.size(); i++)
        {
            Rabbit pv;
            if((pv = (Rabbit)BoardScreen.instance.players.elementAt(i)).tileX == col && pv.tileY == row)
                return true;
        }

        return false;
    }

    /**
     * frameCounter cycles 0 to 3, so styles advance one frame on every fourth call. Slot 0 is
     * skipped because it holds no style.
     */
    private void advanceAnimation()
    {
        if(frameCounter >= 3)
        {
            frameCounter = 0;

            for(int i = 1; i < styles.length; i++)
                styles[i].nextFrame();

        }
        else
        {
            frameCounter++;
        }
    }

    /**
     * Scans layers from the cell's height downward and returns the first non-empty style. Payload
     * [5, 0, 0] with height 2 skips levels 2 and 1 and returns styles[5]. It returns null if every
     * scanned layer is empty.
     */
    public final HotspotSprite getStyleAt(int col, int row)
    {
        HotspotSprite holder = null;
        int idx = indexOf(col, row);
        byte ts = getHeight(col, row);

        for(int i = ts; i >= 0 && (cells[idx].payload[i] <= 0 || (holder = styles[cells[idx].payload[i]]) == null); i--)
            ;

        return holder;
    }

    public final Property getCell(int i, int m)
    {
        return cells[indexOf(i, m)];
    }

    public final boolean isLinked(Rabbit p)
    {
        return getCell(p.tileX, p.tileY).nextProperty != null;
    }

    public final boolean isLinkedOpen(Rabbit p)
    {
        // True only when the cell is linked and the linked target has no owner.
        Property next = getCell(p.tileX, p.tileY).nextProperty;
        return next != null && next.findOwner() == null;
    }

    private void drawSky(Graphics g)
    {
        int m;
        // Adding one to the band height makes 32 bands cover the screen despite integer division.
        // A 320-pixel screen gets 11-pixel bands covering 352.
        m = (MainCanvas.screenHeight / skyColors.length) + 1;

        for(int i = 0; i < skyColors.length; i++)
        {
            g.setColor(skyColors[i]);
            g.fillRect(0, i * m, MainCanvas.screenWidth, m);
        }
    }

    /**
     * Builds 32 bands as 0xRRGGBB, each channel masked to eight bits. The per-band step is
     * truncated, so the last band can fall short of the end colour. Red from 0 to 255 steps by 7,
     * and band 31 is 217.
     */
    public final void setSkyGradient(int fromRed, int fromGreen, int fromBlue, int endRed, int endGreen, int endBlue)
    {
        int diffRed = (endRed - fromRed) / 32;
        int diffGreen = (endGreen - fromGreen) / 32;
        int diffBlue = (endBlue - fromBlue) / 32;

        for(int i = 0; i < 32; i++)
        {
            skyColors[i] = (((fromRed + diffRed * i) & 255) << 16) |
                           (((fromGreen + diffGreen * i) & 255) << 8) |
                           ((fromBlue + diffBlue * i) & 255);
        }

    }

    /**
     * Screen x grows with the sum of both coordinates: (3, 2) gives 5 * 32 = 160.
     */
    public static int isoX(int col, int row)
    {
        return (col + row) * isoHalfWidth;
    }

    /**
     * Screen y minus the lift for the cell's height. With size 10, (3, 2) and height 1, it is (10
     * - 3 + 2) * 16 - 10 = 134.
     */
    public final int isoY(int col, int row)
    {
        int mHeight = getHeight(col, row);
        return (size - col + row) * isoHalfHeight - mHeight * levelHeight;
    }

    public final byte getHeight(int i, int m)
    {
        int idx = m * size + i;
        return cells[idx].height;
    }

    public final int getPixelWidth()
    {
        return size * cellWidth;
    }

    /**
     * Board height in pixels plus a fixed 50-pixel allowance.
     */
    public final int getPixelHeight()
    {
        return 50 + size * cellHeight;
    }

    public final void clearFlags()
    {
        for(int i = 0; i < cellFlags.length; i++)
        {
            for(int j = 0; j < cellFlags.length; j++)
            {
                for(int k = 0; k < 5; k++)
                    cellFlags[i][j][k] = -1;
            }
        }

    }

    /**
     * The bounds check runs first, so getStyleAt is never asked for a cell off the board.
     */
    public final boolean hasTileAt(int i, int j)
    {
        return i >= 0 && i < size && j >= 0 && j < size && getStyleAt(i, j) != null;
    }

    /**
     * Positive when the target cell is higher: from height 1 to height 3 gives 2.
     */
    public final int heightDelta(int fr, int fc, int tr, int tc)
    {
        return getHeight(tr, tc) - getHeight(fr, fc);
    }

    /**
     * A cell is walkable only if it is on the board, has a topmost style, and that style's kind is
     * none of 0, 2, 3, 4, 8 or 9. Kinds 2, 3, 4, 8 and 9 are the kinds linkCells links.
     */
    public final boolean isWalkable(int row, int col)
    {
        if(!hasTileAt(row, col))
            return false;
        HotspotSprite cell;

        if((cell = getStyleAt(row, col)) == null)
            return false;

        if(cell.kind == 0 || cell.kind == 2 || cell.kind == 3 || cell.kind == 4 || cell.kind == 8 || cell.kind == 9)
            return false;
        else
            return true;
    }
}
