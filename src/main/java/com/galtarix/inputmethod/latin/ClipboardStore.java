/*
 * Keeps a history of clipboard text for the keyboard, saved as JSON in shared preferences and
 * reached through a single instance from getInstance. The first call to getClipboardDataList loads
 * the saved list and registers the store for primary-clip changes. Each clip change moves the text
 * to the front of the list and rewrites the saved copy. Listeners hear only about text that was
 * not already in the list.
 */
package com.galtarix.inputmethod.latin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ClipboardStore implements ClipboardManager.OnPrimaryClipChangedListener {
    private static ClipboardStore sClipboardStore;
    private Context mContext;
    private ClipboardManager mClipboardManager;

    private SharedPreferences mSp;
    private List<Listener> mListeners = new ArrayList<>();
    private List<ClipboardData> mClipboardDatas = new ArrayList<>();

    private boolean mInitialized;

    /**
     * Background loader: onPostExecute runs on the main thread, and only then marks the store
     * initialized and starts listening for clip changes.
     */
    private AsyncTask<Void, Void, Void> mInitAsync = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
            loadFromSharedPreferences();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mInitialized = true;
            mClipboardManager.addPrimaryClipChangedListener(ClipboardStore.this);
        }
    };

    private ClipboardStore(Context context) {
        mContext = context;
        mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }


    /**
     * The index steps back after each removal so the entry shifted into slot i is still checked.
     * For example, an unpinned entry copied 61 minutes ago is removed. The list is saved only if
     * something was removed.
     */
    private void checkAndRemoveOldClipboardData() {
        boolean needUpdate = false;
        for (int i = 0; i < mClipboardDatas.size(); ++i) {
            ClipboardData data = mClipboardDatas.get(i);
            if (!data.isPinned) {
                long currentTimeMs = System.currentTimeMillis();
                // One hour. Pinned entries are never removed by age.
                if (currentTimeMs - data.timestampMs > DateUtils.HOUR_IN_MILLIS) {
                    mClipboardDatas.remove(i);
                    --i;
                    needUpdate = true;
                }
            }
        }

        if (needUpdate) {
            updateSharedPreferences();
        }
    }

    /**
     * Keeps the application context so the long-lived instance holds no shorter-lived context.
     */
    public static ClipboardStore getInstance(Context context) {
        if (sClipboardStore == null) {
            sClipboardStore = new ClipboardStore(context.getApplicationContext());
        }
        return sClipboardStore;
    }

    /**
     * Also sets mSp, and until this runs updateSharedPreferences saves nothing. Entries with empty
     * text are dropped. A parse failure is swallowed, leaving the list empty or partly filled.
     */
    private void loadFromSharedPreferences() {
        mClipboardDatas.clear();
        mSp = mContext.getSharedPreferences("ClipboardStore", Context.MODE_PRIVATE);

        if (mSp.contains("cliplist")) {
            Gson gson = new Gson();
            String json = mSp.getString("cliplist", "");
            Type type = new TypeToken<List<ClipboardData>>() {
            }.getType();
            try {
                List<ClipboardData> list = gson.fromJson(json, type);

                for (int i = 0; i < list.size(); ++i) {
                    ClipboardData data = list.get(i);
                    if (TextUtils.isEmpty(data.text)) {
                        continue;
                    }

                    mClipboardDatas.add(data);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Cancels the background loader so it cannot reload over the in-memory list later, then loads
     * on the calling thread.
     */
    private void maybeInitSync() {
        if (mInitialized) {
            return;
        }

        mInitAsync.cancel(true);
        loadFromSharedPreferences();
        mClipboardManager.addPrimaryClipChangedListener(ClipboardStore.this);
        mInitialized = true;
    }

    private void notifyClipDataAdded(ClipboardData data) {
        for (Listener listener : mListeners) {
            listener.onClipDataAdded(data);
        }
    }

    private void updateSharedPreferences() {
        if (mSp == null) {
            return;
        }

        Gson gson = new Gson();
        String json = gson.toJson(mClipboardDatas);
        mSp.edit().putString("cliplist", json).apply();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Reads the current clip in case a change was missed, prunes old entries, then returns a copy
     * so callers cannot change the stored list.
     */
    public List<ClipboardData> getClipboardDataList() {
        maybeInitSync();
        onPrimaryClipChanged();
        checkAndRemoveOldClipboardData();
        return new ArrayList<>(mClipboardDatas);
    }

    @Override
    public void onPrimaryClipChanged() {
        ClipData clipData = mClipboardManager.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() == 0) {
            return;
        }
        String text = clipData.getItemAt(0).coerceToText(mContext).toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // The same text already at the head needs no save and no notification.
        if (mClipboardDatas.size() > 0 && mClipboardDatas.get(0).text.equals(text)) {
            return;
        }

        ClipboardData data = new ClipboardData();
        data.text = text;
        data.isPinned = false;
        data.timestampMs = System.currentTimeMillis();
        data.isCurrent = true;

        boolean oldDataExist = false;
        // Clears isCurrent on every older entry. If the same text is pinned, the method returns
        // without adding anything. An unpinned duplicate is removed here and the new entry is put
        // back at the front.
        for (int i = 0; i < mClipboardDatas.size(); ++i) {
            ClipboardData d = mClipboardDatas.get(i);
            d.isCurrent = false;
            if (d.text.equals(data.text)) {
                oldDataExist = true;

                // 如果剪切板记忆存在，不做后续处理
                if (d.isPinned) {
                    return;
                }

                mClipboardDatas.remove(i);
                --i;
                data.isPinned = d.isPinned;
            }
        }

        mClipboardDatas.add(0, data);

        updateSharedPreferences();

        // A text that was only moved to the front is not reported as added.
        if (!oldDataExist) {
            notifyClipDataAdded(data);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Replaces the whole list as given, with no filtering, and saves it.
     */
    public void setClipboardDataList(List<ClipboardData> list) {
        mClipboardDatas.clear();
        mClipboardDatas.addAll(list);

        updateSharedPreferences();
    }

    public interface Listener {

        void onClipDataAdded(ClipboardData data);
    }

    // 剪切板条目数据
    public static class ClipboardData {
        public String text;

        public boolean isPinned;

        /**
         * Milliseconds from System.currentTimeMillis, compared against one hour when pruning.
         */
        public long timestampMs;

        /**
         * Only the newest entry added by onPrimaryClipChanged has this set.
         */
        public boolean isCurrent;
    }
}
