/*
 * Client for a remote score service. It requests captchas, submits scores and fetches the top-ten
 * table, each by starting a worker thread (CaptchaTask, ScoreSubmitTask, TopScoreTask) that calls
 * back into connect and the static accessors. Each public request method sets requesting to true
 * and succeeded to false before starting its thread; the thread stores results and sets succeeded,
 * and requesting is cleared when the work ends. A UI therefore polls isRequesting, then reads
 * isSucceeded, getLastError, getCaptchaImage or getRankRow. connect, readBody and extractTag share
 * the connection, response and status fields, which hold one request at a time.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScoreClient {

    /**
     * Number of rank slots per row; TopScoreTask maps ORDER 1 to 10 into these slots in reverse.
     */
    private final byte topCount = 10;
    private final String serviceIdKey = "serviceId";
    private final String servletUrl = "http://10.0.0.172:80/GameScore/servlet/GameScoreServlet?";
    /**
     * Sent as the X-Online-Host header on gateway requests in connect.
     */
    private final String hostName = "gmu.g188.net";
    /**
     * User-facing error texts; connect and readBody store one only when lastError is still null,
     * so the first failure is kept until a successful read resets it.
     */
    private final String error408Message = "\u9519\u8BEF:408";
    private final String unsupportedEncodingMessage = "\u4E0D\u652F\u6301\u7684\u7F16\u7801\u683C\u5F0F";
    private final String connectFailedMessage = "\u8FDE\u63A5\u5931\u8D25";
    private final String cancelledMessage = "\u7F51\u7EDC\u8FDE\u63A5\u5DF2\u53D6\u6D88";
    private final String connectFailedAltMessage = "\u8FDE\u63A5\u5931\u8D25";
    private final String connectFailedRetryMessage = "\u8FDE\u63A5\u5931\u8D25";
    private MIDlet midlet;
    private String serviceId;
    private String msisdn;
    private String captchaKey;
    private String captchaUrl;
    private Image captchaImage;
    private String score;
    private String userCaptcha;
    private String md5;
    /**
     * Public because the worker threads write it directly.
     */
    public String lastError;
    /**
     * playerList labels one rank row each; mobileNumbers and rankScores are indexed [row][slot]
     * with topCount slots and are allocated by initRankArrays.
     */
    private String[] playerList;
    private String[][] mobileNumbers;
    private int[][] rankScores;
    /**
     * requesting and succeeded are written by the worker threads and polled by callers.
     */
    private boolean requesting;
    private boolean succeeded;
    /**
     * connection, response and status describe the current request; each task nulls them when it
     * finishes.
     */
    private HttpConnection connection;
    private String response;
    private String status;

    public GameScoreClient(MIDlet midlet) {
        this.midlet = midlet;
        this.loadServiceId();
        this.lastError = null;
    }

    /**
     * msisdn is kept for the later submitScore URL and hash; the old key and URL are cleared so
     * values from an earlier captcha are not reused if this request fails.
     */
    public void requestCaptcha(String msisdn) {
        this.msisdn = msisdn;
        this.captchaKey = null;
        this.captchaUrl = null;
        this.succeeded = false;
        this.requesting = true;
        new CaptchaTask(this).start();
    }

    /**
     * Only the first call takes effect; later calls keep the existing arrays and their scores.
     * Each row gets topCount slots, so two labels give 2 by 10 arrays.
     */
    public void initRankArrays(String[] rowLabels, int rowLength, int length) {
        if (this.playerList != null) {
            return;
        }
        this.playerList = rowLabels;
        this.mobileNumbers = new String[this.playerList.length][topCount];
        this.rankScores = new int[this.playerList.length][topCount];
    }

    public Image getCaptchaImage() {
        return this.captchaImage;
    }

    /**
     * Needs a prior successful requestCaptcha, which supplies msisdn and captchaKey for the hash.
     */
    public void submitScore(int index, String captcha, int score) {
        this.userCaptcha = captcha;
        this.score = score + "";
        // getCaptchaImage returns null from here until a new captcha arrives.
        this.captchaImage = null;
        this.md5 = null;
        // The hash input is plain concatenation: msisdn "m", serviceId "s", score 50, captcha "ab"
        // and key "k" hash the text "ms50abk".
        this.md5 = CodecUtil.md5(this.msisdn + this.serviceId + score + captcha + this.captchaKey);
        this.succeeded = false;
        this.requesting = true;
        new ScoreSubmitTask(this).start();
    }

    /**
     * initRankArrays must have run first, because TopScoreTask writes into row 0 of the rank
     * arrays.
     */
    public void requestTopScores() {
        this.succeeded = false;
        this.requesting = true;
        new TopScoreTask(this).start();
    }

    public String getPlayer(int index) {
        if (this.playerList != null && index >= 0 && index < this.playerList.length) {
            return this.playerList[index];
        } else {
            return null;
        }
    }

    /**
     * Returns topCount*2 strings. Index 2i holds slot i's score as text, left null when the score
     * is not positive, and 2i+1 holds its mobile number. For example, slot 9 with score 500 and
     * number "x" fills [18]="500" and [19]="x". The result is null unless some slot has both a
     * positive score and a non-empty number.
     */
    public String[] getRankRow(int row) {
        if (this.playerList != null && row >= 0 && row < this.playerList.length) {
            String[] rowData = new String[topCount * 2];
            boolean emptyRow = true;
            for (int i = topCount - 1; i >= 0; --i) {
                if (this.rankScores[row][i] > 0) {
                    rowData[i << 1] = this.rankScores[row][i] + "";
                }
                rowData[(i << 1) + 1] = this.mobileNumbers[row][i];
                if (emptyRow && this.rankScores[row][i] > 0 &&
                        this.mobileNumbers[row][i] != null && !this.mobileNumbers[row][i].equals("")) {
                    emptyRow = false;
                }
            }
            if (emptyRow) {
                return null;
            }
            return rowData;
        } else {
            return null;
        }
    }

    public int getPlayerCount() {
        return this.playerList == null ? 0 : this.playerList.length;
    }

    public boolean isRequesting() {
        return this.requesting;
    }

    public String getLastError() {
        return this.lastError;
    }

    public boolean isSucceeded() {
        return this.succeeded;
    }

    /**
     * When the serviceId property is absent, error408Message is recorded unless another error is
     * already pending.
     */
    private void loadServiceId() {
        this.serviceId = PurchaseCanvas.getProperty(this.serviceIdKey);
        if (this.serviceId == null) {
            if (this.lastError == null) {
                this.lastError = this.error408Message;
            }
        }
    }

    private String readResponseBody() {
        return this.readBody(null);
    }

    /**
     * Reads the whole body one byte at a time, growing the array by one per byte, then closes the
     * connection whether or not the read worked. A null charset decodes with the platform default
     * encoding. On success lastError is reset to null, discarding earlier errors; on failure null
     * is returned.
     */
    private String readBody(String charset) {
        byte[] data = null;
        InputStream is = null;
        String result = null;
        if (this.connection == null) {
            if (this.lastError == null) {
                this.lastError = this.connectFailedMessage;
            }
            return null;
        }
        try {
            is = this.connection.openInputStream();
            if (is == null) {
                return null;
            }
            // The first byte seeds the array, so the loop below has an array to copy from.
            int ch = is.read();
            if (ch != -1) {
                data = new byte[1];
                data[0] = (byte) ch;
            }
            do {
                ch = is.read();
                if (ch != -1) {
                    byte[] newData = new byte[data.length + 1];
                    System.arraycopy(data, 0, newData, 0, data.length);
                    newData[data.length] = (byte) ch;
                    data = newData;
                    newData = null;
                }
            } while (ch != -1);
            is.close();
            is = null;
        } catch (Exception ex) {
            // A response cut off partway is no response.
            data = null;
            if (this.lastError == null) {
                this.lastError = this.connectFailedMessage;
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception closeEx) {
                }
                is = null;
            }
        }
        // Close failures are ignored; the body, if read, is still returned.
        try {
            this.connection.close();
        } catch (Exception ex) {
        }
        if (data == null) {
            if (this.lastError == null) {
                this.lastError = this.connectFailedMessage;
            }
            return null;
        }
        this.lastError = null;
        if (charset == null) {
            result = new String(data);
        } else {
            try {
                // An unsupported charset leaves result null and records
                // unsupportedEncodingMessage.
                result = new String(data, charset);
            } catch (Exception ex) {
                if (this.lastError == null) {
                    this.lastError = this.unsupportedEncodingMessage;
                }
            }
        }
        return result;
    }

    /**
     * Returns the trimmed text between the first <tag> and the first </tag> in source; for example
     * "<STATUS> 0 </STATUS>" with tag STATUS gives "0". Returns null if either argument or either
     * marker is missing. The end marker is searched from the start of source, and matching is
     * case-sensitive.
     */
    private String extractTag(String source, String tag) {
        int startPos = 0;
        int endPos = 0;
        String startTag = null;
        String endTag = null;
        if (source != null && tag != null) {
            startTag = "<" + tag + ">";
            startPos = source.indexOf(startTag);
            if (startPos < 0) {
                return null;
            }
            startPos += startTag.length();
            startTag = null;
            endTag = "</" + tag + ">";
            endPos = source.indexOf(endTag);
            endTag = null;
            if (endPos < 0) {
                return null;
            }
            return source.substring(startPos, endPos).trim();
        } else {
            return null;
        }
    }

    /**
     * Performs one logical request and leaves response and status set for the calling task. It
     * first goes through the gateway with X-Online-Host. If the reply has no STATUS, it either
     * follows a <go> URL or repeats the gateway request once, then re-reads STATUS, which may
     * still be null. Every failure path sets requesting to false and connection to null before
     * returning; the "1:", "2:" and "3:" prefixes mark which follow-up step failed.
     */
    private void connect(String url) {
        try {
            this.connection = null;
            // The third argument asks for timeout exceptions, so a stalled link ends in the catch
            // below.
            this.connection = (HttpConnection) Connector.open(url, Connector.WRITE | Connector.READ, true);
            this.connection.setRequestProperty("X-Online-Host", this.hostName);
            this.connection.setRequestMethod(HttpConnection.GET);
        } catch (Exception ex) {
            if (this.lastError == null) {
                this.lastError = this.cancelledMessage;
            }
            this.requesting = false;
            this.connection = null;
            return;
        }
        this.response = this.readResponseBody();
        if (this.response == null) {
            if (this.lastError == null) {
                this.lastError = this.connectFailedMessage;
            }
            this.requesting = false;
            this.connection = null;
            return;
        }

        this.status = this.extractTag(this.response, "STATUS");
        if (this.status == null) {
            //响应中没有STATUS而带有go地址时，直接打开该URL,不再走wap网关
            this.status = this.extractTag(this.response, "go");
            // status briefly holds the go URL here and is overwritten with the new STATUS once the
            // second reply is read.
            if (this.status != null) {
                try {
                    this.connection = null;
                    this.connection = (HttpConnection) Connector.open(this.status);
                    this.connection.setRequestMethod(HttpConnection.GET);
                } catch (Exception ex) {
                    if (this.lastError == null) {
                        this.lastError = this.cancelledMessage;
                    }
                    this.requesting = false;
                    this.connection = null;
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
                System.gc();
                this.response = null;
                this.response = this.readResponseBody();
                if (this.response == null) {
                    if (this.lastError == null) {
                        this.lastError = "1:" + this.connectFailedMessage;
                    }
                    this.requesting = false;
                    this.connection = null;
                    return;
                }
                this.status = null;
                this.status = this.extractTag(this.response, "STATUS");

            } else {
                // Without a go URL, the same gateway request is simply sent a second time.
                try {
                    this.connection = null;
                    this.connection = (HttpConnection) Connector.open(url, Connector.WRITE | Connector.READ, true);
                    this.connection.setRequestProperty("X-Online-Host", this.hostName);
                    this.connection.setRequestMethod(HttpConnection.GET);
                } catch (Exception ex) {
                    if (this.lastError == null) {
                         this.lastError = "2:" + this.cancelledMessage;
                    }
                    this.requesting = false;
                    this.connection = null;
                    return;
                }
                this.response = null;
                this.response = this.readResponseBody();
                if (this.response == null) {
                    if (this.lastError == null) {
                         this.lastError ="3:"+ this.connectFailedRetryMessage;
                    }
                    this.requesting = false;
                    this.connection = null;
                    return;
                }
                this.status = null;
                this.status = this.extractTag(this.response, "STATUS");
            }

        }
    }

    // 供请求线程访问内部状态
    static String getServiceId(GameScoreClient client) {
        return client.serviceId;
    }

    /**
     * Runs connect synchronously on the calling worker thread.
     */
    static void connectTo(GameScoreClient client, String url) {
        client.connect(url);
    }

    static String getStatus(GameScoreClient client) {
        return client.status;
    }

    static String getResponse(GameScoreClient client) {
        return client.response;
    }

    static String[][] getMobileNumbers(GameScoreClient client) {
        return client.mobileNumbers;
    }

    static int[][] getRankScores(GameScoreClient client) {
        return client.rankScores;
    }

    static boolean setSucceeded(GameScoreClient client, boolean succeeded) {
        client.succeeded = succeeded;
        return succeeded;
    }

    static String extractTagFrom(GameScoreClient client, String source, String tag) {
        return client.extractTag(source, tag);
    }

    /**
     * Nulling only drops the reference; readBody has already called close on connections opened by
     * connect.
     */
    static HttpConnection setConnection(GameScoreClient client, HttpConnection connection) {
        client.connection = connection;
        return connection;
    }

    static String setResponse(GameScoreClient client, String response) {
        client.response = response;
        return response;
    }

    static String setStatus(GameScoreClient client, String status) {
        client.status = status;
        return status;
    }

    static boolean setRequesting(GameScoreClient client, boolean requesting) {
        client.requesting = requesting;
        return requesting;
    }

    static String getMsisdn(GameScoreClient client) {
        return client.msisdn;
    }

    static String setCaptchaKey(GameScoreClient client, String captchaKey) {
        client.captchaKey = captchaKey;
        return captchaKey;
    }

    static String setCaptchaUrl(GameScoreClient client, String captchaUrl) {
        client.captchaUrl = captchaUrl;
        return captchaUrl;
    }

    static Image setCaptchaImage(GameScoreClient client, Image captchaImage) {
        client.captchaImage = captchaImage;
        return captchaImage;
    }

    static String getScore(GameScoreClient client) {
        return client.score;
    }

    static String getUserCaptcha(GameScoreClient client) {
        return client.userCaptcha;
    }

    static String getMd5(GameScoreClient client) {
        return client.md5;
    }

    static boolean hasSucceeded(GameScoreClient client) {
        return client.succeeded;
    }
}
