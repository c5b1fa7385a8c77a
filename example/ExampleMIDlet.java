/*
 * Runs a small sample game around PurchaseCanvas. startApp builds the canvas once, sizing it from
 * a full-screen probe canvas, and shows a menu whose entries each open one of the canvas's screens
 * through commandAction. A daemon thread calls canvas.isAlive() every 50 ms. The canvas hands a
 * purchase's outcome back through onPurchaseResult, which writes it into the menu's title.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The game's part, and no more: a menu with one entry for each screen of PurchaseCanvas, and a
 * game loop that drives the canvas through isAlive().
 */
public class ExampleMIDlet extends MIDlet implements CommandListener, PurchaseListener, Runnable {

    /**
     * The order of these entries fixes the index that commandAction switches on: 0 and 1 are
     * billing points, 5 is the score upload.
     */
    private final String[] entries = {"购买计费点0", "购买计费点1", "更多游戏", "精彩推荐", "排行榜", "上传积分"};
    private final long startTime = System.currentTimeMillis();
    private Display display;
    private List menu;
    private PurchaseCanvas canvas;

    protected void startApp() {
        // startApp runs again when a paused MIDlet resumes, and returning here keeps the one
        // canvas and the one loop thread.
        if (canvas != null) {
            return;
        }
        display = Display.getDisplay(this);
        // A full-screen canvas tells the device's size.
        Canvas screen = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        screen.setFullScreenMode(true);
        canvas = new PurchaseCanvas(this, display, screen.getWidth(), screen.getHeight(), -6, -7, 0);
        canvas.setActive(true);
        canvas.setRankRows(new String[] {"总排行"}, 0, 0);
        menu = new List("示例游戏", List.IMPLICIT, entries, null);
        menu.setCommandListener(this);
        display.setCurrent(menu);
        Thread loop = new Thread(this);
        loop.setDaemon(true);
        loop.start();
    }

    public void run() {
        while (true) {
            canvas.isAlive();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt is the only way out of the loop.
                return;
            }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        switch (menu.getSelectedIndex()) {
        case 0:
        case 1:
            // The selected index doubles as the billing point number, so entry 1 buys point 1.
            canvas.openPurchase(menu.getSelectedIndex(), this);
            break;
        case 2:
            canvas.openMoreGames();
            break;
        case 3:
            canvas.openGallery();
            break;
        case 4:
            canvas.openRanking();
            break;
        // Entry 5 lands here; 125,900 ms after the start it uploads a score of 125, because the
        // integer division drops the fraction.
        default:
            // The score is the seconds since the game started.
            canvas.promptPurchase(0, (int) ((System.currentTimeMillis() - startTime) / 1000));
        }
    }

    public void onPurchaseResult(boolean success) {
        menu.setTitle(success ? "购买成功" : "未购买");
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
