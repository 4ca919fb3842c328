/*
 * Holds the app-wide objects that the activities share and creates them once, on the first refresh
 * call. The order is fixed: the device ID feeds SelroBex, which billing, the trial timer and the
 * purchase gate all take. A background task then records whether the signing certificate matches
 * either of two stored digests, and that result is what isDebugMode returns. Until refresh runs,
 * most getters return null.
 */
package com.galreVan.galreVanKeyboard_dinki;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Base64;

import com.galreVan.galreVanKeyboard_dinki.typing.HighScoreStore;

import java.security.MessageDigest;
import java.util.Arrays;

import app.guide.FacebookManager;
import app.guide.PurchaseGate;
import app.guide.ResourceManager;

import billing.BillingManager;
import billing.TrialTimer;

import base.BaseApplication;

import keyboard.prompt.PromptHost;

import selrobex.DebugFlags;
import selrobex.SelroBex;

public class GaltarixApplication extends BaseApplication implements PromptHost{
    private TypingSpeedTracker licenseEventListener;
    private SelroBex licenseManager;
    private BillingManager billingManager;
    private TrialTimer trialManager;
    private HighScoreStore highScoreStore;
    private ResourceManager resourceManager;
    private boolean initialized;
    private FacebookManager analytics;
    private String androidId;
    /**
     * Starts true and is overwritten only when the background check finishes, so isDebugMode
     * reports true until then.
     */
    private boolean signatureValid = true;
    private PurchaseGate studentVerifier;

    /**
     * Hashes each signing certificate with SHA and returns true on the first hash that equals
     * either stored digest. A match on the second digest clears the debug flag and a match on the
     * first sets it. Any exception, or no match at all, returns false and leaves the flag
     * unchanged.
     */
    public static boolean checkSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature: packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                // Compare the signature
                byte[] digestBytes = md.digest();
                if(Arrays.equals(digestBytes, getFirstDigest()) || Arrays.equals(digestBytes, getSecondDigest())) {
                    if(Arrays.equals(digestBytes, getSecondDigest())){
                        DebugFlags.debugBuild = false;
                    } else {
                        DebugFlags.debugBuild = true;
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static byte[] getFirstDigest(){
        return Base64.decode("afk0mUd3edWIsweWWJF5/iVRH/c=",Base64.DEFAULT);
    }

    public static byte[] getSecondDigest(){
        return Base64.decode("6qvp7SasFsnZMi5lpHq3If125NM=",Base64.DEFAULT);
    }

    @Override
    public void refresh() {
        // The initialized flag makes later calls return at once, so activities can call this on
        // every create without rebuilding anything.
        if (initialized) {
            return;
		}
		initialized = true;
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        licenseEventListener = new TypingSpeedTracker(this);
        licenseManager = new SelroBex(this, androidId, licenseEventListener);
        billingManager = new BillingManager(this, licenseManager, androidId);
        // Billing setup and the trial timer start here, before any activity reads their state.
        billingManager.startSetup();
        trialManager = new TrialTimer(this,licenseManager);
        trialManager.start();
        // verify the signing certificate off the main thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                signatureValid = checkSignature(GaltarixApplication.this);
                return null;
            }
        }.execute();

        initAnalytics();

        studentVerifier =  new PurchaseGate(this, licenseManager);

        // If the package lookup fails, the build number stays 0, which is even, so the test flag
        // is set; for example versionCode 41 is odd and leaves the flag untouched.
        int app_build = 0;
        try{
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            app_build = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        if (app_build % 2 == 0) {
            DebugFlags.testBuild = true;
        }
    }

    @Override
    public boolean isDebugMode() {
        // Returns the result of the signature check, not a separate debug setting.
        return signatureValid;
    }

    @Override
    public BillingManager getSubscriptionManager() {
        return billingManager;
    }

    public FacebookManager getAnalytics() {
        return analytics;
    }

    @Override
    public SelroBex getVersionTracker() {
        return licenseManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public PurchaseGate getStudentVerifier() {
        return studentVerifier;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    @Override
    public TrialTimer getAppState() {
        return trialManager;
    }

    public HighScoreStore getHighScoreStore() {
        // Created on first request rather than in refresh, and then reused.
        if (highScoreStore == null) {
            highScoreStore = new HighScoreStore(this);
        }
        return highScoreStore;
    }

    public void initAnalytics() {
        // Returns early once created, so refresh and any other caller share one initialised
        // instance.
        if (analytics != null) {
            return;
        }
        analytics = new FacebookManager(this);
        analytics.initialize();
    }
}
