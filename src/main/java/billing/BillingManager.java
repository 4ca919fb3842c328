/*
 * Manages paid access through two one-time products and one subscription, all driven by a
 * BillingHelper. startSetup builds the helper, and a successful setup queries inventory. The
 * inventory listener stores product details, picks up owned purchases, computes expiry, sets state
 * to READY and hands this object to the store through init. The buy methods launch flows whose
 * results arrive in purchaseListener, and postCallback consumes an expired one-time purchase by
 * server time and posts a notification. The shared fields state, querying, consuming and the
 * purchase objects coordinate these asynchronous callbacks, and each callback stops early once
 * destroy has nulled billingHelper.
 */
package billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.galreVan.galreVanKeyboard_dinki.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import iab.BillingHelper;
import iab.BillingResult;
import iab.Inventory;
import iab.Purchase;

import selrobex.SystemUtils;
import selrobex.SelroBex;

import keyboard.prompt.SubscriptionManager;

import notification.Notifications;

public class BillingManager extends SubscriptionManager {
    /**
     * The year is 366 days, so HALF_YEAR_MILLIS is 183 days (15,811,200,000 ms), and
     * SUBSCRIPTION_MILLIS reuses the same year span for the one-year product.
     */
    public static final long ONE_YEAR_MILLIS = TimeUnit.DAYS.toMillis(366);
    public static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    public static final long HALF_YEAR_MILLIS = ONE_YEAR_MILLIS / 2;
    public static final long SUBSCRIPTION_MILLIS = ONE_YEAR_MILLIS;
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10002;
    // SKUs for our products
    static final String SKU_SIX_MONTH = "six_month_one_time_production";
    static final String SKU_ONE_YEAR = "one_year_one_time_production";
    static final String SKU_SUBSCRIPTION = "six_month_subscription";
    /**
     * Filled once by the static block in the order six-month, one-year, subscription, and passed
     * whole to every inventory query.
     */
    static final List<String> SKUS = new ArrayList<>();

    static {
        SKUS.add(SKU_SIX_MONTH);
        SKUS.add(SKU_ONE_YEAR);
        SKUS.add(SKU_SUBSCRIPTION);
    }

    private final Context appContext;
    private final SelroBex store;
    private final String userId;
    /**
     * The three product details stay null until an inventory query succeeds, so their getters
     * return null before then.
     */
    private ProductDetails sixMonthProduct;
    private ProductDetails oneYearProduct;
    private ProductDetails subscriptionProduct;
    private BillingListener listener;

    /**
     * Holds the one-year purchase if owned, otherwise the six-month one; the date getters,
     * hasPurchase() and expiry consumption all read it.
     */
    private Purchase oneTimePurchase;
    private Purchase subscriptionPurchase;
    /**
     * True when either a one-time or a subscription purchase is known; it gates the buy methods,
     * while the public hasPurchase() looks only at oneTimePurchase.
     */
    private boolean hasPurchase;
    /**
     * For the subscription product this is set equal to the purchase time rather than a later
     * moment.
     */
    private long expiryTime;
    private long purchaseTime;

    /**
     * Holds one of the State constants and starts at IDLE (0).
     */
    private int state = 0;
    /**
     * querying and consuming stop inventory queries and consumes from overlapping; the callbacks
     * and destroy clear them.
     */
    private boolean querying;
    boolean consuming;
    /**
     * When set, showMessage shows dialogs and isReady returns true, while postCallback does its
     * expiry check only when this is null.
     */
    private Activity activity;

    // The helper object
    BillingHelper billingHelper;

    public BillingManager(Context context, SelroBex store, String userId) {
        // Keeps the application context, not the caller's, for notifications and the helper.
        this.appContext = context.getApplicationContext();
        this.store = store;
        this.userId = userId;
    }

    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // Ignores a result that arrives after destroy has disposed the helper.
            if (billingHelper == null) return;
            querying = false;
            // Is it a failure?
            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                state = State.FAILED;
                if (listener != null) {
                    listener.onUpdated();
                }
                return;
            }

            sixMonthProduct = inventory.getSkuDetails(SKU_SIX_MONTH);
            oneYearProduct = inventory.getSkuDetails(SKU_ONE_YEAR);
            subscriptionProduct = inventory.getSkuDetails(SKU_SUBSCRIPTION);

            // The one-time products are always required, but the subscription details are required
            // only when the helper reports subscription support.
            if (sixMonthProduct == null || oneYearProduct == null || (isBillingReady() && subscriptionProduct == null)) {
                state = State.FAILED;
                if (listener != null) {
                    listener.onUpdated();
                }
                return;
            }

            // The one-year purchase is checked first, so if both one-time products are owned the
            // one-year one is kept and its expiry is used.
            oneTimePurchase = inventory.getPurchase(SKU_ONE_YEAR);
            if (oneTimePurchase == null) {
                oneTimePurchase = inventory.getPurchase(SKU_SIX_MONTH);
            }
            hasPurchase = oneTimePurchase != null;
            if (oneTimePurchase != null) {
                updateExpiry(oneTimePurchase);
            }

            // updateExpiry runs after the one-time call, so when a subscription is also owned its
            // purchase time overwrites expiryTime and purchaseTime.
            subscriptionPurchase = inventory.getPurchase(SKU_SUBSCRIPTION);
            hasPurchase = hasPurchase || subscriptionPurchase != null;
            if (subscriptionPurchase != null) {
                updateExpiry(subscriptionPurchase);
            }

            if (hasPurchase) {
                // Clears every notification this app has posted, including the expiry notification
                // from postCallback.
                cancelNotifications();
            }
            state = State.READY;
            if (listener != null) {
                listener.onUpdated();
            }
            // Reached only after a successful query, so the store is initialised again on every
            // successful refresh.
            store.init(BillingManager.this);
        }
    };

    // Callback for when a purchase is finished
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d("BillingManager", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) return;

            // A failed purchase only reports to the listener; no field changes.
            if (result.isFailure()) {
                if (listener != null) {
                    listener.onPurchaseResult(false, "구매 실패");
                }
                return;
            }

            Log.d("BillingManager", "Purchase successful.");

            // A product matching neither branch produces no listener call and changes no state.
            if (purchase.getSku().equals(SKU_SIX_MONTH) || purchase.getSku().equals(SKU_ONE_YEAR)) {
                showMessage("딩굴 키보드를 구매해 주셔서 감사드립니다!");
                oneTimePurchase = purchase;
                hasPurchase = true;
                billingHelper.recordToken(purchase.getOrderId());
                updateExpiry(purchase);
                if (listener != null) {
                    listener.onPurchaseResult(true, "구매 완료");
                    listener.onUpdated();
                }
            }

            if (purchase.getSku().equals(SKU_SUBSCRIPTION)) {
                showMessage("딩굴 키보드를 구매해 주셔서 감사드립니다!");
                subscriptionPurchase = purchase;
                hasPurchase = true;
                billingHelper.recordToken(purchase.getOrderId());
                updateExpiry(purchase);
                if (listener != null) {
                    listener.onPurchaseResult(true, "구매 완료");
                    listener.onUpdated();
                }
            }
        }
    };

    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            // Cleared before the disposed check so the flag cannot stay set after destroy.
            consuming = false;
            if (billingHelper == null) return;
            if (result.isSuccess()) {
                // On success the one-time purchase and its times are cleared, so the buy methods
                // accept a new purchase; on failure nothing changes and a later postCallback tries
                // again.
                oneTimePurchase = null;
                hasPurchase = false;
                expiryTime = 0;
                purchaseTime = 0;
                if (listener != null) {
                    listener.onUpdated();
                }
            }
        }
    };

    /**
     * Sets consuming before the asynchronous call, so postCallback and refreshSubscription stand
     * back until consumeListener runs.
     */
    private void consumePurchase() {
        if (consuming) {
            return;
        }
        if (oneTimePurchase == null) {
            logError("구매 내역 없음");
            return;
        }
        consuming = true;
        billingHelper.consumeAsync(oneTimePurchase, consumeListener);
    }

    /**
     * Example: a six-month purchase at time T expires at T + 15,811,200,000 ms (183 days), a
     * one-year purchase at T + 366 days, and a subscription at T itself; any other product leaves
     * both fields unchanged.
     */
    private void updateExpiry(Purchase purchase) {
        if (purchase.getSku().equals(SKU_SIX_MONTH)) {
            expiryTime = purchase.getPurchaseTime() + HALF_YEAR_MILLIS;
            purchaseTime = purchase.getPurchaseTime();
        } else if (purchase.getSku().equals(SKU_ONE_YEAR)) {
            expiryTime = purchase.getPurchaseTime() + SUBSCRIPTION_MILLIS;
            purchaseTime = purchase.getPurchaseTime();
        } else if (purchase.getSku().equals(SKU_SUBSCRIPTION)) {
            expiryTime = purchase.getPurchaseTime();
            purchaseTime = purchase.getPurchaseTime();
        }
    }

    /**
     * Produces a JSON object whose only key is "id", for example {"id":"u1"}; a null userId leaves
     * no "id" mapping, so the result is "{}".
     */
    private String buildPayload() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Builds a dialog that cannot be dismissed by back or an outside tap; its OK button only
     * dismisses it.
     */
    public static Dialog createExpiredDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("딩굴 키보드 이용권 만료");
        builder.setMessage("딩굴 키보드를 사용해 주셔서 감사합니다.\n사용하시던 이용권이 만료되었습니다.");
        builder.setCancelable(false);
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }

    /**
     * The four key fragment methods are used only by startSetup, which combines them into the
     * verification key.
     */
    private String keyFirst() {
        return "FEQAB0w9GikhqkgBNAjIBIIM";
    }

    private String keyMiddle() {
        return "AAOCAQ8AMIIBCgKCAQEAjUrlYtVRVjVYs97u8uN+9hWA/CbnKWRU8fh9Ki6vSQHsWGNZG3x6V88DMKx+7UOZN/4icx6AS3uiPMsdBkP/AZv3OSWCuVaJPMEi5KHm6WwH/ZeQHpILHRJSrl4Vn0i7mZhYnbUnqvaRWWJKrL1R17hMpmT4CgPaPLLFmgl3r3V1imXemLwAiSdIFfHQ+f23UKXLfD9YgfeiIeaXq+WuFe1yL9WvhRZy596";
    }

    private String keySecond() {
        return "9V7YsUogPTSHSISX0pbPWzBE5aA1SMqj2G0zv2/Vvqi4sQd1KHovLUdV87IGKlNMyoI06NuYkf3L6erc9Kr9QozCpMw/F7";
    }

    private String keyLast() {
        return "BAQADIwIqFBNYxRBf8Ju3Fk+P8fYGNBr";
    }

    /**
     * Besides logging at error level, shows the message as a dialog when an activity is attached.
     */
    void logError(String message) {
        Log.e("BillingManager", "**** Billing Error: " + message);
        showMessage("오류: " + message);
    }

    public ProductDetails getSixMonthProduct() {
        return sixMonthProduct;
    }

    public ProductDetails getOneYearProduct() {
        return oneYearProduct;
    }

    /**
     * Prefers the one-time purchase token over the subscription token, and returns null when
     * neither is held.
     */
    public String getPurchaseToken() {
        if (oneTimePurchase != null) {
            return oneTimePurchase.getToken();
        }
        if (subscriptionPurchase != null) {
            return subscriptionPurchase.getToken();
        }
        return null;
    }

    /**
     * Both date getters use the default locale's date format and test only oneTimePurchase, so a
     * subscription-only owner gets the no-history text.
     */
    public String getPurchaseDate() {
        if (oneTimePurchase == null) {
            return "결제 내역 없음";
        }
        DateFormat df = DateFormat.getDateInstance();
        return df.format(new Date(oneTimePurchase.getPurchaseTime()));
    }

    public String getExpiryDate() {
        if (oneTimePurchase == null) {
            return "결제 내역 없음";
        }
        DateFormat df = DateFormat.getDateInstance();
        return df.format(new Date(expiryTime));
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public ProductDetails getSubscriptionProduct() {
        return subscriptionProduct;
    }

    /**
     * Reports only the one-time purchase, unlike the hasPurchase field, which also counts a
     * subscription.
     */
    public boolean hasPurchase() {
        return oneTimePurchase != null;
    }

    /**
     * Returns true once the flow is launched, not once it completes; the result arrives later in
     * purchaseListener. The activity parameter is used for the flow and does not change the
     * activity field.
     */
    public boolean buySixMonth(Activity activity) {
        if (hasPurchase) {
            logError("이미 구매 중입니다.");
            return false;
        }

        if (state == BillingManager.State.READY) {
            billingHelper.launchPurchaseFlow(activity, sixMonthProduct, RC_REQUEST, purchaseListener, buildPayload());
        } else {
            Log.e("BillingManager", "Purchase can be possible after all data is retreived.");
            return false;
        }

        return true;
    }

    public boolean buyOneYear(Activity activity) {
        if (hasPurchase) {
            logError("이미 구매 중입니다.");
            return false;
        }

        if (state == BillingManager.State.READY) {
            billingHelper.launchPurchaseFlow(activity, oneYearProduct, RC_REQUEST, purchaseListener, buildPayload());
        } else {
            Log.e("BillingManager", "Purchase can be possible after all data is retreived.");
            return false;
        }

        return true;
    }

    /**
     * Checks subscription support first and then existing purchases; unlike the one-time buys it
     * does not check state, and it launches with the "subs" item type.
     */
    public boolean subscribe(Activity activity) {
        if (!billingHelper.isSubscriptionSupported()) {
            logError("Subscriptions not supported on your device yet. Sorry!");
            return false;
        }
        if (hasPurchase) {
            logError("이미 구매 중입니다.");
            return false;
        }

        billingHelper.launchSubscriptionPurchaseFlow(activity, subscriptionProduct, "subs",
                RC_REQUEST, purchaseListener, buildPayload());

        return true;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    /**
     * An existing helper is torn down through destroy, which also clears the listener, so
     * setListener has to be called after startSetup.
     */
    public void startSetup() {
        if (billingHelper != null) {
            destroy();
        }
        state = State.PENDING;
        hasPurchase = false;

        // Create the helper, passing it our context and the public key to verify signatures with
        final String base64Key = new StringBuilder(keyFirst())
                .reverse().toString() + keyMiddle() + new StringBuilder(keySecond()).substring(5).toString()
                + new StringBuilder(keyLast()).reverse().toString();

        // The key is the first fragment reversed, then the middle fragment, then the second
        // fragment with its first five characters dropped, then the last fragment reversed.
        billingHelper = new BillingHelper(appContext, base64Key);
        billingHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous.
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d("BillingManager", "Setup finished.");

                // Ignores a result that arrives after destroy.
                if (billingHelper == null) return;

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    logError("Problem setting up in-app billing: " + result);
                    // Setup failure sets FAILED without calling the listener, unlike a failed
                    // inventory query.
                    state = State.FAILED;
                    return;
                }

                // Set before the asynchronous query so refreshSubscription does not start a second
                // one.
                querying = true;
                billingHelper.queryInventoryAsync(SKUS, inventoryListener);
            }
        });
    }

    /**
     * Returns to IDLE and clears the helper, listener, flags, one-time purchase and times;
     * subscriptionPurchase and the product details keep their values.
     */
    public void destroy() {
        state = State.IDLE;
        Log.d("BillingManager", "Destroying helper.");
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }

        consuming = false;
        listener = null;
        querying = false;
        oneTimePurchase = null;
        hasPurchase = false;
        expiryTime = 0;
        purchaseTime = 0;
    }

    /**
     * True only when a helper exists and it reports subscription support.
     */
    public boolean isBillingReady() {
        if (billingHelper == null) {
            return false;
        }
        return billingHelper.isSubscriptionSupported();
    }

    @Override
    public void postCallback(Runnable callback) {
        // Acts only when READY, no activity is attached, no consume or query is running and a
        // one-time purchase is held; the store's shouldCheckVersion is a further gate.
        if (state == State.READY && activity == null && !consuming && !querying && oneTimePurchase != null) {
            if (!store.shouldCheckVersion()) {
                return;
            }

            // Stays 0 for any product other than the two one-time products, which ends the check.
            long expire = 0;
            if (oneTimePurchase.getSku().equals(SKU_SIX_MONTH)) {
                expire = oneTimePurchase.getPurchaseTime() + HALF_YEAR_MILLIS;
            } else if (oneTimePurchase.getSku().equals(SKU_ONE_YEAR)) {
                expire = oneTimePurchase.getPurchaseTime() + SUBSCRIPTION_MILLIS;
            }
            if (expire == 0) {
                return;
            }
            // Compared against the store's server time rather than the device clock. Example: a
            // six-month purchase at T seen at server time T + 184 days gives expire < server time,
            // so it is consumed.
            if (expire < store.getServerTime()) {
                // The consume is asynchronous, so the callback runs without waiting for its
                // result.
                consumePurchase();
                if (callback != null) {
                    callback.run();
                }

                Notifications.Builder builder = new Notifications.Builder(appContext)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("딩굴 키보드")
                        .setAutoCancel(true);

                builder.setContentText("딩굴 키보드 이용권이 만료되었습니다.");

                // Tapping the notification opens the billing intent; FLAG_UPDATE_CURRENT refreshes
                // any existing PendingIntent with request code 0.
                builder.setContentIntent(PendingIntent.getActivity(appContext, 0,
                        SystemUtils.billingIntent(appContext, false),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                // The notification uses the fixed id 1, so a repeated expiry replaces the earlier
                // notification.
                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

                // Builds the notification and issues it.
                notificationManager.notify(1, builder.build());
            }
        }
    }

    @Override
    public int getSubscriptionStatus() {
        return state;
    }

    @Override
    public boolean isReady() {
        // Depends only on whether an activity is attached, not on billing state.
        return activity != null;
    }

    @Override
    public boolean isSubscribed() {
        // True whenever a subscription purchase is held, including one left over after destroy.
        return subscriptionPurchase != null;
    }

    @Override
    public void refreshSubscription() {
        // A READY state whose helper is not set up is reset through destroy, which leaves IDLE, so
        // the next branch restarts setup.
        if (state == State.READY && !billingHelper.isSetupDone()) {
            destroy();
        }

        // PENDING matches neither branch, so a refresh during setup does nothing.
        if (state == State.FAILED || state == State.IDLE) {
            startSetup();
        } else if (state == State.READY) {
            if (consuming) {
                return;
            }
            // Skips the refresh while this class or the helper already has asynchronous work
            // running.
            if (querying || billingHelper.isAsyncInProgress()) {
                return;
            }
            querying = true;
            billingHelper.queryInventoryAsync(SKUS, inventoryListener);
        }
    }

    /**
     * Does nothing without an attached activity, so messages raised from background use are
     * dropped.
     */
    void showMessage(String message) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
        bld.setMessage(message);
        bld.setNeutralButton("확인", null);
        bld.create().show();
    }

    public interface BillingListener {
        void onUpdated();

        void onPurchaseResult(boolean success, String message);
    }

    /**
     * PENDING covers the time from startSetup until the setup or inventory result arrives.
     */
    private static class State {
        static final int IDLE = 0;
        static final int PENDING = 1;
        static final int FAILED = 2;
        static final int READY = 3;
    }
}
