// Stand-in for the Facebook SDK's app-event logger: events go to the log.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * These only log to Logcat under the tag AppEvents; the SDK's logger sends events to Facebook.
     */
    public void logEvent(String eventName) {
        Log.i("AppEvents", eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        Log.i("AppEvents", eventName + " " + valueToSum);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i("AppEvents", eventName + " " + valueToSum + " " + parameters);
    }
}
