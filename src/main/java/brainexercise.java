/*
 * Entry point that creates the engine, shows it and starts its thread on the first start. Later
 * starts only show the existing engine again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class brainexercise extends MIDlet { 

	public static Display display;
	
	public static GameMidlet engine;
	public static brainexercise app;
	
	public final void startApp() {
		if (engine == null) {
			display = Display.getDisplay(this);
			app = this;
			engine = new GameMidlet(this, display);
			display.setCurrent(engine);
			new Thread(engine).start();
		} else {
			display = Display.getDisplay(this);
			app = this;
			display.setCurrent(engine);
		}
	}

	public final void pauseApp() {
		if (engine != null) {
			// Pausing and destroying are passed on to the engine.
			GameMidlet.onHide();
		}
	}

	public final void destroyApp(boolean unconditional) {
		if (engine != null) {
			GameMidlet.stopApp();
		}
	}
}
