/*
 * MIDlet entry point: the constructor creates the game canvas and makes it current, platform
 * pauses are passed to the canvas, and quit sets a static GameScreen flag before notifying the
 * platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GarfieldMidlet extends MIDlet {
    private GameScreen canvas;
    public boolean paused;
    public Display display;

    public GarfieldMidlet() {
        this.canvas = new GameScreen(this);
        this.display = Display.getDisplay(this);
        this.display.setCurrent(this.canvas);
    }

    protected void startApp() throws MIDletStateChangeException {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        try {
            System.gc();
            GameScreen.quitting = 1;
            this.canvas = null;
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception e) {
        }
    }

    protected void pauseApp() {
        // Reuses the canvas's hide handler, so a platform pause is handled the same way as the
        // screen being hidden.
        this.canvas.hideNotify();
    }
}
