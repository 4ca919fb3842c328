// Stand-in for Google Play in-app billing: setup works, the store lists three products with their
// prices, nothing is owned and every purchase flow ends unpaid; only a test's own call adds a purchase.
package iab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.ProductDetails;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingHelper {
    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /** The store's listing: product id, whether it is a subscription, price in won. */
    private static final Map<String, ProductDetails> listing = new HashMap<>();
    /** The purchases that the store account owns. */
    private static final Map<String, Purchase> owned = new HashMap<>();

    static {
        list("six_month_one_time_production", false, 5900);
        list("one_year_one_time_production", false, 9900);
        list("six_month_subscription", true, 4900);
    }

    private static void list(String sku, boolean subscription, long won) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.KOREA);
        format.setCurrency(Currency.getInstance("KRW"));
        listing.put(sku, new ProductDetails(subscription, won * 1000000, "KRW", format.format(won)));
    }

    /** For tests only: the store account now owns this product, bought at purchaseTime. */
    public static Purchase addPurchase(String sku, long purchaseTime) {
        Purchase purchase = new Purchase(sku, "order-" + sku, purchaseTime, "token-" + sku);
        // Owned purchases exist only in this static map and vanish when the process ends, unlike
        // Play, which keeps them on the account.
        owned.put(sku, purchase);
        return purchase;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean asyncInProgress;

    public BillingHelper(Context context, String base64PublicKey) {
        // The stand-in's purchases carry no signatures, so the key is not used.
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final SetupListener listener) {
        setupDone = true;
        handler.post(() -> listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful.")));
    }

    public void queryInventoryAsync(List<String> skus, final InventoryListener listener) {
        asyncInProgress = true;
        final Inventory inventory = new Inventory();
        for (String sku : skus) {
            if (listing.containsKey(sku)) inventory.details.put(sku, listing.get(sku));
            if (owned.containsKey(sku)) inventory.purchases.put(sku, owned.get(sku));
        }
        handler.post(() -> {
            asyncInProgress = false;
            listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful."), inventory);
        });
    }

    public void launchPurchaseFlow(Activity activity, ProductDetails product, int requestCode,
                                   PurchaseListener listener, String payload) {
        launchSubscriptionPurchaseFlow(activity, product, "inapp", requestCode, listener, payload);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, ProductDetails product, String itemType,
                                               int requestCode, final PurchaseListener listener, String payload) {
        handler.post(() -> listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELED, "User canceled."), null));
    }

    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        // Consuming always reports success, even for a product that is not owned, where Play would
        // answer with an error.
        owned.remove(purchase.getSku());
        handler.post(() -> listener.onConsumeFinished(purchase, new BillingResult(BillingResult.OK, "Successful consume of sku " + purchase.getSku())));
    }

    public void recordToken(String token) {
    }

    public boolean isSubscriptionSupported() {
        // Fixed to true here, while Play reports whether the device's store supports
        // subscriptions.
        return true;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    public void dispose() {
        setupDone = false;
    }
}
