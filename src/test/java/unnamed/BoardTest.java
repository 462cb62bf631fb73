/*
 * Plays and checks rules on one live game shared by every test. newGame builds it once,
 * NAME_ASCENDING order runs a_ first to fix the human, and each later test inherits the money,
 * land, turns and save that earlier ones leave. Rule tests hold the game between GameHost.pause
 * and resume, and swap GameUtil.rand for one of the Randoms below to pin each roll. release and
 * each test's own cleanup put rand, plots and gold back, since later tests and roadTo depend on
 * them. n_ ends this game and o_ continues a saved one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game on map0 in one run of the MIDlet. The play tests drive it by keys; the rule tests hold
 * the game thread between frames and call the board's own methods on the test thread.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {

    /**
     * Set once in newGame; m_ points BoardScreen.instance back at it after each board it builds to
     * load the save.
     */
    static BoardScreen board;
    static Rabbit human;

    /** A Random whose every nextInt(n) gives value, capped at n - 1. */
    static final class FixedRandom extends Random {
        int value;
        FixedRandom(int value) {
            this.value = value;
        }
        /**
         * With value 99, nextInt(100) gives 99 and nextInt(6) gives 5, so a result never leaves
         * the range asked for.
         */
        public int nextInt(int n) {
            return Math.min(value, n - 1);
        }
    }

    /** A Random whose first nextInt(n) gives first, and every later one then, capped at n - 1. */
    static final class FirstThen extends Random {
        int first;
        int then;
        boolean used;
        FirstThen(int first, int then) {
            this.first = first;
            this.then = then;
        }
        /**
         * used turns true on the first call, so FirstThen(99, 0) answers 99 once and 0 ever after,
         * capped like FixedRandom.
         */
        public int nextInt(int n) {
            int value = used ? then : first;
            used = true;
            return Math.min(value, n - 1);
        }
    }

    /** Random, but a percentage roll always gives 99, so no random map event runs. */
    static final class NoMapEvents extends Random {
        public int nextInt(int n) {
            return n == 100 ? 99 : super.nextInt(n);
        }
    }

    @BeforeClass
    public static void newGame() {
        GameHost.toMapSelect();
        // up at the first map stays there
        GameHost.press(-1);
        // Key -5 confirms map0; the wait lets a_ start inside chooseFirstPlayer.
        GameHost.press(-5);
        GameHost.waitFor("BoardScreen.chooseFirstPlayer");
        board = BoardScreen.instance;
    }

    @After
    public void release() {
        // Runs after each test, failed or not, so fire pumping stops and a fixed Random cannot
        // decide the next test's rolls.
        GameHost.pumpFire(false);
        GameUtil.rand = new Random();
    }

    /**
     * Returns the first cell, in array order, whose nextProperty is an unowned property of that
     * kind, so callers take .nextProperty for the land and repeated calls give the same cell until
     * ownership changes. Kind 2 also needs status -1, which is why tests set plots back to -1. No
     * match throws.
     */
    static Property roadTo(int kind) {
        TileMap map = board.map;
        for (int i = 0; i < map.cells.length; i++) {
            Property next = map.cells[i].nextProperty;
            if (next != null && map.getStyleAt(next.tileX, next.tileY).kind == kind && next.findOwner() == null
                    && (kind != 2 || next.status == -1)) {
                return map.cells[i];
            }
        }
        throw new IllegalStateException("no road to kind " + kind);
    }

    /** Takes all land back from the players, so the rule tests start from an empty board. */
    static void clearLand() {
        for (int i = 0; i < board.players.size(); i++) {
            // computer(i) also covers index 0, the human, so every player's land goes.
            computer(i).entries.removeAllElements();
        }
    }

    /**
     * Gives every player a known state whatever the earlier turns did: no land, this much money,
     * no turns to wait, in play; and makes it the human's turn.
     */
    static void resetPlayers(int gold) {
        clearLand();
        for (int i = 0; i < board.players.size(); i++) {
            computer(i).gold = gold;
            computer(i).cooldown = 0;
            computer(i).visible = true;
        }
        board.currentPlayerIndex = 0;
    }

    static Rabbit computer(int i) {
        return (Rabbit) board.players.elementAt(i);
    }

    // the auction borrows visible as its "still bidding" flag; every rabbit is drawn again after it
    static void assertAllVisible() {
        for (int i = 0; i < board.players.size(); i++) {
            assertTrue(computer(i).visible);
        }
    }

    @Test
    public void a_pickerCyclesCharactersAndFireMakesTheShownOneTheHuman() {
        assertEquals("map0", board.map.mapName);
        // One press of -4 and, two seconds later, -5 must leave character 1 with the human.
        GameHost.press(-4);
        GameUtil.sleep(2000);
        GameHost.press(-5);
        GameHost.waitFor("BoardScreen.runGame");
        human = (Rabbit) board.players.firstElement();
        assertEquals(1, human.characterId);
        assertFalse(human.aiControlled);
        // Players 1 to 3 are computers; the tests assume four players.
        for (int i = 1; i < 4; i++) {
            assertTrue(computer(i).aiControlled);
        }
    }

    @Test
    public void b_playersStartOnWalkableCellsAndTheHumanTurnBeginsWithASave() {
        GameHost.fireUntilTurnMenu();
        for (int i = 0; i < 4; i++) {
            Rabbit rabbit = computer(i);
            assertTrue(board.map.isWalkable(rabbit.tileX, rabbit.tileY));
            // All four start with map.seed gold, which c_ relies on when it restores the
            // computers.
            assertEquals(board.map.seed, rabbit.gold);
        }
        assertTrue(GameUtil.hasSave(MainCanvas.saveName));
    }

    @Test
    public void c_turnMenuTogglesDiceOpensTheFreeCameraAndRunsCheatsInTestMode() {
        boolean dice = board.twoDice;
        GameHost.press(-6);
        assertEquals(!dice, board.twoDice);
        GameHost.press(-6);
        assertEquals(dice, board.twoDice);
        // -7 opens the free camera at moveCursor; -5 returns to playerTurn.
        GameHost.press(-7);
        GameHost.waitFor("BoardScreen.moveCursor");
        GameHost.press(-5);
        GameHost.waitFor("BoardScreen.playerTurn");
        // testMode is on only around key codes 55 and 42, MIDP's '7' and '*' keys.
        MainCanvas.testMode = true;
        int gold = human.gold;
        int other = computer(1).gold;
        GameHost.press(55);
        GameHost.press(42);
        MainCanvas.testMode = false;
        assertEquals(gold + 50000, human.gold);
        assertEquals(other - 5000, computer(1).gold);
        // All three computers get computer 1's old gold back, which is right because b_ found
        // every player at the same seed and no turn has passed.
        human.gold = gold;
        for (int i = 1; i < 4; i++) {
            computer(i).gold = other;
        }
    }

    @Test
    public void d_systemMenuShowsHelpAndVolumeAndReturns() {
        // turn menu cursor 1: down twice to the system menu
        GameHost.press(-2);
        GameHost.press(-2);
        GameHost.press(-5);
        GameHost.waitFor("BoardScreen.openSystemMenu");
        GameHost.press(-2);
        GameHost.press(-5);
        GameHost.waitFor("BoardScreen.showHelp");
        GameHost.press(-5);
        GameHost.waitFor("DialogBox.showWithImage");
        // the left soft key cancels the help pages
        while (GameHost.isIn("DialogBox.showWithImage")) {
            GameHost.press(-6);
        }
        // help cursor 0: up wraps to 3, its return entry
        GameHost.press(-1);
        GameHost.press(-5);
        GameHost.waitFor("BoardScreen.openSystemMenu");
        assertFalse(GameHost.isIn("BoardScreen.showHelp"));
        GameHost.press(-2);
        GameHost.press(-5);
        // In the volume screen -5, up, up, -5 are sent blind; only the return to the turn menu is
        // checked, not the level.
        GameHost.waitFor("UiPainter.showVolume");
        GameHost.press(-5);
        GameHost.press(-1);
        GameHost.press(-1);
        GameHost.press(-5);
        GameUtil.sleep(300);
        assertTrue(GameHost.atTurnMenu());
        // back to the roll
        GameHost.press(-1);
        GameHost.press(-1);
    }

    @Test
    public void e_rollMovesTheHumanAndTheComputersPlayTheirTurns() {
        int turn = board.turnCount;
        // d_ left the cursor on the roll entry, so -5 starts the human's walk.
        GameHost.press(-5);
        GameHost.waitFor("Rabbit.walk");
        // the human's turn ends with one count, still one after the loop's pause
        while (board.currentPlayerIndex == 0) {
            // Key -5 goes straight to the canvas's keyPressed every 250 ms until the turn leaves
            // player 0; clearPendingKey then drops any queued press before the computers play.
            MainCanvas.instance.keyPressed(-5);
            GameUtil.sleep(250);
        }
        MainCanvas.instance.clearPendingKey();
        GameUtil.sleep(1000);
        assertEquals(turn + 1, board.turnCount);
        GameHost.fireUntilTurnMenu();
        assertTrue(board.turnCount >= turn + board.players.size());
        assertEquals(0, board.currentPlayerIndex);
        assertTrue(board.map.isWalkable(human.tileX, human.tileY));
        // the sky gradient runs from white to the season's colour
        int[] ends = {0x77fd95, 0xf3fc03, 0xe1705b, 0xc6c6c6};
        // Season 0 ends at red 0x77 = 119: (255 - 119) / 32 = 4 in integer division, times 31 is
        // 124, so skyColors[31] must have red 131.
        int end = ends[board.season];
        assertEquals(0xffffff, board.map.skyColors[0]);
        assertEquals(0xff - (0xff - (end >> 16)) / 32 * 31, board.map.skyColors[31] >> 16);
    }

    /**
     * The timeout fails a formatText that never returns. n takes the first name and m the third;
     * the n in Ann and the m in Lot m are not replaced again, and the characters between stay.
     */
    @Test(timeout = 10000)
    public void f_aNameHoldingPlaceholderLettersIsInsertedOnce() {
        assertEquals("Ann\u8cb7\u4e86Lot m", GameHost.call(board.messageBox, "formatText", "Ann", null, "Lot m", null, "n\u8cb7\u4e86m"));
    }

    @Test
    public void f_landingBuysBuildsUpgradesAndTeleports() {
        // resume sits in finally so a failed assertion never leaves the game held for later tests.
        GameHost.pause();
        resetPlayers(20000);
        try {
            GameHost.pumpFire(true);
            // no random map event moves the human off the landing
            GameUtil.rand = new FixedRandom(99);
            Property road = roadTo(2);
            Property plot = road.nextProperty;
            // roadTo(2) does not check level, so it is zeroed and the house below is level 1.
            plot.level = 0;
            human.gold = 50000;
            human.setTilePos(road.tileX, road.tileY);
            // All three landings are on the same road cell: buy, build, upgrade. With value v the
            // gold goes 50000 - v, then 1200 less, then 1200 less again.
            GameHost.call(board, "handleLanding", 0);
            assertTrue(human.entries.contains(plot));
            assertEquals(50000 - plot.value, human.gold);

            // own free plot: build the chooser's first kind, a house
            GameHost.call(board, "handleLanding", 0);
            assertEquals(0, plot.status);
            assertEquals(1, plot.level);
            assertEquals(50000 - plot.value - 1200, human.gold);
            // and upgrade it
            GameHost.call(board, "handleLanding", 0);
            assertEquals(2, plot.level);
            assertEquals(50000 - plot.value - 2400, human.gold);

            // a station: bought, then on its own station the human may teleport
            Property toStation = roadTo(8);
            Property station = toStation.nextProperty;
            human.setTilePos(toStation.tileX, toStation.tileY);
            GameHost.call(board, "handleLanding", 0);
            assertEquals(human, station.findOwner());
            // the whole title, none of its letters taken for a value
            assertTrue(board.messageBox.text, board.messageBox.text.indexOf(station.title) >= 0);
            // Landing again beside one's own station moves the human to the station's offsetX,
            // offsetY.
            human.setTilePos(toStation.tileX, toStation.tileY);
            GameHost.call(board, "handleLanding", 0);
            assertEquals(station.offsetX, human.tileX);
            assertEquals(station.offsetY, human.tileY);
        } finally {
            GameHost.pumpFire(false);
            GameHost.resume();
        }
    }

    @Test
    public void g_tollsFollowEachKindAndStatus() {
        GameHost.pause();
        resetPlayers(20000);
        try {
            GameHost.pumpFire(true);
            Rabbit owner = computer(1);
            Property road = roadTo(2);
            Property plot = road.nextProperty;
            // At value 2000 the tolls are 10 percent bare, 30 at status 0 level 2, 40 at status 1
            // level 1 and 20 at status 2.
            owner.entries.addElement(plot);
            plot.value = 2000;
            assertEquals(200, plot.calculateToll(human));
            plot.status = 0;
            plot.level = 2;
            assertEquals(600, plot.calculateToll(human));
            plot.status = 1;
            plot.level = 1;
            assertEquals(800, plot.calculateToll(human));
            plot.status = 2;
            int cooldown = human.cooldown;
            assertEquals(400, plot.calculateToll(human));
            assertEquals(cooldown + 1, human.cooldown);
            // casino: a wrong guess costs 80 percent, a right one nothing
            plot.status = 3;
            // The roll of 5 counts as a wrong casino guess: 1600 is 80 percent of 2000.
            GameUtil.rand = new FixedRandom(5);
            assertEquals(1600, plot.calculateToll(human));

            // the human lands there: an owner who waits takes no toll, a ready one takes it
            plot.status = 0;
            plot.level = 1;
            human.cooldown = 0;
            int before = human.gold;
            int ownerBefore = owner.gold;
            human.setTilePos(road.tileX, road.tileY);
            GameUtil.rand = new FixedRandom(50);
            // The same landing twice: with owner cooldown 2 no gold moves; with 0 the level-1 toll
            // of 300, half the level-2 toll, goes to the owner.
            owner.cooldown = 2;
            GameHost.call(board, "handleLanding", 0);
            assertEquals(before, human.gold);
            owner.cooldown = 0;
            GameHost.call(board, "handleLanding", 0);
            assertEquals(before - 300, human.gold);
            assertEquals(ownerBefore + 300, owner.gold);

            Property abroad = roadTo(3).nextProperty;
            owner.entries.addElement(abroad);
            assertEquals(500, abroad.calculateToll(human));
            // The 500 abroad toll also leaves the human's cooldown at 3, so it is cleared next.
            assertEquals(3, human.cooldown);
            human.cooldown = 0;
            Property dice = roadTo(4).nextProperty;
            owner.entries.addElement(dice);
            GameUtil.rand = new FixedRandom(2);
            assertEquals(3000, dice.calculateToll(human));
            Property season = roadTo(9).nextProperty;
            owner.entries.addElement(season);
            byte was = board.season;
            // The season toll halves from season 0 to season 3; season is restored afterwards.
            board.season = 0;
            assertEquals(2000, season.calculateToll(human));
            board.season = 3;
            assertEquals(1000, season.calculateToll(human));
            board.season = was;
            owner.entries.removeAllElements();
            // Status -1 and level 0 let roadTo(2) find this plot again.
            plot.status = -1;
            plot.level = 0;
        } finally {
            GameHost.pumpFire(false);
            GameHost.resume();
        }
    }

    @Test
    public void h_computerOfferAndBidBands() {
        // At 10000 gold a higher roll accepts only lower offers: roll 0 takes 8000 but not 9500,
        // 50 takes 5000 but not 8000, 80 takes 1000 but not 5000.
        Rabbit ai = computer(1);
        ai.gold = 10000;
        GameUtil.rand = new FixedRandom(0);
        assertFalse((Boolean) GameHost.call(BoardScreen.class, "evaluateOffer", 9500, ai));
        assertTrue((Boolean) GameHost.call(BoardScreen.class, "evaluateOffer", 8000, ai));
        GameUtil.rand = new FixedRandom(50);
        assertFalse((Boolean) GameHost.call(BoardScreen.class, "evaluateOffer", 8000, ai));
        assertTrue((Boolean) GameHost.call(BoardScreen.class, "evaluateOffer", 5000, ai));
        GameUtil.rand = new FixedRandom(80);
        assertFalse((Boolean) GameHost.call(BoardScreen.class, "evaluateOffer", 5000, ai));
        assertTrue((Boolean) GameHost.call(BoardScreen.class, "evaluateOffer", 1000, ai));

        Property plot = roadTo(2).nextProperty;
        plot.value = 5000;
        // (50 + 25) / 3 = 25: nine in ten
        GameUtil.rand = new FixedRandom(89);
        assertTrue((Boolean) GameHost.call(BoardScreen.class, "evaluateAuctionBid", 2500, plot, ai));
        GameUtil.rand = new FixedRandom(90);
        // 89 and 90 sit either side of the nine-in-ten cut.
        assertFalse((Boolean) GameHost.call(BoardScreen.class, "evaluateAuctionBid", 2500, plot, ai));
        // a bidder who cannot top the bid never bids
        GameUtil.rand = new FixedRandom(0);
        assertFalse((Boolean) GameHost.call(BoardScreen.class, "evaluateAuctionBid", 10000, plot, ai));
    }

    @Test
    public void i_auctionSellsToTheLastBidderAndRefundsHalf() {
        GameHost.pause();
        resetPlayers(20000);
        try {
            GameHost.pumpFire(true);
            Rabbit owner = computer(1);
            Property plot = roadTo(2).nextProperty;
            plot.value = 2000;
            owner.entries.addElement(plot);
            owner.gold = 0;
            int price = plot.sellPrice();
            // nobody bids: the land goes back to the bank, the owner still gets half the price
            GameUtil.rand = new FixedRandom(99);
            // At 0 gold the human cannot bid, leaving computers 2 and 3.
            human.gold = 0;
            computer(2).gold = 100000;
            computer(3).gold = 100000;
            board.auctionLand(plot);
            assertAllVisible();
            assertNull(plot.findOwner());
            assertEquals(price / 2, owner.gold);

            // the computers bid: one raise each round until one of them is out of money
            owner.entries.addElement(plot);
            owner.gold = 0;
            computer(3).gold = price + 600;
            GameUtil.rand = new FixedRandom(0);
            board.auctionLand(plot);
            assertAllVisible();
            assertEquals(computer(2), plot.findOwner());
            assertTrue(owner.gold > price / 2);
            computer(2).entries.removeAllElements();

            // a bidder who declines stays out while the other two raise on
            plot.value = 20000;
            price = plot.sellPrice();
            owner.entries.addElement(plot);
            human.gold = price + 3200;
            computer(2).gold = 100000;
            computer(3).gold = price + 2200;
            GameUtil.rand = new FirstThen(99, 0);
            board.auctionLand(plot);
            assertAllVisible();
            assertEquals(human, plot.findOwner());
            human.entries.removeAllElements();
            human.gold = 50000;
        } finally {
            GameHost.pumpFire(false);
            GameHost.resume();
        }
    }

    @Test
    public void j_buildingCostsAndLevelCaps() {
        Property plot = roadTo(2).nextProperty;
        plot.status = 0;
        plot.level = 0;
        assertEquals(1200, plot.buildCost());
        // raiseLevel stops at 3, where buildCost gives -1 and isActive is false.
        plot.raiseLevel(5);
        assertEquals(3, plot.level);
        assertEquals(-1, plot.buildCost());
        assertFalse(plot.isActive());
        assertEquals(1800, plot.costFor(1) + 1800 + 1);
        // Taking off all three levels removes the building: status returns to -1.
        plot.reduceLevel(3);
        assertEquals(-1, plot.status);
        plot.status = 3;
        // 1600 is 40 percent of value 1000 plus 3000, the status-3 cost just checked.
        assertEquals(3000, plot.costFor(3));
        plot.value = 1000;
        assertEquals((1000 + 3000) * 40 / 100, plot.sellPrice());
        plot.status = -1;
        plot.level = 0;
    }

    @Test
    public void k_pathFindingWalksToAReachableCell() {
        GameHost.pause();
        try {
            TileMap map = board.map;
            Property start = roadTo(2);
            human.setTilePos(start.tileX, start.tileY);
            // Flags and pathStack are cleared so costs from earlier moves do not count; spreadCost
            // then starts with twice the cell count, and a reached cell ends with a positive
            // cellFlags[y][x][4].
            map.clearFlags();
            Rabbit.pathStack.removeAllElements();
            human.spreadCost((short) (map.cells.length * 2), (byte) 3, human.tileX, human.tileY);
            Property target = roadTo(8);
            assertTrue(map.cellFlags[target.tileY][target.tileX][4] > 0);
            // a plot is not walkable, so it is never reached
            assertTrue(map.cellFlags[start.nextProperty.tileY][start.nextProperty.tileX][4] <= 0);
            human.moveTo(target.tileX, target.tileY);
            assertEquals(target.tileX, human.tileX);
            assertEquals(target.tileY, human.tileY);
        } finally {
            GameHost.resume();
        }
    }

    @Test
    public void l_randomEventRunsAMapObjectOneTimeInFive() {
        GameHost.pause();
        try {
            GameHost.pumpFire(true);
            // mapData[0] is zeroed as a marker: a roll of 20 leaves it at 0 and a roll of 0 sets
            // it to 1.
            MainCanvas.mapData[0] = 0;
            GameUtil.rand = new FixedRandom(20);
            GameHost.call(board, "triggerRandomEvent");
            assertEquals(0, MainCanvas.mapData[0]);
            GameUtil.rand = new FixedRandom(0);
            GameHost.call(board, "triggerRandomEvent");
            assertEquals(1, MainCanvas.mapData[0]);
        } finally {
            GameHost.pumpFire(false);
            GameHost.resume();
        }
    }

    @Test
    public void m_saveAndLoadRoundTrip() throws Exception {
        GameHost.pause();
        try {
            Property plot = roadTo(2).nextProperty;
            // Each saved value differs from a default: a status-1 level-2 plot, turn 17, season 2,
            // 12345 gold, cooldown 2.
            computer(2).entries.addElement(plot);
            plot.status = 1;
            plot.level = 2;
            board.turnCount = 17;
            board.season = 2;
            human.gold = 12345;
            human.cooldown = 2;
            GameHost.call(board, "saveGame", false);
            // Building a BoardScreen loads the save and replaces instance, so instance is pointed
            // back at the running board.
            BoardScreen loaded = new BoardScreen(MainCanvas.instance, MainCanvas.graphics);
            BoardScreen.instance = board;
            assertEquals("map0", loaded.map.mapName);
            assertEquals(17, loaded.turnCount);
            assertEquals(2, loaded.season);
            assertEquals(board.players.size(), loaded.players.size());
            Rabbit back = (Rabbit) loaded.players.firstElement();
            assertEquals(12345, back.gold);
            assertEquals(2, back.cooldown);
            assertEquals(human.tileX, back.tileX);
            assertEquals(human.characterId, back.characterId);
            assertFalse(back.aiControlled);
            Property land = (Property) ((Rabbit) loaded.players.elementAt(2)).entries.firstElement();
            assertEquals(plot.tileX, land.tileX);
            assertEquals(1, land.status);
            assertEquals(2, land.level);
            // Plot, cooldown and gold go back first, so the save rewritten at the end holds them.
            computer(2).entries.removeAllElements();
            plot.status = -1;
            plot.level = 0;
            human.cooldown = 0;
            human.gold = 50000;

            // a save cut short says so and ends that game before it starts
            GameUtil.saveRecord(MainCanvas.saveName, new byte[] {0, 4, 'm', 'a'}, 1);
            GameHost.pumpFire(true);
            BoardScreen broken = new BoardScreen(MainCanvas.instance, MainCanvas.graphics);
            BoardScreen.instance = board;
            assertTrue(broken.gameOver);
            // runGame on the broken board must return; saveGame on the real board then leaves a
            // loadable game in record 1 again.
            broken.runGame();
            GameHost.call(board, "saveGame", false);
        } finally {
            GameHost.pumpFire(false);
            GameHost.resume();
        }
    }

    @Test
    public void n_brokePlayersSellTheirLandThenLeaveAndTheHumanWins() {
        GameHost.pause();
        resetPlayers(20000);
        try {
            GameHost.pumpFire(true);
            Property plot = roadTo(2).nextProperty;
            plot.value = 1000;
            // The last player is made broke: 1000 in debt, with one plot of value 1000.
            Rabbit broke = computer(board.players.size() - 1);
            broke.entries.addElement(plot);
            broke.gold = -1000;
            // too little to bid, not broke
            human.gold = 1;
            GameUtil.rand = new FixedRandom(99);
            GameHost.call(board, "handleBankruptcy");
            human.gold = 50000;
            // rand is made random again before the game plays on at the turn menu below.
            GameUtil.rand = new Random();
            // the land was auctioned (no bids) and the refund did not cover the debt
            assertNull(plot.findOwner());
            assertFalse(board.players.contains(broke));
        } finally {
            GameHost.pumpFire(false);
            GameHost.resume();
        }
        GameHost.fireUntilTurnMenu();
        // the test-mode cheat 9 leaves every computer broke, with no land to sell
        GameHost.pause();
        clearLand();
        GameHost.resume();
        MainCanvas.testMode = true;
        // Key 57 is '9'; it is pressed at most 20 times, stopping once computer 1 shows -1 gold.
        for (int i = 0; i < 20 && computer(1).gold != -1; i++) {
            GameHost.press(57);
        }
        MainCanvas.testMode = false;
        assertEquals(-1, computer(board.players.size() - 1).gold);
        // With NoMapEvents no random map event runs while -5 rolls and fire plays the turns out
        // until the title intro starts.
        GameUtil.rand = new NoMapEvents();
        GameHost.press(-5);
        GameHost.fireUntil("TitleScreen.playIntro");
        assertEquals(1, board.players.size());
        assertEquals(human, board.players.firstElement());
        assertTrue(board.gameOver);
        assertNull(BoardScreen.instance);
    }

    @Test
    public void o_continueResumesTheSavedGameAndABrokeHumanLoses() {
        // One step down the title menu and -5 pick the entry that loads the saved game.
        GameHost.titleToMenu();
        GameHost.press(-2);
        GameHost.press(-5);
        GameHost.waitFor("BoardScreen.runGame");
        BoardScreen resumed = BoardScreen.instance;
        assertEquals("map0", resumed.map.mapName);
        GameHost.fireUntilTurnMenu();
        Rabbit me = (Rabbit) resumed.players.firstElement();
        // The loaded human keeps a_'s character and is not aiControlled.
        assertFalse(me.aiControlled);
        assertEquals(human.characterId, me.characterId);
        GameHost.pause();
        // far too deep in debt for an event's gift to save
        me.gold = -100000;
        me.entries.removeAllElements();
        GameUtil.rand = new NoMapEvents();
        GameHost.resume();
        GameHost.press(-5);
        // The resumed board is checked, not BoardScreen.instance, which n_ shows is cleared once a
        // game ends.
        GameHost.fireUntil("TitleScreen.playIntro");
        assertFalse(resumed.players.contains(me));
        assertTrue(resumed.gameOver);
    }
}
