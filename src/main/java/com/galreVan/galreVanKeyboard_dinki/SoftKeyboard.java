/*
 * Runs a touch keyboard as an Android input method, turning key taps and stroke gestures into
 * text, cursor moves, clipboard actions and keyboard switches. The lifecycle order matters.
 * onCreate sets up preferences, receivers and the emoji view, and onInitializeInterface reads the
 * display, picks the orientation and creates inputController. onStartInput then loads settings,
 * rebuilds the HangulKeyboard objects when heights or the skin change, customizes and lays out
 * their keys and fills the plain and galtarix families, after which onCreateInputView inflates the
 * skin's view and shows the chosen slot. Soft keys arrive through onKey, where handleKey
 * dispatches on the code and the view's stroke states, either to inputController for composed
 * Hangul or to getAsyncConnection for direct commits and key events. Hardware keys enter through
 * onKeyDown, which uses modifierKeys, hangulOn and phoneType to compose or remap them.
 */
package com.galreVan.galreVanKeyboard_dinki;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.MetaKeyKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galreVan.galreVanKeyboard_dinki.tutorial.TutorialActivity;
import com.galreVan.galreVanKeyboard_dinki.view.BaseKeyboard;
import com.galreVan.galreVanKeyboard_dinki.view.BaseKeyboardView;

import app.guide.AsyncInputConnection;
import app.guide.CandidateView;
import app.guide.HangulKeyMap;
import app.guide.InputController;
import app.guide.KeyboardGuide;
import app.guide.LayoutParamsUtil;
import app.guide.ModifierKeyState;
import app.guide.Profiler;
import app.guide.ResourceManager;

import prompt.DebugMode;
import keyboard.prompt.InputMethodHelper;
import keyboard.prompt.InputPromptController;

import selrobex.DebugFlags;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Input method service for the galtarix and qwerty-style keyboards. It owns composingText, the
 * editor's composing region. Before any cursor move, clipboard action, label insert or keyboard
 * switch, that text is committed or cleared and inputController is reset, so the editor never
 * keeps a stale composing region. The same commit, clear, reset steps recur throughout the class.
 */
public class SoftKeyboard extends InputMethodService implements
		BaseKeyboardView.OnKeyboardActionListener, InputMethodHelper.WindowTokenProvider {

	/**
	 * Values compared against the margin_direction and qwerty_margin_direction settings.
	 * marginNone only marks, inside showQuickOptions, that no gap is shown. It is never written to
	 * preferences, because that handler saves only a value taken from a checked radio button, and
	 * with none checked the value equals the old one and nothing is saved.
	 */
	private static String marginNone = "NoMargin";
	private static String marginLeft = "Left";
	private static String marginRight = "Right";
	private static String marginCenter = "Center";

	/**
	 * Qwerty shift latch flipped by toggleShift. sendChar sets the view's shift back to this value
	 * after each character, so an auto-cap shift lasts one letter while a latched one stays.
	 * setKeyboardMode clears it whenever the keyboard actually changes.
	 */
	private boolean shiftOn;
	/**
	 * 1 to 7 from the vibration_volume setting. vibrate turns it into a strength that is squared
	 * to scale the pulse length.
	 */
	private int vibrationVolume;
	/**
	 * Updated through MetaKeyKeyListener in onKeyUp while composing is true. onStartInput zeroes
	 * it unless the input is restarting.
	 */
	private long metaState;
	/**
	 * 1 to 7 from keytone_volume. playKeySound passes keytoneVolume / 7 as the effect volume, so 4
	 * gives about 0.57.
	 */
	private int keytoneVolume;
	/**
	 * Set in each onStartInput from the keyguard. While it is true, handleKey does not resume
	 * promptController, and onStartInputView passes it to startPromptCycle.
	 */
	private boolean keyguardLocked;
	private InputMethodManager inputMethodManager;
	/**
	 * Resolves drawables either from this app or from the custom skin package. onStartInput and
	 * packageReceiver switch its package name.
	 */
	private ResourceManager resourceManager;
	private SharedPreferences prefs;

	// 0: portrait, 1: landscape
	private int orientation;
	/**
	 * Display size recorded by onInitializeInterface. screenHeight sets the view's bottom padding
	 * in onCreateInputView.
	 */
	private int screenHeight;
	private int screenWidth;

	/**
	 * Built by buildKeyboards and replaced whenever a height or the skin package changes, so no
	 * code should keep references across onStartInput. isGaltarixKeyboard, isHangulKeyboard,
	 * cycleKeyboard and others compare against these fields by identity to decide which keyboard
	 * is current.
	 */
	private HangulKeyboard qwertyKeyboard;
	private HangulKeyboard symbolsKeyboard;
	private HangulKeyboard symbolsShiftKeyboard;
	private HangulKeyboard hangulKeyboard;
	private HangulKeyboard hangulShiftKeyboard;
	private HangulKeyboard dinghan2Keyboard;
	private HangulKeyboard dingengKeyboard;
	private HangulKeyboard dingengShiftKeyboard;
	private HangulKeyboard dingabcKeyboard;
	private HangulKeyboard dingabcShiftKeyboard;
	private HangulKeyboard dingsymKeyboard;
	private HangulKeyboard dingsymShiftKeyboard;

	/**
	 * Two-slot arrays created fresh in each full onInitializeInterface run.
	 */
	private HangulKeyboard[] qwertyCache;
	private HangulKeyboard[] symbolsCache;
	private HangulKeyboard[] symbolsShiftCache;
	private HangulKeyboard[] hangulCache;
	private HangulKeyboard[] hangulShiftCache;
	private HangulKeyboard[] dinghanCache;
	private HangulKeyboard[] dingengCache;
	private HangulKeyboard[] dingengShiftCache;
	private HangulKeyboard[] dingabcCache;
	private HangulKeyboard[] dingabcShiftCache;
	private HangulKeyboard[] dingsymCache;
	private HangulKeyboard[] dingsymShiftCache;
	/**
	 * Three slots each, filled in onStartInput: 0 Latin, 1 Hangul, 2 symbols. setKeyboardMode
	 * picks one family by galtarixToggleOn and indexes it by keyboardModeIndex.
	 */
	private HangulKeyboard[] plainKeyboards;
	private HangulKeyboard[] galtarixKeyboards;

	private boolean specialKeysOn;
	private boolean wideOnlyQwerty;
	private boolean narrowOnlyGaltarix;
	private String galtarixEnglish;
	private Vibrator vibrator;
	private String[] galtarixEnglishValues;
	/**
	 * Height steps 0 to 7, read from button-height settings "1" to "8". buildKeyboards turns a
	 * step s into (s*5+40) dp per key row, and the last*Height fields below record which step each
	 * family was built with.
	 */
	private int galtarixButtonHeight;
	private int qwertyButtonHeight;
	private int wideGaltarixButtonHeight;
	private int wideQwertyButtonHeight;
	/**
	 * Last configuration seen by onConfigurationChanged. Below Android P, showQuickOptions replays
	 * it to rebuild the keyboard after a settings change.
	 */
	private Configuration lastConfiguration;
	private Boolean previewOn;
	/**
	 * Drag thresholds 0 to 6 from settings "1" to "7", read by the view through
	 * getXDragSensitivity and getYDragSensitivity.
	 */
	private int xDragSensitivity;
	/**
	 * Characters from the word_separators resource. isWordSeparator checks a code against this
	 * string, and a match sends the key through the separator block at the end of handleKey.
	 */
	private String wordSeparators;
	private int yDragSensitivity;
	private boolean qwertyPreviewOn;
	/**
	 * Read again in onInitializeInterface to set hangulOn, the starting language for a hardware
	 * keyboard.
	 */
	private boolean hardwareKoreanOn;
	/**
	 * 26 icon resources set in onInitializeInterface. When the qwerty keyboard is built, they are
	 * paired index by index with keyOrder.
	 */
	int[] qesDrawables;
	private boolean soundOn;
	/**
	 * Derived in loadPreferences from the touch_menu setting, where the full mapping is traced.
	 */
	private boolean singleTouch;
	private boolean multiTouch;
	/**
	 * Text handed back by the speech broadcast. The next onStartInput commits it once and then
	 * clears it.
	 */
	private String speechResult;
	private String lastVersion;
	/**
	 * Version of the last notice the user saw. handleKey shows the update notice once when this
	 * differs from 23, then stores 23.
	 */
	private int noticeVersion;
	private int betaNoticeVersion;
	private boolean previousGaltarixOn;
	/**
	 * When true, delete moves from the top to the bottom of the right key column in
	 * applyRightColumnKeys and applyRightColumnClipboardKeys.
	 */
	private boolean delKeyDownOn;
	private boolean urlButtonOn;
	/**
	 * 0 to 3, from the phone_type setting. mapHardwareKey picks its alt-key table by this value,
	 * and onKeyDown uses 1 and 2 for the language toggle keys.
	 */
	private int phoneType;
	private boolean autoSpaceOn;
	/**
	 * jaumMoumMargin turns the gap on for all layouts. jaumMoumMarginSym is an extra condition
	 * that applies only to the two galtarix symbol keyboards.
	 */
	private boolean jaumMoumMargin;
	private boolean jaumMoumMarginSym;
	/**
	 * Left, Center or Right: where the gap opens, for the galtarix layouts and the qwerty-style
	 * layouts respectively.
	 */
	private String marginDirection;
	private String qwertyMarginDirection;
	/**
	 * Gap width in percent of the screen: the setting times 6 in portrait or times 8 in landscape,
	 * so the default "3" gives 18 or 24. layoutPrimaryKeys scales keys by 1 - marginSize/100.
	 */
	private int marginSize;
	private LatinKeyboardView keyboardView;
	public InputController inputController;
	private int qwertyMarginSize;
	/**
	 * Inflated once in onCreate. loadPreferences writes its custom button labels, and each newly
	 * created keyboardView receives it.
	 */
	private EmojiView emojiView;
	/**
	 * Bottom padding step. onCreateInputView pads the view by bottomMargin * screenHeight / 32, so
	 * step 2 on a 1920 px screen gives 120 px.
	 */
	private int bottomMargin;
	private CandidateView candidateView;
	/**
	 * Base pulse length from resources. vibrate scales it by the strength squared over 16.
	 */
	private int vibrateDurationMs;
	private boolean altLayoutOn;
	/**
	 * Latest completions from the editor, stored only while completionsEnabled is true.
	 * pickSuggestionManually commits one of them by index.
	 */
	private CompletionInfo[] completions;
	private boolean vibrateOn;
	private boolean asyncInputOn;
	/**
	 * Hardware shift (slot 0) and alt (slot 1) state used by onKeyDown and onKeyUp. It is reset on
	 * a configuration change, on new input and in resetState.
	 */
	ModifierKeyState modifierKeys;
	private boolean useVelocity;
	private InputPromptController promptController;
	InputMethodHelper inputMethodHelper;
	/**
	 * When true, the emoji window closes after each emoji button press.
	 */
	private boolean emojiImmediateClose;
	private TypingSpeedTracker typingTracker;
	private KeyboardGuide keyboardGuide;
	private boolean spaceLongClick;
	/**
	 * Set by loadPreferences on some device models the first time use_velocity is stored.
	 * handleKey shows a one-time notice and then clears it.
	 */
	private boolean s6Notice;
	private boolean autoCap;
	/**
	 * When true, sendChar builds letters in composingText instead of sending them straight away.
	 * onStartInput clears it for each new editor.
	 */
	private boolean composing;
	/**
	 * Public so other classes can read it. In loadPreferences it also changes the moatouch menu
	 * value into multitouch_autofix.
	 */
	public boolean nexoneFix;
	/**
	 * Cleared in each onStartInput. While it is false, onDisplayCompletions ignores the editor's
	 * completions and pickSuggestionManually only flushes the composition.
	 */
	private boolean completionsEnabled;
	private AudioManager audioManager;
	/**
	 * Width seen by the last full onInitializeInterface. onConfigurationChanged zeroes it so the
	 * next call rebuilds even at an unchanged width.
	 */
	private int lastDisplayWidth;

	/**
	 * Built-in skin 1 to 5, or -1 while setSkinFromPref is parsing. When customSkinPackage is
	 * non-null, onCreateInputView uses the custom layout and resources come from that installed
	 * package.
	 */
	private int skinIndex = 1;
	private String customSkinPackage = null;
	/**
	 * Text sent with setComposingText but not yet committed. It is public and also returned by
	 * getComposingText, so code outside this class can read or change it.
	 */
	public StringBuilder composingText = new StringBuilder();

	/**
	 * Ids passed as the third argument to the HangulKeyboard constructors in buildKeyboards.
	 */
	private int qwertyModeId = 1;
	private int hangulModeId = 2;
	private int hangulShiftModeId = 3;
	private int symbolsModeId = 4;
	private int symbolsShiftModeId = 5;
	private int dinghanModeId = 6;
	private int dingengModeId = 7;
	private int dingengShiftModeId = 8;
	private int dingabcModeId = 9;
	private int dingabcShiftModeId = 10;
	private int dingsymModeId = 9;
	private int dingsymShiftModeId = 10;

	/**
	 * Keyboard shown in keyboardView. It is assigned in only two places, setKeyboardMode and
	 * setCurrentKeyboard, and both push it to the view.
	 */
	private HangulKeyboard currentKeyboard = null;
	private final float unitScale = 1.0F;

	/**
	 * -1 forces the next buildKeyboards call to build. onInitializeInterface resets all four
	 * markers, because portrait and landscape share the same keyboard fields and a rotation needs
	 * a rebuild at the other orientation's heights.
	 */
	private int lastGaltarixHeight = -1;
	private int lastQwertyHeight = -1;
	private int lastWideGaltarixHeight = -1;
	private int lastWideQwertyHeight = -1;

	/**
	 * Watches package removals. The removed package name is the scheme-specific part of the
	 * package: data URI, and a missing URI is ignored.
	 */
	private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				Uri data = intent.getData();
				String packageName;
				if (data != null) {
					packageName = data.getSchemeSpecificPart();
				} else {
					packageName = null;
				}
				if (packageName == null) {
					return;
				}
				// Only the skin package in use matters: clearing it here sends resourceManager
				// back to the app's own resources, and removing any other package changes nothing.
				if (packageName.equals(customSkinPackage)) {
					customSkinPackage = null;
					resourceManager.setPackageName(null);
				}
			}
		}
	};

	/**
	 * Key templates applied by applyKeyInfo. Their contents are set in onInitializeInterface.
	 */
	KeyInfo hangulKeyInfo = new KeyInfo();
	KeyInfo hangulKeyInfoShifted = new KeyInfo();
	KeyInfo galtarixKeyInfo = new KeyInfo();
	KeyInfo galtarixKeyInfoShifted = new KeyInfo();
	KeyInfo symKeyInfo1 = new KeyInfo();
	KeyInfo symKeyInfo2 = new KeyInfo();
	KeyInfo symKeyInfo3 = new KeyInfo();
	KeyInfo deleteKeyInfo = new KeyInfo();
	KeyInfo cutKeyInfo = new KeyInfo();
	KeyInfo copyKeyInfo = new KeyInfo();
	KeyInfo pasteKeyInfo = new KeyInfo();
	KeyInfo spaceKeyInfo = new KeyInfo();
	KeyInfo urlKeyInfo = new KeyInfo();

	/**
	 * Language of a hardware keyboard: when true, onKeyDown sends letters to the composer. It
	 * starts from hw_qwerty_korean_on and is flipped by the toggle keys in onKeyDown. It also
	 * makes delete on a non-Hangul soft keyboard go through the composer.
	 */
	private boolean hangulOn = false;
	/**
	 * Every assignment sets it to 0: on each mode switch and each hardware language toggle.
	 */
	private int toggleCount = 0;
	/**
	 * Which family setKeyboardMode uses. narrowToggle and wideToggle hold the last choice per
	 * orientation; they are saved under galtarix_toggle_narrow and galtarix_toggle_wide and
	 * restored in onInitializeInterface.
	 */
	private boolean galtarixToggleOn = true;
	private boolean wideToggle = false;
	private boolean narrowToggle = true;
	/**
	 * Index into plainKeyboards and galtarixKeyboards. Slot 0 holds the Latin keyboard, 1 the Hangul
	 * one and 2 symbols. lastKeyboardModeIndex remembers slot 0 or 1, so leaving symbols returns
	 * there.
	 */
	private int keyboardModeIndex = 1;
	private int lastKeyboardModeIndex = 1;
	/**
	 * Saved under guide_on. shouldShowPreview uses it to show the stroke guide on galtarix keys.
	 */
	private Boolean guideOn = Boolean.TRUE;
	/**
	 * 2 for password fields and 0 otherwise, set in onStartInput. With 2, Hangul keys and mapped
	 * keys send plain letters instead of composing.
	 */
	private int inputKind = 0;
	/**
	 * 26 key indexes passed to setKeyIcons together with the 26 entries of qesDrawables.
	 */
	int[] keyOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
			13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 24, 25, 26 };
	/**
	 * One wrapper shared for the whole service life. getAsyncConnection returns it only while
	 * updateInputConnection reports a usable editor connection; onDestroy closes it.
	 */
	private AsyncInputConnection asyncConnection = new AsyncInputConnection(this);
	/**
	 * Keeps onDestroy from unregistering speechReceiver twice.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Receives the broadcast sent back by the speech screen. Every broadcast reopens the keyboard,
	 * but only the SPEECH action stores text, which onStartInput commits when the editor next
	 * starts input.
	 */
	private final BroadcastReceiver speechReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Runs 300 ms later on a Timer thread, toggling the soft input so the keyboard
			// reappears after the recognizer activity. The timer then ends its thread.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					((InputMethodManager) SoftKeyboard.this
							.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
							InputMethodManager.SHOW_IMPLICIT,
							InputMethodManager.HIDE_NOT_ALWAYS);
					timer.cancel();
				}
			}, 300L);
			if (action.equals("com.galreVan.galreVanKeyboard_dinki_black.intent.action.SPEECH")) {
				speechResult = intent.getStringExtra("SPEECH_RESULTS");
			}
		}
	};

	/**
	 * Created on the thread that constructs the service; speechReceiver callbacks are delivered
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Per-touch state for up to two fingers, indexed by keyboardView.getCurTouch(): the pressed
	 * key, its code, the nine preview strings from fillTouchPreview and the stroke kind that call
	 * returned.
	 */
	public BaseKeyboard.Key2[] touchKeys = new BaseKeyboard.Key2[2];
	public String[][] touchPreviewWords = new String[2][];
	public int[] touchPreviewStrokeKinds = new int[2];
	public int[] touchKeyCodes = new int[2];
	/**
	 * When true, onPress skips vibration and key sound.
	 */
	public boolean pressFeedbackSuppressed = false;

	/**
	 * Lays out a galtarix keyboard whose first 16 keys form a 4x4 grid, with key index = row*4 +
	 * column, and whose keys 16 to 20 form the bottom row. Three columns are 28% of the width each
	 * and the fourth takes the rest, which absorbs rounding. With a margin, keys shrink by
	 * marginSize percent, and the freed width becomes a gap on the left, between columns 2 and 3,
	 * or on the right. At 1080 px without a margin the columns start at 0, 302, 604 and 906, and
	 * the last is 174 wide.
	 */
	private void layoutPrimaryKeys(HangulKeyboard keyboard, boolean marginOn,
			int marginSize) {
		List<BaseKeyboard.Key2> keys = keyboard.getKeys();
		int maxWidth = getMaxWidth();
		// marginSize 18 gives 0.82. marginSize 0 gives 1, so a zero size lays out the same as
		// margin off.
		float marginScale = 1.0F - marginSize / 100.0F;
		float scale;
		if (!marginOn) {
			scale = 1.0F;
		} else {
			scale = marginScale;
		}
		double width = maxWidth;
		// At 1080 px and scale 0.82 this is (int) 247.97 = 247.
		int columnWidth = (int) (0.28 * width * scale);
		boolean leftMargin = marginDirection.equals(marginLeft);
		int bottomLeft = 0;
		int column1;
		if (leftMargin) {
			column1 = (int) (maxWidth * (1.0F - scale)) + 0;
		} else {
			column1 = 0;
		}
		for (int row = 0; row < 4; row++) {
			int index = row * 4 + 0;
			keys.get(index).x = column1;
			keys.get(index).width = columnWidth;
		}
		int column2 = column1 + columnWidth;
		for (int row = 0; row < 4; row++) {
			int index = 1 + row * 4;
			keys.get(index).x = column2;
			keys.get(index).width = columnWidth;
		}
		// Center puts the gap after column 2. At 1080 px and 18% the gap is (int) 194.4 = 194, so
		// column 3 starts at 247+194+247 = 688, and column 4 starts at 935 and is 145 wide.
		int column3 = (marginDirection.equals(marginCenter) ? column2
				+ (int) (maxWidth * (1.0F - scale)) : column2) + columnWidth;
		for (int row = 0; row < 4; row++) {
			int index = 2 + row * 4;
			keys.get(index).x = column3;
			keys.get(index).width = columnWidth;
		}
		int column4 = column3 + columnWidth;
		// Rounded widths leave spare pixels. Giving the rest to column 4 keeps the row flush with
		// the screen edge, and the Right direction then takes the gap off that width.
		int lastWidth = maxWidth - column4;
		if (marginDirection.equals(marginRight)) {
			lastWidth -= (int) (maxWidth * (1.0F - scale));
		}
		for (int row = 0; row < 4; row++) {
			int index = 3 + row * 4;
			keys.get(index).x = column4;
			keys.get(index).width = lastWidth;
		}

		// bottom row
		if (!marginOn) {
			marginScale = 1.0F;
		}
		double bottomScale = marginScale;
		int sideWidth = (int) (0.15 * width * bottomScale);
		int spaceWidth = (int) (width * 0.4 * bottomScale);
		if (marginDirection.equals(marginCenter)) {
			spaceWidth += (int) (maxWidth * (1.0F - marginScale));
		}
		if (marginDirection.equals(marginLeft)) {
			bottomLeft = 0 + (int) (maxWidth * (1.0F - marginScale));
		}
		keys.get(16).x = bottomLeft;
		keys.get(16).width = sideWidth;
		int left = bottomLeft + sideWidth;
		keys.get(17).x = left;
		keys.get(17).width = sideWidth;
		left += sideWidth;
		keys.get(18).x = left;
		keys.get(18).width = spaceWidth;
		left += spaceWidth;
		keys.get(19).x = left;
		keys.get(19).width = sideWidth;
		left += sideWidth;
		keys.get(20).x = left;
		// The last key takes the remaining width, as column 4 does above.
		keys.get(20).width = maxWidth - left;
		if (marginDirection.equals(marginRight)) {
			keys.get(20).width -= (int) (maxWidth * (1.0F - marginScale));
		}
	}

	/**
	 * Switches to slot index of the galtarix (mode true) or plain family. Pending composition is
	 * committed first, so it is not lost when the composer resets.
	 */
	private void setKeyboardMode(boolean mode, int index) {
		if (composingText.length() > 0) {
			getAsyncConnection().commitText(composingText, composingText.length());
			composingText.setLength(0);
		}
		inputController.reset();

		BaseKeyboard oldKeyboard = currentKeyboard;

		galtarixToggleOn = mode;
		// Slots above 2 wrap to 0. Slot 2, symbols, is allowed.
		if (index >= 3) {
			index = 0;
		}
		keyboardModeIndex = index;

		// Orientation-only settings override the requested family: landscape can force plain and
		// portrait can force galtarix.
		if (wideOnlyQwerty && orientation == 1) {
			galtarixToggleOn = false;
		}
		if (narrowOnlyGaltarix && orientation == 0) {
			galtarixToggleOn = true;
		}

		HangulKeyboard newKeyboard;
		if (galtarixToggleOn) {
			// An empty galtarix slot falls back to slot 0, and keyboardModeIndex records the slot
			// actually shown.
			if (galtarixKeyboards[index] == null) {
				keyboardModeIndex = 0;
			}
			newKeyboard = galtarixKeyboards[keyboardModeIndex];
		} else {
			newKeyboard = plainKeyboards[index];
		}
		currentKeyboard = newKeyboard;

		LatinKeyboardView view = keyboardView;
		if (view != null) {
			view.setKeyboard(currentKeyboard);
		}

		// Shift resets only on a real change, so re-applying the same keyboard, as
		// onCreateInputView does, keeps a shifted state.
		if (oldKeyboard != null && currentKeyboard != oldKeyboard) {
			oldKeyboard.setShifted(false);
			currentKeyboard.setShifted(false);
			if (currentKeyboard == qwertyKeyboard) {
				qwertyKeyboard.setAltIconsEnabled(Boolean.FALSE);
			}
			shiftOn = false;
			// The composer drops the shift of hangul_shift too.
			inputController.setShiftState(0);
		}

		// The family is saved for the current orientation only. onInitializeInterface restores it
		// after the next rotation.
		if (orientation == 0) {
			narrowToggle = galtarixToggleOn;
			prefs.edit().putBoolean("galtarix_toggle_narrow", galtarixToggleOn).apply();
		}
		if (orientation == 1) {
			wideToggle = galtarixToggleOn;
			prefs.edit().putBoolean("galtarix_toggle_wide", galtarixToggleOn).apply();
		}

		toggleCount = 0;
	}

	/**
	 * Hands input over to an enabled voice input method, using the token of this service's window.
	 * Returns false when none is found, so startVoiceInput can fall back to the recognizer
	 * activity.
	 */
	private boolean switchToVoiceIme() {
		InputMethodInfo info = getVoiceImeInfo(inputMethodManager);
		if (info == null) {
			return false;
		}
		// The subtype is null when the voice method registers no shortcut subtypes.
		inputMethodManager.setInputMethodAndSubtype(getWindow().getWindow()
				.getAttributes().token, info.getId(),
				getVoiceImeSubtype(inputMethodManager, info));
		return true;
	}

	/**
	 * closeKeyboard commits the composition and hides the window first. A service must use
	 * FLAG_ACTIVITY_NEW_TASK to start an activity.
	 */
	private void openSettings() {
		closeKeyboard();
		Intent intent = new Intent();
		intent.setClass(this, KeyboardSettings.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Turns a galtarix key code into output. Codes under 100 are plain characters and are sent as
	 * they are. Larger codes are looked up in HangulKeyMap.compositionTable, whose rows read code,
	 * stroke kind, stroke state and mapped value. Kind 1 rows match getStrokeState1 and kind 2
	 * rows match getStrokeState2. A positive mapped value goes to sendHangulMappedKey, and a zero
	 * or negative one picks HangulKeyMap.labels[-mapped] for handleLabel.
	 */
	private void sendHangulKeyCode(int code) {
		// Committing first keeps the plain character after the composed syllable, not inside it.
		if (code < 100) {
			if (composingText.length() > 0) {
				getAsyncConnection().commitText(composingText, composingText.length());
				composingText.setLength(0);
			}
			inputController.reset();
			sendChar(code, null);
			return;
		}
		int index = HangulKeyMap.findCompositionIndex(code);
		// The scan covers the nine rows starting at the code's first row and skips rows of other
		// codes. A code missing from the table (index below 0) produces nothing.
		int end = index + 9;
		if (index < 0) {
			return;
		}
		for (; index < end; index++) {
			int[][] table = HangulKeyMap.compositionTable;
			int[] entry = table[index];
			// Both checks run for every row, so each matching row sends its own output; a row can
			// only fire for its own stroke kind.
			if (entry[0] == code) {
				if (entry[1] == 1 && entry[2] == keyboardView.getStrokeState1()) {
					int mapped = table[index][3];
					if (mapped > 0) {
						sendHangulMappedKey(mapped);
					} else {
						handleLabel(HangulKeyMap.labels[-mapped]);
					}
				}
				if (entry[1] == 2 && entry[2] == keyboardView.getStrokeState2()) {
					int mapped = table[index][3];
					if (mapped > 0) {
						sendHangulMappedKey(mapped);
					} else {
						handleLabel(HangulKeyMap.labels[-mapped]);
					}
				}
			}
		}
	}

	/**
	 * Reads every setting into fields at each onStartInput. It needs emojiView from onCreate and
	 * inputController from onInitializeInterface. It also writes user labels into the static
	 * HangulKeyMap.labels table and text into the emoji buttons. Numeric settings are stored as
	 * strings and parsed with Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException.
	 */
	private void loadPreferences() {
		SharedPreferences loadPrefs = prefs;
		vibrateOn = loadPrefs.getBoolean("vibrate_on", true);
		lastVersion = loadPrefs.getString("last_version", "first time");
		noticeVersion = loadPrefs.getInt("notice_version", -1);
		String model = Build.MODEL;
		// On the models matched by isNote7, a use_velocity value stored before notice 23 is
		// removed, so the model default below is written again.
		boolean isNote7 = model.contains("SM-N93");
		if (noticeVersion < 23 && isNote7) {
			loadPrefs.edit().remove("use_velocity").apply();
		}

		boolean useVelo;
		// Velocity defaults to on only for the model prefixes checked here.
		if (model != null && (model.contains("SM-G93") || isNote7)) {
			useVelo = true;
		} else {
			useVelo = false;
		}

		// Runs only when use_velocity is missing: on first use, or after the removal above. It
		// stores the default and flags the one-time s6Notice for the listed model prefixes.
		if (!loadPrefs.contains("use_velocity")) {
			loadPrefs.edit().putBoolean("use_velocity", useVelo).apply();
			s6Notice = false;
			if (model != null) {
				s6Notice = model.contains("SM-G92") || model.contains("SM-N92")
						|| model.contains("SM-N93");
			} else if (model != null) {
				s6Notice = model.contains("SM-N92") || model.contains("SM-N93");
			}
		}

		useVelocity = loadPrefs.getBoolean("use_velocity", useVelo);
		soundOn = loadPrefs.getBoolean("sound_on", false);
		specialKeysOn = true;
		wideOnlyQwerty = loadPrefs.getBoolean("wide_only_qwerty_on", false);
		narrowOnlyGaltarix = loadPrefs.getBoolean("narrow_only_galtarix_on", false);
		galtarixEnglishValues = getResources().getStringArray(R.array.galtarix_eng_value);
		// The default English layout is the second entry of galtarix_eng_value. onStartInput
		// matches the value against qrty_keyboard and wery_keyboard and uses dingabc for anything
		// else.
		galtarixEnglish = loadPrefs.getString("galtarix_english", galtarixEnglishValues[1]);
		previewOn = loadPrefs.getBoolean("preview_on", true);
		guideOn = loadPrefs.getBoolean("guide_on", true);
		hardwareKoreanOn = loadPrefs.getBoolean("hw_qwerty_korean_on", true);
		qwertyPreviewOn = loadPrefs.getBoolean("qwerty_preview_on", true);
		betaNoticeVersion = loadPrefs.getInt("beta_notice_version", -1);
		previousGaltarixOn = loadPrefs.getBoolean("previous_galtarix_on", false);
		delKeyDownOn = loadPrefs.getBoolean("del_key_down_on", false);
		urlButtonOn = loadPrefs.getBoolean("url_button_on", false);
		autoSpaceOn = false;
		jaumMoumMargin = loadPrefs.getBoolean("jaum_moum_margin_on", false);
		jaumMoumMarginSym = loadPrefs.getBoolean("jaum_moum_margin_on_for_sym_keys", true);
		nexoneFix = loadPrefs.getBoolean("NexoneDoubleTouchErrorFixOn", false);
		emojiImmediateClose = loadPrefs.getBoolean("emoji_immediate_close", false);
		spaceLongClick = loadPrefs.getBoolean("space_long_click", false);
		autoCap = loadPrefs.getBoolean("auto_cap", true);
		loadPrefs.getBoolean("foreground_service", DebugFlags.betaEnabled);
		altLayoutOn = false;
		asyncInputOn = loadPrefs.getBoolean("async_inputconnection", true);

		// Steps become percentages: portrait "3" gives 18, landscape "3" gives 24.
		if (orientation == 0) {
			marginSize = readIntPref(loadPrefs, "portrait_margin_size", "3") * 6;
			qwertyMarginSize = readIntPref(loadPrefs, "portrait_qwerty_margin_size", "0") * 6;
		} else {
			marginSize = readIntPref(loadPrefs, "wide_margin_size", "3") * 8;
			qwertyMarginSize = readIntPref(loadPrefs, "wide_qwerty_margin_size", "0") * 8;
		}

		bottomMargin = readIntPref(loadPrefs, orientation == 0 ? "portrait_bottom_margin"
				: "wide_bottom_margin", "0");

		// A value matching none of the three leaves the field as it was.
		String marginDirectionPref = loadPrefs.getString("margin_direction", "Center");
		if (marginDirectionPref.compareTo(marginLeft) == 0) {
			marginDirection = marginLeft;
		}
		if (marginDirectionPref.compareTo(marginCenter) == 0) {
			marginDirection = marginCenter;
		}
		if (marginDirectionPref.compareTo(marginRight) == 0) {
			marginDirection = marginRight;
		}
		String qwertyMarginDirectionPref = loadPrefs.getString("qwerty_margin_direction", "Center");
		if (qwertyMarginDirectionPref.compareTo(marginLeft) == 0) {
			qwertyMarginDirection = marginLeft;
		}
		if (qwertyMarginDirectionPref.compareTo(marginCenter) == 0) {
			qwertyMarginDirection = marginCenter;
		}
		if (qwertyMarginDirectionPref.compareTo(marginRight) == 0) {
			qwertyMarginDirection = marginRight;
		}
		// On first run the dot-dot label is stored as a space, so later loads read it from
		// preferences.
		if (lastVersion.equals("first time")) {
			loadPrefs.edit().putString("user_button_dotdot_touch", " ").apply();
		}
		// Label slots 23 to 25 and 1 to 6 are user-defined. Table rows with a non-positive mapped
		// value refer to them, and onStartInput also copies slots 1 to 6 onto dingsymShift keys.
		HangulKeyMap.labels[23] = loadPrefs.getString("user_button_dotdot_touch", " ");
		HangulKeyMap.labels[24] = loadPrefs.getString("user_button_user_touch", "\u314b\u314b\u314b");
		HangulKeyMap.labels[25] = loadPrefs.getString("user_button_user_up", "del");
		HangulKeyMap.labels[1] = loadPrefs.getString("user_button_sym1", "(^_^)");
		HangulKeyMap.labels[2] = loadPrefs.getString("user_button_sym2", "\u3160.\u3160");
		HangulKeyMap.labels[3] = loadPrefs.getString("user_button_sym3", "*^^*");
		HangulKeyMap.labels[4] = loadPrefs.getString("user_button_sym4",
				"_(\u2265\u2207\u2264)\u30ce\u30df\u2606");
		HangulKeyMap.labels[5] = loadPrefs.getString("user_button_sym5", "(@_@)");
		HangulKeyMap.labels[6] = loadPrefs.getString("user_button_sym6", "(-_-)");

		// The emoji view's six custom buttons show user text. onEmojiButtonClick sends a button's
		// text through handleLabel.
		String emojiButtonSym1 = loadPrefs.getString("emoji_button_sym1",
				getString(R.string.emoji_bottom_button1));
		((Button) emojiView.findViewById(R.id.custom1)).setText(emojiButtonSym1);
		String emojiButtonSym2 = loadPrefs.getString("emoji_button_sym2",
				getString(R.string.emoji_bottom_button2));
		((Button) emojiView.findViewById(R.id.custom2)).setText(emojiButtonSym2);
		String emojiButtonSym3 = loadPrefs.getString("emoji_button_sym3",
				getString(R.string.emoji_bottom_button3));
		((Button) emojiView.findViewById(R.id.custom3)).setText(emojiButtonSym3);
		String emojiButtonSym4 = loadPrefs.getString("emoji_button_sym4",
				getString(R.string.emoji_bottom_button4));
		((Button) emojiView.findViewById(R.id.custom4)).setText(emojiButtonSym4);
		String emojiButtonSym5 = loadPrefs.getString("emoji_button_sym5",
				getString(R.string.emoji_bottom_button5));
		((Button) emojiView.findViewById(R.id.custom5)).setText(emojiButtonSym5);
		String emojiButtonSym6 = loadPrefs.getString("emoji_button_sym6",
				getString(R.string.emoji_bottom_button6));
		((Button) emojiView.findViewById(R.id.custom6)).setText(emojiButtonSym6);

		// The touch menu maps as follows. singletouch gives singleTouch false and autofix off;
		// singletouch_autofix gives singleTouch false and autofix on; multitouch_autofix gives
		// singleTouch true and autofix on. moatouch gives singleTouch and multiTouch true with
		// autofix off, unless nexoneFix first turns it into multitouch_autofix. Any other value
		// gives singleTouch true with autofix and multiTouch off.
		String touchMenu = loadPrefs.getString("touch_menu",
				getResources().getStringArray(R.array.touch_menu_value)[2]);
		if (touchMenu.compareTo("moatouch") == 0 && nexoneFix) {
			touchMenu = "multitouch_autofix";
		}
		if (touchMenu.compareTo("singletouch") != 0
				&& touchMenu.compareTo("singletouch_autofix") != 0) {
			singleTouch = true;
		} else {
			singleTouch = false;
		}
		if (touchMenu.compareTo("singletouch_autofix") != 0
				&& touchMenu.compareTo("multitouch_autofix") != 0) {
			inputController.setAutoFix(false);
		} else {
			inputController.setAutoFix(true);
		}
		if (touchMenu.compareTo("moatouch") == 0) {
			singleTouch = true;
			multiTouch = true;
			inputController.setAutoFix(false);
		} else {
			multiTouch = false;
		}

		// Settings "1" to "8" map to steps 0 to 7, and any other number leaves the field
		// unchanged. The same pattern repeats for the other three heights.
		int galtarixBtnHeightIdx = Integer.parseInt(loadPrefs.getString("galtarix_button_height", "3"));
		if (galtarixBtnHeightIdx == 1) {
			galtarixButtonHeight = 0;
		}
		if (galtarixBtnHeightIdx == 2) {
			galtarixButtonHeight = 1;
		}
		if (galtarixBtnHeightIdx == 3) {
			galtarixButtonHeight = 2;
		}
		if (galtarixBtnHeightIdx == 4) {
			galtarixButtonHeight = 3;
		}
		if (galtarixBtnHeightIdx == 5) {
			galtarixButtonHeight = 4;
		}
		if (galtarixBtnHeightIdx == 6) {
			galtarixButtonHeight = 5;
		}
		if (galtarixBtnHeightIdx == 7) {
			galtarixButtonHeight = 6;
		}
		if (galtarixBtnHeightIdx == 8) {
			galtarixButtonHeight = 7;
		}

		int qwertyBtnHeightIdx = Integer.parseInt(loadPrefs.getString("qwerty_button_height", "3"));
		if (qwertyBtnHeightIdx == 1) {
			qwertyButtonHeight = 0;
		}
		if (qwertyBtnHeightIdx == 2) {
			qwertyButtonHeight = 1;
		}
		if (qwertyBtnHeightIdx == 3) {
			qwertyButtonHeight = 2;
		}
		if (qwertyBtnHeightIdx == 4) {
			qwertyButtonHeight = 3;
		}
		if (qwertyBtnHeightIdx == 5) {
			qwertyButtonHeight = 4;
		}
		if (qwertyBtnHeightIdx == 6) {
			qwertyButtonHeight = 5;
		}
		if (qwertyBtnHeightIdx == 7) {
			qwertyButtonHeight = 6;
		}
		if (qwertyBtnHeightIdx == 8) {
			qwertyButtonHeight = 7;
		}

		int wideGaltarixBtnHeightIdx = Integer.parseInt(loadPrefs.getString("wide_galtarix_button_height", "3"));
		if (wideGaltarixBtnHeightIdx == 1) {
			wideGaltarixButtonHeight = 0;
		}
		if (wideGaltarixBtnHeightIdx == 2) {
			wideGaltarixButtonHeight = 1;
		}
		if (wideGaltarixBtnHeightIdx == 3) {
			wideGaltarixButtonHeight = 2;
		}
		if (wideGaltarixBtnHeightIdx == 4) {
			wideGaltarixButtonHeight = 3;
		}
		if (wideGaltarixBtnHeightIdx == 5) {
			wideGaltarixButtonHeight = 4;
		}
		if (wideGaltarixBtnHeightIdx == 6) {
			wideGaltarixButtonHeight = 5;
		}
		if (wideGaltarixBtnHeightIdx == 7) {
			wideGaltarixButtonHeight = 6;
		}
		if (wideGaltarixBtnHeightIdx == 8) {
			wideGaltarixButtonHeight = 7;
		}

		int wideQwertyBtnHeightIdx = Integer.parseInt(loadPrefs.getString("wide_qwerty_button_height", "3"));
		if (wideQwertyBtnHeightIdx == 1) {
			wideQwertyButtonHeight = 0;
		}
		if (wideQwertyBtnHeightIdx == 2) {
			wideQwertyButtonHeight = 1;
		}
		if (wideQwertyBtnHeightIdx == 3) {
			wideQwertyButtonHeight = 2;
		}
		if (wideQwertyBtnHeightIdx == 4) {
			wideQwertyButtonHeight = 3;
		}
		if (wideQwertyBtnHeightIdx == 5) {
			wideQwertyButtonHeight = 4;
		}
		if (wideQwertyBtnHeightIdx == 6) {
			wideQwertyButtonHeight = 5;
		}
		if (wideQwertyBtnHeightIdx == 7) {
			wideQwertyButtonHeight = 6;
		}
		if (wideQwertyBtnHeightIdx == 8) {
			wideQwertyButtonHeight = 7;
		}

		// Drag sensitivity settings "1" to "7" map to 0 to 6, and other numbers leave the field
		// unchanged. The y axis below works the same way.
		int dragSensitivityXIdx = Integer.parseInt(loadPrefs.getString("x_drag_sensitivity", "3"));
		if (dragSensitivityXIdx == 1) {
			xDragSensitivity = 0;
		}
		if (dragSensitivityXIdx == 2) {
			xDragSensitivity = 1;
		}
		if (dragSensitivityXIdx == 3) {
			xDragSensitivity = 2;
		}
		if (dragSensitivityXIdx == 4) {
			xDragSensitivity = 3;
		}
		if (dragSensitivityXIdx == 5) {
			xDragSensitivity = 4;
		}
		if (dragSensitivityXIdx == 6) {
			xDragSensitivity = 5;
		}
		if (dragSensitivityXIdx == 7) {
			xDragSensitivity = 6;
		}

		int dragSensitivityYIdx = Integer.parseInt(loadPrefs.getString("y_drag_sensitivity", "3"));
		if (dragSensitivityYIdx == 1) {
			yDragSensitivity = 0;
		}
		if (dragSensitivityYIdx == 2) {
			yDragSensitivity = 1;
		}
		if (dragSensitivityYIdx == 3) {
			yDragSensitivity = 2;
		}
		if (dragSensitivityYIdx == 4) {
			yDragSensitivity = 3;
		}
		if (dragSensitivityYIdx == 5) {
			yDragSensitivity = 4;
		}
		if (dragSensitivityYIdx == 6) {
			yDragSensitivity = 5;
		}
		if (dragSensitivityYIdx == 7) {
			yDragSensitivity = 6;
		}

		// Sets skinIndex and customSkinPackage. onStartInput compares them with their earlier
		// values to decide whether to recreate the view.
		setSkinFromPref(loadPrefs.getString("skin_selection", "1"));

		// Vibration and key tone keep the setting's number, 1 to 7, and other values leave the
		// field unchanged.
		int vibrationVolumeInt = Integer.parseInt(loadPrefs.getString("vibration_volume", "4"));
		if (vibrationVolumeInt == 1) {
			vibrationVolume = 1;
		}
		if (vibrationVolumeInt == 2) {
			vibrationVolume = 2;
		}
		if (vibrationVolumeInt == 3) {
			vibrationVolume = 3;
		}
		if (vibrationVolumeInt == 4) {
			vibrationVolume = 4;
		}
		if (vibrationVolumeInt == 5) {
			vibrationVolume = 5;
		}
		if (vibrationVolumeInt == 6) {
			vibrationVolume = 6;
		}
		if (vibrationVolumeInt == 7) {
			vibrationVolume = 7;
		}

		int keytoneVolumeInt = Integer.parseInt(loadPrefs.getString("keytone_volume", "4"));
		if (keytoneVolumeInt == 1) {
			keytoneVolume = 1;
		}
		if (keytoneVolumeInt == 2) {
			keytoneVolume = 2;
		}
		if (keytoneVolumeInt == 3) {
			keytoneVolume = 3;
		}
		if (keytoneVolumeInt == 4) {
			keytoneVolume = 4;
		}
		if (keytoneVolumeInt == 5) {
			keytoneVolume = 5;
		}
		if (keytoneVolumeInt == 6) {
			keytoneVolume = 6;
		}
		if (keytoneVolumeInt == 7) {
			keytoneVolume = 7;
		}

		// Unknown values leave phoneType unchanged. The field starts at 0, which maps no hardware
		// keys.
		String phoneTypeStr = loadPrefs.getString("phone_type", "standard");
		if (phoneTypeStr.compareTo("standard") == 0) {
			phoneType = 0;
		}
		if (phoneTypeStr.compareTo("optimusq") == 0) {
			phoneType = 2;
		}
		if (phoneTypeStr.compareTo("andro1") == 0) {
			phoneType = 3;
		}
		if (phoneTypeStr.compareTo("droid") == 0) {
			phoneType = 1;
		}

		// Applied last so the connection mode follows the setting read above.
		asyncConnection.setAsyncEnabled(asyncInputOn);
	}

	/**
	 * Common first step of the cursor and text commands: it commits any composition and resets the
	 * composer. It returns false only when no input connection is available, and in that case
	 * nothing is changed, not even the composer.
	 */
	private boolean prepareInput() {
		AsyncInputConnection connection = getAsyncConnection();
		if (connection == null) {
			return false;
		}
		if (composingText.length() > 0) {
			flushComposing(connection);
		}
		inputController.reset();
		return true;
	}

	/**
	 * Commits composingText through connection and clears it. With a null connection, the text is
	 * dropped from the buffer without reaching the editor. The composer is reset even when there
	 * was nothing to commit, so callers can use this to end any pending syllable.
	 */
	private void flushComposing(AsyncInputConnection connection) {
		if (composingText.length() > 0) {
			if (connection != null) {
				connection.commitText(composingText, composingText.length());
			}
			composingText.setLength(0);
			onComposingChanged();
		}
		inputController.reset();
	}

	/**
	 * Central key dispatcher called by onKey. It first shows at most one of four pending notices,
	 * plus the beta notice. Then it routes by code: 971 to 975 are clipboard, selection and voice,
	 * and 981 to 984 move the cursor. Non-separators go through the mode keys, the stroke
	 * shortcuts and then either the composer or sendChar. Word separators commit the composition
	 * and then insert text, move the cursor or open a panel. profiler, when non-null, records
	 * named timing steps.
	 */
	private void handleKey(Profiler profiler, int primaryCode, int[] nearKeys) {
		if (keyboardView != null) {
			// Arrow state 3 swallows the key entirely.
			if (keyboardView.getArrowState() == 3) {
				return;
			}
			// First key ever: store the app version, or "second time" when it cannot be read, and
			// mark notice 23 as seen so the update notice does not follow.
			if (lastVersion.compareTo("first time") == 0) {
				String version = getAppVersion(getBaseContext(), getPackageName());
				SharedPreferences.Editor editor = prefs.edit();
				if (version != null) {
					editor.putString("last_version", version);
				} else {
					editor.putString("last_version", "second time");
				}
				editor.putInt("notice_version", 23);
				editor.apply();
				lastVersion = version;
				noticeVersion = 23;

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("\ucc98\uc74c \uc0ac\uc6a9\ud558\uc2dc\ub294 \ubd84\ub4e4\uaed8");
				builder.setMessage("\ub529\uad74 \ud0a4\ubcf4\ub4dc\ub97c \uc124\uce58\ud574\uc8fc\uc154\uc11c \uac10\uc0ac\ub4dc\ub9bd\ub2c8\ub2e4.\n\n\uc67c\ucabd \uc544\ub798\uc758 \uc228\uae40 \ubc84\ud2bc\uc744 \uc704\ub85c \ub4dc\ub808\uadf8 \ud558\uc2dc\uba74 \uac04\ub2e8\ud55c \uc0ac\uc6a9\ubc95\uc774 \ub098\uc635\ub2c8\ub2e4.");
				builder.setNegativeButton("\ud655\uc778",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
							}
						});
				builder.setCancelable(false);
				builder.setPositiveButton("\ud29c\ud1a0\ub9ac\uc5bc",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								Intent intent = new Intent();
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setClass(SoftKeyboard.this, TutorialActivity.class);
								startActivity(intent);
							}
						});

				// A service has no activity window, so the dialog borrows the keyboard view's
				// window token and uses the attached-dialog window type.
				Dialog dialog = builder.create();
				Window window = dialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.token = keyboardView.getWindowToken();
				lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
				window.setAttributes(lp);
				window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				dialog.show();
			} else if (noticeVersion != 23) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("notice_version", 23);
				editor.apply();
				showUpdateNotice();
				noticeVersion = 23;
			} else if (s6Notice) {
				s6Notice = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("\uac24\ub7ed\uc2dc S6, \ub178\ud2b85 \uc720\uc800\ubd84\ub4e4");
				builder.setMessage(new String(
						"\ubbfc\uac10\ub3c4\uac00 \uc218\uc815\ub418\uc5c8\uc73c\ubbc0\ub85c \uc624\ud0c0\uac00 \ub098\uc2e4 \uacbd\uc6b0, \ubbfc\uac10\ub3c4 \uc870\uc808\uc744 \ubd80\ud0c1\ub4dc\ub9bd\ub2c8\ub2e4."));
				builder.setCancelable(false);
				builder.setPositiveButton("\ud655\uc778", null);
				inputMethodHelper.showDialog(builder.create());
			} else if (!prefs.getBoolean("latin_key_intro_shown", false)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("New UI (Beta) \ucd9c\uc2dc");
				builder.setMessage(new String(
						"\uc131\ub2a5 \uac1c\uc120\uc744 \uc704\ud558\uc5ec \ub529\uad74 \ud0a4\ubcf4\ub4dc\ub97c \uc0c8\ub85c\uc774 \uac1c\ud3b8\ud558\uc600\uc2b5\ub2c8\ub2e4. \uc544\uc9c1\uc740 \uae30\ubcf8\uc801\uc778 \uae30\ub2a5\ub4e4\ub9cc \uc788\ub294 Beta \uc0c1\ud0dc\ub85c \ub9ce\uc740 \uae30\ub2a5\uc744 \uac00\uc9c0\uace0 \uc788\uc9c4 \uc54a\uc2b5\ub2c8\ub2e4. \ub529\uad74 \ud0a4\ubcf4\ub4dc \uc571\uc5d0\uc11c \uc801\uc6a9 \uac00\ub2a5\ud569\ub2c8\ub2e4."));
				builder.setCancelable(false);
				builder.setNegativeButton("\uc801\uc6a9\ud558\ub7ec \uac00\uae30",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								Intent intent = new Intent();
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setClass(SoftKeyboard.this, GaltarixActivity.class);
								startActivity(intent);
							}
						});
				builder.setPositiveButton("\ud655\uc778", null);
				inputMethodHelper.showDialog(builder.create());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("latin_key_intro_shown", true);
				editor.apply();
			}

			// The beta notice is separate from the chain above and appears once for each stored
			// beta_notice_version.
			if (DebugFlags.betaEnabled && 17 > noticeVersion && betaNoticeVersion != 17) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("beta_notice_version", 17);
				editor.apply();
				showBetaNotice();
				betaNoticeVersion = 17;
			}
		}

		if (profiler != null) {
			profiler.recordStep("S1");
		}

		// Only codes above 50 trigger the guide usage check.
		if (primaryCode > 50) {
			keyboardGuide.checkGuideUsage(prefs);
		}

		// The -3 key and a locked screen do not resume the prompt controller.
		if (primaryCode != -3 && !keyguardLocked) {
			promptController.onResume();
		}

		if (profiler != null) {
			profiler.recordStep("S2");
		}

		if (primaryCode == 971) {
			cutSelection();
		} else if (primaryCode == 972) {
			copySelection();
		} else if (primaryCode == 973) {
			pasteText();
		} else if (primaryCode == 974) {
			// For 974, a plain tap toggles selection mode. Strokes 3 and 4 jump to the start or
			// end of the text, stroke 1 selects all, and any other stroke toggles selection too.
			// Empty text does nothing.
			if (keyboardView.getStrokeState1() == 0) {
				toggleSelection();
			} else {
				AsyncInputConnection connection = getAsyncConnection();
				if (connection != null) {
					if (composingText.length() > 0) {
						flushComposing(connection);
					}
					inputController.reset();
					ExtractedText et = connection.getExtractedText(new ExtractedTextRequest(), 0);
					if (et != null && et.text != null && et.text.length() != 0) {
						if (keyboardView.getStrokeState1() == 3) {
							getAsyncConnection().setSelection(0, 0);
						} else if (keyboardView.getStrokeState1() == 4) {
							getAsyncConnection().setSelection(et.text.length(), et.text.length());
						} else if (keyboardView.getStrokeState1() == 1) {
							getAsyncConnection().performContextMenuAction(android.R.id.selectAll);
						} else if ((et.flags & ExtractedText.FLAG_SELECTING) == 0) {
							getAsyncConnection().performContextMenuAction(android.R.id.startSelectingText);
						} else {
							getAsyncConnection().performContextMenuAction(android.R.id.stopSelectingText);
						}
					}
				}
			}
		} else if (primaryCode == 975) {
			startVoiceInput();
		} else if (primaryCode == 981) {
			moveUp();
		} else if (primaryCode == 982) {
			moveDown();
		} else if (primaryCode == 983) {
			moveLeft();
		} else if (primaryCode == 984) {
			moveRight();
		} else if (!isWordSeparator(primaryCode)) {
			// On composing keyboards, or with hardware Hangul on, delete goes through the composer
			// so a partly built syllable loses one part. Galtarix mode is set only for the duration
			// of that call.
			if (primaryCode == -5) {
				if (!isHangulKeyboard() && !hangulOn) {
					handleDelete();
				} else {
					if (isGaltarixKeyboard()) {
						inputController.setGaltarixMode(true);
					}
					inputController.processSpecial(-2, 0);
					if (isGaltarixKeyboard()) {
						inputController.setGaltarixMode(false);
					}
				}
			} else if (primaryCode == -1) {
				// -1 is the shift key, and cycleKeyboard handles it for each keyboard.
				cycleKeyboard();
			} else if (primaryCode == -3) {
				// For -3, stroke 4 opens the system input method picker and stroke 1 the quick
				// options dialog, while a tap without the listed strokes hides the keyboard. It
				// returns early, so the separator handling below never runs for this key.
				if (keyboardView.getStrokeState1() == 4) {
					inputMethodManager.showInputMethodPicker();
				} else if (keyboardView.getStrokeState1() == 1) {
					showQuickOptions();
				} else if (keyboardView.getStrokeState1() != 3
						&& keyboardView.getStrokeState1() != 2
						&& keyboardView.getStrokeState2() != 7
						&& keyboardView.getStrokeState2() != 8
						&& keyboardView.getStrokeState2() != 5
						&& keyboardView.getStrokeState2() != 6) {
					closeKeyboard();
				}
				return;
			} else if (primaryCode == -99 && keyboardView != null) {
				// -99 swaps between the galtarix and plain families and keeps the slot.
				setKeyboardMode(!galtarixToggleOn, keyboardModeIndex);
				if (profiler != null) {
					profiler.recordStep("S3");
				}
			} else if (primaryCode == -2 && keyboardView != null) {
				// -2 is the mode key. A tap alternates slots 0 and 1, or leaves symbols for the
				// last of those. Stroke 3 swaps the galtarix and plain families, 4 opens symbols,
				// and 1 opens symbols already shifted.
				if (keyboardView.getStrokeState1() == 0) {
					int modeIndex = keyboardModeIndex;
					if (modeIndex != 2) {
						if (modeIndex == 0) {
							setKeyboardMode(galtarixToggleOn, 1);
							lastKeyboardModeIndex = 1;
						} else if (modeIndex == 1) {
							setKeyboardMode(galtarixToggleOn, 0);
							lastKeyboardModeIndex = 0;
						}
					} else {
						setKeyboardMode(galtarixToggleOn, lastKeyboardModeIndex);
					}
				} else if (keyboardView.getStrokeState1() == 3) {
					setKeyboardMode(!galtarixToggleOn, keyboardModeIndex);
				} else if (keyboardView.getStrokeState1() != 4) {
					if (keyboardView.getStrokeState1() == 1) {
						setKeyboardMode(galtarixToggleOn, 2);
						cycleKeyboard();
					}
				} else {
					setKeyboardMode(galtarixToggleOn, 2);
				}
			} else if (primaryCode != 10 || keyboardView == null) {
				// Enter (10) with a view present skips this branch and reaches only the separator
				// handling below. Inside, stroke shortcuts apply to qwerty-style keys: for
				// example, stroke 2 on 'e' sends '3' and stroke 3 on 'z' sends '('. A key without
				// a shortcut for the current stroke falls through to normal input.
				if (isSpecialKeysActive() && keyboardView != null) {
					if (primaryCode != 970) {
						// stroke gestures on qwerty letters produce digits and symbols
						switch (primaryCode) {
						case 'a':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('@', nearKeys);
								return;
							}
							break;
						case 'b':
							if (keyboardView.getStrokeState1() == 3) {
								sendChar('&', nearKeys);
								return;
							}
							if (keyboardView.getStrokeState1() == 4) {
								sendChar('|', nearKeys);
								return;
							}
							break;
						case 'c':
							if (keyboardView.getStrokeState1() == 3) {
								sendChar(';', nearKeys);
								return;
							}
							if (keyboardView.getStrokeState1() == 4) {
								sendChar(':', nearKeys);
								return;
							}
							break;
						case 'd':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('/', nearKeys);
								return;
							}
							break;
						case 'e':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('3', nearKeys);
								return;
							}
							break;
						case 'f':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('*', nearKeys);
								return;
							}
							break;
						case 'g':
							if (keyboardView.getStrokeState1() == 3) {
								sendChar('~', nearKeys);
								return;
							}
							if (keyboardView.getStrokeState1() == 4) {
								sendChar('^', nearKeys);
								return;
							}
							break;
						case 'h':
							if (keyboardView.getStrokeState1() == 3) {
								sendChar('_', nearKeys);
								return;
							}
							if (keyboardView.getStrokeState1() == 4) {
								sendChar('-', nearKeys);
								return;
							}
							break;
						case 'i':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('8', nearKeys);
								return;
							}
							break;
						case 'j':
							if (keyboardView.getStrokeState1() == 3) {
								sendChar('+', nearKeys);
								return;
							}
							if (keyboardView.getStrokeState1() == 4) {
								sendChar('=', nearKeys);
								return;
							}
							break;
						case 'k':
							if (keyboardView.getStrokeState1() == 3) {
								sendChar('<', nearKeys);
								return;
							}
							if (keyboardView.getStrokeState1() == 4) {
								sendChar('>', nearKeys);
								return;
							}
							break;
						case 'l':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar(9829, nearKeys);
								return;
							}
							break;
						case 'm':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('?', nearKeys);
								return;
							}
							break;
						case 'n':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('!', nearKeys);
								return;
							}
							break;
						case 'o':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('9', nearKeys);
								return;
							}
							break;
						case 'p':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('0', nearKeys);
								return;
							}
							break;
						case 'q':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('1', nearKeys);
								return;
							}
							break;
						case 'r':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('4', nearKeys);
								return;
							}
							break;
						case 's':
							if (keyboardView.getStrokeState1() == 3) {
								sendChar('#', nearKeys);
								return;
							}
							if (keyboardView.getStrokeState1() == 4) {
								sendChar('%', nearKeys);
								return;
							}
							break;
						case 't':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('5', nearKeys);
								return;
							}
							break;
						case 'u':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('7', nearKeys);
								return;
							}
							break;
						case 'v':
							if (keyboardView.getStrokeState1() == 3) {
								sendChar('\'', nearKeys);
								return;
							}
							if (keyboardView.getStrokeState1() == 4) {
								sendChar('"', nearKeys);
								return;
							}
							break;
						case 'w':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('2', nearKeys);
								return;
							}
							break;
						case 'x':
							if (keyboardView.getStrokeState1() == 3) {
								sendChar('[', nearKeys);
								return;
							}
							if (keyboardView.getStrokeState1() == 4) {
								sendChar(']', nearKeys);
								return;
							}
							break;
						case 'y':
							if (keyboardView.getStrokeState1() == 2) {
								sendChar('6', nearKeys);
								return;
							}
							break;
						case 'z':
							if (keyboardView.getStrokeState1() == 3) {
								sendChar('(', nearKeys);
								return;
							}
							if (keyboardView.getStrokeState1() == 4) {
								sendChar(')', nearKeys);
								return;
							}
							break;
						default:
							break;
						}
					} else {
						// url key
						if (keyboardView.getStrokeState1() == 0) {
							getAsyncConnection().commitText(" ", 1);
							return;
						}
						if (keyboardView.getStrokeState1() == 1) {
							getAsyncConnection().commitText(".com", 1);
							return;
						}
						if (keyboardView.getStrokeState1() == 3) {
							getAsyncConnection().commitText(".co.kr", 1);
							return;
						}
						if (keyboardView.getStrokeState1() == 4) {
							getAsyncConnection().commitText(".net", 1);
							return;
						}
					}
				}

				if (profiler != null) {
					profiler.recordStep("S4");
				}
				HangulKeyboard current = currentKeyboard;
				// Keys on the Hangul keyboards go to the composer. Other keyboards either compose
				// as galtarix, with galtarix mode on only for the call, or send characters directly.
				if (current != hangulKeyboard && current != hangulShiftKeyboard) {
					if (isGaltarixKeyboard()) {
						inputController.setGaltarixMode(true);
						if (profiler != null) {
							profiler.recordStep("S6-1");
						}
						sendHangulKeyCode(primaryCode);
						if (profiler != null) {
							profiler.recordStep("S6-2");
						}
						inputController.setGaltarixMode(false);
						if (profiler != null) {
							profiler.recordStep("S6-3");
						}
						typingTracker.recordKeyPress(2);
						if (profiler != null) {
							profiler.recordStep("S6-4");
						}
					} else {
						// Stroke 1 flips the view's shift for this character; sendChar then sets
						// it back to shiftOn.
						if (isSpecialKeysActive() && keyboardView.getStrokeState1() == 1) {
							keyboardView.setShifted(!keyboardView.isShifted());
						}
						sendChar(primaryCode, nearKeys);
						typingTracker.recordKeyPress(1);
						if (profiler != null) {
							profiler.recordStep("S7");
						}
					}
				} else {
					if (inputKind == 2) {
						// Password fields get plain letters. Stroke 1 uppercases by the 'A' - 'a'
						// offset, so 'k' becomes 'K'.
						if (isSpecialKeysActive() && keyboardView.getStrokeState1() == 1) {
							sendChar(primaryCode + 'A' - 'a', nearKeys);
						} else {
							sendChar(primaryCode, nearKeys);
						}
					} else {
						// Stroke 1 asks the composer for the shifted form of this key.
						if (isSpecialKeysActive() && keyboardView.getStrokeState1() == 1) {
							inputController.setShiftState(1);
						}
						inputController.processKey(primaryCode, nearKeys);
						// A stroke-up shift lasts for one letter, as on qwerty.
						inputController.setShiftState(current == hangulShiftKeyboard ? 1 : 0);
						typingTracker.recordKeyPress(2);
					}
					if (profiler != null) {
						profiler.recordStep("S5");
					}
				}
			}
		}

		// Separators first end any composition, so the separator lands after the committed
		// syllable.
		if (isWordSeparator(primaryCode)) {
			if (composingText.length() > 0) {
				flushComposing(getAsyncConnection());
			}
			if (isHangulKeyboard()) {
				inputController.reset();
			}
			separator: {
				// '.' with stroke 1 commits ',' and with strokes 3 and 4 moves the cursor instead
				// of inserting a period.
				if (isSpecialKeysActive()
						&& (keyboardView.getStrokeState1() == 3
								|| keyboardView.getStrokeState1() == 4
								|| keyboardView.getStrokeState1() == 1)
						&& primaryCode == '.') {
					if (keyboardView.getStrokeState1() == 1) {
						commitKeyCode(',');
					}
					if (keyboardView.getStrokeState1() == 3) {
						moveLeft();
					}
					if (keyboardView.getStrokeState1() == 4) {
						moveRight();
					}
					break separator;
				}
				// Enter with stroke 1 opens the emoji window, and with stroke 3 starts voice
				// input. Second-axis strokes 5 to 8 on Enter insert nothing. Everything else is
				// committed through commitKeyCode, which turns Enter into the editor's action.
				if (keyboardView.getStrokeState1() == 1 && primaryCode == 10) {
					keyboardView.showEmojiWindow();
				} else if (keyboardView.getStrokeState1() == 3 && primaryCode == 10) {
					startVoiceInput();
				} else if ((keyboardView.getStrokeState2() != 7 || primaryCode != 10)
						&& (keyboardView.getStrokeState2() != 5 || primaryCode != 10)
						&& (keyboardView.getStrokeState2() != 8 || primaryCode != 10)
						&& (keyboardView.getStrokeState2() != 6 || primaryCode != 10)) {
					commitKeyCode(primaryCode);
				}
			}
			// A separator can start a sentence, so the auto-cap shift is checked again.
			updateShiftState(getCurrentInputEditorInfo());
		}

		if (profiler != null) {
			profiler.recordStep("S8");
		}
	}

	/**
	 * Copies the editor's selection through the context-menu action, then ends the selection mode
	 * that key 974 may have started.
	 */
	private void copySelection() {
		AsyncInputConnection connection = getAsyncConnection();
		if (connection != null) {
			if (composingText.length() > 0) {
				flushComposing(connection);
			}
			inputController.reset();
			connection.performContextMenuAction(android.R.id.copy);
			connection.performContextMenuAction(android.R.id.stopSelectingText);
		}
	}

	/**
	 * Shortens key.label to fit maxCount width units, with characters above U+0100 counting as
	 * two. The loop stops when the count reaches maxCount, and the character that reached it is
	 * not kept. With maxCount 10, an ASCII label keeps at most 9 characters, and a label of wide
	 * characters keeps 4 (units 2, 4, 6, 8, then the fifth reaches 10). An empty result becomes a
	 * space so the key still has a label.
	 */
	private void truncateLabel(BaseKeyboard.Key2 key, int maxCount) {
		int i = 0;
		int count = 0;
		for (; i < maxCount && i < key.label.length(); i++) {
			// wide characters count double
			if (key.label.charAt(i) > '\u0100') {
				count++;
			}
			if (++count >= maxCount) {
				break;
			}
		}
		key.label = key.label.subSequence(0, i);
		if (key.label.length() == 0) {
			key.label = " ";
		}
	}

	/**
	 * Same steps as copySelection, with the cut action.
	 */
	private void cutSelection() {
		AsyncInputConnection connection = getAsyncConnection();
		if (connection != null) {
			if (composingText.length() > 0) {
				flushComposing(connection);
			}
			inputController.reset();
			connection.performContextMenuAction(android.R.id.cut);
			connection.performContextMenuAction(android.R.id.stopSelectingText);
		}
	}

	/**
	 * Fills the right column, keys 3, 7, 11 and 15 of the 4x4 grid, with delete and the three
	 * symbol-page keys 601 to 603. delKeyDownOn puts delete at the bottom instead of the top.
	 */
	private void applyRightColumnKeys(HangulKeyboard keyboard) {
		List<BaseKeyboard.Key2> keys = keyboard.getKeys();
		if (delKeyDownOn) {
			applyKeyInfo(keys.get(3), symKeyInfo1);
			applyKeyInfo(keys.get(7), symKeyInfo2);
			applyKeyInfo(keys.get(11), symKeyInfo3);
			applyKeyInfo(keys.get(15), deleteKeyInfo);
		} else {
			applyKeyInfo(keys.get(3), deleteKeyInfo);
			applyKeyInfo(keys.get(7), symKeyInfo1);
			applyKeyInfo(keys.get(11), symKeyInfo2);
			applyKeyInfo(keys.get(15), symKeyInfo3);
		}
	}

	/**
	 * Sends one down-arrow press to the editor after committing any composition, so the composing
	 * region does not follow the caret. The four move methods differ only in the key code.
	 */
	private void moveDown() {
		if (!prepareInput()) {
			return;
		}
		AsyncInputConnection connection = getAsyncConnection();
		if (connection == null) {
			return;
		}
		connection.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN);
	}

	/**
	 * Same column as applyRightColumnKeys, but with cut, copy and paste in place of the symbol-page keys.
	 */
	private void applyRightColumnClipboardKeys(HangulKeyboard keyboard) {
		List<BaseKeyboard.Key2> keys = keyboard.getKeys();
		if (delKeyDownOn) {
			applyKeyInfo(keys.get(3), cutKeyInfo);
			applyKeyInfo(keys.get(7), copyKeyInfo);
			applyKeyInfo(keys.get(11), pasteKeyInfo);
			applyKeyInfo(keys.get(15), deleteKeyInfo);
		} else {
			applyKeyInfo(keys.get(3), deleteKeyInfo);
			applyKeyInfo(keys.get(7), cutKeyInfo);
			applyKeyInfo(keys.get(11), copyKeyInfo);
			applyKeyInfo(keys.get(15), pasteKeyInfo);
		}
	}

	/**
	 * Left-arrow version of moveDown. It is also reached by '.' with stroke 3 and by the matching
	 * command label.
	 */
	private void moveLeft() {
		if (!prepareInput()) {
			return;
		}
		AsyncInputConnection connection = getAsyncConnection();
		if (connection == null) {
			return;
		}
		connection.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
	}

	/**
	 * Keys 1 and 5 get the plain or the alternate Hangul and galtarix icons. The icon codes differ
	 * (402/404 against 412/414), so the choice also changes what the keys send.
	 */
	private void setIndexOneIcons(HangulKeyboard keyboard) {
		List<BaseKeyboard.Key2> keys = keyboard.getKeys();
		if (previousGaltarixOn) {
			applyKeyInfo(keys.get(1), hangulKeyInfo);
			applyKeyInfo(keys.get(5), galtarixKeyInfo);
		} else {
			applyKeyInfo(keys.get(1), hangulKeyInfoShifted);
			applyKeyInfo(keys.get(5), galtarixKeyInfoShifted);
		}
	}

	/**
	 * Pastes through the context-menu action. Unlike copy and cut, it does not end selection mode.
	 */
	private void pasteText() {
		AsyncInputConnection connection = getAsyncConnection();
		if (connection != null) {
			if (composingText.length() > 0) {
				flushComposing(connection);
			}
			inputController.reset();
			connection.performContextMenuAction(android.R.id.paste);
		}
	}

	/**
	 * Right-arrow version of moveDown. It is also reached by '.' with stroke 4 and by the matching
	 * command label.
	 */
	private void moveRight() {
		if (!prepareInput()) {
			return;
		}
		AsyncInputConnection connection = getAsyncConnection();
		if (connection == null) {
			return;
		}
		connection.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
	}

	/**
	 * Flips the editor's selection mode according to FLAG_SELECTING in the extracted text. With no
	 * text, or no extracted text, nothing happens.
	 */
	private void toggleSelection() {
		AsyncInputConnection connection = getAsyncConnection();
		if (connection != null) {
			if (composingText.length() > 0) {
				flushComposing(connection);
			}
			inputController.reset();
			ExtractedText et = connection.getExtractedText(new ExtractedTextRequest(), 0);
			if (et != null && et.text != null && et.text.length() != 0) {
				if ((et.flags & ExtractedText.FLAG_SELECTING) == 0) {
					getAsyncConnection().performContextMenuAction(android.R.id.startSelectingText);
				} else {
					getAsyncConnection().performContextMenuAction(android.R.id.stopSelectingText);
				}
			}
		}
	}

	/**
	 * Commits the composition, then prefers switching to a voice input method. Otherwise it starts
	 * VoiceRecognition when any activity handles the recognize-speech intent, and does nothing if
	 * none does. The recognized text comes back through the speech broadcast.
	 */
	private void startVoiceInput() {
		prepareInput();
		if (switchToVoiceIme()) {
			return;
		}
		if (getPackageManager().queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() != 0) {
			Intent intent = new Intent();
			intent.setClass(this, VoiceRecognition.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Returns the editor's Enter action. It gives IME_ACTION_NONE when the editor disables the
	 * action, 256 when the editor sets a custom label, and otherwise the action bits of
	 * imeOptions, such as IME_ACTION_SEARCH. For 256, sendKeyCode performs ei.actionId.
	 */
	public static int getImeAction(EditorInfo info) {
		int imeOptions = info.imeOptions;
		if ((EditorInfo.IME_FLAG_NO_ENTER_ACTION & imeOptions) != 0) {
			return EditorInfo.IME_ACTION_NONE;
		}
		// 256 marks an editor with a custom action label
		if (info.actionLabel != null) {
			return 256;
		}
		return imeOptions & EditorInfo.IME_MASK_ACTION;
	}

	/**
	 * Inserts the current time for a label that starts with the three-character prefix checked in
	 * handleLabel. The rest of the label is a SimpleDateFormat pattern, so a pattern of HH:mm
	 * inserts something like 14:05. An invalid pattern throws IllegalArgumentException.
	 */
	private void insertTime(String label) {
		if (!prepareInput()) {
			return;
		}
		String formatStr = label.substring(3);
		String time = new SimpleDateFormat(formatStr).format(new Date());
		if (!time.isEmpty()) {
			commitString(time);
		}
	}

	private void moveUp() {
		if (!prepareInput()) {
			return;
		}
		AsyncInputConnection connection = getAsyncConnection();
		if (connection == null) {
			return;
		}
		connection.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP);
	}

	/**
	 * Settings store numbers as strings; a non-numeric value throws NumberFormatException.
	 */
	private int readIntPref(SharedPreferences preferences, String key, String defaultValue) {
		return Integer.parseInt(preferences.getString(key, defaultValue));
	}

	/**
	 * Returns the versionName of packageName, or null when the package cannot be found; handleKey
	 * then stores "second time".
	 */
	public static String getAppVersion(Context context, String packageName) {
		try {
			ComponentName name = new ComponentName(context, packageName);
			return context.getPackageManager().getPackageInfo(name.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Lays out a qwerty-style keyboard the same way, with 10% keys. Width 1080 and no margin: the
	 * first row has ten 108-wide keys. The second row, with indentSecondRow, starts at 54 and has nine
	 * keys. The third row has a 162 shift, seven 108 keys and a 162 last key. The bottom row is
	 * 162, 162, 432, 162, 162.
	 */
	private void layoutQwertyKeys(HangulKeyboard keyboard, boolean marginOn,
			int marginSize, boolean indentSecondRow) {
		// Keys are taken in order from one iterator: ten in row one, ten or nine in row two, nine
		// in row three and five in the bottom row, 34 or 33 in all. A keyboard with fewer keys
		// throws NoSuchElementException.
		Iterator<BaseKeyboard.Key2> keysIt = keyboard.getKeys().iterator();
		int maxWidth = getMaxWidth();
		float scale = 1.0F - marginSize / 100.0F;
		if (!marginOn) {
			scale = 1.0F;
		}
		double width = maxWidth;
		double keyWidthExact = 0.1 * width;
		int keyWidth = (int) keyWidthExact;
		int halfKeyWidth = (int) (keyWidthExact / 2.0);
		double wideKeyWidthExact = 0.15 * width;
		int wideKeyWidth = (int) wideKeyWidthExact;

		// first row
		int keyLeft;
		if (qwertyMarginDirection.equals(marginLeft)) {
			keyLeft = (int) (maxWidth * (1.0F - scale)) + 0;
		} else {
			keyLeft = 0;
		}
		BaseKeyboard.Key2 key = null;
		// Splitting the row into 5 + 5 lets the Center gap fall between the two halves.
		for (int i = 0; i < 5; i++) {
			key = keysIt.next();
			key.x = keyLeft;
			keyLeft += key.width = (int) (keyWidth * scale);
		}
		if (qwertyMarginDirection.equals(marginCenter)) {
			keyLeft += (int) (maxWidth * (1.0F - scale));
		}
		for (int i = 0; i < 5; i++) {
			key = keysIt.next();
			key.x = keyLeft;
			keyLeft += key.width = (int) (keyWidth * scale);
		}
		// The last key stretches to the edge, which absorbs the rounding of the keys before it.
		key.width = maxWidth - key.x;
		if (qwertyMarginDirection.equals(marginRight)) {
			key.width -= (int) (maxWidth * (1.0F - scale));
		}

		// second row
		if (indentSecondRow) {
			// indentSecondRow indents the second row by half a key and lays out one key fewer. The last
			// key is then shortened by the same half key.
			keyLeft = (int) (halfKeyWidth * scale) + 0;
		} else {
			keyLeft = 0;
		}
		if (qwertyMarginDirection.equals(marginLeft)) {
			keyLeft += (int) (maxWidth * (1.0F - scale));
		}
		for (int i = 0; i < 5; i++) {
			key = keysIt.next();
			key.x = keyLeft;
			keyLeft += key.width = (int) (keyWidth * scale);
		}
		if (qwertyMarginDirection.equals(marginCenter)) {
			keyLeft += (int) (maxWidth * (1.0F - scale));
		}
		for (int i = 0; i < (indentSecondRow ? 4 : 5); i++) {
			key = keysIt.next();
			key.x = keyLeft;
			keyLeft += key.width = (int) (keyWidth * scale);
		}
		key.width = maxWidth - key.x;
		if (indentSecondRow) {
			key.width -= (int) (halfKeyWidth * scale);
		}
		if (qwertyMarginDirection.equals(marginRight)) {
			key.width -= (int) (maxWidth * (1.0F - scale));
		}

		// third row with shift
		if (qwertyMarginDirection.equals(marginLeft)) {
			keyLeft = (int) (maxWidth * (1.0F - scale)) + 0;
		} else {
			keyLeft = 0;
		}
		// Shift, the first key of the third row, is 15% wide.
		key = keysIt.next();
		key.x = keyLeft;
		keyLeft += key.width = (int) (wideKeyWidth * scale);
		for (int i = 0; i < 4; i++) {
			key = keysIt.next();
			key.x = keyLeft;
			keyLeft += key.width = (int) (keyWidth * scale);
		}
		if (qwertyMarginDirection.equals(marginCenter)) {
			keyLeft += (int) (maxWidth * (1.0F - scale));
		}
		for (int i = 0; i < 3; i++) {
			key = keysIt.next();
			key.x = keyLeft;
			keyLeft += key.width = (int) (keyWidth * scale);
		}
		key = keysIt.next();
		key.x = keyLeft;
		key.width = maxWidth - keyLeft;
		if (qwertyMarginDirection.equals(marginRight)) {
			key.width -= (int) (maxWidth * (1.0F - scale));
		}

		// bottom row
		double bottomScale = scale;
		int sideWidth = (int) (wideKeyWidthExact * bottomScale);
		int spaceBarWidth = (int) (width * 0.4 * bottomScale);
		if (qwertyMarginDirection.equals(marginCenter)) {
			spaceBarWidth += (int) (maxWidth * (1.0F - scale));
		}
		if (qwertyMarginDirection.equals(marginLeft)) {
			keyLeft = (int) (maxWidth * (1.0F - scale)) + 0;
		} else {
			keyLeft = 0;
		}
		key = keysIt.next();
		key.x = keyLeft;
		key.width = sideWidth;
		keyLeft += sideWidth;
		key = keysIt.next();
		key.x = keyLeft;
		key.width = sideWidth;
		keyLeft += sideWidth;
		key = keysIt.next();
		key.x = keyLeft;
		key.width = spaceBarWidth;
		keyLeft += spaceBarWidth;
		key = keysIt.next();
		key.x = keyLeft;
		key.width = sideWidth;
		keyLeft += sideWidth;
		key = keysIt.next();
		key.x = keyLeft;
		key.width = maxWidth - keyLeft;
		if (qwertyMarginDirection.equals(marginRight)) {
			key.width -= (int) (maxWidth * (1.0F - scale));
		}
	}

	/**
	 * Returns the first enabled input method that has a voice-mode subtype and whose package
	 * starts with the checked prefix, or null if there is none.
	 */
	private static InputMethodInfo getVoiceImeInfo(InputMethodManager imm) {
		for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
			for (int i = 0; i < info.getSubtypeCount(); i++) {
				if ("voice".equals(info.getSubtypeAt(i).getMode())
						&& info.getComponent().getPackageName()
								.startsWith("com.google.android")) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first shortcut subtype of that method, or null when it has none.
	 */
	private InputMethodSubtype getVoiceImeSubtype(InputMethodManager imm, InputMethodInfo info) {
		List<InputMethodSubtype> subtypes = imm.getShortcutInputMethodsAndSubtypes().get(info);
		if (subtypes != null && subtypes.size() > 0) {
			return subtypes.get(0);
		}
		return null;
	}

	private String getWordSeparators() {
		return wordSeparators;
	}

	/**
	 * Swaps the shown keyboard without committing the composition or touching the mode fields,
	 * which suits shift swaps within one slot. keyboardView must not be null.
	 */
	private void setCurrentKeyboard(HangulKeyboard keyboard) {
		currentKeyboard = keyboard;
		keyboardView.setKeyboard(keyboard);
	}

	/**
	 * Deletes from composingText when it holds text, and otherwise from the editor. For example,
	 * "abc" becomes "ab" and stays composing; a one-character buffer is cleared and an empty
	 * commit replaces the region; an empty buffer sends KEYCODE_DEL.
	 */
	private void handleDelete() {
		int length = composingText.length();
		if (length > 1) {
			composingText.delete(length - 1, length);
			getAsyncConnection().setComposingText(composingText, 1);
			onComposingChanged();
		} else if (length <= 0) {
			sendKeyCode(KeyEvent.KEYCODE_DEL);
		} else {
			composingText.setLength(0);
			getAsyncConnection().commitText("", 0);
			onComposingChanged();
		}
		updateShiftState(getCurrentInputEditorInfo());
	}

	/**
	 * Overwrites a key's first code, label, repeat flag and icon from a template. An iconRes of 0
	 * clears both icon and background. Otherwise the background is fetched through resourceManager
	 * with the _background suffix, so a custom skin can supply it. A null key or template does
	 * nothing.
	 */
	private void applyKeyInfo(BaseKeyboard.Key2 key, KeyInfo info) {
		if (key != null && info != null) {
			key.codes[0] = info.code;
			key.label = info.label;
			key.repeatable = info.repeatable;
			int iconRes = info.iconRes;
			Drawable background;
			if (iconRes == 0) {
				background = null;
				key.icon = null;
			} else {
				key.icon = resourceManager.getDrawable(iconRes);
				background = resourceManager.getDrawableWithSuffix(info.iconRes, "_background");
			}
			key.background = background;
		}
	}

	/**
	 * Sends one character, uppercased when the view is shown and shifted. While composing, letters
	 * are appended to composingText and shown as the composing region. Anything else first commits
	 * the buffer inside one batch edit and is then sent as a key character. On qwerty, the view's
	 * shift is then set back to shiftOn, ending a one-letter shift. Character.toUpperCase works on
	 * code points, so non-letters are unchanged.
	 */
	private void sendChar(int code, int[] nearKeys) {
		if (isInputViewShown() && keyboardView.isShifted()) {
			code = Character.toUpperCase(code);
		}
		if (isLetterCode(code) && composing) {
			composingText.append((char) code);
			getAsyncConnection().setComposingText(composingText, 1);
			updateShiftState(getCurrentInputEditorInfo());
			onComposingChanged();
		} else {
			AsyncInputConnection connection = getAsyncConnection();
			if (composingText.length() > 0) {
				connection.beginBatchEdit();
				flushComposing(connection);
				composingText.setLength(0);
				inputController.reset();
				connection.endBatchEdit();
			}
			connection.sendKeyChar((char) code);
			if (currentKeyboard == qwertyKeyboard) {
				qwertyKeyboard.setAltIconsEnabled(shiftOn);
				if (keyboardView.isShifted() != shiftOn) {
					keyboardView.invalidate();
				}
				keyboardView.setShifted(shiftOn);
			}
		}
	}

	/**
	 * Rebuilds all twelve keyboards for the current orientation when a button height or the skin
	 * package differs from the last build. Otherwise the existing objects, with their customized
	 * keys, are kept. oldPackage is the skin package from before loadPreferences ran.
	 */
	private void buildKeyboards(String oldPackage) {
		if (orientation == 0) {
			if (lastGaltarixHeight != galtarixButtonHeight
					|| lastQwertyHeight != qwertyButtonHeight
					|| !TextUtils.equals(oldPackage, customSkinPackage)) {
				float scale = getResources().getDisplayMetrics().density;
				// defaultKeyHeight is static and is set before each group of constructors, so the
				// qwerty-style and galtarix groups get their own heights. Height step 2 at density
				// 2.0 gives (2*5+40)*2 = 100 px.
				HangulKeyboard.defaultKeyHeight = (int) ((qwertyButtonHeight * 5 + 40) * scale);
				qwertyKeyboard = new HangulKeyboard(this, R.xml.qwerty, qwertyModeId);
				qwertyKeyboard.setKeyIcons(keyOrder, qesDrawables);
				symbolsKeyboard = new HangulKeyboard(this, R.xml.symbols, symbolsModeId);
				symbolsShiftKeyboard = new HangulKeyboard(this, R.xml.symbols_shift, symbolsShiftModeId);
				hangulKeyboard = new HangulKeyboard(this, R.xml.hangul, hangulModeId);
				hangulShiftKeyboard = new HangulKeyboard(this, R.xml.hangul_shift, hangulShiftModeId);
				HangulKeyboard.defaultKeyHeight = (int) ((galtarixButtonHeight * 5 + 40) * scale);
				dinghan2Keyboard = new HangulKeyboard(this, R.xml.dinghan2, dinghanModeId);
				dingengKeyboard = new HangulKeyboard(this, R.xml.dingeng, dingengModeId);
				dingengShiftKeyboard = new HangulKeyboard(this, R.xml.dingeng_shift, dingengShiftModeId);
				dingabcKeyboard = new HangulKeyboard(this, R.xml.dingabc, dingabcModeId);
				dingabcShiftKeyboard = new HangulKeyboard(this, R.xml.dingabc_shift, dingabcShiftModeId);
				dingsymKeyboard = new HangulKeyboard(this, R.xml.dingsym, dingsymModeId);
				dingsymShiftKeyboard = new HangulKeyboard(this, R.xml.dingsym_shift, dingsymShiftModeId);
				// Only this orientation's markers are updated; onInitializeInterface clears all
				// four after a rotation.
				lastGaltarixHeight = galtarixButtonHeight;
				lastQwertyHeight = qwertyButtonHeight;
			}
		} else if (lastWideGaltarixHeight != wideGaltarixButtonHeight
				|| lastWideQwertyHeight != wideQwertyButtonHeight
				|| !TextUtils.equals(oldPackage, customSkinPackage)) {
			float scale = getResources().getDisplayMetrics().density;
			HangulKeyboard.defaultKeyHeight = (int) ((wideQwertyButtonHeight * 5 + 40) * scale);
			qwertyKeyboard = new HangulKeyboard(this, R.xml.qwerty, qwertyModeId);
			qwertyKeyboard.setKeyIcons(keyOrder, qesDrawables);
			symbolsKeyboard = new HangulKeyboard(this, R.xml.symbols, symbolsModeId);
			symbolsShiftKeyboard = new HangulKeyboard(this, R.xml.symbols_shift, symbolsShiftModeId);
			hangulKeyboard = new HangulKeyboard(this, R.xml.hangul, hangulModeId);
			hangulShiftKeyboard = new HangulKeyboard(this, R.xml.hangul_shift, hangulShiftModeId);
			HangulKeyboard.defaultKeyHeight = (int) ((wideGaltarixButtonHeight * 5 + 40) * scale);
			dinghan2Keyboard = new HangulKeyboard(this, R.xml.dinghan2, dinghanModeId);
			dingengKeyboard = new HangulKeyboard(this, R.xml.dingeng, dingengModeId);
			dingengShiftKeyboard = new HangulKeyboard(this, R.xml.dingeng_shift, dingengShiftModeId);
			dingabcKeyboard = new HangulKeyboard(this, R.xml.dingabc, dingabcModeId);
			dingabcShiftKeyboard = new HangulKeyboard(this, R.xml.dingabc_shift, dingabcShiftModeId);
			dingsymKeyboard = new HangulKeyboard(this, R.xml.dingsym, dingsymModeId);
			dingsymShiftKeyboard = new HangulKeyboard(this, R.xml.dingsym_shift, dingsymShiftModeId);
			lastWideGaltarixHeight = wideGaltarixButtonHeight;
			lastWideQwertyHeight = wideQwertyButtonHeight;
		}
	}

	/**
	 * Handles the shift key (-1) for each keyboard. Qwerty toggles the view's shift and alternate
	 * icons. Hangul, dingeng, dingabc, dingsym and symbols swap between their plain and shift
	 * keyboards, and Hangul also sets the composer's shift state. Any other keyboard, dinghan2
	 * among them, is left unchanged.
	 */
	private void cycleKeyboard() {
		BaseKeyboardView view = keyboardView;
		if (view == null) {
			return;
		}
		BaseKeyboard curKeyboard = view.getKeyboard();
		if (qwertyKeyboard == curKeyboard) {
			keyboardView.setShifted(!keyboardView.isShifted());
			qwertyKeyboard.setAltIconsEnabled(keyboardView.isShifted());
			// The shift key's lit state follows the latch shiftOn, not the view's one-shot shift.
			if (shiftOn) {
				qwertyKeyboard.shiftKey.on = true;
				return;
			}
			qwertyKeyboard.shiftKey.on = false;
		} else if (curKeyboard == hangulKeyboard) {
			hangulKeyboard.setShifted(true);
			setCurrentKeyboard(hangulShiftKeyboard);
			hangulShiftKeyboard.setShifted(true);
			inputController.setShiftState(1);
			hangulShiftKeyboard.shiftKey.on = false;
		} else if (curKeyboard == hangulShiftKeyboard) {
			hangulShiftKeyboard.setShifted(false);
			setCurrentKeyboard(hangulKeyboard);
			hangulKeyboard.setShifted(false);
			inputController.setShiftState(0);
			hangulShiftKeyboard.shiftKey.on = false;
		} else if (curKeyboard == dingengKeyboard) {
			dingengKeyboard.setShifted(false);
			setCurrentKeyboard(dingengShiftKeyboard);
			dingengShiftKeyboard.setShifted(true);
		} else if (curKeyboard == dingengShiftKeyboard) {
			dingengShiftKeyboard.setShifted(true);
			setCurrentKeyboard(dingengKeyboard);
			dingengKeyboard.setShifted(false);
		} else if (curKeyboard == dingabcKeyboard) {
			dingabcKeyboard.setShifted(false);
			setCurrentKeyboard(dingabcShiftKeyboard);
			dingabcShiftKeyboard.setShifted(true);
		} else if (curKeyboard == dingabcShiftKeyboard) {
			dingabcShiftKeyboard.setShifted(true);
			setCurrentKeyboard(dingabcKeyboard);
			dingabcKeyboard.setShifted(false);
		} else if (curKeyboard == dingsymKeyboard) {
			dingsymKeyboard.setShifted(false);
			setCurrentKeyboard(dingsymShiftKeyboard);
			dingsymShiftKeyboard.setShifted(true);
		} else if (curKeyboard == dingsymShiftKeyboard) {
			dingsymShiftKeyboard.setShifted(true);
			setCurrentKeyboard(dingsymKeyboard);
			dingsymKeyboard.setShifted(false);
		} else if (curKeyboard == symbolsKeyboard) {
			symbolsKeyboard.setShifted(true);
			setCurrentKeyboard(symbolsShiftKeyboard);
			symbolsShiftKeyboard.setShifted(true);
		} else if (curKeyboard == symbolsShiftKeyboard) {
			symbolsShiftKeyboard.setShifted(false);
			setCurrentKeyboard(symbolsKeyboard);
			symbolsKeyboard.setShifted(false);
		}
	}

	/**
	 * Acts on a user label or a table label. Labels matching the fixed command words call the
	 * moves, copySelection, startVoiceInput, toggleSelection, pasteText or cutSelection. A label
	 * with the time prefix inserts the time, and a single character known to HangulKeyMap goes
	 * through sendHangulMappedKey. Anything else is committed as text after the composition, and
	 * an empty label does nothing.
	 */
	private void handleLabel(String label) {
		if (label.length() == 0) {
			return;
		}
		// del is a forward delete: it puts the caret one past the selection end, at startOffset +
		// selectionEnd + 1, and then deletes backward. With selectionEnd 4 and startOffset 0, the
		// caret goes to 5 and the character at index 4 is removed. At the end of the text nothing
		// happens.
		if (label.compareToIgnoreCase("del") == 0) {
			AsyncInputConnection connection = getAsyncConnection();
			if (connection != null) {
				if (composingText.length() > 0) {
					flushComposing(connection);
				}
				inputController.reset();
				ExtractedText et = connection.getExtractedText(new ExtractedTextRequest(), 0);
				if (et != null && et.selectionEnd < et.text.length()) {
					int selectionEnd = et.selectionEnd;
					int startOffset = et.startOffset;
					connection.setSelection(selectionEnd + startOffset + 1, selectionEnd + startOffset + 1);
					handleDelete();
				}
			}
			return;
		}
		if (label.compareToIgnoreCase("좌") == 0) {
			moveLeft();
			return;
		}
		if (label.compareToIgnoreCase("우") == 0) {
			moveRight();
			return;
		}
		if (label.compareToIgnoreCase("상") == 0) {
			moveUp();
			return;
		}
		if (label.compareToIgnoreCase("하") == 0) {
			moveDown();
			return;
		}
		if (label.compareToIgnoreCase("복사") == 0) {
			copySelection();
			return;
		}
		if (label.compareToIgnoreCase("음성인식") == 0) {
			startVoiceInput();
			return;
		}
		if (label.compareToIgnoreCase("선택") == 0) {
			toggleSelection();
			return;
		}
		if (label.compareToIgnoreCase("붙이기") == 0) {
			pasteText();
			return;
		}
		if (label.compareToIgnoreCase("자르기") == 0) {
			cutSelection();
			return;
		}
		if (label.startsWith("시간:")) {
			insertTime(label);
			return;
		}
		// A one-character label that is a mapped key is composed like a key press instead of being
		// committed as raw text.
		if (label.length() == 1) {
			char c = label.charAt(0);
			if (HangulKeyMap.findKeyIndex(c) >= 0) {
				sendHangulMappedKey(c);
				return;
			}
		}
		if (composingText.length() > 0) {
			getAsyncConnection().commitText(composingText, composingText.length());
			composingText.setLength(0);
		}
		inputController.reset();
		getAsyncConnection().commitText(label, 1);
	}

	/**
	 * Shows the beta feature notice attached to the keyboard window, in the same way as the
	 * first-run dialog in handleKey.
	 */
	private void showBetaNotice() {
		Spanned noticeStr = Html.fromHtml("- \ud0c0\uc790 \uc5f0\uc2b5 \ucd94\uac00");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("\uc0c8\ub85c\uc6b4 \ubca0\ud0c0 \ud14c\uc2a4\ud305 \uae30\ub2a5");
		builder.setMessage(noticeStr);
		builder.setCancelable(false);
		builder.setNegativeButton("\ud655\uc778",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
					}
				});

		Dialog dialog = builder.create();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.token = keyboardView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.show();
	}

	/**
	 * Shown once by handleKey when notice_version differs from 23, attached to the keyboard
	 * window.
	 */
	private void showUpdateNotice() {
		Spanned noticeStr = Html
				.fromHtml("\ub529\uad74 \ud0a4\ubcf4\ub4dc\ub97c \uc0ac\uc6a9\ud574\uc8fc\uc154\uc11c \uac10\uc0ac\ub4dc\ub9bd\ub2c8\ub2e4."
						+ "<br/><br/>\uc624\ub79c \uace0\ubbfc \ub05d\uc5d0 \uc544\ub798\uc640 \uac19\uc740 \uc774\uc720\ub85c \ub529\uad74 \ud0a4\ubcf4\ub4dc\ub97c \uc720\ub8cc\ud654\ub97c \ud558\uac8c \ub418\uc5c8\uc2b5\ub2c8\ub2e4."
						+ "<small><br/><br/>&nbsp;&nbsp;- \ub2e4\uc591\ud55c \uae30\uc885\uc5d0 \ub300\ud55c \uc6d0\ud65c\ud55c \uc9c0\uc6d0<br/>&nbsp;&nbsp;&nbsp;&nbsp;(\uac1c\ubc1c\uc6a9 \ud3f0\uc774 \uc5c6\uc5b4\uc694. \ud83d\ude29)<br />&nbsp;&nbsp;- \uc548\ub4dc\ub85c\uc774\ub4dc \uc5c5\ub370\uc774\ud2b8\uc5d0 \ub530\ub978 \uc9c0\uc18d\uc801\uc778 \uc9c0\uc6d0<br />&nbsp;&nbsp;- \uc544\uc774\ub514\uc5b4\uc640 \uc218\ucc9c \uc2dc\uac04 \uac1c\ubc1c\uc5d0 \ub300\ud55c \ubcf4\uc0c1</small>");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("\ub529\uad74 \ud0a4\ubcf4\ub4dc \uc5c5\ub370\uc774\ud2b8 \ub0b4\uc5ed");
		builder.setCancelable(false);
		builder.setMessage("- \uac24\ub7ed\uc2dc \ub178\ud2b8 7 \uc624\ud0c0 \uc218\uc815");
		builder.setNegativeButton("\ud655\uc778",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
					}
				});

		Dialog dialog = builder.create();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.token = keyboardView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.show();
	}

	/**
	 * Quick options dialog opened by stroke 1 on the -3 key, for picking a skin or a gap direction
	 * or opening settings. On OK, a changed direction or skin is saved and the keyboard is rebuilt
	 * at once.
	 */
	private void showQuickOptions() {
		AsyncInputConnection connection = getAsyncConnection();
		if (connection != null) {
			if (composingText.length() > 0) {
				flushComposing(connection);
			}
			inputController.reset();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("\ub529\uad74 \ud0a4\ubcf4\ub4dc");

		View dialogView = getLayoutInflater().inflate(R.layout.quick_option, null);
		TextView manualText = dialogView.findViewById(R.id.manual_text);
		builder.setView(dialogView);

		View gapDirForm = dialogView.findViewById(R.id.margin_direction);
		final RadioButton gapLeftRadio = dialogView.findViewById(R.id.gap_left_radio);
		final RadioButton gapCenterRadio = dialogView.findViewById(R.id.gap_center_radio);
		final RadioButton gapRightRadio = dialogView.findViewById(R.id.gap_right_radio);
		Button themePickerButton = dialogView.findViewById(R.id.skin_button);

		List<CharSequence> themeNames = new ArrayList<>();
		final List packageNames = new ArrayList<>();
		KeyboardGuide.fillThemeList(this, themeNames, packageNames);
		final int[] selectIndex = new int[1];
		final int[] newIndex = new int[1];
		// A built-in skinIndex n is taken as list index n-1, and a custom skin is found by its
		// package name. When neither is found, index 0 is shown and themeReset forces saving on
		// OK.
		int currentSkin = skinIndex;
		if (currentSkin > 0) {
			selectIndex[0] = currentSkin - 1;
		} else {
			selectIndex[0] = packageNames.indexOf(customSkinPackage);
		}
		boolean themeReset;
		if (selectIndex[0] < 0) {
			selectIndex[0] = 0;
			themeReset = true;
		} else {
			themeReset = false;
		}
		themePickerButton.setText(themeNames.get(selectIndex[0]));
		newIndex[0] = selectIndex[0];
		themePickerButton.setOnClickListener(new ThemePickerListener(this,
				themeNames, selectIndex, themePickerButton, newIndex));

		String margin = marginNone;
		// The gap direction is offered only when the gap is on and the current family's gap size
		// is non-zero. Otherwise margin stays marginNone and no radio button is checked.
		if (jaumMoumMargin && isGaltarixKeyboard() && marginSize != 0) {
			gapDirForm.setVisibility(View.VISIBLE);
			margin = marginDirection;
		} else if (jaumMoumMargin && isPlainKeyboard() && qwertyMarginSize != 0) {
			gapDirForm.setVisibility(View.VISIBLE);
			margin = qwertyMarginDirection;
		} else {
			gapDirForm.setVisibility(View.GONE);
		}
		final String oldMargin = margin;
		if (oldMargin.equals(marginLeft)) {
			gapLeftRadio.setChecked(true);
		} else if (oldMargin.equals(marginRight)) {
			gapRightRadio.setChecked(true);
		} else if (oldMargin.equals(marginCenter)) {
			gapCenterRadio.setChecked(true);
		}

		builder.setNeutralButton("\uc635\uc158",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						openSettings();
					}
				});

		builder.setPositiveButton("\uc2a4\ud0a8 \uc790\ub8cc\uc2e4",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://community.example/skins"));
						browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(browserIntent);
					}
				});

		final boolean finalThemeReset = themeReset;
		builder.setNegativeButton("\ud655\uc778",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newMargin = oldMargin;
						if (gapLeftRadio.isChecked()) {
							newMargin = marginLeft;
						} else if (gapRightRadio.isChecked()) {
							newMargin = marginRight;
						} else if (gapCenterRadio.isChecked()) {
							newMargin = marginCenter;
						}
						boolean configChanged;
						if (!newMargin.equals(oldMargin)) {
							// The single direction chosen here is written to both the qwerty and
							// the galtarix settings.
							prefs.edit().putString("qwerty_margin_direction", newMargin).apply();
							prefs.edit().putString("margin_direction", newMargin).apply();
							configChanged = true;
						} else {
							configChanged = false;
						}
						// selectIndex keeps the opening choice and newIndex the picker's last
						// choice, so comparing them tells whether the skin changed.
						// setSkinFromPref later parses the saved value, reading a number as a
						// built-in skin and other text as a package name.
						if (finalThemeReset || selectIndex[0] != newIndex[0]) {
							String themePackage = packageNames.get(newIndex[0]).toString();
							prefs.edit().putString("skin_selection", themePackage).apply();
							configChanged = true;
						}
						if (configChanged) {
							// Before Android P the saved configuration is replayed. From P on, the
							// settings are reloaded, input is restarted, the view is recreated,
							// and the window is hidden and shown again so the new view appears.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
								onConfigurationChanged(lastConfiguration);
							} else {
								loadPreferences();
								keyboardView.closing();
								onStartInput(getCurrentInputEditorInfo(), true);
								setInputView(onCreateInputView());
								requestHideSelf(0);
								requestShowSelf(0);
							}
						}
					}
				});
		AlertDialog dialog = builder.create();
		inputMethodHelper.showDialog(dialog);
	}

	/**
	 * Applies a template to key index when the keyboard has that many keys; shorter keyboards are
	 * skipped without error.
	 */
	private void setKeyInfoAt(HangulKeyboard keyboard, int index, KeyInfo info) {
		List<BaseKeyboard.Key2> keys = keyboard.getKeys();
		if (keys.size() <= index) {
			return;
		}
		applyKeyInfo(keys.get(index), info);
	}

	/**
	 * Sends a key from HangulKeyMap.keyTable, whose rows read key, kind, first code and second
	 * code. Kind 0 feeds one or two codes to the composer, and kind 1 feeds one code shifted. Kind
	 * 6 sends a key event, with the arrows routed to moveLeft and moveRight. Other kinds send
	 * their codes as characters. A second code of -1012124 ends the sequence after the first code,
	 * and a key missing from the table does nothing.
	 */
	private void sendHangulMappedKey(int key) {
		int index = HangulKeyMap.findKeyIndex(key);
		if (index >= 0) {
			int[][] table = HangulKeyMap.keyTable;
			int[] entry = table[index];
			if (key == entry[0]) {
				int kind = entry[1];
				// Kinds other than 0 and 1 end the composition first, because they emit finished
				// characters or key events.
				if (kind != 0 && kind != 1) {
					if (composingText.length() > 0) {
						getAsyncConnection().commitText(composingText, composingText.length());
						composingText.setLength(0);
					}
					inputController.reset();
				}
				int secondCode;
				if (kind == 0) {
					// In a password field (inputKind 2) the composer is bypassed: the codes are
					// sent as characters, and a second code 'm' is sent as 'l'.
					if (inputKind != 2) {
						inputController.processKey(table[index][2], null);
						int nextCode = table[index][3];
						if (nextCode != -1012124) {
							inputController.processKey(nextCode, null);
						}
						return;
					}
					if (composingText.length() > 0) {
						getAsyncConnection().commitText(composingText, composingText.length());
						composingText.setLength(0);
					}
					inputController.reset();
					sendChar(table[index][2], null);
					secondCode = table[index][3];
					if (secondCode == -1012124) {
						return;
					}
					if (secondCode == 'm') {
						secondCode = 'l';
					}
				} else if (kind == 1) {
					// Shift is set only for this one code and cleared again right after.
					if (inputKind != 2) {
						inputController.setShiftState(1);
						inputController.processKey(table[index][2], null);
						inputController.setShiftState(0);
						return;
					}
					if (composingText.length() > 0) {
						getAsyncConnection().commitText(composingText, composingText.length());
						composingText.setLength(0);
					}
					inputController.reset();
					// Password case: the code is sent once, uppercased, through the shared
					// sendChar at the end.
					secondCode = Character.toUpperCase(table[index][2]);
				} else {
					if (kind == 6) {
						if (composingText.length() > 0) {
							getAsyncConnection().commitText(composingText, composingText.length());
							composingText.setLength(0);
						}
						inputController.reset();
						int keyCode = table[index][2];
						if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
							moveLeft();
							return;
						}
						if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
							moveRight();
							return;
						}
						sendKeyCode(keyCode);
						return;
					}
					sendChar(table[index][2], null);
					secondCode = table[index][3];
					if (secondCode == -1012124) {
						return;
					}
				}
				sendChar(secondCode, null);
			}
		}
	}

	/**
	 * Code-point letter test. sendChar uses it to decide whether a character may join
	 * composingText.
	 */
	private boolean isLetterCode(int code) {
		if (Character.isLetter(code)) {
			return true;
		}
		return false;
	}

	private void onComposingChanged() {
	}

	/**
	 * Re-applies widths to every keyboard after its keys were customized. Galtarix keyboards use
	 * marginSize, and their two symbol keyboards get the gap only when jaumMoumMarginSym also
	 * allows it. Qwerty-style keyboards use qwertyMarginSize, and the two symbols keyboards are
	 * laid out without the half-key indent.
	 */
	private void updateMarginLayouts() {
		layoutPrimaryKeys(dinghan2Keyboard, jaumMoumMargin, marginSize);
		layoutPrimaryKeys(dingengKeyboard, jaumMoumMargin, marginSize);
		layoutPrimaryKeys(dingengShiftKeyboard, jaumMoumMargin, marginSize);
		layoutPrimaryKeys(dingabcKeyboard, jaumMoumMargin, marginSize);
		layoutPrimaryKeys(dingabcShiftKeyboard, jaumMoumMargin, marginSize);
		layoutPrimaryKeys(dingsymKeyboard, jaumMoumMargin && jaumMoumMarginSym, marginSize);
		layoutPrimaryKeys(dingsymShiftKeyboard, jaumMoumMargin && jaumMoumMarginSym, marginSize);
		layoutQwertyKeys(qwertyKeyboard, jaumMoumMargin, qwertyMarginSize, true);
		layoutQwertyKeys(symbolsKeyboard, jaumMoumMargin, qwertyMarginSize, false);
		layoutQwertyKeys(symbolsShiftKeyboard, jaumMoumMargin, qwertyMarginSize, false);
		layoutQwertyKeys(hangulKeyboard, jaumMoumMargin, qwertyMarginSize, true);
		layoutQwertyKeys(hangulShiftKeyboard, jaumMoumMargin, qwertyMarginSize, true);
	}

	/**
	 * Sets qwerty's shift from the latch or from the editor's caps mode at the cursor, and leaves
	 * other keyboards alone. For example, at a sentence start with autoCap on, getCursorCapsMode
	 * includes CAP_MODE_SENTENCES, so the view shifts. A null attr or an editor of TYPE_NULL gives
	 * no caps.
	 */
	private void updateShiftState(EditorInfo attr) {
		if (attr != null) {
			BaseKeyboardView view = keyboardView;
			if (view != null && qwertyKeyboard == view.getKeyboard()) {
				EditorInfo ei = getCurrentInputEditorInfo();
				int caps;
				if (ei != null && ei.inputType != InputType.TYPE_NULL) {
					caps = getAsyncConnection().getCursorCapsMode(attr.inputType);
				} else {
					caps = 0;
				}
				// without auto-cap only the all-caps mode is kept
				int capsMode = !autoCap ? caps & ~(TextUtils.CAP_MODE_WORDS | TextUtils.CAP_MODE_SENTENCES) : caps;
				keyboardView.setShifted(shiftOn || capsMode != 0);
			}
		}
	}

	/**
	 * Parses skin_selection. "1" to "5" select built-in skins, and other numbers fall back to 1;
	 * for example, "7" leaves -1 after the checks and becomes 1. Non-numeric text is taken as a
	 * skin package name, which is dropped for skin 1 when that package is not installed.
	 */
	private void setSkinFromPref(String skinValueStr) {
		skinIndex = -1;
		customSkinPackage = null;
		try {
			int skinValue = Integer.parseInt(skinValueStr);
			if (skinValue == 1) {
				skinIndex = 1;
			}
			if (skinValue == 2) {
				skinIndex = 2;
			}
			if (skinValue == 3) {
				skinIndex = 3;
			}
			if (skinValue == 4) {
				skinIndex = 4;
			}
			if (skinValue == 5) {
				skinIndex = 5;
			}
		} catch (NumberFormatException e) {
			customSkinPackage = skinValueStr;
		}
		String skinPackage = customSkinPackage;
		if (skinPackage == null && skinIndex == -1) {
			skinIndex = 1;
		}
		if (skinPackage != null && !isPackageInstalled(skinPackage)) {
			customSkinPackage = null;
			skinIndex = 1;
		}
	}

	private boolean isPackageInstalled(String packageName) {
		try {
			getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Sends a down and an up event for code. Enter is replaced by the editor's action when
	 * getImeAction returns one, so a search field runs its search instead of receiving a newline.
	 */
	public void sendKeyCode(int code) {
		if (code == KeyEvent.KEYCODE_ENTER) {
			EditorInfo ei = getCurrentInputEditorInfo();
			int action = getImeAction(ei);
			if (256 == action) {
				getAsyncConnection().performEditorAction(ei.actionId);
				return;
			}
			if (EditorInfo.IME_ACTION_NONE != action) {
				getAsyncConnection().performEditorAction(action);
				return;
			}
		}
		getAsyncConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		getAsyncConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/**
	 * Ends all input state. It commits the composition, resets the composer and its shift, clears
	 * the editor's alt, shift and sym meta states, and resets the hardware modifier tracker. It
	 * runs on each onStartInput and on hardware language toggles.
	 */
	public void resetState() {
		AsyncInputConnection connection = getAsyncConnection();
		if (composingText.length() > 0) {
			if (connection != null) {
				getAsyncConnection().commitText(composingText, composingText.length());
			}
			composingText.setLength(0);
		}
		InputController controller = inputController;
		if (controller != null) {
			controller.reset();
			inputController.setShiftState(0);
		}
		if (connection != null) {
			connection.clearMetaKeyStates(KeyEvent.META_ALT_ON);
			connection.clearMetaKeyStates(KeyEvent.META_SHIFT_ON);
			connection.clearMetaKeyStates(KeyEvent.META_SYM_ON);
		}
		ModifierKeyState keys = modifierKeys;
		if (keys != null) {
			keys.reset();
		}
	}

	/**
	 * Commits one character after the composition. A newline goes through sendKeyCode so that
	 * Enter can trigger the editor action.
	 */
	public void commitCharCode(int code) {
		if (composingText.length() > 0) {
			flushComposing(getAsyncConnection());
			composingText.setLength(0);
			inputController.reset();
		}
		if (code != '\n') {
			getAsyncConnection().commitText(String.valueOf((char) code), 1);
		} else {
			sendKeyCode(KeyEvent.KEYCODE_ENTER);
		}
	}

	/**
	 * Fills words, which must have at least nine slots, with the outputs of the current touch
	 * key's strokes for the guide popup. Rows come from the same nine-row window of
	 * compositionTable that sendHangulKeyCode scans, and entry[2], the stroke state, selects the
	 * slot. Mapped space (32) is left out, except on kind-1 rows of code 504. Returns the stroke
	 * kind of the last matching row, or 1 when there is no key or no table entry.
	 */
	public int fillTouchPreview(String[] words) {
		int touch = keyboardView.getCurTouch();
		for (int i = 0; i < 9; i++) {
			words[i] = null;
		}
		if (touchKeys[touch] == null) {
			return 1;
		}
		int index = HangulKeyMap.findCompositionIndex(touchKeyCodes[touch]);
		int end = index + 9;
		if (index < 0) {
			return 1;
		}
		int strokeType = 1;
		for (; index < end; index++) {
			int[][] table = HangulKeyMap.compositionTable;
			int[] entry = table[index];
			int code = entry[0];
			if (code == touchKeyCodes[touch]) {
				if (entry[1] == 1) {
					int mapped = entry[3];
					if (mapped != 32 || code == 504) {
						if (mapped > 0) {
							words[entry[2]] = "" + (char) table[index][3];
						} else {
							words[entry[2]] = HangulKeyMap.labels[-mapped];
						}
					}
					strokeType = 1;
				}
				if (entry[1] == 2) {
					int mapped = entry[3];
					if (mapped != 32) {
						if (mapped > 0) {
							words[entry[2]] = "" + (char) table[index][3];
						} else {
							words[entry[2]] = HangulKeyMap.labels[-mapped];
						}
					}
					strokeType = 2;
				}
			}
		}
		return strokeType;
	}

	/**
	 * Returns the shared wrapper when updateInputConnection reports a usable editor connection,
	 * and null otherwise.
	 */
	public AsyncInputConnection getAsyncConnection() {
		if (asyncConnection.updateInputConnection()) {
			return asyncConnection;
		}
		return null;
	}

	public StringBuilder getComposingText() {
		return composingText;
	}

	public Context getContext() {
		return this;
	}

	/**
	 * True only on the qwerty, symbols and Hangul keyboards. Stroke symbols and stroke-shift apply
	 * there and not on the galtarix keyboards.
	 */
	public boolean isSpecialKeysActive() {
		HangulKeyboard current = currentKeyboard;
		return (current == qwertyKeyboard || current == symbolsKeyboard
				|| current == symbolsShiftKeyboard || current == hangulKeyboard
				|| current == hangulShiftKeyboard) && specialKeysOn;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	/**
	 * Click handler of the emoji buttons. The erase symbol deletes; any other text goes through
	 * handleLabel, so command words and time labels also work on these buttons. The erase button
	 * plays the delete sound.
	 */
	public void onEmojiButtonClick(View v) {
		String s = ((Button) v).getText().toString();
		int keyCode;
		if (s.equals("\u232b")) {
			handleDelete();
			keyCode = -5;
		} else {
			handleLabel(s);
			keyCode = 0;
		}
		playKeySound(keyCode);
		vibrate();
		if (emojiImmediateClose) {
			keyboardView.hideEmojiWindow();
		}
	}

	public int getSkinIndex() {
		return skinIndex;
	}

	/**
	 * Commits completion index from the editor's list and clears the candidate strip. When the
	 * index is out of range or completions are off, it only commits the composition.
	 */
	public void pickSuggestionManually(int index) {
		if (completionsEnabled) {
			CompletionInfo[] list = completions;
			if (list != null && index >= 0 && index < list.length) {
				CompletionInfo ci = list[index];
				getAsyncConnection().commitCompletion(ci);
				CandidateView view = candidateView;
				if (view != null) {
					view.clearSuggestions();
				}
				updateShiftState(getCurrentInputEditorInfo());
				return;
			}
		}
		if (composingText.length() > 0) {
			flushComposing(getAsyncConnection());
		}
	}

	/**
	 * Plays the key click on a background task so the touch thread is not held up. A task that
	 * starts more than 100 ms late is dropped instead of clicking out of time, and nothing plays
	 * unless the ringer is in normal mode. Delete, Enter and space have their own effects, and the
	 * volume is keytoneVolume / 7.
	 */
	public void playKeySound(final int primaryCode) {
		final long startTime = System.currentTimeMillis();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (System.currentTimeMillis() - startTime > 100L) {
					return null;
				}
				boolean silentMode = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
				if (soundOn && !silentMode) {
					int keyEffect;
					if (primaryCode == -5) {
						keyEffect = AudioManager.FX_KEYPRESS_DELETE;
					} else if (primaryCode == 10) {
						keyEffect = AudioManager.FX_KEYPRESS_RETURN;
					} else if (primaryCode == 32) {
						keyEffect = AudioManager.FX_KEYPRESS_SPACEBAR;
					} else {
						keyEffect = AudioManager.FX_KEYPRESS_STANDARD;
					}
					audioManager.playSoundEffect(keyEffect, keytoneVolume / 7.0F);
				}
				return null;
			}
		}.execute(new Void[0]);
	}

	public void clearTouchKey(int touch) {
		touchKeys[touch] = null;
		touchKeyCodes[touch] = 0;
	}

	/**
	 * Digits are sent as key events: '5' gives KEYCODE_0 + 5, which is KEYCODE_5. Enter goes
	 * through sendKeyCode, and other codes are committed as one character.
	 */
	public void commitKeyCode(int code) {
		int keyCode;
		if (code != 10) {
			if (code < '0' || code > '9') {
				getAsyncConnection().commitText(String.valueOf((char) code), 1);
				return;
			}
			keyCode = code - '0' + KeyEvent.KEYCODE_0;
		} else {
			keyCode = KeyEvent.KEYCODE_ENTER;
		}
		sendKeyCode(keyCode);
	}

	/**
	 * Commits str after ending any composition.
	 */
	public void commitString(String str) {
		prepareInput();
		getAsyncConnection().commitText(str, 1);
	}

	public int getXDragSensitivity() {
		return xDragSensitivity;
	}

	public int getYDragSensitivity() {
		return yDragSensitivity;
	}

	/**
	 * Writes guide_on only when the value actually changes.
	 */
	public void setGuideOn(boolean onState) {
		if (onState == guideOn.booleanValue()) {
			return;
		}
		guideOn = onState;
		prefs.edit().putBoolean("guide_on", onState).apply();
	}

	@Override
	public void swipeUp() {
	}

	/**
	 * Entry point for soft keys. A Profiler times handleKey only when the profiling or beta flag
	 * is on.
	 */
	@Override
	public void onKey(int primaryCode, int[] nearKeys) {
		Profiler profiler;
		if (!DebugFlags.profileEnabled && !DebugFlags.betaEnabled) {
			profiler = null;
		} else {
			profiler = new Profiler();
			profiler.start("onKey", 10L, 5L, true, this);
		}
		handleKey(profiler, primaryCode, nearKeys);
		if (DebugFlags.profileEnabled || DebugFlags.betaEnabled) {
			profiler.finish();
		}
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	/**
	 * Feeds a hardware A–Z key to the composer as a lowercase letter, with the shift state given
	 * by the caller: KEYCODE_C with shift gives the composer 'c' in shift state 1. Other keys
	 * return false so onKeyDown can handle them.
	 */
	public boolean sendLetterKey(int keyCode, boolean shift) {
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
			if (shift) {
				inputController.setShiftState(1);
			} else {
				inputController.setShiftState(0);
			}
			inputController.processKey(keyCode - KeyEvent.KEYCODE_A + 'a', null);
			return true;
		}
		return false;
	}

	/**
	 * Records the pressed key and its code in the current touch's slot, replacing any earlier key
	 * there.
	 */
	public void setTouchKey(BaseKeyboard.Key2 key) {
		int touch = keyboardView.getCurTouch();
		if (touchKeys[touch] != null) {
			clearTouchKey(touch);
		}
		int code = key.codes[0];
		touchKeys[touch] = key;
		touchKeyCodes[touch] = code;
	}

	/**
	 * Key-down feedback and stroke guide. The mode key -2 always shows the guide with the key
	 * preview off, and code 0 gets only feedback. Other keys fill the per-touch nine-word preview,
	 * then show PopupGuide when shouldShowPreview allows it, or PopupGuide2 otherwise. The preview
	 * array is reallocated only when it is missing or has the wrong size.
	 */
	@Override
	public void onPress(int primaryCode) {
		if (!pressFeedbackSuppressed) {
			vibrate();
			playKeySound(primaryCode);
		}
		int touch = keyboardView.getCurTouch();
		if (primaryCode == -2) {
			BaseKeyboard.Key2 key = currentKeyboard.getKeyByCode(primaryCode);
			if (key == null) {
				return;
			}
			setTouchKey(key);
			String[] preview = touchPreviewWords[touch];
			if (preview == null || preview.length != 9) {
				touchPreviewWords[touch] = new String[9];
			}
			touchPreviewStrokeKinds[touch] = fillTouchPreview(touchPreviewWords[touch]);
			keyboardView.setPreviewEnabled(false);
			keyboardView.PopupGuide();
			return;
		}
		if (primaryCode == 0) {
			return;
		}
		BaseKeyboard.Key2 key = currentKeyboard.getKeyByCode(primaryCode);
		if (key == null) {
			return;
		}
		setTouchKey(key);
		if (!shouldShowPreview(touch)) {
			String[] preview = touchPreviewWords[touch];
			if (preview == null || preview.length != 9) {
				touchPreviewWords[touch] = new String[9];
			}
			touchPreviewStrokeKinds[touch] = fillTouchPreview(touchPreviewWords[touch]);
			keyboardView.PopupGuide2();
		} else {
			String[] preview = touchPreviewWords[touch];
			if (preview == null || preview.length != 9) {
				touchPreviewWords[touch] = new String[9];
			}
			touchPreviewStrokeKinds[touch] = fillTouchPreview(touchPreviewWords[touch]);
			keyboardView.PopupGuide();
		}
	}

	public void setPreviewOn(boolean ison) {
		if (ison == previewOn.booleanValue()) {
			return;
		}
		previewOn = ison;
		prefs.edit().putBoolean("preview_on", ison).apply();
	}

	/**
	 * Commits a key's multi-character text inside one batch edit, after the composition.
	 */
	@Override
	public void onText(CharSequence text) {
		AsyncInputConnection connection = getAsyncConnection();
		if (connection == null) {
			return;
		}
		connection.beginBatchEdit();
		if (composingText.length() > 0) {
			flushComposing(connection);
		}
		connection.commitText(text, 0);
		connection.endBatchEdit();
		updateShiftState(getCurrentInputEditorInfo());
	}

	/**
	 * Alt-layer symbol tables for hardware keyboards, chosen by phoneType; type 0 maps nothing. A
	 * letter key becomes a letter by keyCode - KEYCODE_A + 'a', so KEYCODE_Q gives 'q', which on
	 * type 1 commits '1'. Digits go through commitCharCode and symbols through sendChar. Returns
	 * true when the key was consumed.
	 */
	public boolean mapHardwareKey(int keyCode) {
		int type = phoneType;
		if (type == 1) {
			switch (keyCode - KeyEvent.KEYCODE_A + 'a') {
			case 'b':
				sendChar('+', null);
				return true;
			case 'c':
				sendChar('_', null);
				return true;
			case 'd':
				sendChar('#', null);
				return true;
			case 'e':
				commitCharCode('3');
				return true;
			case 'f':
				sendChar('$', null);
				return true;
			case 'g':
				sendChar('%', null);
				return true;
			case 'h':
				sendChar('=', null);
				return true;
			case 'i':
				commitCharCode('8');
				return true;
			case 'j':
				sendChar('&', null);
				return true;
			case 'k':
				sendChar('*', null);
				return true;
			case 'l':
				sendChar('(', null);
				return true;
			case 'm':
				sendChar('\'', null);
				return true;
			case 'n':
				sendChar('"', null);
				return true;
			case 'o':
				commitCharCode('9');
				return true;
			case 'p':
				commitCharCode('0');
				return true;
			case 'q':
				commitCharCode('1');
				return true;
			case 'r':
				commitCharCode('4');
				return true;
			case 's':
				sendChar('!', null);
				return true;
			case 't':
				commitCharCode('5');
				return true;
			case 'u':
				commitCharCode('7');
				return true;
			case 'v':
				sendChar('-', null);
				return true;
			case 'w':
				commitCharCode('2');
				return true;
			case 'x':
				sendChar('>', null);
				return true;
			case 'y':
				commitCharCode('6');
				return true;
			case 'z':
				sendChar('<', null);
				return true;
			default:
				if (keyCode == KeyEvent.KEYCODE_COMMA) {
					commitCharCode(';');
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_PERIOD) {
					commitCharCode(':');
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_SLASH) {
					commitCharCode('^');
					return true;
				}
				break;
			}
		}
		if (type == 2) {
			int c = keyCode - KeyEvent.KEYCODE_A + 'a';
			Log.i("Hangul", "key " + (char) c);
			switch (c) {
			case 'a':
				sendChar('!', null);
				return true;
			case 'b':
				sendChar('#', null);
				return true;
			case 'c':
				sendChar('(', null);
				return true;
			case 'd':
				sendChar(',', null);
				return true;
			case 'f':
				sendChar(';', null);
				return true;
			case 'g':
				sendChar(':', null);
				return true;
			case 'h':
				sendChar('*', null);
				return true;
			case 'i':
				commitCharCode('2');
				return true;
			case 'j':
				commitCharCode('4');
				return true;
			case 'k':
				commitCharCode('5');
				return true;
			case 'l':
				commitCharCode('6');
				return true;
			case 'm':
				commitCharCode('8');
				return true;
			case 'n':
				commitCharCode('7');
				return true;
			case 'o':
				commitCharCode('3');
				return true;
			case 's':
				sendChar('?', null);
				return true;
			case 'u':
				commitCharCode('1');
				return true;
			case 'v':
				sendChar(')', null);
				return true;
			case 'x':
				sendChar('_', null);
				return true;
			case 'z':
				sendChar('^', null);
				return true;
			default:
				if (keyCode == KeyEvent.KEYCODE_PERIOD) {
					commitCharCode('0');
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_SLASH) {
					commitCharCode('9');
					return true;
				}
				break;
			}
		}
		if (phoneType == 3) {
			int c = keyCode - KeyEvent.KEYCODE_A + 'a';
			if (c == 's') {
				sendChar(':', null);
				return true;
			}
			if (c == 'x') {
				sendChar('_', null);
				return true;
			}
			if (c == 'z') {
				sendChar('-', null);
				return true;
			}
			if (c == 'u') {
				sendChar('+', null);
				return true;
			}
			if (c == 'v') {
				sendChar('\'', null);
				return true;
			}
			// c is keyCode + 68, so cases 75 to 84 are KEYCODE_0 (7) to KEYCODE_9 (16); alt with 1
			// therefore sends '!'.
			switch (c) {
			// digit keys
			case 75:
				sendChar(')', null);
				return true;
			case 76:
				sendChar('!', null);
				return true;
			case 77:
				sendChar('@', null);
				return true;
			case 78:
				sendChar('#', null);
				return true;
			case 79:
				sendChar('$', null);
				return true;
			case 80:
				sendChar('%', null);
				return true;
			case 81:
				sendChar('^', null);
				return true;
			case 82:
				sendChar('&', null);
				return true;
			case 83:
				sendChar('*', null);
				return true;
			case 84:
				sendChar('(', null);
				return true;
			case 'a':
				sendChar('~', null);
				return true;
			case 'b':
				sendChar('"', null);
				return true;
			case 'c':
				sendChar('=', null);
				return true;
			case 'd':
				sendChar(';', null);
				return true;
			case 'f':
				sendChar('[', null);
				return true;
			case 'g':
				sendChar(']', null);
				return true;
			case 'h':
				sendChar('<', null);
				return true;
			case 'i':
				sendChar('\\', null);
				return true;
			case 'j':
				sendChar('>', null);
				return true;
			case 'k':
				sendChar('{', null);
				return true;
			case 'l':
				sendChar('}', null);
				return true;
			case 'm':
				sendChar('/', null);
				return true;
			case 'n':
				sendChar(',', null);
				return true;
			default:
				if (keyCode == KeyEvent.KEYCODE_PERIOD) {
					commitCharCode('?');
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Shows the candidate strip when there is something to show or the extract view is up; this
	 * method only ever shows it and never hides it.
	 */
	public void setCandidates(List<String> list, boolean completions,
			boolean typedWordValid) {
		if (list != null && list.size() > 0 || isExtractViewShown()) {
			setCandidatesViewShown(true);
		}
		CandidateView view = candidateView;
		if (view != null) {
			view.setSuggestions(list, completions, typedWordValid);
		}
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	public void showHangulKeyboard() {
		if (keyboardView == null) {
			return;
		}
		hangulShiftKeyboard.setShifted(false);
		setCurrentKeyboard(hangulKeyboard);
		hangulKeyboard.setShifted(false);
	}

	@Override
	public void swipeDown() {
	}

	/**
	 * Commits the composition and hides the window. keyboardView must exist.
	 */
	public void closeKeyboard() {
		inputController.reset();
		flushComposing(getAsyncConnection());
		requestHideSelf(0);
		keyboardView.closing();
	}

	/**
	 * Flips the qwerty shift latch and lights the shift key to match. On other keyboards it does
	 * nothing.
	 */
	public void toggleShift() {
		HangulKeyboard current = currentKeyboard;
		if (current == qwertyKeyboard) {
			shiftOn = !shiftOn;
			if (current == qwertyKeyboard) {
				qwertyKeyboard.setAltIconsEnabled(shiftOn);
				if (keyboardView.isShifted() != shiftOn) {
					keyboardView.invalidate();
				}
			}
			keyboardView.setShifted(shiftOn);
			if (shiftOn) {
				qwertyKeyboard.shiftKey.on = true;
			} else {
				qwertyKeyboard.shiftKey.on = false;
			}
		}
	}

	/**
	 * True for each of the seven galtarix keyboards.
	 */
	public boolean isGaltarixKeyboard() {
		HangulKeyboard current = currentKeyboard;
		return current == dinghan2Keyboard || current == dingengShiftKeyboard
				|| current == dingabcKeyboard || current == dingabcShiftKeyboard
				|| current == dingsymKeyboard || current == dingsymShiftKeyboard
				|| current == dingengKeyboard;
	}

	/**
	 * dinghan2 counts as both Hangul and galtarix, so delete and separators go through the composer
	 * on it too.
	 */
	public boolean isHangulKeyboard() {
		HangulKeyboard current = currentKeyboard;
		return current == hangulKeyboard || current == hangulShiftKeyboard
				|| current == dinghan2Keyboard;
	}

	/**
	 * Anything that is not galtarix, including the state before any keyboard is set.
	 */
	public boolean isPlainKeyboard() {
		return !isGaltarixKeyboard();
	}

	public boolean isQwertyKeyboard() {
		return currentKeyboard == qwertyKeyboard;
	}

	public boolean isUseVelocity() {
		return useVelocity;
	}

	public boolean hasCustomSkin() {
		return customSkinPackage != null;
	}

	/**
	 * Pulse strength grows with the setting: 1 to 4 map to themselves, and 5, 6 and 7 map to 4.5,
	 * 5.0 and 5.5. The pulse lasts vibrateDurationMs * strength² / 16, so strength 4 gives exactly
	 * the base length; with a 20 ms base, 5.5 gives (int) 37.8 = 37 ms. A task that starts more
	 * than 100 ms late is skipped, and from Android O on the pulse uses VibrationEffect with
	 * assistant audio attributes.
	 */
	public void vibrate() {
		if (!vibrateOn) {
			return;
		}
		if (vibrator == null) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}
		int volume = vibrationVolume;
		float strength = volume == 7 ? 5.5F : volume == 6 ? 5.0F
				: volume == 5 ? 4.5F : volume == 2 ? 2.0F : volume == 1 ? 1.0F : volume;
		final long startTime = System.currentTimeMillis();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (System.currentTimeMillis() - startTime > 100L) {
					return null;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					vibrator.vibrate(VibrationEffect.createOneShot(
							(int) (vibrateDurationMs * (strength * strength) / 16.0F),
							VibrationEffect.DEFAULT_AMPLITUDE),
							new AudioAttributes.Builder()
									.setUsage(AudioAttributes.USAGE_ASSISTANT)
									.build());
				} else {
					vibrator.vibrate((int) (vibrateDurationMs * (strength * strength) / 16.0F));
				}
				return null;
			}
		}.execute(new Void[0]);
	}

	/**
	 * Closes the emoji window with the usual key feedback.
	 */
	public void onCloseEmojiButtonClick(View v) {
		vibrate();
		playKeySound(0);
		keyboardView.hideEmojiWindow();
	}

	/**
	 * Limits touches and content insets to the keyboard area. The top is the content height minus
	 * the view height, and the touch region reaches 100 px past the view's bottom. Setting the
	 * content and visible top insets to that line lets the editor lay out above the keyboard.
	 */
	@Override
	public void onComputeInsets(Insets outInsets) {
		super.onComputeInsets(outInsets);
		View view = keyboardView;
		if (view != null && view.isShown()) {
			int keyboardTop = getWindow().getWindow().findViewById(android.R.id.content)
					.getHeight() - keyboardView.getHeight();
			int keyboardWidth = keyboardView.getWidth();
			int keyboardBottom = keyboardView.getHeight() + keyboardTop + 100;
			Log.d("SoftKeyboard", "insets " + keyboardTop + " / " + keyboardBottom);
			outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION;
			outInsets.touchableRegion.set(0, keyboardTop, keyboardWidth, keyboardBottom);
			outInsets.contentTopInsets = keyboardTop;
			outInsets.visibleTopInsets = keyboardTop;
		}
	}

	/**
	 * Drops composition and modifier state on rotation and similar changes. Zeroing
	 * lastDisplayWidth makes the next onInitializeInterface rebuild even at the same width, and
	 * the configuration is kept for showQuickOptions.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		lastDisplayWidth = 0;
		modifierKeys.reset();
		AsyncInputConnection connection = getAsyncConnection();
		if (connection != null) {
			connection.setComposingText("", 0);
		}
		InputController controller = inputController;
		if (controller != null) {
			controller.reset();
		}
		lastConfiguration = newConfig;
	}

	/**
	 * One-time setup. emojiView is created here because loadPreferences writes its buttons. The
	 * speech receiver is registered as not exported from TIRAMISU on, and packageReceiver watches
	 * removals of the custom skin. The saved per-orientation family choices are read last.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		((GaltarixApplication) getApplication()).refresh();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		modifierKeys = new ModifierKeyState(this);
		wordSeparators = getResources().getString(R.string.word_separators);
		vibrateDurationMs = getResources().getInteger(R.integer.vibrate_duration_ms);
		inputMethodHelper = new InputMethodHelper(this);
		keyboardGuide = new KeyboardGuide(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galreVan.galreVanKeyboard_dinki_black.intent.action.SPEECH");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(speechReceiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(speechReceiver, filter, null, handler);
		}
		receiverRegistered = true;

		emojiView = (EmojiView) getLayoutInflater().inflate(R.layout.emoji_view, null);

		resourceManager = new ResourceManager(this);
		((GaltarixApplication) getApplication()).setResourceManager(resourceManager);

		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addDataScheme("package");
		registerReceiver(packageReceiver, packageFilter);

		promptController = new InputPromptController(this, inputMethodHelper,
				inputMethodManager, prefs, this);
		promptController.onAttach(this);

		typingTracker = new TypingSpeedTracker(this);

		wideToggle = prefs.getBoolean("galtarix_toggle_wide", false);
		narrowToggle = prefs.getBoolean("galtarix_toggle_narrow", true);
	}

	@Override
	public View onCreateCandidatesView() {
		candidateView = new CandidateView(this);
		candidateView.setService(this);
		return candidateView;
	}

	/**
	 * Inflates the view for the skin. Without a custom skin, the primary package uses layouts s1
	 * to s3, and unknown indexes fall back to s1; any other package uses b2 for skin 2 and b1
	 * otherwise. A custom skin uses the custom layout. The view is then wired to this service,
	 * padded by the bottom margin, and shows the current family and slot through setKeyboardMode.
	 */
	@Override
	public View onCreateInputView() {
		View view;
		if (!hasCustomSkin()) {
			if (isPrimaryPackage()) {
				if (getSkinIndex() == 1) {
					view = getLayoutInflater().inflate(R.layout.input_s1, null);
					keyboardView = (LatinKeyboardView) view;
				} else if (getSkinIndex() == 2) {
					view = getLayoutInflater().inflate(R.layout.input_s2, null);
					keyboardView = (LatinKeyboardView) view;
				} else if (getSkinIndex() == 3) {
					keyboardView = (LatinKeyboardView) getLayoutInflater()
							.inflate(R.layout.input_s3, null);
					keyboardView.setBackgroundResource(R.drawable.s3_background);
				} else {
					view = getLayoutInflater().inflate(R.layout.input_s1, null);
					keyboardView = (LatinKeyboardView) view;
				}
			} else {
				if (getSkinIndex() == 2) {
					view = getLayoutInflater().inflate(R.layout.input_b2, null);
				} else {
					view = getLayoutInflater().inflate(R.layout.input_b1, null);
				}
				keyboardView = (LatinKeyboardView) view;
			}
		} else {
			view = getLayoutInflater().inflate(R.layout.input_custom, null);
			keyboardView = (LatinKeyboardView) view;
		}

		keyboardView.setEmojiView(emojiView);
		keyboardView.setSoftKeyboard(this);
		keyboardView.initGuidePopup();
		keyboardView.initializeBackground();
		keyboardView.setPadding(0, 0, 0, bottomMargin * screenHeight / 4 / 8);
		keyboardView.setOnKeyboardActionListener(this);
		inputController.reset();
		setKeyboardMode(galtarixToggleOn, keyboardModeIndex);
		keyboardView.clearMoaStack();
		return keyboardView;
	}

	/**
	 * Undoes onCreate: stops prompts, unregisters both receivers, closes the connection wrapper
	 * and detaches the resource manager from the application.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		promptController.onStop();
		if (receiverRegistered) {
			unregisterReceiver(speechReceiver);
			receiverRegistered = false;
		}
		unregisterReceiver(packageReceiver);
		asyncConnection.close();
		((GaltarixApplication) getApplication()).setResourceManager(null);
	}

	/**
	 * When completions are enabled, shows the editor's completions as text, skipping null entries;
	 * a null array clears the strip.
	 */
	@Override
	public void onDisplayCompletions(CompletionInfo[] completions) {
		if (completionsEnabled) {
			this.completions = completions;
			if (completions == null) {
				setCandidates(null, false, false);
				return;
			}
			List<String> stringList = new ArrayList<>();
			for (int i = 0; i < completions.length; i++) {
				CompletionInfo ci = completions[i];
				if (ci != null) {
					stringList.add(ci.getText().toString());
				}
			}
			setCandidates(stringList, true, true);
		}
	}

	/**
	 * Discards the composition without committing it, since the editor is going away, and closes
	 * the view's popups.
	 */
	@Override
	public void onFinishInput() {
		super.onFinishInput();
		composingText.setLength(0);
		inputController.reset();
		onComposingChanged();
		setCandidatesViewShown(false);
		LatinKeyboardView view = keyboardView;
		if (view != null) {
			view.closing();
		}
	}

	/**
	 * When the keyboard is hidden, hides the emoji window, pauses the prompt controller and stops
	 * the typing tracker; the composition is discarded.
	 */
	@Override
	public void onFinishInputView(boolean finishingInput) {
		keyboardView.hideEmojiWindow();
		super.onFinishInputView(finishingInput);
		promptController.onPause();
		typingTracker.stop();
		composingText.setLength(0);
		inputController.reset();
	}

	/**
	 * Runs before input starts and again after configuration changes. Once keyboards exist, it
	 * returns early unless the display width changed. Otherwise it recomputes the orientation from
	 * the display, restores that orientation's family, forces a keyboard rebuild, creates a new
	 * inputController and sets up the key templates.
	 */
	@Override
	public void onInitializeInterface() {
		if (qwertyKeyboard != null) {
			int displayWidth = getMaxWidth();
			if (displayWidth == lastDisplayWidth) {
				return;
			}
			lastDisplayWidth = displayWidth;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		int displayHeight = metrics.heightPixels;
		int displayWidth = metrics.widthPixels;
		if (displayHeight > displayWidth) {
			orientation = 0;
		} else {
			orientation = 1;
		}
		screenHeight = displayHeight;
		screenWidth = displayWidth;

		if (orientation == 0) {
			galtarixToggleOn = narrowToggle;
		}
		if (orientation == 1) {
			galtarixToggleOn = wideToggle;
		}

		lastGaltarixHeight = -1;
		lastQwertyHeight = -1;
		lastWideGaltarixHeight = -1;
		lastWideQwertyHeight = -1;

		qwertyCache = new HangulKeyboard[2];
		symbolsCache = new HangulKeyboard[2];
		symbolsShiftCache = new HangulKeyboard[2];
		hangulCache = new HangulKeyboard[2];
		hangulShiftCache = new HangulKeyboard[2];
		dinghanCache = new HangulKeyboard[2];
		dingengCache = new HangulKeyboard[2];
		dingengShiftCache = new HangulKeyboard[2];
		dingabcCache = new HangulKeyboard[2];
		dingabcShiftCache = new HangulKeyboard[2];
		dingsymCache = new HangulKeyboard[2];
		dingsymShiftCache = new HangulKeyboard[2];

		qesDrawables = new int[] { R.drawable.qes01, R.drawable.qes02,
				R.drawable.qes03, R.drawable.qes04, R.drawable.qes05,
				R.drawable.qes06, R.drawable.qes07, R.drawable.qes08,
				R.drawable.qes09, R.drawable.qes10, R.drawable.qes11,
				R.drawable.qes12, R.drawable.qes13, R.drawable.qes14,
				R.drawable.qes15, R.drawable.qes16, R.drawable.qes17,
				R.drawable.qes18, R.drawable.qes19, R.drawable.qes20,
				R.drawable.qes21, R.drawable.qes22, R.drawable.qes23,
				R.drawable.qes24, R.drawable.qes25, R.drawable.qes26 };

		// A new composer drops any syllable in progress. loadPreferences later sets its autofix
		// flag.
		inputController = new InputController(this);

		plainKeyboards = new HangulKeyboard[3];
		galtarixKeyboards = new HangulKeyboard[3];

		// The setting is read here too, since the first loadPreferences runs only in onStartInput.
		hardwareKoreanOn = prefs.getBoolean("hw_qwerty_korean_on", true);
		if (hardwareKoreanOn) {
			hangulOn = true;
		} else {
			hangulOn = false;
		}
		toggleCount = 0;

		// Key templates applied by applyKeyInfo. The codes must match the values handleKey and the
		// key map expect: 971–973 for clipboard, -5 for delete, 32 for space and 970 for the
		// url key.
		hangulKeyInfo.iconRes = R.drawable.k02;
		hangulKeyInfo.label = null;
		hangulKeyInfo.code = 402;

		hangulKeyInfoShifted.iconRes = R.drawable.k02s;
		hangulKeyInfoShifted.label = null;
		hangulKeyInfoShifted.code = 412;

		galtarixKeyInfo.iconRes = R.drawable.k04;
		galtarixKeyInfo.label = null;
		galtarixKeyInfo.code = 404;

		galtarixKeyInfoShifted.iconRes = R.drawable.k04s;
		galtarixKeyInfoShifted.label = null;
		galtarixKeyInfoShifted.code = 414;

		symKeyInfo1.iconRes = R.drawable.s01;
		symKeyInfo1.label = null;
		symKeyInfo1.code = 601;

		symKeyInfo2.iconRes = R.drawable.s02;
		symKeyInfo2.label = null;
		symKeyInfo2.code = 602;

		symKeyInfo3.iconRes = R.drawable.s03;
		symKeyInfo3.label = null;
		symKeyInfo3.code = 603;

		cutKeyInfo.iconRes = 0;
		cutKeyInfo.label = "자르기";
		cutKeyInfo.code = 971;

		copyKeyInfo.iconRes = 0;
		copyKeyInfo.label = "복사";
		copyKeyInfo.code = 972;

		pasteKeyInfo.iconRes = 0;
		pasteKeyInfo.label = "붙이기";
		pasteKeyInfo.code = 973;

		deleteKeyInfo.iconRes = R.drawable.sym_keyboard_delete;
		deleteKeyInfo.label = null;
		deleteKeyInfo.code = -5;
		deleteKeyInfo.repeatable = true;

		spaceKeyInfo.iconRes = R.drawable.sym_keyboard_space;
		spaceKeyInfo.label = null;
		spaceKeyInfo.code = 32;
		spaceKeyInfo.repeatable = true;

		urlKeyInfo.iconRes = R.drawable.sysprfex;
		urlKeyInfo.label = null;
		urlKeyInfo.code = 970;
		urlKeyInfo.repeatable = false;
	}

	/**
	 * Hardware key handling. Ctrl keys and Ctrl combinations go to the system, Enter is left to
	 * the framework, and Back lets the view close its popups. Delete while composing goes to the
	 * composer. Language toggles, sticky shift and alt, Hangul letters and the alt symbol tables
	 * are handled in turn, and anything left over is forwarded to the editor after the composition
	 * is committed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (getAsyncConnection() == null) {
			return super.onKeyDown(keyCode, event);
		}
		if (autoSpaceOn && !isInputViewShown() && phoneType != 0) {
			flushComposing(getAsyncConnection());
			getAsyncConnection().commitText(" " + keyCode + " ", 1);
		}
		// Ctrl keys themselves commit the composition and go to the system (end of the method);
		// Ctrl combinations go to the system untouched.
		if (keyCode != KeyEvent.KEYCODE_CTRL_LEFT && keyCode != KeyEvent.KEYCODE_CTRL_RIGHT) {
			if (event.isCtrlPressed()) {
				return super.onKeyDown(keyCode, event);
			}
			if (keyCode != KeyEvent.KEYCODE_BACK) {
				// Returning false lets the framework and the editor handle Enter.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return false;
				}
				if (keyCode != KeyEvent.KEYCODE_DEL) {
					// Language toggles: menu on phone type 1 with the hardware keyboard open,
					// page-up on type 2, and shift+space on any type, because && binds tighter
					// than ||.
					if (phoneType == 1 && keyCode == KeyEvent.KEYCODE_MENU
							&& getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
						hangulOn = !hangulOn;
						resetState();
						toggleCount = 0;
						return true;
					}
					if (phoneType == 2 && keyCode == KeyEvent.KEYCODE_PAGE_UP
							|| (event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0
							&& keyCode == KeyEvent.KEYCODE_SPACE) {
						hangulOn = !hangulOn;
						Toast.makeText(this, hangulOn ? "\ud55c\uae00" : "\uc601\uc5b4",
								Toast.LENGTH_SHORT).show();
						resetState();
						toggleCount = 0;
						return true;
					}
					// Shift and alt presses are recorded for sticky use by the following key and
					// are not consumed.
					if (KeyEvent.KEYCODE_SHIFT_LEFT == keyCode
							|| KeyEvent.KEYCODE_SHIFT_RIGHT == keyCode) {
						modifierKeys.press(0);
						return false;
					}
					if (KeyEvent.KEYCODE_ALT_LEFT == keyCode
							|| KeyEvent.KEYCODE_ALT_RIGHT == keyCode) {
						modifierKeys.press(1);
						return false;
					}
					if (KeyEvent.KEYCODE_SYM == keyCode) {
						return true;
					}
					// Without alt, letters in Hangul mode go to the composer. A one-shot shift
					// (state 1) is released after one letter.
					if (!event.isAltPressed() && !modifierKeys.isOn(1)) {
						if (event.isShiftPressed()) {
							if (hangulOn && sendLetterKey(keyCode, true)) {
								modifierKeys.markUsed(0, true);
								return true;
							}
							modifierKeys.markUsed(0, false);
						} else if (hangulOn && sendLetterKey(keyCode, modifierKeys.isOn(0))) {
							int state = modifierKeys.getState(0);
							if (state == 1) {
								modifierKeys.release(0);
							}
							return true;
						}
					} else {
						// With alt, the phone type's symbol table is tried first, and markUsed
						// records whether the latch was used.
						if (mapHardwareKey(keyCode)) {
							modifierKeys.markUsed(1, true);
							return true;
						}
						modifierKeys.markUsed(1, false);
					}
					// Keys not consumed above end the composition before they reach the editor.
					// Type 2 then maps shifted period and slash to '-' and '@'.
					flushComposing(getAsyncConnection());
					if (phoneType == 2 && (event.isShiftPressed() || modifierKeys.isOn(0))) {
						if (keyCode == KeyEvent.KEYCODE_PERIOD) {
							sendChar('-', null);
							modifierKeys.markUsed(0, true);
							return true;
						}
						if (keyCode == KeyEvent.KEYCODE_SLASH) {
							sendChar('@', null);
							modifierKeys.markUsed(0, true);
							return true;
						}
					}
				} else if (composingText.length() > 0) {
					// Delete while composing goes through onKey(-5), so the composer removes one
					// part of the syllable.
					onKey(-5, null);
					return true;
				}
			} else if (event.getRepeatCount() == 0) {
				// Only the first Back event, not repeats, lets the view close its own popups
				// before the system acts.
				BaseKeyboardView view = keyboardView;
				if (view != null && view.handleBack()) {
					return true;
				}
			}
			if (event.isSystem()) {
				return super.onKeyDown(keyCode, event);
			}
			// Other keys are sent to the editor. super handles them only when the connection does
			// not.
			return getAsyncConnection().sendKeyEvent(event) || super.onKeyDown(keyCode, event);
		}
		// Bare Ctrl presses end the composition before the system sees them.
		flushComposing(getAsyncConnection());
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles key releases the same way onKeyDown handles presses. A shift or alt release clears
	 * its meta state in the editor unless modifierKeys holds it latched, and the event is then
	 * forwarded to the editor.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (getAsyncConnection() == null) {
			return super.onKeyUp(keyCode, event);
		}
		if (composing) {
			metaState = MetaKeyKeyListener.handleKeyUp(metaState, keyCode, event);
		}
		if (KeyEvent.KEYCODE_SHIFT_LEFT != keyCode && KeyEvent.KEYCODE_SHIFT_RIGHT != keyCode) {
			if ((KeyEvent.KEYCODE_ALT_LEFT == keyCode || KeyEvent.KEYCODE_ALT_RIGHT == keyCode)
					&& !modifierKeys.isOn(1)) {
				getAsyncConnection().clearMetaKeyStates(KeyEvent.META_ALT_ON);
			}
		} else if (!modifierKeys.isOn(0)) {
			getAsyncConnection().clearMetaKeyStates(KeyEvent.META_SHIFT_ON);
		}
		if (event.isSystem()) {
			return super.onKeyUp(keyCode, event);
		}
		return getAsyncConnection().sendKeyEvent(event) || super.onKeyUp(keyCode, event);
	}

	/**
	 * Prepares for a new editor field, and the order matters. Settings load before buildKeyboards
	 * reads heights and the skin, and key templates are applied before updateMarginLayouts sets
	 * widths. The families are filled before setKeyboardMode picks from them, and the input type
	 * may override the slot last.
	 */
	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		keyguardLocked = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE))
				.inKeyguardRestrictedInputMode();
		// The old skin and margin are saved here to decide at the end whether the view must be
		// recreated.
		int oldSkinIndex = skinIndex;
		String oldCustomSkinPackage = customSkinPackage;
		int oldBottomMargin = bottomMargin;
		loadPreferences();
		if (hasCustomSkin()) {
			resourceManager.setPackageName(customSkinPackage);
		} else {
			resourceManager.setPackageName(null);
		}
		if (composingText.length() > 0) {
			composingText.setLength(0);
		}
		AsyncInputConnection connection = getAsyncConnection();
		if (connection != null) {
			connection.finishComposingText();
		}
		modifierKeys.reset();
		resetState();
		buildKeyboards(oldCustomSkinPackage);

		applyRightColumnKeys(dinghan2Keyboard);
		applyRightColumnKeys(dingengKeyboard);
		applyRightColumnKeys(dingengShiftKeyboard);
		applyRightColumnKeys(dingabcKeyboard);
		applyRightColumnKeys(dingabcShiftKeyboard);
		applyRightColumnKeys(dingsymKeyboard);
		applyRightColumnClipboardKeys(dingsymShiftKeyboard);
		setIndexOneIcons(dinghan2Keyboard);

		// Keys 0–2 and 4–6 show user labels 1–6. Key 3 is the right-column key set by
		// applyRightColumnClipboardKeys.
		List<BaseKeyboard.Key2> keys = dingsymShiftKeyboard.getKeys();
		keys.get(0).label = HangulKeyMap.labels[1];
		keys.get(1).label = HangulKeyMap.labels[2];
		keys.get(2).label = HangulKeyMap.labels[3];
		keys.get(4).label = HangulKeyMap.labels[4];
		keys.get(5).label = HangulKeyMap.labels[5];
		keys.get(6).label = HangulKeyMap.labels[6];
		// Long user labels are cut to ten width units so they fit the key.
		truncateLabel(keys.get(0), 10);
		truncateLabel(keys.get(1), 10);
		truncateLabel(keys.get(2), 10);
		truncateLabel(keys.get(4), 10);
		truncateLabel(keys.get(5), 10);
		truncateLabel(keys.get(6), 10);

		plainKeyboards[0] = qwertyKeyboard;
		plainKeyboards[1] = hangulKeyboard;
		plainKeyboards[2] = symbolsKeyboard;

		// Slot 0 of the galtarix family is the English layout chosen in the settings. qwerty may be
		// shared with the plain family.
		if (galtarixEnglish.compareTo("qrty_keyboard") == 0) {
			galtarixKeyboards[0] = qwertyKeyboard;
		} else if (galtarixEnglish.compareTo("wery_keyboard") == 0) {
			galtarixKeyboards[0] = dingengKeyboard;
		} else {
			galtarixKeyboards[0] = dingabcKeyboard;
		}
		galtarixKeyboards[1] = dinghan2Keyboard;
		galtarixKeyboards[2] = dingsymKeyboard;

		inputController.reset();
		composingText.setLength(0);
		onComposingChanged();
		if (!restarting) {
			metaState = 0L;
		}
		composing = false;
		completionsEnabled = false;
		completions = null;

		qwertyKeyboard.setActionKeyIcon(resourceManager, attribute.imeOptions);
		symbolsKeyboard.setActionKeyIcon(resourceManager, attribute.imeOptions);
		symbolsShiftKeyboard.setActionKeyIcon(resourceManager, attribute.imeOptions);
		hangulKeyboard.setActionKeyIcon(resourceManager, attribute.imeOptions);
		hangulShiftKeyboard.setActionKeyIcon(resourceManager, attribute.imeOptions);
		dinghan2Keyboard.setActionKeyIcon(resourceManager, attribute.imeOptions);
		dingengKeyboard.setActionKeyIcon(resourceManager, attribute.imeOptions);
		dingengShiftKeyboard.setActionKeyIcon(resourceManager, attribute.imeOptions);
		dingabcKeyboard.setActionKeyIcon(resourceManager, attribute.imeOptions);
		dingabcShiftKeyboard.setActionKeyIcon(resourceManager, attribute.imeOptions);
		dingsymKeyboard.setActionKeyIcon(resourceManager, attribute.imeOptions);
		dingsymShiftKeyboard.setActionKeyIcon(resourceManager, attribute.imeOptions);

		// Starting in symbols returns to the last letter slot. Otherwise the current slot is
		// remembered for later.
		int modeIndex = keyboardModeIndex;
		if (modeIndex == 2) {
			setKeyboardMode(galtarixToggleOn, lastKeyboardModeIndex);
		} else {
			setKeyboardMode(galtarixToggleOn, modeIndex);
			lastKeyboardModeIndex = keyboardModeIndex;
		}

		inputKind = 0;

		// 10 + 9 + 9 keys come before the qwerty bottom row, so key 30 is its space bar. Key 18 is
		// the space bar of the galtarix bottom row. The url setting puts the 970 key there.
		if (urlButtonOn) {
			setKeyInfoAt(qwertyKeyboard, 30, urlKeyInfo);
			setKeyInfoAt(dingengKeyboard, 18, urlKeyInfo);
			setKeyInfoAt(dingengShiftKeyboard, 18, urlKeyInfo);
			setKeyInfoAt(dingabcKeyboard, 18, urlKeyInfo);
			setKeyInfoAt(dingabcShiftKeyboard, 18, urlKeyInfo);
		} else {
			setKeyInfoAt(qwertyKeyboard, 30, spaceKeyInfo);
			setKeyInfoAt(dingengKeyboard, 18, spaceKeyInfo);
			setKeyInfoAt(dingengShiftKeyboard, 18, spaceKeyInfo);
			setKeyInfoAt(dingabcKeyboard, 18, spaceKeyInfo);
			setKeyInfoAt(dingabcShiftKeyboard, 18, spaceKeyInfo);
		}

		updateMarginLayouts();

		// Numbers, phones and dates start in symbols. Password variations set inputKind 2, and
		// email and URI fields start on the Latin slot; URI also forces the url key even when
		// urlButtonOn is off.
		int inputType = attribute.inputType;
		int inputClass = inputType & InputType.TYPE_MASK_CLASS;
		if (inputClass != InputType.TYPE_CLASS_TEXT) {
			// Numbers, phones and dates default to the symbols keyboard.
			if (inputClass == InputType.TYPE_CLASS_NUMBER
					|| inputClass == InputType.TYPE_CLASS_PHONE
					|| inputClass == InputType.TYPE_CLASS_DATETIME) {
				setKeyboardMode(galtarixToggleOn, 2);
			}
		} else {
			int inputVariation = inputType & InputType.TYPE_MASK_VARIATION;
			if (inputVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD
					|| inputVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
				inputKind = 2;
			}
			if (inputVariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					|| inputVariation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
				setKeyboardMode(galtarixToggleOn, 0);
			}
			if (inputVariation == InputType.TYPE_TEXT_VARIATION_URI) {
				setKeyboardMode(galtarixToggleOn, 0);
				setKeyInfoAt(qwertyKeyboard, 30, urlKeyInfo);
				setKeyInfoAt(dingengKeyboard, 18, urlKeyInfo);
				setKeyInfoAt(dingengShiftKeyboard, 18, urlKeyInfo);
				setKeyInfoAt(dingabcKeyboard, 18, urlKeyInfo);
				setKeyInfoAt(dingabcShiftKeyboard, 18, urlKeyInfo);
			}
		}

		// A new skin or bottom margin needs a newly inflated view; the keyboards themselves were
		// already rebuilt above when needed.
		if (oldSkinIndex != skinIndex
				|| !TextUtils.equals(oldCustomSkinPackage, customSkinPackage)
				|| oldBottomMargin != bottomMargin) {
			LatinKeyboardView view = keyboardView;
			if (view != null) {
				view.closing();
				setInputView(onCreateInputView());
			}
		}

		// Speech text stored by speechReceiver is committed into the new field once.
		if (getAsyncConnection() != null && speechResult != null) {
			getAsyncConnection().commitText(speechResult, 1);
			speechResult = null;
		}
	}

	/**
	 * Each time the view appears, shows the current keyboard, closes leftover popups, and starts
	 * the prompt cycle and typing tracking, which onFinishInputView pauses and stops.
	 */
	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		keyboardView.setKeyboard(currentKeyboard);
		keyboardView.closing();
		promptController.startPromptCycle(keyguardLocked);
		typingTracker.start();
		updateFullscreenMode();
		if (DebugMode.enabled) {
			Toast.makeText(this, "DEBUG mode", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Drops the composition when the cursor moves somewhere other than the end of the composing
	 * region. An unchanged selection goes straight to super. A move of exactly one with no
	 * composing region reported (candidatesEnd -1) keeps the composition.
	 */
	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd, int candidatesStart,
			int candidatesEnd) {
		if (oldSelStart == newSelStart && oldSelEnd == newSelEnd) {
			super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart,
					newSelEnd, candidatesStart, candidatesEnd);
			return;
		}
		if (composingText.length() > 0
				&& (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)
				&& (candidatesEnd != -1 || newSelStart != oldSelStart + 1)) {
			inputController.reset();
			composingText.setLength(0);
			AsyncInputConnection connection = getAsyncConnection();
			if (connection != null) {
				connection.finishComposingText();
			}
		}
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
				candidatesStart, candidatesEnd);
	}

	@Override
	public void onWindowHidden() {
		super.onWindowHidden();
	}

	public boolean isEmojiImmediateClose() {
		return emojiImmediateClose;
	}

	/**
	 * The preview is suppressed on key down unless the guide is on in a galtarix keyboard. Keys -2,
	 * 10 and -3 always show it.
	 */
	public Boolean shouldShowPreview(int touch) {
		int code;
		boolean show;
		if ((!guideOn || !isGaltarixKeyboard()) && (code = touchKeyCodes[touch]) != -2
				&& code != 10 && code != -3) {
			show = false;
		} else {
			show = true;
		}
		return show;
	}

	public boolean isGuideOn() {
		return guideOn;
	}

	public boolean isMultiTouch() {
		return multiTouch;
	}

	public boolean isSingleTouch() {
		return singleTouch;
	}

	/**
	 * Makes the input method window fill its parent and anchors the input area and the keyboard to
	 * the bottom. In fullscreen mode they wrap their content instead of filling.
	 */
	@Override
	public void updateFullscreenMode() {
		Window window = getWindow().getWindow();
		int height = WindowManager.LayoutParams.MATCH_PARENT;
		LayoutParamsUtil.setWindowHeight(window, WindowManager.LayoutParams.MATCH_PARENT);
		if (keyboardView != null) {
			if (isFullscreenMode()) {
				height = WindowManager.LayoutParams.WRAP_CONTENT;
			}
			View inputArea = window.findViewById(android.R.id.inputArea);
			LayoutParamsUtil.setHeight(inputArea, height);
			LayoutParamsUtil.setGravity(inputArea, Gravity.BOTTOM);
			LayoutParamsUtil.setHeight(keyboardView, height);
			LayoutParamsUtil.setGravity(keyboardView, Gravity.BOTTOM);
		}
		super.updateFullscreenMode();
	}

	public boolean isPreviewOn() {
		return previewOn;
	}

	/**
	 * Window token of the keyboard view, used by InputMethodHelper to attach dialogs. It is only
	 * valid after the view is created.
	 */
	@Override
	public IBinder getWindowToken() {
		return keyboardView.getWindowToken();
	}

	public boolean isQwertyPreviewOn() {
		return qwertyPreviewOn;
	}

	/**
	 * True in the primary package. Other package names get the b-series layouts in
	 * onCreateInputView.
	 */
	public boolean isPrimaryPackage() {
		return getPackageName().compareTo("com.galreVan.galreVanKeyboard_dinki") == 0;
	}

	public boolean isSpaceLongClick() {
		return spaceLongClick;
	}

	/**
	 * The code is cast to char, so 32 is checked as a space.
	 */
	public boolean isWordSeparator(int code) {
		return getWordSeparators().contains(String.valueOf((char) code));
	}

	/**
	 * Template for a key: code, label or icon, and whether it repeats.
	 */
	class KeyInfo {
		boolean repeatable = false;
		CharSequence label = null;
		/**
		 * 0 means no icon; applyKeyInfo then clears both icon and background.
		 */
		int iconRes = 0;
		int code = 0;
	}

	/**
	 * Opens the skin list from the quick options dialog. Choosing an item updates only the button
	 * text and newIndex[0]; selectIndex keeps its value, so the OK handler can detect a change.
	 */
	private class ThemePickerListener implements View.OnClickListener {
		private final SoftKeyboard softKeyboard;
		private final List<CharSequence> themeNames;
		final int[] selectIndex;
		final Button themePickerButton;
		final int[] newIndex;

		private ThemePickerListener(SoftKeyboard softKeyboard,
				List<CharSequence> themeNames, int[] selectIndex,
				Button themePickerButton, int[] newIndex) {
			this.softKeyboard = softKeyboard;
			this.themeNames = themeNames;
			this.selectIndex = selectIndex;
			this.themePickerButton = themePickerButton;
			this.newIndex = newIndex;
		}

		@Override
		public void onClick(View v) {
			AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(softKeyboard);
			pickerBuilder.setTitle("스킨 선택");

			final CharSequence[] items = new CharSequence[themeNames.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = themeNames.get(i);
			}

			pickerBuilder.setSingleChoiceItems(items, selectIndex[0],
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							themePickerButton.setText(themeNames.get(item));
							newIndex[0] = item;
							dialog.dismiss();
						}
					});

			// Like the other dialogs, the picker is attached to the keyboard view's window, since
			// the service has no activity window.
			AlertDialog alertDialog = pickerBuilder.create();
			Window window = alertDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.token = keyboardView.getWindowToken();
			lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			window.setAttributes(lp);
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			alertDialog.show();
		}
	}
}
