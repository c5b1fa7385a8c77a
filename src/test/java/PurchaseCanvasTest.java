/*
 * Drives PurchaseCanvas through its purchase, more-games, gallery and orientation screens by
 * calling its key and frame methods directly and reading the drawn text with TestGame.drawn.
 * Purchases run either with no SMS support, where the send fails, or against a proxy registered
 * for the sms scheme that records each message in sent. The tests check each exit through the
 * results the game collects and the screen the display returns to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

public class PurchaseCanvasTest {

    private final List<String> sent = new ArrayList<String>();

    // An "sms" connection of the test's own that takes every message: a paid purchase.
    private Object smsNetwork() {
        // message[0] keeps the address given to open and message[1] the payload, until send joins
        // them into one entry of sent.
        final String[] message = new String[2];
        // One proxy plays the connector delegate, the connection and the message, which is why
        // open and newMessage both return it.
        return Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ConnectorDelegate.class, MessageConnection.class, TextMessage.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("open")) {
                        message[0] = (String) args[0];
                    } else if (name.equals("setPayloadText")) {
                        message[1] = (String) args[0];
                    } else if (name.equals("send")) {
                        sent.add(message[0] + " " + message[1]);
                    } else if (name.equals("hashCode")) {
                        // hashCode and equals get working answers so the proxy can be hashed and
                        // compared like a plain object; every other method returns null.
                        return 1;
                    } else if (name.equals("equals")) {
                        return proxy == args[0];
                    }
                    return name.equals("open") || name.equals("newMessage") ? proxy : null;
                });
    }

    // A key and two frames of the game loop: an exit takes effect in the frame after the key.
    static void press(PurchaseCanvas canvas, int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        canvas.isAlive();
        canvas.isAlive();
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        TestGame game = TestGame.start();
        PurchaseCanvas canvas = game.canvas(176, 220);
        canvas.openPurchase(0, game);
        game.waitForScreen(canvas);
        canvas.isAlive();
        assertTrue(TestGame.drawn(canvas).contains("开启完整版游戏，信息费2元，是否继续？发送"));
        // Key -6 sends while no sms support is registered, so the attempt fails.
        press(canvas, -6);
        TestGame.loop(canvas, () -> TestGame.drawn(canvas).contains("购买失败"));
        // Key -7 leaves, which reports false and returns to the game's own screen.
        press(canvas, -7);
        assertEquals("[false]", game.results.toString());
        game.waitForScreen(game.screen);
    }

    @Test
    public void paidPurchasesSendEachMessage() throws Exception {
        TestGame game = TestGame.start();
        Object network = smsNetwork();
        // From here every sms connection is the proxy, until finally removes it so later tests see
        // no network.
        ImplFactory.registerGCF("sms", network);
        try {
            PurchaseCanvas canvas = game.canvas(176, 220);
            canvas.openPurchase(0, game);
            press(canvas, -6);
            TestGame.loop(canvas, () -> TestGame.drawn(canvas).contains("购买完毕，请返回游戏"));
            // Point 0 needs a single message.
            assertEquals("[sms://10660001 KQ0]", sent.toString());
            press(canvas, -7);
            assertEquals("[true]", game.results.toString());

            // After the first of point 1's two messages, the screen reports the success and offers
            // the second.
            String next = "购买成功。> 购买1000金币，需发送2条短信，每条信息费2元，是否继续？发送取消";
            canvas.openPurchase(1, game);
            press(canvas, -6);
            TestGame.loop(canvas, () -> TestGame.drawn(canvas).contains(next));
            press(canvas, -6);
            TestGame.loop(canvas, () -> TestGame.drawn(canvas).contains("购买完毕"));
            press(canvas, -7);
            // Point 1 sent both of its messages, to the same number with the same command, before
            // reporting true.
            assertEquals("[sms://10660001 KQ0, sms://10660002 JB1, sms://10660002 JB1]", sent.toString());
            assertEquals("[true, true]", game.results.toString());

            // Reopened and left before a send: this purchase sent nothing, so it is not bought.
            canvas.openPurchase(1, game);
            press(canvas, -7);
            assertEquals(3, sent.size());
            assertEquals("[true, true, false]", game.results.toString());

            // Bought again, from its full count; leaving after the first message is unpaid.
            canvas.openPurchase(1, game);
            // Only one of the two messages goes out before -7, so point 1 is still owed one and
            // reports false.
            press(canvas, -6);
            TestGame.loop(canvas, () -> TestGame.drawn(canvas).contains(next));
            press(canvas, -7);
            assertEquals(4, sent.size());
            assertEquals("[true, true, false, false]", game.results.toString());
        } finally {
            ImplFactory.unregistedGCF("sms", network);
        }
    }

    @Test
    public void moreGamesConnectsAndEndsTheMidlet() throws Exception {
        TestGame game = TestGame.start();
        PurchaseCanvas canvas = game.canvas(176, 220);
        canvas.openMoreGames();
        canvas.isAlive();
        assertTrue(TestGame.drawn(canvas).contains("更多精彩游戏"));
        // Key -7 returns from the more-games screen without ending the MIDlet.
        press(canvas, -7);
        game.waitForScreen(game.screen);

        canvas.openMoreGames();
        pressToLeave(game, canvas, "http://wap.example.com/games");
    }

    // The left soft key opens the link and ends the MIDlet.
    private static void pressToLeave(TestGame game, PurchaseCanvas canvas, String url) throws Exception {
        // Only the key press runs here; the frame that acts on it runs on its own thread.
        canvas.keyPressed(-6);
        // After notifyDestroyed nothing paints any more, so the loop's repaint would wait for ever.
        Thread loop = new Thread(canvas::isAlive);
        // Daemon, so a thread left blocked in the canvas's repaint does not hold the test VM open.
        loop.setDaemon(true);
        loop.start();
        // Done once the MIDlet has no context left, meaning notifyDestroyed has run, and a URL has
        // been requested.
        TestGame.loop(null, () -> MIDletBridge.getMIDletContext(game) == null && !TestGame.requestedUrls.isEmpty());
        assertEquals("[" + url + "]", TestGame.requestedUrls.toString());
        // requestedUrls is static, so it is emptied for the next test.
        TestGame.requestedUrls.clear();
    }

    @Test
    public void galleryMovesBetweenGamesAndDownloads() throws Exception {
        TestGame game = TestGame.start();
        PurchaseCanvas canvas = game.canvas(176, 220);
        // The start time proves that the gallery turned to its second game on its own, after at
        // least 5 seconds.
        long start = System.currentTimeMillis();
        canvas.openGallery();
        canvas.isAlive();
        assertTrue(TestGame.drawn(canvas).startsWith("星际快递参考图片游戏简介驾驶飞船"));
        assertTrue(TestGame.drawn(canvas).endsWith("1/2下载返回游戏"));
        TestGame.loop(canvas, () -> TestGame.drawn(canvas).contains("2/2"));
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertTrue(TestGame.drawn(canvas).startsWith("古城迷宫游戏简介在古城的地下迷宫"));
        // Key -4 steps back to the first game and -3 forward again; the page counter follows.
        press(canvas, -4);
        assertTrue(TestGame.drawn(canvas).startsWith("星际快递"));
        assertTrue(TestGame.drawn(canvas).contains("1/2"));
        press(canvas, -3);
        assertTrue(TestGame.drawn(canvas).startsWith("古城迷宫"));
        // Leaving from the second game requests the link numbered 1.
        pressToLeave(game, canvas, "http://wap.example.com/games/1");
    }

    @Test
    public void turnedScreenPausesWithTheHint() throws Exception {
        TestGame game = TestGame.start();
        // With a 220 x 176 canvas, the frame draws only the orientation hint.
        PurchaseCanvas canvas = game.canvas(220, 176);
        // isAlive is false until setActive(true) is called.
        assertFalse(canvas.isAlive());
        canvas.setActive(true);
        assertTrue(canvas.isAlive());
        game.waitForScreen(canvas);
        assertEquals("> 本游戏不支持竖屏显示，请将屏幕横过来", TestGame.drawn(canvas));

        // Turned and turned back, point 0's screen draws its own text again.
        boolean[] turned = new boolean[1];
        // The overridden getWidth and getHeight let the test turn the screen between frames, while
        // the constructor is still given 176 x 220.
        PurchaseCanvas point = new PurchaseCanvas(game, game.display, 176, 220, -6, -7, 0) {
            public int getWidth() {
                return turned[0] ? 220 : 176;
            }

            public int getHeight() {
                return turned[0] ? 176 : 220;
            }
        };
        point.openPurchase(0, game);
        game.waitForScreen(point);
        point.setActive(true);
        point.isAlive();
        String text = "> 开启完整版游戏，信息费2元，是否继续？发送取消";
        assertEquals(text, TestGame.drawn(point));
        turned[0] = true;
        // One frame after the turn, the hint replaces the text; one frame after turning back, the
        // text returns.
        point.isAlive();
        assertEquals("> 本游戏不支持横屏显示，请将屏幕竖过来", TestGame.drawn(point));
        turned[0] = false;
        point.isAlive();
        assertEquals(text, TestGame.drawn(point));
    }

    @Test
    public void settingsComeFromSocoBin() {
        TestGame.start().canvas(176, 220);
        // Known keys return their configured values, and an unknown key returns the empty string,
        // not null.
        assertEquals("600123", PurchaseCanvas.getProperty("serviceId"));
        assertEquals("http://wap.example.com/games/0", PurchaseCanvas.getProperty("精彩推荐_链接地址_0"));
        assertEquals("", PurchaseCanvas.getProperty("missing"));
    }
}
