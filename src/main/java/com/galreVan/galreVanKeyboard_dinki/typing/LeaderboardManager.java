/*
 * Syncs typing results to a Firebase Realtime Database under a per-device key taken from
 * ANDROID_ID. The single instance starts an asynchronous read of the stored profile when it is
 * created, and until that read succeeds the profile stays null and submitScore does nothing. Each
 * accepted submission updates the profile when the name, best score or best speed changes, and
 * appends a history entry. On a new best speed it also rewrites this device's leaderboard entry
 * and shifts the per-range speed counters through transactions. The max getters report 0 until the
 * profile is loaded.
 */
package com.galreVan.galreVanKeyboard_dinki.typing;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

public class LeaderboardManager {
    /**
     * Process-wide singleton, created lazily by getInstance; the Context from the first call is
     * the one kept.
     */
    private static LeaderboardManager instance;
    private final DatabaseReference database;
    private final String userId;
    /**
     * Cached copy of the stored profile; null until the startup read succeeds, and it stays null
     * if that read fails.
     */
    private UserProfile profile;
    private Context context;

    /**
     * Parallel with placeValues: each name is a counter node that buckets speeds rounded down to
     * that place value.
     */
    private static final String placeNames[] = {"one", "ten", "hundred", "thousand"};
    private static final int placeValues[] = {1, 10, 100, 1000};

    public interface ReadyListener {
        void onReady();
    }

    /**
     * Shape written to and read from users/<id>/user_profile; its public fields map to child keys.
     */
    public static class UserProfile {
        public String name;
        public long maxScore;
        public long maxSpeed;
    }

    /**
     * One record per submission, pushed under the user's history and also used as the leaderboard
     * value.
     */
    public static class ScoreHistoryEntry {
        public String name;
        public long timestampMs;
        public long score;
        public long speed;
        public String imeName;
        public String imePackageName;
    }

    /**
     * Notified once the startup profile read completes, whether or not it succeeded.
     */
    private ReadyListener readyListener;

    private LeaderboardManager(Context context) {
        database = FirebaseDatabase
                .getInstance("https://typing-leaderboard.example")
                .getReference();
        userId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.context = context;

        // A missing record gets a default profile, so later submissions still have something to
        // compare against. A failed read leaves profile null, so no default overwrites the stored
        // one.
        database.child("users").child(userId).child("user_profile").get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(Task<DataSnapshot> task) {
                if (!task.isSuccessful()) {
                    Log.e("FirebaseDb", "Error getting data", task.getException());
                } else {
                    profile = task.getResult().getValue(UserProfile.class);
                    Log.d("FirebaseDb", "Initialized mUserProfile=" + profile);
                }
                if (profile == null && task.isSuccessful()) {
                    profile = new UserProfile();
                    profile.name = "NO NAME";
                }
                if (readyListener != null) {
                    readyListener.onReady();
                }
            }
        });
    }

    /**
     * Atomically subtracts one from the counter at ref; Firebase may rerun doTransaction on
     * contention, so it only reads and writes mutableData.
     */
    private void decrementCounter(DatabaseReference ref, final String counterName) {
        ref.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Long currentValue = mutableData.getValue(Long.class);
                // A missing or zero value is left as it is and only logged, so a counter does not
                // drop below zero from here; the transaction still commits.
                if (currentValue != null && currentValue != 0) {
                    mutableData.setValue(currentValue - 1);
                } else {
                    Log.w("FirebaseDb", "decrementCounter is called at empty field of " + counterName);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                Log.d("FirebaseDb", "postTransaction:onComplete:" + databaseError + " at " + counterName);

            }
        });
    }

    /**
     * Not synchronized; once the instance exists, the Context argument is ignored.
     */
    static public LeaderboardManager getInstance(Context context) {
        if (instance == null) {
            instance = new LeaderboardManager(context);
        }
        return instance;
    }

    /**
     * Atomically adds one to the counter at ref, creating it with 1 when the node is absent.
     */
    private void incrementCounter(DatabaseReference ref, final String counterName) {
        ref.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Long currentValue = mutableData.getValue(Long.class);
                if (currentValue == null) {
                    mutableData.setValue(new Long(1));
                } else {
                    mutableData.setValue(currentValue + 1);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                // Transaction completed
                Log.d("FirebaseDb", "postTransaction:onComplete:" + databaseError + " at " + counterName);
            }
        });
    }

    public void submitScore(String name, long speed, long score, String imePackageName, String imeName) {
        // Nothing is written while the profile is unloaded, or when speed is zero or negative.
        if (profile == null || speed <= 0) {
            return;
        }

        // Exceptions raised while building and issuing the writes are logged and swallowed;
        // failures Firebase reports later for the setValue calls are not observed here.
        try {
            boolean changed = false;
            boolean speedChanged = false;

            if (!profile.name.equals(name)) {
                profile.name = name;
                changed = true;
            }
            if (profile.maxScore < score) {
                profile.maxScore = score;

                changed = true;
            }
            // previous best speed, needed below for the per-range counters
            long oldMaxSpeed = profile.maxSpeed;
            // Only a strictly higher speed counts as a new best; a tie leaves speedChanged false,
            // so no leaderboard or counter work happens.
            if (profile.maxSpeed < speed) {
                profile.maxSpeed = speed;

                changed = true;
                speedChanged = true;
            }
            // The whole profile is written only when one of its fields changed.
            if (changed) {
                Log.d("FirebaseDb", "update profile name=" + profile.name + " score: " + profile.maxScore + " speed: " + profile.maxSpeed);
                database.child("users").child(userId).child("user_profile").setValue(profile);
            }

            // push() creates a child with a generated, time-ordered key, so history entries never
            // overwrite each other.
            DatabaseReference myScoreHistoryRef = database.child("users").child(userId).child("history").push();
            ScoreHistoryEntry myScoreHistoryEntry = new ScoreHistoryEntry();
            myScoreHistoryEntry.score = score;
            myScoreHistoryEntry.imePackageName = imePackageName;
            myScoreHistoryEntry.imeName = imeName;
            myScoreHistoryEntry.speed = speed;
            myScoreHistoryEntry.timestampMs = System.currentTimeMillis();
            myScoreHistoryEntry.name = name;
            myScoreHistoryRef.setValue(myScoreHistoryEntry);

            if (speedChanged) {
                Log.d("FirebaseDb", "will update leaderboard");

                // The existing leaderboard value is read only to log it; the write below happens
                // after the read completes, whether or not it succeeded.
                database.child("leaderboard").child(userId).get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
                    @Override
                    public void onComplete(Task<DataSnapshot> task) {
                        if (!task.isSuccessful()) {
                            Log.e("FirebaseDb", "Error getting data", task.getException());
                        } else {
                            Log.d("FirebaseDb", String.valueOf(task.getResult().getValue()));
                        }
                        // update leaderboard regardless of speed compare
                        Log.d("FirebaseDb", "update leaderboard name=" + profile.name + " score: " + profile.maxScore + " speed: " + profile.maxSpeed);
                        // Stores this submission's entry; because speedChanged is true, its speed
                        // equals the new profile.maxSpeed.
                        database.child("leaderboard").child(userId).setValue(myScoreHistoryEntry);
                    }
                });

                // update leaderboard_count too
                if (oldMaxSpeed <= 0) {
                    // total_count rises once per device, on its first positive best speed.
                    incrementCounter(database.child("leaderboard_count").child("total_count"), "total_count");
                }
                // Example: a best speed moving from 287 to 312 rounds to 287→312, 280→310, 200→300
                // and 0→0, so the one, ten and hundred buckets each gain a count at the new value
                // and lose one at the old value, while thousand stays put.
                for (int i = 0; i < placeNames.length; ++i) {
                    long placeValue = placeValues[i];
                    long placeRoundedSpeed = speed / placeValue * placeValue;
                    long oldPlaceRoundedSpeed = oldMaxSpeed / placeValue * placeValue;
                    if (oldPlaceRoundedSpeed != placeRoundedSpeed) {
                        incrementCounter(database.child("leaderboard_count").child(placeNames[i]).child(Long.toString(placeRoundedSpeed)), placeNames[i]);
                        // With no previous best there is no old bucket to leave, so only the
                        // increment runs.
                        if (oldMaxSpeed != 0) {
                            decrementCounter(database.child("leaderboard_count").child(placeNames[i]).child(Long.toString(oldPlaceRoundedSpeed)), placeNames[i]);
                        }
                    }
                }
            }
        } catch(Exception e) {
            Log.d("FirebaseDb", "Failed to add score ", e);
        }
    }

    /**
     * Returns 0 until the startup read has filled the profile.
     */
    public long getMaxScore() {
        if (profile == null) {
            return 0;
        }
        return profile.maxScore;
    }

    public long getMaxSpeed() {
        if (profile == null) {
            return 0;
        }
        return profile.maxSpeed;
    }
}
