/*
 * Runs the title sequence on the shared MainCanvas graphics: a fading intro that waits for a
 * confirm key, then a six-entry menu drawn over a scrolling tiled background. showTitle alternates
 * between the two until the menu is confirmed on entry 0 or 1, then hands that index back to
 * MainCanvas.run. Entries 2 to 5 open sub-screens or a platform request and then return to the
 * menu. In test mode, two extra keys change MainCanvas's static screen size and the instance's
 * device type while the menu runs, and the menu overlays the current settings.
 */
package unnamed;

import core.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The title screen: an intro fade followed by the six-entry main menu.
 */
public final class TitleScreen extends CanvasWrapper
{
    /**
     * Kept when runMenu returns to the intro, so backing out and coming back keeps the highlighted
     * entry; a new TitleScreen starts at 0.
     */
    public int     selectedIndex = 0;
    /**
     * Background tiles built from titleSprite, in the same 4 by 3 layout with a 10-pixel left
     * shift as the map-select background in MainCanvas.
     */
    public Sprite[][] menuSprites;
    public Sprite  titleSprite;

    /**
     * Counts draws of the selected row; the state sprite advances one frame each time this wraps
     * to zero.
     */
    public int blinkCounter;
    public int blinkPeriod;

    public TitleScreen(MainCanvas owner, Graphics g)
    {
        super(owner, g);
        this.blinkCounter = 0;
        this.blinkPeriod  = 2;
        // One background image is shared by all twelve tile sprites.
        this.titleSprite  = GameUtil.loadSprite("/images/title/title_b.png", 1, 1);
        this.menuSprites  = new Sprite[4][3];
        for (int i = 0; i < menuSprites.length; ++i)
        {
            for (int j = 0; j < menuSprites[i].length; ++j)
            {
                menuSprites[i][j] = new Sprite(titleSprite);
                menuSprites[i][j].setPosition(
                        i * titleSprite.getWidth() - 10,
                        j * titleSprite.getHeight());
            }
        }
    }

    // ============================================================
    // Title flow
    // ============================================================

    /** Shows the title screen; returns the selected menu index. */
    public int showTitle()
    {
        // Back on the menu makes runMenu return false and replays the intro, so only a confirmed
        // game choice leaves this loop.
        while (true)
        {
            playIntro();
            if (runMenu())
            {
                break;
            }
        }
        System.gc();
        return selectedIndex;
    }

    /** Fades the title image in, starts the title music and waits for a confirm key. */
    private void playIntro()
    {
        Image choose   = GameUtil.loadImage("/images/system/cs_updown.png");
        Image titleImg = loadTitleImage();
        // Passed to paintRows on each fade frame; only its top byte is ever set.
        int   color    = 0xff000000;
        for (int i = 0; i < 11; ++i)
        {
            UiPainter.scrollSprites(menuSprites);
            // The title art is aligned to the bottom edge and the up/down hint to the top-right
            // corner.
            graphics.drawImage(titleImg, 0,
                    MainCanvas.screenHeight - titleImg.getHeight(), 0);
            graphics.drawImage(choose,
                    MainCanvas.screenWidth - choose.getWidth(), 0, 0);
            UiPainter.paintRows(graphics, UiPainter.pixelArray, color);
            flush();
            GameUtil.sleep(100);
            // The shift right is sign-extended, so 0xff000000 >> 24 is -1, and -1 - 25 = -26
            // shifts back to 0xe6000000. Over the eleven frames the top byte goes 255, 230, 205
            // and so on down to 5.
            color = (color >> 24) - 25;
            color = color << 24;
        }
        // The music starts only after the fade has finished.
        GameUtil.playMusic("open_title.mid", -1);
        update();
        do
        {
            UiPainter.scrollSprites(menuSprites);
            graphics.drawImage(titleImg, 0,
                    MainCanvas.screenHeight - titleImg.getHeight(), 0);
            graphics.drawImage(choose,
                    MainCanvas.screenWidth - choose.getWidth(), 0, 0);
            flush();
            // Only FIRE or the action key leaves the intro. Back calls the MIDlet's exit, and the
            // loop keeps polling if that call returns.
            switch (getKeys())
            {
                case -5: // FIRE
                case -6: // action
                    return;
                case -7: // back
                    GameMIDlet.instance.exit();
                    break;
                default:
                    break;
            }
            GameUtil.sleep(30);
        }
        while (true);
    }

    /** Main menu loop; returns true when the player starts a game, false on the back key. */
    private boolean runMenu()
    {
        // The images and sprites are loaded again on every call, that is, each time the intro
        // hands over to the menu.
        Image    title      = loadInfoImage();
        Image    arrows     = GameUtil.loadImage("/images/system/cs_updown.png");
        Sprite   cursor     = GameUtil.loadSprite("/images/system/select.png", 2, 6);
        Sprite   state      = GameUtil.loadSprite("/images/system/state.png", 4, 1);
        int      menuX      = GameUtil.centerX(cursor.getWidth());
        int      menuY      = GameUtil.centerY(cursor.getHeight() * 4);
        update();
        do
        {
            UiPainter.scrollSprites(menuSprites);
            drawMenu(title, arrows, cursor, state, menuX, menuY, 0);
            switch (getKeys())
            {
                case -5: // FIRE
                    // Entries 0 and 1 end the menu. Entries 2, 3 and 4 run a sub-screen in place
                    // and then come back to this loop.
                    switch (selectedIndex)
                    {
                        case 0: // new game
                        case 1: // continue
                            return true;
                        case 2:
                            UiPainter.showVolume();
                            break;
                        case 3: // maker info
                            showMakerInfo();
                            break;
                        case 4:
                            GameUtil.showInfo();
                            break;
                        case 5: // visit site
                            try
                            {
                                // platformRequest can throw when the request cannot be handled;
                                // destroyApp is then skipped and the exception is printed.
                                GameMIDlet.instance.platformRequest("http://portal.example");
                                GameMIDlet.instance.destroyApp(true);
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case -7: // back
                    return false;
                case -1: // up
                    // UP on the first entry wraps to the last at once, with no slide, and DOWN on
                    // the last wraps to the first the same way. Otherwise five frames slide the
                    // arrows a fifth of a row at a time before the index moves.
                    if (selectedIndex == 0)
                    {
                        selectedIndex = 5;
                    }
                    else
                    {
                        for (int i = 0; i < 5; ++i)
                        {
                            UiPainter.scrollSprites(menuSprites);
                            drawMenu(title, arrows, cursor, state, menuX, menuY,
                                    -cursor.getHeight() * i / 5);
                            GameUtil.sleep(30);
                        }
                        --selectedIndex;
                    }
                    break;
                case -2: // down
                    if (selectedIndex == 5)
                    {
                        selectedIndex = 0;
                    }
                    else
                    {
                        for (int i = 0; i < 5; ++i)
                        {
                            UiPainter.scrollSprites(menuSprites);
                            drawMenu(title, arrows, cursor, state, menuX, menuY,
                                    cursor.getHeight() * i / 5);
                            GameUtil.sleep(30);
                        }
                        ++selectedIndex;
                    }
                    break;
                case Canvas.KEY_POUND: // test-mode screen-size toggle
                    // Cycles the screen size from 128x128 to 176x220 to 240x320 and back, then
                    // recomputes offsetX; width 128, for example, gives (128 - 240) / 2 = -56. A
                    // width outside these three is left unchanged.
                    if (MainCanvas.testMode)
                    {
                        if (MainCanvas.screenWidth == 128)
                        {
                            MainCanvas.screenHeight = 220;
                            MainCanvas.screenWidth  = 176;
                        }
                        else if (MainCanvas.screenWidth == 176)
                        {
                            MainCanvas.screenHeight = 320;
                            MainCanvas.screenWidth  = 240;
                        }
                        else if (MainCanvas.screenWidth == 240)
                        {
                            MainCanvas.screenHeight = 128;
                            MainCanvas.screenWidth  = 128;
                        }
                        MainCanvas.offsetX = (MainCanvas.screenWidth - 240) / 2;
                    }
                    break;
                case Canvas.KEY_STAR: // test-mode device type toggle
                    if (MainCanvas.testMode)
                    {
                        // Byte arithmetic: 4 becomes 5, and 5 % 5 wraps it to 0, so the type
                        // cycles from 0 to 4.
                        ++MainCanvas.instance.deviceType;
                        MainCanvas.instance.deviceType = (byte)
                                (MainCanvas.instance.deviceType % 5);
                        System.out.println(MainCanvas.instance.deviceType);
                    }
                    break;
                default:
                    break;
            }
            GameUtil.sleep(30);
        }
        while (true);
    }

    /**
     * Draws one menu frame over the background the caller has just scrolled. Row r uses cursor
     * frame 2r, or 2r+1 when it is selected, so row 3 shows frame 6 or 7 and the sheet needs
     * twelve frames.
     */
    private void drawMenu(Image info, Image arrows,
            Sprite selectSprite, Sprite stateSprite,
            int x, int y, int offsetY)
    {
        graphics.drawImage(info, 0,
                MainCanvas.screenHeight - info.getHeight(), 0);
        graphics.drawImage(arrows,
                MainCanvas.screenWidth - arrows.getWidth(), 0, 0);
        for (int row = 0; row < 6; ++row)
        {
            selectSprite.setPosition(x, y + row * selectSprite.getHeight());
            if (row == selectedIndex)
            {
                // The same state sprite is drawn twice, once plainly on the left and once mirrored
                // on the right.
                stateSprite.setTransform(Sprite.TRANS_NONE);
                stateSprite.setPosition(
                        selectSprite.getX() - stateSprite.getWidth(),
                        selectSprite.getY() - 10 + offsetY);
                stateSprite.paint(graphics);
                stateSprite.setTransform(Sprite.TRANS_MIRROR);
                stateSprite.setPosition(
                        selectSprite.getX() + selectSprite.getWidth(),
                        selectSprite.getY() - 10 + offsetY);
                stateSprite.paint(graphics);
                // With blinkPeriod at 2, the state sprite animates on every second redraw.
                if (blinkCounter == 0)
                {
                    stateSprite.nextFrame();
                }
                blinkCounter = (blinkCounter + 1) % blinkPeriod;
                selectSprite.setFrame(1 + row * 2);
            }
            else
            {
                selectSprite.setFrame(row * 2);
            }
            selectSprite.paint(graphics);
        }
        // Test-mode overlay: the device type label at the top, the current width at y 20 and a
        // marker line at y 50.
        if (MainCanvas.testMode)
        {
            switch (MainCanvas.instance.deviceType)
            {
                case 0:
                    graphics.drawString("Sony & Nokia", 0, 0, 0);
                    break;
                case 1:
                    graphics.drawString("Sharp", 0, 0, 0);
                    break;
                case 2:
                    graphics.drawString("Samung", 0, 0, 0);
                    break;
                case 3:
                    graphics.drawString("WIN2", 0, 0, 0);
                    break;
                case 4:
                    graphics.drawString("MOTO", 0, 0, 0);
                    break;
                default:
                    break;
            }
            if (MainCanvas.screenWidth == 128)
            {
                graphics.drawString("128", 0, 20, 0);
            }
            else if (MainCanvas.screenWidth == 176)
            {
                graphics.drawString("176", 0, 20, 0);
            }
            else if (MainCanvas.screenWidth == 240)
            {
                graphics.drawString("240", 0, 20, 0);
            }
            graphics.drawString("金手指版----------------", 0, 50, 0);
        }
        flush();
    }

    // ============================================================
    // Info screen and image loaders
    // ============================================================

    private static void showMakerInfo()
    {
        // Each insert goes to index 0, so the header ends up in reverse insert order: three blank
        // lines, then vendor, name, version, site, number and a blank line, followed by the lines
        // of maker.txt.
        Vector v = GameUtil.loadLines("maker.txt");
        v.insertElementAt("", 0);
        v.insertElementAt("000-0-0000-0000", 0);
        v.insertElementAt("www.studio.example", 0);
        v.insertElementAt("版本:" + GameMIDlet.instance.getAppProperty("MIDlet-Version"), 0);
        v.insertElementAt("名稱:" + GameMIDlet.instance.getAppProperty("MIDlet-Name"), 0);
        v.insertElementAt("廠商:" + GameMIDlet.instance.getAppProperty("MIDlet-Vendor"), 0);
        v.insertElementAt("", 0);
        v.insertElementAt("", 0);
        v.insertElementAt("", 0);
        UiPainter.showList(v);
    }

    /**
     * Chooses the title art by screen width; any width other than 128, 176 or 240 returns null.
     * The test-mode size toggle only cycles through those three widths.
     */
    private static Image loadTitleImage()
    {
        String path = null;
        switch (MainCanvas.screenWidth)
        {
            case 128:
                path = "/images/title/title128.png";
                break;
            case 176:
                path = "/images/title/title176.png";
                break;
            case 240:
                path = "/images/title/title.png";
                break;
        }
        return (path != null) ? GameUtil.loadImage(path) : null;
    }

    /**
     * Uses the same width rule as loadTitleImage, here for the info panel; MainCanvas also uses it
     * on the map-select screen.
     */
    public static Image loadInfoImage()
    {
        String path = null;
        switch (MainCanvas.screenWidth)
        {
            case 128:
                path = "/images/title/info128.png";
                break;
            case 176:
                path = "/images/title/info176.png";
                break;
            case 240:
                path = "/images/title/info.png";
                break;
        }
        return (path != null) ? GameUtil.loadImage(path) : null;
    }
}
