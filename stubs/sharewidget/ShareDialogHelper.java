// Stand-in for the Facebook share dialog: nothing can be posted here, so the content goes to the log and the dialog reports a cancel.
package sharewidget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import sharemodel.ShareContent;
import sharing.ShareResult;

public class ShareDialogHelper {
    private final Activity activity;
    private FacebookCallback<ShareResult> callback;

    public ShareDialogHelper(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareContent> type) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<ShareResult> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        Log.i("Share", content.getContentUrl() + " " + content.getHashtag().getTag());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null && !activity.isFinishing()) {
                    callback.onCancel();
                }
            }
        });
    }
}
