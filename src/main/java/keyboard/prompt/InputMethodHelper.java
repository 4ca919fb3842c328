/*
 * Queries the InputMethodManager about one of two keyboard IDs, picked by a mode number: whether
 * it is enabled, whether it is the system default, and whether it has both Korean and English
 * subtypes enabled. It also shows debug toasts. It attaches dialogs to a window token, either one
 * passed in or one read from the provider given to the constructor.
 */
package keyboard.prompt;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Toast;

import java.util.List;

public class InputMethodHelper {
    /**
     * Shared by all callers, so each new debug toast cancels the one still showing.
     */
    private static Toast toast;

    public static interface WindowTokenProvider {
        IBinder getWindowToken();
    }

    private final WindowTokenProvider tokenProvider;

    public InputMethodHelper(WindowTokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    /**
     * Mode 1 selects the first ID; any other value, including 0 or a negative number, selects the
     * second.
     */
    public static String getImeId(int mode) {
        if (mode == 1) {
            return "com.galreVan.galreVanKeyboard_dinki/com.galtarix.inputmethod.latin.LatinIME";
        }
        return "com.galreVan.galreVanKeyboard_dinki/.SoftKeyboard";
    }

    public static boolean isImeEnabled(Context context, InputMethodManager imm, int mode) {
        String imeId = getImeId(mode);

        List<InputMethodInfo> enabledList = imm.getEnabledInputMethodList();
        int size = enabledList.size();
        for (int i = 0; i < size; i++) {
            if (enabledList.get(i).getId().equals(imeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the enabled entry whose ID equals the DEFAULT_INPUT_METHOD secure setting and returns
     * whether it is the one for mode. Returns false when the default is not among the enabled
     * methods.
     */
    public static boolean isImeDefault(Context context, InputMethodManager imm, int mode) {
        String imeId = getImeId(mode);

        List<InputMethodInfo> enabledList = imm.getEnabledInputMethodList();
        int size = enabledList.size();
        for (int i = 0; i < size; i++) {
            InputMethodInfo imaInfo = enabledList.get(i);
            if (imaInfo.getId().equals(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD))) {
                return imaInfo.getId().equals(imeId);
            }
        }
        return false;
    }

    /**
     * Scans the enabled subtypes of the IME for mode, passing true so implicitly enabled subtypes
     * count too. A subtype counts as Korean or English by its locale string, or on API 24 and
     * later by its language tag. The result is true once both have been seen.
     */
    public static boolean hasKoreanAndEnglishSubtypes(Context context, InputMethodManager imm, int mode) {
        String imeId = getImeId(mode);

        List<InputMethodInfo> enabledList = imm.getEnabledInputMethodList();
        for (InputMethodInfo imaInfo : enabledList) {
            if (imaInfo.getId().equals(imeId)) {
                boolean korean = false;
                boolean english = false;
                for (InputMethodSubtype subtype : imm.getEnabledInputMethodSubtypeList(imaInfo, true)) {
                    String subtypeLang = subtype.getLocale();
                    if (TextUtils.equals("ko_KR", subtypeLang) ||
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && TextUtils.equals("ko-KR",
                                    subtype.getLanguageTag())) {
                        korean = true;
                    }
                    if (TextUtils.equals("en_US", subtypeLang) ||
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && TextUtils.equals("en-US",
                                    subtype.getLanguageTag())) {
                        english = true;
                    }
                    if (english && korean) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void showDebugToast(String text, Context context) {
        if (!DebugFlags.debugToastsEnabled) {
            return;
        }
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Sets the token and the dialog window type before show(), so the attributes are in place when
     * the window is added. FLAG_ALT_FOCUSABLE_IM changes how this window relates to the input
     * method.
     */
    public static void showDialogWithToken(Dialog dialog, IBinder token) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.token = token;
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.show();
    }

    /**
     * Does nothing while the provider has no token, so a dialog is shown only when there is a
     * window to attach it to.
     */
    public void showDialog(Dialog dialog) {
        if (tokenProvider.getWindowToken() == null) {
            return;
        }
        showDialogWithToken(dialog, tokenProvider.getWindowToken());
    }
}
