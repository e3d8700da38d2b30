package com.example.pdfreader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Reading mode screen: shows document text page by page, scrolls to and highlights
// sentences, and offers an editable page with speech input and autosave.
public class ReadingModeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener,
        CustomActionModeCallback.OnCustomActionModeListener {

    private CustomScrollView scrollView;
    private TextView textView;
    private LinearLayout textContainer;

    private List<String> pagesText = new ArrayList<>();
    private int currentPage = 0;
    private int lastPlayedPage;

    private List<Sentence> currentPageSentences = new ArrayList<>();
    private int currentSentenceIndex = -1;
    private int playbackPage;

    private boolean isDarkMode = false;

    private ExecutorService executorService = Executors.newFixedThreadPool(4);
    private CustomActionModeCallback actionModeCallback;
    private SpannableString spannableString;
    private TextToSpeech ttsSave;

    private List<Integer> indicesWithNewLines = new ArrayList<>();
    private ImageButton buttonSpeak;
    private boolean isTextExtractionComplete = false;
    private boolean isNotesFile;

    public enum Direction {
        LEFT,
        RIGHT,
        NONE
    }

    public class Sentence {
        private String text;
        private int index;

        public Sentence(String text, int index) {
            this.text = text;
            this.index = index;
        }

        public String getText() {
            return text;
        }

        public int getIndex() {
            return index;
        }
    }

    class CustomClickableSpan extends ClickableSpan {
        private final int sentenceIndex;
        private final Context context;

        public CustomClickableSpan(int sentenceIndex, Context context) {
            this.sentenceIndex = sentenceIndex;
            this.context = context;
        }

        @Override
        public void onClick(@NonNull View widget) {
            // The span must be built with this activity as its context, or this cast throws.
            ReadingModeActivity context = (ReadingModeActivity) this.context;
            context.requestAudioFocusAndSpeak(() -> context.initiateSpeechFromSentence(sentenceIndex));
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            // Underline and link colour are overridden so clickable sentences look like plain body
            // text.
            ds.setUnderlineText(false);

            // The colour is read at draw time, so a scheme toggle takes effect on the next redraw
            // without rebuilding the spans. These colours must match the ones
            // applyCurrentColorScheme sets on the TextView.
            if (ReadingModeActivity.this.isDarkMode) {
                ds.setColor(ContextCompat.getColor(context, R.color.text_dark_gray));
            } else {
                ds.setColor(ContextCompat.getColor(context, R.color.text_regular_gray));
            }
        }
    }

    private void applyCurrentColorScheme(TextView textView) {
        RelativeLayout rootLayout = findViewById(R.id.root_layout);
        RelativeLayout buttonLayout = findViewById(R.id.buttonLayout);
        Toolbar toolbar = findViewById(R.id.toolbarReadingMode);
        ImageButton buttonTextSize = findViewById(R.id.buttonTextSize);
        ImageButton buttonToggleColorScheme = findViewById(R.id.buttonToggleColorScheme);
        ImageButton buttonJumpToPage = findViewById(R.id.buttonJumpToPage);
        ImageButton buttonSpeak = findViewById(R.id.buttonSpeak);
        ImageButton buttonPause = findViewById(R.id.buttonPause);
        ImageButton buttonPause2 = findViewById(R.id.buttonPause2);
        ImageButton buttonSkipF = findViewById(R.id.buttonSkipF);
        ImageButton buttonSkipB = findViewById(R.id.buttonSkipB);
        ImageButton buttonTrackText = findViewById(R.id.trackTextButton);
        ImageButton buttonMenu = findViewById(R.id.buttonMenu);
        ImageButton buttonHide = findViewById(R.id.buttonHide);
        ImageButton buttonSpeakNote = findViewById(R.id.speakNote);
        ImageButton buttonLang = findViewById(R.id.buttonLang);

        if (isDarkMode) {
            textContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.background_dark_gray));
            textView.setBackgroundColor(ContextCompat.getColor(this, R.color.background_dark_gray));
            textView.setTextColor(ContextCompat.getColor(this, R.color.text_dark_gray));
            rootLayout.setBackgroundColor(Color.parseColor("#121212"));
            buttonLayout.setBackgroundResource(R.drawable.canvas_black_round2);
            buttonSpeak.setImageResource(R.drawable.wave_sound_white2);
            buttonPause.setImageResource(R.drawable.pause_white2);
            buttonLang.setImageResource(R.drawable.language_white2);
            buttonSkipF.setImageResource(R.drawable.skipforward_white2);
            buttonSkipB.setImageResource(R.drawable.skipbackward_white2);
            buttonTrackText.setImageResource(R.drawable.target_text_white2);
            buttonMenu.setImageResource(R.drawable.menu_white2);
            buttonHide.setImageResource(R.drawable.hide_white2);
            buttonSpeakNote.setImageResource(R.drawable.speak_note_white2);
        } else {
            textContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.background_regular_gray));
            textView.setBackgroundColor(ContextCompat.getColor(this, R.color.background_regular_gray));
            textView.setTextColor(ContextCompat.getColor(this, R.color.text_regular_gray));
            rootLayout.setBackgroundColor(Color.parseColor("#E9E9E9"));
            buttonLayout.setBackgroundResource(R.drawable.canvas_white_round2);
            buttonSpeak.setImageResource(R.drawable.wave_sound_black);
            buttonPause.setImageResource(R.drawable.pause_black);
            buttonSkipF.setImageResource(R.drawable.skipforward_black);
            buttonSkipB.setImageResource(R.drawable.skipbackward_black);
            buttonTrackText.setImageResource(R.drawable.target_text_black);
            buttonLang.setImageResource(R.drawable.language);
            buttonMenu.setImageResource(R.drawable.menu_icon);
            buttonHide.setImageResource(R.drawable.hide_black);
            buttonSpeakNote.setImageResource(R.drawable.speak_note_black);
        }
    }

    private void changeStatusBarColor(int color) {
        Window window = getWindow();
        // The status bar colour only takes effect when the window draws the system bar backgrounds
        // and is not translucent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Returns null when no font is stored or the asset fails to load. Callers then keep the
     * default typeface.
     */
    private Typeface getSavedTypeface() {
        SharedPreferences preferences = getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        String fontPath = preferences.getString("selected_font", null);

        if (fontPath != null) {
            Log.d("ReadingModeActivity", "Attempting to load font from: " + fontPath);
            try {
                Typeface typeface = Typeface.createFromAsset(getAssets(), fontPath);
                Log.d("ReadingModeActivity", "Font successfully loaded: " + fontPath);
                return typeface;
            } catch (Exception e) {
                Log.e("ReadingModeActivity", "Error loading font: " + fontPath, e);
                return null;
            }
        }

        Log.d("ReadingModeActivity", "No font path found in SharedPreferences.");
        return null;
    }

    private void displayPageForSentence() {
        Log.d("ReadingModeActivity", "Displaying page for page index: " + currentPage + " and sentence index: " + currentSentenceIndex);
        displayPage(lastPlayedPage);
        playbackPage = lastPlayedPage;
        scrollToSavedSentence(currentSentenceIndex);
    }

    /**
     * Indices outside the current page's sentence list are logged and ignored, so the initial
     * value of -1 never scrolls.
     */
    private void scrollToSavedSentence(int savedSentenceIndex) {
        Log.d("ReadingModeActivity", "scrollToSavedSentence: Scrolling to saved sentence index: " + savedSentenceIndex);

        if (savedSentenceIndex >= 0 && savedSentenceIndex < currentPageSentences.size()) {
            Sentence sentence = currentPageSentences.get(savedSentenceIndex);
            Log.d("ReadingModeActivity", "scrollToSavedSentence: Retrieved sentence: " + sentence.getText());

            // The page being played becomes the current page before the highlight is applied.
            currentPage = playbackPage;
            highlightSentence(savedSentenceIndex);

            // Posted so the new TextView has a Layout. Before layout, getLayout returns null and
            // no scroll offset can be computed.
            scrollView.post(() -> {
                TextView textView = (TextView) textContainer.getChildAt(0);
                Layout layout = textView.getLayout();

                if (layout != null) {
                    // The sentence's index is passed as a line number and is bounded by the
                    // TextView's line count before use.
                    int sentenceStartLineIndex = sentence.getIndex();
                    Log.d("ReadingModeActivity", "scrollToSavedSentence: Scrolling to line index: " + sentenceStartLineIndex);

                    if (sentenceStartLineIndex >= 0 && sentenceStartLineIndex < textView.getLineCount()) {
                        int scrollY = layout.getLineTop(sentenceStartLineIndex);
                        scrollView.scrollTo(0, scrollY);
                        Log.d("ReadingModeActivity", "scrollToSavedSentence: Scrolled to Y offset: " + scrollY);
                    } else {
                        Log.e("ReadingModeActivity", "scrollToSavedSentence: Line index out of bounds: " + sentenceStartLineIndex + ". Total lines: " + textView.getLineCount());
                    }
                } else {
                    Log.e("ReadingModeActivity", "scrollToSavedSentence: TextView layout is null. Cannot scroll.");
                }
            });
        } else {
            Log.e("ReadingModeActivity", "scrollToSavedSentence: Saved sentence index is out of bounds: " + savedSentenceIndex + ". Size of currentPageSentences: " + currentPageSentences.size());
        }
    }

    private void setInitialPageForPdf(int initialPage) {
        Log.d("ReadingModeActivity", "Setting initial page for PDF: " + initialPage);

        // The caller passes a 1-based page number, so page 1 maps to index 0. currentPage is set
        // even when the index is out of range.
        int zeroBasedIndex = initialPage - 1;
        currentPage = zeroBasedIndex;

        if (currentPage >= 0 && currentPage < pagesText.size()) {
            displayPage(currentPage);
        } else {
            Log.e("ReadingModeActivity", "Page index out of bounds or pagesText is empty.");
        }
    }

    private List<Integer> extractNewLineIndicesFromPage(String pageText) {
        List<Integer> newLineIndices = new ArrayList<>();
        if (pageText == null || pageText.isEmpty()) {
            return newLineIndices;
        }

        // Split after sentence-ending punctuation, dropping the whitespace that follows it
        String[] sentences = pageText.split("(?<=[.?!\u00bf\u00a1\u06d4\u061f\u3002\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016])\\s*");
        int currentIndex = 0;
        int sentenceIndex = 0;

        // sentenceIndex counts only non-blank pieces, so the recorded indices line up with
        // sentences that have visible text, not with positions in the split array.
        for (int i = 0; i < sentences.length; i++) {
            String sentence = sentences[i];
            // The search starts at the end of the previous match, so text that repeats on the page
            // resolves to its next occurrence rather than the first one.
            currentIndex = pageText.indexOf(sentence, currentIndex) + sentence.length();

            if (!sentence.trim().isEmpty()) {
                // The last sentence has no following gap and can never be recorded.
                if (i < sentences.length - 1) {
                    int nextSentenceStartIndex = pageText.indexOf(sentences[i + 1], currentIndex);
                    if (nextSentenceStartIndex == -1) {
                        nextSentenceStartIndex = pageText.length();
                    }
                    // The gap runs from the end of this sentence to the start of the next one. It
                    // is the only place a paragraph break can appear.
                    String gapText = pageText.substring(currentIndex, nextSentenceStartIndex);
                    if (gapText.contains("\n")) {
                        String[] lines = gapText.split("\\r?\\n");
                        // A sentence index is recorded at most once, when splitting its gap on
                        // line breaks yields a line that is blank after trimming.
                        for (String line : lines) {
                            if (line.trim().isEmpty()) {
                                newLineIndices.add(sentenceIndex);
                                break;
                            }
                        }
                    }
                }
                sentenceIndex++;
            }
        }
        return newLineIndices;
    }

    private void displayDocumentText(String text) {
        Log.d("ReadingModeActivity", "Displaying document text");

        if (text == null || text.isEmpty()) {
            Log.e("ReadingModeActivity", "Input text is null or empty. Cannot display document.");
            Toast.makeText(this, "No text available to display.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Any earlier pages are discarded. Display always restarts at the first page.
        pagesText = splitTextIntoPages(text, isNotesFile);

        Log.d("ReadingModeActivity", "Single Page View is disabled, splitting text into pages.");

        if (pagesText == null || pagesText.isEmpty()) {
            Log.e("ReadingModeActivity", "pagesText is null or empty after processing. Cannot display pages.");
            Toast.makeText(this, "No pages to display.", Toast.LENGTH_SHORT).show();
            return;
        }

        int pageNumber = 0;

        Log.d("ReadingModeActivity", "Total pages: " + pagesText.size());

        for (int i = 0; i < pagesText.size(); i++) {
            Log.d("ReadingModeActivity", "Page " + (i + 1) + " content: " +
                    pagesText.get(i).substring(0, Math.min(pagesText.get(i).length(), 100)));
        }

        displayPage(pageNumber);
        // Set once the first page has been scheduled, not once it has finished rendering.
        isTextExtractionComplete = true;
    }

    private void displayPage(int pageIndex) {
        // Runs on a pool of four threads, so page builds requested in quick succession may finish
        // in any order. The view work itself is handed back to the UI thread.
        executorService.execute(() -> displayPage(pageIndex, Direction.NONE));
    }

    private void displayPage(int pageIndex, Direction direction) {
        // Only the upper bound is checked here. Out-of-range requests are logged and dropped,
        // leaving the current page on screen.
        if (pagesText == null || pagesText.isEmpty() || pageIndex >= pagesText.size()) {
            Log.e("ReadingModeActivity", "Page index out of bounds or pagesText is empty.");
            return;
        }

        View currentTextView = textContainer.getChildCount() > 0 ? textContainer.getChildAt(0) : null;

        runOnUiThread(() -> {
            TextView newTextView = createTextViewForPage(pageIndex);
            if (newTextView == null) {
                Log.e("ReadingModeActivity", "Failed to create TextView for page index: " + pageIndex);
                return;
            }

            if (direction != Direction.NONE && currentTextView != null) {
                // A width of 0 means the scroll view has not been laid out yet. Posting defers the
                // slide until the width is known, because the width is the translation offset.
                if (scrollView.getWidth() == 0) {
                    scrollView.post(() -> displayPageWithAnimation(direction, currentTextView, newTextView));
                } else {
                    displayPageWithAnimation(direction, currentTextView, newTextView);
                }
            } else {
                // With no direction or no previous page, the old page is replaced at once and the
                // view returns to the top.
                textContainer.removeAllViews();
                textContainer.addView(newTextView);
                scrollView.scrollTo(0, 0);
            }
        });
    }

    private TextView createTextViewForPage(int pageIndex) {
        TextView newTextView = new TextView(this);
        String pageText = pagesText.get(pageIndex);

        // These fields are replaced on every page build, so they always describe the most recently
        // built page, whether or not it is on screen yet.
        indicesWithNewLines = extractNewLineIndicesFromPage(pageText);
        Log.d("ReadingModeActivity", "Newline indices for page " + pageIndex + ": " + indicesWithNewLines);

        spannableString = new SpannableString(pageText);

        List<Sentence> sentences = extractSentences(Collections.singletonList(pageText));
        currentPageSentences = sentences;

        for (Sentence sentence : sentences) {
            // Each span is placed at the first occurrence of its sentence text. Sentences that
            // cannot be found verbatim get no span.
            int start = pageText.indexOf(sentence.getText());
            int end = start + sentence.getText().length();

            if (start < 0 || end < 0) {
                continue;
            }

            CustomClickableSpan clickableSpan = new CustomClickableSpan(sentence.getIndex(), this);
            spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        newTextView.setTextIsSelectable(true);
        newTextView.setText(spannableString);
        newTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizePreference());

        Typeface savedTypeface = getSavedTypeface();
        if (savedTypeface != null) {
            newTextView.setTypeface(savedTypeface);
        }

        // setTextIsSelectable installs its own movement method, so this must come after it, or
        // taps on the sentence spans would not reach onClick.
        newTextView.setMovementMethod(LinkMovementMethod.getInstance());

        actionModeCallback = new CustomActionModeCallback(newTextView, this, this);
        newTextView.setCustomSelectionActionModeCallback(actionModeCallback);
        actionModeCallback.setTTS(ttsSave);

        applyCurrentColorScheme(newTextView);

        return newTextView;
    }

    private void displayPageWithAnimation(Direction direction, View currentTextView, TextView newTextView) {
        int screenWidth = scrollView.getWidth();

        if (direction == Direction.LEFT) {
            // LEFT brings the new page in from the right edge while the old one leaves to the
            // left, and any other direction does the reverse. For example, on a 1080 px wide view
            // a LEFT swipe moves the new page from 1080 to 0 and the old one from 0 to -1080.
            newTextView.setTranslationX(screenWidth);
        } else {
            newTextView.setTranslationX(-screenWidth);
        }

        // Both pages stay in the container while the slide runs. The old one is removed only when
        // the animation ends.
        textContainer.addView(newTextView);

        if (currentTextView != null) {

            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator oldViewAnimator = ObjectAnimator.ofFloat(currentTextView, "translationX",
                    direction == Direction.LEFT ? -screenWidth : screenWidth);

            ObjectAnimator newViewAnimator = ObjectAnimator.ofFloat(newTextView, "translationX", 0);

            animatorSet.playTogether(oldViewAnimator, newViewAnimator);
            // Duration is in milliseconds, so the page swap is nearly instant.
            animatorSet.setDuration(70);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    textContainer.removeView(currentTextView);
                    scrollView.scrollTo(0, 0);
                }
            });

            animatorSet.start();
        } else {
            newTextView.setTranslationX(0);
            scrollView.scrollTo(0, 0);
        }
    }

    private int getSpeechFinalizationTime() {
        SharedPreferences preferences = getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        // Falls back to 4 when the setting was never saved. It is read from a different
        // preferences file than the font.
        return preferences.getInt("speech_finalization_time", 4);
    }

    private void displayEditablePage(int pageIndex) {
        Log.d("ReadingModeActivity", "Displaying editable page: " + pageIndex);
        ImageButton buttonSpeak = findViewById(R.id.buttonSpeak);
        ImageButton buttonSpeakNote = findViewById(R.id.speakNote);

        if (pagesText == null || pagesText.isEmpty()) {
            Log.w("ReadingModeActivity", "pagesText is empty or null. Creating empty EditText for input.");
            setupEmptyEditText();
            return;
        }

        // The page must already exist. This path never appends a new page.
        if (pageIndex >= pagesText.size()) {
            Log.e("ReadingModeActivity", "Page index out of bounds.");
            return;
        }

        textContainer.removeAllViews();

        EditText editText = new EditText(this);
        editText.setSingleLine(false);
        editText.setGravity(Gravity.START | Gravity.TOP);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setTextIsSelectable(true);
        editText.setLongClickable(true);
        editText.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        String pageText = pagesText.get(pageIndex);
        editText.setText(pageText);

        Log.d("ReadingModeActivity", "Editing is enabled.");
        // Recolours the activity's main TextView and the control buttons. The EditText is styled
        // by applyTextStyle instead.
        applyCurrentColorScheme(textView);

        buttonSpeak.setVisibility(View.VISIBLE);
        buttonSpeakNote.setVisibility(View.VISIBLE);

        SpeechToTextHelper speechToTextHelper = new SpeechToTextHelper(this,
                new SpeechToTextHelper.SpeechToTextListener() {
                    @Override
                    public void onSpeechResults(String spokenText) {
                        if (editText != null) {
                            // Dictation is appended as a new line. A non-empty note first gets a
                            // closing period if it lacks one, so "Buy milk" plus "eggs too"
                            // becomes "Buy milk.\n" followed by the capitalised dictation.
                            String existingText = editText.getText().toString().trim();
                            if (!existingText.isEmpty()) {

                                if (!existingText.endsWith(".")) {
                                    existingText += ".";
                                }
                                existingText += "\n";
                            }

                            String newText = existingText + capitalizeAfterPeriods(spokenText);
                            // Replacing the text also fires the TextWatcher, which restarts the
                            // autosave delay.
                            editText.setText(newText);
                            // Moves the cursor to the end so the next dictation or typing
                            // continues after the new text.
                            editText.setSelection(newText.length());
                            Log.d("ReadingModeActivity", "Text updated with voice input: " + spokenText);
                        } else {
                            Log.e("ReadingModeActivity", "EditText is null. Cannot append voice input.");
                            Toast.makeText(ReadingModeActivity.this, "Error: Input field not found.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onSpeechError() {
                        Toast.makeText(ReadingModeActivity.this, "Error recognizing speech", Toast.LENGTH_SHORT).show();
                    }
                });

        buttonSpeakNote.setOnClickListener(v -> speechToTextHelper.startListening());

        // Bound to the UI thread's looper, so the save runs on the same thread as the edits.
        Handler autosaveHandler = new Handler();
        Runnable autosaveRunnable = new Runnable() {
            @Override
            public void run() {
                saveCurrentPageText();
                Log.d("ReadingModeActivity", "Text autosaved after inactivity.");
            }
        };
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounce: each keystroke cancels the pending save, so a save happens only after
                // 5 seconds with no further changes.
                autosaveHandler.removeCallbacks(autosaveRunnable);
                autosaveHandler.postDelayed(autosaveRunnable, 5000);
            }

            @Override
            public void afterTextChanged(Editable s) {
                adjustScrollOnCursor(editText);
            }
        });

        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                adjustScrollOnCursor(editText);
            }
        });

        // Saves on ON_PAUSE as well, so edits made within the last 5 seconds are not lost when the
        // screen is left.
        getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_PAUSE) {
                    saveCurrentPageText();
                    Log.d("ReadingModeActivity", "Text saved on window close or minimize.");
                }
            }
        });

        CustomActionModeCallback actionModeCallback = new CustomActionModeCallback(editText, this, this);
        editText.setCustomSelectionActionModeCallback(actionModeCallback);
        actionModeCallback.setTTS(ttsSave);

        applyTextStyle(editText);
        textContainer.addView(editText);
        Log.d("ReadingModeActivity", "EditText added to textContainer.");

        ViewCompat.setOnApplyWindowInsetsListener(textContainer, (v, insets) -> {
            // Once the keyboard is hidden, the editor is reset to fill the container again. Insets
            // are returned unchanged so other listeners still receive them.
            if (!insets.isVisible(WindowInsetsCompat.Type.ime())) {
                editText.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));
            }
            return insets;
        });

        Log.d("ReadingModeActivity", "Keyboard shown for editing.");
    }
}
