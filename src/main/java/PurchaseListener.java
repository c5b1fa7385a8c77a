public interface PurchaseListener {

    // Called when the purchase screen gives the game's screen back; true when the billing point
    // has been bought in full.
    void onPurchaseResult(boolean success);

}
