/*
 * Runs a chain of dialogs that grants a student free-use period after an age check through a
 * social login. startPurchase shows an intro whose button unlocks only after a set phrase is
 * typed, then opens a Facebook login if that app is installed and a Naver login otherwise. A login
 * with an accepted age stores provider and userId and leads to showPaymentConfirm, then a second
 * typed-phrase dialog that calls PurchaseGate.purchase. An age over the limit calls release
 * instead. The fields provider, userId and product carry state between these steps.
 */
package app.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galreVan.galreVanKeyboard_dinki.GaltarixActivity;
import com.galreVan.galreVanKeyboard_dinki.GaltarixApplication;
import com.galreVan.galreVanKeyboard_dinki.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.ui.view.OAuthLoginButton;

import org.json.JSONException;
import org.json.JSONObject;

import selrobex.SystemUtils;
import selrobex.SelroBex;

public class StudentPaymentDialogs {

    private static String facebookProvider = "facebook";
    private static String naverClientId = "YOUR_NAVER_CLIENT_ID";
    private static String naverLoginTitle = "네이버 아이디로 로그인";
    static String naverProvider = "naver";

    final GaltarixActivity activity;
    final FacebookManager loginState;
    final PurchaseGate purchaser;
    final SelroBex purchaseService;
    /**
     * Set by a successful Facebook check, or directly by NaverProfileTask for Naver, and passed
     * unchanged to PurchaseGate.purchase. It stays null until a login succeeds.
     */
    String provider;
    String userId;
    /**
     * Set by startPurchase and used only in the confirmation message.
     */
    String product;

    public StudentPaymentDialogs(GaltarixActivity activity) {
        this.activity = activity;
        this.loginState = ((GaltarixApplication) activity.getApplication()).getAnalytics();
        this.purchaser = ((GaltarixApplication) activity.getApplication()).getStudentVerifier();
        this.purchaseService = ((GaltarixApplication) activity.getApplication()).getVersionTracker();
    }

    /**
     * Treats any NameNotFoundException as not installed.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = activity.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Logs out first, so each attempt starts a fresh Facebook login. The continue button is
     * disabled only after show, because getButton returns null before the dialog is shown. The
     * flow moves on through the login callback, which dismisses this dialog itself.
     */
    private void showFacebookLogin() {
        View loginView = activity.getLayoutInflater().inflate(R.layout.student_facebook_login_view, null);
        this.loginState.logOut();

        final AlertDialog dialog = new AlertDialog.Builder(this.activity)
                .setTitle("페이스북 로그인")
                .setView(loginView)
                .setPositiveButton("결제 계속 진행", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPaymentConfirm("페이스북을");
                    }
                })
                .setNeutralButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        final LoginButton loginButton = (LoginButton) loginView.findViewById(R.id.login_button);

        // NATIVE_ONLY sends the login through the installed Facebook app, whose presence
        // startPurchase checked before calling here.
        LoginManager
                .getInstance()
                .setLoginBehavior(LoginBehavior.NATIVE_ONLY);
        loginButton.registerCallback(this.loginState.getCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Blocks a second login while the profile request is in flight.
                loginButton.setEnabled(false);
                GraphRequest.GraphJSONObjectCallback handler = new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse response) {
                        try {
                            JSONObject ageInfo = user.getJSONObject("age_range");
                            // Facebook gives an age band. A minimum above 20 is refused, so a band
                            // with min 18 passes and one with min 21 does not.
                            if (ageInfo.getInt("min") > 20 ) {
                                SystemUtils.showToast("청소년(21세 미만)만을 위한 결제 방법입니다.", activity);
                                dialog.dismiss();
                                purchaser.release();
                            } else {
                                provider = facebookProvider;
                                userId = user.getString("id");
                                dialog.dismiss();
                                showPaymentConfirm("페이스북을");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loginButton.setEnabled(true);
                            loginState.logOut();
                            SystemUtils.showToast("로그인 중 문제가 발생하였습니다.", activity);
                        }
                    }
                };

                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), handler);
                Bundle parameters = new Bundle();
                // Only the listed fields are returned, so age_range must be requested here or the
                // lookup in onCompleted throws JSONException.
                parameters.putString("fields", "id,name,link,age_range");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {

            }
        });
    }

    /**
     * The final step. Confirming calls purchase with whatever provider and userId the last login
     * stored.
     */
    private void showFreeUsePrompt() {
        final Runnable purchaseProcess = new Runnable() {
            @Override
            public void run() {
                purchaser.purchase(provider, userId);
            }};

        showVerificationDialog("쉿! 청소년 무료 사용", "공유하지 않겠습니다",
                "오늘 기준 두달 무료 사용 추가", R.layout.student_free, purchaseProcess);
    }

    /**
     * Initialises the Naver SDK with the client id, the secret from the SelroBex service and the
     * login title before the button is wired. The handler receives this dialog, so a successful
     * profile check can dismiss it.
     */
    private void showNaverLogin() {
        View loginView = activity.getLayoutInflater().inflate(R.layout.student_naver_login_view, null);

        OAuthLogin instance = OAuthLogin.getInstance();
        instance.init(activity, naverClientId, purchaseService.getNaverSecret(), naverLoginTitle);

        AlertDialog dialog = new AlertDialog.Builder(this.activity)
                .setTitle("네이버 로그인")
                .setView(loginView)
                .setPositiveButton("결제 계속 진행", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPaymentConfirm("네이버를");
                    }
                })
                .setNeutralButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        OAuthLoginButton loginButton = (OAuthLoginButton) loginView.findViewById(R.id.login_button);
        loginButton.setOAuthLoginHandler(new NaverLoginHandler(this, loginButton, instance, dialog));
    }

    /**
     * system is the provider name with its Korean object particle attached, and it fills both the
     * title and the message. Confirming opens the free-use prompt, and cancelling ends the flow.
     */
    void showPaymentConfirm(String system) {
        new AlertDialog.Builder(this.activity)
                .setTitle(system + " 통한 결제")
                .setMessage(system + " 통해 " + this.product + " 구매하시겠습니까?")
                .setPositiveButton("결제", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showFreeUsePrompt();
                    }
                })
                .setNeutralButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    /**
     * A typed-phrase gate, whose layout must contain an EditText with id verification. The
     * positive button is fetched after show and stays disabled until the text equals
     * expectedResponse exactly. Any later edit that breaks the match disables it again.
     */
    private void showVerificationDialog(String title, String expectedResponse,
                                        String buttonName, int resource, final Runnable action) {
        View introView = this.activity.getLayoutInflater().inflate(resource, null);

        AlertDialog dialog = new AlertDialog.Builder(this.activity)
                .setTitle(title)
                .setView(introView)
                .setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                })
                .setNeutralButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        dialog.show();

        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);

        EditText verification = (EditText) introView.findViewById(R.id.verification);
        verification.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().equals(expectedResponse)) {
                    positiveButton.setEnabled(true);
                } else {
                    positiveButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * The entry point. It initialises loginState, records the product for the confirmation text,
     * then shows the intro phrase gate. Whether the Facebook app package is installed decides
     * which login follows.
     */
    public void startPurchase(String product) {
        this.loginState.initialize();
        this.product = product;

        final Runnable purchaseProcess = new Runnable() {
            @Override
            public void run() {
                if (isPackageInstalled("com.facebook.katana")) {
                    showFacebookLogin();
                } else {
                    showNaverLogin();
                }
            }};

        showVerificationDialog("청소년 전용 결제", "계속 진행", "결제 계속 진행",
                R.layout.student_intro, purchaseProcess);
    }
}
