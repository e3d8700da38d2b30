package com.example.pdfreader;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.k2fsa.sherpa.onnx.Main;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ReadingModeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, CustomActionModeCallback.OnCustomActionModeListener {


    private TextToSpeech ttsSpeak, ttsSave;
    // Text of each page
    private List<String> pagesText = new ArrayList<>();
    private int currentPage = 0;
    // Container holding the page text views
    private LinearLayout textContainer;
    private List<Sentence> currentPageSentences = new ArrayList<>();
    private int currentSentenceIndex = -1;
    private Handler handler = new Handler();
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private Deque<String> audioQueue = new LinkedList<>();
    private List<String> playedAudioList = new ArrayList<>();

    private PopupWindow popupWindow;

    private Runnable playNextChunkRunnable;
    private ImageButton buttonLang;
    private Dialog languageDialog;
    private boolean isAIVoice = false;


    final Map<Locale, View> selectionCircleMap = new HashMap<>();

    private boolean isTextExtractionComplete = false;

    private Main mainInstance;
    private volatile boolean isStopping = false;

    private Locale currentLocale = Locale.ENGLISH;


    /**
     * Steps playback back through its history. The pending chunk runnable is cancelled first so it
     * cannot fire while the queue is being rebuilt. Nothing happens when playedAudioList is empty.
     */
    private void skipBackward() {
        Log.d("ReadingModeActivity", "skipBackward called");

        if (playNextChunkRunnable != null) {
            handler.removeCallbacks(playNextChunkRunnable);
            playNextChunkRunnable = null;
        }

        if (!playedAudioList.isEmpty()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            // Remove the last played chunk from playedAudioList and place it at the front of audioQueue
            String lastPlayedChunk = playedAudioList.remove(playedAudioList.size() - 1);
            // This is pushed first so that the second-to-last chunk, added to the front next,
            // plays before it. The queue then reads [second-to-last, last, rest...].
            audioQueue.addFirst(lastPlayedChunk); // Replay the last chunk

            // Check if there is a second-to-last chunk and replay it
            if (!playedAudioList.isEmpty()) {
                String secondToLastChunk = playedAudioList.remove(playedAudioList.size() - 1);
                audioQueue.addFirst(secondToLastChunk); // Add the second-to-last chunk to the front of the queue
            } else {
                // If no more chunks in playedAudioList, attempt to move to the previous condensed sentence
                currentSentenceIndex = Math.max(currentSentenceIndex - 2, 0);

                if (currentSentenceIndex < 0 && currentPage > 0) {
                    currentPage--; // Go back to the previous page
                    displayPage(currentPage);
                    currentPageSentences = extractSentences(Collections.singletonList(pagesText.get(currentPage)));
                    currentSentenceIndex = currentPageSentences.size() - 1; // Move to the last sentence on the previous page
                }
            }

            // Resumes from the head of audioQueue, so the chunks put back above are played first.
            playNextChunk();
        }
    }
    
    private void showLanguageDialog() {
        // Retrieve the last stored playback speed
        float savedPlaybackSpeed = getSavedPlaybackSpeed();
        // A one-element array lets the anonymous listener write the speed, because captured locals
        // must be effectively final.
        float[] modifiedPlaybackSpeed = new float[]{savedPlaybackSpeed};  // Array to hold speed value

        View view = getLayoutInflater().inflate(R.layout.dialog_language_selection, null);
        languageDialog = new Dialog(this);
        languageDialog.setContentView(view);
        languageDialog.setCancelable(true);

        languageDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        // Set dialog width to 90% of the screen width
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(languageDialog.getWindow().getAttributes());
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        lp.gravity = Gravity.END; // Set gravity to the right

        lp.dimAmount = 0.0f; // Adjust this value (0.0f to 1.0f) for desired darkness
        languageDialog.getWindow().setAttributes(lp);

        SeekBar seekBarPlaybackSpeed = view.findViewById(R.id.seekBarPlaybackSpeed);
        TextView textViewPlaybackSpeed = view.findViewById(R.id.textViewPlaybackSpeed);

        // The seek bar holds tenths of a unit, so 1.5x is progress 15. The int cast truncates:
        // 1.25x becomes 12, shown as 1.2x.
        seekBarPlaybackSpeed.setProgress((int) (savedPlaybackSpeed * 10)); // Set seekbar to match saved speed
        textViewPlaybackSpeed.setText("Playback Speed: " + savedPlaybackSpeed + "x"); // Display saved speed

        seekBarPlaybackSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 15 gives 1.5x. Progress 0 gives 0.0x.
                float speed = progress / 10.0f;
                textViewPlaybackSpeed.setText("Playback Speed: " + speed + "x");

                // Saved on every change, not only when the thumb is released.
                savePlaybackSpeedSetting(speed);

                modifiedPlaybackSpeed[0] = speed;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Auto-save the updated playback speed after user stops adjusting the slider
                Log.d("ReadingModeActivity", "User stopped adjusting the playback speed. Final speed: " + (seekBar.getProgress() / 10.0f) + "x");
                savePlaybackSpeedSetting(seekBar.getProgress() / 10.0f);

                // This is the activity's handler field, not the local Handler declared further
                // down. It drops every pending callback and message on it, including a scheduled
                // chunk runnable.
                handler.removeCallbacksAndMessages(null);
            }
        });

        ImageButton closeButton = view.findViewById(R.id.buttonCancel);
        closeButton.setOnClickListener(v -> languageDialog.dismiss());

        LinearLayout loadingLayout = view.findViewById(R.id.custom_loading_dialog_dark);
        LinearLayout languageSelectionLayout = view.findViewById(R.id.languageSelectionLayout);

        loadingLayout.setVisibility(View.VISIBLE); // Show loading initially
        languageSelectionLayout.setVisibility(View.GONE); // Hide content layout

        languageDialog.show();

        // Check if text extraction is done before populating the dialog
        Handler handler = new Handler();
        // Polls on a local Handler every 200 ms until text extraction is complete, with no retry
        // limit. Because this handler is separate from the field, the slider's
        // removeCallbacksAndMessages does not cancel it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isTextExtractionComplete) {
                    Map<Locale, Integer> localeVoiceCountMap = getLocaleVoiceCountMap();
                    List<Locale> sortedLocales = sortLocales(localeVoiceCountMap);

                    // Hide loading and show content layout
                    loadingLayout.setVisibility(View.GONE);
                    languageSelectionLayout.setVisibility(View.VISIBLE);

                    // Populate the dialog
                    populateLanguageRows(languageSelectionLayout, sortedLocales, localeVoiceCountMap);
                } else {
                    // this is the runnable itself, so the same check is posted again.
                    handler.postDelayed(this, 200); // Retry after 200ms
                }
            }
        });

        // Stop playback while selecting
        stopSpeaking();
        // The flag is volatile, so other threads see it set before the engine is released.
        isStopping = true;
        mainInstance.stopAndReleaseTts();
    }

    // Sort locales with preferred languages first, the rest alphabetically
    private List<Locale> sortLocales(Map<Locale, Integer> localeVoiceCountMap) {
        List<Locale> availableLocales = new ArrayList<>(localeVoiceCountMap.keySet());

        final List<String> priorityOrder = Arrays.asList(
                "English", "Spanish", "Portuguese", "German",
                "French", "Japanese", "Chinese", "Russian"
        );

        Collections.sort(availableLocales, (l1, l2) -> {
            String lang1 = l1.getDisplayLanguage();
            String lang2 = l2.getDisplayLanguage();
            int index1 = priorityOrder.indexOf(lang1);
            int index2 = priorityOrder.indexOf(lang2);

            // Both are preferred, so they keep their order in priorityOrder.
            if (index1 != -1 && index2 != -1) return Integer.compare(index1, index2);
            if (index1 != -1) return -1;
            if (index2 != -1) return 1;
            // Locales sharing a language, such as en_US and en_GB, compare equal. The sort is
            // stable, so they keep the key order of the HashMap.
            return lang1.compareTo(lang2); // Default alphabetical order
        });

        return availableLocales;
    }
    private void populateLanguageRows(LinearLayout languageSelectionLayout, List<Locale> list, Map<Locale, Integer> localeVoiceCountMap) {

        // Cleared so that clicks on the new rows only reset circles belonging to this dialog.
        selectionCircleMap.clear();

        for (Locale locale : list) {
            View row = getLayoutInflater().inflate(R.layout.language_row, null);

            ImageView imageView = row.findViewById(R.id.language_flag);
            TextView textView = row.findViewById(R.id.language_name);
            TextView regionView = row.findViewById(R.id.language_region);
            View selectionCircle = row.findViewById(R.id.selection_circle);

            String country = locale.getCountry().toLowerCase();
            // The flag drawable is named after the lowercase country code, so US looks up "us".
            // getIdentifier returns 0 when no drawable exists, and the layout's default image then
            // stays.
            int flagResId = getResources().getIdentifier(country, "drawable", getPackageName());

            if (flagResId != 0) {
                imageView.setImageResource(flagResId);
            }

            // Extract Language and Region Separately
            String languageName = locale.getDisplayLanguage(); // Example: "English"
            String regionName = locale.getDisplayCountry();    // Example: "United States"

            textView.setText(languageName);
            regionView.setText("(" + regionName + ")"); // Display region in parentheses

            // Update selection circle
            if (locale.equals(getSavedLocale())) {
                selectionCircle.setBackgroundResource(R.drawable.circle_filled);
            } else {
                selectionCircle.setBackgroundResource(R.drawable.circle_background);
            }

            // Set click listener
            row.setOnClickListener(v -> {
                // Update current locale immediately
                currentLocale = locale;

                // Save the selected locale to shared preferences
                saveSelectedLocale(locale);
                // Picking a system locale turns AI voice off and stores the Kokoro flag as false
                // as well.
                isAIVoice = false; // Reset for non-AI voice
                saveAiVoiceFlag(false, false);

                // Update the selection circle for the clicked row
                for (View circle : selectionCircleMap.values()) {
                    circle.setBackgroundResource(R.drawable.circle_background);
                }
                selectionCircle.setBackgroundResource(R.drawable.circle_filled);

                // Navigate to VoiceSelectionActivity with the selected locale
                Intent voiceSelectionIntent = new Intent(ReadingModeActivity.this, VoiceSelectionActivity.class);
                // Passed in toString form, for example "en_US".
                voiceSelectionIntent.putExtra("selectedLocale", locale.toString());
                startActivity(voiceSelectionIntent);

                // Dismiss the dialog
                languageDialog.dismiss();
            });

            languageSelectionLayout.addView(row);
            selectionCircleMap.put(locale, selectionCircle);
        }
    }

    // Map to track the number of voices for each locale
    private Map<Locale, Integer> getLocaleVoiceCountMap() {

        Set<Voice> voices = ttsSpeak.getVoices();
        Map<Locale, Integer> localeVoiceCountMap = new HashMap<>();

        if (voices != null) {
            for (Voice voice : voices) {
                // Voices whose name contains "network" or "language", compared case-insensitively,
                // are not counted. A locale that only has such voices gets no row.
                if (!voice.getName().toLowerCase().contains("network") &&
                        !voice.getName().toLowerCase().contains("language")) {
                    Locale locale = voice.getLocale();
                    // Counts voices per locale, starting at 1 for the first one seen.
                    localeVoiceCountMap.put(locale, localeVoiceCountMap.getOrDefault(locale, 0) + 1);
                }
            }
        } else {
            Log.w("ReadingModeActivity", "No available voices found in TTS engine.");
        }

        return localeVoiceCountMap;
    }

    /**
     * Both flags go in a single edit, so they are applied together. They live in the same
     * "tts_settings" file as the locale and sid.
     */
    private void saveAiVoiceFlag(boolean isAIVoice, boolean isKokoro) {
        SharedPreferences prefs = getSharedPreferences("tts_settings", MODE_PRIVATE);
        prefs.edit()
                .putBoolean("isAIVoice", isAIVoice)
                .putBoolean("isKokoro", isKokoro)
                .apply();
        Log.d("MainActivity", "AI Voice flag saved: " + isAIVoice);
        Log.d("MainActivity", "Kokoro flag saved: " + isKokoro);
    }

    private void savePlaybackSpeedSetting(float speed) {
        SharedPreferences sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        sharedPreferences.edit().putFloat("playback_speed", speed).apply();
        Log.d("ReadingModeActivity", "Playback speed setting saved: " + speed);
    }

    /**
     * Returns null when no locale is stored. The underscore-to-hyphen swap turns "en_US" into the
     * tag "en-US".
     */
    private Locale getSavedLocale() {
        SharedPreferences sharedPreferences = getSharedPreferences("tts_settings", MODE_PRIVATE);
        String localeTag = sharedPreferences.getString("selectedLocale", null);
        // Convert the localeTag from xx_XX to xx-XX before parsing
        return localeTag != null ? Locale.forLanguageTag(localeTag.replace('_', '-')) : null;
    }

    private int getSelectedSid() {
        SharedPreferences prefs = getSharedPreferences("tts_settings", MODE_PRIVATE);
        return prefs.getInt("selectedSid", 0); // Default to 0
    }

    /**
     * langCode is a drawable name. Null or empty falls back to the saved locale's country. The
     * button image is left unchanged when nothing matches or nothing is saved.
     */
    private void updateLanguageFlag(String langCode) {
        if (langCode == null || langCode.isEmpty()) {
            Log.d("ReadingModeActivity", "No country code provided, using saved locale.");
            Locale savedLocale = getSavedLocale();

            if (savedLocale == null) {
                Log.d("ReadingModeActivity", "No saved locale found. Using default flag.");
                return; // Exit if no locale is available
            }
            langCode = savedLocale.getCountry().toLowerCase();
        }

        int drawableId = getResources().getIdentifier(langCode, "drawable", getPackageName());
        if (drawableId != 0) {
            buttonLang.setImageResource(drawableId);
            Log.d("ReadingModeActivity", "Updated flag to country: " + langCode);
            Log.d("ReadingModeActivity", "Drawable ID retrieved: " + drawableId);
        } else {
            Log.d("ReadingModeActivity", "No flag found for country code: " + langCode + ", using default image.");
        }
    }

    /**
     * Null only removes the stored locale and leaves both engines as they are. An unsupported
     * language is only logged, and the locale stays saved either way.
     */
    private void saveSelectedLocale(Locale locale) {
        Log.d("ReadingModeActivity", "saveSelectedLocale called.");

        SharedPreferences sharedPreferences = getSharedPreferences("tts_settings", MODE_PRIVATE);

        // Handle case where locale is null (reset selection)
        if (locale == null) {
            sharedPreferences.edit().remove("selectedLocale").apply();
            Log.d("ReadingModeActivity", "Cleared selected locale.");
            return;
        }

        // Save the selected locale
        sharedPreferences.edit().putString("selectedLocale", locale.toString()).apply();

        // Validate and update TTS language
        int result = ttsSpeak.setLanguage(locale);
        // Both engines get the same language, so speaking and saving stay in step.
        int result2 = ttsSave.setLanguage(locale);

        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED ||
                result2 == TextToSpeech.LANG_MISSING_DATA || result2 == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.d("ReadingModeActivity", "Selected language not supported: " + locale.getDisplayName());
        } else {
            Log.d("ReadingModeActivity", "TTS language updated to " + locale.getDisplayName());
        }

        // Set AI Voice flag to the initial state
        isAIVoice = false;

        // Update the flag image
        updateLanguageFlag(null);
    }

    // Popup for font size adjustments
    private void showTextSizePopup() {
        View popupView = getLayoutInflater().inflate(R.layout.popup_text_size, null);

        // Initialize the popup window
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // Initialize the buttons
        ImageButton buttonIncrease = popupView.findViewById(R.id.button_increase_text_size);
        ImageButton buttonDecrease = popupView.findViewById(R.id.button_decrease_text_size);

        // Set click listeners for the buttons
        buttonIncrease.setOnClickListener(v -> adjustTextSize(true));
        buttonDecrease.setOnClickListener(v -> adjustTextSize(false));

        // Set a transparent background for the popup
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Enable dismissal when touching outside
        popupWindow.setOutsideTouchable(true);

        // Show the popup window below the buttonTextSize
        popupWindow.showAsDropDown(findViewById(R.id.buttonTextSize), 0, 0, Gravity.START);
        popupWindow.setFocusable(false);
    }


    /**
     * Each tap moves 2 sp from the stored size, so the default 19 becomes 21 or 17. No bound is
     * applied.
     */
    private void adjustTextSize(boolean isIncrease) {
        float currentSize = getTextSizePreference();
        float newSize = isIncrease ? currentSize + 2 : currentSize - 2;

        applyTextSizeToAllPages(newSize);
        saveTextSizePreference(newSize);
    }

    private void applyTextSizeToAllPages(float textSize) {
        // Only direct TextView children are resized.
        for (int i = 0; i < textContainer.getChildCount(); i++) {
            View child = textContainer.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
        }
    }

    private void saveTextSizePreference(float textSize) {
        SharedPreferences sharedPreferences = getSharedPreferences("ReadingModePrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat("textSize", textSize);
        editor.apply();
    }

    private float getTextSizePreference() {
        SharedPreferences sharedPreferences = getSharedPreferences("ReadingModePrefs", MODE_PRIVATE);
        return sharedPreferences.getFloat("textSize", 19); // Default text size
    }

    /**
     * Works as a toggle: a call while the popup is showing only dismisses it.
     */
    private void showJumpToPageDialog(View anchorView) {

        // If the popup is already showing, dismiss it
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null; // Clear reference to avoid null issues
            return;
        }

        // Inflate the custom layout
        View view = getLayoutInflater().inflate(R.layout.dialog_jump_to_page, null);

        SeekBar seekBarPageSelector = view.findViewById(R.id.seekBarPageSelector);
        EditText editTextPageNumber = view.findViewById(R.id.editTextPageNumber);
        Button buttonGo = view.findViewById(R.id.buttonGo);
        ImageButton closeButton = view.findViewById(R.id.closeButton);

        // Set up the SeekBar range and default value
        seekBarPageSelector.setMax(pagesText.size() - 1);
        // Set before the listener is attached, so this initial progress does not trigger
        // displayPage. The seek bar is zero-based while the text field is one-based.
        seekBarPageSelector.setProgress(currentPage);
        editTextPageNumber.setText(String.valueOf(currentPage + 1));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;   // Screen width
        int screenHeight = displayMetrics.heightPixels; // Screen height

        // Create the PopupWindow
        popupWindow = new PopupWindow(
                view,
                screenWidth,
                WindowManager.LayoutParams.WRAP_CONTENT,
                true
        );
        popupWindow.setOutsideTouchable(false); // Disable outside touch dismissal
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // Set transparent background

        // Disable touch-modal behavior
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popupWindow.setTouchModal(false);
        } else {
            // Use reflection on APIs where setTouchModal is not public
            try {
                // On older APIs the method is reached by reflection. Any failure is printed and
                // ignored, and the popup keeps its default modality.
                Method method = PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
                method.setAccessible(true);
                method.invoke(popupWindow, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Get saved position or default position
        int[] originalPosition = getSavedDialogPosition(); // [x, y]

        // Flag to track if the dialog is adjusted for the keyboard
        final boolean[] isAdjustedForKeyboard = {false};

        // Show the dialog at the saved or default position
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, originalPosition[0], originalPosition[1]);

        // Allow dragging
        view.setOnTouchListener(new View.OnTouchListener() {
            // The finger's offset from the popup origin, kept so the popup does not jump under the
            // finger.
            private int initialX, initialY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = (int) event.getRawX() - originalPosition[0];
                        initialY = (int) event.getRawY() - originalPosition[1];
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Popup at (100,400) and touch at (150,420) give an offset of (50,20).
                        // Moving the finger to (300,500) places the popup at (250,480).
                        int newX = (int) event.getRawX() - initialX;
                        int newY = (int) event.getRawY() - initialY;
                        popupWindow.update(newX, newY, -1, -1);

                        // Save the new position and update original position
                        saveDialogPosition(newX, newY);
                        originalPosition[0] = newX;
                        originalPosition[1] = newY;
                        return true;
                }
                return false;
            }
        });

        // Detect keyboard visibility
        View rootView = anchorView.getRootView();
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Check if keyboard is visible
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                // Any gap between the screen height and the visible frame's bottom counts as a
                // visible keyboard.
                int keyboardHeight = screenHeight - rect.bottom;

                if (keyboardHeight > 0) {
                    // Keyboard is visible
                    if (!isAdjustedForKeyboard[0]) {
                        // Adjust the Y position if necessary
                        int newY = originalPosition[1];
                        // On a 2000 px tall screen the popup is lifted to y = 900.
                        int minimumY = (int) (screenHeight * 0.45); // Threshold at 45% of the screen height
                        // The popup is only moved up when it sits below the threshold.
                        // originalPosition is not changed, so hiding the keyboard restores it.
                        if (newY > minimumY) {
                            newY = minimumY; // Align the dialog near the top
                            popupWindow.update(originalPosition[0], newY, -1, -1);
                            isAdjustedForKeyboard[0] = true; // Mark as adjusted
                            Log.d("Popup", "Keyboard is visible. Adjusting position to 60% of screen height.");
                        }
                    }
                } else {
                    // Keyboard is hidden
                    if (isAdjustedForKeyboard[0]) {
                        // Restore the original position
                        popupWindow.update(originalPosition[0], originalPosition[1], -1, -1);
                        isAdjustedForKeyboard[0] = false; // Reset flag
                        Log.d("Popup", "Keyboard is hidden. Restoring original position.");
                    }
                }
            }
        });



        // SeekBar listener
        seekBarPageSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is the zero-based page index. Each step while dragging redisplays the
                // page at once.
                currentPage = progress;
                displayPage(currentPage);
                editTextPageNumber.setText(String.valueOf(currentPage + 1));
                updateToolbarTitle();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        buttonGo.setOnClickListener(v -> {
            int newPage;
            try {
                // The input is one-based, so "5" becomes index 4. Non-numeric input becomes -1 and
                // fails the range check.
                newPage = Integer.parseInt(editTextPageNumber.getText().toString()) - 1;
            } catch (NumberFormatException e) {
                newPage = -1;
            }
            if (newPage >= 0 && newPage < pagesText.size()) {
                currentPage = newPage;
                displayPage(newPage);
                updateToolbarTitle();
            } else {
                Toast.makeText(this, "Invalid page number", Toast.LENGTH_SHORT).show();
            }
        });

        // Only dismisses the popup; the field is not cleared. The next call then sees isShowing()
        // false and builds a new popup.
        closeButton.setOnClickListener(v -> {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        });

        editTextPageNumber.setOnFocusChangeListener((v, hasFocus) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (hasFocus) {
                // The keyboard is forced open on focus and hidden when focus is lost.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                imm.hideSoftInputFromWindow(editTextPageNumber.getWindowToken(), 0);
            }
        });
    }

    private void saveDialogPosition(int x, int y) {
        SharedPreferences prefs = getSharedPreferences("DialogPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("dialog_pos_x", x);
        editor.putInt("dialog_pos_y", y);
        editor.apply();
    }

    /**
     * Defaults to (0,0), the top-left corner, until a drag has saved a position.
     */
    private int[] getSavedDialogPosition() {
        SharedPreferences prefs = getSharedPreferences("DialogPrefs", MODE_PRIVATE);
        int x = prefs.getInt("dialog_pos_x", 0);
        int y = prefs.getInt("dialog_pos_y", 0);
        return new int[]{x, y};
    }
}
