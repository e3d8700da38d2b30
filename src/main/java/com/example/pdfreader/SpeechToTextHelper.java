/*
 * Wraps the platform speech recognizer so that callers get one text string or one error per
 * listening session. The constructor builds the recognizer and a reusable request intent from the
 * "app_settings" preferences, reading the speech language and the silence timeout that the
 * settings seekbar stores under "speech_finalization_time". Partial results collect in a shared
 * buffer, and the final-results and error callbacks decide whether that buffer or an error reaches
 * the listener. Callers construct the helper, call startListening for each session, and call
 * destroy when finished.
 */
package com.example.pdfreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechToTextHelper {
    private static final String TAG = "SpeechToTextHelper";
    private SpeechRecognizer speechRecognizer;
    private Intent speechRecognizerIntent;
    private SpeechToTextListener listener;
    /**
     * Shared by the partial, final and error callbacks; pieces are joined with "." and the buffer
     * is emptied only at the end of onResults.
     */
    private StringBuilder recognizedText = new StringBuilder(); // To store accumulated speech results

    /**
     * Within onResults and onError, exactly one of these two methods is called, with the buffer's
     * text taking priority over reporting an error.
     */
    public interface SpeechToTextListener {
        void onSpeechResults(String recognizedText);
        void onSpeechError();
    }

    /**
     * The listener is stored before initialization because the recognition callbacks registered
     * there call it.
     */
    public SpeechToTextHelper(Context context, SpeechToTextListener listener) {
        this.listener = listener;
        initializeSpeechRecognizer(context);
    }

    private void initializeSpeechRecognizer(Context context) {
        Log.d(TAG, "Initializing Speech Recognizer");

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // Get the selected language from SharedPreferences
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Falls back to the device locale's tag, such as "en-US", when no language was saved, then
        // parses it back into a Locale for logging and for the intent.
        String selectedLanguageCode = preferences.getString("selected_stt_language", Locale.getDefault().toLanguageTag());
        Locale selectedLanguage = Locale.forLanguageTag(selectedLanguageCode);

        // Get the finalization time from SharedPreferences
        int finalizationTime = preferences.getInt("speech_finalization_time", 2600); // Default: 2600ms

        // Log the selected language and finalization time
        Log.d(TAG, "Selected language: " + selectedLanguageCode);
        Log.d(TAG, "Locale created from language tag: " + selectedLanguage.getDisplayName());
        Log.d(TAG, "Finalization timeout: " + finalizationTime + " ms");

        // Set the selected language for speech recognition (as a language tag)
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, selectedLanguage.toLanguageTag());

        // Set the speech input complete silence length to the selected finalization time
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, finalizationTime);
        // Both silence limits get the same value, so the recognizer waits that long in either
        // case; the settings seekbar keeps it between 500 and 19500 ms, with 2600 ms as the shared
        // default.
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, finalizationTime);

        // Only onError, onResults and onPartialResults touch the buffer or the listener; the other
        // callbacks just log.
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                Log.d(TAG, "Ready for speech");
            }

            @Override
            public void onBeginningOfSpeech() {
                Log.d(TAG, "Speech beginning");
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                Log.d(TAG, "RMS changed: " + rmsdB);
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                Log.d(TAG, "Buffer received");
            }

            @Override
            public void onEndOfSpeech() {
                Log.d(TAG, "Speech ended");
            }

            @Override
            public void onError(int error) {
                // The raw platform error code is logged, not translated.
                Log.e(TAG, "Speech error: " + error);

                // If we have accumulated speech, use that instead of failing
                if (recognizedText.length() > 0) {
                    Log.d(TAG, "Using accumulated partial results due to error");
                    listener.onSpeechResults(recognizedText.toString());
                } else {
                    listener.onSpeechError();
                }
            }

            @Override
            public void onResults(Bundle results) {
                Log.d(TAG, "Speech results received");
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    // The alternatives are ranked, best first, so only the first is taken. It is
                    // added after any partial text already in the buffer, joined with ".".
                    if (recognizedText.length() > 0) {
                        recognizedText.append(".");
                    }
                    recognizedText.append(matches.get(0));
                    Log.d(TAG, "Recognized text: " + recognizedText.toString());
                    listener.onSpeechResults(recognizedText.toString());
                } else {
                    Log.d(TAG, "No speech results; using accumulated partial results");
                    // With no final match, whatever partial text was collected still counts as the
                    // result; an empty buffer becomes an error.
                    if (recognizedText.length() > 0) {
                        listener.onSpeechResults(recognizedText.toString());
                    } else {
                        listener.onSpeechError();
                    }
                }

                // Reset the accumulated text after final results
                recognizedText.setLength(0);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                Log.d(TAG, "Partial results received");
                ArrayList<String> partialMatches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (partialMatches != null && !partialMatches.isEmpty()) {
                    // Every alternative in the bundle is appended, not just the first, so a buffer
                    // holding "hello" followed by a partial list ["hello world"] becomes
                    // "hello.hello world".
                    for (String match : partialMatches) {
                        if (recognizedText.length() > 0) {
                            recognizedText.append(".");
                        }
                        recognizedText.append(match);
                    }
                    Log.d(TAG, "Partial recognized text: " + recognizedText.toString());
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
                Log.d(TAG, "Event occurred: " + eventType);
            }
        });
    }

    public void startListening() {
        Log.d(TAG, "Starting to listen");
        // The intent built in the constructor is reused, so language or timeout changes made in
        // settings only apply to a newly created helper.
        speechRecognizer.startListening(speechRecognizerIntent);
    }

    public void destroy() {
        // Releases the recognizer; the null check covers a recognizer that was never created.
        if (speechRecognizer != null) {
            Log.d(TAG, "Destroying Speech Recognizer");
            speechRecognizer.destroy();
        }
    }
}
