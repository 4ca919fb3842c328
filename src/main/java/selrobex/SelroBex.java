/*
 * Tracks a trial period by sending purchase state and typing speeds to a remote backend and
 * caching what it returns (expiration time, server time, minimum version and student flags) in
 * SharedPreferences. init must run once with the billing manager; it either contacts the server or
 * restores cached state, depending on how long ago the last successful heartbeat was. Listeners
 * hear onReady once, at the first sync from the server or the cache, and onUpdated after later
 * server responses. The expiration, server-time and version getters throw until that first sync
 * has happened.
 */
package selrobex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.billing.model.PurchaseInfo;
import api.TrialApi;
import billing.BillingManager;
import com.galreVan.galreVanKeyboard_dinki.TypingSpeedTracker;
import keyboard.prompt.VersionTracker;

public class SelroBex implements VersionTracker {
    /**
     * One day in milliseconds, used only for the 30-day default expiration.
     */
    private static final long dayMillis = TimeUnit.DAYS.toMillis(1);

    public interface TrialListener {
        void onReady();
        void onUpdated();
    }

    SharedPreferences prefs;

    PrefValue<Integer> minVersion;
    PrefValue<Boolean> noStudentSupport;
    PrefValue<Boolean> studentExtended;
    PrefValue<String> naverSecret;

    BillingManager deviceInfo;
    Set<TrialListener> listeners = new HashSet<>();
    Handler handler = new Handler();

    /**
     * Time of the last successful server response, persisted; 0 before any response, which makes
     * shouldRefresh true.
     */
    long lastHeartbeat; // milliseconds
    /**
     * Guards init so it runs its body once per instance.
     */
    boolean started;

    long expirationTime;
    long serverTime;

    /**
     * Extra wait used after the first heartbeat; 0 means not chosen yet, and once chosen it stays
     * fixed for this instance.
     */
    long randomDelay;
    private static final long maxIntervalMillis = TimeUnit.HOURS.toMillis(25);
    /**
     * Count of successful server responses, persisted across restarts.
     */
    int heartbeatCount;
    int pendingRequests;

    final String appId;
    final TypingSpeedTracker typingStats;

  /**
   * Holds one value mirrored in SharedPreferences under its key; reading from and writing to
   * preferences handle Integer and Boolean.
   */
  private static class PrefValue<T> {
    private final SharedPreferences prefs;

    private PrefValue(SharedPreferences prefs, T defaultValue, String key,
                      Class<T> type) {
      this.prefs = prefs;
      this.key = key;
      valueType = type;
      // A stored preference wins over the default, so after any server sync the cached remote
      // value is used until the next sync.
      if (prefs.contains(key)) {
        T newValue;
        if (type.equals(Integer.class))
          newValue = (T) (Object) prefs.getInt(key, 0);
        else if (type.equals(Boolean.class))
          newValue = (T) (Object) prefs.getBoolean(key, false);
        else
          throw new IllegalStateException();
        value = newValue;
      } else {
        value = defaultValue;
      }
    }
    private T value;
    private final String key;
    private final Class<T> valueType;

    /**
     * Only stages the value into the editor; the caller must apply it.
     */
    private void writeTo(SharedPreferences.Editor editor) {
      if (valueType.equals(Integer.class))
        editor.putInt(key, (int) (Object) value);
      else if (valueType.equals(Boolean.class))
        editor.putBoolean(key, (boolean) (Object) value);
      else
        throw new IllegalStateException();
    }
    public T getValue() {
      return value;
    }
    /**
     * A key missing from the JSON throws JSONException, which is swallowed, so the value and its
     * preference stay unchanged.
     */
    public void loadFrom(JSONObject object, SharedPreferences.Editor editor) {
      try {
        value = (T) object.get(key);
        writeTo(editor);
      } catch (JSONException ignored) {}
    }
    /**
     * Persists immediately with apply, which writes asynchronously.
     */
    public void setValue(T value) {
      this.value = value;
      SharedPreferences.Editor editor = prefs.edit();
      writeTo(editor);
      editor.apply();
    }
  }

  /**
   * Becomes true once, when the first cached or server result is delivered; it gates the getters
   * and picks onReady over onUpdated.
   */
  boolean synced;

  public SelroBex(Context context, final String appId, TypingSpeedTracker typingStats) {
    this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

    // Expiration and server time are not loaded here; they come from loadCachedState or a server
    // response.
    lastHeartbeat = prefs.getLong("pref_last_heartbeat", 0);
    pendingRequests = 0;
    this.appId = appId;
    heartbeatCount = prefs.getInt("pref_heart_beat_count", 0);
    this.typingStats = typingStats;

    minVersion = new PrefValue<>(prefs, 0, "minimumAppVersionCode", Integer.class);
    noStudentSupport = new PrefValue<>(prefs, false, "doNotSupportStudent", Boolean.class);
    studentExtended = new PrefValue<>(prefs, false, "hasStudentExtended", Boolean.class);
    naverSecret = new PrefValue<>(prefs, "YOUR_NAVER_SECRET", "naverSecret", String.class);
  }

  /**
   * With no stored expiration the default is now plus 30 days, and server time falls back to the
   * last heartbeat. onReady is posted through the handler and rechecks synced, so a fetch that
   * already synced does not fire it twice.
   */
  private void loadCachedState() {
    expirationTime = prefs.getLong("pref_expiration_time", System.currentTimeMillis() + 30 * dayMillis);
    serverTime = prefs.getLong("pref_last_servertime", lastHeartbeat);

    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!synced) {
          synced = true;
          for (TrialListener l : listeners)
            l.onReady();
        }
      }
    });
  }

  /**
   * Example: on the second check Math.random 0.4 gives 0.4*25h+25h = 35h, so the range is 25 to 50
   * hours; otherwise the fixed 25h applies. Math.abs makes a clock set backwards also count as
   * elapsed time.
   */
  private boolean shouldRefresh() {
    if (DebugFlags.enabled)
      return true;
    if (heartbeatCount == 1) {
      // after the first heartbeat, wait a random time between one and two intervals
      if (randomDelay == 0)
        randomDelay = (long) (Math.random() * maxIntervalMillis) + maxIntervalMillis;
      return Math.abs(System.currentTimeMillis() - lastHeartbeat) > randomDelay;
    } else {
      return Math.abs(System.currentTimeMillis() - lastHeartbeat) > maxIntervalMillis;
    }
  }

  private void fetch() {
    requestRemote(false, null, null, false);
  }

  /**
   * Network work runs in doInBackground; onPostExecute updates fields and notifies listeners.
   */
  private void requestRemote(final boolean requestStudent,
                             final String studentLoginMethod, final String studentLoginId,
                             final boolean doNotSupportStudent) {
    new AsyncTask<Void, Void, PurchaseInfo>() {
      @Override
      protected PurchaseInfo doInBackground(Void... params) {
        TrialApi.Builder builder =
            new TrialApi.Builder(new ApacheHttpTransport(), new GsonFactory(), null);
        TrialApi trialApi = builder.setApplicationName("").setRootUrl("https://trial-backend.example/_ah/api")
            .build();
        PurchaseInfo purchaseInfo = new PurchaseInfo();
        purchaseInfo.setUserId(appId);
        // deviceInfo is assigned in init, so this relies on init having run.
        purchaseInfo.setPurchased(deviceInfo.hasPurchase());
        purchaseInfo.setSubscribed(deviceInfo.isSubscribed());
        purchaseInfo.setPurchaseTime(deviceInfo.getPurchaseTime());
        purchaseInfo.setOrderId(deviceInfo.getPurchaseToken());
        // If building the JSON fails, the error is only logged and the request still goes out with
        // whatever was added.
        JSONObject json = new JSONObject();
        try {
          json.put("koreanSpeed", typingStats.getKoreanSpeed());
          json.put("englishSpeed", typingStats.getEnglishSpeed());
          if (doNotSupportStudent) {
            json.put("markDoNotSupportStudent", true);
          }
          if (requestStudent) {
            json.put("requestStudentTrialExtend", true);
            if (studentLoginId != null)
              json.put("studentLoginId", studentLoginId);
            if (studentLoginMethod != null)
              json.put("studentLoginMethod", studentLoginMethod);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        purchaseInfo.setExtraJson(json.toString());
        try {
          return trialApi.requests().submit(purchaseInfo).execute();
        } catch (IOException e) {
          e.printStackTrace();
          return null;
        }
      }

      @Override
      protected void onPostExecute(PurchaseInfo result) {
        // A failure before the first sync falls back to the cache only if an expiration was stored
        // earlier; otherwise nobody is notified. Heartbeat fields stay unchanged, so the next
        // showPromptIfDue retries.
        if (result == null) {
          if (!synced) {
            Log.w("RemoteProxy", "Fail to get data. Locally load trial data");
            if (prefs.contains("pref_expiration_time"))
              loadCachedState();
          }
          return;
        } else {
          // All remote flags go into one editor batch, and each one missing from the JSON keeps
          // its current value.
          String extraJson = result.getExtraJson();
          if (extraJson != null) {
            JSONObject json;
            SharedPreferences.Editor editor = prefs.edit();
            try {
              json = new JSONObject(extraJson);
              minVersion.loadFrom(json, editor);
              noStudentSupport.loadFrom(json, editor);
              studentExtended.loadFrom(json, editor);
              naverSecret.loadFrom(json, editor);
              editor.apply();
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          // Heartbeat state changes only on success; once the count passes 1, shouldRefresh uses
          // the fixed interval.
          heartbeatCount++;
          lastHeartbeat = System.currentTimeMillis();
          expirationTime = result.getTrialExpirationTime();
          serverTime = result.getCurrentTime();
          prefs.edit()
              .putLong("pref_expiration_time", expirationTime)
              .putLong("pref_last_servertime", serverTime)
              .putLong("pref_last_heartbeat", lastHeartbeat)
              .putInt("pref_heart_beat_count", heartbeatCount)
              .apply();
        }
        if (!synced) {
          synced = true;
          for (TrialListener l : listeners)
            l.onReady();
        } else {
          for (TrialListener l : listeners)
            l.onUpdated();
        }
      }
    }.execute();

  }

  @Override
  public boolean shouldCheckVersion() {
    return synced;
  }

  /**
   * Returns the server-supplied minimum version code, 0 until one is received.
   */
  @Override
  public int getLatestVersionCode() {
    if (!synced)
      throw new IllegalStateException();
    return minVersion.getValue();
  }

  public void addListener(TrialListener listener) {
    listeners.add(listener);
  }

  /**
   * The flag is set locally first, then reported to the server.
   */
  public void markDoNotSupportStudent() {
    noStudentSupport.setValue(true);
    requestRemote(false, null, null, true);
  }

  public long getExpirationTime() {
    if (!synced)
      throw new IllegalStateException();
    return expirationTime;
  }

  public long getServerTime() {
    if (!synced)
      throw new IllegalStateException();
    return serverTime;
  }

  public String getNaverSecret() {
    return naverSecret.getValue();
  }

  public Boolean getStudentExtended() {
    return studentExtended.getValue();
  }

  /**
   * Marks the extension locally before the server request, so getStudentExtended reflects it
   * immediately.
   */
  public void extendStudentTrial(String loginMethod, String studentId) {
    studentExtended.setValue(true);
    requestRemote(true, loginMethod, studentId, false);
  }

  public void init(BillingManager deviceInfo) {
    if (started)
      return;
    started = true;
    this.deviceInfo = deviceInfo;
    // Any subscription status other than 3 throws.
    if (deviceInfo.getSubscriptionStatus() != 3) {
      throw new IllegalStateException();
    }
    if (shouldRefresh()) {
      fetch();
    } else {
      loadCachedState();
    }
  }

  /**
   * Does nothing before init; afterwards it fetches only when the refresh interval has passed.
   */
  @Override
  public void showPromptIfDue() {
    if (started && shouldRefresh()) {
      fetch();
    }
  }
}
