/*
 * Hosts the settings fragments in the content area: the root screen on first creation, and each
 * sub screen a preference names, pushed on the back stack. The action bar's up button goes back
 * the same way as the back key, so up from a sub screen returns to the previous screen.
 */
package com.galtarix.inputmethod.latin.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.galtarix.inputmethod.latin.R;

/**
 * Settings of the second keyboard: the root screen, whose entries open the sub screens in place.
 */
public final class SettingsActivity extends Activity
        implements PreferenceFragment.OnPreferenceStartFragmentCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The up arrow shows unless the launching intent passes show_home_as_up as false.
            actionBar.setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("show_home_as_up", true));
        }
        // After recreation the fragment manager restores the shown fragment itself; adding the
        // root again would replace that restored screen.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // The preference's fragment attribute names the class to instantiate, and its extras
        // become the fragment's arguments; returning true tells the caller the switch is handled.
        final Fragment fragment = Fragment.instantiate(this, pref.getFragment(), pref.getExtras());
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                .addToBackStack(null).commit();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The root screen.
     */
    public static final class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle icicle) {
            super.onCreate(icicle);
            addPreferencesFromResource(R.xml.prefs_screen_root);
        }
    }
}
