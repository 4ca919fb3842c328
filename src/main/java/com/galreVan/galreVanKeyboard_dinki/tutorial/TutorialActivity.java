/*
 * Runs a step-by-step typing drill for a Hangul gesture keyboard. Each step shows a target letter
 * with its group title, a description and a key-and-gesture hint, and it advances when the last
 * typed character is that letter. onCreate wires the views and a TextWatcher, then calls
 * showStep(0); advanceStep either shows the next step or, after the last one, shows a toast and
 * finishes. After each change the field is trimmed to 10 characters, and onDestroy reports the
 * step reached.
 */
package com.galreVan.galreVanKeyboard_dinki.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galreVan.galreVanKeyboard_dinki.GaltarixApplication;
import com.galreVan.galreVanKeyboard_dinki.R;

import app.guide.FacebookManager;

public class TutorialActivity extends Activity {

	/**
	 * Indexed by the third column of steps; groupDescriptions below is indexed the same way and
	 * fills the fourth.
	 */
	private static final String[] groupTitles = new String[] {
			"기본 자음",
			"기본 자음 + 획 추가",
			"거센 소리 자음 (ㅋㅌㅍㅊ)",
			"된 소리 자음 (ㄲㄸㅃㅉ)",
			"기본 모음 (ㅣㅡㅢ)",
			"긴 획 + 짧은 획 모음 (ㅏㅓㅗㅜ)",
			"긴 획 + 두 짧은 획 모음 (ㅑㅕㅛㅠ)",
			"ㅢ + 짧은 획 모음 (ㅘㅝㅚㅟ)",
			"두 긴 획 + 짧은 획 모음 (ㅐㅔㅙㅞ)",
			"두 긴 획 + 두 짧은 획 모음 (ㅒㅖ)",
	};
	private static final String[] groupDescriptions = new String[] {
			"기본 자음 버튼 클릭하여 해당 자음 입력",
			"기본 자음 버튼을 아래로 슬라이드하여, 획 추가된 자음 입력",
			"기본 자음 버튼을 좌 혹은 우로 슬라이드하여, 거센 소리 자음 입력",
			"기본 자음 버튼을 위로 슬라이드하여, 된 소리 자음 입력",
			"기본 모음 버튼을 클릭하여 해당 모음 입력",
			"'|⋅'버튼을 작은 획 방향으로 슬라이드하여 모음 입력",
			"'⋅⋅'버튼을 작은 획 방향으로 슬라이드하여 모음 입력",
			"'ㅢ'버튼을 작은 획 방향으로 슬라이드하여 모음 입력",
			"'_||'버튼을 작은 획 방향으로 슬라이드하여 모음 입력",
			"'_||'버튼을 작은 획 방향으로 슬라이드한 후 반대 방향으로 다시 슬라이드하여 모음 입력",
	};
	/**
	 * Hint formats for the fifth column: %s takes the key name from the second column, followed by
	 * a tap or the arrow gesture to make on that key.
	 */
	private static final String[] keyHintFormats = new String[] {
			"'%s'버튼 클릭",
			"'%s'버튼 ↓",
			"'%s'버튼 ← 혹은 →",
			"'%s'버튼 ↑",
			"'%s'버튼 →",
			"'%s'버튼 ←",
			"'%s'버튼 → 터치 유지하며 ←",
			"'%s'버튼 ← 터치 유지하며 →",
	};
	/**
	 * Each row is {expected letter, key to use, group title, group description, hint format}, and
	 * the 40 rows run in tutorial order; for the ㅏ row, showStep displays ㅏ with the hint '|⋅'버튼
	 * →.
	 */
	final static String[][] steps = new String[][] {
			{"ㄱ", "ㄱ", groupTitles[0], groupDescriptions[0], keyHintFormats[0]},
			{"ㄴ", "ㄴ", groupTitles[0], groupDescriptions[0], keyHintFormats[0]},
			{"ㄹ", "ㄹ", groupTitles[0], groupDescriptions[0], keyHintFormats[0]},
			{"ㅁ", "ㅁ", groupTitles[0], groupDescriptions[0], keyHintFormats[0]},
			{"ㅅ", "ㅅ", groupTitles[0], groupDescriptions[0], keyHintFormats[0]},
			{"ㅇ", "ㅇ", groupTitles[0], groupDescriptions[0], keyHintFormats[0]},
			{"ㅈ", "ㅈ", groupTitles[0], groupDescriptions[0], keyHintFormats[0]},
			{"ㅎ", "ㅎ", groupTitles[0], groupDescriptions[0], keyHintFormats[0]},
			{"ㄷ", "ㄴ", groupTitles[1], groupDescriptions[1], keyHintFormats[1]},
			{"ㅂ", "ㅁ", groupTitles[1], groupDescriptions[1], keyHintFormats[1]},
			{"ㅋ", "ㄱ", groupTitles[2], groupDescriptions[2], keyHintFormats[2]},
			{"ㅌ", "ㄴ", groupTitles[2], groupDescriptions[2], keyHintFormats[2]},
			{"ㅍ", "ㅁ", groupTitles[2], groupDescriptions[2], keyHintFormats[2]},
			{"ㅊ", "ㅈ", groupTitles[2], groupDescriptions[2], keyHintFormats[2]},
			{"ㄲ", "ㄱ", groupTitles[3], groupDescriptions[3], keyHintFormats[3]},
			{"ㄸ", "ㄴ", groupTitles[3], groupDescriptions[3], keyHintFormats[3]},
			{"ㅃ", "ㅁ", groupTitles[3], groupDescriptions[3], keyHintFormats[3]},
			{"ㅆ", "ㅅ", groupTitles[3], groupDescriptions[3], keyHintFormats[3]},
			{"ㅉ", "ㅈ", groupTitles[3], groupDescriptions[3], keyHintFormats[3]},
			{"ㅡ", "_||", groupTitles[4], groupDescriptions[4], keyHintFormats[0]},
			{"ㅣ", "|⋅", groupTitles[4], groupDescriptions[4], keyHintFormats[0]},
			{"ㅢ", "ㅢ", groupTitles[4], groupDescriptions[4], keyHintFormats[0]},
			{"ㅏ", "|⋅", groupTitles[5], groupDescriptions[5], keyHintFormats[4]},
			{"ㅓ", "|⋅", groupTitles[5], groupDescriptions[5], keyHintFormats[5]},
			{"ㅗ", "|⋅", groupTitles[5], groupDescriptions[5], keyHintFormats[3]},
			{"ㅜ", "|⋅", groupTitles[5], groupDescriptions[5], keyHintFormats[1]},
			{"ㅑ", "⋅⋅", groupTitles[6], groupDescriptions[6], keyHintFormats[4]},
			{"ㅕ", "⋅⋅", groupTitles[6], groupDescriptions[6], keyHintFormats[5]},
			{"ㅛ", "⋅⋅", groupTitles[6], groupDescriptions[6], keyHintFormats[3]},
			{"ㅠ", "⋅⋅", groupTitles[6], groupDescriptions[6], keyHintFormats[1]},
			{"ㅘ", "ㅢ", groupTitles[7], groupDescriptions[7], keyHintFormats[4]},
			{"ㅝ", "ㅢ", groupTitles[7], groupDescriptions[7], keyHintFormats[5]},
			{"ㅚ", "ㅢ", groupTitles[7], groupDescriptions[7], keyHintFormats[3]},
			{"ㅟ", "ㅢ", groupTitles[7], groupDescriptions[7], keyHintFormats[1]},
			{"ㅐ", "_||", groupTitles[8], groupDescriptions[8], keyHintFormats[4]},
			{"ㅔ", "_||", groupTitles[8], groupDescriptions[8], keyHintFormats[5]},
			{"ㅙ", "_||", groupTitles[8], groupDescriptions[8], keyHintFormats[3]},
			{"ㅞ", "_||", groupTitles[8], groupDescriptions[8], keyHintFormats[1]},
			{"ㅒ", "_||", groupTitles[9], groupDescriptions[9], keyHintFormats[6]},
			{"ㅖ", "_||", groupTitles[9], groupDescriptions[9], keyHintFormats[7]},
	};

	private EditText input;
	private TextView groupTitle, groupDesc, text, textDesc;
	private Handler handler = new Handler();
	private int step;
	/**
	 * Every row's expected letter is a single character, so checking the last typed character is
	 * enough.
	 */
	private String expected;
	private FacebookManager analytics;

	private void onWrongInput() {
		// wrong input is ignored
	}

	private void advanceStep() {
		int nextStep = step + 1;
		// Step 39 is the last row: nextStep becomes 40, which equals steps.length, so the activity
		// ends instead of showing another step.
		if (nextStep == steps.length) {
			Toast.makeText(this, "딩굴 키보드 튜토리얼을 마치셨습니다.", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			showStep(nextStep);
		}
	}

	private void showStep(int newStep) {
		// Indices outside the table are ignored, leaving the current step and the views unchanged.
		if (0 <= newStep && newStep < steps.length) {
			step = newStep;

			String[] thisStep = steps[step];
			groupTitle.setText(thisStep[2]);
			expected = thisStep[0];
			groupDesc.setText(thisStep[3]);
			// Fills %s with the key name; for the ㄷ step this gives '%s'버튼 ↓ with ㄴ.
			textDesc.setText(String.format(thisStep[4], thisStep[1]));
			text.setText(expected);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		groupTitle = findViewById(R.id.groupTitle);
		groupDesc = findViewById(R.id.groupDesc);
		text = findViewById(R.id.text);
		textDesc = findViewById(R.id.textDesc);

		input = findViewById(R.id.editText);
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// only check the last one
				final CharSequence lastOne = s.length() > 0 ? s.subSequence(s.length() - 1, s.length()) : "";
				// Only the last character counts, so earlier text in the field never blocks
				// progress; an empty field compares as an empty string and matches no step.
				if (lastOne.toString().equals(expected)) {
					advanceStep();
				} else {
					onWrongInput();
				}

				// keep at most the last 10 characters in the input field
				handler.post(new Runnable() {

					@Override
					public void run() {
						final Editable e = input.getText();
						// This runs from the posted Runnable, after the watcher callback has
						// returned; each deletion removes the oldest character and fires the
						// watcher again.
						while (e.length() > 10) {
							e.delete(0, 1);
						}
						// move the cursor to the end of the text
						input.setSelection(0);
						input.setSelection(s.length());
					}
				});
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		showStep(0);

		// Must be set before onDestroy, which logs through it.
		analytics = ((GaltarixApplication) getApplicationContext()).getAnalytics();
	}

	@Override
	protected void onDestroy() {
		Bundle params = new Bundle();
		// This is the index of the row on screen, not the number of steps completed, so finishing
		// all 40 steps logs 39.
		params.putLong("Tutorial_end_step", step);
		analytics.logEventValue("Tutorial", 0, params);
		super.onDestroy();
	}


}
