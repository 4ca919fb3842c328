/*
 * Broadcast receiver whose onReceive ignores every intent. It has two constructors. One is called
 * by the framework and holds no LatinIME; the other is called from code and keeps the given
 * LatinIME in a final field.
 */
package com.galtarix.inputmethod.latin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class DictionaryPackInstallBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = DictionaryPackInstallBroadcastReceiver.class.getSimpleName();

    final LatinIME latinIME;

    /**
     * On this framework path latinIME stays null, so any code added to onReceive must allow for
     * that.
     */
    public DictionaryPackInstallBroadcastReceiver() {
        Log.i(LOG_TAG, "Latin IME dictionary broadcast receiver instantiated from the framework.");
        latinIME = null;
    }

    public DictionaryPackInstallBroadcastReceiver(final LatinIME latinIME) {
        this.latinIME = latinIME;
    }

    /**
     * Returns at once for any intent, without reading context, intent or latinIME.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

    }
}
