package com.galreVan.galreVanKeyboard_dinki.typing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.galreVan.galreVanKeyboard_dinki.R;

/**
 * Uses the same layout as TypingMainActivity and declares its openFacebook, openHistory,
 * startTyping and startTypingWord handler names.
 */
public class TypingHistoryActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_typing_start);
	}

	public void openFacebook(View view) {
	}

	public void openHistory(View view) {
	}

	public void startTyping(View view) {
	}

	public void startTypingWord(View view) {
	}
}
