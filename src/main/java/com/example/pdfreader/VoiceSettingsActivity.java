/*
 * Lists the languages for which the text-to-speech engine offers voices, and opens a voice picker
 * for the one tapped. onCreate binds a TextToSpeech instance to one engine package, and its
 * asynchronous onInit callback fills the list only on success, because the voice set is read from
 * that engine. Voices are grouped under a "language (country)" label with a count. A map from
 * label to Locale lets the click handler pass the chosen locale to VoiceSelectionActivity as a
 * string, and onDestroy stops and shuts the engine down.
 */
package com.example.pdfreader;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VoiceSettingsActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    private static final String TAG = "VoiceSettingsActivity";
    private ListView listViewLanguages;
    private TextToSpeech tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_settings);

        listViewLanguages = findViewById(R.id.listViewLanguages);
        // The third argument picks the engine by package name; onInit runs later, so voices must
        // not be queried here.
        tts = new TextToSpeech(this, this, "com.google.android.tts");
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Log.d(TAG, "TextToSpeech engine initialized successfully.");
            populateLanguagesWithVoices();
        } else {
            Log.e(TAG, "Failed to initialize TextToSpeech engine.");
            Toast.makeText(this, "TTS Initialization failed", Toast.LENGTH_SHORT).show();
        }
    }

    private void populateLanguagesWithVoices() {
        Set<Voice> voices = tts.getVoices();
        Map<String, Integer> languageVoiceCount = new HashMap<>();
        Map<String, Locale> languageLocaleMap = new HashMap<>();
        List<String> languagesWithVoices = new ArrayList<>();

        if (voices != null) {
            for (Voice voice : voices) {
                // Names are lowercased before matching, so a voice whose name contains "network"
                // or "language" in any letter case is left out of the count.
                if (!voice.getName().toLowerCase().contains("network") && !voice.getName().toLowerCase().contains("language")) {
                    Locale locale = voice.getLocale();
                    // Labels use the device's display locale, e.g. "English (United States)".
                    // Voices of different locales that render the same label fall into one entry,
                    // and the map keeps the locale of the last such voice.
                    String languageKey = locale.getDisplayLanguage() + " (" + locale.getDisplayCountry() + ")";
                    languageVoiceCount.put(languageKey, languageVoiceCount.getOrDefault(languageKey, 0) + 1);
                    languageLocaleMap.put(languageKey, locale);
                    Log.d(TAG, "Locale with voice: " + locale.toString() + ", Voice: " + voice.getName());
                }
            }

            // Prepare list of available languages with proper voice availability format
            List<String> languageLabels = new ArrayList<>(languageVoiceCount.keySet());
            Collections.sort(languageLabels);  // Sort language labels alphabetically

            for (String label : languageLabels) {
                languagesWithVoices.add(label + " - " + languageVoiceCount.get(label) + " Voices available");
            }
        }

        // Reached with an empty list both when getVoices returns null and when every voice is
        // filtered out; the adapter is still set below, so the list simply shows empty.
        if (languagesWithVoices.isEmpty()) {
            Log.w(TAG, "No languages with available voices found.");
            Toast.makeText(this, "No languages with available voices found.", Toast.LENGTH_SHORT).show();
        }

        // Adapter to display language names and voice availability with alignment
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, languagesWithVoices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);

                // Split the item into language name and voice availability text
                String[] parts = getItem(position).split(" - ");
                // Splitting on " - " undoes the suffix added when the list was built, so parts[1]
                // is e.g. "3 Voices available".
                String languageName = parts[0];
                String voiceAvailability = parts[1];

                // Create a SpannableString to align voice availability text to the right
                SpannableString spannable = new SpannableString(languageName + "\n" + voiceAvailability);
                // The span starts one past the newline, so only the second line is right-aligned;
                // for "English (India)", of length 15, it runs from index 16 to the end.
                spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), languageName.length() + 1, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tv.setText(spannable);
                return view;
            }
        };

        listViewLanguages.setAdapter(languageAdapter);

        listViewLanguages.setOnItemClickListener((parent, view, position, id) -> {
            // Recovers the label with the same split and maps it back to its Locale; the extra
            // carries Locale.toString(), e.g. "en_US".
            String selectedLanguageKey = languagesWithVoices.get(position).split(" - ")[0];
            Locale selectedLocale = languageLocaleMap.get(selectedLanguageKey);
            Log.d(TAG, "Selected locale: " + selectedLanguageKey);
            Intent intent = new Intent(VoiceSettingsActivity.this, VoiceSelectionActivity.class);
            intent.putExtra("selectedLocale", selectedLocale.toString());
            startActivity(intent);
        });
    }

    @Override
    protected void onDestroy() {
        // stop cuts off any speech in progress before shutdown releases the engine binding.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }
}
