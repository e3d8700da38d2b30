package com.example.pdfreader;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.Room;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.k2fsa.sherpa.onnx.Main;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, HomeFragmentListener, WebBrowserFragmentListener, ExoPlayerUtils.PlaybackStateChangeListener {

    private SeekBar playbackProgressBar;
    public static MainActivity instance;
    private PDFView pdfView;
    /**
     * Static, so the extracted text outlives a single activity instance. The read button checks
     * this list together with isTextExtractionComplete.
     */
    private static List<String> pdfTextList = new ArrayList<>();
    private ImageView imageView;
    private ImageButton buttonChoose, buttonSpeak, buttonPause, buttonLang, buttonMenu, buttonNotes, buttonRead;
    private ImageButton buttonHide, buttonHide2, buttonPause2, buttonSkipB2, buttonSkipF2, buttonSkipF, buttonSkipB, trackTextButton;
    private CustomScrollView scrollView;
    private RelativeLayout buttonLayout;

    private ExoPlayerUtils exoPlayerUtils;
    private Main mainInstance;
    private MediaPlayer mediaPlayer;
    private Uri currentDocumentUri;
    private Uri webText;

    private AudioManager audioManager;
    private SplitInstallManager splitInstallManager;

    private DocumentDao documentDao;
    private boolean isPdf = false;

    /**
     * Four worker threads are shared by background tasks, including seek-bar jumps.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(4);
    private MediaSessionCompat mediaSession;
    private PlaybackStateCompat.Builder stateBuilder;
    private boolean isEditable;
    private BroadcastReceiver notesUpdateReceiver, bookmarkReceiver, stopMediaReceiver;
    private final BroadcastReceiver aiVoiceReceiver;
    private BroadcastReceiver languageFlagReceiver;
    private boolean isAIVoice = false;
    private boolean isKokoro = false;
    private boolean isTextExtractionComplete = false;
    private int playbackPage = 0; // Track the current page during playback
    private int lastPlaybackPage;
    private int sid;
    /**
     * Bound to the main looper, so posted work can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Handler debounceHandler;
    private Runnable debounceRunnable;
    private  boolean homeFragmentCreated = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "onCreate: Activity started");
        setContentView(R.layout.activity_main);
        // Initialize SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("appPreferences", Context.MODE_PRIVATE);

        // A missing key counts as a first launch, so the updater runs only once the key has been
        // stored as false.
        boolean isFirstLaunch = sharedPreferences.getBoolean("isFirstLaunch", true);

        // Run the updater only if it's not the first launch
        if (!isFirstLaunch) {
            JniLibsUpdater.startUpdate(this); // Call this only if not first launch
        } else {
            Log.d("MainActivity", "Skipping update - first launch detected.");
        }
        splitInstallManager = SplitInstallManagerFactory.create(this);

        SplitInstallStateUpdatedListener listener = state -> {
            if (state.moduleNames().contains("OCR")) {
                switch (state.status()) {
                    case SplitInstallSessionStatus.DOWNLOADING:
                        Log.d("MainActivity", "OCR module downloading...");
                        Log.d("MainActivity", "Download progress: " + state.bytesDownloaded() + "/" + state.totalBytesToDownload());
                        break;
                    case SplitInstallSessionStatus.INSTALLED:
                        Log.d("MainActivity", "OCR module installed successfully");
                        break;
                    case SplitInstallSessionStatus.INSTALLING:
                        Log.d("MainActivity", "OCR module installing...");
                        break;
                    case SplitInstallSessionStatus.FAILED:
                        Log.e("MainActivity", "OCR module installation failed with error code: " + state.errorCode());
                        break;
                    case SplitInstallSessionStatus.CANCELED:
                        Log.d("MainActivity", "OCR module installation was canceled");
                        break;
                    default:
                        Log.d("MainActivity", "OCR module installation status: " + state.status());
                        break;
                }
            }
        };
        // The listener is registered before startInstall, so status updates from the new session
        // are logged. It reacts only to sessions that include "OCR".
        splitInstallManager.registerListener(listener);

        // The download is requested only when the module is missing. A failure is logged, and the
        // rest of onCreate goes on without it.
        if (!splitInstallManager.getInstalledModules().contains("OCR")) {
            SplitInstallRequest request = SplitInstallRequest.newBuilder()
                    .addModule("OCR")
                    .build();

            splitInstallManager.startInstall(request)
                    .addOnSuccessListener(sessionId -> Log.d("MainActivity", "OCR module download started with session ID: " + sessionId))
                    .addOnFailureListener(e -> Log.e("MainActivity", "Failed to initiate download of OCR module", e));
        } else {
            Log.d("MainActivity", "OCR module already installed. Proceeding to initialize features.");
        }
        // Initialize ExoPlayerUtils
        initializeExoPlayerUtils();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        scrollView = findViewById(R.id.scrollView);
        pdfView = findViewById(R.id.pdfView);
        imageView = findViewById(R.id.imageView);
        buttonLayout = findViewById(R.id.buttonLayout);
        // When the activity is recreated, the fragment manager restores the fragments that already
        // exist, so HomeFragment is added only on a fresh start.
        if (savedInstanceState == null && !homeFragmentCreated) {
            Log.d("MainActivity", "onCreate: loading HomeFragment");

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new HomeFragment(), "HomeFragment")
                    .commit();

            // Set the flag to true to prevent duplicates
            homeFragmentCreated = true;

            // Hide button layout initially
            buttonLayout.setVisibility(View.GONE);
        } else {
            Log.d("MainActivity", "onCreate: savedInstanceState is not null or HomeFragment already created");
        }



        buttonRead = findViewById(R.id.buttonRead);
        buttonRead.setOnClickListener(v -> {
            if (currentDocumentUri != null) {
                showLoadingDialog();

                String documentKey = currentDocumentUri.toString();

                stopAndResetPlayback();
                // If text is already extracted, reading mode opens at once, with null text and the
                // URI string as the document key.
                if (!pdfTextList.isEmpty() && isTextExtractionComplete) {
                    hideLoadingDialog();
                    openReadingMode(null, true, false, documentKey, false);
                } else {
                    // Re-posts itself every 200 ms until the shared list has text and extraction
                    // is flagged complete. The loading dialog stays up until then.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pdfTextList != null && !pdfTextList.isEmpty() && isTextExtractionComplete) {
                                hideLoadingDialog();
                                // The text passed on is the list's toString form, so pages "a" and
                                // "b" arrive as "[a, b]", brackets and separators included.
                                String fullText = pdfTextList.toString();
                                boolean isNotesFile = checkIfNotesFile(currentDocumentUri);
                                openReadingMode(fullText, true, isNotesFile, documentKey, false);
                                Log.d("MainActivity", "is text extraction complete: " + isTextExtractionComplete);
                            } else {
                                handler.postDelayed(this, 200);
                                Log.d("MainActivity", "runnable task is running every 200 ms");
                            }
                        }
                    });
                }
            } else if (isWebBrowserFragmentVisible()) {
                saveWebPageContent();
                // Gives saveWebPageContent 300 ms to set webText. If webText is still null then,
                // the tap does nothing.
                handler.postDelayed(() -> {
                    if (webText != null) {
                        extractTextFromDocumentAsync(webText, false, fullText -> {
                            openReadingMode(fullText, isPdf, false, webText.toString(), isEditable);
                        });
                    }
                }, 300);
            } else {
                Toast.makeText(this, "Please load a document first.", Toast.LENGTH_SHORT).show();
            }

        });

        Intent intent = getIntent();
        if (intent != null) {
            Log.d("MainActivity", "onCreate: Received intent with action: " + intent.getAction());

            if (intent != null && "OPEN_WEB_BROWSER".equals(intent.getAction())) {
                String url = intent.getStringExtra("bookmarkUrl");
                if (url != null && !url.isEmpty()) {
                    openWebBrowserWithUrl(url);
                }
            } else {
                Uri documentUri = intent.getData();
                String fileName = intent.getStringExtra("fileName");
                String textContent = intent.getStringExtra("textContent");
                if (documentUri != null) {
                    documentUri.toString();
                }

                isEditable = intent.getBooleanExtra("isEditable", false);
                Log.d("MainActivity", "onCreate: Received document with URI: " + documentUri + ", fileName: " + fileName + " and textContent: " + textContent);
                Log.d("MainActivity", "onCreate: isEditable flag: " + isEditable);

                // With text content present, the document is handled even if the URI is null.
                // Without text, a URI is required.
                if (textContent != null && !textContent.isEmpty()) {
                    checkIfNotesFile(documentUri);
                    handleDocumentUri(documentUri, fileName, isEditable);
                } else if (documentUri != null) {
                    handleDocumentUri(documentUri, fileName, isEditable);
                }
            }
        } else {
            Log.d("MainActivity", "onCreate: No intent received");
        }


        // pdfbox-android needs its resources initialised before any PDFBox parsing. Text
        // extraction for loaded documents depends on this.
        PDFBoxResourceLoader.init(getApplicationContext());

        buttonChoose = findViewById(R.id.buttonChoose);
        buttonSpeak = findViewById(R.id.buttonSpeak);
        buttonPause = findViewById(R.id.buttonPause);
        buttonLang = findViewById(R.id.buttonLang);
        buttonSkipF = findViewById(R.id.buttonSkipF);
        buttonSkipB  = findViewById(R.id.buttonSkipB);
        buttonMenu = findViewById(R.id.buttonMenu);
        buttonNotes = findViewById(R.id.buttonNotes);
        trackTextButton = findViewById(R.id.trackTextButton);
        buttonHide = findViewById(R.id.buttonHide);
        buttonHide2 = findViewById(R.id.buttonHide2);
        buttonPause2 = findViewById(R.id.buttonPause2);
        buttonSkipB2 = findViewById(R.id.buttonSkipB2);
        buttonSkipF2 = findViewById(R.id.buttonSkipF2);

        buttonPause2.setOnClickListener(v -> pauseResumeSpeaking());// Pause or resume reading
        buttonSkipF2.setOnClickListener(v -> skipForward());// Skip current highlighted text one chunk forward
        buttonSkipB2.setOnClickListener(v -> skipBackward());// Skip current highlighted text one chunk backwards

        // Register the language flag receiver
        IntentFilter languageFlagFilter = new IntentFilter("com.ttstools.voicepal.UPDATE_LANGUAGE_FLAG");
        LocalBroadcastManager.getInstance(this).registerReceiver(languageFlagReceiver, languageFlagFilter);
        IntentFilter notesUpdateFilter = new IntentFilter("NOTES_UPDATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(notesUpdateReceiver, notesUpdateFilter);

        IntentFilter bookmarkFilter = new IntentFilter("UPDATE_BOOKMARKS");
        LocalBroadcastManager.getInstance(this).registerReceiver(bookmarkReceiver, bookmarkFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(stopMediaReceiver, new IntentFilter("STOP_MEDIA"));
        // aiVoiceReceiver is registered for two actions here and at 285, so its handler has to
        // tell them apart by action.
        LocalBroadcastManager.getInstance(this).registerReceiver(aiVoiceReceiver, new IntentFilter("com.ttstools.voicepal.SET_AI_VOICE_FLAG"));

        IntentFilter ttsInitializationFilter = new IntentFilter("com.ttstools.voicepal.TTS_INITIALIZATION_FLAG");
        LocalBroadcastManager.getInstance(this).registerReceiver(aiVoiceReceiver, ttsInitializationFilter);

        loadNotes();

        // The saved speaker id and Kokoro flag are read before initializeTTS at 327 runs.
        sid = getSelectedSid();
        isKokoro = getKokoroFlag();

        // Set up button listeners


        // Set up a click listener for buttonHide2
        buttonHide2.setOnClickListener(v -> {
            findViewById(R.id.hidden_button_layout).setVisibility(View.GONE); // Hide the new button layout
            showOriginalButtonLayout();
            showPlaybackProgressBar();

        });

        // Set up a click listener for buttonHide
        buttonHide.setOnClickListener(v -> {
            hideOriginalButtonLayout();
            hidePlaybackProgressBar();

        });


        buttonChoose.setOnClickListener(v -> {
            // Android 11 and later use all-files access, while older versions use the runtime read
            // permission. In both cases the picker opens only when access is already granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11 and above
                if (!Environment.isExternalStorageManager()) {
                    requestManageExternalStoragePermission();
                } else {
                    openFilePicker();
                }
            } else { // Below Android 11
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 100 identifies this request in the permission result callback.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                } else {
                    openFilePicker();
                }
            }
        });

        initializeTTS(null);

        buttonSpeak.setOnClickListener(v -> {
            // Animate button click
            animateButton(buttonSpeak);

            // Fetch the current fragment in the container
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (currentFragment instanceof WebBrowserFragment && currentFragment.isVisible()) {
                WebBrowserFragment webBrowserFragment = (WebBrowserFragment) currentFragment;
                // Extract and speak web content
                stopTTSOnnx();
                stopMediaPlayer();
                webBrowserFragment.injectReadabilityAndExtractContentForSpeech(false);

            } else {
                // Show TTS options dialog for other cases
                showSpeakOptionsDialog(v);
            }
        });

        buttonPause.setOnClickListener(v -> {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (currentFragment instanceof WebBrowserFragment && currentFragment.isVisible()) {
                WebBrowserFragment webBrowserFragment = (WebBrowserFragment) currentFragment;
                pauseResumeSpeaking();
                Log.w("MainActivity", "Pausing/Resuming playback for WebBrowserFragment.");
            } else {
                Log.w("MainActivity", "Pausing/Resuming playback for non-web component.");
                pauseResumeSpeaking();
            }
        });


        buttonLang.setOnClickListener(v -> {
            animateButton(buttonLang);
            showLanguageDialog();
            // Playback is reset one second after the dialog opens, whatever the user picks.
            handler.postDelayed(() -> {
                stopAndResetPlayback();
            }, 1000); // Delay in milliseconds

        });

        buttonSkipF.setOnClickListener(v -> {
            animateButton(buttonSkipF);
            skipForward();
        });


        buttonSkipB.setOnClickListener(v -> {
            // Animate button click
            animateButton(buttonSkipB);

            // Fetch the current fragment in the container
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (currentFragment instanceof WebBrowserFragment && currentFragment.isVisible()) {
                WebBrowserFragment webBrowserFragment = (WebBrowserFragment) currentFragment;
                skipBackward();
                Log.w("MainActivity", "Skipping backward for Web");
            } else {
                skipBackward();
            }
        });

        buttonMenu.setOnClickListener(v -> {
            animateButton(buttonMenu);
            showMenuDialog();
        });

        buttonNotes.setOnClickListener(v -> {
            animateButton(buttonNotes);
            showNotesDialog();
        });

        trackTextButton.setOnClickListener(v -> toggleTrackText());

        initializeMediaPlayer();
        // Check and request the required permissions
        checkAndRequestPermissions();

        // With destructive fallback, a schema version change without a migration drops the tables
        // and their stored documents. Room rejects queries on the main thread by default, so
        // documentDao calls have to run elsewhere.
        documentDao = Room.databaseBuilder(getApplicationContext(), AppDatabase.class, "document-database")
                .fallbackToDestructiveMigration()
                .build()
                .documentDao();
        mediaPlayer = new MediaPlayer();
        // Initialize MediaSession
        mediaSession = new MediaSessionCompat(this, "MyAppMediaSession");

        // Initialize PlaybackStateCompat.Builder with actions you want to handle
        stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE);

// Set the initial playback state as paused
        mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, 0L, 1.0f).build());
// Register MediaSession callback to handle media button events
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                pauseResumeSpeaking();  // Call the play/pause function for TTS or any playback
            }

            @Override
            public void onPause() {
                super.onPause();
                pauseResumeSpeaking();
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
                skipForward();
            }

            @Override
            public void onRewind() {
                super.onRewind();
                // Speech is paused before recognition starts, so the two do not run at the same
                // time. The rewind action records a note instead of moving back.
                pauseResumeSpeaking();
                recognizeSpeechAndSaveNote();

            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // A button press sends both a down and an up event. Acting only on the down event
                // keeps each press from toggling twice.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            pauseResumeSpeaking();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            playMedia();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            pauseResumeSpeaking();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            skipForward();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            // The previous-track key records a spoken note rather than skipping
                            // back.
                            recognizeSpeechAndSaveNote();
                            return true;
                    }
                }
                // Keys not listed here, and up events, go to the default handling.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });


// Set MediaSession to active
        mediaSession.setActive(true);


        mainInstance = new Main();
        // This static reference keeps the latest activity reachable from other classes until it is
        // replaced.
        instance = this;
        // Pass the MediaSessionCompat instance to ExoPlayerUtils
        exoPlayerUtils.setMediaSession(mediaSession);
        isAIVoice = getAiVoiceFlag();
        // The flag shows the saved country only in AI voice mode. Otherwise null is passed.
        if (isAIVoice) {
            String countryCode = getSavedCountryCode(); // Retrieve the correct country code
            updateLanguageFlag(countryCode);
        } else {
            updateLanguageFlag(null);
        }

        playbackProgressBar = findViewById(R.id.playbackProgressBar);
        Log.d("MainActivity", "Playback progress bar initialized.");

        playbackProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user start a jump. The listener at 527 moves the bar with
                // setProgress, which reports fromUser as false, so playback updates never loop
                // back into a seek.
                if (fromUser) {
                    if (debounceRunnable != null) {
                        // Each new position cancels the jump still waiting. Only a position held
                        // for 80 ms starts skipToChunk, so dragging across the bar does not fire
                        // one skip per step.
                        debounceHandler.removeCallbacks(debounceRunnable);
                    }
                    debounceRunnable = () -> {
                        int targetChunkId = calculateChunkFromProgress(progress);
                        Log.d("MainActivity", "Debounced jump to chunk: " + targetChunkId);
                        // The jump runs on the pool, not the main thread. Several quick releases
                        // can queue jumps that then run in order.
                        executorService.execute(() -> skipToChunk(targetChunkId));
                    };
                    debounceHandler.postDelayed(debounceRunnable, 80);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("MainActivity", "SeekBar touch started.");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("MainActivity", "SeekBar touch stopped.");
            }
        });

        Log.d("MainActivity", "Starting progress bar updater.");

        // Set the ChunkPathChangeListener
        exoPlayerUtils.setChunkPathChangeListener(chunkPath -> {
            Log.d("MainActivity", "ChunkPathChangeListener triggered. Chunk path: " + chunkPath);

            if (chunkPath != null) {
                // Maps the chunk now playing to a bar position, so the bar follows playback
                // without any input from the user.
                int chunkId = exoPlayerUtils.extractChunkIdFromPath(chunkPath);
                Log.d("MainActivity", "Extracted chunk ID: " + chunkId);

                int progress = calculateProgressFromChunk(chunkId);
                playbackProgressBar.setProgress(progress);
                Log.d("MainActivity", "Progress bar updated to: " + progress);
            } else {
                Log.w("MainActivity", "Chunk path is null. Progress bar update skipped.");
            }
        });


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

    /**
     * The bar is looked up late in onCreate. Calls that arrive earlier find it null and do
     * nothing.
     */
    @Override
    public void hidePlaybackProgressBar() {
        if (playbackProgressBar != null) {
            playbackProgressBar.setVisibility(View.GONE);
        }
    }

    public void showPlaybackProgressBar() {
        if (playbackProgressBar != null) {
            playbackProgressBar.setVisibility(View.VISIBLE);
        }
        Log.d("ProgressBar", "MainActivity: Showing progress bar");
    }

    // Utility methods
    public void updatePageProgress() {
        TextView pageProgress = findViewById(R.id.pageProgress);
        // Page progress is updated only for documents. While the web browser fragment is visible,
        // the label is left as it is.
        if (!isWebBrowserFragmentVisible()) {

        int playbackPage = getPlaybackPage();
            // lastPlaybackPage starts at 0. The first call on page 0 therefore leaves text
            // tracking alone, and each later page change toggles it once.
            if (playbackPage != lastPlaybackPage) {
                toggleTrackText();
                lastPlaybackPage = playbackPage;
            }

            // The local playbackPage hides the field of the same name, so this +2 changes only the
            // label. For example, a playback page of 3 on a 10-page PDF shows "5/10".
            playbackPage += 2;  //page correction

        int pdfPageCount = pdfView.getPageCount();
            String playbackPageText = playbackPage + "/" + pdfPageCount;
        Log.d("MainActivity", "Updating page progress " + playbackPageText);
        pageProgress.setText(playbackPageText);
        }
    }

}
