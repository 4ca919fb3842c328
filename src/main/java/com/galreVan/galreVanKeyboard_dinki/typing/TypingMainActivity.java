/*
 * Start screen of the typing feature. It shows the best stored score and speed with a rank name
 * and launches either game mode or the history screen. It can also share the best speed with a
 * store link. The banner ad is requested only from the billing listener, once billing reports an
 * update showing no purchase, no subscription and the app keyboard not set as default. Share
 * results reach their callback through the analytics callback manager, which onActivityResult
 * feeds.
 */
package com.galreVan.galreVanKeyboard_dinki.typing;

import startup.AppInitializer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galreVan.galreVanKeyboard_dinki.GaltarixApplication;
import com.galreVan.galreVanKeyboard_dinki.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import billing.BillingManager;
import sharemodel.Hashtag;
import sharemodel.ShareContent;
import sharewidget.ShareDialogHelper;
import sharing.ShareResult;
import app.guide.FacebookManager;
import selrobex.SystemUtils;

public class TypingMainActivity extends Activity {
	private TextView levelText;
	private TextView maxScoreText;
	private TextView maxSpeedText;
	private HighScoreStore stats;
	private FacebookManager analytics;
	private ShareDialogHelper shareHelper;

	/**
	 * Mostly steps of 100 letters per minute, except a 600–800 band: 250 gives the third label,
	 * 650 the seventh, and 800 or more the last. It is used only in the share text; the screen
	 * itself uses TypingGame.getRankName.
	 */
	private String levelDescription(long minuteLetters) {
		if (minuteLetters < 100) {
			return "띵굴 키보드 입문자";
		}
		if (minuteLetters < 200) {
			return "띵굴 키보드 적응 중";
		}
		if (minuteLetters < 300) {
			return "거의 컴퓨터 키보드 속도";
		}
		if (minuteLetters < 400) {
			return "컴퓨터 키보드 속도";
		}
		if (minuteLetters < 500) {
			return "컴퓨터 키보드 빠른 속도";
		}
		if (minuteLetters < 600) {
			return "타자 대회 출신";
		}
		if (minuteLetters < 800) {
			return "신의 손";
		}
		return "해킹하신 듯";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the share callbacks registered in onCreate would not receive
		// the share result.
		analytics.getCallbackManager().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_typing_start);
		((GaltarixApplication) getApplication()).refresh();

		final BillingManager billing = ((GaltarixApplication) getApplication()).getSubscriptionManager();
		billing.refreshSubscription();

		final AdView adView = findViewById(R.id.adView);
		adView.setVisibility(View.GONE);
		// The banner decision waits for onUpdated, so it uses the billing state after
		// refreshSubscription.
		billing.setListener(new BillingManager.BillingListener() {
			@Override
			public void onUpdated() {
				if (!billing.hasPurchase() && !billing.isSubscribed() && !SystemUtils.isKeyboardDefault(TypingMainActivity.this)) {
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							adView.setVisibility(View.VISIBLE);
						}
					});
					adView.loadAd(adRequest);
				}
			}

			@Override
			public void onPurchaseResult(boolean success, String productId) {
			}
		});


		stats = ((GaltarixApplication) getApplication()).getHighScoreStore();
		levelText = findViewById(R.id.level_text);
		maxScoreText = findViewById(R.id.max_score);
		maxSpeedText = findViewById(R.id.max_speed);


		analytics = ((GaltarixApplication) getApplication()).getAnalytics();
		shareHelper = new ShareDialogHelper(this);
		// Success and cancel are logged with the current best speed as the value; errors are not
		// logged.
		shareHelper.registerCallback(analytics.getCallbackManager(), new FacebookCallback<ShareResult>() {
			@Override
			public void onSuccess(ShareResult result) {
				analytics.logEventValue("UPLOAD_TYPING_RECOMMENDATION", stats.getHighestSpeed(), null);
			}

			@Override
			public void onCancel() {
				analytics.logEventValue("CANCEL_TYPING_RECOMMENDATION", stats.getHighestSpeed(), null);
			}

			@Override
			public void onError(FacebookException error) {
			}
		});
		// The share button is hidden when the share dialog cannot show this content type;
		// openFacebook checks the same condition again.
		if (!ShareDialogHelper.canShow(ShareContent.class)) {
			findViewById(R.id.facebook_recommendation).setVisibility(View.GONE);
		}
		AppInitializer.initialize(this);
		// The returned instance is unused; only the call's side effects matter here.
		LeaderboardManager.getInstance(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read in onResume rather than onCreate, so values saved by a game that just ended show
		// when the user returns.
		long score = stats.getHighestScore();
		long minuteLetter = stats.getHighestSpeed();
		levelText.setText(TypingGame.getRankName(score, minuteLetter));
		maxScoreText.setText(TypingGame.formatNumber(score));
		maxSpeedText.setText("분당 " + minuteLetter + "타");
	}

	public void openFacebook(View v) {
		if (ShareDialogHelper.canShow(ShareContent.class)) {
			ShareContent shareContent = new ShareContent.Builder()
					.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.galreVan.galreVanKeyboard_dinki"))
					.setHashtag(new Hashtag.Builder()
							.setTag("띵굴 키보드 타자 속도 측정 결과\n\n"
									+ "분당: " + stats.getHighestSpeed() + "타\n"
									+ "레벨: " + levelDescription(stats.getHighestSpeed()) + "\n\n"
									+ "#띵굴키보드 #타자속도")
							.build()).build();
			shareHelper.show(shareContent);
		}
		// Logged on every tap, even when the share dialog could not be shown.
		analytics.logEventValue("LAUNCH_TYPING_RECOMMENDATION", stats.getHighestSpeed(), null);
	}

	public void openHistory(View v) {
		Intent i = new Intent(this, TypingHistoryActivity.class);
		startActivity(i);
	}

	public void startTyping(View v) {
		// Beginner mode sends no "isWord" extra, so TypingGameActivity reads its default of false.
		analytics.logEvent("LAUNCH_TYPING_BEGINER_GAME");
		Intent i = new Intent(this, TypingGameActivity.class);
		startActivity(i);
	}

	public void startTypingWord(View v) {
		analytics.logEvent("LAUNCH_TYPING_WORD_GAME");
		Intent i = new Intent(this, TypingGameActivity.class);
		// This extra switches TypingGameActivity into word mode.
		i.putExtra("isWord", true);
		startActivity(i);
	}
}
