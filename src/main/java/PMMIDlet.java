/*
 * Ties the MIDlet lifecycle to GameCanvas static state. The first startApp builds, shows and
 * starts one canvas. Later startApp calls and pauseApp both request a stop of all slots and
 * process them, and quit ends the MIDlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMMIDlet extends MIDlet {

    private GameCanvas canvas;

    public final void startApp() {
	// If the GameCanvas constructor throws, canvas stays null, so the next startApp tries to build
	// it again.
	if (canvas == null) {
	    try {
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		GameCanvas.setDisplay(Display.getDisplay(this));
		canvas.start(this);
	    } catch (IOException ioe) {
		// Startup failed; nothing else to do.
	    }
	} else {
	    // A resume does not restart the existing canvas; it runs the same stop-and-process pair
	    // that pauseApp uses.
	    GameCanvas.requestStopAll();
	    GameCanvas.processSlots();
	}
    }

    public final void pauseApp() {
	GameCanvas.flags = 0;
	GameCanvas.enabled = true;
	GameCanvas.requestStopAll();
	GameCanvas.processSlots();
	notifyPaused();
	GameCanvas.requestReset();
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void quit() {
	notifyDestroyed();
    }
}
