/*
 * Receives the result of the Naver OAuth login started from the student payment dialog. On success
 * it disables the login button, so a second login cannot start, and runs a NaverProfileTask that
 * reaches the login, dialog and dialogs through this handler's fields. On failure it only shows a
 * toast.
 */
package app.guide;

import android.app.AlertDialog;
import android.widget.Toast;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.ui.view.OAuthLoginButton;

class NaverLoginHandler extends OAuthLoginHandler {
    final StudentPaymentDialogs dialogs;
    final OAuthLoginButton button;
    final OAuthLogin login;
    final AlertDialog dialog;

    NaverLoginHandler(StudentPaymentDialogs dialogs, OAuthLoginButton button,
                      OAuthLogin login, AlertDialog dialog) {
        this.dialogs = dialogs;
        this.button = button;
        this.login = login;
        this.dialog = dialog;
    }

    @Override
    public void run(boolean success) {
        if (success) {
            button.setEnabled(false);
            NaverProfileTask task = new NaverProfileTask(this);
            task.execute();
        } else {
            Toast.makeText(dialogs.activity,"네이버 로그인 실패", Toast.LENGTH_SHORT).show();
        }
    }
}
