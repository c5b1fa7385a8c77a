/*
 * Runs the ranking and score-upload screens of PurchaseCanvas against ScoreServer, which is
 * created before each test and stopped after it. answerFirst serves set bodies to the first
 * requests, and loseConnection cuts one response partway. Every other request reaches
 * ScoreServer.handle, and calls counts requests across all of them so a test can check how many a
 * screen made. Screens are driven by key presses, by filling forms through submit, and by waiting
 * on the drawn text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The leaderboard and the score upload against the score server stand-in, started in-process. */
public class ScoreClientTest {

    /**
     * The http.proxyPort system property must be set, because Integer.getInteger gives null
     * otherwise and unboxing it throws.
     */
    private static final int port = Integer.getInteger("http.proxyPort");
    private ScoreServer server;
    private int calls;

    @Before
    public void startServer() throws Exception {
        server = new ScoreServer(port);
    }

    @After
    public void stopServer() {
        server.server.stop(0);
    }

    // The first answers come from the test, the later ones from the stand-in.
    private void answerFirst(String... bodies) {
        // The old context is removed first, since the server keeps one handler per path.
        server.server.removeContext(ScoreServer.PATH);
        server.server.createContext(ScoreServer.PATH, exchange -> {
            if (calls < bodies.length) {
                byte[] bytes = bodies[calls++].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            } else {
                calls++;
                server.handle(exchange);
            }
        });
    }

    // The request numbered lost (from 0) gets partial and then loses its connection; the others
    // are the stand-in's.
    private void loseConnection(int lost, String partial) {
        calls = 0;
        server.server.removeContext(ScoreServer.PATH);
        server.server.createContext(ScoreServer.PATH, exchange -> {
            if (calls++ != lost) {
                server.handle(exchange);
                return;
            }
            // A length of 0 makes the response chunked, so throwing after the flush leaves the
            // body without its end and the client sees a broken answer.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(partial.getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private PurchaseCanvas ranking(boolean withRows) throws Exception {
        TestGame game = TestGame.start();
        PurchaseCanvas canvas = game.canvas(176, 220);
        if (withRows) {
            // When rows are left out, the ranking shows error 404.
            canvas.setRankRows(new String[] {"总排行"}, 0, 0);
        }
        canvas.openRanking();
        return canvas;
    }

    @Test
    public void leaderboardListsTheBestScoresFirst() throws Exception {
        Map<String, Integer> best = new HashMap<String, Integer>();
        best.put("1300000001", 500);
        best.put("1300000002", 900);
        server.scores.put("600123", best);
        PurchaseCanvas canvas = ranking(true);
        // The drawn text is the title, then rank, score and number for each row, best first: rank
        // 1 scores 900, rank 2 scores 500.
        TestGame.loop(canvas, () -> TestGame.drawn(canvas).equals("总排行1900130000000225001300000001返回游戏"));
        PurchaseCanvasTest.press(canvas, -7);
        TestGame.game.waitForScreen(TestGame.game.screen);

        // Opened again on the same canvas, it lists the answer of this opening.
        best.put("1300000003", 1200);
        canvas.openRanking();
        TestGame.loop(canvas, () -> TestGame.drawn(canvas).equals(
                "总排行1120013000000032900130000000235001300000001返回游戏"));

        PurchaseCanvas empty = ranking(false);
        empty.isAlive();
        assertEquals("> 错误404返回游戏", TestGame.drawn(empty));
    }

    @Test
    public void leaderboardShowsTheServersError() throws Exception {
        // STATUS 7 with a Base64 MESSAGE is drawn as the message followed by the status in
        // brackets.
        answerFirst("<?xml version=\"1.0\"?><R><STATUS>7</STATUS><MESSAGE>" + base64("服务器维护中") + "</MESSAGE></R>");
        PurchaseCanvas canvas = ranking(true);
        TestGame.loop(canvas, () -> TestGame.drawn(canvas).contains("服务器维护中(7)返回游戏"));

        // An answer cut off partway is a failed connection, not a shorter list.
        loseConnection(0, "<?xml version=\"1.0\"?><R><STATUS>0</STATUS><PLAYER ORDER=\"1\" MOBILETELE=\"1300000009\" SCORE=\"50\"/><PLAYER ORD");
        PurchaseCanvas cut = ranking(true);
        TestGame.loop(cut, () -> TestGame.drawn(cut).equals("连接失败返回游戏"));
    }

    @Test
    public void leaderboardFollowsAGoAddressAndAsksOnceMoreOnAnAnswerWithNeither() throws Exception {
        Map<String, Integer> best = new HashMap<String, Integer>();
        best.put("1300000003", 300);
        server.scores.put("600123", best);
        // The first answer only points to a go address; the canvas fetches it, making two requests
        // in all.
        answerFirst("<?xml version=\"1.0\"?><R><go>http://127.0.0.1:" + port + ScoreServer.PATH
                + "?SERVICEID=600123&TOP=10&TYPE=3</go></R>");
        PurchaseCanvas canvas = ranking(true);
        TestGame.loop(canvas, () -> TestGame.drawn(canvas).contains("13001300000003"));
        assertEquals(2, calls);

        // answerFirst does not reset calls, so it is zeroed before the second set of answers.
        calls = 0;
        answerFirst("<?xml version=\"1.0\"?><R></R>");
        PurchaseCanvas again = ranking(true);
        TestGame.loop(again, () -> TestGame.drawn(again).contains("13001300000003"));
        assertEquals(2, calls);
    }

    // Fills the form's field and chooses its command, as the player does.
    private static void submit(TestGame game, PurchaseCanvas canvas, String text) throws Exception {
        TestGame.loop(canvas, () -> game.display.getCurrent() instanceof Form && game.display.getCurrent() != game.screen);
        // The field to fill is the form's last item.
        Form form = (Form) game.display.getCurrent();
        ((TextField) form.get(form.size() - 1)).setString(text);
        // The form's commands are reached through the non-public getCommands, and the first is
        // chosen as if the player pressed it.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        canvas.commandAction((Command) ((Vector<?>) commands.invoke(form)).get(0), form);
    }

    private PurchaseCanvas upload(String msisdn, int score) throws Exception {
        TestGame game = TestGame.start();
        PurchaseCanvas canvas = game.canvas(176, 220);
        canvas.promptPurchase(0, score);
        submit(game, canvas, msisdn);
        // A form of two items is the captcha step that follows the phone number.
        TestGame.loop(canvas, () -> game.display.getCurrent() instanceof Form
                && ((Form) game.display.getCurrent()).size() == 2);
        submit(game, canvas, server.captchas.get(msisdn)[0]);
        return canvas;
    }

    @Test
    public void uploadStoresTheScore() throws Exception {
        PurchaseCanvas canvas = upload("1300000004", 1234);
        TestGame.loop(canvas, () -> TestGame.drawn(canvas).equals("> 上传完毕，请返回游戏返回游戏"));
        assertEquals(Integer.valueOf(1234), server.scores.get("600123").get("1300000004"));

        PurchaseCanvas lower = upload("1300000004", 1000);
        // A lower score is not stored, and the screen quotes the best, 1234.
        TestGame.loop(lower, () -> TestGame.drawn(lower).equals("> 您的最好成绩是1234，本次成绩没有超过它返回游戏"));
    }

    @Test
    public void emptyPhoneNumberEndsAtTheServersMessageAndTheRetryPrompt() throws Exception {
        TestGame game = TestGame.start();
        PurchaseCanvas canvas = game.canvas(176, 220);
        canvas.promptPurchase(0, 10);
        submit(game, canvas, "");
        // An empty number gets status 1001, with the retry and cancel labels.
        TestGame.loop(canvas, () -> TestGame.drawn(canvas).equals("> 手机号码不正确(1001)重新上传取消"));

        // A message longer than the screen offers the retry only once it is scrolled to its end.
        String sentence = "手机号码不正确，请检查后重新输入。";
        // new char[40] holds 40 NUL characters, so replacing each one gives the sentence 40 times
        // over.
        answerFirst("<?xml version=\"1.0\"?><R><STATUS>1001</STATUS><MESSAGE>"
                + base64(new String(new char[40]).replace("\0", sentence)) + "</MESSAGE></R>");
        PurchaseCanvas longer = game.canvas(176, 220);
        longer.promptPurchase(0, 10);
        submit(game, longer, "");
        TestGame.loop(longer, () -> TestGame.drawn(longer).startsWith("> " + sentence));
        String top = TestGame.drawn(longer);
        assertFalse(top, top.contains("重新上传"));
        // At the top, key -6 changes nothing, because no retry is offered yet.
        PurchaseCanvasTest.press(longer, -6);
        assertEquals(top, TestGame.drawn(longer));
        // Key -2 is held until the end of the message, with the retry, scrolls into view.
        longer.keyPressed(-2);
        TestGame.loop(longer, () -> TestGame.drawn(longer).endsWith("(1001)重新上传取消"));
        longer.keyReleased(-2);
        // Now -6 retries, which brings back the phone number form.
        PurchaseCanvasTest.press(longer, -6);
        TestGame.loop(null, () -> game.display.getCurrent() instanceof Form
                && ((Form) game.display.getCurrent()).getTitle().equals("请输入手机号"));
    }

    @Test
    public void captchaOrUploadFailuresAreReported() throws Exception {
        // A captcha that is not an image gives a decoding error and the retry offer.
        answerFirst("<?xml version=\"1.0\"?><R><STATUS>0</STATUS><KEY>k</KEY><CAPTCHA>" + base64("no picture")
                + "</CAPTCHA></R>");
        TestGame game = TestGame.start();
        PurchaseCanvas canvas = game.canvas(176, 220);
        canvas.promptPurchase(0, 10);
        submit(game, canvas, "1300000005");
        TestGame.loop(canvas, () -> TestGame.drawn(canvas).equals("> 验证码图形解码错误重新上传取消"));

        // A lost connection keeps its message, for the captcha and for the upload.
        loseConnection(0, "");
        PurchaseCanvas captcha = game.canvas(176, 220);
        captcha.promptPurchase(0, 10);
        submit(game, captcha, "1300000005");
        TestGame.loop(captcha, () -> TestGame.drawn(captcha).equals("> 连接失败重新上传取消"));
        // This time the cut request is number 1, the upload that follows the captcha.
        loseConnection(1, "");
        PurchaseCanvas upload = upload("1300000006", 10);
        TestGame.loop(upload, () -> TestGame.drawn(upload).equals("> 连接失败重新上传取消"));
    }
}
