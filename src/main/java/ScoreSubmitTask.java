/**
 * Submits the pending score on a worker thread. It sends a TYPE=2 request carrying msisdn, score,
 * the user's captcha and the hash built by submitScore, then reads STATUS. "0" and "1021" both
 * mark the client succeeded. For any other status, and also for "1021", the MESSAGE tag is decoded
 * as UTF-8 into lastError, with the status appended in parentheses except for "1021". So status
 * "5" gives the message plus "(5)", while "1021" counts as success and shows the bare message.
 * Without a MESSAGE tag the raw response, if any, becomes lastError, and the raw response is also
 * used when decoding fails. Finally the request fields are nulled and requesting is cleared.
 */
class ScoreSubmitTask extends Thread
{
    private final GameScoreClient client;

    ScoreSubmitTask(GameScoreClient client)
    {
        this.client = client;
    }

    public void run()
    {
        String errorInfo = null;
        GameScoreClient.connectTo(this.client, 
                                  "http://10.0.0.172:80/GameScore/servlet/GameScoreServlet?" + 
                                  "SERVICEID=" + GameScoreClient.getServiceId(this.client) +
                                  "&MSISDN=" + GameScoreClient.getMsisdn(this.client) +
                                  "&SCORE=" + GameScoreClient.getScore(this.client) +
                                  "&USERCAPTCHA=" + GameScoreClient.getUserCaptcha(this.client) +
                                  "&MD5=" + GameScoreClient.getMd5(this.client) + "&TYPE=2");
        if ((GameScoreClient.getStatus(this.client) != null) &&
            ((GameScoreClient.getStatus(this.client).equals("0")) ||
             (GameScoreClient.getStatus(this.client).equals("1021"))))
        {
            GameScoreClient.setSucceeded(this.client, true);
        }
        if ((!GameScoreClient.hasSucceeded(this.client)) ||
            (GameScoreClient.getStatus(this.client).equals("1021")))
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
                    this.client.lastError =
                            new String(CodecUtil.decode(errorInfo.toCharArray()),
                                "UTF-8");
                    if (!GameScoreClient.getStatus(this.client).equals("1021"))
                    {
                        this.client.lastError += "(" + GameScoreClient.getStatus(this.client) + ")";
                    }
                }
                catch (Exception ex)
                {
                    this.client.lastError = GameScoreClient.getResponse(this.client);
                }
            }
        }
        GameScoreClient.setConnection(this.client, null);
        GameScoreClient.setResponse(this.client, null);
        GameScoreClient.setStatus(this.client, null);
        errorInfo = null;
        GameScoreClient.setRequesting(this.client, false);
    }

}
