/*
 * Lifecycle wrapper that builds one GameCanvas, makes it current and starts its thread on
 * startApp, then on shutdown saves and stops through static GameCanvas members.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// Main application class for HTF Massacre MIDP

public class HTFMassacreMIDP extends MIDlet {

    public GameCanvas gameCanvas;

    public HTFMassacreMIDP() {
        gameCanvas = new GameCanvas(this, Display.getDisplay(this));
    }

    public final void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.startThread();
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) {
        // State 4 is moved to -2 with returnToMenu set before saveGame runs.
        if (GameCanvas.state == 4) {
            GameCanvas.returnToMenu = true;
            GameCanvas.state = -2;
        }
        GameCanvas.saveGame();
        GameCanvas.stopThread();
    }

    public final void quitApp() {
        destroyApp(false);
        // notifyDestroyed comes after destroyApp, so saving and stopping run first.
        notifyDestroyed();
    }
}
