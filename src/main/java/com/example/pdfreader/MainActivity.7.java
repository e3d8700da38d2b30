package com.example.pdfreader;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.barteksc.pdfviewer.PDFView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This activity owns two engines set to the same locale, voice and speech rate. ttsSpeak provides
 * the voice list, and ttsSave gets the same settings.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, HomeFragmentListener, WebBrowserFragmentListener, ExoPlayerUtils.PlaybackStateChangeListener {
    private Uri chosenDirectoryUri;
    private boolean isAIVoice = false; // Default to false (use built-in voices)
    private boolean isKokoro = false; // Default to false (use built-in voices)
    private ImageButton buttonLang;
    private Dialog languageDialog;
    private RelativeLayout buttonLayout;
    private TextToSpeech ttsSpeak;
    private TextToSpeech ttsSave;
    private PDFView pdfView;
    private CustomWebViewActionModeCallback webViewActionModeCallback;
    /**
     * This map is cleared and refilled each time the language list is built. It holds only the
     * circles of the rows currently shown.
     */
    final Map<Locale, View> selectionCircleMap = new HashMap<>();
    private Locale currentLocale = Locale.ENGLISH; // Default locale
    private boolean isTextExtractionComplete = false; // Set to true when text extraction is done
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Map<Locale, Integer> localeVoiceCountMap;
    private List<Locale> sortedLocales;

    /**
     * This returns false only when the folder is missing and mkdirs fails. In that case
     * chosenDirectoryUri keeps its previous value.
     */
    private boolean setDefaultDirectory() {
        Log.i("MainActivity", "Setting default directory.");
        File defaultDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "VoicePal/Saved Audio Files");

        if (!defaultDir.exists()) {
            boolean created = defaultDir.mkdirs(); // Attempt to create if it doesn't exist
            Log.i("MainActivity", "Default directory does not exist. Attempting to create: " + defaultDir.getAbsolutePath());

            if (!created) {
                Log.e("MainActivity", "Failed to create default directory: " + defaultDir.getAbsolutePath());
                return false;
            } else {
                Log.i("MainActivity", "Default directory created successfully: " + defaultDir.getAbsolutePath());
            }
        } else {
            Log.i("MainActivity", "Default directory already exists: " + defaultDir.getAbsolutePath());
        }

        chosenDirectoryUri = Uri.fromFile(defaultDir);
        Log.i("MainActivity", "Default directory URI set successfully: " + chosenDirectoryUri);
        return true;
    }

    private void updateLanguageFlag(String countryCode) {
        // A null or empty code falls back to the saved locale's country. Drawable names are lower
        // case, so "US" is looked up as "us". getIdentifier returns 0 when no such drawable
        // exists, and that shows the default icon.
        if (countryCode == null || countryCode.isEmpty()) {
            Log.d("MainActivity", "No country code provided, using saved locale.");
            Locale savedLocale = getSavedLocale();
            if (savedLocale == null) {
                buttonLang.setImageResource(R.drawable.language);
                Log.d("MainActivity", "No saved locale found. Using default flag.");
                return; // Exit early if no saved locale
            }
            countryCode = savedLocale.getCountry().toLowerCase();
        }

        // Get the resource ID for the country's flag
        int flagResId = getResources().getIdentifier(countryCode, "drawable", getPackageName());

        // Update the flag or set a default image if no match is found
        if (flagResId != 0) {
            buttonLang.setImageResource(flagResId);
            Log.d("MainActivity", "Updated flag to country: " + countryCode);
        } else {
            buttonLang.setImageResource(R.drawable.language); // Default language image
            Log.d("MainActivity", "No flag found for country code: " + countryCode + ", using default image.");
        }
    }

    private void showLanguageDialog() {
        // Retrieve the saved playback speed
        float savedPlaybackSpeed = getSavedPlaybackSpeed();
        // This is a one-element array so the anonymous listener below can change it. A plain local
        // would have to be effectively final.
        float[] modifiedPlaybackSpeed = new float[]{savedPlaybackSpeed};

        // Inflate the custom layout for the dialog
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_language_selection, null);
        languageDialog = new Dialog(this);
        languageDialog.setContentView(dialogView);
        languageDialog.setCancelable(true);

        // Set the background to transparent and adjust layout parameters
        languageDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(languageDialog.getWindow().getAttributes());
        params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9); // 90% of screen width

        params.gravity = Gravity.END; // Align to the right
        params.dimAmount = 0.0f; // Remove dimming effect
        languageDialog.getWindow().setAttributes(params);

        SeekBar seekBar = dialogView.findViewById(R.id.seekBarPlaybackSpeed);
        TextView textViewPlaybackSpeed = dialogView.findViewById(R.id.textViewPlaybackSpeed);

        // Progress is the speed times ten, so 1.5x becomes 15. The cast truncates, so a saved
        // 1.25x shows as 12 and is read back as 1.2x.
        seekBar.setProgress((int) (savedPlaybackSpeed * 10));
        textViewPlaybackSpeed.setText("Playback Speed: " + savedPlaybackSpeed + "x");

        // The listener is attached after the initial setProgress, so showing the dialog does not
        // save the speed again. From here on, every change is written at once.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Speed is progress / 10, so progress 7 gives 0.7x and progress 0 gives 0.0x.
                float speed = progress / 10.0f; // Calculate playback speed
                textViewPlaybackSpeed.setText("Playback Speed: " + speed + "x");

                // Save the playback speed setting
                savePlaybackSpeedSetting(speed);
                modifiedPlaybackSpeed[0] = speed;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Save the playback speed setting
                Log.d("MainActivity", "User stopped adjusting the playback speed. Final speed: " + seekBar.getProgress() / 10.0f + "x");
                savePlaybackSpeedSetting(seekBar.getProgress() / 10.0f);
                // Stop any pending updates or tasks to avoid repeated adjustments
                handler.removeCallbacksAndMessages(null);
            }
        });

        ImageButton cancelButton = dialogView.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(v -> {
            languageDialog.dismiss();
        });

        // Get references to the loading dialog and the LinearLayout for language selection
        LinearLayout customLoadingDialog = dialogView.findViewById(R.id.custom_loading_dialog_dark);
        LinearLayout languageSelectionLayout = dialogView.findViewById(R.id.languageSelectionLayout);

        // Show the loading dialog and hide the language selection layout
        customLoadingDialog.setVisibility(View.VISIBLE);
        languageSelectionLayout.setVisibility(View.GONE);

        languageDialog.show();

        // Defer the heavy task so the dialog can show first
        Handler handler = new Handler();
        // The loading row stays visible until this runs. The work is posted so the dialog can draw
        // first, but it still runs on the main thread. This local handler hides the field of the
        // same name.
        handler.post(() -> {
            // These locals hide the fields with the same names, so the fields are not filled here.
            // An empty map, for example when getVoices() returns null, leaves the list with no
            // rows.
            Map<Locale, Integer> localeVoiceCountMap = getLocaleVoiceCountMap();
            List<Locale> sortedLocales = sortLocales(localeVoiceCountMap);

            // After finishing the task, update the UI
            customLoadingDialog.setVisibility(View.GONE);
            languageSelectionLayout.setVisibility(View.VISIBLE);

            // Populate the language selection dialog with the sorted locales
            populateLanguageRows(languageSelectionLayout, sortedLocales, localeVoiceCountMap);
        });
    }

    /**
     * Names are compared with getDisplayLanguage(), which is in the device's display language. The
     * priority names match only when that output is in English. Locales with the same language
     * compare equal. Collections.sort is stable, so they keep the HashMap's iteration order.
     */
    private List<Locale> sortLocales(Map<Locale, Integer> localeVoiceCountMap) {
        List<Locale> sortedLocales = new ArrayList<>(localeVoiceCountMap.keySet());
        List<String> priorityLanguages = Arrays.asList("English", "Spanish", "Portuguese", "German", "French", "Japanese", "Chinese", "Russian");

        Collections.sort(sortedLocales, (locale1, locale2) -> {
            String lang1 = locale1.getDisplayLanguage();
            String lang2 = locale2.getDisplayLanguage();
            int priority1 = priorityLanguages.indexOf(lang1);
            int priority2 = priorityLanguages.indexOf(lang2);

            if (priority1 != -1 && priority2 != -1) {
                return Integer.compare(priority1, priority2); // Both are priority languages
            } else if (priority1 != -1) {
                return -1; // lang1 is a priority language, lang2 is not
            } else if (priority2 != -1) {
                return 1; // lang2 is a priority language, lang1 is not
            } else {
                return lang1.compareTo(lang2); // Neither is a priority language, compare alphabetically
            }
        });

        return sortedLocales;
    }

    private void populateLanguageRows(LinearLayout languageSelectionLayout, List<Locale> sortedLocales, Map<Locale, Integer> localeVoiceCountMap) {
        selectionCircleMap.clear(); // Clear the map before repopulating

        for (Locale locale : sortedLocales) {
            // Inflate the row layout for each locale
            View rowView = getLayoutInflater().inflate(R.layout.language_row, null);

            // Set the flag image
            ImageView flagImageView = rowView.findViewById(R.id.language_flag);
            // Dynamically retrieve the resource ID based on the country code
            String countryCode = locale.getCountry().toLowerCase();
            int flagResId = getResources().getIdentifier(countryCode, "drawable", getPackageName());
            if (flagResId != 0) {
                flagImageView.setImageResource(flagResId);
            }

            // Set the language name and region
            TextView languageName = rowView.findViewById(R.id.language_name);
            TextView languageRegion = rowView.findViewById(R.id.language_region);
            String displayLanguage = locale.getDisplayLanguage();
            String displayCountry = locale.getDisplayCountry();
            languageName.setText(displayLanguage);
            languageRegion.setText("(" + displayCountry + ")");

            // Set the visibility of the selection circle based on the selected locale
            View selectionCircle = rowView.findViewById(R.id.selection_circle);
            // The saved locale is read again for every row. The preference is compared with
            // equals, so "en_US" only fills the circle of that exact locale.
            Locale savedLocale = getSavedLocale();
            if (locale.equals(savedLocale)) {
                selectionCircle.setBackgroundResource(R.drawable.circle_filled); // Filled circle for selected locale
            } else {
                selectionCircle.setBackgroundResource(R.drawable.circle_background); // Empty circle for non-selected locales
            }

            // Set the click listener
            rowView.setOnClickListener(v -> {
                // Update the current locale and save it
                currentLocale = locale;
                // Choosing a built-in locale turns off the AI voice flag. The stored Kokoro flag
                // is written back unchanged.
                saveSelectedLocale(locale);
                isAIVoice = false;
                saveAiVoiceFlag(false, isKokoro);

                // Update the UI to reflect the selected locale
                for (View circle : selectionCircleMap.values()) {
                    // Every known circle is emptied before this row's circle is filled, so only
                    // one stays filled. This relies on selectionCircleMap holding the rows of the
                    // current dialog.
                    circle.setBackgroundResource(R.drawable.circle_background); // Reset all circles to empty
                }
                selectionCircle.setBackgroundResource(R.drawable.circle_filled); // Set the selected circle to filled

                // Start the VoiceSelectionActivity
                Intent intent = new Intent(MainActivity.this, VoiceSelectionActivity.class);
                // The extra uses the same toString() format as the saved "selectedLocale" value.
                intent.putExtra("selectedLocale", locale.toString());
                startActivity(intent);

                if (languageDialog != null) {
                    languageDialog.dismiss();
                }
            });

            // Add the row to the layout
            languageSelectionLayout.addView(rowView);

            // Store the selection circle in the map
            selectionCircleMap.put(locale, selectionCircle);
        }
    }

    /**
     * Both flags go to "tts_settings". The playback speed lives in "app_settings", so clearing one
     * file does not reset the other.
     */
    private void saveAiVoiceFlag(boolean isAIVoice, boolean isKokoro) {
        SharedPreferences sharedPreferences = getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isAIVoice", isAIVoice);
        editor.putBoolean("isKokoro", isKokoro);
        editor.apply();
        Log.d("MainActivity", "AI Voice flag saved: " + isAIVoice);
        Log.d("MainActivity", "Kokoro flag saved: " + isKokoro);
    }

    private boolean getAiVoiceFlag() {
        SharedPreferences sharedPreferences = getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        // This getter also overwrites the field, so calling it changes the activity's state.
        isAIVoice = sharedPreferences.getBoolean("isAIVoice", false); // Default to false if not set
        Log.d("MainActivity", "Retrieved AI Voice flag: " + isAIVoice);
        return isAIVoice;
    }

    private boolean getKokoroFlag() {
        SharedPreferences sharedPreferences = getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        // This getter also overwrites the isKokoro field.
        isKokoro = sharedPreferences.getBoolean("isKokoro", false); // Default to false if not set
        Log.d("MainActivity", "Retrieved Kokoro flag: " + isKokoro);
        return isKokoro;
    }

    private String getSavedCountryCode() {
        SharedPreferences sharedPreferences = getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        return sharedPreferences.getString("selected_country_code", null); // Return null if not found
    }

    private Map<Locale, Integer> getLocaleVoiceCountMap() {
        // Get available voices from the speaking TTS engine
        Set<Voice> voices = ttsSpeak.getVoices();
        Map<Locale, Integer> uniqueLocales = new HashMap<>();

        if (voices != null) {
            for (Voice voice : voices) {
                // Skip network voices and other filtered-out voices
                if (!voice.getName().toLowerCase().contains("network") &&
                        !voice.getName().toLowerCase().contains("language") &&
                        !voice.getName().toLowerCase().contains("en-us-x-sfg-local")) {

                    Locale locale = voice.getLocale();
                    // Each locale counts only the voices that passed the name filter above. The
                    // filter is case-insensitive because names are lower-cased first.
                    uniqueLocales.put(locale, uniqueLocales.getOrDefault(locale, 0) + 1); // Increment voice count
                }
            }
        } else {
            Log.w("MainActivity", "No available voices found in TTS engine.");
        }
        return uniqueLocales;
    }

    private void savePlaybackSpeedSetting(float speed) {
        SharedPreferences sharedPreferences = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putFloat("playback_speed", speed)
                .apply();
        Log.d("MainActivity", "Playback speed setting saved: " + speed);
    }

    private Locale getSavedLocale() {
        SharedPreferences sharedPreferences = getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        String localeString = sharedPreferences.getString("selectedLocale", null);
        // The locale is stored with underscores, but forLanguageTag expects hyphens, so "en_US" is
        // read as "en-US".
        if (localeString != null) {
            // Convert the saved string back to a Locale object
            return Locale.forLanguageTag(localeString.replace('_', '-'));
        }
        return null;
    }

    /**
     * A null locale only removes the stored key. It does not touch the engines or the flag.
     * Otherwise the locale is stored as toString(), for example "en_US", and both engines are
     * switched. The flag refresh at the end reads the preference back. This works because apply()
     * updates the in-memory value straight away, so the put must stay before that call.
     */
    private void saveSelectedLocale(Locale locale) {
        SharedPreferences sharedPreferences = getSharedPreferences("tts_settings", Context.MODE_PRIVATE);

        if (locale == null) {
            // Clear the language preference
            sharedPreferences.edit().remove("selectedLocale").apply();
            Log.i("MainActivity", "Cleared selected locale.");
            return; // Exit early as no locale needs to be saved or applied
        }

        // Save the new locale
        sharedPreferences.edit().putString("selectedLocale", locale.toString()).apply();

        // Update TTS engines with the new language
        int resultSpeak = ttsSpeak.setLanguage(locale);
        int resultSave = ttsSave.setLanguage(locale);

        // A failed language switch is only logged. The new locale stays saved in preferences
        // anyway.
        if (resultSpeak == TextToSpeech.LANG_MISSING_DATA || resultSpeak == TextToSpeech.LANG_NOT_SUPPORTED ||
                resultSave == TextToSpeech.LANG_MISSING_DATA || resultSave == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.e("MainActivity", "Selected language not supported: " + locale.getDisplayName());
        } else {
            Log.i("MainActivity", "TTS language updated to " + locale.getDisplayName());
        }

        // Update the flag icon
        updateLanguageFlag(null); // Pass null to use the saved country
    }

    private void updateTTSVoice(Locale locale, String voiceName) {
        // Find the voice by name
        for (Voice voice : ttsSpeak.getVoices()) {
            // The voice is looked up in ttsSpeak's list and the same object goes to both engines.
            // The speech rate below is applied again even when no name matched.
            if (voice.getName().equals(voiceName)) {
                ttsSpeak.setVoice(voice);
                ttsSave.setVoice(voice);
                Log.i("MainActivity", "TTS voice updated to: " + voice.getName());
                break;
            }
        }

        if (ttsSpeak != null) {
            ttsSpeak.setSpeechRate(getSavedPlaybackSpeed());
        }
        if (ttsSave != null) {
            ttsSave.setSpeechRate(getSavedPlaybackSpeed());
        }
    }

    /**
     * This polls on the main thread every 500 ms and gives up once 10 s have passed, which is
     * about 20 retries. Both engines must accept the locale. A locale that neither engine supports
     * keeps retrying until the timeout.
     */
    private void checkAndApplyLocaleWhenReady() {
        Handler handler = new Handler(Looper.getMainLooper());
        final long startTime = System.currentTimeMillis(); // Timestamp when the check starts

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Retrieve the saved locale
                Locale savedLocale = getSavedLocale();

                if (savedLocale == null) {
                    // Fallback to default locale if none is saved
                    savedLocale = Locale.getDefault();
                    Log.w("MainActivity", "No saved locale found. Using default locale: " + savedLocale.getDisplayName());
                }

                // Set the language for TTS engines
                int resultSpeak = ttsSpeak.setLanguage(savedLocale);
                int resultSave = ttsSave.setLanguage(savedLocale);

                if (resultSpeak != TextToSpeech.LANG_MISSING_DATA && resultSpeak != TextToSpeech.LANG_NOT_SUPPORTED &&
                        resultSave != TextToSpeech.LANG_MISSING_DATA && resultSave != TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.i("MainActivity", "TTS language applied: " + savedLocale.getDisplayName());
                } else if (System.currentTimeMillis() - startTime < 10000) { // Keep checking for up to 10 seconds
                    // Retry if TTS is not ready yet
                    handler.postDelayed(this, 500);
                } else {
                    Log.w("MainActivity", "Failed to apply locale within the timeout period.");
                }
            }
        });
    }

    /**
     * The same 500 ms, 10 s polling is used here. The saved voice is applied only once the
     * speaking engine reports a non-empty voice set.
     */
    private void checkAndApplyVoiceWhenReady(Locale locale) {
        Handler handler = new Handler(Looper.getMainLooper());
        final long startTime = System.currentTimeMillis(); // Timestamp when the check starts

        handler.post(new Runnable() {
            @Override
            public void run() {
                Set<Voice> availableVoices = ttsSpeak.getVoices();

                if (availableVoices != null && !availableVoices.isEmpty()) {
                    applySavedVoiceToTTS(locale); // Apply the saved voice
                } else if (System.currentTimeMillis() - startTime < 10000) { // Keep checking for up to 10 seconds
                    handler.postDelayed(this, 500); // Retry after 500ms
                } else {
                    Log.w("MainActivity", "Voices not loaded within the timeout period.");
                }
            }
        });
    }

    /**
     * Voices are saved per locale under the key locale.toString(), in the same "tts_settings" file
     * as the other settings. The polling caller only reaches here after getVoices() was non-empty.
     */
    private void applySavedVoiceToTTS(Locale locale) {
        if (locale == null) {
            Log.e("MainActivity", "Locale is null. Cannot apply voice.");
            return;
        }

        // Retrieve saved voice for the locale
        SharedPreferences ttsPreferences = getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        String localeKey = locale.toString();
        Voice fallbackVoice = null;
        String savedVoiceName = ttsPreferences.getString(localeKey, null);

        Set<Voice> voices = ttsSpeak.getVoices();

        // Apply the saved voice if available
        if (savedVoiceName != null) {
            for (Voice voice : voices) {
                if (voice.getName().equals(savedVoiceName)) {
                    ttsSpeak.setVoice(voice);
                    ttsSave.setVoice(voice);
                    Log.i("MainActivity", "TTS voice applied: " + voice.getName() + " for locale " + locale.getDisplayName());
                    return;
                }
            }
            Log.w("MainActivity", "Saved voice not found in available voices for locale: " + locale.getDisplayName());
        } else {
            Log.w("MainActivity", "No saved voice found for locale: " + locale.getDisplayName());
        }

        // Fallback: Apply any available voice matching the locale
        for (Voice voice : voices) {
            // The locale must match exactly, so "en_US" does not match "en_GB". Sets have no set
            // order, so which matching voice is picked is not fixed.
            if (voice.getLocale().equals(locale)) {
                fallbackVoice = voice;
                break;
            }
        }

        if (fallbackVoice != null) {
            ttsSpeak.setVoice(fallbackVoice);
            ttsSave.setVoice(fallbackVoice);
            Log.i("MainActivity", "Default TTS voice applied: " + fallbackVoice.getName() + " for locale " + locale.getDisplayName());
        } else {
            Log.e("MainActivity", "No suitable default voice found for locale: " + locale.getDisplayName());
        }
    }

    /**
     * Both engines are built with this activity as their listener, so this runs once for each
     * engine on every reinitialisation.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Log.i("MainActivity", "AI voice is not selected");
            Log.d("MainActivity", "onInit: currentLocale: " + currentLocale);
        } else {
            Log.e("MainActivity", "TTS Initialization failed.");
        }
    }

    // Method to reinitialize the TTS engines
    public void reinitializeTTS() {
        // Shut down existing TTS engines if they are not null
        if (ttsSpeak != null) {
            // Each old engine is shut down before it is replaced, so its binding to the engine
            // service is released first.
            ttsSpeak.shutdown();
        }
        if (ttsSave != null) {
            ttsSave.shutdown();
        }

        // Initialize new TTS engines
        ttsSpeak = new TextToSpeech(this, this, "com.google.android.tts");
        // Both engines bind to the engine with this package name. A Voice taken from ttsSpeak is
        // later set on ttsSave as well.
        ttsSave = new TextToSpeech(this, this, "com.google.android.tts");

        // Set playback speed
        if (ttsSpeak != null) {
            ttsSpeak.setSpeechRate(getSavedPlaybackSpeed());
        }
        if (ttsSave != null) {
            ttsSave.setSpeechRate(getSavedPlaybackSpeed());
        }

        Log.i("MainActivity", "TTS engines reinitialized.");
    }

    @Override
    public void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // A wildcard type is needed when the actual filter is given through EXTRA_MIME_TYPES.
        intent.setType("*/*");  // MIME type for all files

        String[] mimeTypes = {
                "application/pdf",
                "application/msword",                         // .doc
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .docx
                "application/vnd.ms-excel",                   // .xls
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",       // .xlsx
                "application/rtf",                            // .rtf
                "text/plain",                                 // .txt
                "application/epub+zip",                       // .epub
                "application/x-mobipocket-ebook"              // .mobi
        };

        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);  // Pass the MIME types
        intent.addCategory(Intent.CATEGORY_OPENABLE);  // Ensure that it's a file that can be opened

        // The picked document comes back to onActivityResult with request code 1.
        startActivityForResult(intent, 1);
    }

    @Override
    public void openLibrary() {
        startActivity(new Intent(MainActivity.this, LibraryActivity.class));
    }

    /**
     * The instanceof check also covers the case where there is no fragment in the container.
     */
    public boolean isWebBrowserFragmentVisible() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        // Check if the fragment is a WebBrowserFragment instance and is visible
        if (fragment instanceof WebBrowserFragment && fragment.isVisible()) {
            WebBrowserFragment webBrowserFragment = (WebBrowserFragment) fragment;
            return true;
        }
        return false;
    }

    @Override
    public void openWebBrowser() {
        SharedPreferences settings = getSharedPreferences("TutorialPrefs", MODE_PRIVATE);
        if (settings.getBoolean("", true)) {
            showTutorial(settings, "webbrowser");
        }
        Log.d("MainActivity", "openWebBrowser() called."); // Log the call
        String lastUrl = WebBrowserFragment.getLastUrl();  // Retrieve the last URL

        // Open the WebBrowserFragment with the last saved URL
        openWebBrowserWithUrl(lastUrl);

        if (pdfView != null) {
            pdfView.setVisibility(View.GONE);
        }
        buttonLayout.setVisibility(View.VISIBLE);
        isTextExtractionComplete = true;
        // openWebBrowserWithUrl already posts this same call, so opening the browser shows the
        // progress bar twice, 500 ms apart.
        handler.postDelayed(this::showPlaybackProgressBar, 500);
    }

    private void openWebBrowserWithUrl(String url) {
        Log.d("MainActivity", "openWebBrowserWithUrl() called with URL: " + url); // Log the URL

        // Make the button layout visible
        buttonLayout.setVisibility(View.VISIBLE);

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment existingFragment = fragmentManager.findFragmentByTag("WebBrowserFragment");
        Bundle args = new Bundle();
        args.putString("url", url); // Pass the URL

        if (existingFragment != null) {
            Log.d("MainActivity", "WebBrowserFragment already exists. Bringing it to the foreground.");
            existingFragment.setArguments(args); // Update the existing fragment with the new URL
            // A reused fragment is not added to the back stack. Only a newly created one is, so
            // Back behaves differently in the two paths.
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, existingFragment, "WebBrowserFragment")
                    .commit();
        } else {
            Log.d("MainActivity", "WebBrowserFragment does not exist. Creating a new instance.");
            WebBrowserFragment webBrowserFragment = new WebBrowserFragment();
            webBrowserFragment.setArguments(args); // Set the URL via Bundle
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, webBrowserFragment, "WebBrowserFragment")
                    .addToBackStack("WebBrowserFragment") // Allow back navigation
                    .commit();
        }
        Log.d("MainActivity", "WebBrowserFragment transaction committed."); // Log transaction commit status
        isTextExtractionComplete = true;
        handler.postDelayed(this::showPlaybackProgressBar, 500);
    }

    private void logBackStackAndFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Log the back stack entries
        Log.d("MainActivity", "Back stack entry count: " + fragmentManager.getBackStackEntryCount());
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
            Log.d("MainActivity", "Back stack entry at index " + i + ": Name = " + entry.getName());
        }

        // Log the active fragments
        List<Fragment> fragments = fragmentManager.getFragments();
        Log.d("MainActivity", "Active fragments count: " + fragments.size());
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                Log.d("MainActivity", "Active fragment: " + fragment.getClass().getSimpleName() +
                        ", Tag = " + fragment.getTag() +
                        ", IsVisible = " + fragment.isVisible());
            }
        }
    }

    // Required method from WebBrowserFragmentListener to initialize the WebView
    @Override
    public void onWebViewInitialized(WebView webView) {
        // The callback is rebuilt each time a WebView is reported, so it always wraps the latest
        // one.
        webViewActionModeCallback = new CustomWebViewActionModeCallback(webView, this, this);
    }
}
