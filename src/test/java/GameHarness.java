import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Starts the real MIDlet once in the headless emulator with the descriptor's attributes, stops its
// game thread so that results do not hang on the machine's speed, and steps frames as the thread
// does: one paint, then one frameTick.
abstract class GameHarness {
    static final int TEXT = 0xffe600;
    static final int DIM = 0x969696;
    static GameCanvas canvas;
    static Image screen;

    // Each test begins with the MIDlet running and shown; it starts again after a test has made
    // it quit or hidden it.
    @Before
    public void start() throws Exception {
        if (canvas == null || MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet || !canvas.isShown()) {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "midlet.jad", "HTFMassacreMIDP"});
            // Once the host has shown the canvas and painted it, no paint of its own is pending.
            for (int i = 0; i < 200 && GameCanvas.state == -22; i++) {
                Thread.sleep(50);
            }
            Thread thread = GameCanvas.thread;
            GameCanvas.stopThread();
            thread.join(5000);
            canvas = GameCanvas.midlet.gameCanvas;
            canvas.serviceRepaints();
            screen = Image.createImage(128, 128);
            replayStart();
            frames(() -> GameCanvas.state == 0, 1000);
        }
        GameCanvas.random = new Random(7);
        GameCanvas.needsNameEntry = false;
    }

    // Puts back what the constructor set and what the thread may already have walked past.
    static void replayStart() {
        GameCanvas.state = -22;
        GameCanvas.splashCountdown = 3;
        GameCanvas.transitionSize = 24;
    }

    static void frame() {
        canvas.paint(screen.getGraphics());
        GameCanvas.frameTick++;
    }

    static void frames(BooleanSupplier done, int most) {
        for (int i = 0; i < most; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            frame();
        }
        assertTrue("no end after " + most + " frames in state " + GameCanvas.state + "/" + GameCanvas.splashCountdown + "/" + GameCanvas.frameTick, done.getAsBoolean());
    }

    // A key comes a frame after the screen it acts on, and is held for one frame.
    static void press(int keyCode) {
        frame();
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
    }

    static void action(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    // Enters the menu the way leaving a screen does (state -2), with no game to resume.
    static void menu() {
        GameCanvas.returnToMenu = false;
        GameCanvas.newHighScore = false;
        GameCanvas.menuCursor = 1;
        GameCanvas.state = -2;
        frames(() -> GameCanvas.state == 0, 100);
    }

    static void row(int row) {
        while (GameCanvas.menuCursor != row) {
            action(GameCanvas.menuCursor < row ? Canvas.DOWN : Canvas.UP);
        }
    }

    // From the menu: picks a game row and the player count, and waits for play (state 4).
    static void play(int row, int players) {
        menu();
        row(row);
        action(Canvas.FIRE);
        frames(() -> GameCanvas.state == 14, 100);
        while (GameCanvas.saveData[1] != players) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
        frames(() -> GameCanvas.state == 4, 100);
    }

    // One throw from phase 0: a key starts the run, and a key arms the kick once the runner is at
    // pixel kickAt (none when negative). Returns when the sign is down (phase 4) or the faller is
    // on the floor (phase 3).
    static void throwAt(int kickAt) {
        action(Canvas.FIRE);
        if (kickAt >= 0) {
            frames(() -> GameCanvas.playerPosX >> 12 >= kickAt, 300);
            action(Canvas.FIRE);
        }
        frames(() -> GameCanvas.phase == 4 && GameCanvas.playerOffsetY == 108 || GameCanvas.phase == 3 && GameCanvas.playerPosY >= 466944, 2000);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // Pixels of a colour on line y from x; ink counts colour row 0 of the font, and what a text
    // would give.
    static int count(int colour, int x, int y) {
        int count = 0;
        for (; x < 128; x++) {
            if (pixel(x, y) == colour) {
                count++;
            }
        }
        return count;
    }

    static int ink(int x, int y) {
        return count(TEXT, x, y);
    }

    static int ink(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            int index = 0;
            while (text.charAt(i) != GameCanvas.charTable[index] && index < GameCanvas.charCount - 1) {
                index++;
            }
            if (GameCanvas.charOffsetX[index] > -1) {
                count += GameCanvas.charWidths[index];
            }
        }
        return count;
    }

    static byte[] stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("HTFM04", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
