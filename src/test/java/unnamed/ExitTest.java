package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import core.GameMIDlet;

public class ExitTest {

    @Test
    public void rightSoftKeyOnTheTitleExitsTheMidlet() {
        GameHost.toTitle();
        GameHost.press(-7);
        // Gives the host time to take the MIDlet down before the check.
        GameUtil.sleep(500);
        // the host has taken the MIDlet down and shows its launcher
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
    }
}
