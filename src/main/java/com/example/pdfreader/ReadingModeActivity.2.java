package com.example.pdfreader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.k2fsa.sherpa.onnx.Main;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReadingModeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, CustomActionModeCallback.OnCustomActionModeListener {
    private Toolbar toolbarReadingMode;
    private TextView textView;
    private LinearLayout textContainer;
    private CustomScrollView scrollView;
    private ImageButton buttonSpeak, buttonPause, buttonSkipF, buttonSkipB, buttonMenu, buttonNotes, buttonJumpToPage, buttonLang;
    private ImageButton buttonSearchText, buttonTextSize, buttonToggleColorScheme, buttonShowDocumentText, buttonTrackText;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private AudioManager audioManager;
    private String originalTextContent;
    private MediaSessionCompat mediaSession;
    private int playbackPage;
    private String documentKey;
    private PlaybackStateCompat.Builder stateBuilder;
    private List<String> pagesText = new ArrayList<>();
    private int currentPage = 0;
    private List<Sentence> sentences = new ArrayList<>();
    private List<Sentence> currentPageSentences = new ArrayList<>();
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean isPlaying = false;
    private boolean showDocumentText = false;
    private boolean isTrackTextEnabled = false;
    private boolean isMediaPlayerPrepared = false;
    private DocumentDao documentDao;
    private Uri currentDocumentUri;
    private EditText input;
    private SpeechToTextHelper speechToTextHelper;
    private boolean isAIVoice = false;
    private RelativeLayout buttonLayout;
    private boolean isKokoro = false;
    private boolean isEditable;

    /**
     * Index of the sentence highlighted again when tracking is switched on.
     */
    private int highlightSentenceIndex;

    /**
     * Overwritten in onCreate with the value from getSelectedSid.
     */
    public int sid = 0;

    private boolean isTextExtractionComplete = false;

    /**
     * Registered through LocalBroadcastManager, so only broadcasts from inside this app reach it,
     * and it runs on the main thread.
     */
    private BroadcastReceiver notesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("NOTES_UPDATED".equals(intent.getAction())) {
                // Notes have been updated externally, refresh the display
                loadNotes();
            }
        }
    };

    private Main mainInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_mode);


        SharedPreferences prefs = getSharedPreferences("TutorialPrefs", Context.MODE_PRIVATE);
        boolean isFirstLaunch = prefs.getBoolean("isFirstLaunchReadingMode", true);
        showTutorial(prefs);

        // Initialize DocumentDao
        documentDao = AppDatabase.getDatabase(this).documentDao();

        // Initialize TTS
        initializeTTS();
        isTextExtractionComplete = true;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        buttonLayout = findViewById(R.id.buttonLayout);
        mediaPlayer = new MediaPlayer();

        // Audio focus rules. A duck lowers the volume to 10% and the next gain restores 100%. A
        // transient loss only pauses, so the player stays prepared and gain can resume it. A
        // permanent loss releases the player and nulls it, so gain then does nothing until a new
        // player is created.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Resumes only a prepared player that is not already playing. Calling
                        // start() before preparation finishes would put MediaPlayer into its error
                        // state.
                        if (mediaPlayer != null && !mediaPlayer.isPlaying() && isMediaPlayerPrepared) {
                            mediaPlayer.start();
                        }
                        if (mediaPlayer != null) {
                            mediaPlayer.setVolume(1.0f, 1.0f);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                            // Cleared together with the release so the gain branch never calls
                            // start() on a released player.
                            isMediaPlayerPrepared = false; // Reset the flag
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.setVolume(0.1f, 0.1f);
                        }
                        break;
                }
            }
        };

        toolbarReadingMode = findViewById(R.id.toolbarReadingMode);
        setSupportActionBar(toolbarReadingMode);

        textContainer = findViewById(R.id.textContainer);
        scrollView = findViewById(R.id.scrollView);

        // The text view is built in code and added to the container rather than taken from the
        // layout.
        textView = new TextView(this);
        textContainer.addView(textView);

        boolean isPdf = getIntent().getBooleanExtra("isPdf", false);
        String documentTextFilePath = getIntent().getStringExtra("documentTextFilePath");

        Intent intent = getIntent();
        if (intent != null) {
            Log.d("ReadingModeActivity", "Intent received in onCreate");
            documentKey = intent.getStringExtra("documentKey");
            // The document key doubles as the document URI string.
            currentDocumentUri = Uri.parse(documentKey);
            Log.d("ReadingModeActivity", "Document Key: " + documentKey);
            Log.d("ReadingModeActivity", "Current Document URI: " + currentDocumentUri);

            int initialPage = intent.getIntExtra("initialPage", 0);
            Log.d("ReadingModeActivity", "Initial Page: " + initialPage);

            isEditable = intent.getBooleanExtra("isEditable", false);
            Log.d("ReadingModeActivity", "Is Editable: " + isEditable);

            boolean isNotesFile = intent.getBooleanExtra("isNotesFile", false);
            Log.d("ReadingModeActivity", "Is Notes File: " + isNotesFile);

            String command = intent.getStringExtra("command");
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            // Reset the app state if necessary
            if ("resetAppState".equals(command)) {
                resetAppState();
            }

            if (isPdf) {
                Log.d("ReadingModeActivity", "Document is a PDF");
                // PDF text is not passed in the intent; it is read from the list held by
                // MainActivity.
                pagesText = MainActivity.getPdfTextList();
                Log.d("ReadingModeActivity", "PDF Pages Text Size: " + (pagesText != null ? pagesText.size() : "null"));

                if (pagesText != null && !pagesText.isEmpty()) {
                    if (isEditable) {
                        Log.d("ReadingModeActivity", "Displaying editable page for PDF");
                        displayEditablePage(initialPage);
                    } else {
                        Log.d("ReadingModeActivity", "Displaying non-editable page for PDF");
                        setInitialPageForPdf(initialPage);
                    }
                } else {
                    Log.w("ReadingModeActivity", "No text available to display for PDF");
                    Toast.makeText(this, "No text available to display.", Toast.LENGTH_SHORT).show();
                }

            } else if (documentTextFilePath != null) {
                Log.d("ReadingModeActivity", "Document is not a PDF, reading from file path: " + documentTextFilePath);
                originalTextContent = readTextFromFile(documentTextFilePath);

                if (originalTextContent != null && !originalTextContent.isEmpty()) {

                    String formattedText = originalTextContent;
                    // Math.min keeps substring inside bounds for texts shorter than 10000
                    // characters.
                    Log.d("ReadingModeActivity", "Formatted Text: " + formattedText.substring(0, Math.min(formattedText.length(), 10000)) + "...");

                    if (isEditable) {
                        Log.d("ReadingModeActivity", "Splitting text into pages for editable mode");
                        pagesText = splitTextIntoPages(originalTextContent, isNotesFile);
                        displayEditablePage(initialPage);
                    } else {
                        if (isNotesFile) {
                            Log.d("ReadingModeActivity", "Displaying notes text in non-editable mode");
                            displayNotesText(originalTextContent);
                        } else {
                            Log.d("ReadingModeActivity", "Displaying document text in non-editable mode");
                            displayDocumentText(originalTextContent);
                        }
                    }
                } else {
                    Log.w("ReadingModeActivity", "No text available to display for non-PDF document");
                    // An empty editable document still gets one blank page, so the editor has a
                    // page to show and the user can start writing.
                    if (isEditable) {
                        Log.d("ReadingModeActivity", "Displaying empty editable page");
                        pagesText = new ArrayList<>();
                        pagesText.add("");
                        displayEditablePage(initialPage);
                    } else {
                        Toast.makeText(this, "No text available to display.", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Log.w("ReadingModeActivity", "No document text file path available");
                Toast.makeText(this, "No text available to display.", Toast.LENGTH_SHORT).show();
            }
        }

        // Register the broadcast receivers for the language flag and AI voice flag
        IntentFilter filter = new IntentFilter("com.ttstools.voicepal.UPDATE_LANGUAGE_FLAG");
        LocalBroadcastManager.getInstance(this).registerReceiver(languageFlagReceiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(aiVoiceReceiver, new IntentFilter("com.ttstools.voicepal.SET_AI_VOICE_FLAG"));

        // Register the receiver for note updates
        LocalBroadcastManager.getInstance(this).registerReceiver(notesUpdateReceiver,
                new IntentFilter("NOTES_UPDATED"));

        IntentFilter flagFeedback = new IntentFilter("com.ttstools.voicepal.TTS_INITIALIZATION_FLAG");
        LocalBroadcastManager.getInstance(this).registerReceiver(aiVoiceReceiver, flagFeedback);



        sid = getSelectedSid();
        isKokoro = getKokoroFlag();

        loadNotes();
        createNotesFolder();

        Log.d("ReadingModeActivity", "ReadingModeActivity started. isPdf: " + isPdf);

        // Initialize buttons
        buttonSpeak = findViewById(R.id.buttonSpeak);
        buttonPause = findViewById(R.id.buttonPause);
        buttonSkipB = findViewById(R.id.buttonSkipB);
        buttonSkipF = findViewById(R.id.buttonSkipF);
        buttonLang = findViewById(R.id.buttonLang);
        buttonMenu = findViewById(R.id.buttonMenu);
        buttonNotes = findViewById(R.id.buttonNotes);
        buttonJumpToPage = findViewById(R.id.buttonJumpToPage);
        buttonTextSize = findViewById(R.id.buttonTextSize);
        buttonToggleColorScheme = findViewById(R.id.buttonToggleColorScheme);
        buttonSearchText = findViewById(R.id.buttonSearchText);
        buttonShowDocumentText = findViewById(R.id.buttonShowDocumentText);

        // The toggle refreshes both the notes view and the TTS sentences, so speech follows the
        // text that is shown.
        buttonShowDocumentText.setOnClickListener(v -> {
            showDocumentText = !showDocumentText;
            if (showDocumentText) {
                // Show original text
                buttonShowDocumentText.setImageResource(R.drawable.original_text_show);
                Log.d("ReadingModeActivity", "ImageButton toggled: Show original text.");
            } else {
                // Hide original text
                buttonShowDocumentText.setImageResource(R.drawable.original_text_hide);
                Log.d("ReadingModeActivity", "ImageButton toggled: Hide original text.");
            }
            updateNotesTextView();
            updateTTSSentences();
        });

        // When buttonSpeak is clicked, start the save and extract process
        buttonSpeak.setOnClickListener(v -> {
            if (isEditable) {
                Log.d("ReadingModeActivity", "buttonSpeak clicked. Starting save and extract process.");

                Log.d("ReadingModeActivity", "Text saved. Now extracting text from custom note.");
                extractTextFromCustomNote();
                requestAudioFocusAndSpeak(() -> speakFromCurrentPage());
            } else {
                // If isEditable is false, continue with the original functionality
                requestAudioFocusAndSpeak(() -> speakFromCurrentPage());
            }
        });

        buttonPause.setOnClickListener(v -> pauseSpeaking());
        buttonSkipB.setOnClickListener(v -> skipBackward());
        buttonSkipF.setOnClickListener(v -> skipForward());
        buttonLang.setOnClickListener(v -> showLanguageDialog());
        buttonMenu.setOnClickListener(v -> showMenuDialog());
        buttonNotes.setOnClickListener(v -> showNotesDialog());
        buttonJumpToPage.setOnClickListener(v -> showJumpToPageDialog(v));
        buttonTextSize.setOnClickListener(v -> showTextSizePopup());
        buttonToggleColorScheme.setOnClickListener(v -> toggleColorScheme());

        buttonTrackText = findViewById(R.id.trackTextButton);
        buttonTrackText.setOnClickListener(v -> {
            isTrackTextEnabled = !isTrackTextEnabled;
            if (isTrackTextEnabled) {
                Toast.makeText(getApplicationContext(), "Tracking is ON", Toast.LENGTH_SHORT).show();
                // playbackPage is the page being spoken and currentPage is the one on screen.
                // Turning tracking on brings the view back to playback. The page is displayed
                // before highlighting so the highlight lands on the new page's text.
                if (currentPage != playbackPage) {
                    displayPage(playbackPage);
                    currentPage = playbackPage;
                    updateToolbarTitle();
                    highlightSentence(highlightSentenceIndex);
                }
                // Also runs when the pages already match, so both values are equal whenever
                // tracking is on. Turning tracking off leaves the view where it is.
                currentPage = playbackPage;
            } else {
                Toast.makeText(getApplicationContext(), "Tracking is OFF", Toast.LENGTH_SHORT).show();
            }
        });

        buttonSearchText.setOnClickListener(v -> {
            showSearchTextPopup(v);
        });

        // Recognized speech goes into input, which stays null until a field has been assigned to
        // it. Results that arrive before then only show an error toast.
        speechToTextHelper = new SpeechToTextHelper(this, new SpeechToTextHelper.SpeechToTextListener() {
            @Override
            public void onSpeechResults(String spokenText) {
                if (input != null) {
                    input.setText(spokenText);
                } else {
                    Log.e("ReadingModeActivity", "EditText input is null. Cannot set text.");
                    Toast.makeText(ReadingModeActivity.this, "Error: Input field not found.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSpeechError() {
                Toast.makeText(ReadingModeActivity.this, "Error recognizing speech", Toast.LENGTH_SHORT).show();
            }
        });

        // Guarded so get(currentPage) is never called on a null or empty page list. sentences
        // covers every page, while currentPageSentences covers only the page at currentPage.
        if (pagesText != null && !pagesText.isEmpty()) {
            sentences = extractSentences(pagesText);
            currentPageSentences = extractSentences(Collections.singletonList(pagesText.get(currentPage)));
        }

        // For non-PDF documents the last played position is restored first. Sentences are then
        // rebuilt from the final pagesText, and the page holding that sentence is shown. Editable
        // mode skips that last step because displayEditablePage already drew the page.
        if (!isPdf) {
            loadLastPlayedIndices();
        }

        if (!isPdf) {
            sentences = extractSentences(pagesText);


            if (!isEditable) {
                displayPageForSentence();
            }

        }

        // Applied after the pages are built so the saved size reaches the views that already
        // exist.
        float savedTextSize = getTextSizePreference();
        applyTextSizeToAllPages(savedTextSize);

        mediaSession = new MediaSessionCompat(this, "MyAppMediaSession");
        stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE);

        // Starts out paused at position 0 with a playback speed of 1.
        mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 1).build());

        // Play and pause both route to pauseSpeaking. Rewind does not seek: it stops speech and
        // records a spoken note instead.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                pauseSpeaking();
            }

            @Override
            public void onPause() {
                super.onPause();
                pauseSpeaking();
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
                skipForward();
            }

            @Override
            public void onRewind() {
                super.onRewind();
                pauseSpeaking();
                recognizeSpeechAndSaveNote();
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only ACTION_DOWN is handled, so each press acts once and the matching key-up is
                // ignored. Keys not listed here fall through to the default session handling.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            skipForward();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            pauseSpeaking();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            pauseSpeaking();
                            return true;
                        // Unlike onRewind, this path starts note recognition without calling
                        // pauseSpeaking first.
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            recognizeSpeechAndSaveNote();
                            return true;

                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });
        // Until the session is active it receives no media button events.
        mediaSession.setActive(true);

        ImageButton buttonHide = findViewById(R.id.buttonHide);
        ImageButton buttonHide2 = findViewById(R.id.buttonHide2);

        // Initialize the hidden layout buttons
        ImageButton buttonPause2 = findViewById(R.id.buttonPause2);
        ImageButton buttonSkipB2 = findViewById(R.id.buttonSkipB2);
        ImageButton buttonSkipF2 = findViewById(R.id.buttonSkipF2);

        buttonPause2.setOnClickListener(v -> pauseSpeaking());
        buttonSkipF2.setOnClickListener(v -> skipForward());
        buttonSkipB2.setOnClickListener(v -> skipBackward());

        // The two button rows swap: hiding one shows the other.
        buttonHide2.setOnClickListener(view -> {
            // Hide the hidden layout and restore the original one
            findViewById(R.id.hidden_button_layout).setVisibility(View.GONE);
            showOriginalButtonLayout();
        });

        buttonHide.setOnClickListener(view -> hideOriginalButtonLayout());

        mainInstance = new Main();
        // This log shows the value held before it is reloaded from storage on the next line.
        Log.d("onCreate - ReadingMode", "isAIVoice: " + isAIVoice);
        isAIVoice = getAiVoiceFlag(); // Re-check and update based on the latest stored value
        getSavedAiVoiceModel();

        // Posted 200 ms later on the main thread, so it runs after onCreate has returned. In AI
        // voice mode the saved country code is passed and may be null. Otherwise null is always
        // passed.
        Handler langFlagHandler = new Handler(Looper.getMainLooper());
        if (isAIVoice) {
            langFlagHandler.postDelayed(() -> {
                String countryCode = getSavedCountryCode();
                updateLanguageFlag(countryCode);
            }, 200);
        } else {
            langFlagHandler.postDelayed(() -> {
                updateLanguageFlag(null);
            }, 200);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("MainActivity", "Orientation changed to landscape.");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("MainActivity", "Orientation changed to portrait.");
        }
    }

    private String getSavedCountryCode() {
        SharedPreferences sharedPref = getSharedPreferences("tts_settings", MODE_PRIVATE);
        // Returns null when nothing has been saved, so callers must accept null.
        return sharedPref.getString("selected_country_code", null); // Default to null if not found
    }

    /**
     * Reports the AI voice flag as last read from storage or set by a receiver.
     */
    public boolean isAIVoiceOn() {
        return isAIVoice;
    }

}
