/*
 * Runs a falling-word typing game on an input field. A Handler loop delivers message 100 about
 * every 10 ms. Each tick moves bubbles down a field normalized from 0 at the top to 1 at the
 * bottom, spawns a bubble when none is waiting above the top, and takes a life for each bubble
 * that falls past 1. A TextWatcher on the field calls onWordTyped when the whole text equals a
 * bubble's text; that method scores the word, updates the speed figures and may advance the stage.
 * reset() must run before start(), because lives begin at 0 and the first tick would otherwise end
 * the game.
 */
package com.galreVan.galreVanKeyboard_dinki.typing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class TypingGame {
    public TypingGame(Context context, GameEditText input, boolean wordMode, GameListener listener) {
        this.context = context;
        this.input = input;
        this.input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                String currentRawInput = sequence.toString();
                // Only an exact match of the whole field against a bubble key counts; partial text
                // falls through.
                if (bubbles.containsKey(currentRawInput)) {
                    onWordTyped(currentRawInput);
                } else if (!TextUtils.isEmpty(currentRawInput) && currentRawInput.charAt(currentRawInput.length()-1) == ' ') {
                    TypingGame.this.input.setText("");
                } else {
                    // move the cursor back and forth at the end of the text, after this change is handled
                    if ((stages[stageIndex] instanceof JamoStage) && sequence.length() > 0) {
                        tickHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (TypingGame.this.input.getText().length() > 0) {
                                    TypingGame.this.input.setSelection(sequence.length()-1);
                                    TypingGame.this.input.setSelection(sequence.length());
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
        for (String s : HangulWordTable.words) {
            words.add(s);
        }
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        this.wordMode = wordMode;
        // Word mode plays the word stages. Otherwise it plays the jamo stages.
        if (wordMode) {
            stages = wordStages;
        } else {
            stages = jamoStages;
        }
        this.listener = listener;
    }

    /**
     * Keyed by bubble text, so the texts on screen are unique; nextWord retries until it finds a
     * free key.
     */
    Map<String, Bubble> bubbles = new HashMap<String, Bubble>();
    long score, peakSpeed;
    int lives, stageIndex;
    /**
     * idleMs is the time since the last typed word or reset, and becomes that word's duration;
     * elapsedMs is the total ticked time.
     */
    private long idleMs = 0, elapsedMs;
    /**
     * Units typed in this game across all stages; it drives the average speed in jamo mode.
     */
    private int typedChars;
    private boolean running;
    private long lastTickMs;

    /**
     * Message 100 runs a tick with the real elapsed time, then requeues itself 10 ms later, so the
     * loop continues until the message is removed. Movement follows wall-clock time rather than
     * the nominal 10 ms.
     */
    private final Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                long cur = System.currentTimeMillis();
                TypingGame.this.tick(cur - lastTickMs);
                lastTickMs = cur;

                tickHandler.sendEmptyMessageDelayed(100, 10);
            }
        }
    };

    private final Vibrator vibrator;

    /**
     * posX lies in [0, 0.8); posY is negative while waiting above the field and above 1 once
     * missed. stageIndex is the stage that spawned the bubble, and it decides the scoring.
     */
    public static class Bubble {
        float posX, posY;
        String text;
        int stageIndex;
    }

    ArrayList<String> words = new ArrayList<String>();

    interface GameListener {
        void onBubbleAdded(Bubble b);
        void onBubbleRemoved(Bubble b);
        void onUpdate();
        void onGameOver();
        void onAllStagesCleared();
    }

    /**
     * minSpeed is the speed a stage needs to advance (negative means no requirement). wordWindow
     * is both the word count to beat and the window for recentSpeed.
     */
    private static abstract class Stage {
        /**
         * fallSpeed is in field heights per second: 0.25 crosses the field in 4 s.
         */
        int minSpeed, wordWindow;
        float fallSpeed;
        long pointsPerUnit;
        /**
         * wordCount and the two recent lists grow by one for each word typed from this stage, and
         * only reset clears them.
         */
        int wordCount;
        ArrayList<Long> recentTimes = new ArrayList<Long>();
        ArrayList<Integer> recentUnits = new ArrayList<Integer>();

        /**
         * Must return a text that is not already a key in bubbles.
         */
        abstract String nextWord(Map<String, Bubble> bubbles);
        /**
         * Units per minute over the last wordWindow words, newest first. Example: units
         * 3,4,3,4 typed over 7000 ms gives 60000*14/7000 = 120.
         */
        int recentSpeed(int wordWindow) {
            int historySize = recentTimes.size();
            long ms = 0;
            int sum = 0;
            for(int i = 0; i < wordWindow; ++i) {
                if (i >= recentTimes.size()) {
                    break;
                }
                // reverse
                ms += recentTimes.get(historySize-1-i);
                sum+= recentUnits.get(historySize-1-i);
            }
            // No words yet, or zero total time, yields 0 instead of dividing by zero.
            if (ms == 0) return 0;
            // The 60l literal makes the product long, so large unit sums do not overflow int
            // before dividing.
            return (int)(60l*1000*sum/ms);
        }

        abstract int countUnits(String s);
    }
    /**
     * Shared by every stage and by spawn positions; seeded once when the class loads.
     */
    private static Random random = new Random(System.currentTimeMillis());

    private static class JamoStage extends Stage {
        String[] units;
        int minUnits, maxUnits;

        JamoStage(int minSpeed, int wordWindow, float fallSpeed, long pointsPerUnit, String[] units, int minUnits, int maxUnits) {
            this.minSpeed = minSpeed;
            this.wordWindow = wordWindow;
            this.fallSpeed = fallSpeed;
            this.pointsPerUnit = pointsPerUnit;
            this.units = units;
            this.minUnits = minUnits;
            this.maxUnits = maxUnits;
        }

        int countUnits(String input) {
            return input.length();
        }

        /**
         * Loops until the string is not on screen; with 3 or 4 picks from 5 or more units there
         * are at least 125 strings to draw from.
         */
        String nextWord(Map<String, Bubble> bubbles) {
            String s;
            do {
                s = randomJamo();
            } while(bubbles.containsKey(s));
            return s;
        }
        String randomJamo() {
            // nextInt excludes its bound, so lengths run from minUnits to maxUnits-1: with 3 and 5
            // that is 3 or 4. maxUnits must exceed minUnits or nextInt throws.
            int len = minUnits + random.nextInt(maxUnits - minUnits);
            String s = "";
            for (int i = 0; i < len; ++i) {
                s = s + units[random.nextInt(units.length)];
            }
            return s;
        }
    }

    /**
     * Draws whole words from a list and counts units by decomposing each Hangul syllable.
     */
    private static class WordStage extends Stage {
        private static final char initials[] = { // 초성 (자음 19)
                0x3131, 0x3132, 0x3134, 0x3137, 0x3138, 0x3139, 0x3141, 0x3142, 0x3143, 0x3145,
                0x3146, 0x3147, 0x3148, 0x3149, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e
        };

        private static final char vowels[] = { // 중성 (모음 21)
                0x314f, 0x3150, 0x3151, 0x3152, 0x3153, 0x3154, 0x3155, 0x3156, 0x3157, 0x3158,
                0x3159, 0x315a, 0x315b, 0x315c, 0x315d, 0x315e, 0x315f, 0x3160, 0x3161, 0x3162, 0x3163
        };

        private static final char finals[] = { // 종성 (자음 28)
                0x0000,   /* 받침 없는 경우 */ 0x3131, 0x3132, 0x3133, 0x3134, 0x3135, 0x3136, 0x3137, 0x3139, 0x313a,
                0x313b, 0x313c, 0x313d, 0x313e, 0x313f, 0x3140, 0x3141, 0x3142, 0x3144, 0x3145,
                0x3146, 0x3147, 0x3148, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e
        };

        String words[];

        WordStage(int minSpeed, int wordWindow, float fallSpeed, long pointsPerUnit, String[] words) {
            this.minSpeed = minSpeed;
            this.wordWindow = wordWindow;
            this.fallSpeed = fallSpeed;
            this.pointsPerUnit = pointsPerUnit;
            this.words = words;
        }

        String nextWord(Map<String, Bubble> bubbles) {
            String s;
            do {
                s = words[random.nextInt(words.length)];
            } while(bubbles.containsKey(s));
            return s;
        }

        /**
         * Uses the standard Unicode syllable layout starting at 0xac00: the final index is the
         * offset mod 28, and the vowel index is (offset / 28) mod 21. Each syllable counts 2, plus
         * 1 for a compound vowel and 1 or 2 for a final. Examples: 가 counts 2, 과 (vowel index 9)
         * counts 3, and 값 (final index 18) counts 4.
         */
        int countUnits(String input) {
            int sum = 0;
            for(int i = 0; i < input.length(); ++i) {
                char ch = input.charAt(i);
                // Characters below the syllable block, including spaces and ASCII, add nothing.
                if (ch < 0xac00) continue;

                char chBase = (char)(ch - 0xac00);
                char chFinal = (char)(chBase % 28);
                char subBase = (char)((chBase - chFinal) / 28);
                char chVowel = (char)(subBase % 21);

                ++sum; // 초성
                ++sum; // 중성

                // 중성
                switch(vowels[chVowel]) {
                    case 0x3158: // ㅘ
                    case 0x3159: // ㅙ
                    case 0x315a: // ㅚ
                    case 0x315d: // ㅝ
                    case 0x315e: // ㅞ
                    case 0x315f: // ㅟ
                    case 0x3162: // ㅢ
                        ++sum;
                        break;
                }
                if (chFinal == 0) continue;
                ++sum; // 종성
                switch(finals[chFinal]) {
                    case 0x3133: // ㄳ
                    case 0x3144: // ㅄ
                    case 0x3135: // ㄵ
                    case 0x3136: // ㄶ
                    case 0x313a: // ㄺ
                    case 0x313b: // ㄻ
                    case 0x313c: // ㄼ
                    case 0x313d: // ㄽ
                    case 0x313e: // ㄾ
                    case 0x313f: // ㄿ
                    case 0x3140: // ㅀ
                        ++sum;
                        break;
                    default:
                }
            }
            return sum;
        }
    }

    /**
     * The stage arrays are static, so their Stage objects and histories are shared by every
     * TypingGame; reset clears them.
     */
    private final Stage stages[];
    /**
     * Each jamo stage needs at least 5 words of its own, and a recent speed above 50 over the last
     * 4, to advance.
     */
    private static final Stage jamoStages[] = new Stage[]{
            new JamoStage(50, 4, 0.04f, 10, new String[]{"ㄱ", "ㄴ", "ㄹ", "ㅁ", "ㅅ", "ㅇ", "ㅈ", "ㅎ" }, 3, 5),
            new JamoStage(50, 4, 0.04f, 10, new String[]{"ㅋ", "ㅌ", "ㅍ", "ㅊ", "ㄷ", "ㅂ" }, 3, 5),
            new JamoStage(50, 4, 0.04f, 10, new String[]{"ㄲ", "ㄸ", "ㅃ", "ㅆ", "ㅉ" }, 3, 5),
            new JamoStage(50, 4, 0.04f, 10, new String[]{"ㅡ", "ㅣ", "ㅢ", "ㅏ", "ㅓ", "ㅗ", "ㅜ" }, 3, 5),
            new JamoStage(50, 4, 0.04f, 10, new String[]{"ㅠ", "ㅛ", "ㅑ", "ㅕ", "ㅚ", "ㅟ", "ㅘ", "ㅝ" }, 3, 5),
            new JamoStage(50, 4, 0.04f, 10, new String[]{"ㅐ", "ㅔ", "ㅙ", "ㅞ", "ㅒ", "ㅖ" }, 3, 5)
    };

    /**
     * Word stages need only 7 words each (minSpeed -1). Fall speed and points per unit rise with
     * each stage; the last falls in about 3.4 s.
     */
    private static final Stage wordStages[] = new Stage[] {
            new WordStage(-1, 6, 0.055f, 20, HangulWordTable.words),
            new WordStage(-1, 6, 0.07f, 30, HangulWordTable.words),
            new WordStage(-1, 6, 0.08499999f, 40, HangulWordTable.words),
            new WordStage(-1, 6, 0.099999994f, 50, HangulWordTable.words),
            new WordStage(-1, 6, 0.114999995f, 70, HangulWordTable.words),
            new WordStage(-1, 6, 0.13f, 100, HangulWordTable.words),
            new WordStage(-1, 6, 0.145f, 150, HangulWordTable.words),
            new WordStage(-1, 6, 0.16f, 200, HangulWordTable.words),
            new WordStage(-1, 6, 0.17499998f, 300, HangulWordTable.words),
            new WordStage(-1, 6, 0.19f, 500, HangulWordTable.words),
            new WordStage(-1, 6, 0.20499998f, 700, HangulWordTable.words),
            new WordStage(-1, 6, 0.22f, 1000, HangulWordTable.words),
            new WordStage(-1, 6, 0.23499998f, 1500, HangulWordTable.words),
            new WordStage(-1, 6, 0.25f, 2000, HangulWordTable.words),
            new WordStage(-1, 6, 0.265f, 3000, HangulWordTable.words),
            new WordStage(-1, 6, 0.28f, 5000, HangulWordTable.words),
            new WordStage(-1, 6, 0.33999997f, 10000, HangulWordTable.words),
    };

    private final boolean wordMode;
    private final GameListener listener;
    private final Context context;
    private final GameEditText input;

    private void onWordTyped(String text) {
        Bubble b = bubbles.remove(text);
        listener.onBubbleRemoved(b);
        // Counts go to the bubble's own stage, which may be earlier than stageIndex if the bubble
        // spawned before an advance.
        Stage stage = stages[b.stageIndex];
        stage.wordCount+=1;
        int unitCount = stage.countUnits(text);
        typedChars+=unitCount;
        stage.recentUnits.add(unitCount);
        // The word's duration is the time since the previous typed word, so waiting for a bubble
        // counts against speed.
        stage.recentTimes.add(idleMs);

        // Example: stage 0 of word mode pays 20 per unit, so a 5-unit word adds 100.
        score += stage.pointsPerUnit*unitCount;
        long recentSpeed = stage.recentSpeed(stage.wordWindow);
        // Word mode keeps the best recent speed after 5 words. Otherwise peakSpeed is the average
        // over the whole game once 20 units are typed.
        if (wordMode) {
            if (stage.wordCount >= 5) {
                peakSpeed = Math.max(peakSpeed, recentSpeed);
            }
        } else {
            if (typedChars >= 20) {
                // Example: 40 units over 30000 ms of play gives 40*60000/30000 = 80.
                peakSpeed = typedChars * 60L * 1000 / elapsedMs;
            }
        }

        idleMs = 0;

        // Only words from the current stage advance it, and only after more than wordWindow of
        // them: the 5th in jamo mode, the 7th in word mode.
        if (b.stageIndex == stageIndex && stage.wordCount > stage.wordWindow &&
                (stage.minSpeed < 0 || stage.minSpeed < recentSpeed)) {
            if (stageIndex < stages.length-1) {
                ++stageIndex;
            } else {
                listener.onAllStagesCleared();
                // Posting lets the current callback finish before stop() clears running and the
                // queue.
                tickHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                });
            }
        }
        // The vibration call runs off the calling thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                vibrator.vibrate(100);
                return null;
            }
        }.execute();
        // Clears the field for the next word; this re-enters the watcher with empty text.
        input.setText("");
    }


    private void tick(long deltaMs) {
        elapsedMs += deltaMs;
        idleMs += deltaMs;
        Stage stage = stages[stageIndex];
        // Example: fallSpeed 0.04 with a 10 ms delta moves each bubble 0.0004, about 25 s to
        // cross.
        float speed = stage.fallSpeed * deltaMs / 1000f;
        boolean hasTopMostBubble = false;
        boolean anyBubbleInField = false;
        Bubble topMostBubble = null;

        Set<String> bubblesToRemove = new HashSet<String>();
        for(Bubble b : bubbles.values()) {
            b.posY += speed;
            // Any bubble still above the top means one is waiting, so no spawn happens;
            // topMostBubble keeps whichever such bubble the loop met last.
            if (b.posY < 0) {
                hasTopMostBubble = true;
                topMostBubble = b;
            }
            if (b.posY >= 0) {
                anyBubbleInField = true;
            }
            // Misses are collected and removed after the loop, so the map is not modified while
            // its values are iterated.
            if (b.posY > 1.0) {
                --lives;
                bubblesToRemove.add(b.text);
            }
        }
        for(String s : bubblesToRemove) {
            listener.onBubbleRemoved(bubbles.get(s));
            bubbles.remove(s);

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    vibrator.vibrate(new long[]{0, 75, 70, 150}, -1);
                    return null;
                }
            }.execute();
        }

        // The spawn posY ranges over (-0.2, -0.1], so a new bubble waits briefly above the field
        // before entering.
        if (!hasTopMostBubble) {
            Bubble b = new Bubble();
            topMostBubble = b;
            b.posX = random.nextFloat()*0.8f;
            b.posY = -0.1f + random.nextFloat()*-0.1f;
            b.text = stage.nextWord(bubbles);
            b.stageIndex = stageIndex;
            listener.onBubbleAdded(b);
            bubbles.put(b.text, b);
        }
        // With nothing in the field, the waiting bubble jumps to the top edge; topMostBubble is
        // non-null here because one was found or just spawned.
        if (!anyBubbleInField) {
            topMostBubble.posY = 0;
        }
        // stop() is posted, so it runs after handleMessage has queued the next tick and then
        // removes that message; lives can drop by several in one tick.
        if (lives < 1) {
            listener.onGameOver();
            tickHandler.post(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            });
        }
        listener.onUpdate();
    }
    /**
     * Uses US grouping, e.g. 1234567 becomes 1,234,567.
     */
    public static String formatNumber(long n) {
        return NumberFormat.getNumberInstance(Locale.US).format(n);
    }

    public String getScoreText() {
        return formatNumber(score);
    }

    /**
     * Restores the initial state but does not start ticking; start() does that. The game starts
     * with 9 lives.
     */
    public void reset() {
        bubbles.clear();
        lives = 9;
        score = 0;
        stageIndex = 0;
        elapsedMs = 0;
        idleMs = 0;
        typedChars = 0;
        peakSpeed = 0;
        for (Stage stage : stages) {
            stage.recentTimes.clear();
            stage.recentUnits.clear();
            stage.wordCount = 0;
        }
        // running turns true here, before any tick is scheduled.
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Keeps all game state; only the pending tick is dropped.
     */
    public void pause() {
        tickHandler.removeMessages(100);
    }

    public void start() {
        // Removing first keeps a repeated start() from running two loops; resetting lastTickMs
        // keeps paused time out of the first delta.
        tickHandler.removeMessages(100);
        lastTickMs = System.currentTimeMillis();
        tickHandler.sendEmptyMessageDelayed(100, 10);
    }

    public void stop() {
        running = false;
        // Null removes every message and posted Runnable, including a queued stop and cursor
        // moves.
        tickHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only peakSpeed decides the rank; score is not read. The thresholds step by 100 up to 600,
     * then 800; e.g. 250 gives the third label.
     */
    static public String getRankName(long score, long peakSpeed) {
        if (peakSpeed < 100) return "입문";
        if (peakSpeed < 200) return "초보";
        if (peakSpeed < 300) return "중수";
        if (peakSpeed < 400) return "고수";
        if (peakSpeed < 500) return "초고수";
        if (peakSpeed < 600) return "지존";
        if (peakSpeed < 800) return "신";
        return "해커";
    }

}
