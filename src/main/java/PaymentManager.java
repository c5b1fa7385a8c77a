/*
 * Sends SMS purchases for numbered billing points, taking each point's text, number, command and
 * message count from PurchaseCanvas.getProperty. remaining tracks how many messages each point
 * still needs, and openPurchase refills a point that is finished. startPurchase records the index
 * and starts run on a new thread. run sends one text message and counts down on success. The
 * outcome is visible only through the static purchaseSucceeded and through busy, which
 * startPurchase sets and run clears, so the result has meaning once isBusy is false.
 */
import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class PaymentManager implements Runnable {

    private final String descriptionPrefix = "\u8BA1\u8D39\u70B9_\u63CF\u8FF0_";
    private final String numberPrefix = "\u8BA1\u8D39\u70B9_\u53F7\u7801_";
    private final String commandPrefix = "\u8BA1\u8D39\u70B9_\u6307\u4EE4_";
    private final String countPrefix = "\u8BA1\u8D39\u70B9_\u6761\u6570_";
    private final String smsScheme = "sms://";
    /**
     * Static, so the last attempt of any instance sets it; startPurchase and reset clear it.
     */
    public static boolean purchaseSucceeded = false;
    private MIDlet midlet;
    private int[] remaining;
    private boolean busy;
    private int sending;

    public PaymentManager(MIDlet midlet) {
        this.midlet = midlet;
        int count = 0;
        while (PurchaseCanvas.getProperty(this.descriptionPrefix + count) != "") {
            ++count;
        }
        // One slot per billing point counted above, each starting at that point's message count.
        this.remaining = new int[count];
        for (int i = 0; i < count; i++) {
            this.remaining[i] = this.getMessageCount(i);
        }
        this.reset();
    }

    private int getMessageCount(int index) {
        try {
            return Integer.parseInt(PurchaseCanvas.getProperty(this.countPrefix + index));
        } catch (NumberFormatException e) {
            // A count that does not parse as an integer means a single message.
            return 1;
        }
    }

    public boolean isBusy() {
        return this.busy;
    }

    // How many messages are still to be sent before billing point index is bought.
    public int getRemainingCount(int index) {
        return this.remaining[index];
    }

    public String getItemText(int index) {
        return PurchaseCanvas.getProperty(this.descriptionPrefix + index);
    }

    // A point already bought starts again from its full count when its purchase screen opens.
    public void openPurchase(int index) {
        if (this.remaining[index] <= 0) {
            this.remaining[index] = this.getMessageCount(index);
        }
    }

    // Sends one message for billing point index on a thread of its own.
    public void startPurchase(int index) {
        // run reads sending only once it starts, so a second startPurchase while isBusy is true
        // would change which point that thread sends for.
        this.sending = index;
        purchaseSucceeded = false;
        this.busy = true;
        new Thread(this).start();
    }

    public void run() {
        int index = this.sending;
        String address = this.smsScheme + PurchaseCanvas.getProperty(this.numberPrefix + index);
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE, address);
            message.setPayloadText(PurchaseCanvas.getProperty(this.commandPrefix + index));
            connection.send(message);
            // Only a completed send counts down; once a point reaches 0, openPurchase refills it.
            --this.remaining[index];
            purchaseSucceeded = true;
        } catch (Exception e) {
            // With no SMS network the connection is null or the send throws: not bought.
            purchaseSucceeded = false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            // This sits in finally, so busy drops after every attempt, whether the message was
            // sent, failed, or failed to close.
            this.busy = false;
        }
    }

    public void reset() {
        purchaseSucceeded = false;
        this.busy = false;
    }
}
