import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMMIDlet extends MIDlet {

    private a canvas;

    public final void startApp() {
	// startApp also runs on every resume; a null canvas means first launch.
	if (canvas == null) {
	    try {
		canvas = new a();
		Display.getDisplay(this).setCurrent(canvas);
		a.a(Display.getDisplay(this));
		canvas.a(this);
	    } catch (IOException ioe) {
		// Startup failed; nothing else to do.
	    }
	} else {
	    a.j();
	    a.k();
	}
    }

    public final void pauseApp() {
	a.c = 0;
	a.a_6 = true;
	a.j();
	a.k();
	notifyPaused();
	a.at();
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void quit() {
	// The platform does not call destroyApp after notifyDestroyed.
	notifyDestroyed();
    }
}
