/*
 * Decides when to show a prompt. onResume counts calls and, after more than 10 of them and more
 * than 10 seconds since the last cycle, asks the VersionTracker to show its prompt.
 * startPromptCycle resets that counter and timestamp, starts a background config refresh, works
 * out whether an update exists, and syncs the remembered subscription state with
 * SubscriptionManager. The application context must implement PromptHost, which supplies the
 * tracker, the manager and the trial state.
 */
package keyboard.prompt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.TimeUnit;

import d2.ConfigStore;

public class InputPromptController {

    private static final long promptIntervalMillis = TimeUnit.SECONDS.toMillis(10);
    private final Context appContext;
    private final PromptHost host;
    private final SharedPreferences prefs;
    private final SubscriptionManager subscriptionManager;
    private final VersionTracker versionTracker;
    private final TrialStatusSource appState;
    private final InputMethodManager inputMethodManager;
    private final InputMethodHelper helper;
    private final InputMethodHelper.WindowTokenProvider tokenProvider;
    /**
     * Zero when the package lookup fails, which keeps updateAvailable false in startPromptCycle.
     */
    private final int versionCode;
    private long lastShownTime;
    private int launchCount;
    private boolean promptPending;
    private boolean checked;
    private boolean updateAvailable;
    private boolean debugMode;
    private boolean subscriptionRefreshed;
    private boolean lapsedSubscription;

    public InputPromptController(Context context, InputMethodHelper helper,
                                    InputMethodManager imm, SharedPreferences prefs,
                                    InputMethodHelper.WindowTokenProvider tokenProvider) {
        this.appContext = context.getApplicationContext();
        // This cast throws ClassCastException unless the Application class implements PromptHost.
        this.host = (PromptHost) context.getApplicationContext();
        this.prefs = prefs;
        this.inputMethodManager = imm;
        this.helper = helper;
        this.subscriptionManager = host.getSubscriptionManager();
        this.tokenProvider = tokenProvider;
        this.versionTracker = host.getVersionTracker();
        this.appState = host.getAppState();

        int vc = 0;
        try {
            vc = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.versionCode = vc;
    }


    public void onAttach(Context context) {
    }


    public void onResume() {
        promptPending = false;
        this.launchCount++;
        // Each call counts one key press. A prompt needs launchCount above 10 and more than
        // promptIntervalMillis (10 s) since startPromptCycle last ran.
        if (this.launchCount > 10) {
            // Before any cycle lastShownTime is 0, so the difference is the full epoch time and
            // only the count gates the first prompt.
            long timeSinceLastPrompt = System.currentTimeMillis() - lastShownTime;
            if (timeSinceLastPrompt > promptIntervalMillis) {
                versionTracker.showPromptIfDue();
            }
        }
    }

    public void startPromptCycle(boolean update) {
        // Runs ConfigStore.refresh off the main thread; the fields below are set without waiting
        // for it to finish.
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                ConfigStore.refresh(appContext);
                return null;
            }
        }.execute();

        this.lastShownTime = System.currentTimeMillis();
        this.launchCount = 0;
        promptPending = true;

        InputMethodHelper.showDebugToast("디버그 모드", appContext);

        if (versionTracker.shouldCheckVersion() && versionCode > 0) {
            // For example, installed 41 and latest 42 gives true; an equal or newer installed
            // version gives false.
            updateAvailable = versionCode < versionTracker.getLatestVersionCode();
        } else {
            updateAvailable = false;
        }
        checked = false;

        debugMode = host.isDebugMode();

        try {
            // The subscription block runs only while the manager reports it is not ready.
            if (!subscriptionManager.isReady()) {
                if (subscriptionManager.getSubscriptionStatus() == 3) {
                    // For status 3, a stored true with no current subscription marks the
                    // subscription lapsed. Nothing in this class clears that flag, and once it is
                    // set the stored preference is no longer rewritten.
                    boolean wasSubscribed = prefs.getBoolean("pref_was_subscribed", false);
                    if (wasSubscribed && !subscriptionManager.isSubscribed()) {
                        lapsedSubscription = true;
                    }
                    if (!lapsedSubscription) {
                        if (wasSubscribed != subscriptionManager.isSubscribed()) {
                            prefs.edit().putBoolean("pref_was_subscribed", subscriptionManager.isSubscribed()).apply();
                        }
                    }
                }
                // Registered before refreshSubscription so the flag can be set when the manager
                // runs the callback.
                subscriptionManager.postCallback(new Runnable() {
                    @Override
                    public void run() {
                        subscriptionRefreshed = true;
                    }
                });
                subscriptionManager.refreshSubscription();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /**
     * Day counts in descending order, from 29 to 0.
     */
    private static final int[] reminderDays = new int[]{29, 7, 5, 3, 2, 1, 0};
}
