/*
 * Turns the setup wizard's launcher entry on or off to match a stored setting: updateVisibility
 * reads the flag from the default shared preferences and enables or disables the manifest
 * component named by ALIAS.
 */
package setup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.galtarix.inputmethod.latin.settings.Settings;

/**
 * Shows or hides the launcher icon of the setup wizard (an activity alias in the manifest).
 */
public final class SetupWizardIcon {
    public static final String ALIAS = "com.galtarix.inputmethod.latin.setup.SetupWizardIcon";

    private SetupWizardIcon() {
    }

    public static void updateVisibility(Context context) {
        final boolean show = Settings.readShowSetupWizardIcon(
                PreferenceManager.getDefaultSharedPreferences(context), context);
        // DONT_KILL_APP keeps the app's process running while the component state changes, so the
        // app can call this on itself.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ALIAS),
                show ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
