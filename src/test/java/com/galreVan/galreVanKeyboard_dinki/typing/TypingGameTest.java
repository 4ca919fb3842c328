/*
 * Drives the typing game under Robolectric, first through the start screen, the word and jamo
 * games, sharing and history as a user would tap them, and then through the scoring, stage and
 * life rules on a bare TypingGame. Time moves only through idle. idle advances the main looper,
 * and through the instrumented package it also advances the game's clock, so every wait here is
 * simulated. The word-game test reads back what the game wrote to Firebase under the ANDROID_ID
 * set in setUp. The last group shares the input and gameOvers fields, which newGame refills for
 * each game.
 */
package com.galreVan.galreVanKeyboard_dinki.typing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.galreVan.galreVanKeyboard_dinki.GaltarixApplication;
import com.galreVan.galreVanKeyboard_dinki.R;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

// Instrumented so that the game's clock (System.currentTimeMillis) is the main looper's.
@Config(instrumentedPackages = "com.galreVan.galreVanKeyboard_dinki.typing")
@RunWith(RobolectricTestRunner.class)
public class TypingGameTest {
    /**
     * Serves as the Context for bare games and holds the high-score store that the tests seed and
     * read back.
     */
    private final GaltarixApplication app = (GaltarixApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // a device always has an ANDROID_ID; the host here has none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
    }

    /**
     * Runs every main-looper task due within ms and moves the clock by that amount. The game reads
     * System.currentTimeMillis, which the config ties to this clock, so idle(1000) is one second
     * of game time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The button's click only fires an intent. That intent is captured and used to build the game
     * activity, so the game gets exactly the extras that button sets.
     */
    private static TypingGameActivity open(TypingMainActivity main, int button) {
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TypingGameActivity.class, intent).setup().get();
    }

    /** A falling word: a pooled view in use (free ones are parked at -300). */
    private static TextView fallingWord(TypingGameActivity game) {
        ViewGroup container = game.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); ++i) {
            TextView view = (TextView) container.getChildAt(i);
            if (view.getTranslationY() >= 0) return view;
        }
        // Null while every view is still parked, so callers idle long enough for a word to appear
        // before they use the result.
        return null;
    }

    private static TypingMainActivity startScreen() {
        TypingMainActivity main = Robolectric.buildActivity(TypingMainActivity.class).setup().get();
        // Lets the start screen's posted work run before tests read its labels.
        idle(10);
        return main;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wordGameScoresThenGameOverSubmitsAndSavesBests() {
        ActivityController<TypingMainActivity> start = Robolectric.buildActivity(TypingMainActivity.class).setup();
        idle(10);
        // With nothing saved, the best speed reads 0.
        assertEquals("분당 0타", text(start.get(), R.id.max_speed));
        TypingGameActivity game = open(start.get(), R.id.typing_word_game);
        // Five times over: wait a second so a word is falling, then type its exact text, which the
        // game counts as a hit.
        for (int i = 0; i < 5; ++i) {
            idle(1000);
            ((TextView) game.findViewById(R.id.game_edit_text)).setText(fallingWord(game).getText());
        }
        // Gives the game loop a tick to put the hits into the score label.
        idle(20);
        assertNotEquals("0", text(game, R.id.score));
        // Two more minutes with nothing typed is enough for the game to end and show its
        // statistics dialog.
        idle(120_000);
        AlertDialog stats = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("타자 통계", shadowOf(stats).getTitle().toString());
        // Confirming the dialog closes the game. As the checks below show, it also saves the bests
        // locally and submits them to the database.
        stats.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(game.isFinishing());

        long speed = app.getHighScoreStore().getHighestSpeed();
        assertTrue(speed > 0);
        assertTrue(shadowOf(stats).getMessage().toString().contains("분당 " + speed + "타"));
        // The user record is keyed by the ANDROID_ID from setUp.
        Map<?, ?> user = (Map<?, ?>) read("users/device1");
        assertEquals(speed, ((Map<?, ?>) user.get("user_profile")).get("maxSpeed"));
        assertEquals(app.getHighScoreStore().getHighestScore(), ((Map<?, ?>) user.get("user_profile")).get("maxScore"));
        // The single history entry must also be the one on the leaderboard.
        Map<?, ?> entry = (Map<?, ?>) ((Map<?, ?>) user.get("history")).values().iterator().next();
        assertEquals(entry, read("leaderboard/device1"));
        assertEquals(1L, read("leaderboard_count/total_count"));
        // Counts are bucketed by hundreds with integer division: a speed of 234 goes to bucket 234
        // / 100 * 100 = 200.
        assertEquals(1L, read("leaderboard_count/hundred/" + speed / 100 * 100));

        // Pausing and resuming makes the start screen read the best speed again, now the one just
        // saved.
        start.pause().resume();
        assertEquals("분당 " + speed + "타", text(start.get(), R.id.max_speed));
    }

    /**
     * The listener writes into a one-slot array because a lambda can't assign a local. idle(10)
     * lets the completion run on the main looper, and the result stays null if it hasn't run by
     * then.
     */
    private static Object read(String path) {
        Object[] value = new Object[1];
        com.google.firebase.database.FirebaseDatabase.getInstance("https://typing-leaderboard.example").getReference().child(path).get()
                .addOnCompleteListener(task -> value[0] = task.getResult().getValue());
        idle(10);
        return value[0];
    }

    /** Back as a phone sends it: through the window, where the focused view sees it before the input method. */
    private static void back(TypingGameActivity game) {
        game.getWindow().injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.getWindow().injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Lets posted work from the key, such as the pause dialog, run before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jamoGameBackPausesAndQuitFinishes() {
        TypingMainActivity main = startScreen();
        // the tap that opens the game leaves the phone in touch mode
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
        TypingGameActivity game = open(main, R.id.typing_jamo_game);
        // Three seconds let a word start falling before back is pressed.
        idle(3000);
        GameEditText input = game.findViewById(R.id.game_edit_text);
        assertTrue(input.isInTouchMode() && input.isFocused());
        back(game);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView view = fallingWord(game);
        float y = view.getTranslationY();
        // While the dialog is up, the word keeps its height through three simulated seconds, which
        // shows the game is paused.
        idle(3000);
        assertEquals(y, view.getTranslationY(), 0);
        // The negative button resumes the game.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        String word = view.getText().toString();
        // Commits the word through an input connection, as a keyboard would. Each letter scores
        // 10, so a three-letter word shows 30.
        input.onCreateInputConnection(new EditorInfo()).commitText(word, 1);
        idle(20);
        assertEquals(Long.toString(10L * word.length()), text(game, R.id.score));

        // A second back reopens the dialog, and its positive button quits.
        back(game);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(game.isFinishing());
    }

    @Test
    public void shareSendsSpeedAndLevelAndLogsTheCallback() {
        // Seeded before the start screen opens, so its labels show this speed and score.
        app.getHighScoreStore().saveHighScores(350, 1234567);
        TypingMainActivity main = startScreen();
        assertEquals("고수", text(main, R.id.level_text));
        assertEquals("1,234,567", text(main, R.id.max_score));
        main.findViewById(R.id.facebook_recommendation).performClick();
        idle(10);
        // The share and its callbacks report only through the log, so the test keeps the "Share"
        // message and every "AppEvents" line.
        String shared = null, events = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Share")) shared = item.msg;
            if (item.tag.equals("AppEvents")) events += item.msg + "\n";
        }
        assertNotNull(shared);
        assertTrue(shared.startsWith("https://play.google.com/store/apps/details?id=com.galreVan.galreVanKeyboard_dinki"));
        assertTrue(shared.contains("분당: 350타\n레벨: 컴퓨터 키보드 속도"));
        assertTrue(events.contains("LAUNCH_TYPING_RECOMMENDATION 350.0"));
        assertTrue(events.contains("CANCEL_TYPING_RECOMMENDATION 350.0"));
    }

    @Test
    public void historyScreenOpens() {
        TypingMainActivity main = startScreen();
        main.findViewById(R.id.typing_history).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        TypingHistoryActivity history = Robolectric.buildActivity(TypingHistoryActivity.class, intent).setup().get();
        // The history screen has its own view under this id, and tapping it must not close the
        // screen.
        history.findViewById(R.id.typing_word_game).performClick();
        assertFalse(history.isFinishing());
    }

    // The rules, on a game of its own

    private GameEditText input;
    /**
     * Counts onGameOver calls, to prove a game ends only once.
     */
    private int gameOvers;

    private TypingGame newGame(boolean wordMode) {
        input = new GameEditText(app, null);
        TypingGame game = new TypingGame(app, input, wordMode, new TypingGame.GameListener() {
            public void onBubbleAdded(TypingGame.Bubble b) { }
            public void onBubbleRemoved(TypingGame.Bubble b) { }
            public void onUpdate() { }
            public void onGameOver() { ++gameOvers; }
            public void onAllStagesCleared() { }
        });
        game.reset();
        game.start();
        return game;
    }

    /**
     * Puts a word straight into the game's bubble map at posY, keyed by its text, so a second drop
     * with the same text replaces the first.
     */
    private static void drop(TypingGame game, String text, float posY) {
        TypingGame.Bubble b = new TypingGame.Bubble();
        b.text = text;
        b.posY = posY;
        game.bubbles.put(text, b);
    }

    /**
     * The wait before each word sets the typing speed, since the game clock moves only with idle.
     * The text is then typed with no tick in between, so it matches a word that is on screen.
     */
    private void type(TypingGame game, String text, long afterMs) {
        idle(afterMs);
        drop(game, text, 0.5f);
        input.setText(text);
    }

    @Test
    public void wordsScoreByKeystrokesAndSevenAdvanceTheStage() {
        TypingGame game = newGame(true);
        type(game, "값", 500); // ㄱㅏㅂㅅ
        type(game, "괜찮다", 500); // ㄱㅗㅐㄴ ㅊㅏㄴㅎ ㄷㅏ
        type(game, "가", 500);
        // Each keystroke scores 20: the three words take 4 + 10 + 2 keystrokes, giving 320.
        assertEquals(20 * (4 + 10 + 2), game.score);
        // Text ending in a space that matches no word is cleared.
        input.setText("나다 ");
        assertEquals("", input.getText().toString());
        for (String word : new String[] {"나", "다", "라"}) type(game, word, 500);
        // Six words in, the game is still on the first stage; the seventh word moves it to stage
        // 1.
        assertEquals(0, game.stageIndex);
        type(game, "마", 500);
        assertEquals(1, game.stageIndex);
    }

    @Test
    public void jamoStageNeedsFiveWordsAboveFiftyAMinute() {
        TypingGame game = newGame(false);
        // Three jamo every five seconds makes 15 in 25 seconds, which is 36 a minute and below the
        // 50 needed.
        for (String word : new String[] {"ㄱㄴㄷ", "ㄴㄷㄹ", "ㄷㄹㅁ", "ㄹㅁㅂ", "ㅁㅂㅅ"}) type(game, word, 5000);
        assertEquals(0, game.stageIndex); // 36 a minute
        // reset starts the word count and the timing over.
        game.reset();
        for (String word : new String[] {"ㄱㄴㄷ", "ㄴㄷㄹ", "ㄷㄹㅁ", "ㄹㅁㅂ"}) type(game, word, 1000);
        assertEquals(0, game.stageIndex);
        // The fifth word brings 15 jamo in 5 seconds, which is 180 a minute, so the stage
        // advances.
        type(game, "ㅁㅂㅅ", 1000);
        assertEquals(1, game.stageIndex); // 180 a minute
    }

    @Test
    public void eachFallenWordCostsALifeAndTheLastEndsTheGameOnce() {
        TypingGame game = newGame(true);
        idle(20);
        // At 0.9999 a word passes the bottom on the next tick.
        drop(game, "가", 0.9999f);
        drop(game, "나", 0.9999f);
        idle(10);
        assertEquals(7, game.lives);
        // With one life left, the next fall ends the game. A further second of ticks must not call
        // onGameOver again.
        game.lives = 1;
        drop(game, "다", 0.9999f);
        idle(1000);
        assertEquals(1, gameOvers);
        assertFalse(game.isRunning());
    }
}
