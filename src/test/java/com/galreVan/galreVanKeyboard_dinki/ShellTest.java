/*
 * Robolectric tests of the companion app's main screen, GaltarixActivity, and of the helpers
 * around it: setup redirection, trial state from a failed server call or cached preferences, menu
 * buttons that open activities or links and log events, the purchase dialogs over BillingHelper's
 * purchases, price formatting, the signature hash and the student dialogs. setUp runs paused
 * AsyncTasks inline, so work started during launch finishes inside launch(). Tests that need a
 * trial write it with cacheTrial before launching. Tests that add a purchase keep it in owned, so
 * tearDown can consume it.
 */
package com.galreVan.galreVanKeyboard_dinki;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galtarix.inputmethod.latin.settings.SettingsActivity;
import com.galreVan.galreVanKeyboard_dinki.tutorial.TutorialActivity;
import com.galreVan.galreVanKeyboard_dinki.typing.TypingMainActivity;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.guide.StudentPaymentDialogs;
import app.signature.AppSignatureHelper;
import iab.BillingHelper;
import iab.Purchase;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * One day in milliseconds, used to place trial ends and purchase times relative to now.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * Application context shared with the launched activities, through which preferences and
     * system services are reached.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Purchase added by the current test; a test clears it when the app has already consumed it.
     */
    private Purchase owned;

    @Before
    public void setUp() {
        // Paused AsyncTasks run their background work synchronously on the calling thread instead
        // of on an executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Consumes any purchase a test added so it is not left owned, using an empty key string
        // and a callback that ignores the result.
        if (owned != null) new BillingHelper(context, "").consumeAsync(owned, (purchase, result) -> {});
    }

    private ActivityController<GaltarixActivity> launch() {
        // setup() takes the activity through create, start, resume and visible; idling then runs
        // posted work such as dialogs and task results.
        ActivityController<GaltarixActivity> controller = Robolectric.buildActivity(GaltarixActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /** A trial answer that the server once gave, kept in the preferences. */
    private void cacheTrial(long expiration) {
        // The expiration is absolute wall-clock time. The last server time is set to now, and
        // commit() writes before launch reads the values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_expiration_time", expiration)
                .putLong("pref_last_servertime", System.currentTimeMillis()).commit();
    }

    /**
     * The menu buttons are the direct children of the first child of the first child of the
     * content view. They are matched by their text, and a button nested deeper or outside that
     * container fails the test.
     */
    private void click(GaltarixActivity activity, int textId) {
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i);
            if (view instanceof Button && ((Button) view).getText().toString().equals(context.getString(textId))) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + context.getString(textId));
    }

    /**
     * Consumes the next started activity, so calls must follow the order in which activities were
     * started; it throws if none was started.
     */
    private Intent opened(GaltarixActivity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The log check scans every AppEvents entry, so an earlier entry with the same event name
     * would also satisfy it.
     */
    private void assertLink(GaltarixActivity activity, int textId, String event, String host) {
        click(activity, textId);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(host, intent.getData().getHost());
        assertTrue(ShadowLog.getLogsForTag("AppEvents").stream().anyMatch(l -> l.msg.equals(event)));
    }

    /**
     * Clicks a button on the latest dialog of any kind, cast to AlertDialog, then runs what the
     * click posted.
     */
    private void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private TextView text(AlertDialog dialog, int id) {
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void startCreatesManagersAndOpensSetupUntilTheKeyboardIsChosen() {
        GaltarixActivity activity = launch().get();
        GaltarixApplication app = (GaltarixApplication) activity.getApplication();
        assertNotNull(app.getAnalytics());
        assertNotNull(app.getStudentVerifier());
        assertEquals(3, app.getSubscriptionManager().getSubscriptionStatus());
        assertEquals(1, opened(activity, SetupActivity.class).getIntExtra("type", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.test_edit).getVisibility());

        // The InputMethodInfo names this package's SoftKeyboard; its id is the value stored as the
        // default input method.
        InputMethodInfo ime = new InputMethodInfo(context.getPackageName(), SoftKeyboard.class.getName(), "ime", null);
        shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(ime));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, ime.getId());
        GaltarixActivity second = launch().get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void trialServerRefusesAndWithoutCacheTheLicenceBlockStaysHidden() {
        GaltarixActivity activity = launch().get();
        GaltarixApplication app = (GaltarixApplication) activity.getApplication();
        assertTrue(ShadowLog.getLogsForTag("RemoteProxy").stream().anyMatch(l -> l.msg.startsWith("Fail to get data")));
        assertFalse(app.getAppState().isReady());
        assertFalse(app.getVersionTracker().shouldCheckVersion());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.purchase_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.purchase_info_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.expiration_primary_text).getVisibility());
    }

    @Test
    public void refusedServerFallsBackToTheCachedTrial() {
        // The extra hour keeps the shown count at 10 days even though milliseconds pass before it
        // is computed, so the remaining time is rounded down to whole days.
        cacheTrial(System.currentTimeMillis() + 10 * DAY + TimeUnit.HOURS.toMillis(1));
        GaltarixActivity activity = launch().get();
        assertEquals("남은 무료 사용 기간: 10일",
                ((TextView) activity.findViewById(R.id.expiration_primary_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase_button).getVisibility());
    }

    @Test
    public void expiredCachedTrialShowsExpiry() {
        // A trial that ended an hour ago shows the expiry message and keeps the purchase button.
        cacheTrial(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1));
        GaltarixActivity activity = launch().get();
        assertEquals("무료 사용 기간이 만료되었습니다.",
                ((TextView) activity.findViewById(R.id.expiration_primary_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase_button).getVisibility());
    }

    @Test
    public void eachHandlerOpensWhatItNames() {
        GaltarixActivity activity = launch().get();
        shadowOf(activity).clearNextStartedActivities();
        assertLink(activity, R.string.main_how_to_use, "OPEN_MANUAL", "m.community.example");
        assertLink(activity, R.string.main_naver_cafe, "OPEN_NAVER_CAFE", "community.example");
        assertLink(activity, R.string.main_theme_archive, "OPEN_THEME_ARCHIVE", "m.community.example");
        click(activity, R.string.main_tutorial);
        opened(activity, TutorialActivity.class);
        click(activity, R.string.main_typing_game);
        opened(activity, TypingMainActivity.class);
        assertTrue(ShadowLog.getLogsForTag("AppEvents").stream().anyMatch(l -> l.msg.equals("OPEN_TYPING_GAME")));
        click(activity, R.string.main_setup);
        assertEquals(1, opened(activity, SetupActivity.class).getIntExtra("type", 0));
        click(activity, R.string.main_setup_old);
        assertFalse(opened(activity, SetupActivity.class).hasExtra("type"));

        click(activity, R.string.main_settings);
        press(DialogInterface.BUTTON_POSITIVE);
        opened(activity, KeyboardSettings.class);
        click(activity, R.string.main_settings);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(opened(activity, SettingsActivity.class).getBooleanExtra("show_home_as_up", true));
    }

    @Test
    public void purchaseDialogShowsMonthlyPricesAndTheUnpaidFlowReachesTheScreen() {
        cacheTrial(System.currentTimeMillis() + 10 * DAY);
        ActivityController<GaltarixActivity> controller = launch();
        GaltarixActivity activity = controller.get();
        // to the typing game and back first: it sets its own billing listener (and needs the
        // ANDROID_ID that a device always has)
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        click(activity, R.string.main_typing_game);
        // The main activity is paused and stopped while the typing activity runs a full lifecycle
        // from its intent; the main activity is then restarted and resumed before the purchase
        // button is used.
        controller.pause().stop();
        Robolectric.buildActivity(TypingMainActivity.class, opened(activity, TypingMainActivity.class))
                .setup().pause().stop().destroy();
        controller.restart().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase_button).getVisibility());
        activity.findViewById(R.id.purchase_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("₩4,900 / 6개월 \u00a0\u00a0 (1달: ₩817)", text(dialog, R.id.regularPurchaseText).getText().toString());
        assertEquals("₩5,900 \u00a0\u00a0 (1달: ₩983)", text(dialog, R.id.halfYearPurchaseText).getText().toString());
        assertEquals("₩9,900 \u00a0\u00a0 (1달: ₩825)", text(dialog, R.id.oneYearPurchaseText).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.student).getVisibility());

        ((RadioButton) dialog.findViewById(R.id.halfYearPurchase)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("딩굴 키보드 이용권 구매 취소", ShadowToast.getTextOfLatestToast());
        assertFalse(((GaltarixApplication) activity.getApplication()).getSubscriptionManager().hasPurchase());

        activity.findViewById(R.id.purchase_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("옵션이 선택되지 않았습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatPriceKeepsFractionsOnlyUpToOneHundred() throws Exception {
        java.lang.reflect.Method format = GaltarixActivity.class.getDeclaredMethod("formatPrice", long.class, String.class, double.class);
        format.setAccessible(true);
        GaltarixActivity activity = Robolectric.buildActivity(GaltarixActivity.class).get();
        assertEquals("$1.50", format.invoke(activity, 9000000L, "USD", 1.0 / 6.0));
        assertEquals("$150", format.invoke(activity, 900000000L, "USD", 1.0 / 6.0));
    }

    @Test
    public void oneYearPassShowsItsInfoAndOutlivesSixMonths() {
        long bought = System.currentTimeMillis() - 200 * DAY;
        owned = BillingHelper.addPurchase("one_year_one_time_production", bought);
        cacheTrial(System.currentTimeMillis());
        ActivityController<GaltarixActivity> controller = launch();
        GaltarixActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase_info_button).getVisibility());
        activity.findViewById(R.id.purchase_info_button).performClick();
        DateFormat df = DateFormat.getDateInstance();
        assertEquals("결제일: " + df.format(new Date(bought)) + "\n만료일: " + df.format(new Date(bought + 366 * DAY)) + "\n",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        controller.pause().stop().restart();
        shadowOf(getMainLooper()).idle();
        assertTrue(((GaltarixApplication) activity.getApplication()).getSubscriptionManager().hasPurchase());
    }

    @Test
    public void expiredSixMonthPassIsConsumedWithNotificationAndDialog() {
        owned = BillingHelper.addPurchase("six_month_one_time_production", System.currentTimeMillis() - 184 * DAY);
        cacheTrial(System.currentTimeMillis());
        ActivityController<GaltarixActivity> controller = launch();
        assertTrue(((GaltarixApplication) controller.get().getApplication()).getSubscriptionManager().hasPurchase());

        controller.pause().stop().restart();
        shadowOf(getMainLooper()).idle();
        assertEquals("딩굴 키보드 이용권 만료", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertFalse(((GaltarixApplication) controller.get().getApplication()).getSubscriptionManager().hasPurchase());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // The app has already consumed the purchase, so tearDown is kept from consuming it again.
        owned = null;
    }

    @Test
    public void signatureHashJoinsOneLineHashPerCertificate() {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] { new Signature("01"), new Signature("02") };
        assertTrue(AppSignatureHelper.getSignatureHash(context).matches("[A-Za-z0-9+/]{27}=:[A-Za-z0-9+/]{27}="));
    }

    @Test
    public void studentDialogsNeedThePhraseAndNaverSignInIsRefused() {
        GaltarixActivity activity = launch().get();
        new StudentPaymentDialogs(activity).startPurchase("6개월 이용권 (₩5,900)을");
        AlertDialog intro = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Button next = intro.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(next.isEnabled());
        ((EditText) intro.findViewById(R.id.verification)).setText("계속 진행");
        assertTrue(next.isEnabled());
        press(DialogInterface.BUTTON_POSITIVE);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.login_button).performClick();
        assertEquals("네이버 로그인 실패", ShadowToast.getTextOfLatestToast());
    }
}
