package app.guide;

import android.view.KeyEvent;

import com.galreVan.galreVanKeyboard_dinki.SoftKeyboard;

/**
 * 2-set (dubeolsik) Hangul composer. Letters 'a'..'z', shifted by the shift state, become jamo
 * that build one syllable at a time. The syllable is kept in SoftKeyboard.composingText and in the
 * editor's composing region, and is committed when the next jamo cannot join it. Each step of the
 * syllable is remembered, so a backspace takes back the last one.
 */
public class InputController {

	// 2-set layout by letter - 'a', unshifted and shifted.
	private static final String LETTERS = "ㅁㅠㅊㅇㄷㄹㅎㅗㅑㅓㅏㅣㅡㅜㅐㅔㅂㄱㄴㅅㅕㅍㅈㅌㅛㅋ";
	private static final String SHIFTED = "ㅁㅠㅊㅇㄸㄹㅎㅗㅑㅓㅏㅣㅡㅜㅒㅖㅃㄲㄴㅆㅕㅍㅉㅌㅛㅋ";
	// Unicode order of initials and finals: syllable = 0xAC00 + (initial * 21 + vowel) * 28 + final.
	private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
	private static final String FINALS = " ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";
	// Triples {first, second, joined}.
	private static final String VOWEL_PAIRS = "ㅗㅏㅘㅗㅐㅙㅗㅣㅚㅜㅓㅝㅜㅔㅞㅜㅣㅟㅡㅣㅢ";
	private static final String FINAL_PAIRS = "ㄱㅅㄳㄴㅈㄵㄴㅎㄶㄹㄱㄺㄹㅁㄻㄹㅂㄼㄹㅅㄽㄹㅌㄾㄹㅍㄿㄹㅎㅀㅂㅅㅄ";

	private final SoftKeyboard keyboard;
	private char initial, vowel, last;
	// Earlier states of the syllable, three characters each.
	private final StringBuilder history = new StringBuilder();
	private int shiftState;
	private boolean galtarixMode, strokeStart, autoFix;

	public InputController(SoftKeyboard keyboard) {
		this.keyboard = keyboard;
	}

	/** Forgets the syllable. composingText and the shift state are left to the caller. */
	public void reset() {
		initial = vowel = last = 0;
		history.setLength(0);
	}

	public void setShiftState(int state) {
		shiftState = state;
	}

	/**
	 * Galtarix keys send one jamo per stroke, sometimes as two letters (ㅘ is 'h' 'k'). While the
	 * mode is on, the letters of one key count as one step, so a backspace takes back the whole jamo.
	 */
	public void setGaltarixMode(boolean on) {
		galtarixMode = on;
		strokeStart = on;
	}

	/** With auto-fix, a consonant typed right after a lone vowel becomes its initial (ㅏ ㄱ gives 가). */
	public void setAutoFix(boolean on) {
		autoFix = on;
	}

	public void processKey(int code, int[] nearKeys) {
		if (code < 'a' || code > 'z') {
			keyboard.commitCharCode(code);
			return;
		}
		char jamo = (shiftState == 1 ? SHIFTED : LETTERS).charAt(code - 'a');
		if (jamo >= 'ㅏ') {
			addVowel(jamo);
		} else {
			addConsonant(jamo);
		}
		strokeStart = false;
		update();
	}

	/** -2 is backspace: one step of the syllable goes, and with no syllable DEL goes to the editor. */
	public void processSpecial(int code, int value) {
		if (code != -2) {
			return;
		}
		int length = history.length();
		if (length > 0) {
			initial = history.charAt(length - 3);
			vowel = history.charAt(length - 2);
			last = history.charAt(length - 1);
			history.setLength(length - 3);
			update();
		} else if (initial != 0 || vowel != 0) {
			reset();
			update();
		} else {
			keyboard.sendKeyCode(KeyEvent.KEYCODE_DEL);
		}
	}

	private void addConsonant(char c) {
		char pair = join(FINAL_PAIRS, last, c);
		if (autoFix && initial == 0 && vowel != 0 && last == 0) {
			save();
			initial = c;
		} else if (initial != 0 && vowel != 0 && last == 0 && FINALS.indexOf(c) > 0) {
			save();
			last = c;
		} else if (pair != 0) {
			save();
			last = pair;
		} else {
			commit();
			initial = c;
		}
	}

	private void addVowel(char v) {
		char pair = join(VOWEL_PAIRS, vowel, v);
		if (last != 0) {
			// The final moves on as the next initial; of a double final only the second part does.
			char moved = last;
			last = 0;
			for (int i = 0; i < FINAL_PAIRS.length(); i += 3) {
				if (FINAL_PAIRS.charAt(i + 2) == moved) {
					last = FINAL_PAIRS.charAt(i);
					moved = FINAL_PAIRS.charAt(i + 1);
				}
			}
			commit();
			initial = moved;
			save();
			vowel = v;
		} else if (pair != 0) {
			save();
			vowel = pair;
		} else if (initial != 0 && vowel == 0) {
			save();
			vowel = v;
		} else {
			commit();
			vowel = v;
		}
	}

	private static char join(String pairs, char first, char second) {
		for (int i = 0; i < pairs.length(); i += 3) {
			if (pairs.charAt(i) == first && pairs.charAt(i + 1) == second) {
				return pairs.charAt(i + 2);
			}
		}
		return 0;
	}

	private void save() {
		if (!galtarixMode || strokeStart) {
			history.append(initial).append(vowel).append(last);
		}
	}

	private String syllable() {
		if (initial != 0 && vowel != 0) {
			int index = (INITIALS.indexOf(initial) * 21 + vowel - 'ㅏ') * 28;
			return String.valueOf((char) (0xAC00 + index + (last == 0 ? 0 : FINALS.indexOf(last))));
		}
		return initial != 0 ? String.valueOf(initial) : vowel != 0 ? String.valueOf(vowel) : "";
	}

	private void commit() {
		String text = syllable();
		reset();
		keyboard.composingText.setLength(0);
		AsyncInputConnection connection = keyboard.getAsyncConnection();
		if (text.length() > 0 && connection != null) {
			connection.commitText(text, 1);
		}
	}

	private void update() {
		keyboard.composingText.setLength(0);
		keyboard.composingText.append(syllable());
		AsyncInputConnection connection = keyboard.getAsyncConnection();
		if (connection != null) {
			connection.setComposingText(keyboard.composingText, 1);
		}
	}
}
