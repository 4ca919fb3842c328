// Stand-in for the ads and database SDK start-up: the stand-ins need no set-up.
package startup;

import android.content.Context;

public class AppInitializer {
    public static void initialize(Context context) {
    }
}
