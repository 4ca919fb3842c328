package com.galreVan.galreVanKeyboard_dinki;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

/**
 * Runs the speech recognizer and broadcasts its best result to SoftKeyboard's speech receiver,
 * which commits the text at the next input start.
 */
public class VoiceRecognition extends Activity {
    private static final int SPEECH_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            startActivityForResult(intent, SPEECH_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SPEECH_REQUEST && resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                // The receiver is registered as not exported, so the broadcast stays in this package.
                Intent speech = new Intent("com.galreVan.galreVanKeyboard_dinki_black.intent.action.SPEECH");
                speech.setPackage(getPackageName());
                speech.putExtra("SPEECH_RESULTS", results.get(0));
                sendBroadcast(speech);
            }
        }
        finish();
    }
}
