/*
 * Boots the game and owns the shared drawing surface and key input. The constructor reads the
 * device layout from a bundled resource, stores the GameCanvas buffer in the static graphics field
 * that the other screens draw on, and starts a thread. That thread's run method plays the opening
 * animations and then loops between the title menu, map selection and the board. Key events and
 * pointer releases only record one pending code. Screens pull that code with getKeyStates, which
 * throttles polling and turns device-specific codes into the codes the menus switch on.
 */
package unnamed;

import core.GameMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class MainCanvas extends GameCanvas implements Runnable
{
    /**
     * Defaults used until loadInitData reads the real size; the title screen's test-mode key can
     * also change both values while the game runs.
     */
    public  static         short screenHeight = 220;
    public  static         short screenWidth = 176;
    public  static         Graphics graphics;
    /**
     * Horizontal shift that centers a 240-pixel-wide layout on this screen: width 176 gives (176 -
     * 240) / 2 = -32, and width 240 gives 0. It is recomputed wherever screenWidth changes.
     */
    public  static         int offsetX = (screenWidth - 240) / 2;
    public  static         MainCanvas instance;

    /**
     * Chooses the key remapping in getKeyStates. It is read from the init resource and cycled from
     * 0 to 4 by a test-mode key on the title menu.
     */
    public byte deviceType;

    /**
     * Both arrays are only sized here, from lengths in the init resource; their contents are not
     * filled in by this class.
     */
    public static byte[] mapData;
    public static byte[] spriteData;

    public static boolean  testMode;
    public static    PngLoader pngLoader = new PngLoader();

    public static SaveManager saveManager = new SaveManager();
    public static        String saveName = "richman";

    /**
     * Last raw key code from keyPressed, keyRepeated or a touch zone, with zero meaning nothing is
     * pending. A newer event overwrites one that has not been read yet.
     */
    public int pendingKey;
    /**
     * Counts draws of the selected map row. The arrow sprite advances one frame each time this
     * wraps back to zero, so once every blinkPeriod draws.
     */
    public int blinkCounter;
    public int blinkPeriod;
    /**
     * Polls since a key was last seen or read; keyRepeatDue uses it to hold back each new press by
     * one poll.
     */
    public int   keyPollCount;

    /**
     * Touch zones checked on pointer release; only the first two are used.
     * Each row is [x1,y1,x2,y2] in screen pixels.
     */
    public short[][] touchZones;

    public MainCanvas()
    {
        // Passing false keeps key events delivered to keyPressed and keyRepeated, which is the
        // only way key presses reach pendingKey.
        super(false);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.blinkCounter = 0;
        this.blinkPeriod  = 2;
        this.keyPollCount = 0;

        // 4 touch regions: bottom-left, bottom-right,
        // top-left, top-right. Each row: [x1, y1, x2, y2].
        this.touchZones = new short[][] {
            {   0, 300,  33, 320},
            { 216, 309, 240, 320},
            {   0,   0,  33,  20},
            { 216,   0, 240,  11},
        };

        // Must run before the thread starts, because run draws through the static graphics and
        // instance fields that initCanvas sets.
        initCanvas();
        new Thread(this).start();
    }

    private void initCanvas()
    {
        setFullScreenMode(true);
        Display.getDisplay(GameMIDlet.instance).setCurrent(this);
        // The screen size is loaded before the clip below is set, so the clip matches the device
        // instead of the 176 by 220 defaults.
        loadInitData();
        graphics = getGraphics();
        // Published for the screens and static helpers that reach the canvas through
        // MainCanvas.instance.
        instance = this;
        UiPainter.setGraphics(graphics);
        GameUtil.initGraphics(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void loadInitData()
    {
        try
        {
            // Fixed record layout, read in this order: width and height as shorts, the device
            // type, four TileMap sizes, one byte, two int array lengths, the test flag and a UTF
            // string. The single byte and the string are read only to be discarded. A missing
            // resource makes the first read throw.
            DataInputStream ds = new DataInputStream(
                    getClass().getResourceAsStream("/file/initdata"));
            screenWidth  = ds.readShort();
            screenHeight = ds.readShort();
            offsetX = (screenWidth - 240) / 2;
            deviceType          = ds.readByte();
            TileMap.cellWidth = ds.readByte();
            TileMap.cellHeight = ds.readByte();
            TileMap.levelHeight  = ds.readByte();
            TileMap.cellDepth = ds.readByte();
            ds.readByte();
            mapData      = new byte[ds.readInt()];
            spriteData = new byte[ds.readInt()];
            testMode           = ds.readBoolean();
            ds.readUTF();
            ds.close();
        }
        catch (Exception ex)
        {
            // On any failure, the fields read so far keep their new values and the rest keep their
            // defaults.
            ex.printStackTrace();
        }
    }

    // ============================================================
    // Main loop
    // ============================================================

    @Override
    public final void run()
    {
        // The opening animation is drawn centered, without clearing between frames, and each frame
        // waits for its own delay.
        SpriteAnimation anim = SpriteAnimation.loadSpriteFrom("open", "/newsprite/");
        anim.setOffset(GameUtil.centerX(anim.getDisplayWidth()),
                GameUtil.centerY(anim.getDisplayHeight()));
        for (int i = 0; i < anim.getFrameCount(); ++i)
        {
            anim.draw(graphics);
            flushGraphics();
            GameUtil.sleep(anim.getFrameDelay(i));
            anim.nextFrame();
        }
        SplashScreen sp = new SplashScreen(instance, graphics);
        sp.show();
        LogoScreen ls = new LogoScreen(instance, graphics);
        ls.show();
        // Only the 176 and 240 widths have this extra sequence; any other width goes straight to
        // the title.
        if (screenWidth == 176)
        {
            playSequence("ns176");
        }
        else  if (screenWidth == 240)
        {
            playSequence("ns240");
        }
        int menuChoice = 0;
        // This loop never exits. Each pass builds a fresh TitleScreen, so the menu cursor starts
        // at the top again after a game or the map selection ends.
        while (true)
        {
            TitleScreen title = new TitleScreen(this, graphics);
            // showTitle returns only after FIRE on entry 0 or 1, so the two cases below are the
            // only paths it leads to.
            menuChoice        = title.showTitle();
            switch (menuChoice)
            {
                case 0: // new game
                    showMapSelect();
                    break;
                case 1: // continue
                    continueGame();
                    break;
                default:
                    break;
            }
        }
    }

    /** Plays a full-screen animation sequence and resets the graphics translation. */
    private void playSequence(String id)
    {
        // Shake effects accumulate: each frame with a positive shakeType adds another one, and
        // every later frame applies all of them.
        Vector shakes = new Vector();
        SpriteAnimation anim = SpriteAnimation.loadSprite(id);
        for (int i = 0; i < anim.frames.length; ++i)
        {
            UiPainter.fillScreen(0);
            if (anim.frames[i].shakeType > 0)
            {
                shakes.addElement(new ShakeEffect(anim.frames[i].shakeType));
            }
            SpriteAnimation.applyShakes(graphics, shakes);
            anim.draw(graphics);
            flushGraphics();
            GameUtil.sleep(anim.getFrameDelay(i));
            anim.nextFrame();
        }
        // Resets whatever translation the shakes left on the shared Graphics to zero, so later
        // screens draw from the origin.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    private void showMapSelect()
    {
        // Index of the highlighted map, 0 or 1; FIRE builds the board from "map0" or "map1".
        int      selected   = 0;
        Image    info       = TitleScreen.loadInfoImage();
        Sprite   select     = GameUtil.loadSprite("/images/system/selectmap.png", 2, 2);
        Sprite   state      = GameUtil.loadSprite("/images/system/state.png", 4, 1);
        int      menuX      = GameUtil.centerX(select.getWidth());
        int      menuY      = GameUtil.centerY(select.getHeight() * 2);
        // A 4 by 3 grid of background copies, tiled one image apart and shifted 10 pixels left,
        // which UiPainter scrolls on every frame.
        Sprite[][] bgSprites = new Sprite[4][3];
        Sprite background = GameUtil.loadSprite("/images/title/title_b.png", 1, 1);
        for (int i = 0; i < bgSprites.length; ++i)
        {
            for (int j = 0; j < bgSprites[i].length; ++j)
            {
                bgSprites[i][j] = new Sprite(background);
                bgSprites[i][j].setPosition(i * background.getWidth() - 10, j * background.getHeight());
            }
        }
        while (true)
        {
            UiPainter.scrollSprites(bgSprites);
            drawMapSelect(info, select, state, selected, menuX, menuY, 0);
            // These key codes are the ones produced by getKeyStates after remapping.
            switch (getKeyStates())
            {
                case -7: //abort
                    return;
                case -5: //FIRE
                    // The board runs inside this call; returning afterwards goes back to the title
                    // loop in run.
                    new BoardScreen("map" + selected, instance, graphics).runGame();
                    System.gc();
                    return;
                case -1: //UP
                    // There is no wrap: UP on the first map and DOWN on the second do nothing.
                    // Otherwise five frames slide the arrows by fifths of a row before the index
                    // changes; with a 30-pixel row the offsets are 0, -6, -12, -18 and -24.
                    if (selected != 0)
                    {
                        for (int i = 0; i < 5; ++i)
                        {
                            UiPainter.scrollSprites(bgSprites);
                            drawMapSelect(info, select, state, selected, menuX, menuY, -select.getHeight() * i / 5);
                            GameUtil.sleep(30);
                        }
                        selected--;
                    }
                    break;
                case -2: //DOWN
                    if (selected != 1)
                    {
                        for (int i = 0; i < 5; ++i)
                        {
                            UiPainter.scrollSprites(bgSprites);
                            drawMapSelect(info, select, state, selected, menuX, menuY, select.getHeight() * i / 5);
                            GameUtil.sleep(30);
                        }
                        selected++;
                    }
                    break;
            }
            GameUtil.sleep(30);
        }
    }

    /**
     * Draws one map-select frame over the background the caller has just scrolled. Row i uses
     * frame 2*i, or 2*i+1 when it is selected. The arrow is painted unmirrored on both sides of
     * the selected row, raised 10 pixels plus the slide offset.
     */
    private void drawMapSelect(Image info, Sprite quad, Sprite arrow, int selected, int x, int y, int arrowOffsetY)
    {
        graphics.drawImage(info, 0, screenHeight - info.getHeight(), 0);
        for (int i = 0; i < 2; ++i)
        {
            quad.setPosition(x, y + i * quad.getHeight());
            if (i == selected)
            {
                arrow.setPosition(quad.getX() - arrow.getWidth(), quad.getY() - 10 + arrowOffsetY);
                arrow.paint(graphics);
                arrow.setPosition(quad.getX() + quad.getWidth(), quad.getY() - 10 + arrowOffsetY);
                arrow.paint(graphics);
                if (blinkCounter == 0)
                {
                    arrow.nextFrame();
                }
                // With blinkPeriod at 2, the arrow animates on every second redraw.
                blinkCounter = (blinkCounter + 1) % blinkPeriod;
                quad.setFrame(1 + i * 2);
            }
            else
            {
                quad.setFrame(i * 2);
            }
            quad.paint(graphics);
        }
        flushGraphics();
    }

    private static void continueGame()
    {
        // Without a save under saveName, a message is shown and control returns to the title menu.
        if (!GameUtil.hasSave(saveName))
        {
            UiPainter.showMessage("沒有存檔");
            return;
        }
        // Unlike the new-game path, no map name is passed to the board.
        BoardScreen sc = new BoardScreen(instance, graphics);
        sc.runGame();
        System.gc();
    }

    // ============================================================
    // Input handling
    // ============================================================

    public final void clearPendingKey()
    {
        // Drops any unread press, so a key left over from an earlier screen is not reported.
        pendingKey = 0;
    }

    /**
     * Holds a repeat stall so that autorepeat does not
     * re-trigger the cursor; returns true to skip the current
     * key poll.
     */
    private boolean keyRepeatDue()
    {
        // After a read, the first call finds the counter at zero and returns false, which lets the
        // key be read. Later calls return true. When a key is pending, the counter resets to zero,
        // so that poll is still skipped and the next one reads the key. Each new press is
        // therefore reported one poll late and stays pending meanwhile.
        if (keyPollCount++ > 0)
        {
            if (pendingKey != 0)
            {
                keyPollCount = 0;
            }
            return true;
        }
        return false;
    }

    public final int getKeyStates()
    {
        GameUtil.sleep(1);
        if (keyRepeatDue())
        {
            return 0;
        }
        int state;
        // The key is read and cleared as one step under the lock that keyPressed takes, so each
        // press is reported once and a press that arrives meanwhile is not lost.
        synchronized (this)
        {
            state = pendingKey;
            pendingKey = 0;
        }

        // Device-specific remapping. A matched code returns at once and skips the number-pad
        // mapping below. For type 1, for example, raw -6 becomes -2, which the menus treat as
        // DOWN.
        if (deviceType == 1)
        {
            switch (state)
            {
                case -22:  return -7;
                case -21:  return -6;
                case -20:  return -5;
                case  -6:  return -2;
                case  -5:  return -4;
                case  -2:  return -3;
                case  -1:  return -1;
                default:
                    break;
            }
        }
        else if ((deviceType == 2)) // simsung
        {
        }
        else if (deviceType == 3)
        {
            // On type 3 at 204 pixels high, codes -7 and -6 are swapped.
            if (screenHeight == 204)
            {
                switch (state)
                {
                    case -7:
                        return -6;
                    case -6:
                        return -7;
                    default:
                        break;
                }
            }
        }
        else if (deviceType == 4)
        {
            // Type 4 at 320 pixels high remaps only -22 and -21; other heights use the same table
            // as type 1.
            if (screenHeight == 320)
            {
                switch (state)
                {
                    case -22: return -7;
                    case -21: return -6;
                    default:
                        break;
                }
            }
            else
            {
                switch (state)
                {
                    case -22: return -7;
                    case -21: return -6;
                    case -20: return -5;
                    case  -6: return -2;
                    case  -5: return -4;
                    case  -2: return -3;
                    case  -1: return -1;
                    default:
                        break;
                }
            }
        }

        // number pad keys map to the directions and fire
        switch (state)
        {
            case KEY_NUM2: return -1;
            case KEY_NUM4: return -3;
            case KEY_NUM5: return -5;
            case KEY_NUM6: return -4;
            case KEY_NUM8: return -2;
            default:
                break;
        }
        // Any code not remapped above is returned raw; on types 0 and 2, only the number keys are
        // converted.
        return state;
    }

    public final synchronized void keyPressed(int keyCode)
    {
        // Only the latest code is kept. The lock pairs with the read-and-clear in getKeyStates.
        pendingKey = keyCode;
    }

    public final synchronized void keyRepeated(int keyCode)
    {
        pendingKey = keyCode;
    }

    /**
     * The zones are fixed pixels of a 240 by 320 layout and are not scaled with screenWidth or
     * screenHeight. A release in zone 0 posts -6 and one in zone 1 posts -7, the codes the menus
     * treat as action and back.
     */
    public final void pointerReleased(int x, int y)
    {
        if ((x >= this.touchZones[0][0]) && (x <= this.touchZones[0][2]) && (y >= this.touchZones[0][1]) && (y <= this.touchZones[0][3]))
        {
            this.pendingKey = -6;
        }
        if ((x >= this.touchZones[1][0]) && (x <= this.touchZones[1][2]) && (y >= this.touchZones[1][1]) && (y <= this.touchZones[1][3]))
        {
            this.pendingKey = -7;
        }
    }
}
