/*
 * Runs LatinIME under Robolectric against a real EditText, covering the clipboard panel and its
 * store, key vibration, the key preview popup, the broadcast receivers and temp-file naming. setUp
 * resets the ClipboardStore singleton and writes the preferences the IME reads. Any test that uses
 * ime or input must call start first, and start wires the service up in the order the framework
 * would.
 */
package com.galtarix.inputmethod.latin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter;
import com.galreVan.galreVanKeyboard_dinki.LatinKeyboardView;
import com.galreVan.galreVanKeyboard_dinki.view.BaseKeyboard.Key2;
import com.galtarix.inputmethod.keyboard.KeyboardReloader;
import com.galtarix.inputmethod.keyboard.PreviewPopup;
import com.galtarix.inputmethod.keyboard.clipboard.ClipboardView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LatinImeTest {
    private Activity activity;
    private EditText editor;
    private LatinIME ime;
    private ViewGroup input;

    @Before
    public void setUp() throws Exception {
        // Clears the static store through reflection, so each test builds it afresh from its own
        // preferences and clipboard.
        Field store = ClipboardStore.class.getDeclaredField("sClipboardStore");
        store.setAccessible(true);
        store.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Preferences the IME reads, including the 30 ms vibration that
        // keyFeedbackFollowsTheSettings expects from a key press.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("async_inputconnection", false)
                .putString("last_version", "second time").putInt("notice_version", 23)
                .putBoolean("latin_key_intro_shown", true).putInt("pref_vibration_duration_settings", 30).commit();
    }

    @After
    public void tearDown() {
        // KeyboardReloader keeps the IME in a static, so it is cleared to keep one test's service
        // from reaching the next.
        KeyboardReloader.setLatinIme(null);
    }

    private void start() {
        editor = new EditText(activity);
        activity.setContentView(editor);
        EditorInfo info = new EditorInfo();
        // Create the service, bind the editor's input connection, build and set the input view,
        // then start it.
        ime = Robolectric.buildService(LatinIME.class).create().get();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(editor.onCreateInputConnection(info), info);
        input = (ViewGroup) ime.onCreateInputView();
        ime.setInputView(input);
        ime.onStartInputView(info, false);
    }

    private void copy(String text) {
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", text));
    }

    private RecyclerView showPanel() {
        // Key code 973 brings up the clipboard panel, which is the input view's second child.
        ime.onKey(973, new int[0]);
        ClipboardView panel = (ClipboardView) input.getChildAt(1);
        // Measuring and laying out at 480 by 600 makes the RecyclerView bind its rows; without
        // that the list would have no children to check.
        panel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 480, 600);
        return panel.findViewById(R.id.clipboard_list);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.clipboard_item_text)).getText().toString();
    }

    @Test
    public void copiedTextShowsInThePanelAndATapPastesIt() {
        start();
        copy("first");
        copy("second");
        RecyclerView list = showPanel();
        assertEquals(2, list.getChildCount());
        // Rows are newest first, so the second row holds "first".
        assertEquals("second", text(list.getChildAt(0)));
        list.getChildAt(1).performClick();
        // The paste runs through posted work, so the looper is drained before the editor is read.
        // The tap also closes the panel.
        ShadowLooper.idleMainLooper();
        assertEquals("first", editor.getText().toString());
        assertFalse(((ClipboardView) input.getChildAt(1)).isClipboardShown());
    }

    @Test
    public void panelPinsKeepsPinnedAndCurrentFromSwipesAndWritesTheListBack() {
        start();
        // Opening with no clips shows the empty view. onFinishInputView then closes the panel so
        // showPanel can reopen it with data.
        ime.onKey(973, new int[0]);
        assertEquals(View.VISIBLE, input.findViewById(R.id.clipboard_empty).getVisibility());
        ime.onFinishInputView(true);
        copy("a");
        copy("b");
        copy("c");
        RecyclerView list = showPanel();
        assertEquals(View.GONE, input.findViewById(R.id.clipboard_empty).getVisibility());
        // Rows are c, b, a, and this pins b.
        list.getChildAt(1).findViewById(R.id.clipboard_item_pin).performClick();
        DragDropSwipeAdapter<?, ?> adapter = (DragDropSwipeAdapter<?, ?>) list.getAdapter();
        // The current clip and a pinned clip refuse swipes; only a can be swiped away.
        assertFalse(adapter.canSwipe(list.getChildViewHolder(list.getChildAt(0))));  // current
        assertFalse(adapter.canSwipe(list.getChildViewHolder(list.getChildAt(1))));  // pinned
        assertTrue(adapter.canSwipe(list.getChildViewHolder(list.getChildAt(2))));
        adapter.removeItem(2);
        ((ClipboardView) input.getChildAt(1)).hide(true);
        List<ClipboardStore.ClipboardData> stored = ClipboardStore.getInstance(activity).getClipboardDataList();
        assertEquals(2, stored.size());
        assertEquals("b", stored.get(1).text);
        assertTrue(stored.get(1).isPinned);
    }

    @Test
    public void storeDropsExpiredUnpinnedClipsAndKeepsOneCopyOfEachText() {
        // Two hours back, old enough for an unpinned clip to count as expired.
        long old = System.currentTimeMillis() - 2 * 60 * 60 * 1000;
        activity.getSharedPreferences("ClipboardStore", 0).edit().putString("cliplist",
                "[{\"text\":\"old\",\"timestampMs\":" + old + "},{\"text\":\"kept\",\"isPinned\":true,\"timestampMs\":"
                        + old + "}]").commit();
        ClipboardStore store = ClipboardStore.getInstance(activity);
        // The first copy loads the stored list. The expired unpinned clip is dropped, the pinned
        // one is kept despite its age, and x goes in front.
        copy("x");
        List<ClipboardStore.ClipboardData> list = store.getClipboardDataList();
        assertEquals(2, list.size());
        assertEquals("x", list.get(0).text);
        assertEquals("kept", list.get(1).text);
        copy("y");
        // Copying x again moves its single entry to the front and marks it current, instead of
        // adding a second entry.
        copy("x");
        list = store.getClipboardDataList();
        assertEquals(3, list.size());
        assertEquals("x", list.get(0).text);
        assertTrue(list.get(0).isCurrent);
        assertFalse(list.get(1).isCurrent);
        // Copying the pinned text does not move it ahead of x.
        copy("kept");
        assertEquals("x", store.getClipboardDataList().get(0).text);
        // The saved list in preferences follows each change.
        assertTrue(activity.getSharedPreferences("ClipboardStore", 0).getString("cliplist", "").contains("\"y\""));
    }

    @Test
    public void keyFeedbackFollowsTheSettings() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("galtarix_toggle_narrow", false).commit();
        start();
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // A press vibrates for the 30 ms set in setUp.
        ime.onPress('a');
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        ime.onKey(-2, new int[0]);
        // Key 19 of the keyboard shown after key code -2 is touched 5 and 15 pixels inside its
        // top-left corner.
        Key2 shift = ((LatinKeyboardView) input.getChildAt(0)).getKeyboard().getKeys().get(19);
        long now = SystemClock.uptimeMillis();
        input.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shift.x + 5, shift.y + 15, 0));
        // A second of looper time lets the touch's feedback run, and it vibrates for 21 ms rather
        // than the 30 of a plain press.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(21, shadowOf(vibrator).getMilliseconds());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("vibrate_on", false).commit();
        // Makes the IME reread its settings after vibration is switched off.
        KeyboardReloader.onSettingsChanged();
        // A direct vibrate(5) still goes through. The later press leaves the last duration at 5,
        // which shows the press itself did not vibrate.
        FeedbackManager.getInstance().vibrate(5);
        ime.onPress('a');
        assertEquals(5, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void previewBubbleShowsBesideTheKeyAndTakesTheClick() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        View anchor = new View(activity);
        content.addView(anchor);
        PreviewPopup popup = new PreviewPopup(activity, anchor);
        // The popup adds its own layer as the content's second child, with the bubble inside it.
        View bubble = ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        // A key spanning 100 to 160 puts the bubble at 50, to the left of the key.
        popup.show(new Matrix(), new RectF(100, 0, 160, 50), true);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(50f, bubble.getX(), 0.5f);
        // A key spanning 0 to 60 leaves no room on the left, so the bubble goes to 60, the key's
        // right edge.
        popup.show(new Matrix(), new RectF(0, 0, 60, 50), true);
        assertEquals(60f, bubble.getX(), 0.5f);
        boolean[] clicked = {false};
        popup.setClickAction(() -> clicked[0] = true);
        // The click lands on the popup window's content view, which runs the action set above.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().performClick();
        assertTrue(clicked[0]);
        popup.hide();
        assertEquals(View.GONE, bubble.getVisibility());
        // release removes the layer, leaving only the anchor.
        popup.release();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void receiversAreDeclaredAndDoNothing() {
        Context context = activity.getApplicationContext();
        Intent picked = new Intent(android.text.style.SuggestionSpan.ACTION_SUGGESTION_PICKED).setPackage(context.getPackageName());
        // The picked-suggestion broadcast must resolve to this receiver through the manifest.
        assertEquals(SuggestionSpanPickedNotificationReceiver.class.getName(),
                context.getPackageManager().queryBroadcastReceivers(picked, 0).get(0).activityInfo.name);
        context.sendBroadcast(picked);
        context.sendBroadcast(new Intent().setClass(context, DictionaryPackInstallBroadcastReceiver.class));
        // Delivers both broadcasts; the test passes as long as neither receiver throws.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tempFilesGoToTheTempDirectoryUnderAnEscapedName() throws Exception {
        // The ":" is written as "%003a" and an "xxx" prefix is added, so "en_US:main" gives a file
        // named from "xxxen_US%003amain" inside files/tmp.
        File file = new File(TempFileCreator.createTempFile("en_US:main", activity));
        assertTrue(file.exists());
        assertEquals(new File(activity.getFilesDir(), "tmp"), file.getParentFile());
        assertTrue(file.getName().startsWith("xxxen_US%003amain"));
    }
}
