package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.GameMIDlet;

/**
 * The main menu's entries, in one run of the MIDlet: each test starts and ends in the menu, the
 * cursor where the previous test left it (named in each test).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * NAME_ASCENDING fixes the a_ to g_ order that each test's starting cursor depends on.
     */
    @BeforeClass
    public static void toMenu() {
        GameHost.toTitle();
        // the left soft key opens the menu as fire does
        GameHost.press(-6);
        GameHost.waitFor("TitleScreen.runMenu");
    }

    @Test
    public void a_upWrapsToTheLastEntriesAndHelpListsTheHelpText() {
        // cursor 0: up wraps to 5, up again is 4, help
        GameHost.press(-1);
        GameHost.press(-1);
        GameHost.press(-5);
        GameHost.waitFor("GameUtil.showInfo");
        assertTrue(GameUtil.loadLines("help.txt").size() > 5);
        // The right soft key leaves the help list.
        GameHost.press(-7);
        GameHost.waitFor("TitleScreen.runMenu");
        assertTrue(!GameHost.isIn("UiPainter.showList"));
    }

    @Test
    public void b_makerInfoScrollsAndLeavesOnFire() {
        // cursor 4 to 3
        GameHost.press(-1);
        GameHost.press(-5);
        GameHost.waitFor("TitleScreen.showMakerInfo");
        GameHost.press(-5);
        GameHost.waitFor("TitleScreen.runMenu");
        assertTrue(!GameHost.isIn("UiPainter.showList"));
    }

    @Test
    public void c_volumeStepsByTwentyWithinBounds() {
        // cursor 3 to 2
        GameHost.press(-1);
        GameHost.press(-5);
        GameHost.waitFor("UiPainter.showVolume");
        // the screen waits a frame between polls of the keys, not a millisecond
        int polls = MainCanvas.instance.keyPollCount;
        GameUtil.sleep(1000);
        // Fewer than 100 polls in a second.
        assertTrue(MainCanvas.instance.keyPollCount - polls < 100);
        // Volume starts from a known 60 and moves in steps of 20 within 0..100: 60, 80, 100, still
        // 100. Six lefts from 100 reach 0.
        GameUtil.volume = 60;
        GameHost.press(-4);
        assertEquals(80, GameUtil.volume);
        GameHost.press(-4);
        GameHost.press(-4);
        assertEquals(100, GameUtil.volume);
        for (int i = 0; i < 6; i++) {
            GameHost.press(-3);
        }
        assertEquals(0, GameUtil.volume);
        GameHost.press(-4);
        assertEquals(20, GameUtil.volume);
        // the music plays on at the new level
        assertNotNull(GameUtil.player);
        GameHost.press(-5);
        GameHost.waitFor("TitleScreen.runMenu");
        assertTrue(!GameHost.isIn("UiPainter.showVolume"));
    }

    @Test
    public void d_visitSiteHandsTheAddressToThePlatformAndTheMenuRunsOn() {
        // cursor 2, down three times to 5
        GameHost.press(-2);
        GameHost.press(-2);
        GameHost.press(-2);
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // The host prints the platform request to standard output; the finally block restores it
        // even if the press fails.
        System.setOut(new PrintStream(seen, true));
        try {
            GameHost.press(-5);
            GameUtil.sleep(500);
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString(), seen.toString().indexOf("http://portal.example") >= 0);
        assertTrue(GameHost.isIn("TitleScreen.runMenu"));
        // The MIDlet is still the current one, so visiting the site did not exit.
        assertEquals(GameMIDlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void e_continueWithNoSaveSaysSoAndReturns() {
        // cursor 5: down wraps to 0, down is 1
        GameHost.press(-2);
        GameHost.press(-2);
        // The in-memory record store holds no save, so continue shows a message.
        GameHost.press(-5);
        GameHost.waitFor("UiPainter.showMessage");
        GameHost.press(-5);
        // a new title screen, its cursor on 0
        GameHost.titleToMenu();
    }

    @Test
    public void f_backKeyReturnsToTheTitle() {
        GameHost.press(-7);
        GameHost.titleToMenu();
    }

    @Test
    public void g_testModeCyclesScreenSizeAndDeviceWithTheirImages() {
        MainCanvas.testMode = true;
        try {
            int[] widths = {240, 128, 176};
            for (int i = 0; i < widths.length; i++) {
                // Key 35 ('#') cycles the width through 240, 128, 176. Key 42 ('*') steps the
                // device type through 1..4 and back to 0.
                GameHost.press(35);
                assertEquals(widths[i], MainCanvas.screenWidth);
                assertNotNull(TitleScreen.loadInfoImage());
            }
            for (int i = 1; i <= 5; i++) {
                GameHost.press(42);
                assertEquals(i % 5, MainCanvas.instance.deviceType);
            }
        } finally {
            // Reset even on failure, so later tests run in normal mode.
            MainCanvas.testMode = false;
        }
        GameHost.waitFor("TitleScreen.runMenu");
    }
}
