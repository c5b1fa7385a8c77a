// Stand-in for the game's score server and the operator's WAP gateway in front of it. The client
// sends its requests to the gateway's address; the JVM's proxy setting
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) brings them here instead. It answers the
// three request types of the score servlet: TYPE=1 a captcha, TYPE=2 a score upload, TYPE=3 the
// best scores, keeping everything in memory. Start: java ScoreServer PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ScoreServer implements HttpHandler {

    static final String PATH = "/GameScore/servlet/GameScoreServlet";
    // Segments a to g of a seven-segment digit, each as x, y, width, height in a 10 x 18 cell.
    private static final int[][] SEGMENTS = {{2, 0, 6, 2}, {8, 2, 2, 6}, {8, 10, 2, 6}, {2, 16, 6, 2},
            {0, 10, 2, 6}, {0, 2, 2, 6}, {2, 8, 6, 2}};
    private static final String[] DIGITS = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg",
            "abc", "abcdefg", "abcdfg"};

    final HttpServer server;
    // MSISDN -> {captcha code, key}
    final Map<String, String[]> captchas = new HashMap<>();
    // SERVICEID -> (MSISDN -> best score)
    final Map<String, Map<String, Integer>> scores = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ScoreServer(Integer.parseInt(args[0]));
        System.out.println("score server stand-in on 127.0.0.1:" + args[0]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        synchronized (this) {
            body = answer(query);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
                + body.substring(body.indexOf("<STATUS>") + 8, body.indexOf("</STATUS>")));
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RESPONSE>" + body + "</RESPONSE>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(Map<String, String> query) throws IOException {
        String type = query.getOrDefault("TYPE", "");
        String serviceId = query.getOrDefault("SERVICEID", "");
        String msisdn = query.getOrDefault("MSISDN", "");
        if (type.equals("3")) {
            return top(serviceId, query.getOrDefault("TOP", "10"));
        }
        if (!type.equals("1") && !type.equals("2")) {
            return error(1000, "请求类型错误");
        }
        if (!msisdn.matches("[0-9]+")) {
            return error(1001, "手机号码不正确");
        }
        if (type.equals("1")) {
            String code = String.format("%04d", random.nextInt(10000));
            String key = Long.toHexString(random.nextLong());
            captchas.put(msisdn, new String[] {code, key});
            return "<STATUS>0</STATUS><KEY>" + key + "</KEY><CAPTCHA>"
                    + Base64.getEncoder().encodeToString(drawCode(code)) + "</CAPTCHA>";
        }
        String[] captcha = captchas.remove(msisdn);
        String score = query.getOrDefault("SCORE", "");
        if (captcha == null) {
            return error(1002, "请先获取验证码");
        }
        if (!captcha[0].equals(query.get("USERCAPTCHA"))) {
            return error(1003, "验证码错误");
        }
        if (!md5(msisdn + serviceId + score + captcha[0] + captcha[1]).equals(query.get("MD5"))) {
            return error(1004, "校验码错误");
        }
        if (!score.matches("[0-9]{1,9}")) {
            return error(1005, "积分不正确");
        }
        Map<String, Integer> best = scores.computeIfAbsent(serviceId, k -> new HashMap<>());
        Integer old = best.get(msisdn);
        if (old != null && old >= Integer.parseInt(score)) {
            return error(1021, "您的最好成绩是" + old + "，本次成绩没有超过它");
        }
        best.put(msisdn, Integer.parseInt(score));
        return "<STATUS>0</STATUS>";
    }

    private String top(String serviceId, String count) {
        List<Map.Entry<String, Integer>> entries =
                new ArrayList<>(scores.getOrDefault(serviceId, new HashMap<>()).entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder body = new StringBuilder("<STATUS>0</STATUS>");
        int limit = count.matches("[0-9]{1,4}") ? Integer.parseInt(count) : 10;
        for (int i = 0; i < entries.size() && i < limit; i++) {
            body.append("<PLAYER ORDER=\"").append(i + 1).append("\" MOBILETELE=\"").append(entries.get(i).getKey())
                    .append("\" SCORE=\"").append(entries.get(i).getValue()).append("\"/>");
        }
        return body.toString();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(int status, String message) {
        return "<STATUS>" + status + "</STATUS><MESSAGE>"
                + Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8)) + "</MESSAGE>";
    }

    // Draws the code in seven-segment digits, dark on light, and encodes it as a PNG.
    private static byte[] drawCode(String code) throws IOException {
        BufferedImage image = new BufferedImage(code.length() * 14 + 6, 26, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, 0xF0F0E0);
            }
        }
        for (int i = 0; i < code.length(); i++) {
            for (char segment : DIGITS[code.charAt(i) - '0'].toCharArray()) {
                int[] r = SEGMENTS[segment - 'a'];
                for (int y = r[1]; y < r[1] + r[3]; y++) {
                    for (int x = r[0]; x < r[0] + r[2]; x++) {
                        image.setRGB(4 + i * 14 + x, 4 + y, 0x203060);
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }
}
