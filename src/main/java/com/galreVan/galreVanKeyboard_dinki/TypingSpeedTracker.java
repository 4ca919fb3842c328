package com.galreVan.galreVanKeyboard_dinki;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

/**
 * Tracks typing speed per language in symbols per minute. A burst ends on a language change, on
 * 1.5 s without keys, or on stop(). Running totals live in the "typing_speed" preferences.
 */
public class TypingSpeedTracker {

	/**
	 * Message 1 is the idle timeout that flushes the current burst. This Handler uses the looper
	 * of the thread that creates the tracker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1: flush(false); break;
			}
		}
	};

	private final Context context;
	private boolean running;
	private int currentLanguage;
	private int sequenceCount;
	private long sequenceStart;
	private long lastKeyTime;
	private int koreanSpeed, englishSpeed;
	private int koreanCount;
	private long koreanDuration;
	private int englishCount;
	private long englishDuration;
	private SharedPreferences prefs;


	TypingSpeedTracker(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("typing_speed", Context.MODE_PRIVATE);
		koreanSpeed = prefs.getInt("pref_last_korean_speed", 0);
		englishSpeed = prefs.getInt("pref_last_english_speed", 0);
		koreanCount = prefs.getInt("pref_korean_count", 0);
		englishCount = prefs.getInt("pref_english_count", 0);
		koreanDuration = prefs.getLong("pref_korean_duration", 0);
		englishDuration = prefs.getLong("pref_english_duration", 0);
	}

	/**
	 * For example, 600 symbols in 120000 ms gives 600 / 120000 * 60000 = 300. A non-positive
	 * duration gives 0.
	 */
	public int calculateSpeed(int symbols, long millis) {
		return (millis <= 0) ? 0 : (int) (symbols / (double)millis * 1000 * 60);
	}

	public int getEnglishSpeed() {
		return englishSpeed;
	}

	public int getKoreanSpeed() {
		return koreanSpeed;
	}

	public void stop() {
		flush(true);
		running = false;
	}

	/**
	 * language: 1 counts as English and 2 as Korean in flush(). A new language, or a
	 * fresh burst, flushes the previous one. Each press restarts the 1500 ms timer.
	 */
	public void recordKeyPress(int language) {
		if(!running) return;
		long now = System.currentTimeMillis();
		if(currentLanguage != language || sequenceStart == 0 ) {
			if(sequenceCount > 0) flush(false);
			currentLanguage = language;
			sequenceCount = 0;
			sequenceStart = now;
		}
		sequenceCount++;
		lastKeyTime = now;
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 1500);
	}

	public void start() {
		running = true;
	}

	// flush current typing sequence
	public void flush(boolean stop) {
		handler.removeMessages(1);
		// dt runs from the first key to the last, so a single key spans 0 ms. Bursts of 20 keys or
		// fewer, or with no span, are dropped. Totals build up until the count passes 500; then
		// the speed is computed and the totals reset. Every counted burst writes its language's
		// figures to preferences, so totals from timed flushes are not lost.
		long dt = lastKeyTime - sequenceStart;
		SharedPreferences.Editor editor = prefs.edit();

		if( dt > 0 && sequenceCount > 20 ) {
			switch( currentLanguage ){
				case 1:
					englishCount += sequenceCount;
					englishDuration += dt;
					if( englishCount > 500 ){
						englishSpeed = calculateSpeed(englishCount, englishDuration);
                        if (editor != null) {
                            editor.putInt("pref_last_english_speed", englishSpeed);
                        }
						englishCount = 0;
						englishDuration = 0;
					}
                    if (editor != null) {
                        editor.putInt("pref_english_count", englishCount);
                    }
                    if (editor != null) {
                        editor.putLong("pref_english_duration", englishDuration);
                    }
                    if (editor != null) {
                        editor.apply();
                    }
					break;
				case 2:
					koreanCount += sequenceCount;
					koreanDuration += dt;
					if( koreanCount > 500 ) {
						koreanSpeed = calculateSpeed(koreanCount, koreanDuration);
                        if (editor != null) {
                            editor.putInt("pref_last_korean_speed", koreanSpeed);
                        }
						koreanCount = 0;
						koreanDuration = 0;
					}
                    if (editor != null) {
                        editor.putInt("pref_korean_count", koreanCount);
                    }
                    if (editor != null) {
                        editor.putLong("pref_korean_duration", koreanDuration);
                    }
                    if (editor != null) {
                        editor.apply();
                    }
					break;
			}
		}

		// The burst state is reset whether or not the burst was counted.
		sequenceCount = 0;
		sequenceStart= 0;
		lastKeyTime= 0;
	}
}
