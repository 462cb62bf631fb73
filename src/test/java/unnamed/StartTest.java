/*
 * Starts the game once, then tests it through GameHost and direct calls. One test steps the title
 * screen to its menu with a key press. Others check Checksum against java.util.zip.CRC32, patch a
 * loaded PNG's palette and read back a pixel, and check how TileSprite combines orientations.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    /**
     * Runs once before any test, so every test shares the same running game.
     */
    @BeforeClass
    public static void startGame() {
        GameHost.start();
    }

    @Test
    public void startReachesMainMenuAfterFire() {
        GameHost.waitFor("TitleScreen.playIntro");
        assertEquals(176, MainCanvas.screenWidth);
        assertEquals(220, MainCanvas.screenHeight);
        assertTrue(!MainCanvas.testMode);
        // the title music starts through MMAPI once the fade ends, and then fire is read
        while (GameUtil.player == null) {
            GameUtil.sleep(20);
        }
        GameHost.press(-5);
        GameHost.waitFor("TitleScreen.runMenu");
    }

    @Test
    public void checksumIsThePngCrc32() {
        byte[] data = "xxIHDRsome chunk bytes".getBytes();
        CRC32 crc = new CRC32();
        // Skipping the two leading bytes sums only the chunk type and data, which is what a PNG
        // chunk CRC covers.
        crc.update(data, 2, data.length - 2);
        // getValue returns an unsigned long, and the int cast keeps the same 32 bits for
        // comparison.
        assertEquals((int) crc.getValue(), Checksum.compute(data, 2, data.length - 2));
    }

    @Test
    public void paletteIsPatchedWithAValidCrc() {
        GameHost.waitFor("MainCanvas.run");
        PngLoader loader = new PngLoader();
        loader.load("/images/system/stand.png");
        // The palette data starts after the signature (8), IHDR (25) and PLTE's own length and type.
        loader.writeBytes(8 + 25 + 8, new byte[] {10, 20, 30});
        Image image = loader.toImage();
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        // The bytes 10, 20, 30 are 0x0a, 0x14, 0x1e, and the mask drops alpha.
        assertEquals(0x0a141e, pixel[0] & 0xffffff);
    }

    @Test
    public void aMirroredQuarterTurnTileTurnsWithTheCallersRotation() {
        // the tile's own mirror-rot90 first, then the caller's turn
        assertEquals(Sprite.TRANS_MIRROR_ROT270, GameHost.call(TileSprite.class, "transformOrientation", Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT180));
        assertEquals(Sprite.TRANS_MIRROR_ROT180, GameHost.call(TileSprite.class, "transformOrientation", Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT90));
        assertEquals(Sprite.TRANS_MIRROR, GameHost.call(TileSprite.class, "transformOrientation", Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT270));
    }
}
