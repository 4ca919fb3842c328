package app.guide;

import android.view.KeyEvent;

/**
 * Key tables of the galtarix keyboards. compositionTable turns a key code and a stroke into an
 * output, and keyTable turns that output into 2-set letters for InputController or into plain
 * characters and key codes. The stroke rules are those that TutorialActivity.steps teaches.
 */
public class HangulKeyMap {

	private static final int NONE = -1012124;

	/**
	 * Rows are {key code, stroke kind, required stroke state, output}. Kind 1 compares
	 * getStrokeState1 (0 tap, 1 up, 2 down, 3 left, 4 right), kind 2 getStrokeState2 (5 to 8 once
	 * the finger comes back). A positive output is a keyTable character, zero or a negative one a
	 * negated index into labels. Rows of one key are contiguous, and SoftKeyboard reads nine rows
	 * from a key's first one, so the table ends with padding rows.
	 *
	 * Jaum keys: 401 ㄱ, 402/412 ㄴ, 403 ㄹ, 404/414 ㅁ, 405 ㅅ, 406 ㅇ, 407 ㅈ, 408 ㅎ (tap: the
	 * consonant, down: one stroke more, left or right: aspirated, up: tense). Moum keys: 501 '|⋅',
	 * 502 '⋅⋅', 503 'ㅢ', 504 '_||' (tap and the four short-stroke directions; on '_||' a stroke
	 * and back gives ㅒ or ㅖ). 601 punctuation, 602 the user button, 603 cursor, 970 the url key.
	 * English keys 701-709 and 711-719 type their letters by left stroke, tap and right stroke, and
	 * 611-616 the user symbols 1-6. The mode (-2), hide (-3) and enter (10) rows only name their
	 * strokes in the guide: SoftKeyboard.handleKey does what they name.
	 */
	public static int[][] compositionTable = new int[][] {
			{ 401, 1, 0, 'ㄱ' }, { 401, 1, 3, 'ㅋ' }, { 401, 1, 4, 'ㅋ' }, { 401, 1, 1, 'ㄲ' },
			{ 402, 1, 0, 'ㄴ' }, { 402, 1, 2, 'ㄷ' }, { 402, 1, 3, 'ㅌ' }, { 402, 1, 4, 'ㅌ' }, { 402, 1, 1, 'ㄸ' },
			{ 412, 1, 0, 'ㄴ' }, { 412, 1, 2, 'ㄷ' }, { 412, 1, 3, 'ㅌ' }, { 412, 1, 4, 'ㅌ' }, { 412, 1, 1, 'ㄸ' },
			{ 403, 1, 0, 'ㄹ' },
			{ 404, 1, 0, 'ㅁ' }, { 404, 1, 2, 'ㅂ' }, { 404, 1, 3, 'ㅍ' }, { 404, 1, 4, 'ㅍ' }, { 404, 1, 1, 'ㅃ' },
			{ 414, 1, 0, 'ㅁ' }, { 414, 1, 2, 'ㅂ' }, { 414, 1, 3, 'ㅍ' }, { 414, 1, 4, 'ㅍ' }, { 414, 1, 1, 'ㅃ' },
			{ 405, 1, 0, 'ㅅ' }, { 405, 1, 1, 'ㅆ' },
			{ 406, 1, 0, 'ㅇ' },
			{ 407, 1, 0, 'ㅈ' }, { 407, 1, 3, 'ㅊ' }, { 407, 1, 4, 'ㅊ' }, { 407, 1, 1, 'ㅉ' },
			{ 408, 1, 0, 'ㅎ' },
			{ 501, 1, 0, 'ㅣ' }, { 501, 1, 4, 'ㅏ' }, { 501, 1, 3, 'ㅓ' }, { 501, 1, 1, 'ㅗ' }, { 501, 1, 2, 'ㅜ' },
			{ 502, 1, 0, -23 }, { 502, 1, 4, 'ㅑ' }, { 502, 1, 3, 'ㅕ' }, { 502, 1, 1, 'ㅛ' }, { 502, 1, 2, 'ㅠ' },
			{ 503, 1, 0, 'ㅢ' }, { 503, 1, 4, 'ㅘ' }, { 503, 1, 3, 'ㅝ' }, { 503, 1, 1, 'ㅚ' }, { 503, 1, 2, 'ㅟ' },
			{ 601, 1, 0, '.' }, { 601, 1, 1, ',' }, { 601, 1, 2, '?' }, { 601, 1, 3, '!' }, { 601, 1, 4, '~' },
			{ 602, 1, 0, -24 }, { 602, 1, 1, -25 },
			{ 603, 1, 3, '←' }, { 603, 1, 4, '→' }, { 603, 1, 1, -10 }, { 603, 1, 2, -11 },
			{ 701, 1, 3, 'q' }, { 701, 1, 0, 'w' }, { 701, 1, 4, 'e' },
			{ 702, 1, 3, 'r' }, { 702, 1, 0, 't' }, { 702, 1, 4, 'y' },
			{ 703, 1, 3, 'u' }, { 703, 1, 0, 'i' }, { 703, 1, 4, 'o' },
			{ 704, 1, 3, 'p' }, { 704, 1, 0, 'a' }, { 704, 1, 4, 's' },
			{ 705, 1, 3, 'd' }, { 705, 1, 0, 'f' }, { 705, 1, 4, 'g' },
			{ 706, 1, 3, 'h' }, { 706, 1, 0, 'j' }, { 706, 1, 4, 'k' },
			{ 707, 1, 3, 'l' }, { 707, 1, 0, 'z' }, { 707, 1, 4, 'x' },
			{ 708, 1, 3, 'c' }, { 708, 1, 0, 'v' }, { 708, 1, 4, 'b' },
			{ 709, 1, 3, 'n' }, { 709, 1, 0, 'm' },
			{ 711, 1, 3, 'a' }, { 711, 1, 0, 'b' }, { 711, 1, 4, 'c' },
			{ 712, 1, 3, 'd' }, { 712, 1, 0, 'e' }, { 712, 1, 4, 'f' },
			{ 713, 1, 3, 'g' }, { 713, 1, 0, 'h' }, { 713, 1, 4, 'i' },
			{ 714, 1, 3, 'j' }, { 714, 1, 0, 'k' }, { 714, 1, 4, 'l' },
			{ 715, 1, 3, 'm' }, { 715, 1, 0, 'n' }, { 715, 1, 4, 'o' },
			{ 716, 1, 3, 'p' }, { 716, 1, 0, 'q' }, { 716, 1, 4, 'r' },
			{ 717, 1, 3, 's' }, { 717, 1, 0, 't' }, { 717, 1, 4, 'u' },
			{ 718, 1, 3, 'v' }, { 718, 1, 0, 'w' }, { 718, 1, 4, 'x' },
			{ 719, 1, 3, 'y' }, { 719, 1, 0, 'z' },
			{ 611, 1, 0, -1 }, { 612, 1, 0, -2 }, { 613, 1, 0, -3 },
			{ 614, 1, 0, -4 }, { 615, 1, 0, -5 }, { 616, 1, 0, -6 },
			{ 970, 1, 0, ' ' }, { 970, 1, 1, -7 }, { 970, 1, 3, -8 }, { 970, 1, 4, -9 },
			{ -2, 1, 0, -12 }, { -2, 1, 3, -13 }, { -2, 1, 4, -14 }, { -2, 1, 1, -15 },
			{ -3, 1, 0, -16 }, { -3, 1, 1, -17 }, { -3, 1, 4, -18 },
			{ 10, 1, 0, -19 }, { 10, 1, 1, -20 }, { 10, 1, 3, -21 },
			{ 504, 2, 0, 'ㅡ' }, { 504, 2, 4, 'ㅐ' }, { 504, 2, 3, 'ㅔ' }, { 504, 2, 1, 'ㅙ' }, { 504, 2, 2, 'ㅞ' },
			{ 504, 2, 8, 'ㅒ' }, { 504, 2, 7, 'ㅖ' },
			{ 0, 0, 0, 0 }, { 0, 0, 0, 0 },
	};

	/**
	 * Rows are {character, kind, first, second}: kind 0 composes the 2-set letters first and second
	 * (second NONE when there is none), kind 1 composes first with shift, kind 6 sends the key code
	 * first, and kind 2 sends first as a character.
	 */
	public static int[][] keyTable = new int[][] {
			{ 'ㄱ', 0, 'r', NONE }, { 'ㄲ', 1, 'r', NONE }, { 'ㄴ', 0, 's', NONE }, { 'ㄷ', 0, 'e', NONE },
			{ 'ㄸ', 1, 'e', NONE }, { 'ㄹ', 0, 'f', NONE }, { 'ㅁ', 0, 'a', NONE }, { 'ㅂ', 0, 'q', NONE },
			{ 'ㅃ', 1, 'q', NONE }, { 'ㅅ', 0, 't', NONE }, { 'ㅆ', 1, 't', NONE }, { 'ㅇ', 0, 'd', NONE },
			{ 'ㅈ', 0, 'w', NONE }, { 'ㅉ', 1, 'w', NONE }, { 'ㅊ', 0, 'c', NONE }, { 'ㅋ', 0, 'z', NONE },
			{ 'ㅌ', 0, 'x', NONE }, { 'ㅍ', 0, 'v', NONE }, { 'ㅎ', 0, 'g', NONE },
			{ 'ㅏ', 0, 'k', NONE }, { 'ㅐ', 0, 'o', NONE }, { 'ㅑ', 0, 'i', NONE }, { 'ㅒ', 1, 'o', NONE },
			{ 'ㅓ', 0, 'j', NONE }, { 'ㅔ', 0, 'p', NONE }, { 'ㅕ', 0, 'u', NONE }, { 'ㅖ', 1, 'p', NONE },
			{ 'ㅗ', 0, 'h', NONE }, { 'ㅘ', 0, 'h', 'k' }, { 'ㅙ', 0, 'h', 'o' }, { 'ㅚ', 0, 'h', 'l' },
			{ 'ㅛ', 0, 'y', NONE }, { 'ㅜ', 0, 'n', NONE }, { 'ㅝ', 0, 'n', 'j' }, { 'ㅞ', 0, 'n', 'p' },
			{ 'ㅟ', 0, 'n', 'l' }, { 'ㅠ', 0, 'b', NONE }, { 'ㅡ', 0, 'm', NONE }, { 'ㅢ', 0, 'm', 'l' },
			{ 'ㅣ', 0, 'l', NONE },
			{ ' ', 2, ' ', NONE }, { '.', 2, '.', NONE }, { ',', 2, ',', NONE }, { '?', 2, '?', NONE },
			{ '!', 2, '!', NONE }, { '~', 2, '~', NONE },
			{ 'a', 2, 'a', NONE }, { 'b', 2, 'b', NONE }, { 'c', 2, 'c', NONE }, { 'd', 2, 'd', NONE }, { 'e', 2, 'e', NONE }, { 'f', 2, 'f', NONE }, { 'g', 2, 'g', NONE }, { 'h', 2, 'h', NONE }, { 'i', 2, 'i', NONE }, { 'j', 2, 'j', NONE }, { 'k', 2, 'k', NONE }, { 'l', 2, 'l', NONE }, { 'm', 2, 'm', NONE },
			{ 'n', 2, 'n', NONE }, { 'o', 2, 'o', NONE }, { 'p', 2, 'p', NONE }, { 'q', 2, 'q', NONE }, { 'r', 2, 'r', NONE }, { 's', 2, 's', NONE }, { 't', 2, 't', NONE }, { 'u', 2, 'u', NONE }, { 'v', 2, 'v', NONE }, { 'w', 2, 'w', NONE }, { 'x', 2, 'x', NONE }, { 'y', 2, 'y', NONE }, { 'z', 2, 'z', NONE },
			{ '←', 6, KeyEvent.KEYCODE_DPAD_LEFT, NONE }, { '→', 6, KeyEvent.KEYCODE_DPAD_RIGHT, NONE },
	};

	/**
	 * Texts and commands (see SoftKeyboard.handleLabel). 1 to 6 are the user symbol buttons, 23 the
	 * '⋅⋅' tap, 24 and 25 the user button's tap and up stroke; SoftKeyboard sets them from the
	 * settings. 12 to 21 are the guide words of the mode, hide and enter strokes.
	 */
	public static String[] labels = new String[] { "", "", "", "", "", "", "", ".com", ".co.kr", ".net",
			"상", "하", "한/영", "자판 바꿈", "기호", "기호 2", "숨김", "빠른 설정", "키보드 선택", "엔터", "이모지",
			"음성 입력", "", " ", "", "del" };

	/** The first compositionTable row of the key, or -1. */
	public static int findCompositionIndex(int code) {
		for (int i = 0; i < compositionTable.length; i++) {
			if (compositionTable[i][0] == code) {
				return i;
			}
		}
		return -1;
	}

	/** The keyTable row of the character, or -1. */
	public static int findKeyIndex(int key) {
		for (int i = 0; i < keyTable.length; i++) {
			if (keyTable[i][0] == key) {
				return i;
			}
		}
		return -1;
	}
}
