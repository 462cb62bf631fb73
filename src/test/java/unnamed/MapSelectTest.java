/*
 * Two tests. The first drives the live MIDlet through GameHost: from the map picker back to the
 * title, into the menu and the picker again, down twice to pick the second map, then the right
 * soft key leaves the board. The second writes two image spec records and reads them through a
 * stream that returns at most one byte per bulk read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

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
        // The name says down stops at the second map, so the second press is expected to stay
        // there.
        GameHost.press(-2);
        GameHost.press(-2);
        GameHost.press(-5);
        GameHost.waitFor("BoardScreen.chooseFirstPlayer");
        BoardScreen board = BoardScreen.instance;
        assertEquals("map1", board.map.mapName);
        assertEquals(9, board.map.size);
        // Leaving the board must set gameOver and bring back the title.
        GameHost.press(-7);
        GameHost.waitFor("TitleScreen.playIntro");
        assertTrue(board.gameOver);
    }

    @Test
    public void mapImageSpecsReadTheirWholeImageDataFromAStreamThatGivesOneByteAtATime() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Record layout: a UTF name, three bytes, the id, an int 41, a data length of 3, then
        // three data bytes.
        for (int id = 1; id <= 2; id++) {
            out.writeUTF("tree" + id + ".png");
            out.writeByte(1);
            out.writeByte(0);
            out.writeByte(0);
            out.writeInt(id);
            out.writeInt(41);
            out.writeInt(3);
            out.write(new byte[] {5, 6, 7});
        }
        // Each bulk read is capped at one byte, so the spec's reader must loop until all three
        // data bytes arrive.
        DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        MapImageSpec first = new MapImageSpec(in);
        assertEquals(7, first.imageData[2]);
        // The second record reads correctly only if the first consumed exactly its own bytes.
        MapImageSpec second = new MapImageSpec(in);
        assertEquals("tree2.png", second.imageName);
        assertEquals(2, second.id);
    }
}
