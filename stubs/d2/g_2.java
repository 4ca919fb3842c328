// Stand-in for the Facebook SDK's app-event logger in its shortened form (l = newLogger, h/i/j = logEvent): events go to the log.
package d2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class g_2 {
    public static g_2 l(Context context) {
        return new g_2();
    }

    public void h(String eventName) {
        Log.i("AppEvents", eventName);
    }

    public void i(String eventName, double valueToSum) {
        Log.i("AppEvents", eventName + " " + valueToSum);
    }

    public void j(String eventName, double valueToSum, Bundle parameters) {
        Log.i("AppEvents", eventName + " " + valueToSum + " " + parameters);
    }
}
