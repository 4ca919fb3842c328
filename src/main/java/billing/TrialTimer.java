/*
 * Reports the trial state by reading the store's expiration time. start registers one listener on
 * the store: its onReady marks the timer connected and forwards the event, and its onUpdated is
 * forwarded as onFailed. getDaysLeft and isExpired throw IllegalStateException until connected and
 * compare against the device clock.
 */
package billing;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import selrobex.SelroBex;
import keyboard.prompt.TrialStatusSource;

public class TrialTimer implements TrialStatusSource {
    private static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    private final SelroBex store;
    private final Context appContext;
    private boolean connected;
    private TrialCallback listener;
    private boolean started;

    public TrialTimer(Context context, SelroBex store) {
        this.store = store;
        this.appContext = context;
    }

    /**
     * Integer division truncates toward zero: 36 hours left gives 1, 12 hours past expiry gives 0,
     * and anything more than a day past expiry is negative.
     */
    public int getDaysLeft() {
        if (!connected) {
            throw new IllegalStateException();
        }
        return (int) ((store.getExpirationTime() - System.currentTimeMillis()) / DAY_MILLIS);
    }

    public boolean isReady() {
        return connected;
    }

    public boolean isExpired() {
        if (!connected) {
            throw new IllegalStateException();
        }
        return store.getExpirationTime() < System.currentTimeMillis();
    }

    public void setListener(TrialCallback listener) {
        this.listener = listener;
    }

    /**
     * The started flag makes repeated calls register only one store listener; nothing unregisters
     * it, and connected is never reset to false.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        store.addListener(new SelroBex.TrialListener() {
            @Override
            public void onUpdated() {
                // The store's update event is passed on as a failure.
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onReady() {
                connected = true;
                if (listener != null) {
                    listener.onReady();
                }
            }
        });
    }

    public interface TrialCallback {
        void onFailed();

        void onReady();
    }
}
