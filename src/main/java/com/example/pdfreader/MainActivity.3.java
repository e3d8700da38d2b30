package com.example.pdfreader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hosts the PDF viewer and the web browser fragment and drives speech playback through
 * ExoPlayerUtils. The chunk and progress helpers serve both modes, switching on which fragment is
 * visible.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, HomeFragmentListener, WebBrowserFragmentListener, ExoPlayerUtils.PlaybackStateChangeListener {

    private TextToSpeech ttsSpeak;
    private TextToSpeech ttsSave;
    private PDFView pdfView;
    /**
     * Static, so the extracted text is shared by every instance and survives activity recreation.
     */
    private static List<String> pdfTextList = new ArrayList<>();
    private int currentPage = 0;
    private boolean isTtsInitialized;
    private boolean isAIVoice = false;
    private int totalChunks;
    /**
     * Maps a chunk id to a zero-based PDF page index. skipToChunk reads it to move the viewer.
     */
    private Map<Integer, Integer> chunkIdToPageMap = new HashMap<>();
    private Dialog menuDialog;
    private Locale currentLocale = Locale.ENGLISH;
    /**
     * Bound to the main looper, so delayed posts such as the track-text toggles run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RelativeLayout buttonLayout;

    private List<String> webTextSentences;

    private Toolbar toolbar;

    private CustomWebViewActionModeCallback webViewActionModeCallback;
    private ExoPlayerUtils exoPlayerUtils;

    private int sid;


    private int calculateChunkFromProgress(int progress) {
        // The count is the web sentences or the PDF chunks, whichever fragment is visible at call
        // time, so a progress value computed in one mode does not carry over to the other.
        int totalChunksOrSentences = isWebBrowserFragmentVisible() ? webTextSentences.size() : totalChunks;

        if (totalChunksOrSentences <= 0) {
            Log.w("MainActivity", "No sentences/chunks available for progress calculation.");
            return 0; // Default to ID 0 when no sentences/chunks are available
        }

        // Maps a 0–100 progress value onto a zero-based index. With 10 items, progress 50 gives
        // ceil(5.0) - 1 = 4, progress 100 gives 9, and progress 0 gives -1, which the next line
        // clamps to 0.
        int calculatedChunk = (int) Math.ceil((progress / 100.0) * totalChunksOrSentences) - 1;
        calculatedChunk = Math.max(calculatedChunk, 0); // Clamp the chunk ID to a minimum of 0

        Log.d("MainActivity", "Calculated chunk from progress. Progress: " + progress + ", Total sentences/chunks: " + totalChunksOrSentences + ", Chunk: " + calculatedChunk);
        return calculatedChunk;
    }

    private int calculateProgressFromChunk(int chunkId) {
        int totalChunksOrSentences = isWebBrowserFragmentVisible() ? webTextSentences.size() : totalChunks;

        if (chunkId < 0 || totalChunksOrSentences <= 0) {
            Log.w("MainActivity", "Invalid chunkId or total sentences/chunks for progress calculation.");
            return 0; // Ensure progress is set to 0 if chunk ID is invalid
        }

        // The result truncates toward zero: chunk 4 of 10 gives 40 and chunk 9 of 10 gives 90. It
        // reaches 100 only for an id at or past the total.
        int progress = (int) (((float) chunkId / totalChunksOrSentences) * 100);
        progress = Math.min(progress, 100); // Clamp progress to a maximum of 100

        Log.d("MainActivity", "Validated progress: " + progress + " (Chunk ID: " + chunkId + ", Total sentences/chunks: " + totalChunksOrSentences + ")");
        return progress;
    }

    /**
     * Moves playback to a PDF chunk or web sentence id. Out-of-range ids return before anything is
     * stopped or queued.
     */
    private void skipToChunk(int chunkId) {
        Log.d("MainActivity", "Attempting to skip to chunk: " + chunkId);

        // Number of web sentences, used when the web browser is visible
        int totalChunksOrSentences = webTextSentences.size();

        // Validate the chunk ID
        if (isWebBrowserFragmentVisible()) {
            if (chunkId < 0 || chunkId >= totalChunksOrSentences) {
                Log.w("MainActivity", "Invalid sentence ID: " + chunkId + ". Skipping operation.");
                return;
            }
        } else {
            if (chunkId < 0 || chunkId >= totalChunks) {
                Log.w("MainActivity", "Invalid chunk ID: " + chunkId + ". Skipping operation.");
                return;
            }
        }


        // Stop the current playback
        runOnUiThread(() -> exoPlayerUtils.stopSpeaking());

        // Fetch and queue the audio for playback
        if (isWebBrowserFragmentVisible()) {
            // Handle web browsing: speak the sentence at the specified index
            speakTextForWeb(null, chunkId); // Start speaking from the target chunk
        } else {
            Log.d("MainActivity", "Chunk text added to textQueue. Stopping current playback and playing next chunk.");

            speakText(chunkId, currentPage); // Call with the target chunk ID and current page
        }


        // Update the PDF to the correct page
        if (!isWebBrowserFragmentVisible()) {
            // Speech for the target chunk is already requested above. A chunk with no page entry
            // returns here, so the loading dialog stays up and the track-text toggles are not
            // scheduled.
            Integer pageNumberRaw = chunkIdToPageMap.get(chunkId);

            // Ensure pageNumberRaw is not null
            if (pageNumberRaw == null) {
                Log.e("MainActivity", "Page number is null for chunkId: " + chunkId);
                return; // Exit if the page number is null
            }

            int pageNumber = pageNumberRaw; // Safely unbox to an int

            // The map holds zero-based page indexes, checked against getPageCount(). jumpTo
            // receives the index plus one.
            if (pageNumber >= 0 && pageNumber < pdfView.getPageCount()) {
                // The jump is posted 100 ms later on the view's own queue, after the speech
                // request has been issued.
                runOnUiThread(() -> pdfView.postDelayed(() -> {
                    pdfView.jumpTo(pageNumber + 1, true);
                }, 100));
                Log.d("MainActivity", "Jumped to playback page: " + pageNumber);
            } else {
                Log.w("MainActivity", "Playback page out of bounds, staying on current page.");
            }
        }

        hideLoadingDialogMini();

        // toggleTrackText runs twice on the main-thread handler, 1.2 s and 3.2 s after the skip.
        handler.postDelayed(this::toggleTrackText, 1200);
        handler.postDelayed(this::toggleTrackText, 3200);
    }

    public boolean isAIVoiceOn() {
        return isAIVoice;
    }

    private int getSelectedSid() {
        SharedPreferences sharedPreferences = getSharedPreferences("tts_settings", MODE_PRIVATE);
        // Returns 0 when no voice id has been saved.
        return sharedPreferences.getInt("selectedSid", 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            if (intent.hasExtra("isAIVoice")) {
                // Only extras that are present overwrite the fields. Missing keys keep the earlier
                // values.
                isAIVoice = intent.getBooleanExtra("isAIVoice", true);
                Log.d("MainActivity", "onNewIntent: isAIVoice set to: " + isAIVoice);
            }
            if (intent.hasExtra("sid")) {
                int receivedSid = intent.getIntExtra("sid", 0);
                Log.d("MainActivity", "onNewIntent: SID received: " + receivedSid);
                sid = receivedSid; // Store the SID value for later use
            }
        }
    }

    public void pauseExoPlayer() {
        exoPlayerUtils.pauseSpeaking();
    }

    private void initializeExoPlayerUtils() {
        exoPlayerUtils = new ExoPlayerUtils(this, new ExoPlayerUtils.PlaybackStateListener() {
            @Override
            public void onPlaybackReady() {
                Log.d("MainActivity", "Playback is ready.");
            }

            @Override
            public void onPlaybackEnded() {
                Log.d("MainActivity", "Playback ended.");
            }

            @Override
            public void onPlaybackError(Exception e) {
                Log.e("MainActivity", "Playback error: " + e.getMessage());
            }
        });
    }

    /**
     * Updates the MainActivity UI when the playback state changes.
     *
     * @param state The current playback state (PlaybackState.STATE_PLAYING or PlaybackState.STATE_PAUSED).
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        ImageButton buttonPause = findViewById(R.id.buttonPause);

        // Any other state leaves the icon unchanged.
        if (state == PlaybackState.STATE_PLAYING) {
            // Show pause icon
            buttonPause.setImageResource(R.drawable.pause_black);
            Log.d("MainActivity", "UI updated: Playback resumed");
        } else if (state == PlaybackState.STATE_PAUSED) {
            // Show play icon
            buttonPause.setImageResource(R.drawable.play_black);
            Log.d("MainActivity", "UI updated: Playback paused");
        }
    }

    private int getAudioQueueSize() {
        return exoPlayerUtils.getQueueSize();
    }

    private void showTutorial(SharedPreferences sharedPreferences, String flag) {
        // Inflate the tutorial layout
        View tutorialView = getLayoutInflater().inflate(R.layout.tutorial_layout, null);
        ViewGroup rootLayout = findViewById(android.R.id.content);
        // The view is attached before the flag is checked and removed again if the tutorial was
        // already seen.
        rootLayout.addView(tutorialView);

        // Get references to ImageView and Button
        ImageView imageViewTutorial = tutorialView.findViewById(R.id.imageViewTutorial);
        Button buttonOk = tutorialView.findViewById(R.id.buttonOk);

        // Determine which images and flags to use based on context
        int[] images;
        String flagKey;

        // Any flag other than "pdfview" gets the web browser images and flag key.
        switch (flag) {
            case "pdfview":
                images = new int[]{
                        R.drawable.pdfview_tutorial_1,
                        R.drawable.pdfview_tutorial_2,
                        R.drawable.pdfview_tutorial_3
                };
                flagKey = "firstLaunchPdf";
                break;
            default:
                images = new int[]{
                        R.drawable.webbrowser_tutorial_1,
                        R.drawable.webbrowser_tutorial_2
                };
                flagKey = "firstLaunchWebBrowser";
                break;
        }

        // Check if the tutorial should be shown
        boolean isFirstLaunch = sharedPreferences.getBoolean(flagKey, true);
        if (!isFirstLaunch) {
            rootLayout.removeView(tutorialView); // Remove tutorial view if it shouldn't be shown
            return;
        }

        // Show the first image
        int[] currentImageIndex = {0};
        imageViewTutorial.setImageResource(images[currentImageIndex[0]]);

        // Animate the button
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(buttonOk, View.SCALE_X, 1f, 1.1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(buttonOk, View.SCALE_Y, 1f, 1.1f);
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleX.setRepeatMode(ObjectAnimator.REVERSE);
        scaleY.setRepeatMode(ObjectAnimator.REVERSE);
        scaleX.setDuration(1000);
        scaleY.setDuration(1000);
        scaleX.start();
        scaleY.start();

        // Set button click listener
        buttonOk.setOnClickListener(v -> {
            currentImageIndex[0]++;
            if (currentImageIndex[0] < images.length) {
                // Show the next image
                imageViewTutorial.setImageResource(images[currentImageIndex[0]]);
            } else {
                // Hide the tutorial and update the flag
                sharedPreferences.edit().putBoolean(flagKey, false).apply();
                rootLayout.removeView(tutorialView);
            }
        });
    }

    private void initializeTTS(Runnable onInitialized) {
        // Repeat calls create no new engines, and the callback runs at once on the caller's
        // thread.
        if (isTtsInitialized) {
            Log.d("MainActivity", "TTS already initialized. Running callback immediately.");
            if (onInitialized != null) {
                onInitialized.run(); // Run the callback immediately if TTS is already initialized
            }
            return;
        }

        final AtomicInteger initializationCounter = new AtomicInteger(0);
        final Handler timeoutHandler = new Handler(Looper.getMainLooper());
        // Fires after 5 s if the counter never reached 2, which is always the case when an engine
        // reports failure. It marks TTS initialized anyway, so later calls create no engines, and
        // still runs the callback.
        final Runnable timeoutRunnable = () -> {
            if (!isTtsInitialized) {
                Log.w("MainActivity", "TTS initialization timed out! Proceeding with fallback.");
                isTtsInitialized = true; // Mark TTS as initialized to prevent further attempts
                if (onInitialized != null) {
                    onInitialized.run(); // Proceed with the callback even if TTS initialization failed
                }
            }
        };

        // Set a 5-second timeout for TTS initialization
        timeoutHandler.postDelayed(timeoutRunnable, 5000);

        // Initialize ttsSpeak with GoogleTTS engine
        ttsSpeak = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                checkAndApplyLocaleWhenReady();
                // Both engine callbacks assign currentLocale, so the engine that finishes last
                // sets it from getSavedLocale().
                currentLocale = getSavedLocale();
                checkAndApplyVoiceWhenReady(currentLocale);
                if (ttsSpeak != null) {
                    float cleanSpeed = getSavedPlaybackSpeed();
                    ttsSpeak.setSpeechRate(cleanSpeed);
                }
                checkTTSInitialization(initializationCounter, onInitialized, timeoutHandler, timeoutRunnable);
            } else {
                Log.e("MainActivity", "ttsSpeak Initialization Failed.");
            }
        }, "com.google.android.tts"); // Use GoogleTTS engine string

        // Initialize ttsSave with GoogleTTS engine
        ttsSave = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                checkAndApplyLocaleWhenReady();
                currentLocale = getSavedLocale();
                checkAndApplyVoiceWhenReady(currentLocale);
                if (ttsSave != null) {
                    float cleanSpeed = getSavedPlaybackSpeed();
                    ttsSave.setSpeechRate(cleanSpeed);
                }
                checkTTSInitialization(initializationCounter, onInitialized, timeoutHandler, timeoutRunnable);
            } else {
                Log.e("MainActivity", "ttsSave Initialization Failed.");
            }
        }, "com.google.android.tts"); // Use GoogleTTS engine string
    }

    /**
     * Utility method to check if both TTS initializations are complete.
     */
    private void checkTTSInitialization(AtomicInteger initializationCounter, Runnable onInitialized, Handler timeoutHandler, Runnable timeoutRunnable) {
        // Each engine increments only on SUCCESS, so the second successful engine sets the flag
        // and cancels the timeout. The counter belongs to a single initializeTTS call.
        if (initializationCounter.incrementAndGet() == 2) {
            isTtsInitialized = true;
            timeoutHandler.removeCallbacks(timeoutRunnable); // Cancel the timeout if both initializations are successful
            Log.d("MainActivity", "Both TTS engines initialized successfully.");
            if (onInitialized != null) {
                onInitialized.run();
            }
        }
    }


    @Override
    public void onTextSelectedForTtsConversion(String selectedText) {
        if (webViewActionModeCallback != null) {
            webViewActionModeCallback.startTtsToMp3Conversion(selectedText);
        }
    }

    private void playMedia() {
        exoPlayerUtils.pauseResumeSpeaking();
    }

    // Builds and shows the menu dialog.
    @Override
    public void showMenuDialog() {
        // Each call builds a new dialog and replaces the field, so menuDialog refers to the most
        // recent menu.
        menuDialog = new Dialog(this, R.style.RoundedDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_menu, null);
        menuDialog.setContentView(dialogView);

        // Transparent background and slide-in animation
        menuDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        menuDialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnimation;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(menuDialog.getWindow().getAttributes());
        // 60% of the screen width, for example 648 px on a 1080 px wide display.
        layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.6); // 60% of screen width
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT; // Wrap content height
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.y = convertDpToPx(20);
        menuDialog.getWindow().setAttributes(layoutParams);

        // dimAmount is changed on the params object after it was applied, so the second
        // setAttributes call is what applies the dim.
        layoutParams.dimAmount = 0.35f;
        menuDialog.getWindow().setAttributes(layoutParams);

        // Initialize buttons within the menu dialog
        Button buttonLibrary = dialogView.findViewById(R.id.buttonLibrary);
        Button buttonSaveAudio = dialogView.findViewById(R.id.buttonSaveAudio);
        Button buttonFenixBrowser = dialogView.findViewById(R.id.buttonFenixBrowser);
        Button buttonOcr = dialogView.findViewById(R.id.buttonCreatePdf);
        Button buttonSettings = dialogView.findViewById(R.id.buttonSettings);

        // Set up button click listeners
        buttonLibrary.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, LibraryActivity.class);
            startActivity(intent);
        });

        buttonSaveAudio.setOnClickListener(v -> {
            // Get the current active fragment
            Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

            // Check if we are in HomeFragment and no document has been loaded
            if (activeFragment instanceof HomeFragment && activeFragment.isVisible()) {
                // The empty-document check applies only while HomeFragment is visible. From other
                // fragments the save dialog opens regardless.
                if (pdfTextList.isEmpty()) {
                    // Show a Toast prompting the user to open a document
                    Toast.makeText(MainActivity.this, "Please open a document first, then click this button again.", Toast.LENGTH_SHORT).show();
                    return; // Exit early
                }
            }

            // Proceed to show the save audio dialog
            menuDialog.hide();
            showSaveAudioDialog();
            stopAndResetPlayback();
        });

        buttonFenixBrowser.setOnClickListener(v -> {
            Log.d("MainActivity", "buttonFenixBrowser clicked. Attempting to open WebBrowserFragment.");
            // Stop any playing media when opening the web browser
            stopAndResetPlayback();
            openWebBrowser();
            if (menuDialog != null) {
                Log.d("MainActivity", "menuDialog is not null. Dismissing menuDialog.");
                menuDialog.dismiss();
            }
        });

        // The OCR, library and settings buttons leave the menu dialog open.
        buttonOcr.setOnClickListener(v -> {
            showOcrInitialDialog();
        });

        buttonSettings.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
        });
        // Show the menuDialog
        menuDialog.show();
    }

    private void hideOriginalButtonLayout() {
        RelativeLayout buttonLayout = findViewById(R.id.buttonLayout);
        View toolbar = findViewById(R.id.toolbar);
        View tempoLayout = findViewById(R.id.tempoLayout);
        WebView webView = findViewById(R.id.webViewBrowser);

        if (buttonLayout == null || toolbar == null || tempoLayout == null || webView == null) {
            Log.e("MainActivity", "One or more required views are null in hideOriginalButtonLayout().");
            return; // Early return to avoid null references
        }

        int initialButtonLayoutHeight = buttonLayout.getHeight();
        int initialToolbarHeight = toolbar.getHeight();
        int initialTempoLayoutHeight = tempoLayout.getHeight();

        int defaultButtonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        int defaultToolbarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        int defaultTempoHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

        // getHeight() is 0 before the first layout pass, so the dp defaults (110, 40, 50) are used
        // as start heights.
        int initialButtonHeight = (initialButtonLayoutHeight > 0) ? initialButtonLayoutHeight : defaultButtonHeight;
        int initialToolbarTotalHeight = (initialToolbarHeight > 0) ? initialToolbarHeight : defaultToolbarHeight;
        int initialTempoHeight = (initialTempoLayoutHeight > 0) ? initialTempoLayoutHeight : defaultTempoHeight;

        // Create animators to animate the elements
        ValueAnimator buttonHeightAnimator = ValueAnimator.ofInt(initialButtonHeight, 0);
        buttonHeightAnimator.addUpdateListener(animation -> {
            int height = (int) animation.getAnimatedValue();
            if (buttonLayout.getLayoutParams() == null) return; // Protect against null LayoutParams
            ViewGroup.LayoutParams layoutParams = buttonLayout.getLayoutParams();
            layoutParams.height = height;
            buttonLayout.setLayoutParams(layoutParams);
        });

        ValueAnimator toolbarHeightAnimator = ValueAnimator.ofInt(initialToolbarTotalHeight, 0);
        toolbarHeightAnimator.addUpdateListener(animation -> {
            int height = (int) animation.getAnimatedValue();
            if (toolbar.getLayoutParams() == null) return;
            ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
            layoutParams.height = height;
            toolbar.setLayoutParams(layoutParams);
        });

        ValueAnimator tempoHeightAnimator = ValueAnimator.ofInt(initialTempoHeight, 0);
        tempoHeightAnimator.addUpdateListener(animation -> {
            int height = (int) animation.getAnimatedValue();
            if (tempoLayout.getLayoutParams() == null) return;
            ViewGroup.LayoutParams layoutParams = tempoLayout.getLayoutParams();
            layoutParams.height = height;
            tempoLayout.setLayoutParams(layoutParams);
        });

        // Create an AnimatorSet and add the animators to it
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(buttonHeightAnimator, toolbarHeightAnimator, tempoHeightAnimator);
        animatorSet.setDuration(300);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After the animation ends, set visibility to GONE for smoother UX
                buttonLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                tempoLayout.setVisibility(View.GONE);

                // Adjust the WebView layout to expand and fill the parent container
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    webView.setLayoutParams(layoutParams);
                }
                showHiddenButtonLayout();
            }
        });

        // Start the animations
        animatorSet.start();
    }

    private void showOriginalButtonLayout() {
        RelativeLayout buttonLayout = findViewById(R.id.buttonLayout);
        View toolbar = findViewById(R.id.toolbar);
        View tempoLayout = findViewById(R.id.tempoLayout);
        WebView webView = findViewById(R.id.webViewBrowser);
        View hiddenButtonLayout = findViewById(R.id.hidden_button_layout);

        if (buttonLayout == null || toolbar == null || tempoLayout == null || webView == null) {
            Log.e("MainActivity", "One or more required views are null in showOriginalButtonLayout().");
            return;
        }

        // The views are made visible at zero height so the animators below grow them from nothing.
        buttonLayout.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        tempoLayout.setVisibility(View.VISIBLE);

        // Start from zero height so the layouts can expand
        ViewGroup.LayoutParams lp1 = buttonLayout.getLayoutParams();
        if (lp1 != null) {
            lp1.height = 0;
            buttonLayout.setLayoutParams(lp1);
        }

        ViewGroup.LayoutParams lp2 = toolbar.getLayoutParams();
        if (lp2 != null) {
            lp2.height = 0;
            toolbar.setLayoutParams(lp2);
        }

        ViewGroup.LayoutParams lp3 = tempoLayout.getLayoutParams();
        if (lp3 != null) {
            lp3.height = 0;
            tempoLayout.setLayoutParams(lp3);
        }

        // Target heights are fixed dp values (110, 49 and 50), not the heights measured before
        // hiding.
        final int targetButtonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110,
                getResources().getDisplayMetrics());
        final int originalToolbarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49,
                getResources().getDisplayMetrics());
        final int originalTempoHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics());

        ValueAnimator buttonHeightAnimator = ValueAnimator.ofInt(0, targetButtonHeight);
        buttonHeightAnimator.addUpdateListener(animation -> {
            int height = (int) animation.getAnimatedValue();
            if (buttonLayout.getLayoutParams() != null) {
                ViewGroup.LayoutParams lp = buttonLayout.getLayoutParams();
                lp.height = height;  // Force numeric height
                buttonLayout.setLayoutParams(lp);
            }
        });

        ValueAnimator toolbarHeightAnimator = ValueAnimator.ofInt(0, originalToolbarHeight);
        toolbarHeightAnimator.addUpdateListener(animation -> {
            int height = (int) animation.getAnimatedValue();
            if (toolbar.getLayoutParams() != null) {
                ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
                lp.height = height;  // Force numeric height
                toolbar.setLayoutParams(lp);
            }
        });

        ValueAnimator tempoHeightAnimator = ValueAnimator.ofInt(0, originalTempoHeight);
        tempoHeightAnimator.addUpdateListener(animation -> {
            int height = (int) animation.getAnimatedValue();
            if (tempoLayout.getLayoutParams() != null) {
                ViewGroup.LayoutParams lp = tempoLayout.getLayoutParams();
                lp.height = height;  // Force numeric height
                tempoLayout.setLayoutParams(lp);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(buttonHeightAnimator, toolbarHeightAnimator, tempoHeightAnimator);
        animatorSet.setDuration(300);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Final heights are set explicitly so the layout ends at the targets, whatever the
                // last animated frame was.
                ViewGroup.LayoutParams lp1 = buttonLayout.getLayoutParams();
                if (lp1 != null) {
                    lp1.height = targetButtonHeight;
                    buttonLayout.setLayoutParams(lp1);
                }
                ViewGroup.LayoutParams lp2 = toolbar.getLayoutParams();
                if (lp2 != null) {
                    lp2.height = originalToolbarHeight;
                    toolbar.setLayoutParams(lp2);
                }
                ViewGroup.LayoutParams lp3 = tempoLayout.getLayoutParams();
                if (lp3 != null) {
                    lp3.height = originalTempoHeight;
                    tempoLayout.setLayoutParams(lp3);
                }

                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) webView.getLayoutParams();
                if (layoutParams != null) {
                    // Reverses the hide step: the WebView sits above tempoLayout again, and a
                    // subject of 0 removes the ALIGN_PARENT_BOTTOM rule.
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.tempoLayout);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    webView.setLayoutParams(layoutParams);
                }
                if (hiddenButtonLayout != null) {
                    hiddenButtonLayout.setVisibility(View.GONE);
                }
            }
        });

        animatorSet.start();
    }

}
