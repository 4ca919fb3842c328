/*
 * Runs the app's main screen. It links to setup, settings, the tutorial, the typing game and help
 * pages, and it shows and sells the paid pass. It takes the shared billing manager and trial timer
 * from the application object, and refreshPurchaseViews redraws the purchase button and the expiry
 * text whenever either of them reports back. Listeners are attached in pairs and detached in the
 * matching teardown: the billing listener in onCreate and onResume, removed in onDestroy; the
 * activity and trial listener in onStart, removed in onStop. The purchase dialog sends a choice
 * either to a billing flow or to the student mail path.
 */
package com.galreVan.galreVanKeyboard_dinki;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.galtarix.inputmethod.latin.settings.SettingsActivity;
import com.galreVan.galreVanKeyboard_dinki.tutorial.TutorialActivity;
import com.galreVan.galreVanKeyboard_dinki.typing.TypingMainActivity;

import java.text.NumberFormat;
import java.util.Currency;

import app.guide.FacebookManager;
import app.guide.PurchaseGate;
import app.guide.StudentPaymentDialogs;

import billing.BillingManager;
import billing.TrialTimer;

import keyboard.prompt.InputMethodHelper;

public class GaltarixActivity extends Activity
{
    /**
     * Fetched in onCreate and only passed to the input method helper calls that decide whether
     * setup must open.
     */
    private InputMethodManager inputMethodManager;

    /**
     * Set at the end of onCreate, so the link handlers that log events rely on onCreate having
     * finished; onActivityResult reads its own copy from the application instead.
     */
    private FacebookManager analytics;
    private BillingManager billingManager;
    /**
     * Kept as a field so onResume can register the same instance again after another screen has
     * replaced it.
     */
    private BillingManager.BillingListener billingListener;
    private TrialTimer trialManager;

    private Button purchaseButton, purchaseInfoButton;
    private TextView expirationPrimaryText, expirationSecondaryText;
    private EditText testEdit;

    /**
     * Builds the mail-based purchase path used when the student box in the purchase dialog is
     * checked.
     */
    private StudentPaymentDialogs mailComposer;
    private PurchaseGate studentVerifier;

    private void openKeyboardSettings() {
        Intent intent = new Intent();
        intent.setClass(this, KeyboardSettings.class);
        startActivity(intent);
    }

    /**
     * Opens the input settings screen in a new task, clearing any copy of it already above in that
     * task; the extra asks it not to show the up arrow.
     */
    private void openInputSettings() {
        Intent intent = new Intent();
        intent.setClass(this, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("show_home_as_up", false);
        startActivity(intent);
    }

    private void openUrl(String url){
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        startActivity(webIntent);
    }

    /**
     * Converts the billing library's micro-units into a display price scaled by multiplier. For
     * example, 5,990,000 micros with multiplier 1/6 is 5.99 / 6 ≈ 0.998, formatted in the given
     * currency. Results above 100 request no fraction digits, so a 33,000 won six-month price
     * shows its monthly 5,500 with no decimals. Currency.getInstance throws for a code it does not
     * recognise.
     */
    private String formatPrice(long micros, String currency_id, double multiplier){
        Double price = ((double)micros / 1000000.0) * multiplier;
        Currency currency = Currency.getInstance(currency_id);
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        if(price > 100){
            formatter.setMaximumFractionDigits(0);
        }
        formatter.setCurrency(currency);
        return formatter.format(price);
    }

    /**
     * The positive button runs onIme and the negative button runs onEnglish; closing the dialog
     * any other way runs neither.
     */
    private void showKeyboardChooser(final Runnable onIme, final Runnable onEnglish){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this)
                .setTitle("키보드 선택")
                .setPositiveButton(R.string.ime_name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onIme.run();
                    }
                })
                .setNegativeButton(R.string.english_ime_name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onEnglish.run();
                    }
                });
        mBuilder.show();
    }

    /**
     * A status other than 3 hides every purchase view and skips the remaining checks. Otherwise a
     * one-time pass is checked first, then a subscription, then the trial. While the trial timer
     * is not ready the views are left as they were, until its onReady or onFailed callback calls
     * this again.
     */
    private void refreshPurchaseViews(){
        if(billingManager.getSubscriptionStatus() != 3){
            purchaseButton.setVisibility(View.INVISIBLE);
            purchaseInfoButton.setVisibility(View.GONE);
            expirationPrimaryText.setVisibility(View.INVISIBLE);
            expirationSecondaryText.setVisibility(View.INVISIBLE);
            return;
        }

        if(billingManager.hasPurchase()){
            purchaseButton.setVisibility(View.GONE);
            purchaseInfoButton.setVisibility(View.VISIBLE);
            expirationSecondaryText.setVisibility(View.GONE);
            expirationPrimaryText.setVisibility(View.INVISIBLE);
            // The text is set even though the view has just been made invisible, so it is ready if
            // another path shows the view.
            expirationPrimaryText.setText("정식 사용중");

        } else if(billingManager.isSubscribed()){
            purchaseButton.setVisibility(View.GONE);
            purchaseInfoButton.setVisibility(View.VISIBLE);
            expirationSecondaryText.setVisibility(View.GONE);
            expirationPrimaryText.setVisibility(View.INVISIBLE);
            expirationPrimaryText.setText("정식 사용중");

        } else if(!trialManager.isReady()) {
            return;
        } else if(trialManager.isExpired()){
            purchaseButton.setVisibility(View.VISIBLE);
            purchaseInfoButton.setVisibility(View.GONE);
            expirationSecondaryText.setVisibility(View.GONE);
            expirationPrimaryText.setVisibility(View.VISIBLE);
            expirationPrimaryText.setText("무료 사용 기간이 만료되었습니다.");

        } else {
            purchaseButton.setVisibility(View.VISIBLE);
            purchaseInfoButton.setVisibility(View.GONE);
            expirationSecondaryText.setVisibility(View.GONE);
            expirationPrimaryText.setVisibility(View.VISIBLE);
            expirationPrimaryText.setText("남은 무료 사용 기간: " + trialManager.getDaysLeft() + "일");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Uses the application's analytics instance, not the field, so it works even when the
        // field has not been assigned yet.
        FacebookManager analytics = ((GaltarixApplication) getApplication()).getAnalytics();
        // If the analytics callback manager accepts this result, it is consumed and the default
        // handling is skipped.
        if (analytics != null && analytics.isInitialized() && analytics.getCallbackManager().onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(){
        // The first back press only removes focus from the test field, which stops typing into it;
        // a second press leaves the screen.
        if(testEdit.hasFocus()){
            testEdit.clearFocus();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((GaltarixApplication)getApplication()).refresh();
        setContentView(R.layout.activity_galtarix);

        purchaseButton = (Button) findViewById(R.id.purchase_button);
        purchaseInfoButton = (Button) findViewById(R.id.purchase_info_button);
        expirationPrimaryText = (TextView) findViewById(R.id.expiration_primary_text);
        expirationSecondaryText = (TextView) findViewById(R.id.expiration_secondary_text);
        testEdit = (EditText) findViewById(R.id.test_edit);

        GaltarixApplication galtarixApplication = (GaltarixApplication) getApplication();
        trialManager = galtarixApplication.getAppState();
        billingManager = galtarixApplication.getSubscriptionManager();

        // The listener is set on every create and again in onResume (the typing game sets its own),
        // and cleared in onDestroy, so the screen in front receives billing updates.
        billingListener = new BillingManager.BillingListener() {
            @Override
            public void onUpdated() {
                // Gives the billing manager a runnable that shows the expired dialog; when, or
                // whether, it runs is decided inside BillingManager.
                billingManager.postCallback(new Runnable() {
                    @Override
                    public void run() {
                        BillingManager.createExpiredDialog(GaltarixActivity.this).show();
                    }
                });
                refreshPurchaseViews();
            }

            @Override
            public void onPurchaseResult(boolean result,String error) {
                // Only failures get a toast, whatever the error text; both outcomes then redraw
                // the purchase views.
                if (!result) {
                    Toast.makeText(GaltarixActivity.this, "딩굴 키보드 이용권 구매 취소", Toast.LENGTH_SHORT).show();
                }
                refreshPurchaseViews();
            }
        };
        billingManager.setListener(billingListener);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // True only when the user has neither a pass nor a subscription and the trial timer is
        // ready and reports expiry; a trial that is not yet ready counts as not expired here.
        boolean trial = !(billingManager.hasPurchase() || billingManager.isSubscribed()) && trialManager.isReady() && trialManager.isExpired();
        // open setup when the keyboard is not selected or not enabled, unless the free trial has run out
        if(!trial
                && (!(InputMethodHelper.isImeDefault(this, inputMethodManager, 0)
                        || InputMethodHelper.isImeDefault(this, inputMethodManager, 1))
                || (!InputMethodHelper.isImeEnabled(this, inputMethodManager, 0)
                && !InputMethodHelper.isImeEnabled(this, inputMethodManager, 1)))
                ) {
            openNewSetupActivity(null);
        }

        mailComposer = new StudentPaymentDialogs(this);
        studentVerifier =  ((GaltarixApplication) getApplication()).getStudentVerifier();
        analytics = ((GaltarixApplication) getApplication()).getAnalytics();
    }

    @Override
    protected void onDestroy() {
        // Cleared so the billing manager stops calling back into a destroyed activity.
        billingManager.setListener(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops focus when leaving, so the test field does not keep it on return.
        testEdit.clearFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks billing for fresh status before the listener is set back and the views are redrawn
        // from the current values.
        billingManager.refreshSubscription();
        // The typing game replaces the billing listener; the main screen takes it back here, after
        // the refresh, which may clear it.
        billingManager.setListener(billingListener);
        refreshPurchaseViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        billingManager.postCallback(new Runnable() {
            @Override
            public void run() {
                BillingManager.createExpiredDialog(GaltarixActivity.this).show();
            }
        });
        // Lets billing flows launch from this activity only while it is visible; onStop sets it
        // back to null.
        billingManager.setActivity(this);

        // Both outcomes redraw, so refreshPurchaseViews can leave its not-ready early return once
        // the trial timer finishes, whether or not it succeeded.
        trialManager.setListener(new TrialTimer.TrialCallback() {
            @Override
            public void onReady() {
                refreshPurchaseViews();
            }

            @Override
            public void onFailed() {
                refreshPurchaseViews();
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart so the billing manager and trial timer hold no reference to a
        // stopped activity.
        billingManager.setActivity(null);
        trialManager.setListener(null);
    }

    public void openHowToUse(View view) {
        analytics.logEvent("OPEN_MANUAL");
        openUrl("http://m.community.example/ArticleRead.nhn?clubid=10000000&articleid=28&page=2&boardtype=L&menuid=1");
    }

    public void openNaverCafe(View view) {
        analytics.logEvent("OPEN_NAVER_CAFE");
        openUrl("http://community.example/keyboard-club");
    }

    /**
     * Same as openSetupActivity except that it passes type 1; onCreate also calls it directly with
     * a null view.
     */
    public void openNewSetupActivity(View view) {
        Intent intent = new Intent();
        intent.setClass(this,SetupActivity.class);
        intent.putExtra("type",1);
        startActivity(intent);
    }

    /**
     * Builds the purchase dialog from three products: the subscription's first pricing phase, and
     * the one-time offers for six months and one year. Monthly figures divide the six-month prices
     * by 6 and the yearly price by 12. Every product and offer is read without a null check, so
     * all three must already be loaded.
     */
    public void openPurchaseActivity(View view) {
        boolean isPlayStore = billingManager.isBillingReady();
        StringBuilder extraText = new StringBuilder();

        ProductDetails subscription_product = billingManager.getSixMonthProduct();
        ProductDetails one_year_product = billingManager.getOneYearProduct();

        ProductDetails product = billingManager.getSubscriptionProduct();
        // The auto-renewal notes apply only when store billing is ready, which is also the only
        // case in which the subscription option stays visible.
        if(isPlayStore) {
            extraText.append("<small>* 정기 결제시 6개월 마다 자동 결제되며, \"플레이 스토어->딩굴 키보드\"에서 취소가능합니다.<br/></small>");
            extraText.append("<small>* 정기 결제시 추후 가격 변동에 대한 영향을 받지 않습니다.<br/></small>");
        }
        extraText.append("<small>* 체크 카드 결제시 카드사에 따라 해외 결제로 인한 과도한 수수료(500원)가 나올 수 있으니 결제 전에 확인 부탁드립니다.<br/></small>");
        Spanned extra = Html.fromHtml(extraText.toString());

        @SuppressLint("InflateParams") final View dialogView =
                getLayoutInflater().inflate(R.layout.purchase_view, null);
        final RadioButton regularRadio =
                (RadioButton) dialogView.findViewById(R.id.regularPurchase);
        final TextView regularText = (TextView) dialogView.findViewById(R.id.regularPurchaseText);
        final RadioButton halfYearRadio =
                (RadioButton) dialogView.findViewById(R.id.halfYearPurchase);
        final TextView halfYearText = (TextView) dialogView.findViewById(R.id.halfYearPurchaseText);
        final TextView oneYearText = (TextView) dialogView.findViewById(R.id.oneYearPurchaseText);
        final TextView purchaseDescription =(TextView) dialogView.findViewById(R.id.purchaseDescription);
        final TextView studentDescription =(TextView) dialogView.findViewById(R.id.studentDescription);
        final RadioButton oneYearRadio =
                (RadioButton) dialogView.findViewById(R.id.oneYearPurchase);
        final CheckBox agreeBox = (CheckBox) dialogView.findViewById(R.id.student);

        ProductDetails.PricingPhase phase = product.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
        regularText.setText(Html.fromHtml(phase.getFormattedPrice() +  " / 6개월 &nbsp;&nbsp; <small>(1달: "
                + formatPrice(phase.getPriceAmountMicros(), phase.getPriceCurrencyCode(),1.0/6.0) + ")</small>"));

        ProductDetails.OneTimePurchaseOfferDetails offer = subscription_product.getOneTimePurchaseOfferDetails();
        halfYearText.setText(Html.fromHtml(offer.getFormattedPrice() + " &nbsp;&nbsp; <small>(1달: "
                + formatPrice(offer.getPriceAmountMicros(), offer.getPriceCurrencyCode(),1.0/6.0) + ")</small>"));

        ProductDetails.OneTimePurchaseOfferDetails year_offer = one_year_product.getOneTimePurchaseOfferDetails();
        oneYearText.setText(Html.fromHtml(year_offer.getFormattedPrice() + " &nbsp;&nbsp; <small>(1달: "
                + formatPrice(year_offer.getPriceAmountMicros(), year_offer.getPriceCurrencyCode(),1.0/12.0) + ")</small>"));

        purchaseDescription.setText(extra);
        studentDescription.setText(Html.fromHtml("<small>* 소액 결제 및 신용카드 결제가 불가능한 청소년(20세 미만)을 위한 방법이며, " +
                "방법이 다소 복잡합니다.<br/></small>"));

        // Without store billing the subscription row is hidden and six months is preselected, so a
        // choice is still made.
        if(!isPlayStore) {
            regularRadio.setVisibility(View.GONE);
            regularText.setVisibility(View.GONE);
            halfYearRadio.setChecked(true);
        }

        // The student checkbox and its description appear only when the verifier supports that
        // path.
        if(!studentVerifier.isSupported()){
            agreeBox.setVisibility(View.GONE);
            studentDescription.setVisibility(View.GONE);
        }

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this)
                .setTitle("이용권 구매")
                .setView(dialogView)
                .setPositiveButton("구매", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A checked student box overrides the billing flows. The chosen plan and
                        // its price go into a Korean phrase for the mail composer, and the phrase
                        // stays empty if no radio button is checked.
                        if(agreeBox.isChecked()){
                            String paymentType = "";
                            if(regularRadio.isChecked()){
                                paymentType = "정기 결제" + " (" + product.getSubscriptionOfferDetails().get(0).
                                        getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + ")를";
                            } else if(halfYearRadio.isChecked()){
                                paymentType = "6개월 이용권" + " (" + subscription_product.getOneTimePurchaseOfferDetails().getFormattedPrice() + ")을";
                            } else if(oneYearRadio.isChecked()){
                                paymentType = "1년 이용권" + " (" + one_year_product.getOneTimePurchaseOfferDetails().getFormattedPrice() + ")을";
                            }
                            mailComposer.startPurchase(paymentType);
                        } else {
                            // Without the student box, each radio button maps to one billing call;
                            // with none selected, a toast reports the missing choice and nothing
                            // is bought.
                            if (regularRadio.isChecked()) {
                                billingManager.subscribe(GaltarixActivity.this);
                            } else if(halfYearRadio.isChecked()) {
                                billingManager.buySixMonth(GaltarixActivity.this);
                            } else if(oneYearRadio.isChecked()) {
                                billingManager.buyOneYear(GaltarixActivity.this);
                            } else {
                                Toast.makeText(GaltarixActivity.this, "옵션이 선택되지 않았습니다.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .setNeutralButton("자주하는 질문 모음", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl("https://docs.example/document/faq");
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        mBuilder.show();

    }

    public void openSettings(View view) {
        // The first choice opens the keyboard's own settings and the second opens the input
        // settings activity.
        showKeyboardChooser(this::openKeyboardSettings, this::openInputSettings);
    }

    public void openSetupActivity(View view) {
        Intent intent = new Intent();
        intent.setClass(this,SetupActivity.class);
        startActivity(intent);
    }

    public void openThemeArchieve(View view) {
        analytics.logEvent("OPEN_THEME_ARCHIVE");
        openUrl("http://m.community.example/ArticleList.nhn?search.clubid=10000000&search.menuid=11&search.boardtype=I");
    }

    public void openTutorial(View view) {
        Intent intent = new Intent();
        intent.setClass(this,TutorialActivity.class);
        startActivity(intent);
    }

    /**
     * The typing game sets its own billing listener, which onResume replaces again when this
     * screen returns.
     */
    public void openTypingGame(View view) {
        Intent intent = new Intent();
        intent.setClass(this,TypingMainActivity.class);
        analytics.logEvent("OPEN_TYPING_GAME");
        startActivity(intent);
    }

    public void purchaseSubscription(View view) {
        billingManager.subscribe(this);
    }

    public void cancelSubscription(View view) {

    }

    public void consumePurchase(View view) {

    }

    /**
     * Shows purchase and expiry dates for a one-time pass, or a store link for a subscription;
     * with neither, no dialog appears.
     */
    public void showPurchaseInfo(View view) {
        String message;
        AlertDialog.Builder mBuilder;

        if(billingManager.hasPurchase()) {
            message = "결제일: " + billingManager.getPurchaseDate() + '\n' +
                    "만료일: " + billingManager.getExpiryDate() + '\n';

            mBuilder = new AlertDialog.Builder(this)
                    .setTitle("이용권 정보")
                    .setMessage(message)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        } else if(billingManager.isSubscribed()) {
            message = "정기 결제 이용 중입니다.\n\n" +
                    "이용권 관리는 플레이 스토어에 이루어집니다. 이용권 확인 혹은 취소를 위해서는 플레이 스토어에 방문해주세요.";

            mBuilder = new AlertDialog.Builder(this)
                    .setTitle("이용권 정보")
                    .setMessage(message)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setNeutralButton("플레이 스토어", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/account/subscriptions"));
                            startActivity(webIntent);
                        }
                    });
        } else {
            return;
        }

        mBuilder.show();
    }
}
