package dialogs;

import android.content.Context;
import android.view.ContextThemeWrapper;

public final class DialogUtils {
    private DialogUtils() {
    }

    /**
     * A context whose dialogs take the alert dialog theme.
     */
    public static Context getThemedContext(Context context) {
        return new ContextThemeWrapper(context, android.R.style.Theme_Material_Light_Dialog_Alert);
    }
}
