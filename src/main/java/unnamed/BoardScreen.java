/*
 * Runs one game of a property-trading board game on a canvas: it builds a new board or restores a
 * saved one, then loops over the players' turns until one player remains or the game is quit. On
 * each turn, a human-controlled player gets a menu and a dice roll, and computer players roll and
 * decide at random. handleLanding then settles what happens on the tile where the player stops:
 * buying, building, tolls, stations and a dice-guess game. Players who run out of money have their
 * land auctioned and are removed. Drawing always goes through renderFrame, which paints the map
 * and then eases the static camera toward cursor, and then flush. Every menu is a blocking loop
 * that polls getKeys.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class BoardScreen extends CanvasWrapper {

    /**
     * Set by both constructors and cleared when runGame ends. handleLanding and the dice helpers
     * reach the board through it rather than through this.
     */
    public static BoardScreen instance;

    /**
     * Pixel slack that clampCameraX and clampCameraY allow past the map's edges. At 0 the camera
     * stops exactly at the map border.
     */
    public int margin;

    public TileMap map;
    /**
     * The tile the camera follows. updateCamera eases the camera toward the pixel position of this
     * tile on every rendered frame, so moving the cursor is how camera pans are started.
     */
    public TileRef cursor;
    /**
     * Turn order of the Rabbit players. After chooseFirstPlayer, slot 0 holds the player who is
     * not aiControlled. handleBankruptcy removes entries, so the size can shrink below four.
     */
    public Vector players = new Vector();

    /**
     * Index into players of whoever is taking the turn. advanceTurn increments it and wraps it to
     * 0, and handleBankruptcy adjusts it when a player is removed.
     */
    public int currentPlayerIndex = 0;

    /**
     * Pixel offsets of the map on screen. They are static, so they are shared by every BoardScreen
     * instance, and they are always stored through clampCameraX or clampCameraY.
     */
    public static int cameraX;
    public static int cameraY;

    public Sprite diceSprite = GameUtil.loadSprite("/images/system/dice.png", 6, 1);
    /**
     * A second die sharing the first die's frames. In a two-dice roll it is animated beside
     * diceSprite and finally shows the second result.
     */
    public Sprite diceShadowSprite = new Sprite(diceSprite);
    /**
     * Frames 0 to 3 are the four turn-menu pieces, and frames 4 to 7 are the same pieces
     * highlighted; drawPlayerMenu uses entry + 4 for the selected one.
     */
    public Sprite selectSprite = GameUtil.loadSprite("/images/system/ing_sel.png", 4, 2);
    public Sprite numberSprite = GameUtil.loadSprite("/images/system/ing_num.png", 10, 1);
    public Image ntImage = GameUtil.loadImage("/images/system/nt.png");
    public Image wanImage = GameUtil.loadImage("/images/system/wan.png");
    /**
     * Four frames, one per season; renderFrame selects the frame with the season value 0 to 3.
     */
    public Sprite seasonSprite = GameUtil.loadSprite("/images/system/season.png", 1, 4);
    public Image diceRectImage = GameUtil.loadImage("/images/system/dicerect.png");
    /**
     * Frame 1 is shown when twoDice is true and frame 0 when it is false, as the dice-count badge
     * in the turn menu.
     */
    public Sprite diceNumSprite = GameUtil.loadSprite("/images/system/dicenum.png", 2, 1);

    public boolean gameOver = false;

    /**
     * turnCount rises once per player turn, not once per full round. With 30, turns 0 to 29 are
     * season 0, turn 30 starts season 1, and turn 120 returns to season 0.
     */
    public int turnsPerSeason = 30;

    public int turnCount;
    /**
     * Always 0 to 3, because advanceTurn computes it as (turnCount / turnsPerSeason) % 4. It
     * selects the sky colours and the season icon.
     */
    public byte season;

    public DialogBox messageBox = new DialogBox();

    /**
     * True for a new game, so runGame plays the welcome messages and start animation; the loading
     * constructor clears it.
     */
    public boolean showIntro = true;
    public boolean twoDice = true; // true rolls two dice, false rolls one
    /**
     * Extra horizontal offset, in pixels, for each of the four turn-menu pieces 0 to 3. The pieces
     * sit in a column 16 px apart, and these values stagger them sideways.
     */
    public byte[] pieceOffsets = new byte[] {0, 8, 17, 10};
    /**
     * While true, renderFrame also paints the current player's label. handleLanding sets it for
     * the duration of its dialogs.
     */
    public boolean drawPlayerFlag = false;
    /**
     * The bidders of the auction currently running, meaning every player except the owner.
     * auctionLand rebuilds it each time.
     */
    public Vector auctionPlayers = new Vector();
    public Sprite bigNumberSprite = GameUtil.loadSprite("/images/system/bignumber.png", 10, 1);

    /**
     * When 0 or more, renderFrame draws this number at the bottom-left with bigNumberSprite. Its
     * starting value is 0, so a 0 is drawn until something changes it.
     */
    public int highlightIndex = 0;

    /**
     * Starts a new game on the map named s. Each of four players gets map.seed gold. The human
     * picks a character, which is moved to slot 0. Each player is then dropped on a random tile.
     * Placement checks only walkability and map objects, so two players can start on the same
     * tile.
     */
    public BoardScreen(String s, MainCanvas mainCanvas, Graphics g) {
        super(mainCanvas, g);
        instance = this;
        map = new TileMap(s, this, g);
        for (int i = 0; i < 4; i++) {
            Rabbit rabbit = new Rabbit(i, map.originX, map.originY, true);
            players.addElement(rabbit);
            rabbit.gold = map.seed;
        }
        // Runs the interactive character choice before placement. If the player backs out,
        // gameOver is set, placement still runs, and runGame then returns at once.
        chooseFirstPlayer();
        for (int i = 0; i < 4; i++) {
            Rabbit rabbit = (Rabbit) players.elementAt(i);
            int x, y;
            // Rejection sampling: random tiles are drawn until one is walkable and holds no
            // object. The map must have at least one such tile for this loop to end.
            do {
                x = GameUtil.random(map.size);
                y = GameUtil.random(map.size);
            } while (!map.isWalkable(x, y) || TileMap.hasObjectAt(x, y));
            rabbit.tileX = (byte) x;
            rabbit.tileY = (byte) y;
            rabbit.updateOpenDirections();
            // Rabbit.openDirections is static and filled by the updateOpenDirections call above.
            // Each open direction overwrites the previous one, so the player ends up facing the
            // last open direction in the order 0 to 3; for example, with 1 and 3 open it faces 3.
            for (int dir = 0; dir < 4; dir++) {
                if (Rabbit.openDirections[dir]) {
                    rabbit.setFacing((byte) dir);
                }
            }
        }
        // Must come after map exists, because TileRef is built with the map.
        createCursor();
    }

    /**
     * Restores a game from the save record. The intro is turned off, so runGame goes straight to
     * the turn loop. If loadGame fails, it sets gameOver and runGame returns immediately.
     */
    public BoardScreen(MainCanvas mainCanvas, Graphics g) {
        super(mainCanvas, g);
        instance = this;
        loadGame();
        createCursor();
        showIntro = false;
    }

    private void createCursor() {
        cursor = new TileRef(graphics, map, this);
    }

    /**
     * Character picker. One character is shown at a time over a scrolling 4 by 3 backdrop. Keys -4
     * and -3 slide to the next or previous character with a short arrow nudge. Key -5 gives that
     * character to the human and makes it move first. Key -7 sets gameOver. All players face
     * direction 1 while shown here, and afterwards every player is turned to map.originZ.
     */
    private void chooseFirstPlayer() {
        Sprite[][] sprites = new Sprite[4][3];
        Sprite sprite = GameUtil.loadSprite("/images/title/title_b.png", 1, 1);
        int i, j;
        for (i = 0; i < sprites.length; i++) {
            for (j = 0; j < sprites[i].length; j++) {
                sprites[i][j] = new Sprite(sprite);
                // Backdrop tiles are laid edge to edge and shifted 10 px left;
                // UiPainter.scrollSprites then moves them every frame.
                sprites[i][j].setPosition(i * sprite.getWidth() - 10, j * sprite.getHeight());
            }
        }
        Image image = TitleScreen.loadInfoImage();
        Sprite sprite1 = GameUtil.loadSprite("/images/system/cs_arr.png", 1, 1);
        Image image1 = GameUtil.loadImage("/images/map/tile.png");
        for (i = 0; i < players.size(); i++) {
            Rabbit rabbit = (Rabbit) players.elementAt(i);
            rabbit.setFacing((byte) 1);
        }
        i = 0;
        // Called once before key polling starts, as every other menu in this class does before its
        // loop.
        update();
        selection:
        while (true) {
            Rabbit rabbit = (Rabbit) players.elementAt(i);
            UiPainter.scrollSprites(sprites);
            drawScene(i, 0, image, image1, sprite1, true);
            flush();
            switch (getKeys()) {
            default: break;
            case -7:
                gameOver = true;
                break selection;
            case -5:
                // the chosen character becomes the human player and moves first
                rabbit.aiControlled = false;
                // Swaps the chosen player with slot 0. For example, choosing i = 2 puts that
                // player in slot 0 and the old slot-0 player in slot 2; the rest keep their order.
                // Since currentPlayerIndex starts at 0, the chosen player moves first.
                Object object = players.firstElement();
                players.setElementAt(players.elementAt(i), 0);
                players.setElementAt(object, i);
                break selection;
            // Slide to the next character. The arrows nudge for 3 frames, the current character
            // slides right 2 px per frame for 25 frames (to +48), and then the next one enters
            // from -50 to -2. The index wraps from the last player to 0.
            case -4:
                for (j = 0; j < 3; j++) {
                    UiPainter.scrollSprites(sprites);
                    drawScene(i, 0, image, image1, sprite1, false);
                    drawLeftSprite(sprite1, 0);
                    drawRightSprite(sprite1, j);
                    flush();
                    GameUtil.sleep(30);
                }
                for (j = 0; j < 25; j++) {
                    UiPainter.scrollSprites(sprites);
                    drawScene(i % players.size(), j * 2, image, image1, sprite1, true);
                    flush();
                    GameUtil.sleep(30);
                }
                i++;
                if (i >= players.size()) { i = 0; }
                for (j = 0; j < 25; j++) {
                    UiPainter.scrollSprites(sprites);
                    drawScene(i, -50 + j * 2, image, image1, sprite1, true);
                    flush();
                    GameUtil.sleep(30);
                }
                break;
            // Mirror of the -4 case: the current character slides out to -48, the index wraps from
            // 0 to the last player, and the new character enters from +50 to +2.
            case -3:
                for (j = 0; j < 3; j++) {
                    UiPainter.scrollSprites(sprites);
                    drawScene(i, 0, image, image1, sprite1, false);
                    drawLeftSprite(sprite1, -j);
                    drawRightSprite(sprite1, 0);
                    flush();
                    GameUtil.sleep(30);
                }
                for (j = 0; j < 25; j++) {
                    UiPainter.scrollSprites(sprites);
                    drawScene(i, 0 - j * 2, image, image1, sprite1, true);
                    flush();
                    GameUtil.sleep(30);
                }
                i--;
                if (i < 0) { i = players.size() - 1; }
                for (j = 0; j < 25; j++) {
                    UiPainter.scrollSprites(sprites);
                    drawScene(i, 50 - j * 2, image, image1, sprite1, true);
                    flush();
                    GameUtil.sleep(30);
                }
                break;
            }
            GameUtil.sleep(30);
        }
        for (i = 0; i < players.size(); i++) {
            Rabbit rabbit = (Rabbit) players.elementAt(i);
            rabbit.setFacing(map.originZ);
        }
        System.gc();
    }

    /**
     * playerIndex is the player index shown; it also selects the name frame. x shifts the
     * character for the slide animation.
     */
    private void drawScene(int playerIndex, int x, Image image, Image image1, Sprite sprite, boolean showArrows) {
        // The character is centred horizontally, shifted by x, and stood on the tile image with
        // its feet 15 px below the tile's top. The tile itself sits 40 px below screen centre.
        Rabbit rabbit = (Rabbit) players.elementAt(playerIndex);
        int left = x + GameUtil.centerX(rabbit.sprite.getWidth());
        int imageX = GameUtil.centerX(image1.getWidth());
        int imageY = GameUtil.centerY(image1.getHeight()) + 40;
        // The info image is anchored to the bottom of the screen regardless of its height.
        graphics.drawImage(image, 0, MainCanvas.screenHeight - image.getHeight(), 0);
        graphics.drawImage(image1, imageX, imageY, 0);
        rabbit.paintAt(graphics, left, imageY - rabbit.sprite.getHeight() + 15);
        // Steps the character's animation once per call, so the walk cycle plays while the picker
        // loop redraws.
        rabbit.advanceAnim();
        Rabbit.nameSprite.setFrame(playerIndex);
        Rabbit.nameSprite.setPosition(GameUtil.centerX(Rabbit.nameSprite.getWidth()), imageY);
        Rabbit.nameSprite.paint(graphics);
        if (showArrows) {
            drawLeftSprite(sprite, 0);
            drawRightSprite(sprite, 0);
        }
    }

    /**
     * Both arrows share one sprite. It is drawn plain on the left, and mirrored on the right edge
     * of the 128 px wide panel.
     */
    private void drawLeftSprite(Sprite sprite, int x) {
        // The transform is set on every call because drawRightSprite leaves the shared sprite
        // mirrored. x shifts the arrow; drawScene's arrow nudge passes 0, -1 and -2 to push it
        // outward.
        sprite.setTransform(Sprite.TRANS_NONE);
        sprite.setPosition(GameUtil.centerX(128) + x, GameUtil.centerY(sprite.getHeight()));
        sprite.paint(graphics);
    }

    private void drawRightSprite(Sprite sprite, int x) {
        sprite.setTransform(Sprite.TRANS_MIRROR);
        // Right-aligned inside the panel: panel left + 128 - arrow width, plus x, so positive x
        // pushes it outward.
        sprite.setPosition(GameUtil.centerX(128) + 128 - sprite.getWidth() + x, GameUtil.centerY(sprite.getHeight()));
        sprite.paint(graphics);
    }

    /**
     * Writes, in order: the map name (UTF), currentPlayerIndex (byte), turnCount (int), season
     * (byte), the player count (byte), and then each player's own data. The result is stored as
     * record 1 of the store named MainCanvas.saveName. Any exception shows the failure message and
     * suppresses the success message.
     */
    private void saveGame(boolean showMessage) {
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bao);
            out.writeUTF(map.mapName);
            out.writeByte(currentPlayerIndex);
            out.writeInt(turnCount);
            out.writeByte(season);
            out.writeByte(players.size());
            for (int x = 0; x < players.size(); x++) {
                Rabbit rabbit = (Rabbit) players.elementAt(x);
                rabbit.writeTo(out);
            }
            // The byte array is taken from bao before the streams are closed. DataOutputStream
            // writes straight through to bao, so every field written above is already in it.
            byte[] bytes = bao.toByteArray();
            out.close();
            bao.close();
            GameUtil.saveRecord(MainCanvas.saveName, bytes, 1);
        } catch (Exception e) { UiPainter.showMessage("\u5132\u5b58\u5931\u6557"); return; }
        if (showMessage) { UiPainter.showMessage("\u5132\u5b58\u5b8c\u6210"); }
    }

    /**
     * Reads the layout written by saveGame. If anything throws, a message is shown, the fields
     * keep whatever was read before the failure, and gameOver is set so runGame returns at once.
     */
    private void loadGame() {
        // The record store is closed in the finally block whether or not getRecord throws.
        RecordStore store;
        try {
            store = GameUtil.openRecordStore(MainCanvas.saveName);
            byte[] bytes;
            try { bytes = store.getRecord(1); } finally { store.closeRecordStore(); }
            ByteArrayInputStream bai = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(bai);
            // The board is rebuilt from the saved map name. The remaining fields are read back in
            // exactly the order saveGame wrote them, and any change to one method must be matched
            // in the other.
            map = new TileMap(in.readUTF(), this, graphics);
            currentPlayerIndex = in.readByte();
            turnCount = in.readInt();
            season = in.readByte();
            // The player count is read as a signed byte, matching writeByte in saveGame.
            byte playerCount = in.readByte();
            for (int x = 0; x < playerCount; x++) {
                players.addElement(new Rabbit(in));
            }
            in.close();
            bai.close();
        } catch (Exception e) { UiPainter.showMessage("\u8b80\u53d6\u5931\u6557"); gameOver = true; }
    }

    /**
     * Main game loop. It returns at once if setup already ended the game. Otherwise it sets the
     * season sky, snaps the camera to the current player, plays the intro for new games, and then
     * repeats turn, bankruptcy check and advanceTurn until gameOver. The human's game is autosaved
     * before each of their turns, so loading resumes at the start of that turn.
     */
    public final void runGame() {
        if (gameOver) {
            return;
        }
        // Applied before the first frame so that a loaded game shows the sky of its saved season.
        applySeasonColors();
        map.startMusic();
        Rabbit rabbit = currentPlayer();
        // Snaps the camera without easing, so the first frame after the fade already shows the
        // current player.
        setCameraToCell(rabbit.tileX, rabbit.tileY);
        UiPainter.fadeOut(10);
        if (showIntro) {
            panCameraToPlayers();
            messageBox.showMessageFace("\u6b61\u8fce\u4f86\u5230\u6a02\u5929\u5927\u5bcc\u7fc1\u7684\u4e16\u754c\uff0c\u5927\u5bb6\u53ef\u8981\u597d\u597d\u7684\u8cb7\u5730\u6295\u8cc7\uff0c\u53ea\u8981\u8d0f\u5149\u5176\u4ed6\u53c3\u8cfd\u8005\u7684\u8cc7\u7522\uff0c\u5c31\u53ef\u4ee5\u904e\u95dc\u6210\u70ba\u771f\u6b63\u7684\u5927\u5bcc\u7fc1\u56c9\uff01", "face02smile.png");
            messageBox.showMessageFace("\u6bcf\u500b\u5efa\u7bc9\u90fd\u6709\u4e0d\u540c\u7684\u529f\u80fd\u4ee5\u53ca\u6536\u8cbb\u65b9\u5f0f\uff0c\u84cb\u623f\u5b50\u7684\u6642\u5019\u8981\u770b\u6e05\u695a\u8aaa\u660e\uff0c\u624d\u4e0d\u6703\u8cb7\u932f\uff01", "face01smile.png");
            messageBox.showMessageFace("\u90a3\u9ebc\uff0c\u73fe\u5728\u5c31\u958b\u59cb\u5427\uff0c\u8acb\u591a\u52a0\u6cb9\u5594\uff01", "face02smile.png");
            waitFrame();
            drawPlayerList();
            playStartAnimation();
        }
        while (!gameOver) {
            System.gc();
            rabbit = currentPlayer();
            centerCameraOn(rabbit.tileX, rabbit.tileY);
            // Players who are not ready skip the turn and only get a message. level 0, 1 or 2
            // picks which message is shown, with the remaining cooldown count embedded; other
            // levels show nothing.
            if (rabbit.isReady()) {
                if (!rabbit.aiControlled) {
                    saveGame(false);
                    playerTurn();
                } else {
                    // A computer player picks one or two dice with equal chance, and then its
                    // landing is settled the same way as a human's.
                    int moveSteps = rollDice(GameUtil.random(2) == 0);
                    handleLanding(moveSteps);
                }
            } else {
                switch (rabbit.level) {
                default: break;
                case 0: messageBox.showFormatted(rabbit.name, null, null, "n\u6b63\u5728\u505c\u7559\u4e2d\uff0c\u9084\u8981\u7b49" + rabbit.cooldown + "\u5929\u624d\u80fd\u52d5\u5594\uff01", "face02.png"); break;
                case 1: messageBox.showFormatted(rabbit.name, null, null, "n\u6b63\u5728\u4f4f\u9662\u4e2d\uff0c\u9084\u8981\u7b49" + rabbit.cooldown + "\u5929\u624d\u80fd\u52d5\u5594\uff01", "face02.png"); break;
                case 2: messageBox.showFormatted(rabbit.name, null, null, "n\u6b63\u5728\u5750\u7262\u4e2d\uff0c\u9084\u8981\u7b49" + rabbit.cooldown + "\u5929\u624d\u80fd\u52d5\u5594\uff01", "face02.png"); break;
                }
            }
            // Runs after every turn, including skipped ones, so money lost during the turn is
            // settled before the turn passes on.
            handleBankruptcy();
            // advanceTurn increments turnCount and recomputes the season from it; the sky is
            // recoloured when a new season starts.
            advanceTurn();
            GameUtil.sleep(500);
            // With turnsPerSeason 30, this fires at turnCount 30, 60, 90 and so on, which are
            // exactly the turns where advanceTurn's season value changes.
            if (turnCount % turnsPerSeason == 0) {
                applySeasonColors();
            }
            // The human wins only when they are the last player left. If the human goes bankrupt,
            // handleBankruptcy sets gameOver first, so this screen is never reached. The win image
            // stays until any key is pressed.
            if (players.size() == 1 && !((Rabbit) players.firstElement()).aiControlled) {
                GameUtil.playMusic("win.mid", -1);
                Image image = GameUtil.loadImage("/images/system/win.png");
                update();
                while (getKeys() == 0) {
                    graphics.drawImage(image, GameUtil.centerX(image.getWidth()), GameUtil.centerY(image.getHeight()), 0);
                    flush();
                    GameUtil.sleep(100);
                }
                gameOver = true;
            }
        }
        // Cleared when the game ends, so no later code reaches this finished board through
        // BoardScreen.instance.
        instance = null;
    }

    /**
     * Walks the players from the end so that removing one does not shift the players still to be
     * checked. A bankrupt player with land auctions one parcel at a time until they are solvent or
     * have no land left. Anyone still bankrupt after that is shown leaving and is removed from
     * players.
     */
    private void handleBankruptcy() {
        for (int i = players.size() - 1; i >= 0; i--) {
            Rabbit rabbit = (Rabbit) players.elementAt(i);
            while (rabbit.isBankrupt() && rabbit.entries.size() != 0) {
                messageBox.showFormatted(rabbit.name, null, null, "n\u6c92\u9322\u4e86\uff0c\u53ea\u597d\u62cd\u8ce3\u5730\u7522\u4e00\u584a\u3002", "face01.png");
                sellLandOf(rabbit);
            }
            if (rabbit.isBankrupt()) {
                panCameraTo(rabbit.tileX, rabbit.tileY);
                messageBox.showFormattedFace(rabbit.name, rabbit.name, null, null, "n\u5df2\u7d93\u6c92\u6709\u9322\u56c9\uff0c\u8acbd\u5148\u5230\u65c1\u908a\u4f11\u606f\u5427\uff01", "face01.png");
                UiPainter.playEntrance(rabbit, GameUtil.loadSprite("/images/system/overcar.png", 3, 1));
                int index = players.indexOf(rabbit);
                players.removeElementAt(index);
                // The turn stays with the same player when one before it leaves, and passes on
                // to the next one when the current player itself leaves. Slot 0 is the human,
                // whose loss ends the game, so the index never drops below 0 while the board draws.
                if (index < currentPlayerIndex || (index == currentPlayerIndex && index > 0)) {
                    // Example: with the current index at 2, removing the player at index 1 gives
                    // 1, which still points at the same player. Removing the player at index 2
                    // itself also gives 1, and advanceTurn's increment then lands on the player
                    // who was at index 3.
                    currentPlayerIndex--;
                }
                if (!rabbit.aiControlled) {
                    // the human player is out
                    messageBox.showFormatted(rabbit.name, null, null, "n\u6c92\u6709\u9322\u56c9\uff0c\u9019\u6b21\u7684\u6311\u6230\u5931\u6557\u4e86\uff01", "face01.png");
                    GameUtil.playMusic("lose.mid", -1);
                    Image image = GameUtil.loadImage("/images/system/lose.png");
                    while (getKeys() == 0) {
                        graphics.drawImage(image, GameUtil.centerX(image.getWidth()), GameUtil.centerY(image.getHeight()), 0);
                        flush();
                        GameUtil.sleep(100);
                    }
                    gameOver = true;
                }
            }
        }
    }

    /**
     * Start banner. It slides in from off the left edge at 10 px per frame until its x reaches the
     * centre, steps back 3 px for 3 frames as a bounce, holds for one second, and then slides
     * right until it leaves the screen. The board is redrawn under it on every frame.
     */
    private void playStartAnimation() {
        Sprite sprite = GameUtil.loadSprite("/images/system/start.png", 1, 1);
        int x = GameUtil.centerX(sprite.getWidth());
        int y = GameUtil.centerY(sprite.getHeight());
        sprite.setPosition(-sprite.getWidth(), y);
        while (sprite.getX() < x) {
            renderFrame();
            sprite.paint(graphics);
            sprite.move(10, 0);
            flush();
        }
        for (int i = 0; i < 3; i++) {
            renderFrame();
            sprite.paint(graphics);
            sprite.move(-3, 0);
            flush();
            GameUtil.sleep(30);
        }
        GameUtil.sleep(1000);
        while (sprite.getX() < MainCanvas.screenWidth) {
            renderFrame();
            sprite.paint(graphics);
            sprite.move(10, 0);
            flush();
        }
    }

    /**
     * Visits each player from last to first, waiting frames until the camera's x is within 10 px
     * of that player's tile. (target - cameraX) / 10 is 0 for any gap from -9 to 9, and only x is
     * checked.
     */
    private void panCameraToPlayers() {
        for (int i = players.size() - 1; i >= 0; i--) {
            Rabbit rabbit = (Rabbit) players.elementAt(i);
            cursor.tileX = rabbit.tileX;
            cursor.tileY = rabbit.tileY;
            while ((clampCameraX(cursor.pixelX()) - cameraX) / 10 != 0) { waitFrame(); }
        }
    }

    /**
     * Each season fades the sky from white to its own colour. A season outside 0 to 3 returns
     * without touching the sky.
     */
    private void applySeasonColors() {
        int endR, endG, endB;
        switch (season) {
        default: return;
        case 0: endR = 119; endG = 253; endB = 149; break;
        case 1: endR = 243; endG = 252; endB = 3; break;
        case 2: endR = 225; endG = 112; endB = 91; break;
        case 3: endR = 198; endG = 198; endB = 198; break;
        }
        map.setSkyGradient(255, 255, 255, endR, endG, endB);
    }

    /**
     * The human's turn menu. The four pieces fly out and then entry 1 (roll) is preselected. Keys
     * -2 and -1 cycle the entry through 0 to 3 with a short nudge animation, -5 runs the entry, -6
     * toggles between one and two dice, and -7 enters free camera mode. Only rolling ends the
     * turn; the other entries return here, and the loop also ends when gameOver is set from the
     * system menu.
     */
    private void playerTurn() {
        Rabbit rabbit = currentPlayer();
        animateRoll(rabbit);
        int index = 1;
        update();
        while (!gameOver) {
            centerCameraOn(rabbit.tileX, rabbit.tileY);
            drawPlayerMenu(rabbit, index, 0);
            switch (getKeys()) {
            default: break;
            case -7:
                // Free look moves only the cursor; afterwards the camera pans back to the player's
                // tile.
                moveCursor();
                panCameraTo(rabbit.tileX, rabbit.tileY);
                break;
            case -2:
                index++;
                if (index > 3) { index = 0; }
                drawPlayerMenu(rabbit, index, 2);
                break;
            case -1:
                index--;
                if (index < 0) { index = 3; }
                drawPlayerMenu(rabbit, index, 2);
                break;
            case -5:
                switch (index) {
                case 0:
                    drawPlayerList();
                    break;
                case 1:
                    handleLanding(rollDice(twoDice));
                    return;
                case 2:
                    displayMap();
                    break;
                case 3:
                    openSystemMenu();
                    break;
                }
                break;
            case -6:
                twoDice = !twoDice;
                break;
            // the number keys below are test-mode cheats
            case Canvas.KEY_NUM0:
                // Auctions land belonging to the player in slot 1, so at least two players must
                // remain.
                if (MainCanvas.testMode) { sellLandOf((Rabbit) players.elementAt(1)); }
                break;
            case Canvas.KEY_NUM1:
                if (MainCanvas.testMode) { handleLanding(1); }
                break;
            case Canvas.KEY_NUM3:
                if (MainCanvas.testMode) { handleLanding(2); }
                break;
            case Canvas.KEY_STAR:
                if (MainCanvas.testMode) {
                    for (int i = 1; i < players.size(); i++) {
                        Rabbit rabbit2 = (Rabbit) players.elementAt(i);
                        rabbit2.gold -= 5000;
                    }
                }
                break;
            case Canvas.KEY_POUND:
                if (MainCanvas.testMode) {
                    // Swaps facing 0 with 1 and 2 with 3. Other facing values are left unchanged.
                    switch (rabbit.facing) {
                    case 0: rabbit.setFacing((byte) 1); break;
                    case 1: rabbit.setFacing((byte) 0); break;
                    case 2: rabbit.setFacing((byte) 3); break;
                    case 3: rabbit.setFacing((byte) 2); break;
                    }
                }
                break;
            case Canvas.KEY_NUM9:
                if (MainCanvas.testMode) {
                    for (int i = 1; i < players.size(); i++) {
                        Rabbit rabbit2 = (Rabbit) players.elementAt(i);
                        rabbit2.gold = -1;
                    }
                }
                break;
            case Canvas.KEY_NUM7:
                if (MainCanvas.testMode) {
                    Rabbit rabbit2 = (Rabbit) players.firstElement();
                    rabbit2.gold += 50000;
                }
                break;
            }
            GameUtil.sleep(30);
        }
    }

    /**
     * Draws the turn menu nudges+1 times. On each pass the selected piece's nudge shrinks by 2 px,
     * so 2 gives offsets 4, 2, 0 and 0 gives a single still frame. player is the current player
     * and entry is the selected entry.
     */
    private void drawPlayerMenu(Rabbit player, int entry, int nudges) {
        // The unselected pieces are painted from 3 down to 0 first, so the highlighted piece,
        // drawn last with frame entry + 4, always lies on top. Each piece's row is 16 px below the
        // previous one, measured from 60 px above the player sprite's bottom edge.
        int i = nudges;
        while (i >= 0) {
            renderFrame();
            player.paintLabel(graphics);
            for (int j = 3; j >= 0; j--) {
                if (entry != j) {
                    selectSprite.setFrame(j);
                    selectSprite.setPosition(player.sprite.getX() + 45 + pieceOffsets[j], player.sprite.getY() + player.sprite.getHeight() - 60 + j * 16);
                    selectSprite.paint(graphics);
                }
            }
            selectSprite.setFrame(entry + 4);
            selectSprite.setPosition(player.sprite.getX() + 45 + pieceOffsets[entry] + i * 2, player.sprite.getY() + player.sprite.getHeight() - 60 + entry * 16);
            selectSprite.paint(graphics);
            graphics.drawImage(diceRectImage, 0, MainCanvas.screenHeight - diceRectImage.getHeight(), 0);
            // The badge in the dice panel is redrawn from twoDice on every pass, so a toggle with
            // key -6 shows on the next menu frame.
            if (twoDice) { diceNumSprite.setFrame(1); } else { diceNumSprite.setFrame(0); }
            diceNumSprite.setPosition(25, MainCanvas.screenHeight - diceRectImage.getHeight() + 7);
            diceNumSprite.paint(graphics);
            flush();
            i--;
        }
    }

    /**
     * Five-frame fly-out of the four menu pieces from the player sprite's top-left toward their
     * menu places. Each step is one fifth of the distance, cut by integer division, and frame i
     * runs from 0 to 4. For a 53 px gap the step is 10, so the pieces reach 0, 10, 20, 30 and 40;
     * drawPlayerMenu then draws them in their final places.
     */
    private void animateRoll(Rabbit rabbit) {
        int x1 = rabbit.sprite.getX();
        int y1 = rabbit.sprite.getY();
        int offsetX1 = (rabbit.getCenterX() + 45 + pieceOffsets[0] - x1) / 5;
        int offsetX2 = (rabbit.getCenterX() + 45 + pieceOffsets[1] - x1) / 5;
        int offsetX3 = (rabbit.getCenterX() + 45 + pieceOffsets[2] - x1) / 5;
        int offsetX4 = (rabbit.getCenterX() + 45 + pieceOffsets[3] - x1) / 5;
        int offsetY1 = (rabbit.getCenterY() + 0 - y1) / 5;
        int offsetY2 = (rabbit.getCenterY() + 16 - y1) / 5;
        int offsetY3 = (rabbit.getCenterY() + 32 - y1) / 5;
        int offsetY4 = (rabbit.getCenterY() + 48 - y1) / 5;
        for (int i = 0; i < 5; i++) {
            int duration = renderFrame();
            // The name badge drifts 1 px up and left per frame, over the same five frames as the
            // pieces.
            rabbit.drawNameBadge(graphics, rabbit.sprite.getX() - 35 - i, rabbit.sprite.getY() + rabbit.sprite.getHeight() - i);
            for (int index = 3; index >= 0; index--) {
                selectSprite.setFrame(index);
                switch (index) {
                case 0:
                    selectSprite.setPosition(x1 + offsetX1 * i, y1 + offsetY1 * i + rabbit.sprite.getHeight() - 60);
                    break;
                case 1:
                    selectSprite.setPosition(x1 + offsetX2 * i, y1 + offsetY2 * i + rabbit.sprite.getHeight() - 60);
                    break;
                case 2:
                    selectSprite.setPosition(x1 + offsetX3 * i, y1 + offsetY3 * i + rabbit.sprite.getHeight() - 60);
                    break;
                case 3:
                    selectSprite.setPosition(x1 + offsetX4 * i, y1 + offsetY4 * i + rabbit.sprite.getHeight() - 60);
                    break;
                }
                selectSprite.paint(graphics);
            }
            flush();
            // Pads each frame to at least 40 ms, using the drawing time that renderFrame reports.
            if (duration < 40) { GameUtil.sleep(40 - duration); }
        }
    }

    /**
     * Free camera mode. Keys move the cursor tile: -1 raises tileX, -2 lowers tileX, -3 lowers
     * tileY and -4 raises tileY. Each coordinate is clamped to 0 through map.size - 1, and the
     * camera follows the cursor through renderFrame. Key -5 or -7 leaves. The green frame marks
     * the mode, and test mode also prints the current player's tile.
     */
    private void moveCursor() {
        for (;;) {
            renderFrame();
            graphics.setColor(0, 255, 0);
            graphics.drawRect(0, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
            if (MainCanvas.testMode) { graphics.drawString(currentPlayer().tileX + "  " + currentPlayer().tileY, 50, 0, 0); }
            flush();
            switch (getKeys()) {
            default: break;
            case -1:
                cursor.tileX++;
                if (cursor.tileX >= map.size) { cursor.tileX = (byte) (map.size - 1); }
                break;
            case -2:
                cursor.tileX--;
                if (cursor.tileX < 0) { cursor.tileX = 0; }
                break;
            case -3:
                cursor.tileY--;
                if (cursor.tileY < 0) { cursor.tileY = 0; }
                break;
            case -4:
                cursor.tileY++;
                if (cursor.tileY >= map.size) { cursor.tileY = (byte) (map.size - 1); }
                break;
            case -5:
            case -7:
                return;
            }
            GameUtil.sleep(30);
        }
    }

    /**
     * Settles a move of the given number of steps. The current player walks, a random map event
     * may fire, and the camera re-centres. Bankruptcy is then settled before any purchase, and a
     * player still bankrupt ends the landing there. Otherwise the property linked to the cell
     * decides the case: buy unowned land; upgrade, build, dice-guess or use a station on own land;
     * or pay a toll on someone else's.
     */
    private void handleLanding(int steps) {
        Rabbit rabbit = this.currentPlayer();
        rabbit.walk(steps, false);
        this.triggerRandomEvent();
        BoardScreen.instance.centerCameraOn(rabbit.tileX, rabbit.tileY);
        // The property comes from the cell the player stands on; the branches below act on that
        // property, not on the cell itself.
        Property property = this.map.getCell(rabbit.tileX, rabbit.tileY).nextProperty;
        this.handleBankruptcy();
        if (rabbit.isBankrupt()) {
            return;
        }
        // Set only past the bankruptcy return and cleared at the end, so the label shows just
        // during the purchase and toll dialogs.
        this.drawPlayerFlag = true;
        if (this.map.isLinkedOpen(rabbit)) {
            this.map.flashCell(property.tileX, property.tileY);
            property.showOwner();
            // Buying needs gold of at least the full value. The human is asked; a computer player
            // accepts with a probability that falls as the price's share of its gold rises (see
            // evaluateOffer).
            if (rabbit.gold >= property.value) {
                boolean buy;
                if (!rabbit.aiControlled) {
                    buy = this.messageBox.askFormattedChoice(null, property.title, String.valueOf(property.value), "m\u552e\u50f9\uff1a$\u842c\u5143 \u8981\u8cb7\u55ce\uff1f", "face01.png");
                } else {
                    buy = evaluateOffer(property.value, rabbit);
                }
                if (buy) {
                    this.buyLand(rabbit, property, property.value);
                }
            } else {
                this.messageBox.showFormatted(null, property.title, String.valueOf(property.value), "m\uff0c\u5730\u50f9$\u842c\u5143\uff0c\u4f60\u8eab\u4e0a\u4e0d\u5920\u9322\u8cb7\u5594\uff01", "face01.png");
            }
        } else if (this.map.isLinked(rabbit)) {
            this.map.flashCell(property.tileX, property.tileY);
            property.showOwner();
            if (rabbit.isOnOwnLand()) {
                if (property.isActive()) {
                    // upgrade the existing building
                    if (!rabbit.aiControlled) {
                        if (this.messageBox.askFormattedChoice(null, null, String.valueOf(property.value), "\u5347\u7d1a\u50f9\u683c\uff1a$\u842c\u5143 \u8981\u5347\u7d1a\u55ce\uff1f", "face01.png")) {
                            // Affordability is checked only after the human agrees. The amount
                            // charged is buildCost(), read just before the level is raised.
                            if (rabbit.gold >= property.buildCost()) {
                                rabbit.gold -= property.buildCost();
                                property.raiseLevel(1);
                                property.animateBuild(property.status, property.level);
                            } else {
                                this.messageBox.showMessageFace("\u7cdf\u7cd5\uff0c\u9322\u4e0d\u5920\uff0c\u4e0d\u80fd\u5347\u7d1a\u5594\uff01", "face01woops.png");
                            }
                        }
                    } else if (shouldAcceptOffer(property.buildCost(), rabbit) && rabbit.gold >= property.buildCost()) {
                        rabbit.gold -= property.buildCost();
                        property.raiseLevel(1);
                        property.animateBuild(property.status, property.level);
                    }
                } else if (property.isFree()) {
                    // build a new building
                    if (rabbit.gold >= 1200) {
                        if (!rabbit.aiControlled) {
                            if (this.messageBox.askChoice("\u53ef\u4ee5\u84cb\u65b0\u623f\u5b50\u5462\uff0c\u8981\u84cb\u55ce\uff1f", "face01.png")) {
                                byte type;
                                // Keeps reopening the type chooser until it is cancelled (-1) or a
                                // building is confirmed. An unaffordable type shows a message and
                                // loops, and declining the confirmation also loops.
                                while ((type = this.chooseBuildingType(rabbit)) >= 0) {
                                    if (rabbit.gold >= property.costFor(type)) {
                                        this.messageBox.showMessage(Property.describeTollRule(type));
                                        if (this.messageBox.askChoice("\u78ba\u5b9a\u8981\u84cb\u55ce\uff1f", "face01.png")) {
                                            property.animateBuild(type, 1);
                                            rabbit.gold -= property.costFor(type);
                                            // status holds the chosen building type 0 to 3. Type 3
                                            // is the one that makes later landings on this own
                                            // land run the dice-guess game below.
                                            property.status = type;
                                            property.raiseLevel(1);
                                            (new ObjectEvent((byte) 7, (byte) 1)).displayAt(rabbit.sprite);
                                            break;
                                        }
                                    } else {
                                        this.messageBox.showMessageFace("\u62b1\u6b49\u5462\uff0c\u4f60\u9322\u4e0d\u5920\u5594\uff01", "face02woops.png");
                                    }
                                }
                            }
                        } else {
                            byte type;
                            // A computer player picks a random type from 0 to 3. It builds only if
                            // evaluateOffer accepts that type's cost and its gold covers it;
                            // otherwise nothing is built.
                            if ((type = (byte) GameUtil.random(4)) >= 0 && shouldAcceptOffer(property.costFor(type), rabbit) && rabbit.gold >= property.costFor(type)) {
                                property.animateBuild(type, 1);
                                rabbit.gold -= property.costFor(type);
                                property.status = type;
                                property.raiseLevel(1);
                                (new ObjectEvent((byte) 7, (byte) 1)).displayAt(rabbit.sprite);
                            }
                        }
                    } else {
                        this.messageBox.showMessage("\u4f60\u8eab\u4e0a\u7684\u9322\u4e0d\u5920\uff0c\u9084\u8981\u8cfa\u591a\u4e00\u9ede\u624d\u80fd\u84cb\u65b0\u623f\u5b50\u5594\uff01");
                    }
                } else if (property.status == 3) {
                    // dice guessing game on the owner's casino
                    BoardScreen.instance.messageBox.showMessageFace("\u9ab0\u5b501~6\uff0c\u8acb\u731c\u4e00\u500b\u5427\uff01", "face01.png");
                    // The human picks 1 to 6 in the selector. A computer player guesses at random,
                    // and its pick is shown in the same selector for one second.
                    int guess;
                    if (!rabbit.aiControlled) {
                        guess = BoardScreen.instance.selectDiceValue();
                    } else {
                        guess = GameUtil.random(6) + 1;
                        Sprite sprite = GameUtil.loadSprite("/images/system/selectdice.png", 6, 2);
                        BoardScreen.instance.drawDiceSelector(sprite, guess - 1);
                        BoardScreen.instance.flush();
                        GameUtil.sleep(1000);
                    }

                    // roll is a 0-based die frame, so it matches when guess == roll + 1. A hit
                    // adds 30% of the land value, cut by integer division; for example, value 2000
                    // pays 600. Nothing is taken from anyone.
                    int roll = GameUtil.random(6);
                    BoardScreen.instance.showDiceRollSingle(roll);
                    if (guess == roll + 1) {
                        rabbit.gold += property.value * 30 / 100;
                        BoardScreen.instance.messageBox.showFormatted(rabbit.name, null, null, "n\u771f\u68d2\uff0c\u731c\u5c0d\u5566\uff0c\u53d6\u5f97\u5730\u50f9\u4e09\u6210\u7684\u79df\u91d1\uff01", "face01smile.png");
                    } else {
                        BoardScreen.instance.messageBox.showFormatted(rabbit.name, null, null, "n\u5509\uff0c\u731c\u932f\u56c9\uff01", "face01woops.png");
                    }
                }

                // Runs for every landing on own land, whichever branch ran above; it acts only
                // when the cell is a station.
                this.useStation(property, rabbit);
            } else {
                // Someone else's land. Their whole holding is highlighted. No toll is due while
                // the owner is not ready, and in that case the station step is skipped too.
                Rabbit owner = property.findOwner();
                this.map.setHighlight(owner.entries, property);
                if (owner.isReady()) {
                    int toll;
                    if ((toll = property.calculateToll(rabbit)) > 0) {
                        // Forced sales continue one parcel at a time until the toll is covered or
                        // the payer has no land left. Each sale goes through a full auction.
                        while (rabbit.gold < toll && rabbit.entries.size() > 0) {
                            this.messageBox.showFormatted(rabbit.name, null, null, "n\u6c92\u9322\u4ed8\u904e\u8def\u8cbb\uff0c\u5f37\u5236\u62cd\u8ce3\u5730\u7522\u4e00\u584a\u3002", "face01.png");
                            this.sellLandOf(rabbit);
                        }
                    }

                    // The payer gives at most what they hold. For example, a toll of 800 with 500
                    // gold left pays 500 and leaves 0. With zero or negative gold nothing changes
                    // hands.
                    int paid = toll;
                    if (rabbit.gold < toll) {
                        paid = rabbit.gold;
                    }

                    if (paid > 0) {
                        Sprite sprite = GameUtil.loadSprite("/images/system/losemoney.png", 17, 1);
                        (new MapEffect(sprite, 1)).drawRepeated(1, rabbit.sprite.getX() - (sprite.getWidth() - rabbit.sprite.getWidth()) / 2, rabbit.sprite.getY() - (sprite.getHeight() - rabbit.sprite.getHeight()) / 2);
                        rabbit.gold -= paid;
                        owner.gold += paid;
                        this.messageBox.showFormatted(rabbit.name, null, String.valueOf(paid), "n\u4ed8$\u842c\u5143\u904e\u8def\u8cbb\u3002", "face01.png");
                    }

                    this.useStation(property, rabbit);
                } else {
                    this.messageBox.showFormatted(owner.name, null, null, "n\u505c\u7559\u4e2d\uff0c\u7121\u9700\u4ed8\u904e\u8def\u8cbb", "face01.png");
                }
            }
        }

        this.drawPlayerFlag = false;
    }

    /**
     * Records the property under the buyer and deducts the price. Used both for ordinary purchases
     * and by an auction winner, which then pays the winning bid.
     */
    private void buyLand(Rabbit rabbit, Property property, int price) {
        rabbit.entries.addElement(property);
        rabbit.gold -= price;
        this.messageBox.showFormatted(rabbit.name, property.title, null, "\u606d\u559cn\u6210\u70bam\u7684\u5730\u4e3b\u3002", "face01smile.png");
        (new ObjectEvent((byte) 7, (byte) 1)).displayAt(rabbit.sprite);
    }

    /**
     * Removes the property from the player's entries and credits amount. The property must be in
     * those entries, because indexOf's result is passed straight to removeElementAt.
     */
    private static void refundLand(Rabbit rabbit, Property property, int amount) {
        rabbit.entries.removeElementAt(rabbit.entries.indexOf(property));
        rabbit.gold += amount;
    }

    /**
     * Acts only on cells whose style kind is 8. The owner may choose to be sent to the station's
     * target tile (offsetX, offsetY): the human is asked, and a computer player goes half the
     * time. Anyone else is always sent.
     */
    private void useStation(Property station, Rabbit rabbit) {
        if (this.map.getStyleAt(station.tileX, station.tileY).kind == 8) {
            boolean teleport = false;
            if (station.findOwner().equals(rabbit)) {
                if (!rabbit.aiControlled) {
                    if (this.messageBox.askChoice("\u8cb7\u5230\u8eca\u7ad9\u53ef\u4ee5\u9078\u64c7\u8981\u4e0d\u8981\u50b3\u9001\u5594\uff0c\u8981\u50b3\u9001\u55ce\uff1f", "face02.png")) {
                        teleport = true;
                    }
                } else if (GameUtil.random(2) == 0) {
                    teleport = true;
                }
            } else {
                this.messageBox.showMessageFace("\u975e\u5730\u4e3b\uff0c\u5f37\u5236\u50b3\u9001\uff01", "face02.png");
                teleport = true;
            }

            if (teleport) {
                // The camera pans to the target first, then the player is moved there, and one
                // frame plus a 1.5 s pause shows the arrival.
                panCameraTo(station.offsetX, station.offsetY);
                rabbit.setTilePos(station.offsetX, station.offsetY);
                this.waitFrame();
                GameUtil.sleep(1500);
            }
        }
    }

    // the lower the share of the player's money, the likelier the computer accepts
    private static boolean evaluateOffer(int amount, Rabbit rabbit) {
        // amount is taken as a whole percentage of gold. Above 90 it always refuses, 61 to 90
        // accepts 40% of the time, 21 to 60 accepts 70%, and 20 or less accepts 90%. For example,
        // 1200 against 3000 gold is 40 percent, so the offer is accepted 70% of the time. gold
        // must not be 0.
        int percentageOfTotal = amount * 100 / rabbit.gold;
        if (percentageOfTotal > 90) {
            return false;
        } else if (percentageOfTotal > 60 && percentageOfTotal <= 90) {
            return GameUtil.random(100) < 40;
        } else if (percentageOfTotal > 20 && percentageOfTotal <= 60) {
            return GameUtil.random(100) < 70;
        } else if (percentageOfTotal <= 20) {
            return GameUtil.random(100) < 90;
        } else {
            return false;
        }
    }

    private boolean shouldAcceptOffer(int amount, Rabbit rabbit) {
        return evaluateOffer(amount, rabbit);
    }

    /**
     * Decides whether a computer bidder raises to currentBid. It never bids unless its gold is
     * strictly greater than the bid.
     */
    private static boolean evaluateAuctionBid(int currentBid, Property property, Rabbit rabbit) {
        if (rabbit.gold > currentBid) {
            int ratioOfAsset = currentBid * 100 / property.totalValue();
            int ratioOfTotal = currentBid * 100 / rabbit.gold;
            // The score is one third of the bid's share of the land's total value plus its share
            // of the bidder's gold. For example, bid 2500, total value 2000 (125) and gold 5000
            // (50) give 175 / 3 = 58, which raises 70% of the time. A score above 120 always
            // refuses.
            int bidScore = (ratioOfAsset + ratioOfTotal) / 3;
            if (MainCanvas.testMode) {
                UiPainter.showMessage("\u51fa\u50f9\u6307\u6578" + String.valueOf(bidScore));
            }

            if (bidScore > 100 && bidScore <= 120) {
                return GameUtil.random(100) < 10;
            } else if (bidScore > 60 && bidScore <= 100) {
                return GameUtil.random(100) < 40;
            } else if (bidScore > 40 && bidScore <= 60) {
                return GameUtil.random(100) < 70;
            } else if (bidScore <= 40) {
                return GameUtil.random(100) < 90;
            }
        }
        return false;
    }

    /**
     * Picks one parcel of the player's land and auctions it. A single parcel is taken directly;
     * with two or more, chooseLand's blinking pick decides. With no land, only a message is shown.
     */
    public final void sellLandOf(Rabbit rabbit) {
        if (rabbit.entries.isEmpty()) {
            UiPainter.showMessage(rabbit.name + "\u6c92\u6709\u6771\u897f\u53ef\u4ee5\u62cd\u8ce3\u56c9\uff5e");
        } else {
            Property targetProperty = null;
            if (rabbit.entries.size() == 1) {
                targetProperty = (Property) rabbit.entries.firstElement();
            } else {
                targetProperty = this.chooseLand(rabbit);
            }

            this.auctionLand(targetProperty);
        }
    }

    /**
     * Auctions one parcel. The start price is sellPrice(). Every other player bids in 500 steps
     * until at most one is left in. The winner pays the bid and takes the parcel. Whether or not
     * anyone buys, the parcel leaves the old owner's entries and the owner is credited half the
     * final price. Land without an owner only gets a message.
     */
    public final void auctionLand(Property property) {
        Rabbit owner = property.findOwner();
        panCameraTo(property.tileX, property.tileY);
        this.map.flashCell(property.tileX, property.tileY);
        if (owner == null) {
            this.messageBox.showMessage("\u9019\u88e1\u662f\u653f\u5e9c\u7684\u571f\u5730\uff0c\u4e0d\u80fd\u62cd\u8ce3\u5594\uff01");
            return;
        }
        int price = property.sellPrice();
        this.messageBox.showFormatted(owner.name, property.title, String.valueOf(price), "m\uff0c\u9019\u88e1\u7684\u4e3b\u4eba\u662fn\u3002\u8d77\u6a19\u50f9\u683c$\u842c\u5143\u3002", "face01.png");
        this.auctionPlayers.removeAllElements();

        // Every non-owner starts marked as in the auction. visible doubles as the "still bidding"
        // flag here, and is set back for every bidder when the auction ends.
        for (int i = 0; i < this.players.size(); ++i) {
            Rabbit bidder;
            if ((bidder = (Rabbit) this.players.elementAt(i)) != owner) {
                bidder.visible = true;
                this.auctionPlayers.addElement(bidder);
            }
        }

        // Drops from the start any ready bidder whose gold does not exceed the opening price.
        updateBidders(this.auctionPlayers, price);
        Rabbit winner = null;
        int x = GameUtil.centerX(128);
        int y = GameUtil.centerY(128);
        Image[] faces = new Image[4];

        for (int i = 0; i < 4; ++i) {
            faces[i] = GameUtil.loadImage("/images/face/face" + (i + 1) + ".png");
        }

        Sprite nextSprite;
        (nextSprite = GameUtil.loadSprite("/images/system/ing_next.png", 1, 1)).setTransform(Sprite.TRANS_ROT270);
        Image titleImage = GameUtil.loadImage("/images/system/auctiontitle.png");
        Sprite priceSprite = GameUtil.loadSprite("/images/system/auctionprice.png", 1, 2);
        int index = 0;

        // Bidders take turns in round robin. A bidder who cannot pay more than price+500 drops out
        // automatically. A bidder who declines is out, and out bidders stay out until the auction
        // ends.
        while (true) {
            this.drawAuction(titleImage, x, y, price, index, priceSprite, faces, nextSprite);
            flush();
            Rabbit bidder = (Rabbit) this.auctionPlayers.elementAt(index);
            int raisedPrice = price + 500;
            // A bidder stays in only with gold strictly above price + 500. For example, at price
            // 1000 they need more than 1500, or they are out without being asked.
            bidder.visible = bidder.visible && bidder.gold > raisedPrice;
            if (bidder.visible) {
                int frame;
                if (!bidder.aiControlled) {
                    this.drawAuction(titleImage, x, y, price, index, priceSprite, faces, nextSprite);
                    if (UiPainter.confirmAt("\u73fe\u5728\u6a19\u50f9" + price + "\uff0c\u52a0\u78bc\u50f9500\u842c\uff0c\u8981\u52a0\u78bc\u55ce\uff1f", 0)) {
                        bidder.visible = true;
                        winner = bidder;
                        price = raisedPrice;
                        frame = 0;
                    } else {
                        bidder.visible = false;
                        frame = 1;
                    }

                    priceSprite.setFrame(frame);
                } else {
                    this.drawAuction(titleImage, x, y, price, index, priceSprite, faces, nextSprite);
                    if (evaluateAuctionBid(raisedPrice, property, bidder)) {
                        bidder.visible = true;
                        winner = bidder;
                        price = raisedPrice;
                        frame = 0;
                    } else {
                        bidder.visible = false;
                        frame = 1;
                    }

                    priceSprite.setFrame(frame);
                }

                // Marks the bidder's row with frame 0 for a raise or frame 1 for a pass. Row index
                // + 1 is used because the panel's first 32 px row holds the title.
                priceSprite.setPosition(x + 45, y + 5 + (index + 1) * 32);
                priceSprite.paint(graphics);
            }

            flush();
            // Rechecks every bidder still in against the new price, so a raise can push out others
            // who can no longer exceed it.
            updateBidders(this.auctionPlayers, price);
            int remaining = 0;

            for (int i = 0; i < this.auctionPlayers.size(); ++i) {
                if (((Rabbit) this.auctionPlayers.elementAt(i)).visible) {
                    ++remaining;
                }
            }

            // The auction ends once at most one bidder is still in. winner is whoever raised last,
            // so a lone bidder who just raised wins at once, and if nobody raised there is no
            // winner.
            if (remaining <= 1) {
                GameUtil.sleep(3000);
                for (int i = 0; i < this.auctionPlayers.size(); ++i) {
                    ((Rabbit) this.auctionPlayers.elementAt(i)).visible = true;
                }

                if (winner != null) {
                    this.messageBox.showFormattedFace(winner.name, owner.name, null, String.valueOf(price), "n\u7528$\u842c\u5143\u8cb7\u5230d\u62cd\u8ce3\u7684\u571f\u5730", "face01.png");
                    this.messageBox.showFormattedFace(null, owner.name, null, String.valueOf(price / 2), "\u62cd\u8ce3\u7d50\u675f\uff0c\u653f\u5e9c\u62bd\u621050%\uff0cd\u8cc7\u7522\u589e\u52a0$\u842c\u5143", "face01.png");
                    this.buyLand(winner, property, price);
                } else {
                    this.messageBox.showMessage("\u90fd\u6c92\u4eba\u8981\u8cb7\uff0c\u53ea\u597d\u6536\u6b78\u570b\u6709\u56c9\uff01");
                    this.messageBox.showFormattedFace(null, owner.name, null, String.valueOf(price / 2), "\u62cd\u8ce3\u7d50\u675f\uff0c\u653f\u5e9c\u62bd\u621050%\uff0cd\u8cc7\u7522\u589e\u52a0$\u842c\u5143", "face01.png");
                }

                // Runs after buyLand, so the parcel moves from the owner to the winner. With no
                // winner it simply leaves the owner, and the owner is still credited half the
                // price either way.
                refundLand(owner, property, price / 2);
                System.gc();
                return;
            }

            // Round robin over every bidder, including those already out; they are skipped by the
            // visible test above. There is a one-second pause per turn.
            ++index;
            index %= this.auctionPlayers.size();
            GameUtil.sleep(1000);
        }
    }

    /**
     * Auction panel: one 32 px row per bidder, with a marker on those who are out and an arrow at
     * the current bidder. faces is indexed by characterId, so characterId must be 0 to 3.
     */
    private void drawAuction(Image image, int x, int y, int price, int index, Sprite badge, Image[] faces, Sprite arrow) {
        // The current price is drawn in the panel's top-right area, and each bidder's row is 32 px
        // further down, starting below the title row.
        this.renderFrame();
        UiPainter.drawPanelWhite(x, y, 128, 128);
        this.graphics.drawImage(image, x, y, 0);
        UiPainter.drawNumber(this.numberSprite, price, x + 100, y + 10);

        for (int i = this.auctionPlayers.size() - 1; i >= 0; --i) {
            Rabbit player;
            if (!(player = (Rabbit) this.auctionPlayers.elementAt(i)).visible) {
                badge.setFrame(1);
                badge.setPosition(x + 45, y + 5 + (i + 1) * 32);
                badge.paint(this.graphics);
            }

            this.graphics.drawImage(faces[player.characterId], x + 15, y + 5 + (i + 1) * 32, 0);
        }

        arrow.setPosition(x + 5, y + 5 + (index + 1) * 32);
        arrow.paint(this.graphics);
    }

    // blinks randomly over the player's land, slowing down until one is picked
    private Property chooseLand(Rabbit rabbit) {
        // Each map tile gets an equal square of 120 / map.size pixels on the minimap; for example,
        // size 20 gives 6 px squares. interval counts frames between jumps. It falls by 2 per jump
        // (15, 13, … 1, -1), then rises again, and the pick ends when it returns to 15. Key -5
        // stops early on the parcel then shown. The player must own at least two parcels, because
        // each jump draws until it gets a different index.
        Property chosen = null;
        int gridW = 120 / this.map.size;
        int gridH = 120 / this.map.size;
        int originX = GameUtil.centerX(gridW * this.map.size);
        int originY = GameUtil.centerY(gridH * this.map.size);
        int interval = 15;
        int counter = 0;
        boolean increasing = false;
        int chosenIndex = 0;
        int nextIndex = 0;

        do {
            this.map.drawMinimap(0);
            if (counter >= interval) {
                for (; chosenIndex == nextIndex; nextIndex = GameUtil.random(rabbit.entries.size())) {
                }

                chosenIndex = nextIndex;
                if (increasing) {
                    interval += 2;
                } else {
                    interval -= 2;
                }

                if (interval <= 0) {
                    increasing = true;
                }

                if (interval >= 15 && increasing) {
                    // Returns chosen, the parcel drawn on the frame just shown, not the index
                    // picked on this pass.
                    return chosen;
                }

                counter = 0;
            }

            chosen = (Property) rabbit.entries.elementAt(chosenIndex);
            int drawX = originX + chosen.tileX * gridW;
            int drawY = originY + chosen.tileY * gridH;
            this.graphics.setColor(255, 200, 0);
            this.graphics.drawRect(drawX, drawY, gridW, gridH);
            this.flush();
            GameUtil.sleep(30);
            ++counter;
        } while (this.getKeys() != -5);

        return chosen;
    }

    /**
     * Only bidders still in and ready are rechecked. Such a bidder stays in only with gold
     * strictly above minimumBid, and bidders already out are never brought back.
     */
    private static void updateBidders(Vector portraits, int minimumBid) {
        for (int x = 0; x < portraits.size(); x++) {
            Rabbit rabbit = (Rabbit) portraits.elementAt(x);
            if (rabbit.visible && rabbit.isReady()) {
                rabbit.visible = rabbit.gold > minimumBid;
            }
        }
    }

    /**
     * Building chooser. Keys -4 and -3 cycle type 0 to 3, and the arrow on the side moved toward
     * is nudged 2 px outward for one frame. Key -5 returns the type shown, even if it is
     * unaffordable, because the caller checks the cost. Key -6 returns -1 to cancel. The picture
     * is crossed out in red whenever gold is below that type's cost.
     */
    private byte chooseBuildingType(Rabbit rabbit) {
        Sprite palette = GameUtil.loadSprite("/images/system/cs_arr.png", 1, 1);
        boolean movedRight = false;
        boolean movedLeft = false;
        byte type = 0;
        Image buildingImage = Property.house1Image;
        int cost = Property.houseCost(1);
        String label = "\u5225\u5885(" + cost + ")";
        Image cancelImage = GameUtil.loadImage("/images/system/cancel.png");
        this.update();

        while (true) {
            this.renderFrame();
            UiPainter.drawPanelWhite(0, 0, MainCanvas.screenWidth, 100);
            palette.setTransform(Sprite.TRANS_NONE);
            palette.setPosition(MainCanvas.offsetX + 55, 51);
            if (movedLeft) {
                palette.move(-2, 0);
                movedLeft = false;
            }

            palette.paint(this.graphics);
            palette.setTransform(Sprite.TRANS_MIRROR);
            palette.setPosition(MainCanvas.offsetX + 168, 51);
            if (movedRight) {
                palette.move(2, 0);
                movedRight = false;
            }

            palette.paint(this.graphics);

            this.graphics.drawString(label, GameUtil.centerX(GameUtil.stringWidth(label)), 10, 0);
            int imageX = GameUtil.centerX(buildingImage.getWidth());
            int imageY = 80 - buildingImage.getHeight();
            this.graphics.drawImage(buildingImage, imageX, imageY, 0);
            if (rabbit.gold < cost) {
                // cross out what the player cannot afford
                this.graphics.setColor(16711680);
                this.graphics.drawLine(imageX, imageY, imageX + buildingImage.getWidth(), imageY + buildingImage.getHeight());
                this.graphics.drawLine(imageX, imageY + buildingImage.getHeight(), imageX + buildingImage.getWidth(), imageY);
            }

            this.graphics.drawImage(cancelImage, 0, MainCanvas.screenHeight - cancelImage.getHeight(), 0);
            this.flush();
            int key;
            if ((key = this.getKeys()) != 0) {
                switch (key) {
                case -6:
                    return -1;
                case -5:
                    return type;
                case -4:
                    ++type;
                    if (type > 3) {
                        type = 0;
                    }

                    movedRight = true;
                    break;
                case -3:
                    --type;
                    if (type < 0) {
                        type = 3;
                    }

                    movedLeft = true;
                    break;
                default:
                    break;
                }

                // Refreshes the picture, cost and label after any key press. Type 3 uses a fixed
                // cost of 3000 rather than a Property cost method.
                switch (type) {
                case 0:
                    buildingImage = Property.house1Image;
                    cost = Property.houseCost(1);
                    label = "\u5225\u5885(" + cost + "\u842c\u5143)";
                    break;
                case 1:
                    buildingImage = Property.office1Image;
                    cost = Property.officeCost(1);
                    label = "\u5546\u696d\u5927\u6a13(" + cost + "\u842c\u5143)";
                    break;
                case 2:
                    buildingImage = Property.tourism1Image;
                    cost = Property.tourismCost(1);
                    label = "\u6e21\u5047\u98ef\u5e97(" + cost + "\u842c\u5143)";
                    break;
                case 3:
                    buildingImage = Property.gambleImage;
                    cost = 3000;
                    label = "\u8ced\u5834(" + 3000 + "\u842c\u5143)";
                    break;
                default:
                    break;
                }
            }

            GameUtil.sleep(30);
        }
    }

    /**
     * Money table, one 32 px row per player, shown until any key. faces is indexed by characterId.
     */
    private void drawPlayerList() {
        // Images are loaded on each call, and the table is redrawn every 30 ms until any key is
        // pressed.
        this.update();
        int x = GameUtil.centerX(128);
        int y = GameUtil.centerY(128);
        Image[] faces = new Image[4];

        for (int i = 0; i < 4; ++i) {
            faces[i] = GameUtil.loadImage("/images/face/face" + (i + 1) + ".png");
        }

        while (true) {
            UiPainter.drawPanelWhite(x, y, 128, 128);

            for (int i = this.players.size() - 1; i >= 0; --i) {
                Rabbit rabbit = (Rabbit) this.players.elementAt(i);
                this.graphics.drawImage(faces[rabbit.characterId], x + 5, y + 1 + i * 32, 0);
                this.graphics.drawImage(this.ntImage, x + 40, y + 15 + i * 32, 0);
                UiPainter.drawNumber(this.numberSprite, rabbit.gold, x + 100, y + 10 + i * 32);
                this.graphics.drawImage(this.wanImage, x + 110, y + 10 + i * 32, 0);
            }

            this.flush();
            if (this.getKeys() != 0) {
                return;
            }

            GameUtil.sleep(30);
        }
    }

    /**
     * Shows the minimap until any key is pressed.
     */
    private void displayMap() {
        while (true) {
            this.map.drawMinimap(0);
            this.flush();
            if (this.getKeys() != 0) {
                return;
            }

            GameUtil.sleep(30);
        }
    }

    /**
     * System menu with four entries; the highlighted entry uses frame i * 2 + 1. Entry 0 returns
     * to the turn menu, 1 opens help, and 2 opens the volume screen. Entry 3 asks whether to quit,
     * sets gameOver on yes, and returns either way. After a sub-screen, update() is called before
     * polling resumes.
     */
    private void openSystemMenu() {
        Image image = GameUtil.loadImage("/images/system/systemrect.png");
        Sprite sprite = GameUtil.loadSprite("/images/system/select2.png", 2, 4);
        int x = GameUtil.centerX(image.getWidth());
        int y = GameUtil.centerY(image.getHeight());
        int selected = 0;
        int top = GameUtil.centerY(sprite.getHeight() * 4) - 2;
        this.update();

        while (true) {
            this.renderFrame();
            this.graphics.drawImage(image, x, y, 0);

            for (int i = 0; i < 4; ++i) {
                if (selected == i) {
                    sprite.setFrame(i * 2 + 1);
                } else {
                    sprite.setFrame(i * 2);
                }

                sprite.setPosition(GameUtil.centerX(sprite.getWidth()), top + i * sprite.getHeight());
                sprite.paint(this.graphics);
            }

            this.flush();
            switch (this.getKeys()) {
            case -5:
                switch (selected) {
                case 0:
                    return;
                case 1:
                    this.showHelp(image);
                    break;
                case 2:
                    UiPainter.showVolume();
                    break;
                case 3:
                    if (UiPainter.confirmCentered("\u8981\u96e2\u958b\u904a\u6232\u55ce?", false)) {
                        this.gameOver = true;
                    }
                    return;
                default:
                    break;
                }
                this.update();
                break;
            case -2:
                ++selected;
                if (selected > 3) {
                    selected = 0;
                }
                break;
            case -1:
                --selected;
                if (selected < 0) {
                    selected = 3;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Help menu laid out like the system menu. Entries 0 to 2 each show one topic of up to two
     * pages, and entry 3 goes back.
     */
    private void showHelp(Image image) {
        Sprite sprite = GameUtil.loadSprite("/images/system/select3.png", 2, 4);
        int x = GameUtil.centerX(image.getWidth());
        int y = GameUtil.centerY(image.getHeight());
        int selected = 0;
        int top = GameUtil.centerY(sprite.getHeight() * 4) - 2;
        Image cancelImage = GameUtil.loadImage("/images/system/cancel.png");
        this.update();

        while (true) {
            this.renderFrame();
            this.graphics.drawImage(image, x, y, 0);

            for (int i = 0; i < 4; ++i) {
                if (selected == i) {
                    sprite.setFrame(i * 2 + 1);
                } else {
                    sprite.setFrame(i * 2);
                }

                sprite.setPosition(GameUtil.centerX(sprite.getWidth()), top + i * sprite.getHeight());
                sprite.paint(this.graphics);
            }

            this.flush();
            switch (this.getKeys()) {
            case -5:
                // the second page is shown only if the first was not cancelled
                switch (selected) {
                case 0:
                    if (this.messageBox.showWithImage("\u5927\u5bb6\u6254\u9ab0\u5b50\u6c7a\u5b9a\u524d\u9032\u7684\u683c\u6578\uff0c\u8cfc\u8cb7\u5730\u7522\uff0c\u5efa\u7bc9\u623f\u5c4b\u3002\u7d93\u904e\u81ea\u5df1\u5730\u7522\u53ef\u4ee5\u52a0\u84cb\u5efa\u7bc9\uff0c\u7d93\u904e\u5c0d\u624b\u5730\u7522\u9700\u7e73\u7d0d\u8def\u8cbb\u3002", cancelImage) != 0) {
                        this.messageBox.showWithImage("\u904a\u6232\u6c92\u6709\u6642\u9593\u9650\u5236\uff0c\u5c0d\u624b\u5168\u90e8\u7834\u7522\u5c31\u52dd\u5229\u56c9\u3002", cancelImage);
                    }
                    break;
                case 1:
                    if (this.messageBox.showWithImage("\u5927\u5bcc\u7fc1\u7684\u4e16\u754c\u5171\u6709\u56db\u7a2e\u5efa\u7bc9\u53ef\u4ee5\u84cb\uff0c\u5728\u540c\u4e00\u689d\u8857\u4e0a\u64c1\u6709\u7684\u571f\u5730\u53ca\u5efa\u7bc9\u8d8a\u591a\uff0c\u6240\u6536\u53d6\u7684\u904e\u8def\u8cbb\u4e5f\u6703\u8d8a\u591a\u5594\uff01", cancelImage) != 0) {
                        this.messageBox.showWithImage("\u5728\u5efa\u7bc9\u623f\u5c4b\u7684\u6642\u5019\uff0c\u7cfb\u7d71\u90fd\u6703\u6709\u8a73\u7d30\u7684\u8aaa\u660e\uff0c\u53ef\u8981\u770b\u6e05\u695a\uff0c\u4e0d\u8981\u84cb\u932f\u56c9\uff01", cancelImage);
                    }
                    break;
                case 2:
                    if (this.messageBox.showWithImage("\u5982\u679c\u60f3\u770b\u6e05\u695a\u5c0d\u624b\u7684\u4f4d\u7f6e\u6216\u8005\u6574\u5f35\u5730\u5716\u7684\u666f\u8272\u7684\u8a71\uff0c\u53ea\u8981\u6309\u53f3\u8edf\u9375\u4e4b\u5f8c\uff0c\u5c31\u53ef\u4ee5\u81ea\u7531\u7684\u64cd\u4f5c\u93e1\u982d\u56c9\uff01", cancelImage) != 0) {
                        this.messageBox.showWithImage("\u518d\u6309\u4e00\u6b21\u53f3\u8edf\u9375\u93e1\u982d\u53c8\u80fd\u5920\u56de\u5230\u89d2\u8272\u8eab\u4e0a\u56c9\uff01", cancelImage);
                    }
                    break;
                case 3:
                    return;
                default:
                    break;
                }
                this.update();
                break;
            case -2:
                ++selected;
                if (selected > 3) {
                    selected = 0;
                }
                break;
            case -1:
                --selected;
                if (selected < 0) {
                    selected = 3;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Dice-value picker for the guessing game. Keys -4 and -3 cycle the six faces, and -5 returns
     * the face as 1 to 6. It reads MainCanvas.instance.getKeyStates() directly instead of this
     * class's getKeys.
     */
    public final int selectDiceValue() {
        Sprite sprite = GameUtil.loadSprite("/images/system/selectdice.png", 6, 2);
        int selected = 0;
        this.update();

        while (true) {
            this.drawDiceSelector(sprite, selected);
            this.flush();
            switch (MainCanvas.instance.getKeyStates()) {
            case -5:
                return selected + 1;
            case -4:
                ++selected;
                if (selected >= 6) {
                    selected = 0;
                }
                break;
            case -3:
                --selected;
                if (selected < 0) {
                    selected = 5;
                }
                break;
            default:
                break;
            }

            GameUtil.sleep(30);
        }
    }

    public final void drawDiceSelector(Sprite sprite, int selected) {
        // Six die frames side by side with a 4 px border on each side, plus one text line above
        // them. Frames 6 to 11, the second row of the sheet, are the highlighted faces.
        int width = sprite.getWidth() * 6 + 4 * 2;
        int height = sprite.getHeight() * 2 + GameUtil.lineHeight();
        int x = GameUtil.centerX(width);
        int y = GameUtil.centerY(height);
        int textX = GameUtil.centerX(GameUtil.stringWidth("\u8acb\u9078\u64c7"));
        int textY = y + 4;
        UiPainter.drawPanelWhite(x, y, width, height);
        this.graphics.drawString("\u8acb\u9078\u64c7", textX, textY, 0);

        for (int i = 0; i < 6; ++i) {
            if (selected == i) {
                sprite.setFrame(i + 6);
            } else {
                sprite.setFrame(i);
            }

            sprite.setPosition(x + 4 + i * sprite.getWidth(), y + GameUtil.lineHeight() + 4);
            sprite.paint(this.graphics);
        }
    }

    /**
     * Fires with a 20% chance per landing, only when the map has objects, and picks one object at
     * random.
     */
    private void triggerRandomEvent() {
        if (this.map.objects.length > 0 && GameUtil.random(100) < 20) {
            int index = GameUtil.random(this.map.objects.length);
            this.map.objects[index].execute();
        }
    }

    /**
     * Called once per turn, including skipped turns. Each time the index wraps back to 0, every
     * player who is not ready loses one point of cooldown, floored at 0. For example, a cooldown
     * of 2 reaches 0 after two full rounds.
     */
    private void advanceTurn() {
        ++this.turnCount;
        this.season = (byte) (this.turnCount / this.turnsPerSeason % 4);
        ++this.currentPlayerIndex;
        if (this.currentPlayerIndex >= this.players.size()) {
            this.currentPlayerIndex = 0;

            for (int i = 0; i < this.players.size(); ++i) {
                Rabbit rabbit;
                if (!(rabbit = (Rabbit) this.players.elementAt(i)).isReady()) {
                    --rabbit.cooldown;
                    if (rabbit.cooldown < 0) {
                        rabbit.cooldown = 0;
                    }
                }
            }
        }
    }

    /**
     * Each die's result is a 0-based frame from 0 to 5. Two dice return their sum + 2, so 2 to 12,
     * and one die returns 1 to 6.
     */
    public final int rollDice(boolean twoDice) {
        if (twoDice) {
            int first = GameUtil.random(6);
            int second = GameUtil.random(6);
            this.showDiceRoll(first, second);
            return first + second + 2;
        }
        int face = GameUtil.random(6);
        this.showDiceRollSingle(face);
        return face + 1;
    }

    /**
     * Three bounces of falling height (factors 4, 3 and 2). Each bounce has 5 rising and 6 falling
     * frames while the die drifts left by 3, 2 and then 1 px per frame. Moves are relative, so the
     * dice end 66 px left and 90 px lower than they started. The second die moves with a 1 px
     * extra drift and a lower bounce. Frames are paced to 30 ms.
     */
    private void showDiceRoll(int first, int second) {
        int x = MainCanvas.screenWidth - 50;
        this.diceSprite.setPosition(x, 50);
        this.diceShadowSprite.setPosition(x, 50);
        int dx = -3;

        for (int bounce = 4; bounce >= 2; --bounce) {
            for (int step = 4; step >= 0; --step) {
                int duration = this.renderFrame();
                this.animateDice(this.diceSprite, dx, -step * bounce * 2);
                this.animateDice(this.diceShadowSprite, dx - 1, -step * (bounce - 1) * 2);
                this.flush();
                if (duration < 30) {
                    GameUtil.sleep(30 - duration);
                }
            }

            for (int step = 0; step < 6; ++step) {
                int duration = this.renderFrame();
                this.animateDice(this.diceSprite, dx, step * bounce * 2);
                this.animateDice(this.diceShadowSprite, dx - 1, step * (bounce - 1) * 2);
                this.flush();
                if (duration < 30) {
                    GameUtil.sleep(30 - duration);
                }
            }

            ++dx;
        }

        this.renderFrame();
        // The rotation is cleared before the real result faces are shown, so the final dice are
        // upright.
        GameUtil.applyTransform(this.diceSprite, Sprite.TRANS_NONE);
        this.diceSprite.setFrame(first);
        this.diceSprite.paint(this.graphics);
        GameUtil.applyTransform(this.diceShadowSprite, Sprite.TRANS_NONE);
        this.diceShadowSprite.setFrame(second);
        this.diceShadowSprite.paint(this.graphics);
        this.flush();
        GameUtil.sleep(500);
    }

    /**
     * Same bounce as showDiceRoll, but with one die, starting beside the current player's sprite
     * instead of at the screen's top-right.
     */
    public final void showDiceRollSingle(int face) {
        Rabbit rabbit = this.currentPlayer();
        int x = rabbit.sprite.getX() + 50;
        int y = rabbit.sprite.getY() + rabbit.sprite.getHeight() - 70;
        this.diceSprite.setPosition(x, y);
        int dx = -3;

        for (int bounce = 4; bounce >= 2; --bounce) {
            for (int step = 4; step >= 0; --step) {
                int duration = this.renderFrame();
                this.animateDice(this.diceSprite, dx, -step * bounce * 2);
                this.flush();
                if (duration < 30) {
                    GameUtil.sleep(30 - duration);
                }
            }

            for (int step = 0; step < 6; ++step) {
                int duration = this.renderFrame();
                this.animateDice(this.diceSprite, dx, step * bounce * 2);
                this.flush();
                if (duration < 30) {
                    GameUtil.sleep(30 - duration);
                }
            }

            ++dx;
        }

        this.renderFrame();
        GameUtil.applyTransform(this.diceSprite, Sprite.TRANS_NONE);
        this.diceSprite.setFrame(face);
        this.diceSprite.paint(this.graphics);
        this.flush();
        GameUtil.sleep(500);
    }

    /**
     * Keeps the sprite's top-left where it was across the transform change, because setTransform
     * can shift a Sprite's x and y. Then it moves by (x, y) and shows a random face.
     */
    private void animateDice(Sprite sprite, int x, int y) {
        int lastX = sprite.getX();
        int lastY = sprite.getY();
        sprite.setTransform(randomTransform());
        sprite.setPosition(lastX, lastY);
        sprite.move(x, y);
        sprite.setFrame(GameUtil.random(6));
        sprite.paint(graphics);
    }

    /**
     * Returns one of three rotations, chosen with equal chance.
     */
    private static int randomTransform() {
        switch (GameUtil.random(3)) {
        case 0: return Sprite.TRANS_ROT90;
        case 1: return Sprite.TRANS_ROT180;
        case 2: return Sprite.TRANS_ROT270;
        default: return Sprite.TRANS_NONE;
        }
    }

    /**
     * True if any remaining player, ready or not, stands on the tile.
     */
    public final boolean isOccupied(int tileX, int tileY) {
        for (int i = 0; i < this.players.size(); ++i) {
            Rabbit rabbit;
            if ((rabbit = (Rabbit) this.players.elementAt(i)).tileX == tileX && rabbit.tileY == tileY) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts remaining players on the cell who have the visible flag set.
     */
    public final int countVisiblePlayers(int tileX, int tileY) {
        int count = 0;

        for (int i = 0; i < this.players.size(); ++i) {
            Rabbit rabbit;
            if ((rabbit = (Rabbit) this.players.elementAt(i)).tileX == tileX && rabbit.tileY == tileY && rabbit.visible) {
                ++count;
            }
        }

        return count;
    }

    /**
     * currentPlayerIndex must be below players.size(); handleBankruptcy and advanceTurn keep it
     * there.
     */
    public final Rabbit currentPlayer() {
        return (Rabbit) this.players.elementAt(this.currentPlayerIndex);
    }

    /**
     * Moves the cursor to the cell drawn under the screen point (x, y) and snaps the camera there.
     * Then it draws one frame and pads it to 30 ms. The return value is the padding slept, or the
     * frame time if the frame took 30 ms or more; for example, a 12 ms frame sleeps and returns
     * 18.
     */
    public final int jumpCameraTo(int x, int y) {
        long start = System.currentTimeMillis();
        this.locateCellUnderCursor(x, y);
        cameraX = this.clampCameraX(x);
        cameraY = this.clampCameraY(y);
        this.renderFrame();
        this.flush();
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - start) < 30L) {
            int wait;
            GameUtil.sleep(wait = (int) (30L - elapsed));
            return wait;
        }
        return (int) elapsed;
    }

    /**
     * Draws one frame and pads it to 30 ms, returning the same way as jumpCameraTo. Busy-wait
     * loops here call it so that the camera keeps easing.
     */
    public final int waitFrame() {
        long start = System.currentTimeMillis();
        this.renderFrame();
        this.flush();
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - start) < 30L) {
            int wait;
            GameUtil.sleep(wait = (int) (30L - elapsed));
            return wait;
        }
        return (int) elapsed;
    }

    /**
     * Draws the map, the season icon, the optional player label and highlight number, and then
     * updates the camera. Because the camera moves after drawing, the move shows on the next
     * frame. Returns the milliseconds spent, which the callers use to pad frames.
     */
    public final int renderFrame() {
        long start = System.currentTimeMillis();
        this.map.drawMap();
        this.seasonSprite.setFrame(this.season);
        this.seasonSprite.paint(this.graphics);
        if (this.drawPlayerFlag) {
            this.currentPlayer().paintLabel(this.graphics);
        }

        if (this.highlightIndex >= 0) {
            UiPainter.drawNumberRight(this.bigNumberSprite, this.highlightIndex, 0, MainCanvas.screenHeight - this.bigNumberSprite.getHeight());
        }

        this.updateCamera();
        return (int) (System.currentTimeMillis() - start);
    }

    // eases the camera a tenth of the way toward the cursor each frame
    private void updateCamera() {
        // Each axis is cut by integer division, so the camera stops once it is within 9 px of the
        // target. For example, a 9 px gap adds 0 and a 25 px gap adds 2.
        int targetX = this.clampCameraX(this.cursor.pixelX());
        int targetY = this.clampCameraY(this.cursor.pixelY());
        cameraX += (targetX - cameraX) / 10;
        cameraY += (targetY - cameraY) / 10;
    }

    private void moveCameraTo(int x, int y) {
        this.setCameraY(y);
        this.setCameraX(x);
    }

    /**
     * Snaps both the cursor and the camera to the tile at once, without easing.
     */
    public final void setCameraToCell(byte tileX, byte tileY) {
        this.cursor.tileX = tileX;
        this.cursor.tileY = tileY;
        cameraX = this.clampCameraX(this.cursor.pixelX());
        cameraY = this.clampCameraY(this.cursor.pixelY());
        this.moveCameraTo(this.cursor.pixelX(), this.cursor.pixelY());
    }

    /**
     * Moves the camera in a straight line over duration frames. Each frame it also moves the
     * cursor to the cell under the point, so the easing in renderFrame pulls the same way. The
     * step is cut by integer division, so a 105 px move over 20 frames goes 5 px at a time up to
     * 95, and then jumps to the exact target.
     */
    private void animateCameraTo(byte tileX, byte tileY, int duration) {
        int targetX = TileMap.isoX(tileX, tileY);
        int targetY = this.map.isoY(tileX, tileY);
        int startX = this.cursor.pixelX();
        int startY = this.cursor.pixelY();

        for (int i = 0; i < duration; ++i) {
            int stepX = (targetX - startX) / duration;
            int stepY = (targetY - startY) / duration;
            this.moveCameraTo(startX + stepX * i, startY + stepY * i);
            this.locateCellUnderCursor(startX + stepX * i, startY + stepY * i);
            this.waitFrame();
        }

        this.cursor.tileX = tileX;
        this.cursor.tileY = tileY;
        this.moveCameraTo(targetX, targetY);
    }

    /**
     * A 20-frame pan; at the 30 ms minimum per frame it lasts at least 0.6 s.
     */
    public final void panCameraTo(byte tileX, byte tileY) {
        this.animateCameraTo(tileX, tileY, 20);
    }

    /**
     * Points the cursor at the tile and waits frames until the camera's x is within 10 px of its
     * target. Only x is checked, so y may still be easing when this returns.
     */
    public final void centerCameraOn(byte tileX, byte tileY) {
        this.cursor.tileX = tileX;
        this.cursor.tileY = tileY;

        while ((this.clampCameraX(this.cursor.pixelX()) - cameraX) / 10 != 0) {
            this.waitFrame();
        }
    }

    // finds the topmost cell drawn at the given screen position
    private void locateCellUnderCursor(int x, int y) {
        // Checks height layers from the top down, so the highest cell drawn at that point wins. If
        // no layer has a matching cell, the cursor stays where it was.
        for (int i = this.map.layerCount - 1; i >= 0; --i) {
            byte cellX = (byte) this.cellXAt(x, y, i);
            byte cellY = (byte) this.cellYAt(x, y, i);
            if (this.map.hasTileAt(cellX, cellY) && this.map.getHeight(cellX, cellY) == i) {
                this.cursor.tileX = cellX;
                this.cursor.tileY = cellY;
                return;
            }
        }
    }

    private int cellXAt(int x, int y, int height) {
        // Each height level is drawn levelHeight pixels higher, so it is added back before the
        // flat isometric inverse is applied.
        y += height * TileMap.levelHeight;
        // Inverse isometric projection for the x cell. map.size cells are added inside the
        // division and subtracted after it, so points up to one map width left of the origin still
        // round down instead of toward zero.
        return (x - (y - TileMap.cellHeight * this.map.size / 2) * 2 + TileMap.cellWidth * this.map.size) / TileMap.cellWidth - this.map.size;
    }

    private int cellYAt(int x, int y, int height) {
        y += height * TileMap.levelHeight;
        // Same inverse as cellXAt, with the sign of the vertical term flipped to give the y cell.
        return (x + (y - TileMap.cellHeight * this.map.size / 2) * 2 + TileMap.cellWidth * this.map.size) / TileMap.cellWidth - this.map.size;
    }

    private void setCameraX(int x) {
        cameraX = this.clampCameraX(x);
    }

    private void setCameraY(int y) {
        cameraY = this.clampCameraY(y);
    }

    private int clampCameraX(int x) {
        // centered is the map offset that puts the middle of the cell at pixel x in the middle of
        // the screen. The result is then clamped between screenWidth - margin - map width and
        // margin. For example, with a 240 px screen, margin 0 and a 600 px map, the range is -360
        // to 0. When the map is narrower than the screen, the lower bound is larger and Math.max
        // applies it.
        int centered = MainCanvas.screenWidth / 2 - x - TileMap.cellWidth / 2;
        int limited = Math.min(centered, this.margin);
        return Math.max(limited, MainCanvas.screenWidth - this.margin - this.map.getPixelWidth());
    }

    private int clampCameraY(int y) {
        // Same clamp as clampCameraX, but the cell is offset by its full height and the view
        // shifted 50 px, so the target sits below the screen's vertical centre.
        int centered = MainCanvas.screenHeight / 2 - y - TileMap.cellHeight + 50;
        int limited = Math.min(centered, this.margin);
        return Math.max(limited, MainCanvas.screenHeight - this.margin - this.map.getPixelHeight());
    }

}
