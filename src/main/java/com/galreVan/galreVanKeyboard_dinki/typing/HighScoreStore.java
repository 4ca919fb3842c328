/*
 * Caches the best score and speed from private shared preferences, read once at construction, and
 * writes both back on saveHighScores; the getters return the cached fields without rereading
 * storage.
 */
package com.galreVan.galreVanKeyboard_dinki.typing;

import android.content.Context;
import android.content.SharedPreferences;

public class HighScoreStore {
    private SharedPreferences prefs;
    private final Context context;
    private long highestScore;
    private long highestSpeed;

    public HighScoreStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("typing_history", Context.MODE_PRIVATE);
        highestScore = prefs.getLong("highest_score", 0);
        highestSpeed = prefs.getLong("highest_speed", 0);
    }

    public long getHighestScore() {
        return highestScore;
    }

    public long getHighestSpeed() {
        return highestSpeed;
    }

    /**
     * Stores the given values as they are, with no comparison against the current best; each value
     * goes through its own asynchronous apply().
     */
    public void saveHighScores(long highestSpeed, long highestScore) {
        this.highestSpeed = highestSpeed;
        prefs.edit().putLong("highest_speed", this.highestSpeed).apply();

        this.highestScore = highestScore;
        prefs.edit().putLong("highest_score", this.highestScore).apply();
    }
}
