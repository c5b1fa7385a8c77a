/**
 * Fetches the top-ten table on a worker thread with a TYPE=3 request. On STATUS "0" it scans the
 * response text for PLAYER entries, writes each mobile number and score into row 0 of the client's
 * rank arrays, and marks the client succeeded. Any other status turns the MESSAGE tag, decoded as
 * UTF-8 with the status appended, or else the raw response, into lastError. The rank arrays must
 * already exist through initRankArrays.
 */
class TopScoreTask extends Thread
{
    private final GameScoreClient client;

    TopScoreTask(GameScoreClient client)
    {
        this.client = client;
    }

    public void run()
    {
        int posg = 0;
        int poso = 0;
        int gamePosIndex = 0;
        String errorInfo = null;
        GameScoreClient.connectTo(this.client, "http://10.0.0.172:80/GameScore/servlet/GameScoreServlet?" + "SERVICEID=" + 
                                  GameScoreClient.getServiceId(this.client) + "&TOP=10&TYPE=3");
        if ((GameScoreClient.getStatus(this.client) == null) || (!GameScoreClient.getStatus(this.client).equals(
                "0")))
        {
            // A null response means connect failed and has already recorded the error and cleared
            // requesting, so the task just ends.
            if (GameScoreClient.getResponse(this.client) == null)
            {
                return;
            }
            else
            {
                errorInfo = GameScoreClient.extractTagFrom(this.client, 
                                                       GameScoreClient.getResponse(this.client), "MESSAGE");
                if (errorInfo == null)
                {
                    this.client.lastError = GameScoreClient.getResponse(this.client);
                }
                else
                {
                    try
                    {
                        this.client.lastError = new String(CodecUtil.decode(
                                errorInfo.toCharArray()), 
                                "UTF-8") + "(" + GameScoreClient.getStatus(this.client) + ")";
                    }
                    catch (Exception ex)
                    {
                        this.client.lastError = GameScoreClient.getResponse(this.client);
                    }
                }
            }
        }
        else
        {
            // 依次解析每个PLAYER的名次、手机号和分数
            while (posg >= 0)
            {
                // posg and poso leapfrog through the text, each search starting where the previous
                // one ended, so each player's attributes are read in the order ORDER, MOBILETELE,
                // SCORE.
                posg = GameScoreClient.getResponse(this.client).indexOf("PLAYER ORDER=\"", poso);
                if (posg < 0)
                {
                    break;
                }
                posg += "PLAYER ORDER=\"".length();
                poso = GameScoreClient.getResponse(this.client).indexOf("\"", posg);
                try
                {
                    // ORDER maps to a slot in reverse: ORDER 1 goes to slot 9 and ORDER 10 to slot
                    // 0, so getRankRow's last pair holds first place. A non-numeric ORDER keeps
                    // the previous slot index.
                    gamePosIndex = 10 - Integer.parseInt(
                            GameScoreClient.getResponse(this.client).substring(posg, poso));
                }
                catch (NumberFormatException ex)
                {
                }
                poso = GameScoreClient.getResponse(this.client).indexOf("MOBILETELE=\"", poso);
                if (poso < 0)
                {
                    break;
                }
                poso += "MOBILETELE=\"".length();
                posg = GameScoreClient.getResponse(this.client).indexOf("\"", poso);
                // Slots outside 0 to 9, such as those from ORDER 0 or 11, are skipped rather than
                // written.
                if (gamePosIndex >= 0 && gamePosIndex < GameScoreClient.getMobileNumbers(this.client)[0].length)
                {
                    GameScoreClient.getMobileNumbers(this.client)[0][gamePosIndex] = 
                            GameScoreClient.getResponse(this.client).substring(poso, posg);
                }
                posg = GameScoreClient.getResponse(this.client).indexOf(
                        "SCORE=\"", posg);
                if (posg < 0)
                {
                    break;
                }
                posg += "SCORE=\"".length();
                poso = GameScoreClient.getResponse(this.client).indexOf("\"", posg);
                try
                {
                    // A non-numeric score leaves that slot's old score unchanged.
                    if (gamePosIndex >= 0 && gamePosIndex < GameScoreClient.getRankScores(this.client)[0].length)
                    {
                        GameScoreClient.getRankScores(this.client)[0][gamePosIndex] = 
                                Integer.parseInt(GameScoreClient.getResponse(this.client).substring(posg, poso));
                    }
                }
                catch (NumberFormatException ex)
                {
                }
            }
            // Success is set even when no PLAYER entry was found.
            GameScoreClient.setSucceeded(this.client, true);
        }
        // requesting is cleared last, after the table and flags are written.
        GameScoreClient.setConnection(this.client, null);
        GameScoreClient.setResponse(this.client, null);
        GameScoreClient.setStatus(this.client, null);
        errorInfo = null;
        GameScoreClient.setRequesting(this.client, false);
    }

}
