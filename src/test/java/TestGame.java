import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * The game's part in the tests: a MIDlet run in-process by MicroEmulator, showing its own screen,
 * listening for purchase results and collecting the URLs the emulator reports for platformRequest.
 */
public class TestGame extends MIDlet implements PurchaseListener {

    static TestGame game;
    static final List<String> requestedUrls = new ArrayList<String>();
    final Form screen = new Form("game");
    final List<Boolean> results = new ArrayList<Boolean>();
    Display display;

    // Starts the emulator on a new TestGame when none is running (a test may end the MIDlet).
    static synchronized TestGame start() {
        if (game == null || MIDletBridge.getMIDletContext(game) == null) {
            if (game == null) {
                Message.addListener((level, title, text, e) -> {
                    if (text.indexOf("http") >= 0) {
                        requestedUrls.add(text.substring(text.indexOf("http")));
                    }
                });
            }
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TestGame"});
        }
        game.results.clear();
        game.display.setCurrent(game.screen);
        game.waitForScreen(game.screen);
        return game;
    }

    // Display.setCurrent takes effect on the emulator's event thread.
    void waitForScreen(Object screen) {
        for (int i = 0; i < 500 && display.getCurrent() != screen; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (display.getCurrent() != screen) {
            throw new AssertionError("not shown: " + screen);
        }
    }

    PurchaseCanvas canvas(int width, int height) {
        return new PurchaseCanvas(this, display, width, height, -6, -7, 0);
    }

    protected void startApp() {
        game = this;
        display = Display.getDisplay(this);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void onPurchaseResult(boolean success) {
        results.add(success);
    }

    // Runs the game loop (none when canvas is null) until the condition holds, at most 15 s.
    static void loop(PurchaseCanvas canvas, java.util.function.BooleanSupplier until) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (canvas != null) {
                canvas.isAlive();
            }
            Thread.sleep(20);
        }
    }

    // Everything the canvas draws in one paint, the strings run together.
    static String drawn(PurchaseCanvas canvas) {
        Screen screen = new Screen();
        canvas.paint(screen);
        return screen.text.toString();
    }

    /** A Graphics that draws into an image of the screen's size and records the strings drawn. */
    static class Screen extends Graphics {
        final StringBuffer text = new StringBuffer();
        final Graphics g = Image.createImage(176, 220).getGraphics();

        public void setClip(int x, int y, int width, int height) {
            g.setClip(x, y, width, height);
        }

        public int getClipX() {
            return g.getClipX();
        }

        public int getClipY() {
            return g.getClipY();
        }

        public int getClipWidth() {
            return g.getClipWidth();
        }

        public int getClipHeight() {
            return g.getClipHeight();
        }

        public void setColor(int color) {
            g.setColor(color);
        }

        public void setFont(Font font) {
            g.setFont(font);
        }

        public void fillRect(int x, int y, int width, int height) {
            g.fillRect(x, y, width, height);
        }

        public void drawRect(int x, int y, int width, int height) {
            g.drawRect(x, y, width, height);
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            g.drawImage(image, x, y, anchor);
        }

        public void drawString(String s, int x, int y, int anchor) {
            text.append(s);
            g.drawString(s, x, y, anchor);
        }
    }
}
