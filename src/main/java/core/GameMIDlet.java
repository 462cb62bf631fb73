/*
 * Entry point that, on the first startApp call only, stores itself and its Display in fields and
 * then creates MainCanvas; exit destroys the MIDlet and notifies the platform.
 */
package core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

/**
 * MIDlet entry point.
 */
public class GameMIDlet extends MIDlet {

	public static GameMIDlet instance;

	public Display display;

	public void startApp() {
		if (display == null) {
			instance = this;
			display = Display.getDisplay(this);
			new MainCanvas();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

}
