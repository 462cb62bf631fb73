package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapSelectTest {

    @Test
    public void downStopsAtTheSecondMapWhichFireStartsAndThePickerLeavesOnTheRightSoftKey() {
        GameHost.toMapSelect();
        // the right soft key goes back to the title
        GameHost.press(-7);
        GameHost.titleToMenu();
        GameHost.press(-5);
        GameHost.waitFor("MainCanvas.showMapSelect");
        GameHost.press(-2);
        GameHost.press(-2);
        GameHost.press(-5);
        GameHost.waitFor("BoardScreen.chooseFirstPlayer");
        BoardScreen board = BoardScreen.instance;
        assertEquals("map1", board.map.mapName);
        assertEquals(9, board.map.size);
        GameHost.press(-7);
        GameHost.waitFor("TitleScreen.playIntro");
        assertTrue(board.gameOver);
    }
}
