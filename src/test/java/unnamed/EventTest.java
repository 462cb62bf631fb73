/*
 * Builds event scripts byte by byte, puts the action count in front, and runs them through
 * EventScript2 on the live board. The checks then look at players, lands, the cursor and the
 * shared mapData and spriteData arrays. Class setup drives the game through GameHost once, from
 * the title to the human's turn menu. Before each test the game thread is held between frames, a
 * thread presses fire for any dialogs, and every player is reset. After each test both are
 * released. A test that runs a second script clears actions and bytes first, because run() reads
 * both.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Event scripts given as bytes to EventScript2's reader and run on a map0 board, the game thread
 * held between frames.
 */
public class EventTest {

    /**
     * Set once in newGame and shared by every test, so one test's board changes stay unless hold()
     * resets them.
     */
    static BoardScreen board;
    static Rabbit human;

    @BeforeClass
    public static void newGame() {
        GameHost.toMapSelect();
        // Fire on the map picker takes the entry under the cursor, which is the first map here,
        // since no down key is pressed.
        GameHost.press(-5);
        GameHost.waitFor("BoardScreen.chooseFirstPlayer");
        board = BoardScreen.instance;
        GameHost.press(-5);
        // hold() can only pause the game thread while it sleeps between frames, so the game must
        // first reach a waiting turn menu.
        GameHost.fireUntilTurnMenu();
        // The first element of players is treated as the human throughout.
        human = (Rabbit) board.players.firstElement();
    }

    @Before
    public void hold() {
        // The pause comes first, so the game thread cannot read or change board state while the
        // test edits it. The fire pump then answers dialogs the scripts open.
        GameHost.pause();
        GameHost.pumpFire(true);
        for (int i = 0; i < board.players.size(); i++) {
            Rabbit rabbit = (Rabbit) board.players.elementAt(i);
            // No land, 10000 gold, level 0 and no cooldown give every gold and level assertion the
            // same starting point.
            rabbit.entries.removeAllElements();
            rabbit.gold = 10000;
            rabbit.cooldown = 0;
            rabbit.level = 0;
        }
        // With index 0 current, targets that mean the current player pick the human.
        board.currentPlayerIndex = 0;
        Property road = road(2, 0);
        // Puts the human on the first road cell beside a kind 2 land, which the land and target
        // tests reuse as road(2, 0).
        human.setTilePos(road.tileX, road.tileY);
        human.setFacing((byte) 0);
    }

    @After
    public void release() {
        // Stops the pump before resuming, and pumpFire(false) drops its pending fire, so no stray
        // key starts a turn.
        GameHost.pumpFire(false);
        GameHost.resume();
    }

    /** The n-th road cell whose linked cell has the given style kind. */
    static Property road(int kind, int n) {
        TileMap map = board.map;
        for (int i = 0; i < map.cells.length; i++) {
            Property next = map.cells[i].nextProperty;
            // Because of short-circuit evaluation, n is decremented only by cells that match. For
            // n = 1, the first match takes n from 1 to 0 and is skipped, and the second match
            // returns. The method throws when fewer than n + 1 cells match.
            if (next != null && map.getStyleAt(next.tileX, next.tileY).kind == kind && n-- == 0) {
                return map.cells[i];
            }
        }
        throw new IllegalStateException();
    }

    static Rabbit player(int i) {
        return (Rabbit) board.players.elementAt(i);
    }

    // ---- a script as bytes, in the layouts the readers take ----

    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);
    int actions;

    /**
     * Each value keeps only its low 8 bits.
     */
    EventTest b(int... values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeByte(values[i]);
        }
        return this;
    }

    EventTest i(int value) throws IOException {
        // Four bytes, high byte first, as DataInputStream.readInt reads them.
        out.writeInt(value);
        return this;
    }

    EventTest s(int value) throws IOException {
        // Two bytes, high byte first.
        out.writeShort(value);
        return this;
    }

    EventTest utf(String value) throws IOException {
        // A two-byte length, then the string in modified UTF-8.
        out.writeUTF(value);
        return this;
    }

    /** Starts the next EventScript2 action of this type. */
    EventTest action(int type) throws IOException {
        // Counts only top-level actions for the count byte run() writes. Actions inside a type 3
        // script are written with b, so they stay out of this count.
        actions++;
        return b(type);
    }

    /** A type 3 script for target kind, mode, value with count actions following. */
    EventTest script(int target, int mode, int value, int count) throws IOException {
        // Layout: type 3, target byte, mode byte, an int value, then the count byte for the inner
        // actions that follow.
        return action(3).b(target, mode).i(value).b(count);
    }

    EventTest dialog(String text) throws IOException {
        // Layout: type 1, a 0 byte, the text, the face image name, then the bytes 2, 1, 0.
        return action(1).b(0).utf(text).utf("face01.png").b(2, 1, 0);
    }

    void run() throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Only the low byte of actions is written, so the count is read as a single byte ahead of
        // the body.
        all.write(actions);
        all.write(bytes.toByteArray());
        // Runs on the test thread while the game thread is held, so dialogs here are answered by
        // the fire pump.
        new EventScript2(new DataInputStream(new ByteArrayInputStream(all.toByteArray()))).execute();
    }

    // ---- EventScript2 action types ----

    @Test
    public void dialogFadeFlagAndValueRunInOrder() throws IOException {
        // Cleared first, so the assertions show that the script set these flags.
        MainCanvas.mapData[3] = 0;
        MainCanvas.mapData[4] = 0;
        dialog("hello").action(2).b(0).i(300).action(2).b(1).i(300);
        // Action 4 with short 3 and byte 1 sets mapData[3] to 1. Action 5 with 0, int 4 and byte 7
        // sets mapData[4] to 7.
        action(4).s(3).b(1).action(5).b(0).i(4).b(7).run();
        assertEquals(1, MainCanvas.mapData[3]);
        assertEquals(7, MainCanvas.mapData[4]);
        // Reset, so the next run holds only the clearing action.
        actions = 0;
        bytes.reset();
        action(4).s(3).b(0).run();
        assertEquals(0, MainCanvas.mapData[3]);
    }

    @Test
    public void spriteCameraMusicEffectShakeAndMapObjectRun() throws IOException {
        action(6).utf("fair").s(20).s(40);
        action(8).b(8, 8);
        action(7).utf("map0.mid").b(0, 0);
        action(11).b(7, 1);
        action(10).b(8, 1, 4, 4);
        action(13).b(5).s(6).run();
        // Action 8 with bytes 8, 8 moved the cursor to tile (8, 8).
        assertEquals(8, board.cursor.tileX);
        assertEquals(8, board.cursor.tileY);
        assertEquals("map0.mid", board.map.musicName);
        assertNotNull(GameUtil.player);
        // The translation is back at (0, 0) once the script ends, so no offset is left on the
        // screen.
        assertEquals(0, MainCanvas.graphics.getTranslateX());
        assertEquals(0, MainCanvas.graphics.getTranslateY());
    }

    @Test
    public void conditionalListsTakeTheirBranchInBothModes() throws IOException {
        // Set here for the two mode 1 conditions that follow.
        MainCanvas.mapData[5] = 1;
        MainCanvas.spriteData[6] = 2;
        // mode 0 on a set flag, mode 0 on a clear one, mode 1 at and below the bound
        action(9).b(0).i(5).b(0).b(1).b(5).b(0).i(10).b(1).b(1).b(5).b(0).i(11).b(1);
        action(9).b(0).i(9).b(0).b(1).b(5).b(0).i(12).b(1).b(1).b(5).b(0).i(13).b(1);
        action(9).b(1).i(6).b(2).b(1).b(5).b(0).i(14).b(1).b(1).b(5).b(0).i(15).b(1);
        action(9).b(1).i(6).b(3).b(1).b(5).b(0).i(16).b(1).b(1).b(5).b(0).i(17).b(1);
        // Flag 9 and targets 10 to 17 start at 0, so only the chosen branch's action 5 can set a
        // target.
        MainCanvas.mapData[9] = 0;
        for (int k = 10; k < 18; k++) {
            MainCanvas.mapData[k] = 0;
        }
        run();
        // Flag 5 is 1, so the first list ran. Flag 9 is 0, so the second list set 13.
        // spriteData[6] is 2: with byte 2 the first list set 14, and with byte 3 the second list
        // set 17.
        assertEquals(1, MainCanvas.mapData[10]);
        assertEquals(0, MainCanvas.mapData[11]);
        assertEquals(0, MainCanvas.mapData[12]);
        assertEquals(1, MainCanvas.mapData[13]);
        assertEquals(1, MainCanvas.mapData[14]);
        assertEquals(0, MainCanvas.mapData[15]);
        assertEquals(0, MainCanvas.mapData[16]);
        assertEquals(1, MainCanvas.mapData[17]);
    }

    @Test
    public void controlWordsClearTheScreenAndStopTheList() throws IOException {
        MainCanvas.mapData[20] = 0;
        // Action 4 after the control words never runs, which leaves mapData[20] at 0.
        action(12).utf("PASSALL").action(12).utf("overbattle").action(4).s(20).b(1).run();
        assertEquals(0, MainCanvas.mapData[20]);
        actions = 0;
        bytes.reset();
        action(12).utf("GameOver").action(4).s(20).b(1).run();
        assertEquals(0, MainCanvas.mapData[20]);
    }

    @Test
    public void objectActivatorRunsTheEventItNames() throws IOException {
        // shipped event 12: every player gets 100 per other player
        action(14).i(12).run();
        assertEquals(10000 + 100 * (board.players.size() - 1), human.gold);
        assertEquals(10000 + 100 * (board.players.size() - 1), player(1).gold);
    }

    // ---- EventScript actions ----

    @Test
    public void moneyIsSetAddedAndSubtracted() throws IOException {
        // The inner actions are type 2 with two op bytes, an int amount and a flag. The last of
        // the four sets gold outright.
        script(0, 0, 0, 4).b(2, 1, 0).i(500).b(1).b(2, 2, 0).i(200).b(0).b(2, 1, 1).i(10).b(0);
        b(2, 0, 0).i(777).b(0).run();
        assertEquals(777, human.gold);
        actions = 0;
        bytes.reset();
        script(0, 0, 0, 2).b(2, 1, 0).i(500).b(1).b(2, 2, 1).i(10).b(1).run();
        // The 2, 2, 1 action takes 10 from the human for each other player. With four players: 777
        // + 500 - 30 = 1247.
        assertEquals(777 + 500 - 10 * (board.players.size() - 1), human.gold);
    }

    @Test
    public void movesWalkTeleportAndRide() throws IOException {
        Property target = road(8, 0);
        // The inner action 0 with mode 0 brings the human to the road cell's tile. Modes 1 to 3
        // below reach the given tile.
        script(0, 0, 0, 1).b(0, 0, target.tileX, target.tileY).run();
        assertEquals(target.tileX, human.tileX);
        assertEquals(target.tileY, human.tileY);
        int[][] to = {{1, 1, 1}, {2, 8, 8}, {3, 1, 8}};
        for (int k = 0; k < to.length; k++) {
            actions = 0;
            bytes.reset();
            script(0, 0, 0, 1).b(0, to[k][0], to[k][1], to[k][2]).run();
            assertEquals(to[k][1], human.tileX);
            assertEquals(to[k][2], human.tileY);
        }
    }

    @Test
    public void turnForwardAndBack() throws IOException {
        // on the top row at (2, 1), facing +x
        human.setTilePos((byte) 2, (byte) 1);
        human.setFacing((byte) 0);
        // Action 1 with byte 4 turns the human from facing 0 to facing 1.
        script(0, 0, 0, 1).b(1, 4).run();
        assertEquals(1, human.facing);
        actions = 0;
        bytes.reset();
        // Facing 1, action 3 with 0, 1 leaves the human at x 1.
        script(0, 0, 0, 1).b(3, 0, 1).run();
        assertEquals(1, human.tileX);
        actions = 0;
        bytes.reset();
        human.setTilePos((byte) 4, (byte) 1);
        human.setFacing((byte) 3);
        script(0, 0, 0, 2).b(1, 0).b(3, 1, 1).run();
        // turned to +x, a backward step goes -x from (4, 1)
        assertEquals(3, human.tileX);
        assertEquals(1, human.tileY);
    }

    @Test
    public void holdSetsTheLevelAndDaysToWait() throws IOException {
        // Action 8 with 1, 2 sets level 1 and a two-day cooldown. With that cooldown isReady is
        // false, and the cursor ends on the human.
        script(0, 0, 0, 4).b(8, 1, 2).b(5).b(6).b(7, 7, 1).run();
        assertEquals(1, human.level);
        assertEquals(2, human.cooldown);
        assertFalse(human.isReady());
        assertEquals(human.tileX, board.cursor.tileX);
    }

    @Test
    public void landValuesAndBuildingLevelsRiseAndFall() throws IOException {
        Property a = road(2, 0).nextProperty;
        Property c = road(2, 1).nextProperty;
        human.entries.addElement(a);
        human.entries.addElement(c);
        a.status = 0;
        a.level = 1;
        c.status = 1;
        c.level = 2;
        // Only the sum is checked, because mode 1 lowers a randomly chosen land.
        int va = a.value;
        int vc = c.value;
        // all (mode 0) up 100; a random one (mode 1, limit 1) down 50; none (mode 2, 0 in 100)
        script(0, 0, 0, 3).b(9, 0).i(100).b(0, 0).b(9, 1).i(50).b(1, 1).b(9, 1).i(1000).b(2, 0).run();
        // Worked: +100 on each land (+200), then -50 on one of them, and the 0-in-100 action
        // changes nothing, for +150.
        assertEquals(va + vc + 200 - 50, a.value + c.value);
        actions = 0;
        bytes.reset();
        // a goes from level 1 to 2, and c goes from level 2 to 3.
        script(0, 0, 0, 2).b(10, 0, 1, 0, 0).b(10, 1, 3, 1, 0).run();
        // both rose one level; then mode 1 with limit 0 lowered none
        assertEquals(2, a.level);
        assertEquals(3, c.level);
        actions = 0;
        bytes.reset();
        // This one action leaves both lands with status -1 and c at level 0.
        script(0, 0, 0, 1).b(10, 1, 3, 0, 0).run();
        assertEquals(-1, a.status);
        assertEquals(0, c.level);
        assertEquals(-1, c.status);
    }

    @Test
    public void forcedSaleAuctionsTheLand() throws IOException {
        Property a = road(2, 0).nextProperty;
        human.entries.addElement(a);
        // A fixed random makes the auction repeatable. The finally restores a fresh Random even
        // when run() throws.
        GameUtil.rand = new BoardTest.FixedRandom(99);
        try {
            script(0, 0, 0, 1).b(4).run();
        } finally {
            GameUtil.rand = new java.util.Random();
        }
        assertTrue(human.entries.isEmpty());
        assertTrue(human.gold > 10000);
    }

    @Test
    public void targetsPickPlayersByKind() throws IOException {
        Property a = road(2, 0).nextProperty;
        Property c = road(2, 1).nextProperty;
        player(1).entries.addElement(a);
        player(1).entries.addElement(c);
        a.status = 0;
        a.level = 1;
        c.level = 0;
        road(2, 2).nextProperty.level = 0;
        player(2).entries.addElement(road(2, 2).nextProperty);
        // kind 1: the owner of the land beside the current player
        Property road = road(2, 0);
        human.setTilePos(road.tileX, road.tileY);
        script(1, 0, 0, 1).b(2, 1, 0).i(1).b(0);
        // kind 2: everyone; kind 5: all but the current player
        script(2, 0, 0, 1).b(2, 1, 0).i(10).b(0);
        script(5, 0, 0, 1).b(2, 1, 0).i(100).b(0);
        // kind 3 by land: 3 most, 4 fewest, 0 more than, 1 fewer than, 2 exactly
        script(3, 3, 0, 1).b(2, 1, 0).i(1000).b(0);
        script(3, 4, 0, 1).b(2, 1, 0).i(2000).b(0);
        script(3, 2, 1, 1).b(2, 1, 0).i(4000).b(0);
        // kind 4 by buildings: more than 0
        script(4, 0, 0, 1).b(2, 1, 0).i(8000).b(0).run();
        // Worked: 10 for everyone plus 2000 for fewest land.
        assertEquals(10000 + 10 + 2000, human.gold);
        assertEquals(10000 + 1 + 10 + 100 + 1000 + 8000, player(1).gold);
        assertEquals(10000 + 10 + 100 + 4000, player(2).gold);
        assertEquals(10000 + 10 + 100 + 2000, player(3).gold);
        // a becomes unowned again, so it adds nothing to later tests' land counts.
        a.status = -1;
        a.level = 0;
        // kind 1 beside land that no one owns: no one
        bytes.reset();
        actions = 0;
        road = road(2, 3);
        human.setTilePos(road.tileX, road.tileY);
        script(1, 0, 0, 1).b(2, 1, 0).i(1).b(0).run();
        assertEquals(10000 + 10 + 2000, human.gold);
    }
}
