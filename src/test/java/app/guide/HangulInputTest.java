package app.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.galreVan.galreVanKeyboard_dinki.GaltarixApplication;
import com.galreVan.galreVanKeyboard_dinki.LatinKeyboardView;
import com.galreVan.galreVanKeyboard_dinki.R;
import com.galreVan.galreVanKeyboard_dinki.SoftKeyboard;
import com.galreVan.galreVanKeyboard_dinki.tutorial.TutorialActivity;
import com.galreVan.galreVanKeyboard_dinki.view.BaseKeyboard;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowToast;

/** Hangul input through the keyboard service bound to an editor. */
@RunWith(RobolectricTestRunner.class)
public class HangulInputTest {
	private SoftKeyboard service;
	private EditText editor;
	private LatinKeyboardView view;

	private void start(int inputType, String touchMenu, String phoneType) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditText field = new EditText(activity);
		field.setInputType(inputType);
		activity.setContentView(field);
		start(field, touchMenu, phoneType);
	}

	/** Binds the service to the editor, with touch_menu and phone_type set, and lays out its view. */
	private void start(EditText field, String touchMenu, String phoneType) {
		editor = field;
		PreferenceManager.getDefaultSharedPreferences(editor.getContext()).edit()
				.putBoolean("async_inputconnection", false).putString("last_version", "second time")
				.putInt("notice_version", 23).putBoolean("latin_key_intro_shown", true)
				.putString("touch_menu", touchMenu).putString("phone_type", phoneType).commit();
		editor.requestFocus();
		// key events from the service reach only a focused window
		((ShadowViewRootImpl) Shadow.extract(editor.getViewRootImpl())).callWindowFocusChanged(true);
		EditorInfo info = new EditorInfo();
		service = Robolectric.buildService(SoftKeyboard.class).create().get();
		((InputMethod) service.onCreateInputMethodInterface()).startInput(editor.onCreateInputConnection(info), info);
		view = (LatinKeyboardView) service.onCreateInputView();
		service.setInputView(view);
		service.onStartInputView(info, false);
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	private String text() {
		ShadowLooper.idleMainLooper();
		return editor.getText().toString();
	}

	/** The editor's text with the composing part in brackets. */
	private String composed() {
		String s = text();
		int start = BaseInputConnection.getComposingSpanStart(editor.getText());
		int end = BaseInputConnection.getComposingSpanEnd(editor.getText());
		return start < 0 ? s : s.substring(0, start) + "[" + s.substring(start, end) + "]" + s.substring(end);
	}

	private BaseKeyboard.Key2 key(int code) {
		for (BaseKeyboard.Key2 key : ((BaseKeyboard) view.getKeyboard()).getKeys()) {
			if (key.codes[0] == code) {
				return key;
			}
		}
		throw new AssertionError("no key " + code);
	}

	private float[] centre(BaseKeyboard.Key2 key) {
		return new float[] { key.x + key.width / 2f + view.getPaddingLeft(),
				key.y + key.height / 2f + view.getPaddingTop() + 10 };
	}

	/** A touch event of pointers 0 and 1 (when two points are given), action for pointer index. */
	private void touch(int action, float[]... points) {
		int n = points.length;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * One finger on the key, moved through the offsets (1 right, -1 left, 2 down, -2 up, 0 back to
	 * the centre), then lifted.
	 */
	private void stroke(BaseKeyboard.Key2 key, int... moves) {
		float[] at = centre(key), to = at;
		touch(MotionEvent.ACTION_DOWN, at);
		for (int move : moves) {
			to = new float[] { at[0] + (move == 1 ? 100 : move == -1 ? -100 : 0),
					at[1] + (move == 2 ? 100 : move == -2 ? -100 : 0) };
			touch(MotionEvent.ACTION_MOVE, to);
		}
		touch(MotionEvent.ACTION_UP, to);
	}

	/** Two fingers, jaum first, then moum; lifted moum first. */
	private void chord(int jaum, int moum) {
		float[] a = centre(key(jaum)), b = centre(key(moum));
		touch(MotionEvent.ACTION_DOWN, a);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, a, b);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, a, b);
		touch(MotionEvent.ACTION_UP, a);
	}

	private void type(String letters) {
		for (char c : letters.toCharArray()) {
			stroke(key(c));
		}
	}

	private void hardware(int metaState, int... keyCodes) {
		for (int code : keyCodes) {
			KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, metaState);
			service.onKeyDown(code, down);
			service.onKeyUp(code, KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void strokesOnDinghan2ComposeAndDeleteByJamo() {
		start(InputType.TYPE_CLASS_TEXT, "multitouch", "standard");
		// ㅎ tap, ㅏ right on |⋅, ㄴ tap, ㄱ tap, ㅡ tap on _||, ㄹ tap
		stroke(key(408));
		stroke(key(501), 1);
		stroke(key(412));
		assertEquals("[한]", composed());
		stroke(key(401));
		stroke(key(504));
		stroke(key(403));
		assertEquals("한[글]", composed());
		// ㄷ down on ㄴ, ㅒ right and back on _||, ㅊ left on ㅈ, ㅖ left and back, ㄲ up, ㅘ right on ㅢ
		stroke(key(412), 2);
		stroke(key(504), 1, 0, -1);
		stroke(key(407), -1);
		stroke(key(504), -1, 0);
		stroke(key(401), -2);
		stroke(key(503), 1);
		assertEquals("한글댸쳬[꽈]", composed());
		// delete takes back the whole ㅘ stroke, then ㄲ, then deletes in the editor
		stroke(key(-5));
		assertEquals("한글댸쳬[ㄲ]", composed());
		stroke(key(-5));
		stroke(key(-5));
		assertEquals("한글댸", composed());
	}

	@Test
	public void twoSetLettersComposeWithShift() {
		start(InputType.TYPE_CLASS_TEXT, "multitouch", "standard");
		stroke(key(-99));
		type("gksrmf");
		assertEquals("한[글]", composed());
		stroke(key(-1));
		type("r");
		stroke(key(-1));
		type("k");
		// an up stroke shifts one letter: ㅆ, then ㅐ (not ㅒ), and ㅆ moves on to the new syllable
		stroke(key('t'), -2);
		type("o");
		assertEquals("한글까[쌔]", composed());
		// leaving hangul_shift for dinghan2 (mode key stroked left) leaves no shift behind
		stroke(key(-1));
		stroke(key(-2), -1);
		stroke(key(401));
		assertEquals("한글까쌔[ㄱ]", composed());
	}

	@Test
	public void passwordTakesPlainLetters() {
		start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "multitouch", "standard");
		stroke(key(408));
		stroke(key(501), 1);
		stroke(key(412));
		stroke(key(-99));
		type("gks");
		assertEquals("gksgks", composed());
	}

	@Test
	public void moumLiftedFirstComposesOnlyInMoaAndAutofixModes() {
		start(InputType.TYPE_CLASS_TEXT, "moatouch", "standard");
		chord(401, 501);
		assertEquals("[기]", composed());
		start(InputType.TYPE_CLASS_TEXT, "multitouch_autofix", "standard");
		chord(401, 501);
		assertEquals("[기]", composed());
		start(InputType.TYPE_CLASS_TEXT, "multitouch", "standard");
		chord(401, 501);
		assertEquals("ㅣ[ㄱ]", composed());
	}

	@Test
	public void hardwareKeysComposeToggleAndUseStickyModifiers() {
		start(InputType.TYPE_CLASS_TEXT, "multitouch", "droid");
		hardware(0, KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_R,
				KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_DEL);
		assertEquals("한[그]", composed());
		hardware(KeyEvent.META_SHIFT_ON, KeyEvent.KEYCODE_SPACE);
		assertEquals("영어", ShadowToast.getTextOfLatestToast());
		hardware(0, KeyEvent.KEYCODE_A);
		hardware(KeyEvent.META_SHIFT_ON, KeyEvent.KEYCODE_SPACE);
		assertEquals("한글", ShadowToast.getTextOfLatestToast());
		// a tapped Shift holds for one letter, a tapped Alt picks one symbol of the droid layer
		hardware(0, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_T);
		hardware(0, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_B);
		assertEquals("한그a깟+[ㅠ]", composed());
		// a double-tapped Shift stays on until it is tapped again
		hardware(0, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_O,
				KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_O);
		assertEquals("한그a깟+ㅠ꺠[ㅐ]", composed());
	}

	@Test
	public void automatonCarriesFinalsOverAndBacksUpByStep() {
		start(InputType.TYPE_CLASS_TEXT, "multitouch", "standard");
		// 닭 + ㅣ splits the double final: 달기
		hardware(0, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_L);
		assertEquals("달[기]", composed());
		hardware(0, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_Q);
		assertEquals("달기 [밟]", composed());
		hardware(0, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_K);
		assertEquals("달기 발 [과]", composed());
		hardware(0, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_L);
		assertEquals("달기 발 [긔]", composed());
	}

	/** The key and the strokes that a tutorial hint such as "'ㄴ'버튼 ↓" asks for. */
	private void follow(String hint) {
		String label = hint.substring(1, hint.indexOf('\'', 1));
		int jaum = "ㄱㄴㄹㅁㅅㅇㅈㅎ".indexOf(label);
		int code = label.length() == 1 && jaum >= 0 ? new int[] { 401, 412, 403, 414, 405, 406, 407, 408 }[jaum]
				: 501 + Arrays.asList("|⋅", "⋅⋅", "ㅢ", "_||").indexOf(label);
		boolean back = hint.contains("유지");
		switch (hint.charAt(hint.length() - 1)) {
		case '↓': stroke(key(code), 2); break;
		case '↑': stroke(key(code), -2); break;
		case '→': stroke(key(code), back ? new int[] { -1, 0, 1 } : hint.contains("←") ? new int[] { -1 } : new int[] { 1 }); break;
		case '←': stroke(key(code), back ? new int[] { 1, 0, -1 } : new int[] { -1 }); break;
		default: stroke(key(code));
		}
	}

	@Test
	public void tutorialStepsAdvanceOnTheirJamoToTheEnd() {
		// the launcher or the keyboard service has started the app before the tutorial opens
		((GaltarixApplication) RuntimeEnvironment.getApplication()).refresh();
		ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
		TutorialActivity tutorial = controller.get();
		start((EditText) tutorial.findViewById(R.id.editText), "multitouch", "standard");
		TextView hint = tutorial.findViewById(R.id.textDesc);
		assertEquals("기본 자음", ((TextView) tutorial.findViewById(R.id.groupTitle)).getText().toString());
		assertEquals("기본 자음 버튼 클릭하여 해당 자음 입력", ((TextView) tutorial.findViewById(R.id.groupDesc)).getText().toString());
		assertEquals("ㄱ", ((TextView) tutorial.findViewById(R.id.text)).getText().toString());
		for (int step = 0; step < 40; step++) {
			assertFalse(tutorial.isFinishing());
			follow(hint.getText().toString());
			// The tutorial moves the cursor to 0 and back; the framework reports it, which ends the
			// composition.
			ShadowLooper.idleMainLooper();
			Editable text = editor.getText();
			service.onUpdateSelection(text.length(), text.length(), 0, 0,
					BaseInputConnection.getComposingSpanStart(text), BaseInputConnection.getComposingSpanEnd(text));
		}
		assertEquals("딩굴 키보드 튜토리얼을 마치셨습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(tutorial.isFinishing());
		controller.destroy();
		List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("AppEvents");
		assertTrue(events.get(events.size() - 1).msg.contains("Tutorial_end_step=39"));
	}
}
