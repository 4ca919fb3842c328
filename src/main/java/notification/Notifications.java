/*
 * Wraps Notification.Builder so callers build notifications the same way on every Android version,
 * with the channel set up on the versions that need one.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.galreVan.galreVanKeyboard_dinki.R;

public class Notifications {
    /**
     * Id of the one channel this builder creates and posts to.
     */
    public static final String CHANNEL_ID = "billing";

    /**
     * Builds on the framework builder; from Android 8 a notification is shown only on a channel,
     * so the builder creates the app's channel first.
     */
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Runs on every construction; creating a channel whose id already exists does not
                // add a second one.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                // Before Android 8 there are no channels, so the plain constructor is used.
                builder = new Notification.Builder(context);
            }
        }

        /**
         * Each setter passes its value to the framework builder and returns this for chaining;
         * build returns the framework's result.
         */
        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
