package com.galtarix.inputmethod.latin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A class allowing developers to handle events related to {@link android.text.style.SuggestionSpan}
 * events.
 */
public final class SuggestionSpanPickedNotificationReceiver extends BroadcastReceiver {
    /**
     * Both the picked-suggestion action and every other action end with no effect.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Constant first, so a null action returns false rather than throwing.
        if (android.text.style.SuggestionSpan.ACTION_SUGGESTION_PICKED.equals(intent.getAction())) {
            return;
        }
    }
}
