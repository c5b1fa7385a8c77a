/*
 * Fetches a captcha on a worker thread. It sends a TYPE=1 request through the client's connect
 * logic. On STATUS "0" it stores the returned KEY, URL and decoded CAPTCHA image on the client and
 * marks it succeeded; otherwise it turns the reply into lastError. All state lives on the shared
 * GameScoreClient and is reached through its static accessors. requestCaptcha sets requesting
 * before starting this thread, and run clears it when the work ends.
 */
import javax.microedition.lcdui.Image;

class CaptchaTask extends Thread
{
    private final GameScoreClient client;

    CaptchaTask(GameScoreClient client)
    {
        this.client = client;
    }

    public void run()
    {
        byte captchaData[] = null;
        String errorInfo = null;
        // connect blocks until the reply, including any follow-up request, has been read, so
        // status and response are ready below.
        GameScoreClient.connectTo(
                this.client, "http://10.0.0.172:80/GameScore/servlet/GameScoreServlet?" + 
                "SERVICEID=" + GameScoreClient.getServiceId(this.client) +
                "&MSISDN=" + GameScoreClient.getMsisdn(this.client) +
                "&TYPE=1");

        // A missing STATUS counts as failure, as does any value other than "0".
        if ((GameScoreClient.getStatus(this.client) == null) ||
            (!GameScoreClient.getStatus(this.client).equals("0")))
        {
            errorInfo = GameScoreClient.extractTagFrom(
                    this.client, GameScoreClient.getResponse(this.client),
                    "MESSAGE");
            if (errorInfo == null)
            {
                if (GameScoreClient.getResponse(this.client) != null)
                {
                    this.client.lastError = GameScoreClient.getResponse(this.client);
                }
            }
            else
            {
                try
                {
                    // MESSAGE is decoded by CodecUtil.decode and read as UTF-8, with the status
                    // appended; status "7" gives the message followed by "(7)".
                    this.client.lastError =
                            new String(CodecUtil.decode(errorInfo.toCharArray()),
                                "UTF-8") + "(" + GameScoreClient.getStatus(this.client) + ")";
                }
                catch (Exception ex)
                {
                    // If the message bytes cannot be turned into text, the raw response is shown
                    // instead.
                    this.client.lastError = GameScoreClient.getResponse(this.client);
                }
            }
        }
        else
        {
            GameScoreClient.setCaptchaKey(
                    this.client, GameScoreClient.extractTagFrom(
                                 this.client, GameScoreClient.getResponse(this.client),
                                 "KEY"));
            GameScoreClient.setCaptchaUrl(this.client,
                                      GameScoreClient.extractTagFrom(this.client,
                    GameScoreClient.getResponse(this.client), "URL"));
            // CAPTCHA holds the image bytes in encoded form; decode yields the raw bytes that
            // Image.createImage parses below.
            captchaData =
                    CodecUtil.decode(
                    GameScoreClient.extractTagFrom(this.client,
                                       GameScoreClient.getResponse(this.client),
                                       "CAPTCHA").toCharArray());
            try
            {
                GameScoreClient.setCaptchaImage(
                        this.client,
                        Image.createImage(
                                captchaData, 0,
                                captchaData.length));
            }
            catch (IllegalArgumentException ex)
            {
                // Undecodable image data ends the task early with a fixed message, but requesting
                // is still cleared so the caller stops waiting.
                this.client.lastError = "\u9A8C\u8BC1\u7801\u56FE\u5F62\u89E3\u7801\u9519\u8BEF";
                GameScoreClient.setRequesting(this.client, false);
                GameScoreClient.setConnection(this.client, null);
                GameScoreClient.setStatus(this.client, null);
                return;
            }
            GameScoreClient.setSucceeded(this.client, true);
        }
        // Per-request fields are nulled so the next task starts from an empty connection, response
        // and status.
        GameScoreClient.setConnection(this.client, null);
        GameScoreClient.setResponse(this.client, null);
        GameScoreClient.setStatus(this.client, null);
        captchaData = null;
        errorInfo = null;
        GameScoreClient.setRequesting(this.client, false);
    }

}
