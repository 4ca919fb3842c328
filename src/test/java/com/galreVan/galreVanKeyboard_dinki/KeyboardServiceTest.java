/*
 * Robolectric tests that create the SoftKeyboard service on an EditText in a throwaway activity
 * and check its behaviour through the editor's text and selection, the board on show, dialogs and
 * started activities. Every test calls start() first. It writes the preferences, creates the
 * service, gives its window a token, starts input, shows the window and finds the
 * LatinKeyboardView. After that, restart() rebinds with another input type. key(), touch(),
 * stroke(), tap() and hold() turn key codes into touch events at key centres and drain the main
 * looper after each event, so every assertion sees settled state.
 */
package com.galreVan.galreVanKeyboard_dinki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.galreVan.galreVanKeyboard_dinki.tutorial.TutorialActivity;
import com.galreVan.galreVanKeyboard_dinki.view.BaseKeyboard.Key2;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;

/** The keyboard service from the manifest, bound to an editor and shown, driven by touches on its view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardServiceTest {
    /**
     * Plain text class, the base type that most tests OR flags onto.
     */
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    /**
     * Set by start() and replaced on each call, so a test that calls start() twice works on the
     * second activity, editor, service and view.
     */
    private Activity activity;
    private EditText editor;
    private SoftKeyboard ime;
    private InputMethod method;
    private LatinKeyboardView view;

    /** Starts the service on an editor; settings are key/value pairs written first. */
    private void start(int inputType, Object... settings) {
        // A fresh activity hosts the editor and is the context whose default preferences the
        // service reads.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The defaults are written before the service is created so it reads them at startup; they
        // are the values the notice test overrides to make the notice dialogs appear.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("async_inputconnection", false).putString("last_version", "1.0")
                .putInt("notice_version", 23).putBoolean("latin_key_intro_shown", true);
        // Settings come in key/value pairs; an odd-length array throws on the last key, and any
        // value that is not a Boolean or an Integer is cast to String, so a Long would fail here.
        for (int i = 0; i < settings.length; i += 2) {
            Object value = settings[i + 1];
            if (value instanceof Boolean) prefs.putBoolean((String) settings[i], (Boolean) value);
            else if (value instanceof Integer) prefs.putInt((String) settings[i], (Integer) value);
            else prefs.putString((String) settings[i], (String) value);
        }
        // commit() writes synchronously, so the values are in place before the service's onCreate
        // reads them.
        prefs.commit();
        editor = new EditText(activity);
        editor.setInputType(inputType);
        activity.setContentView(editor);
        // The editor must hold focus so that, once the window gains focus, it is the view whose
        // input connection is served.
        editor.requestFocus();
        // create() runs only onCreate; the input binding and the window are set up below, in the
        // order the system would use.
        ime = Robolectric.buildService(SoftKeyboard.class).create().get();
        // The service's InputMethod interface lets the test start input the way the framework
        // does.
        method = (InputMethod) ime.onCreateInputMethodInterface();
        try { // the system's window token for the keyboard window
            // The service window gets a fresh Binder as its token before showWindow adds it; a
            // missing or changed method surfaces as an AssertionError instead of a checked
            // exception.
            Method setToken = ime.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
            setToken.setAccessible(true);
            setToken.invoke(ime.getWindow(), new Binder());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Input starts before the window is shown, so the first board shown is already the one
        // chosen for the editor's input type.
        restart(inputType);
        ime.showWindow(true);
        ((ShadowViewRootImpl) Shadow.extract(editor.getViewRootImpl())).callWindowFocusChanged(true);
        // Runs the work the show posted, such as inflation and layout, before the view tree is
        // searched.
        ShadowLooper.idleMainLooper();
        // Takes the first shown LatinKeyboardView under the service window's decor view; get(0)
        // throws if none is shown.
        view = find(ime.getWindow().getWindow().getDecorView(), LatinKeyboardView.class, null).get(0);
    }

    /**
     * A new EditorInfo is filled by onCreateInputConnection each time, so the service sees the
     * editor's current type and imeOptions; this is why a test that changes imeOptions calls
     * restart afterwards.
     */
    private void restart(int inputType) {
        editor.setInputType(inputType);
        EditorInfo info = new EditorInfo();
        method.startInput(editor.onCreateInputConnection(info), info);
    }

    /**
     * Depth-first search that adds only shown instances of the type; a null list starts a new one,
     * and the same list is passed down and returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (found == null) found = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) found.add((T) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    /** Texts of the text views shown in any window. */
    private static List<String> shownTexts() {
        // Idling first lets pending popups and dialogs attach; WindowManagerGlobal lists the root
        // of every window, so preview popups and dialogs outside the keyboard window are searched
        // too.
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            for (TextView text : find(root, TextView.class, null)) texts.add(text.getText().toString());
        }
        return texts;
    }

    /**
     * Linear search over the current board for the first key whose primary code matches, so after
     * a board switch it finds the key on the new board; an absent code fails the test.
     */
    private Key2 key(int code) {
        for (Key2 key : view.getKeyboard().getKeys()) if (key.codes[0] == code) return key;
        throw new AssertionError("no key " + code);
    }

    /**
     * The event lands at the key centre shifted by the view padding, a fixed 10 px further down,
     * and dx, dy. For example, a key at x 0 with width 100 and left padding 4 is hit at x 54 + dx.
     */
    private void touch(int action, Key2 key, int dx, int dy) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, key.x + key.width / 2f + view.getPaddingLeft() + dx,
                key.y + key.height / 2f + view.getPaddingTop() + 10 + dy, 0));
        // Idling after each event lets handlers the view posts run before the next event arrives.
        ShadowLooper.idleMainLooper();
    }

    /** Touches the key, moves the finger by dx, dy and lifts it. */
    private void stroke(int code, int dx, int dy) {
        Key2 key = key(code);
        touch(MotionEvent.ACTION_DOWN, key, 0, 0);
        if (dx != 0 || dy != 0) touch(MotionEvent.ACTION_MOVE, key, dx, dy);
        touch(MotionEvent.ACTION_UP, key, dx, dy);
    }

    private void tap(int... codes) {
        for (int code : codes) stroke(code, 0, 0);
    }

    /**
     * idleFor advances the paused looper's clock while the finger is down, so delayed long-press
     * and repeat callbacks fire before the lift.
     */
    private void hold(int code, long millis) {
        Key2 key = key(code);
        touch(MotionEvent.ACTION_DOWN, key, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(MotionEvent.ACTION_UP, key, 0, 0);
    }

    /**
     * Idling first lets queued commits reach the editor before its text is read.
     */
    private String text() {
        ShadowLooper.idleMainLooper();
        return editor.getText().toString();
    }

    /** First key label and key count of the board shown. */
    private String board() {
        List<Key2> keys = view.getKeyboard().getKeys();
        return keys.get(0).label + "/" + keys.size();
    }

    /**
     * The latest alert dialog must be showing and carry exactly this title; it is returned so the
     * test can click its buttons.
     */
    private AlertDialog dialog(String title) {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * Idling after the click lets the dismissal and any activity start or reload finish.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Consumes the next activity started through the application; it throws if none was started.
     */
    private String nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startsOnTheGaltarixHangulBoardInItsSkinLayout() {
        start(TEXT);
        List<Key2> keys = view.getKeyboard().getKeys();
        assertEquals("ㄱ/21", board());
        assertArrayEquals(new int[] { 412, -5, 601, 602, 603, 32 }, new int[] { keys.get(1).codes[0],
                keys.get(3).codes[0], keys.get(7).codes[0], keys.get(11).codes[0], keys.get(15).codes[0], keys.get(18).codes[0] });
        assertEquals(0xFFB0BEC5, ((ColorDrawable) view.getBackground()).getColor()); // input_s1
        // Key 20 is the last of the 21 keys, so its right edge meeting the view width means the
        // row has no gap on the right.
        assertEquals(view.getWidth(), keys.get(20).x + keys.get(20).width);
        for (int xml : new int[] { R.xml.qwerty, R.xml.hangul, R.xml.hangul_shift }) {
            assertEquals(33, new HangulKeyboard(ime, xml, 0).getKeys().size());
        }
        assertEquals(34, new HangulKeyboard(ime, R.xml.symbols_shift, 0).getKeys().size());
    }

    @Test
    public void typesEnglishOnQwertyWithShiftLatchAndAutoCap() {
        start(TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, "galtarix_toggle_narrow", false);
        tap(-2, 'h', 'i', '.', ' ', 'o', 'k', ' ', -1, 'a', 'b');
        hold(-1, 1000);
        tap('c', 'd');
        assertEquals("hi. Ok AbCD", text());
        assertNotNull(key(10).icon);
    }

    @Test
    public void typesEnglishByStrokesOnDingeng() {
        start(TEXT);
        tap(-2);
        stroke(701, -80, 0);
        tap(701);
        stroke(701, 80, 0);
        tap(-1, 705, -1, 705);
        assertEquals("qweFf", text());
    }

    @Test
    public void modeAndFamilyKeysSwitchBoards() {
        start(TEXT);
        tap(-99);
        assertEquals("ㅂ/33", board());
        tap(-2);
        assertEquals("q/33", board());
        stroke(-2, 80, 0);
        assertEquals("1/34", board());
        tap('1', '@');
        tap(-2);
        assertEquals("q/33", board());
        stroke(-2, 0, -80);
        assertEquals("~/34", board());
        stroke(-2, -80, 0);
        assertEquals("1/21", board());
        assertEquals("1@", text());
    }

    @Test
    public void editorTypePicksTheBoardAndTheUrlKey() {
        start(InputType.TYPE_CLASS_NUMBER);
        assertEquals("1/21", board());
        restart(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        assertEquals("qwe/21", board());
        assertEquals(32, view.getKeyboard().getKeys().get(18).codes[0]);
        restart(TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        assertEquals(970, view.getKeyboard().getKeys().get(18).codes[0]);
        restart(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tap(-99, -2, 'r');
        assertEquals("r", text());
    }

    @Test
    public void deleteRepeatsAndEnterSendsNewlineOrEditorAction() {
        start(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "galtarix_toggle_narrow", false);
        tap(-2, 'a', 'b', 'c', ' ', 10, 'd', -5);
        assertEquals("abc \n", text());
        hold(-5, 600);
        assertEquals("", text());
        List<Integer> actions = new ArrayList<>();
        editor.setImeOptions(EditorInfo.IME_ACTION_GO);
        // The lambda returns the result of add(), which is true, so the listener reports the
        // action as handled.
        editor.setOnEditorActionListener((v, actionId, event) -> actions.add(actionId));
        restart(TEXT);
        tap(10);
        assertEquals(List.of(EditorInfo.IME_ACTION_GO), actions);
    }

    @Test
    public void clipboardSelectionAndCursorKeys() {
        start(TEXT);
        editor.setText("hello");
        editor.setSelection(5);
        stroke(-2, 80, 0);
        tap(-1);
        stroke(974, 0, -80);
        tap(972);
        stroke(974, 80, 0);
        tap(973, 983, 983);
        assertEquals("hellohello", text());
        assertEquals(8, editor.getSelectionStart());
        tap(984);
        assertEquals(9, editor.getSelectionStart());
        stroke(974, 0, -80);
        tap(971);
        assertEquals("", text());
    }

    @Test
    public void urlKeyDotStrokesUserButtonsAndLabelCommands() {
        // Both user buttons are configured through preferences. An up stroke on 970 writes ".com"
        // and an up stroke on '.' adds a comma. Three strokes later the comma is gone, a 602 tap
        // inserts the year from the yyyy pattern, a right stroke on 970 adds ".net", and an up
        // stroke on 603 moves the cursor to 0.
        start(TEXT | InputType.TYPE_TEXT_VARIATION_URI, "galtarix_toggle_narrow", false,
                "user_button_user_touch", "시간:yyyy", "user_button_user_up", "del");
        stroke(970, 0, -80);
        stroke('.', 0, -80);
        assertEquals(".com,", text());
        stroke('.', -80, 0);
        stroke(-2, -80, 0);
        stroke(602, 0, -80);
        assertEquals(".com", text());
        tap(602);
        stroke(970, 80, 0);
        // The year is formatted in the test's own locale and time zone, so the expected text stays
        // correct whenever the test runs.
        String year = new SimpleDateFormat("yyyy").format(new Date());
        assertEquals(".com" + year + ".net", text());
        stroke(603, 0, -80);
        assertEquals(0, editor.getSelectionStart());
    }

    @Test
    public void cancelledDotStrokeStopsTheCursorRepeat() {
        start(TEXT | InputType.TYPE_TEXT_VARIATION_URI, "galtarix_toggle_narrow", false);
        editor.setText("0123456789012345678901234567890123456789");
        editor.setSelection(20);
        Key2 dot = key('.');
        touch(MotionEvent.ACTION_DOWN, dot, 0, 0);
        touch(MotionEvent.ACTION_MOVE, dot, -80, 0); // one move left, repeating from 400 ms
        touch(MotionEvent.ACTION_CANCEL, dot, -80, 0); // the system takes the gesture back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(19, editor.getSelectionStart());
    }

    @Test
    public void pressingShowsTheBeginnerGuideOrTheSimplePreview() {
        start(TEXT);
        touch(MotionEvent.ACTION_DOWN, key(401), 0, 0);
        assertArrayEquals(new String[] { "ㄱ", "ㄲ", null, "ㅋ", "ㅋ", null, null, null, null }, ime.touchPreviewWords[0]);
        assertTrue(shownTexts().containsAll(List.of("ㄱ", "ㄲ", "ㅋ")));
        touch(MotionEvent.ACTION_UP, key(401), 0, 0);
        tap(-99, -2);
        touch(MotionEvent.ACTION_DOWN, key('q'), 0, 0);
        assertTrue(shownTexts().contains("q"));
        touch(MotionEvent.ACTION_UP, key('q'), 0, 0);
        // the guides of the mode, enter and hide keys: tap, up, down, left and right
        String[][] guides = { { "한/영", "기호 2", null, "자판 바꿈", "기호" }, { "엔터", "이모지", null, "음성 입력", null },
                { "숨김", "빠른 설정", null, null, "키보드 선택" } };
        int[] codes = { -2, 10, -3 };
        for (int i = 0; i < codes.length; i++) {
            touch(MotionEvent.ACTION_DOWN, key(codes[i]), 0, 0);
            // copyOf keeps only the first five slots, padding with null if fewer exist, so later
            // slots are not compared.
            assertArrayEquals(guides[i], Arrays.copyOf(ime.touchPreviewWords[0], 5));
            assertTrue(shownTexts().contains(guides[i][1]));
            touch(MotionEvent.ACTION_UP, key(codes[i]), 0, 0);
        }
    }

    @Test
    public void keyPressesOpenTheNoticesInTurn() {
        start(TEXT, "last_version", "first time", "latin_key_intro_shown", false);
        tap(401);
        click(dialog("처음 사용하시는 분들께"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(TutorialActivity.class.getName(), nextActivity());
        tap(401);
        click(dialog("New UI (Beta) 출시"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(GaltarixActivity.class.getName(), nextActivity());
        start(TEXT, "notice_version", 20);
        tap(401);
        dialog("딩굴 키보드 업데이트 내역");
    }

    @Test
    public void quickOptionsSetGapAndSkinThenReload() {
        start(TEXT, "jaum_moum_margin_on", true);
        stroke(-3, 0, -80);
        AlertDialog options = dialog("딩굴 키보드");
        options.findViewById(R.id.gap_left_radio).performClick();
        options.findViewById(R.id.skin_button).performClick();
        shadowOf(dialog("스킨 선택")).clickOnItem(1);
        click(options, DialogInterface.BUTTON_NEGATIVE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Left", prefs.getString("margin_direction", null));
        assertEquals("2", prefs.getString("skin_selection", null));
        // The view is looked up again because the reload may replace it, and the old reference
        // would show stale state.
        view = find(ime.getWindow().getWindow().getDecorView(), LatinKeyboardView.class, null).get(0);
        assertEquals(0xFF90CAF9, ((ColorDrawable) view.getBackground()).getColor()); // input_s2
        // The first key's x equals 18% of the width, truncated to int; for example, a width of
        // 1080 gives 194.
        assertEquals(0, view.getKeyboard().getKeys().get(0).x - (int) (view.getWidth() * 0.18f));
        stroke(-3, 0, -80);
        click(dialog("딩굴 키보드"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(KeyboardSettings.class.getName(), nextActivity());
    }

    @Test
    public void skinPackageResourcesWinByNameAndFallBackToOwn() {
        Resources own = RuntimeEnvironment.getApplication().getResources();
        Drawable skinBackground = new ColorDrawable(0xFF112233);
        // The fake is built on the app's own assets, so the super calls for other ids resolve
        // against the app's resources.
        ShadowPackageManager.resources.put("skin.example", new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String packageName) {
                return name.equals("keyboard_background") ? 1 : name.equals("preview_text_color") ? 2 : 0;
            }

            @Override
            public Drawable getDrawable(int id, Theme theme) {
                return id == 1 ? skinBackground : super.getDrawable(id, theme);
            }

            @Override
            public int getColor(int id, Theme theme) {
                return id == 2 ? 0xFF445566 : super.getColor(id, theme);
            }
        });
        PackageInfo skin = new PackageInfo();
        skin.packageName = "skin.example";
        skin.applicationInfo = new ApplicationInfo();
        skin.applicationInfo.packageName = "skin.example";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(skin);
        start(TEXT, "skin_selection", "skin.example");
        assertEquals(skinBackground, view.getBackground());
        assertEquals(0xFF445566, ime.getResourceManager().getColor(R.color.preview_text_color));
        assertEquals(activity.getColor(R.color.focused_preview_text_color),
                ime.getResourceManager().getColor(R.color.focused_preview_text_color));
        assertNotNull(ime.getResourceManager().getDrawable(R.drawable.sym_keyboard_delete));
    }
}
