package com.example.pdfreader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ReadingModeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, CustomActionModeCallback.OnCustomActionModeListener {
    private List<Sentence> sentences = new ArrayList<>();
    private List<Sentence> currentPageSentences = new ArrayList<>();

    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private Dialog menuDialog;

    /**
     * When false, <original> blocks are left out of both the displayed text and the spoken
     * sentences.
     */
    private boolean showDocumentText =false;

    private ImageButton buttonShowDocumentText;

    private TextToSpeech ttsSpeak;
    private TextToSpeech ttsSave;
    private Toolbar toolbarReadingMode;

    private CustomScrollView scrollView;
    private LinearLayout textContainer;
    private TextView textView;

    private RelativeLayout buttonLayout;
    private boolean isAIVoice = false;
    private boolean isKokoro = false;
    private AudioFocusRequest focusRequest;

    private void showTutorial(SharedPreferences sharedPreferences) {
        // The flag is cleared only after the last image is dismissed, so leaving midway shows the
        // tutorial again next time.
        boolean isFirstLaunch = sharedPreferences.getBoolean("isFirstLaunchReadingMode", true);
        if (!isFirstLaunch) {
            return; // Do not show tutorial if not first launch
        }

        View tutorialView = getLayoutInflater().inflate(R.layout.tutorial_layout, null);
        ViewGroup rootView = findViewById(android.R.id.content);
        rootView.addView(tutorialView);

        ImageView tutorialImageView = tutorialView.findViewById(R.id.imageViewTutorial);
        Button okButton = tutorialView.findViewById(R.id.buttonOk);

        int[] tutorialImages = {
                R.drawable.readingmode_tutorial_0,
                R.drawable.readingmode_tutorial_1
        };

        // A one-element array lets the click lambda change the index, since captured locals must
        // be effectively final.
        final int[] currentIndex = {0};
        tutorialImageView.setImageResource(tutorialImages[currentIndex[0]]);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(okButton, View.SCALE_X, 1.0f, 1.1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(okButton, View.SCALE_Y, 1.0f, 1.1f);
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleX.setRepeatMode(ObjectAnimator.REVERSE);
        scaleY.setRepeatMode(ObjectAnimator.REVERSE);
        scaleX.setDuration(1000);
        scaleY.setDuration(1000);
        scaleX.start();
        scaleY.start();

        okButton.setOnClickListener(v -> {
            currentIndex[0]++;
            if (currentIndex[0] < tutorialImages.length) {
                tutorialImageView.setImageResource(tutorialImages[currentIndex[0]]);
            } else {
                sharedPreferences.edit().putBoolean("isFirstLaunchReadingMode", false).apply();
                rootView.removeView(tutorialView);
            }
        });
    }

    private void initializeTTS() {
        // Both instances are bound to the Google engine package and report to this activity's
        // onInit. Each must finish initialising before setLanguage or getVoices return usable
        // results.
        ttsSpeak = new TextToSpeech(this, this, "com.google.android.tts");
        ttsSave = new TextToSpeech(this, this, "com.google.android.tts");
    }

    @Override
    public void onCustomActionModeCallbackCalled() {
        stopSpeaking();  // Stop TTS when the callback is called
    }
    

    private void hideOriginalButtonLayout() {
        final RelativeLayout originalButtonLayout = findViewById(R.id.buttonLayout);
        final View toolbarReadingMode = findViewById(R.id.toolbarReadingMode);

        // Get the current heights of the views
        final int buttonHeight = originalButtonLayout.getHeight();
        final int toolbarHeight = toolbarReadingMode.getHeight();

        // Use default heights if the current height is 0
        final int buttonLayoutDefaultHeight = buttonHeight == 0 ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics()) : buttonHeight; // Default height in dp
        final int toolbarDefaultHeight = toolbarHeight == 0 ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()) : toolbarHeight; // Default height in dp

        // Animator for button layout height
        ValueAnimator animatorButton = ValueAnimator.ofInt(buttonLayoutDefaultHeight, 0);
        animatorButton.addUpdateListener(valueAnimator -> {
            int height = (int) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = originalButtonLayout.getLayoutParams();
            layoutParams.height = height;
            originalButtonLayout.setLayoutParams(layoutParams);
        });

        // Animator for toolbar height
        ValueAnimator animatorToolbar = ValueAnimator.ofInt(toolbarDefaultHeight, 0);
        animatorToolbar.addUpdateListener(valueAnimator -> {
            int height = (int) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = toolbarReadingMode.getLayoutParams();
            layoutParams.height = height;
            toolbarReadingMode.setLayoutParams(layoutParams);
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorButton, animatorToolbar);
        animatorSet.setDuration(300);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                originalButtonLayout.setVisibility(View.GONE);
                toolbarReadingMode.setVisibility(View.GONE);
                showHiddenButtonLayout();
            }
        });
        animatorSet.start();
    }

    private void showOriginalButtonLayout() {
        final RelativeLayout originalButtonLayout = findViewById(R.id.buttonLayout);
        final View toolbarReadingMode = findViewById(R.id.toolbarReadingMode);

        // Make the views visible and set their height to 0 immediately
        originalButtonLayout.setVisibility(View.VISIBLE);
        toolbarReadingMode.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams buttonLayoutParams = originalButtonLayout.getLayoutParams();
        buttonLayoutParams.height = 0;
        originalButtonLayout.setLayoutParams(buttonLayoutParams);

        ViewGroup.LayoutParams toolbarLayoutParams = toolbarReadingMode.getLayoutParams();
        toolbarLayoutParams.height = 0;
        toolbarReadingMode.setLayoutParams(toolbarLayoutParams);

        // Always grows to the fixed 110dp and 40dp, not to heights measured before hiding.
        final int buttonLayoutTargetHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        final int toolbarTargetHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

        // Animator for button layout height
        ValueAnimator animatorButton = ValueAnimator.ofInt(0, buttonLayoutTargetHeight);
        animatorButton.addUpdateListener(valueAnimator -> {
            int height = (int) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = originalButtonLayout.getLayoutParams();
            layoutParams.height = height;
            originalButtonLayout.setLayoutParams(layoutParams);
        });

        // Animator for toolbar height
        ValueAnimator animatorToolbar = ValueAnimator.ofInt(0, toolbarTargetHeight);
        animatorToolbar.addUpdateListener(valueAnimator -> {
            int height = (int) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = toolbarReadingMode.getLayoutParams();
            layoutParams.height = height;
            toolbarReadingMode.setLayoutParams(layoutParams);
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorButton, animatorToolbar);
        animatorSet.setDuration(300);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Set the final heights explicitly
                ViewGroup.LayoutParams buttonLayoutParamsFinal = originalButtonLayout.getLayoutParams();
                buttonLayoutParamsFinal.height = buttonLayoutTargetHeight;
                originalButtonLayout.setLayoutParams(buttonLayoutParamsFinal);

                ViewGroup.LayoutParams toolbarLayoutParamsFinal = toolbarReadingMode.getLayoutParams();
                toolbarLayoutParamsFinal.height = toolbarTargetHeight;
                toolbarReadingMode.setLayoutParams(toolbarLayoutParamsFinal);

                View hiddenButtonLayout = findViewById(R.id.hidden_button_layout);
                hiddenButtonLayout.setVisibility(View.GONE);
            }
        });
        animatorSet.start();
    }

    private void showHiddenButtonLayout() {
        View hiddenButtonLayout = findViewById(R.id.hidden_button_layout);
        hiddenButtonLayout.setVisibility(View.VISIBLE);
        // ViewPropertyAnimator starts on the next frame without an explicit start().
        hiddenButtonLayout.animate()
            .translationY(0)
            .setDuration(300);
    }

    private void adjustScrollViewHeight(ScrollView scrollView, boolean expand) {
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        if (expand) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT; // Expand to full height
        } else {
            params.height = 0;
        }
        scrollView.setLayoutParams(params);
    }

    private void showMenuDialog() {
        // Create a new Dialog
        menuDialog = new Dialog(this, R.style.RoundedDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_menu, null);
        menuDialog.setContentView(dialogView);
    
        // Set the background to transparent
        menuDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    
        // Apply the custom animation
        menuDialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnimation;
    
        // Set the position and size of the dialog
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(menuDialog.getWindow().getAttributes());
        // E.g. 1080px screen width gives a 648px dialog.
        layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.6); // 60% of the screen width
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.y = convertDpToPx(20); // Small vertical offset in pixels
    
        menuDialog.getWindow().setAttributes(layoutParams);
    
        // Dim the background behind the dialog
        layoutParams.dimAmount = 0.35f;
        menuDialog.getWindow().setAttributes(layoutParams);

        Button buttonLibrary = dialogView.findViewById(R.id.buttonLibrary);
        buttonLibrary.setOnClickListener(v -> {
            Intent intent = new Intent(ReadingModeActivity.this, LibraryActivity.class);
            startActivity(intent);
        });

        Button buttonSaveAudio = dialogView.findViewById(R.id.buttonSaveAudio);
        buttonSaveAudio.setOnClickListener(v -> {
            showSaveAudioDialog();
        });

        Button buttonFenixBrowser = dialogView.findViewById(R.id.buttonFenixBrowser);
        buttonFenixBrowser.setOnClickListener(v -> {
            stopSpeaking(); // Stop TTS before opening web browser
            openWebBrowser();
        });

        Button buttonSettings = dialogView.findViewById(R.id.buttonSettings);
        buttonSettings.setOnClickListener(v -> {
            Intent intent = new Intent(ReadingModeActivity.this, SettingsActivity.class);
            startActivity(intent);
        });

        Button buttonCreatePdf = dialogView.findViewById(R.id.buttonCreatePdf);
        buttonCreatePdf.setOnClickListener(v -> {
            showOcrInitialDialog();
        });

        // Show the dialog
        menuDialog.show();
    }

    private int convertDpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Truncates toward zero, e.g. 20dp at density 2.625 is 52.5, giving 52px.
        return (int) (dp * density);
    }

    private void showOcrInitialDialog() {
        Dialog ocrInitialDialog = new Dialog(this);
        ocrInitialDialog.setContentView(R.layout.activity_ocr_initial);

        Button buttonStart = ocrInitialDialog.findViewById(R.id.buttonStart);
        Button buttonCancel = ocrInitialDialog.findViewById(R.id.buttonCancel);

        buttonCancel.setOnClickListener(v -> ocrInitialDialog.dismiss());

        ocrInitialDialog.show();
    }

    private void requestAudioFocusAndSpeak(Runnable speakAction) {
        // With delayed gain accepted, the request may return AUDIOFOCUS_REQUEST_DELAYED.
        // speakAction is then not run here, and the later gain reaches afChangeListener instead.
        // AudioFocusRequest needs API 26.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(afChangeListener)
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .build();
        int focusRequestResult = audioManager.requestAudioFocus(focusRequest);
        if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            speakAction.run();
        }
    }

    private void updateTTSSentences() {
        // Requires displayNotesText to have set notesTextContent first; a null value would fail at
        // replaceAll.
        String combinedText = notesTextContent;

        if (!showDocumentText) {
            // Remove the original text from the notes content
            combinedText = combinedText.replaceAll("<original>[\\s\\S]*?</original>", "");
            Log.d("ReadingModeActivity", "Original text removed for TTS.");
        }

        List<String> textToRead = new ArrayList<>();
        textToRead.add(combinedText);

        sentences = extractSentences(textToRead);
        // Both lists come from the same single string, so they hold the same sentences.
        currentPageSentences = extractSentences(Collections.singletonList(textToRead.get(0)));

        Log.d("ReadingModeActivity", "TTS sentences updated. Total sentences: " + sentences.size());
    }

    private String notesTextContent;

    private CustomActionModeCallback actionModeCallback;

    private void displayNotesText(String notesText) {
        Log.d("ReadingModeActivity", "Displaying notes text");
        buttonShowDocumentText = findViewById(R.id.buttonShowDocumentText);
        buttonShowDocumentText.setVisibility(View.VISIBLE);
        // Trimmed once here, so later processing never sees leading or trailing blank lines.
        notesTextContent = notesText.trim();
        Log.d("ReadingModeActivity", "Combined text content: " + notesTextContent);

        // Prepare TTS text, removing original text if showDocumentText is false
        String ttsText = notesTextContent;
        
        if (!showDocumentText) {
            ttsText = notesTextContent.replaceAll("<original>[\\s\\S]*?</original>", "");
            Log.d("ReadingModeActivity", "Original text removed for TTS.");
        }

        // This rebuilds the TextView at the fixed 21sp default. The saved size and typeface are
        // applied after it, so they must stay below this call or they would be overwritten.
        updateNotesTextView();

        List<String> textToRead = new ArrayList<>();
        textToRead.add(ttsText);

        sentences = extractSentences(textToRead);
        currentPageSentences = extractSentences(Collections.singletonList(textToRead.get(0)));
        float savedTextSize = getTextSizePreference();
        
        applyTextSizeToAllPages(savedTextSize); // Apply saved text size to all pages
        Typeface savedTypeface = getSavedTypeface();
        if (savedTypeface != null) {
            textView.setTypeface(savedTypeface);
        }
        
    }

    private void updateNotesTextView() {
        textContainer.removeAllViews(); // Clear previous content

        String contentToDisplay = (notesTextContent != null) ? notesTextContent : "";
        Log.d("ReadingModeActivity", "Updating notes text view. Show document text: " + showDocumentText);

        // Remove document text content if showDocumentText is false
        if (!showDocumentText) {
            if (!contentToDisplay.isEmpty()) {
                contentToDisplay = contentToDisplay.replaceAll("<original>[\\s\\S]*?</original>", "");
                Log.d("ReadingModeActivity", "Removed original text");
            } else {
                Log.w("ReadingModeActivity", "No content to remove original text from.");
            }
        }

        // Clean up the text to remove lines containing only whitespace
        if (!contentToDisplay.isEmpty()) {
            // Turns lines holding only spaces or tabs into bare newlines, e.g. "a\n  \nb" becomes
            // "a\n\nb". The next pattern then empties whatever whitespace-only lines remain.
            contentToDisplay = contentToDisplay.replaceAll("(?m)^[ \\t]*\\n", "\n");
            contentToDisplay = contentToDisplay.replaceAll("(?m)^\\s*$", "");  // Removes empty lines
        }

        // Split the text into lines for processing
        String[] lines = contentToDisplay.split("\n");
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        boolean isInOriginalSection = false;

        for (String line : lines) {
            // Only the tags are removed here; the text around them is kept. The opening-tag line
            // is styled because the flag is set before its span is applied. The closing-tag line
            // is set plain because the flag clears first. The lines in between inherit the flag.
            if (line.contains("<original>")) {
                isInOriginalSection = true;
                line = line.replace("<original>", "").trim();
            } else if (line.contains("</original>")) {
                isInOriginalSection = false;
                line = line.replace("</original>", "").trim();
            }

            int start = spannableStringBuilder.length();

            spannableStringBuilder.append(line).append("\n");

            int end = spannableStringBuilder.length();

            // Each span covers the line plus its trailing newline, so a styled run is continuous
            // across lines. RelativeSizeSpan(0.75f) shrinks document text to three quarters of the
            // view's size, e.g. 21sp becomes 15.75sp.
            if (isInOriginalSection) {
                spannableStringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new RelativeSizeSpan(0.75f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        TextView newTextView = new TextView(this);
        newTextView.setText(spannableStringBuilder);

        // Set default size to 21sp
        newTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);

        // Apply the saved typeface if it exists
        Typeface savedTypeface = getSavedTypeface();
        if (savedTypeface != null) {
            newTextView.setTypeface(savedTypeface);
        }

        Log.d("ReadingModeActivity", "Final text with formatting applied.");

        newTextView.setTextIsSelectable(true);
        // A new callback is created for every rebuilt TextView and the field is replaced. The
        // callback gets ttsSave, not ttsSpeak, so selection actions use the second engine.
        newTextView.setCustomSelectionActionModeCallback(actionModeCallback = new CustomActionModeCallback(newTextView, this, this));
        actionModeCallback.setTTS(ttsSave);

        textContainer.addView(newTextView);
        applyCurrentColorScheme(newTextView);

        scrollView.scrollTo(0, 0);

        Log.d("ReadingModeActivity", "Text view updated and added to container");
    }

    /**
     * Returns "" both for a missing file and for a read error, so callers cannot tell these apart
     * from an empty file. Line endings become "\n" and the result is trimmed.
     */
    private String readTextFromFile(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                Log.w("ReadingModeActivity", "File does not exist: " + filePath);
                return "";
            }

            FileInputStream fis = new FileInputStream(file);
            StringBuilder fileContent = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = br.readLine()) != null) {
                fileContent.append(line).append("\n");
            }
            br.close();
            return fileContent.toString().trim();
        } catch (IOException e) {
            Log.e("ReadingModeActivity", "Error reading file: " + filePath, e);
            return "";
        }
    }

    private void openWebBrowser() {
        Intent intent = new Intent(ReadingModeActivity.this, MainActivity.class);
        // Opens the browser through MainActivity, which must handle this action string.
        intent.setAction("OPEN_WEB_BROWSER");
        startActivity(intent);
    }

    private void checkAndApplyLocaleWhenReady() {
        final Handler handler = new Handler(Looper.getMainLooper());
        final long startTime = System.currentTimeMillis();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Locale savedLocale = getSavedLocale();
                if (savedLocale == null) {
                    savedLocale = Locale.getDefault();
                    Log.w("ReadingModeActivity", "No saved locale found. Using default locale: " + savedLocale.getDisplayName());
                }

                int resultSpeak = ttsSpeak.setLanguage(savedLocale);
                int resultSave = ttsSave.setLanguage(savedLocale);

                // Both engines must accept the locale. If either reports missing data or no
                // support, the whole check is retried. Retries run every 500 ms until 10 s have
                // passed, which is about 20 retries after the first try.
                if (resultSpeak == TextToSpeech.LANG_MISSING_DATA || resultSpeak == TextToSpeech.LANG_NOT_SUPPORTED ||
                    resultSave == TextToSpeech.LANG_MISSING_DATA || resultSave == TextToSpeech.LANG_NOT_SUPPORTED) {
                    if (System.currentTimeMillis() - startTime < 10000) { // 10 seconds timeout
                        handler.postDelayed(this, 500); // Check again after 500ms
                    } else {
                        Log.w("ReadingModeActivity", "Failed to apply locale within the timeout period.");
                    }
                } else {
                    Log.i("ReadingModeActivity", "TTS language applied: " + savedLocale.getDisplayName());
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * Same polling schedule as the locale check. A null or empty voice set counts as "not ready
     * yet". applySavedVoiceToTTS runs only once voices are present.
     */
    private void checkAndApplyVoiceWhenReady(Locale savedLocale) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final long startTime = System.currentTimeMillis();
    
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Set<Voice> availableVoices = ttsSpeak.getVoices();
                if (availableVoices == null || availableVoices.isEmpty()) {
                    if (System.currentTimeMillis() - startTime < 10000) { // 10 seconds timeout
                        handler.postDelayed(this, 500); // Check again after 500ms
                    } else {
                        Log.w("ReadingModeActivity", "Voices not loaded within the timeout period.");
                    }
                } else {
                    applySavedVoiceToTTS(savedLocale);
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * Reads the preference and caches it in isKokoro. Each call refreshes the field.
     */
    private boolean getKokoroFlag() {
        isKokoro = getSharedPreferences("tts_settings", MODE_PRIVATE).getBoolean("isKokoro", false);
        Log.d("MainActivity", "Retrieved Kokoro flag: " + isKokoro);
        return isKokoro;
    }

    private boolean getAiVoiceFlag() {
        isAIVoice = getSharedPreferences("tts_settings", MODE_PRIVATE).getBoolean("isAIVoice", false);
        Log.d("MainActivity", "Retrieved AI Voice flag: " + isAIVoice);
        return isAIVoice;
    }

    // Method to get the saved AI voice model

    private void getSavedAiVoiceModel() {
        boolean isaiVoice = getAiVoiceFlag();
        if (isaiVoice) {
            SharedPreferences sharedPreferences = getSharedPreferences("tts_settings", MODE_PRIVATE);
            String selectedModel = sharedPreferences.getString("selectedVoiceModel", null);
            isAIVoice = true;
            if (selectedModel == null) {
                isAIVoice = false; // Set to false if no model is found
            }
        } else {
            isAIVoice = false; // Set to false if no AI voice flag is set
        }
    }

    private void applySavedVoiceToTTS(Locale savedLocale) {
        if (savedLocale == null) {
            Log.e("ReadingModeActivity", "Locale is null. Cannot apply voice.");
            return;
        }
    
        SharedPreferences sharedPreferences = getSharedPreferences("tts_settings", MODE_PRIVATE);
        // Saved voice names are keyed by Locale.toString(), e.g. "en_US", so a voice saved under
        // "en" does not match a "en_US" locale.
        String savedVoiceName = sharedPreferences.getString(savedLocale.toString(), null);
    
        Set<Voice> availableVoices = ttsSpeak.getVoices();
        if (savedVoiceName != null) {
            // availableVoices is iterated without a null check. Callers must first ensure the
            // engine has returned voices, as checkAndApplyVoiceWhenReady does.
            for (Voice voice : availableVoices) {
                if (voice.getName().equals(savedVoiceName)) {
                    // Both engines get the same voice so spoken and saved audio sound alike.
                    ttsSpeak.setVoice(voice);
                    ttsSave.setVoice(voice);
                    Log.i("ReadingModeActivity", "TTS voice applied: " + voice.getName() + " for locale " + savedLocale.getDisplayName());
                    return;
                }
            }
            Log.w("ReadingModeActivity", "Saved voice not found in available voices for locale: " + savedLocale.getDisplayName());
        } else {
            Log.w("ReadingModeActivity", "No saved voice found for locale: " + savedLocale.getDisplayName());
        }
    
        // Apply default voice for the locale if the saved voice is not found
        Voice defaultVoice = null;
        // Locale.equals needs language, country and variant to match exactly. Set iteration order
        // is not specified, so the fallback is whichever matching voice comes first.
        for (Voice voice : availableVoices) {
            if (voice.getLocale().equals(savedLocale)) {
                defaultVoice = voice;
                break;
            }
        }
        if (defaultVoice != null) {
            ttsSpeak.setVoice(defaultVoice);
            ttsSave.setVoice(defaultVoice);
            Log.i("ReadingModeActivity", "Default TTS voice applied: " + defaultVoice.getName() + " for locale " + savedLocale.getDisplayName());
        } else {
            Log.e("ReadingModeActivity", "No suitable default voice found for locale: " + savedLocale.getDisplayName());
        }
    }
}
