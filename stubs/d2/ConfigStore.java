// Stand-in for the Facebook SDK's settings refresh: there is no Facebook server to ask.
package d2;

import android.content.Context;

public class ConfigStore {
    public static void refresh(Context context) {
    }
}
