package unnamed;

import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Runs core.GameMIDlet once per test JVM in MicroEmulator's Headless host, with the MIDlet's
 * classes on the test's own class loader, and follows the game thread through its stack.
 */
public final class GameHost {

    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "core.GameMIDlet"});
        }
    }

    /** Waits until the game thread runs inside Class.method (e.g. "TitleScreen.runMenu"). */
    public static void waitFor(String method) {
        long end = System.currentTimeMillis() + 30000;
        String stack = "";
        while (System.currentTimeMillis() < end) {
            stack = gameStack();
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
        GameUtil.sleep(150);
        MainCanvas.instance.keyPressed(key);
        GameUtil.sleep(250);
    }

    private static String gameStack() {
        StringBuffer out = new StringBuffer();
        for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
            StringBuffer stack = new StringBuffer();
            for (int i = 0; i < frames.length; i++) {
                stack.append(frames[i].getClassName()).append('.').append(frames[i].getMethodName()).append("(\n");
            }
            if (stack.indexOf("unnamed.MainCanvas.run(") >= 0) {
                out.append(stack);
            }
        }
        return out.toString();
    }
}
