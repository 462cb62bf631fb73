package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: images and sprites, screen centring, timing, random numbers, font metrics,
 * music through MMAPI and saves through RMS.
 */
public final class GameUtil {

    /** Music volume, 0 to 100 in steps of 20. */
    public static int volume = 60;

    /**
     * Every width, height and wrap helper below measures with this one font.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Tests replace this field with fixed generators, so all game randomness must go through it.
     */
    public static Random rand = new Random();
    public static Player player;

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("image error " + path);
            e.printStackTrace();
            // Callers get null for a missing image and must handle it.
            return null;
        }
    }

    /** Splits the image into cols by rows frames of equal size. */
    public static Sprite loadSprite(String path, int cols, int rows) {
        Image image = loadImage(path);
        // The image must load, or getWidth throws. Frame size uses integer division: 100 pixels
        // over 3 columns gives 33-pixel frames.
        return new Sprite(image, image.getWidth() / cols, image.getHeight() / rows);
    }

    public static int centerX(int width) {
        // Goes negative when width exceeds the screen, so the image hangs over both edges.
        return (MainCanvas.screenWidth - width) / 2;
    }

    public static int centerY(int height) {
        return (MainCanvas.screenHeight - height) / 2;
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Returns 0 to n - 1. */
    public static int random(int n) {
        // n must be positive; nextInt throws for zero or less.
        return rand.nextInt(n);
    }

    /** Sets the transform and puts the sprite back where it was. */
    public static void applyTransform(Sprite sprite, int transform) {
        int x = sprite.getX();
        int y = sprite.getY();
        // In MIDP, setTransform moves the sprite to keep its reference pixel in place, so the old
        // position is put back.
        sprite.setTransform(transform);
        sprite.setPosition(x, y);
    }

    public static void initGraphics(Graphics g) {
        g.setFont(font);
    }

    public static int lineHeight() {
        return font.getHeight();
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /** Width of one wide (CJK) character. */
    public static int charWidth() {
        // Measured on one CJK character; with a proportional font, other characters may be
        // narrower.
        return font.charWidth('\u5929');
    }

    /** How many characters like ch fit in width pixels. */
    public static int wrapChars(int width, char ch) {
        // Rounds down: 100 pixels with 12-pixel characters gives 8.
        return width / font.charWidth(ch);
    }

    /** Plays /music/name as MIDI; loops -1 repeats for ever. The music playing before stops. */
    public static void playMusic(String name, int loops) {
        // Only one Player is kept; close releases the previous one's resources.
        stopMusic();
        try {
            InputStream in = GameUtil.class.getResourceAsStream("/music/" + name);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            // Set before start so the first notes already play at this level.
            applyVolume(volume);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Stops the music that plays. */
    public static void stopMusic() {
        // Does nothing when no music plays.
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static void applyVolume(int level) {
        if (player != null) {
            // Some devices give no VolumeControl; the level then stays unchanged.
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    public static RecordStore openRecordStore(String name) throws Exception {
        // true creates the store when it does not exist.
        return RecordStore.openRecordStore(name, true);
    }

    /** Writes bytes as record recordId, adding records up to it where the store has fewer. */
    public static void saveRecord(String name, byte[] bytes, int recordId) throws Exception {
        RecordStore store = openRecordStore(name);
        // RMS ids start at 1 and setRecord needs an existing id. For a new store and recordId 2,
        // empty records 1 and 2 are added first.
        while (store.getNextRecordID() <= recordId) {
            store.addRecord(null, 0, 0);
        }
        store.setRecord(recordId, bytes, 0, bytes.length);
        store.closeRecordStore();
    }

    public static boolean hasSave(String name) {
        // Null when the MIDlet has no stores, which the loop guards.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Reads the UTF-8 text resource /name as a Vector of lines. */
    public static Vector loadLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = GameUtil.class.getResourceAsStream("/" + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole resource is collected before decoding, so a multi-byte UTF-8 character is
            // never split.
            for (int c = in.read(); c != -1; c = in.read()) {
                bytes.write(c);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            // Splits on '\n' only, so a '\r' stays at a line end. Empty lines are kept. "a\nb\n"
            // gives "a" and "b", with no empty last line.
            for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
            if (start < text.length()) {
                lines.addElement(text.substring(start));
            }
        } catch (Exception e) {
            // A missing or unreadable resource gives the lines read so far, often none.
            e.printStackTrace();
        }
        return lines;
    }

    /** The help entry of the title menu. */
    public static void showInfo() {
        UiPainter.showList(loadLines("help.txt"));
    }
}
