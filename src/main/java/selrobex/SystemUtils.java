/*
 * Static helpers for the keyboard's UI: build the intent that opens the billing screen, check
 * whether this keyboard is the default input method, show short toasts that replace one another
 * through one shared static Toast, and show a dialog attached to a given window token.
 */
package selrobex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class SystemUtils {
  private static Toast toast;

  /**
   * Set newTaskFlag when starting from a non-Activity context such as a service; setFlags replaces
   * any existing flags.
   */
  public static Intent billingIntent(Context context, boolean newTaskFlag) {
    Intent i = new Intent();
    i.setClassName(context, "com.galreVan.galreVanKeyboard_dinki.GaltarixActivity");
    if (newTaskFlag)
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.putExtra("intent_billing", true);
    return i;
  }

  public static String getDefaultInputMethod(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
  }

  /**
   * A null setting gives false, since equals(null) is false.
   */
  public static boolean isKeyboardDefault(Context context) {
    return new String("com.galreVan.galreVanKeyboard_dinki/.SoftKeyboard")
        .equals(getDefaultInputMethod(context));
  }

  /**
   * Does nothing unless debug flags are enabled.
   */
  public static void showDebugToast(String message, Context context) {
    if (!DebugFlags.enabled)
      return;
    // Cancelling the previous toast stops rapid messages from queueing.
    if (SystemUtils.toast != null)
      SystemUtils.toast.cancel();
    SystemUtils.toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
    SystemUtils.toast.show();
  }

  /**
   * The token ties the dialog to an existing window, such as one owned by the input method.
   */
  public static void showDialogWithToken(Dialog dialog, IBinder token) {
    Window window = dialog.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.token = token;
    lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
    window.setAttributes(lp);
    // Inverts the window's focusability with respect to the input method.
    window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    dialog.show();
  }

  public static void showToast(String message, Context context) {
    if (SystemUtils.toast != null)
      SystemUtils.toast.cancel();
    SystemUtils.toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
    SystemUtils.toast.show();
  }
}
