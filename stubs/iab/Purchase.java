// Stand-in for the in-app billing helper's purchase record: one owned product.
package iab;

/**
 * Carries no signature or original JSON, unlike a Play purchase record.
 */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final long purchaseTime;
    private final String token;

    public Purchase(String sku, String orderId, long purchaseTime, String token) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase " + sku + " " + orderId + " at " + purchaseTime;
    }
}
