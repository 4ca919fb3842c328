package helper;

import android.content.Intent;
import android.provider.Settings;

/**
 * Intents for the system's input-method screens.
 */
public class IntentHelper {
    /**
     * Opens the subtype (language) settings of one input method, given by its id.
     */
    public static Intent createSubtypeSettingsIntent(String imeId, int flags) {
        Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS);
        intent.putExtra(Settings.EXTRA_INPUT_METHOD_ID, imeId);
        intent.addFlags(flags);
        return intent;
    }
}
