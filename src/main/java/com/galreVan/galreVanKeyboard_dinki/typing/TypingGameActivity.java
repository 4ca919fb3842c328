/*
 * Runs the falling-word typing game screen. A TypingGame drives play and reports through
 * gameListener, which binds each bubble to a pooled TextView, places the views on every update and
 * shows the end-of-game dialogs. Keys arriving before the input method go through keyListener:
 * letter keys from a hardware keyboard are blocked, and Back pauses the game and asks for
 * confirmation. At game over, the current input method is looked up, the result is logged and a
 * word-mode score may go to the leaderboard. The screen then closes either directly or through an
 * interstitial ad whose callbacks call finish.
 */
package com.galreVan.galreVanKeyboard_dinki.typing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galreVan.galreVanKeyboard_dinki.GaltarixApplication;
import com.galreVan.galreVanKeyboard_dinki.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.guide.FacebookManager;
import selrobex.SystemUtils;

public class TypingGameActivity extends Activity {
	/**
	 * Input method ids in "package/class" form, compared with imeId at game over; a match skips
	 * the stats dialog and leaderboard and shows only a toast.
	 */
	private static final Set<String> KEYBOARD_BLOCKLIST = new HashSet<>();

	static {
		KEYBOARD_BLOCKLIST.add("com.rsupport.mobizen.sec/com.rsupport.common.android.keyboard.SoftKeyboard");
	}

	/**
	 * Once true, no further environment checks start, the stats dialog adds a warning line and the
	 * score is kept off the leaderboard.
	 */
	private boolean environmentWarned;
	/**
	 * Null until the load callback delivers an ad, and set back to null after the ad is dismissed,
	 * fails to show or fails to load; both exit paths check for null before showing it.
	 */
	private InterstitialAd interstitialAd;
	private TypingGame.GameListener gameListener = new TypingGame.GameListener() {
		@Override
		public void onBubbleAdded(TypingGame.Bubble bubble) {
			TextView view;
			if (freeViews.isEmpty()) {
				view = (TextView) inflater.inflate(R.layout.game_text, null);
				container.addView(view);
			} else {
				// A HashSet has no order, so any free view may be taken.
				view = freeViews.iterator().next();
				freeViews.remove(view);
			}
			view.setText(bubble.text);
			activeViews.put(bubble, view);
		}

		@Override
		public void onBubbleRemoved(TypingGame.Bubble bubble) {
			// The view stays in the container; it is parked 300 px above the top and returned to
			// the pool.
			TextView view = activeViews.remove(bubble);
			view.setTranslationY(-300);
			freeViews.add(view);
		}

		@Override
		public void onUpdate() {
			for (Map.Entry<TypingGame.Bubble, TextView> entry : activeViews.entrySet()) {
				TypingGame.Bubble bubble = entry.getKey();
				TextView view = entry.getValue();
				// posX scales 95% of the width and is capped so the right edge stays inside: width
				// 1000, view width 120, posX 0.9 gives min(855, 880) = 855, while posX 1.0 gives
				// min(950, 880) = 880.
				view.setTranslationX(Math.min(container.getWidth() * 0.95f * bubble.posX, container.getWidth() - view.getWidth()));
				// A posY below 0 pins the view to the top. Values from 0 to 0.01 cover the first
				// topBandHeight pixels, and the rest spreads over the remaining height. With height
				// 1000 and topBandHeight 60, posY 0.005 gives 30 and posY 0.505 gives 60 + 940 × 0.495
				// / 0.99 = 530.
				if (bubble.posY < 0) {
					view.setTranslationY(0);
				} else if (bubble.posY < 0.01f) {
					view.setTranslationY(topBandHeight * bubble.posY / 0.01f);
				} else {
					view.setTranslationY(topBandHeight + (container.getHeight() - topBandHeight) * (bubble.posY - 0.01f) / 0.99f);
				}
			}
			lifeText.setText(Integer.toString(game.lives));
			scoreText.setText(game.getScoreText());
			// Until one condition is found, each update starts another background check; if
			// neither holds, nothing changes.
			if (!environmentWarned) {
				// Flags environments unsuitable for ranking: an exposed hardware keyboard or USB debugging.
				new AsyncTask<Void, Void, Void>() {
					String status = "";

					@Override
					protected Void doInBackground(Void... params) {
						// HARDKEYBOARDHIDDEN_NO means a hardware keyboard is currently exposed.
						if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
							environmentWarned = true;
							status = "Keyboard detected";
						} else if (Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
							environmentWarned = true;
							status = "Debug mode detected";
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
					}
				}.execute();
			}
		}

		@Override
		public void onGameOver() {
			// Read again here so the blocklist check and the logged id reflect the input method in
			// use at the end, not the one read in onCreate.
			imeId = SystemUtils.getDefaultInputMethod(TypingGameActivity.this);
			imeName = "Unknown";
			try {
				// The package part before "/" finds the app label; any failure, such as a null id
				// or an uninstalled package, leaves imeName as "Unknown".
				String imePkgName = imeId.split("/")[0];
				PackageManager packageManager = getApplicationContext().getPackageManager();
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(imePkgName, 0);
				imeName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
			} catch (Exception e) {
				// the label stays "Unknown" when it can't be resolved
			}
			// Both modes log the stage index and input method id with peakSpeed as the value; only
			// the event name differs.
			if (wordMode) {
				Bundle bundle = new Bundle();
				bundle.putLong("level", game.stageIndex);
				bundle.putString("ime", imeId);
				analytics.logEventValue("DIE_TYPING_WORD_GAME", game.peakSpeed, bundle);
			} else {
				Bundle bundle = new Bundle();
				bundle.putLong("level", game.stageIndex);
				bundle.putString("ime", imeId);
				analytics.logEventValue("DIE_TYPING_BEGINER_GAME", game.peakSpeed, bundle);
			}

			// A blocklisted input method gets no stats dialog and no leaderboard entry.
			if (KEYBOARD_BLOCKLIST.contains(imeId)) {
				Toast.makeText(TypingGameActivity.this, "올바르지 않은 입력방식을 사용하였습니다.", Toast.LENGTH_SHORT).show();
				finishOrShowAd();
			} else {
				// The dialog cannot be cancelled, so only its button leaves this screen; it shows
				// peak speed, rank and score, plus a warning line when environmentWarned is set.
				AlertDialog.Builder builder = new AlertDialog.Builder(TypingGameActivity.this)
						.setTitle("타자 통계")
						.setMessage("속도: 분당 " + game.peakSpeed + "타\n"
								+ "레벨: " + TypingGame.getRankName(game.score, game.peakSpeed) + "\n"
								+ "점수: " + game.score
								+ (environmentWarned ? "\n순위 기록에 적절하지 않은 환경입니다." : ""))
						.setCancelable(false)
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only word-mode games in an unflagged environment submit, under
								// the fixed name "NO NAME"; the stored high scores are then set to
								// the leaderboard's maximum speed and score.
								if (wordMode && !environmentWarned) {
									LeaderboardManager leaderboardManager = LeaderboardManager.getInstance(getApplicationContext());
									leaderboardManager.submitScore("NO NAME", game.peakSpeed, game.score, imeId, imeName);
									rankingStore.saveHighScores(leaderboardManager.getMaxSpeed(), leaderboardManager.getMaxScore());
								}
								finishOrShowAd();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

		@Override
		public void onAllStagesCleared() {
			// Completion is logged per mode with no extra parameters, and the dialog button closes
			// the screen without an ad.
			if (wordMode) {
				analytics.logEventValue("COMPLETE_TYPING_WORD_GAME", game.peakSpeed, null);
			} else {
				analytics.logEventValue("COMPLET_TYPING_BEGINER_GAME", game.peakSpeed, null);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(TypingGameActivity.this)
					.setMessage(wordMode ? "축하드립니다!\n모든 레벨을 완수하셨습니다." : "축하드립니다!\n자모음 연습을 완료하셨습니다.")
					.setCancelable(false)
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};
	private GameEditText.KeyPreImeListener keyListener = new GameEditText.KeyPreImeListener() {
		@Override
		public boolean onPreImeKey(int keyCode, KeyEvent event) {
			Log.d("TypingGameActivity", "onKeyPreIme " + event);
			// KEYCODE_A to KEYCODE_Z is a contiguous range; returning true stops these keys before
			// the input method or the field sees them.
			if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
				showToast("하드웨어 키보드는 지원 안합니다.");
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back is consumed on both down and up, but only the up event pauses and opens the
				// dialog, so one press opens one dialog.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					game.pause();
					AlertDialog.Builder builder = new AlertDialog.Builder(TypingGameActivity.this)
							.setMessage("타자 연습을 종료하시겠습니까?")
							.setCancelable(false)
							.setPositiveButton("종료", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Exit either shows the interstitial, whose callbacks then
									// finish, or finishes at once; Cancel resumes through
									// game.start.
									if (interstitialAd != null && canShowInterstitial()) {
										interstitialAd.show(TypingGameActivity.this);
									} else {
										finish();
									}
								}
							})
							.setNegativeButton("취소", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									game.start();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				return true;
			}
			return false;
		}
	};
	private GameEditText gameEditText;
	private TextView lifeText;
	private TextView scoreText;
	private ViewGroup container;
	private TypingGame game;
	private LayoutInflater inflater;
	/**
	 * Pixel height of the top band in onUpdate's mapping: the text size plus 5 dp.
	 */
	private float topBandHeight;
	/**
	 * onBubbleAdded moves a view from freeViews into activeViews, and onBubbleRemoved moves it
	 * back.
	 */
	private Set<TextView> freeViews = new HashSet<>();
	private Map<TypingGame.Bubble, TextView> activeViews = new HashMap<>();
	private HighScoreStore rankingStore;
	private boolean wordMode;
	private FacebookManager analytics;
	private Toast toast;
	private String imeId;
	private String imeName;

	/**
	 * Ads are allowed only when there is no purchase, no subscription and
	 * SystemUtils.isKeyboardDefault returns false.
	 */
	private boolean canShowInterstitial() {
		return !((GaltarixApplication) getApplication()).getSubscriptionManager().hasPurchase()
				&& !((GaltarixApplication) getApplication()).getSubscriptionManager().isSubscribed()
				&& !SystemUtils.isKeyboardDefault(TypingGameActivity.this);
	}

	private void finishOrShowAd() {
		// When the input method is this app's own soft keyboard, the screen closes without an ad
		// even if canShowInterstitial would allow one.
		if (imeId != null && imeId.equals("com.galreVan.galreVanKeyboard_dinki/.SoftKeyboard")) {
			finish();
			return;
		}
		if (interstitialAd != null && canShowInterstitial()) {
			interstitialAd.show(TypingGameActivity.this);
		} else {
			finish();
		}
	}

	/**
	 * For example, 5 dp at density 2.0 gives 10 px.
	 */
	public static float dpToPx(Context context, float valueInDp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return valueInDp * metrics.density;
	}

	/**
	 * Cancels the previous toast first, so rapid repeats replace each other instead of queuing.
	 */
	private void showToast(String message) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_typing);
		gameEditText = findViewById(R.id.game_edit_text);
		gameEditText.setListener(keyListener);
		wordMode = getIntent().getBooleanExtra("isWord", false);
		game = new TypingGame(this, gameEditText, wordMode, gameListener);
		game.reset();
		container = findViewById(R.id.container);
		inflater = LayoutInflater.from(this);
		// Creates 30 views up front, parked 300 px above the container, so the first bubbles reuse
		// them instead of inflating.
		for (int i = 0; i < 30; ++i) {
			TextView view = (TextView) inflater.inflate(R.layout.game_text, null);
			container.addView(view);
			view.setText("Temp" + i);
			view.setTranslationY(-300);
			freeViews.add(view);
		}
		lifeText = findViewById(R.id.life);
		scoreText = findViewById(R.id.score);
		// With a text size of 42 px and density 3.0, this gives 42 + 15 = 57 px.
		topBandHeight = getResources().getDimensionPixelSize(R.dimen.typing_game_text_size) + dpToPx(this, 5);
		rankingStore = ((GaltarixApplication) getApplication()).getHighScoreStore();
		analytics = ((GaltarixApplication) getApplication()).getAnalytics();
		Toast.makeText(this, "스페이스를 누르시면 입력된 단어가 삭제됩니다.", Toast.LENGTH_SHORT).show();
		// The banner stays hidden until an ad actually loads, and it is requested only when ads
		// are allowed.
		final AdView adView = findViewById(R.id.adView);
		adView.setVisibility(View.GONE);
		if (canShowInterstitial()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}
			});
			adView.loadAd(adRequest);
		}
		// The interstitial is loaded regardless of ad eligibility; each place that shows it checks
		// canShowInterstitial first.
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				TypingGameActivity.this.interstitialAd = interstitialAd;
				Log.i("TypingGameActivity", "onAdLoaded");
				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdClicked() {
						// Called when a click is recorded for an ad.
						Log.d("TypingGameActivity", "Ad was clicked.");
					}

					@Override
					public void onAdDismissedFullScreenContent() {
						// Called when ad is dismissed.
						Log.d("TypingGameActivity", "Ad dismissed fullscreen content.");
						// Dismissal ends the screen, because the ad is shown only on the way out.
						finish();
						TypingGameActivity.this.interstitialAd = null;
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						// Called when ad fails to show. The activity ends as it would after the ad.
						Log.e("TypingGameActivity", "Ad failed to show fullscreen content.");
						finish();
						TypingGameActivity.this.interstitialAd = null;
					}

					@Override
					public void onAdImpression() {
						// Called when an impression is recorded for an ad.
						Log.d("TypingGameActivity", "Ad recorded an impression.");
					}

					@Override
					public void onAdShowedFullScreenContent() {
						// Called when ad is shown.
						Log.d("TypingGameActivity", "Ad showed fullscreen content.");
					}
				});
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				Log.d("TypingGameActivity", loadAdError.toString());
				// With no ad, both exit paths fall back to calling finish directly.
				TypingGameActivity.this.interstitialAd = null;
			}
		});

		// An initial value; onGameOver reads it again before using it.
		imeId = SystemUtils.getDefaultInputMethod(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the game once the activity is destroyed.
		game.stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing and resuming happen only when isRunning reports true.
		if (game.isRunning()) {
			game.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (game.isRunning()) {
			game.start();
		}
	}
}
