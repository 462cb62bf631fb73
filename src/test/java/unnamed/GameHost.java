package unnamed;

import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Runs core.GameMIDlet once per test JVM in MicroEmulator's Headless host, with the MIDlet's
 * classes on the test's own class loader, and follows the game thread through its stack.
 */
public final class GameHost {

    private static boolean started;

    /**
     * Synchronized and flagged so that Headless.main runs once per JVM; later test classes reuse
     * the running game and its statics.
     */
    public static synchronized void start() {
        if (!started) {
            started = true;
            // The system class loader makes the MIDlet's statics the same ones the tests read. The
            // in-memory record store starts empty in each JVM, so no saved game exists.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "core.GameMIDlet"});
        }
    }

    /** Starts the MIDlet and waits for its title music, the title's cue that fire is read. */
    public static void toTitle() {
        start();
        waitFor("TitleScreen.playIntro");
        while (GameUtil.player == null) {
            GameUtil.sleep(20);
        }
    }

    /** From a fresh start, through the title and the menu's new game, to the map choice. */
    public static void toMapSelect() {
        toTitle();
        press(-5);
        waitFor("TitleScreen.runMenu");
        press(-5);
        waitFor("MainCanvas.showMapSelect");
    }

    /** From the title's fade, on to the main menu once fire is read. */
    public static void titleToMenu() {
        waitFor("TitleScreen.playIntro");
        // Fire is ignored until the title's fade has run.
        GameUtil.sleep(1500);
        press(-5);
        waitFor("TitleScreen.runMenu");
    }

    /** Waits until the game thread runs inside Class.method (e.g. "TitleScreen.runMenu"). */
    public static void waitFor(String method) {
        long end = System.currentTimeMillis() + 30000;
        String stack = "";
        while (System.currentTimeMillis() < end) {
            stack = gameStack();
            // The "(" anchors the whole method name, so "runMenu" does not match a longer name
            // that starts with it.
            if (stack.indexOf("unnamed." + method + "(") >= 0) {
                return;
            }
            GameUtil.sleep(20);
        }
        fail("game thread never reached " + method + ":\n" + stack);
    }

    public static boolean isIn(String method) {
        return gameStack().indexOf("unnamed." + method + "(") >= 0;
    }

    /** Presses a key once the screen polls for keys, and gives it time to act. */
    public static void press(int key) {
        // The wait before lets the screen reach its key poll; the wait after gives the key time to
        // act.
        GameUtil.sleep(150);
        MainCanvas.instance.keyPressed(key);
        GameUtil.sleep(250);
    }

    /** Presses fire every 250 ms until the game thread is inside method, then stops. */
    public static void fireUntil(String method) {
        long end = System.currentTimeMillis() + 60000;
        while (!isIn(method)) {
            if (System.currentTimeMillis() > end) {
                fail("game thread never reached " + method + ":\n" + gameStack());
            }
            MainCanvas.instance.keyPressed(-5);
            GameUtil.sleep(250);
        }
    }

    /** True while the human's turn menu waits for a key. */
    public static boolean atTurnMenu() {
        String stack = gameStack();
        // These run inside playerTurn without waiting at the menu, so any of them on the stack
        // means the menu is not ready yet.
        String[] busy = {"handleLanding", "animateRoll", "openSystemMenu", "moveCursor", "drawPlayerList", "displayMap"};
        for (int i = 0; i < busy.length; i++) {
            if (stack.indexOf("BoardScreen." + busy[i] + "(") >= 0) {
                return false;
            }
        }
        return stack.indexOf("BoardScreen.playerTurn(") >= 0;
    }

    /** Presses fire until the human's turn menu waits for a key. */
    public static void fireUntilTurnMenu() {
        long end = System.currentTimeMillis() + 120000;
        while (!atTurnMenu()) {
            if (System.currentTimeMillis() > end) {
                fail("the turn menu never came back:\n" + gameStack());
            }
            MainCanvas.instance.keyPressed(-5);
            // Up to 12 checks, 20 ms apart, between presses, so no extra fire lands once the menu
            // is up.
            for (int i = 0; i < 12 && !atTurnMenu(); i++) {
                GameUtil.sleep(20);
            }
        }
        GameUtil.sleep(200);
    }

    private static Thread paused;

    /**
     * Holds the game thread while it sleeps between frames, so a test can run the board's own
     * methods on its thread without the two reading the same keys.
     */
    public static void pause() {
        Thread game = gameThread();
        while (true) {
            game.suspend();
            StackTraceElement[] frames = game.getStackTrace();
            int i = 0;
            // Platform frames such as Thread.sleep are skipped, so the top game frame is the one
            // examined.
            while (i < frames.length && !frames[i].getClassName().startsWith("unnamed.")) {
                i++;
            }
            // Only a thread stopped inside GameUtil.sleep is between frames. Anywhere else it is
            // resumed and tried again 3 ms later.
            if (i < frames.length && frames[i].getClassName().equals("unnamed.GameUtil") && frames[i].getMethodName().equals("sleep")) {
                paused = game;
                return;
            }
            game.resume();
            GameUtil.sleep(3);
        }
    }

    public static void resume() {
        // Valid only after pause; a second call finds paused null.
        paused.resume();
        paused = null;
    }

    private static Thread pumper;

    /**
     * Starts or stops a thread that presses fire every 100 ms, for the dialogs a call shows. Stopping
     * drops the key it left pending.
     */
    public static synchronized void pumpFire(boolean on) {
        if (on && pumper == null) {
            pumper = new Thread() {
                public void run() {
                    // Each pumper stops once it is no longer the current one, so stopping and then
                    // starting again never leaves two pumping.
                    while (pumper == this) {
                        MainCanvas.instance.keyPressed(-5);
                        GameUtil.sleep(100);
                    }
                }
            };
            pumper.start();
        } else if (!on) {
            pumper = null;
            // Waits out the last press, which is sent at most 100 ms apart.
            GameUtil.sleep(150);
            // a fire pressed after the last dialog would start the next turn once the game resumes
            MainCanvas.instance.clearPendingKey();
        }
    }

    /** Calls a method by name, private ones included. */
    public static Object call(Object target, String name, Object... args) {
        // A Class target calls a static method with a null receiver. Methods match by name and
        // argument count only, among those the class itself declares, and the first match wins.
        Class c = target instanceof Class ? (Class) target : target.getClass();
        java.lang.reflect.Method[] methods = c.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                try {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target instanceof Class ? null : target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The game's own exception is rethrown, not the reflection wrapper.
                    throw new RuntimeException(e.getCause());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Thread gameThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] frames = t.getStackTrace();
            for (int i = 0; i < frames.length; i++) {
                if (frames[i].getClassName().equals("unnamed.MainCanvas") && frames[i].getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        throw new IllegalStateException("no game thread");
    }

    private static String gameStack() {
        StringBuffer out = new StringBuffer();
        for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
            StringBuffer stack = new StringBuffer();
            for (int i = 0; i < frames.length; i++) {
                stack.append(frames[i].getClassName()).append('.').append(frames[i].getMethodName()).append("(\n");
            }
            // Only threads with MainCanvas.run on their stack are kept; with none, the result is
            // empty and every match fails.
            if (stack.indexOf("unnamed.MainCanvas.run(") >= 0) {
                out.append(stack);
            }
        }
        return out.toString();
    }
}
