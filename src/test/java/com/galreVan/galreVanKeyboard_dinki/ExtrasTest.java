/*
 * Robolectric checks of several keyboard-service features, and each test builds its own fixture.
 * startKeyboard creates the service, gives its window a token, binds it to a focused editor and
 * returns the keyboard view, which it reads by reflection. Tests drive the service through onKey,
 * touch events on that view, or clicks on the views it opens. They read results from the editor
 * text and from shared preferences. The main looper is idled after each step so that posted work
 * has run before a check. Static state, namely the guide's day counter and the subtype shadow's
 * list, is reset by the tests that depend on it.
 */
package com.galreVan.galreVanKeyboard_dinki;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import app.guide.CandidateUtils;
import app.guide.KeyboardGuide;
import com.galreVan.galreVanKeyboard_dinki.view.BaseKeyboard;
import iab.BillingHelper;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Issue 6: emoji panel, keyboard settings, setup wizard, voice input, guide nag, typing speed. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
    /**
     * The application context and its default preferences, shared by the fixture helpers and the
     * assertions.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by startKeyboard; tests that use keyboard, editor or info must call it or restartInput
     * first.
     */
    private SoftKeyboard keyboard;
    private EditText editor;
    private EditorInfo info;

    /** The keyboard service bound to a real editor, as the system starts it; returns its view. */
    private View startKeyboard() {
        // commit rather than apply, so the values are stored before the service is created a few
        // lines below.
        prefs.edit().putString("last_version", "1.0").putInt("notice_version", 23)
                .putBoolean("latin_key_intro_shown", true).putBoolean("async_inputconnection", false).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        editor = new EditText(activity);
        activity.setContentView(editor);
        editor.requestFocus();
        keyboard = Robolectric.buildService(SoftKeyboard.class).create().get();
        // setToken is not public, so reflection installs a fresh Binder; showWindow needs a window
        // token to attach the keyboard window.
        try { // the window token that the system gives the keyboard window
            Method setToken = keyboard.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
            setToken.setAccessible(true);
            setToken.invoke(keyboard.getWindow(), new Binder());
            // Binds the editor before showWindow, so the shown window already has an input
            // connection.
            restartInput();
            keyboard.showWindow(true);
            idle();
            // The editor's window keeps the focus, so key events such as delete reach it.
            ((ShadowViewRootImpl) Shadow.extract(editor.getViewRootImpl())).callWindowFocusChanged(true);
            // The service's view field is private; it is read after showWindow, when the window
            // has been shown.
            return (View) field(keyboard, "keyboardView");
        } catch (Exception e) {
            // Reflection throws checked exceptions; wrapping them in AssertionError fails the test
            // with the cause attached.
            throw new AssertionError(e);
        }
    }

    /**
     * Width is fixed at 480; height 0 means unspecified, letting the view pick its own height,
     * otherwise the height is forced exactly.
     */
    private static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), height == 0
                ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                : View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * A fresh EditorInfo and a new connection on each call, as the system does on each input
     * start; tests use this to make the service re-read settings or deliver pending text.
     */
    private void restartInput() {
        info = new EditorInfo();
        ((InputMethod) keyboard.onCreateInputMethodInterface())
                .startInput(editor.onCreateInputConnection(info), info);
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted work such as commits to the editor
        // has finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text() {
        idle();
        return editor.getText().toString();
    }

    /**
     * getDeclaredField looks only at the owner's own class, so the field must be declared there
     * and not in a superclass.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the panel asks Paint.hasGlyph, which needs real fonts
    public void emojiPanelCommitsRemembersAndRunsItsButtons() throws Exception {
        LatinKeyboardView view = (LatinKeyboardView) startKeyboard();
        // Enter stroked upwards opens the panel.
        BaseKeyboard.Key2 enter = null;
        // Enter is the key whose first code is 10; the last such key in the list wins.
        for (BaseKeyboard.Key2 key : view.getKeyboard().getKeys()) {
            if (key.codes[0] == 10) enter = key;
        }
        // Touch coordinates are relative to the view, so the view's padding is added to the key's
        // own position to hit its centre.
        float x = enter.x + enter.width / 2f + view.getPaddingLeft();
        float y = enter.y + enter.height / 2f + view.getPaddingTop();
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger moves 200 pixels up within 100 ms and lifts there, an upward stroke rather
        // than a tap.
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 200, 0));
        idle();
        EmojiView emoji = (EmojiView) field(keyboard, "emojiView");
        assertTrue(emoji.isAttachedToWindow());
        // The panel is measured 400 pixels tall and laid out, so its recycler views create child
        // rows that can be clicked.
        layOut(emoji, 400);

        // A tap on the first face commits it and puts it first in the recents.
        RecyclerView list = emoji.findViewById(R.id.emoji_list);
        list.getChildAt(0).findViewById(R.id.emoji1).performClick();
        assertEquals("\uD83D\uDE00", text());
        // Recents are stored as code-point strings; the grinning face is stored as "1F600".
        assertEquals("1F600", prefs.getString("pref_last_use_emojies", null));

        // The symbols tab is remembered; its first entry has a display part and a variation.
        RecyclerView types = emoji.findViewById(R.id.emoji_type);
        // Tab position 5 is the symbols tab; its index is what is stored.
        types.getChildAt(5).performClick();
        assertEquals(5, prefs.getInt("pref_last_emoji_type", 0));
        // Laid out again so the list shows the newly chosen tab's rows before one is clicked.
        layOut(emoji, 400);
        list.getChildAt(0).findViewById(R.id.emoji1).performClick();
        assertEquals("\uD83D\uDE00\u2764\uFE0F", text());
        // The new entry goes first and entries are joined by '|'. Inside an entry, ',' becomes %2C
        // and '|' becomes %7C, so "2764,FE0F|2764" is stored as "2764%2CFE0F%7C2764" ahead of
        // "1F600".
        assertEquals("2764%2CFE0F%7C2764|1F600", prefs.getString("pref_last_use_emojies", null));

        emoji.findViewById(R.id.custom0).performClick(); // ⌫ deletes the heart and its variation
        assertEquals("\uD83D\uDE00", text());
        emoji.findViewById(R.id.custom5).performClick(); // "^^", a literal label
        assertEquals("\uD83D\uDE00^^", text());
        emoji.findViewById(R.id.emoji_close).performClick();
        assertFalse(emoji.isAttachedToWindow());
    }

    @Test
    public void settingsListSkinsAndAChangeAppliesAtTheNextInputStart() {
        KeyboardSettings settings = Robolectric.buildActivity(KeyboardSettings.class).setup().get();
        ListPreference skin = (ListPreference) settings.findPreference("skin_selection");
        // The skin list offers exactly three values.
        assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(skin.getEntryValues()));
        // Opening the screen stores every default, under the type that the keyboard reads.
        assertEquals("multitouch", prefs.getString("touch_menu", null));
        startKeyboard();
        // Unchecking the preference does not change the running service; the preview setting
        // changes only after restartInput starts a new input.
        assertTrue(keyboard.isPreviewOn());
        ((CheckBoxPreference) settings.findPreference("preview_on")).setChecked(false);
        assertTrue(keyboard.isPreviewOn());
        restartInput();
        assertFalse(keyboard.isPreviewOn());
    }

    /**
     * Builds an InputMethodInfo for the app's package with the given service class, so the id
     * matches what the setup screen compares against.
     */
    private static InputMethodInfo ime(String className) {
        return new InputMethodInfo("com.galreVan.galreVanKeyboard_dinki", className, "ime", null);
    }

    /** Robolectric's InputMethodManager knows no enabled subtypes; the setup test gives them. */
    @Implements(InputMethodManager.class)
    public static class SubtypeShadow extends ShadowInputMethodManager {
        /**
         * Static and shared by every instance of the shadow, so each test that uses it clears it
         * first.
         */
        static final List<InputMethodSubtype> subtypes = new ArrayList<>();

        /**
         * Returns the same list for any IME and either value of implicit, so a test controls what
         * counts as enabled.
         */
        @Implementation
        protected List<InputMethodSubtype> getEnabledInputMethodSubtypeList(InputMethodInfo imi, boolean implicit) {
            return subtypes;
        }
    }

    private static InputMethodSubtype subtype(String locale) {
        return new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeLocale(locale).build();
    }

    @Test
    @Config(shadows = SubtypeShadow.class)
    public void setupWizardStepsThroughEnableSelectAndLanguage() {
        // Cleared because the list is static and may hold entries left by another test.
        SubtypeShadow.subtypes.clear();
        InputMethodManager imm = app.getSystemService(InputMethodManager.class);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // With no IME enabled, the enable step is active and opens the system input-method
        // settings.
        assertTrue(setup.findViewById(R.id.galtarix_enable).isEnabled());
        setup.findViewById(R.id.galtarix_enable).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS,
                shadowOf(setup).getNextStartedActivity().getAction());

        InputMethodInfo soft = ime(SoftKeyboard.class.getName());
        shadowOf(imm).setEnabledInputMethodInfoList(Arrays.asList(soft));
        // The activity re-checks its state when it regains focus, as it would on returning from
        // the system settings.
        setup.onWindowFocusChanged(true);
        assertFalse(setup.findViewById(R.id.galtarix_enable).isEnabled());
        assertTrue(setup.findViewById(R.id.galtarix_current).isEnabled());

        // Making the service the default IME completes the wizard for the default type.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, soft.getId());
        setup.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.galtarix_complete_text).getVisibility());

        // Type 1 is the LatinIME component: default, but its languages are not yet enabled.
        InputMethodInfo latin = ime("com.galtarix.inputmethod.latin.LatinIME");
        shadowOf(imm).setEnabledInputMethodInfoList(Arrays.asList(latin));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, latin.getId());
        // Extra "type" set to 1 selects the LatinIME flow, which also needs languages enabled
        // before it completes.
        SetupActivity latinSetup = Robolectric.buildActivity(SetupActivity.class,
                new Intent(app, SetupActivity.class).putExtra("type", 1)).setup().get();
        assertEquals(View.GONE, latinSetup.findViewById(R.id.galtarix_complete_text).getVisibility());
        assertTrue(latinSetup.findViewById(R.id.galtarix_locale).isEnabled());
        latinSetup.findViewById(R.id.galtarix_locale).performClick();
        Intent language = shadowOf(latinSetup).getNextStartedActivity();
        assertEquals(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS, language.getAction());
        // The language screen is opened for this IME alone, through its id.
        assertEquals(latin.getId(), language.getStringExtra(Settings.EXTRA_INPUT_METHOD_ID));
        // Two locales are now reported as enabled, and the next focus change shows completion.
        SubtypeShadow.subtypes.addAll(Arrays.asList(subtype("ko_KR"), subtype("en_US")));
        latinSetup.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, latinSetup.findViewById(R.id.galtarix_complete_text).getVisibility());
    }

    @Test
    public void voiceKeyRecognizesAndTheServiceCommitsAtTheNextInputStart() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "Recognizer";
        // Registers an activity for the speech-recognition action, so a query for recognizers
        // finds one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        startKeyboard();
        // Key code 975 is the voice key; it starts VoiceRecognition, not the recognizer directly.
        keyboard.onKey(975, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName(app, VoiceRecognition.class), started.getComponent());

        VoiceRecognition voice = Robolectric.buildActivity(VoiceRecognition.class, started).setup().get();
        // VoiceRecognition forwards the request with startActivityForResult, and the test answers
        // it.
        Intent request = shadowOf(voice).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("안녕하세요", "안녕")));
        // Of the two results, only the first is expected in the editor.
        shadowOf(voice).receiveResult(request, Activity.RESULT_OK, result);
        assertTrue(voice.isFinishing());
        idle();
        // The recognized text is committed only when input starts again, which is why the editor
        // stays unchanged until restartInput.
        restartInput();
        assertEquals("안녕하세요", text());
    }

    private static void resetGuideDays() throws Exception {
        // The field is static, so a value left by an earlier test would carry over; -1 is the
        // value these tests reset it to.
        Field days = KeyboardGuide.class.getDeclaredField("usingDays"); // static, kept across tests
        days.setAccessible(true);
        days.setInt(null, -1);
    }

    @Test
    public void guideNagOnTheTenthDaySetsPreviewAndGuide() throws Exception {
        resetGuideDays();
        startKeyboard();
        // Nine days counted so far, and the last use a day and a second ago, so the next key press
        // counts the tenth day.
        prefs.edit().putInt("guide_using_days", 9)
                .putLong("last_guide_used_date", System.currentTimeMillis() - 86_400_000L - 1000).commit();
        keyboard.onKey('a', null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView choices = (ListView) shadowOf(dialog).getView();
        // Clicks list position 1, the simple guide: preview on, guide off, and the day count reset
        // to 0.
        choices.performItemClick(choices, 1, 1); // simple guide
        assertTrue(keyboard.isPreviewOn());
        assertFalse(keyboard.isGuideOn());
        assertFalse(prefs.getBoolean("guide_on", true));
        assertEquals(0, prefs.getInt("guide_using_days", -1));
    }

    @Test
    public void guideDayCounting() throws Exception {
        resetGuideDays();
        startKeyboard();
        KeyboardGuide guide = new KeyboardGuide(keyboard);
        long now = System.currentTimeMillis();
        // Three and a half days away count one day of use; the time of day is kept.
        long last = now - 3 * 86_400_000L - 43_200_000L;
        prefs.edit().putLong("last_guide_used_date", last).commit();
        guide.checkGuideUsage(prefs);
        assertEquals(1, prefs.getInt("guide_using_days", 0));
        assertEquals(last + 3 * 86_400_000L, prefs.getLong("last_guide_used_date", 0));
        // A date in the future (clock set back) restarts from now without counting.
        prefs.edit().putLong("last_guide_used_date", now + 86_400_000L).commit();
        // A stored date ahead of now is replaced by a time no later than the current clock, and
        // the count stays at 1.
        guide.checkGuideUsage(prefs);
        assertEquals(1, prefs.getInt("guide_using_days", 0));
        assertTrue(prefs.getLong("last_guide_used_date", 0) <= System.currentTimeMillis());
        // With the guide off the count starts again.
        keyboard.setGuideOn(false);
        guide.checkGuideUsage(prefs);
        assertEquals(0, prefs.getInt("guide_using_days", -1));
    }

    @Test
    public void typingSpeedIsStoredFromTheService() throws Exception {
        startKeyboard();
        for (int i = 0; i < 25; i++) {
            keyboard.onKey('a', null);
            // A 2 ms pause after the first key makes the burst's measured duration nonzero.
            if (i == 0) Thread.sleep(2); // the tracker reads the wall clock
        }
        // 1.6 seconds of idle runs the tracker's idle timer, which stores the burst.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)); // idle flush
        SharedPreferences speed = app.getSharedPreferences("typing_speed", 0);
        // The count is summed over both languages, so the check holds whichever language the
        // service reports for 'a'.
        assertEquals(25, speed.getInt("pref_korean_count", 0) + speed.getInt("pref_english_count", 0));
        // After onFinishInputView the tracker is stopped, so the next 25 keys leave the total at
        // 25.
        keyboard.onFinishInputView(true);
        for (int i = 0; i < 25; i++) keyboard.onKey('a', null); // not counted while stopped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(25, speed.getInt("pref_korean_count", 0) + speed.getInt("pref_english_count", 0));
    }

    @Test
    public void speedArithmeticAndBurstRules() throws Exception {
        TypingSpeedTracker tracker = new TypingSpeedTracker(app);
        // 600 keys in 120,000 ms, which is 2 minutes, give 300 per minute; a zero duration gives 0
        // and no division by zero.
        assertEquals(300, tracker.calculateSpeed(600, 120_000));
        assertEquals(0, tracker.calculateSpeed(600, 0));
        SharedPreferences speed = app.getSharedPreferences("typing_speed", 0);
        tracker.start();
        // A burst of 20 keys is dropped, so nothing is stored and the default -1 comes back.
        typeBurst(tracker, 1, 20); // 20 keys or fewer are dropped
        assertEquals(-1, speed.getInt("pref_english_count", -1));
        typeBurst(tracker, 1, 21); // bursts ended by the idle timer add up
        assertEquals(21, speed.getInt("pref_english_count", -1));
        // 21 plus 480 is 501, past 500, so a speed is stored and count and duration return to 0.
        typeBurst(tracker, 1, 480); // past 500 the speed is figured and the totals restart
        assertTrue(speed.getInt("pref_last_english_speed", 0) > 0);
        assertEquals(0, speed.getInt("pref_english_count", -1));
        assertEquals(0, speed.getLong("pref_english_duration", -1));
    }

    /**
     * Records the given number of keys in one language, then idles 1.6 s so the idle timer ends
     * the burst.
     */
    private static void typeBurst(TypingSpeedTracker tracker, int language, int keys) throws Exception {
        for (int i = 0; i < keys; i++) {
            tracker.recordKeyPress(language);
            if (i == 0) Thread.sleep(2); // the tracker reads the wall clock
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    @Test
    public void promptCycleAtInputStartRetiresAnExpiredPass() {
        long now = System.currentTimeMillis();
        // The trial server's last answer is cached, and a six-month pass was bought 200 days ago.
        prefs.edit().putLong("pref_expiration_time", now).putLong("pref_last_servertime", now)
                .putLong("pref_last_heartbeat", now).commit();
        BillingHelper.addPurchase("six_month_one_time_production", now - 200 * 86_400_000L);
        startKeyboard();
        Notification expired = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("딩굴 키보드 이용권이 만료되었습니다.", expired.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void candidateParsing() {
        // One code point gives a string; ',' joins code points in a sequence, and the part before
        // '|' is what is displayed.
        assertEquals("\uD83D\uDE00", CandidateUtils.parseCodePoints("1F600"));
        assertEquals("\u2764\uFE0F", CandidateUtils.parseCodePoints("2764,FE0F|2764"));
        // parseCodePoint gives the first value of a single-code-point display and 0 for a sequence
        // of several.
        assertEquals(0x2764, CandidateUtils.parseCodePoint("2764,FE0F|2764"));
        assertEquals(0, CandidateUtils.parseCodePoint("1F1F0,1F1F7"));
        assertEquals("\uD83C\uDDF0\uD83C\uDDF7", CandidateUtils.parseAlternateCodePoints("1F1F0,1F1F7"));
        // "41|" has an empty display part, so no alternate exists and parseCodePoint falls back to
        // 0x41.
        assertNull(CandidateUtils.parseAlternateCodePoints("41|"));
        assertEquals(0x41, CandidateUtils.parseCodePoint("41|")); // an empty display falls back
        // The priority is the third '|' field when it is numeric, so "28" gives 28; a non-number
        // or a missing field gives 0.
        assertEquals(28, CandidateUtils.getPriority("1F970||28"));
        assertEquals(0, CandidateUtils.getPriority("1F970|1F970|x"));
        assertEquals(0, CandidateUtils.getPriority("1F970"));
    }
}
