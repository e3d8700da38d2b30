package com.example.pdfreader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.k2fsa.sherpa.onnx.Main;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main screen. It acts as the TextToSpeech init callback, listens to the home and web browser
 * fragments, and receives playback state changes from ExoPlayerUtils. Most of its state is driven
 * by the broadcast receivers declared below.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, HomeFragmentListener, WebBrowserFragmentListener, ExoPlayerUtils.PlaybackStateChangeListener {

    private static final String TAG = "MainActivity";

    private static final int REQUEST_CODE_VOICE_SELECTION = 2;
    public static MainActivity instance;
    public static final int REQUEST_CODE_LIBRARY_DOCUMENT = 1001;
    private static List<String> pdfTextList = new ArrayList<>();

    private static final int PICK_PDF_FILE = 1;
    private static final int PERMISSION_REQUEST_CODE = 100;
    private static final int MAX_AUDIO_QUEUE_SIZE = 20;
    /**
     * Web text allows a longer queue than PDFs, 60 files against 20.
     */
    private static final int MAX_AUDIO_QUEUE_SIZE_WEB = 60;
    private static final int DEFAULT_INITIAL_PAGE = -1;
    // Request code for picking a directory
    private static final int PICK_DIRECTORY_REQUEST_CODE = 102;
    private static final int MANAGE_EXTERNAL_STORAGE_REQUEST_CODE = 101;
    private static final String PREFS_NAME = "TutorialPrefs";
    private static final String KEY_FIRST_LAUNCH = "";
    private static final String SHARED_NOTES_FILE_NAME = "shared_notes.json";
    private static final long TTS_INIT_TIMEOUT_MS = 5000; // 5 seconds timeout
    private static final int MAX_PROGRESS = 100;

    // Request code for the directory permission
    private static final int REQUEST_CODE_DIRECTORY_PERMISSION = 104;
    private final String DYNAMIC_FEATURE_MODULE_NAME = "OCR";
    private static final long SILENT_WAIT_DURATION_MS = 20;
    /**
     * Seeking forward or back moves by 30000 ms per press.
     */
    private static final int SKIP_TIME_MS = 30000; // Time to seek in milliseconds (30 seconds)
    /**
     * Final, so every thread synchronizing on it uses the same monitor. Reassigning it would let
     * two threads hold different locks at the same time.
     */
    private final Object fileLock = new Object();
    private boolean wasAudioPlayed = false;
    private int audioChunkCounter = 0;
    private int chunkCounter = 0;
    int chunkSize = 480;
    private List<String> webTextList = new ArrayList<>(); // For web text chunks
    private Queue<String> textQueue = new LinkedList<>(); // Store text to be processed
    private Queue<String> audioQueue = new LinkedList<>(); // Store audio files waiting for playback
    private List<String> playedAudioList = new ArrayList<>(); // List to store audio files in the order they were played
    private List<String> playedChunks = new ArrayList<>(); // List to track played chunks
    private List<String> tempAudioFiles = new ArrayList<>();  // List to store temporary file paths
    private List<Integer> indicesWithNewLines = new ArrayList<>();
    private ArrayList<Integer> indicesWithNewLinesReadingMode = new ArrayList<>();
    private String pdfText = ""; // To hold text from each PDF page
    private TextToSpeech ttsSpeak; // TTS for reading text
    private TextToSpeech ttsSave; // TTS for saving speech as MP3
    private WebBrowserFragment webBrowserFragment; // Declare the WebBrowserFragment reference
    private String lastSpokenText = ""; // Store the last spoken text for pause/resume
    private int currentPage = 0; // Store the current page index
    private int currentCharIndex = 0; // Store the current character index
    private boolean isPaused = false; // Pause flag
    private boolean isPdf = false; // Flag for PDF or web link
    private boolean isAIVoice = false; // AI settings flag
    private boolean isKokoro = false;
    private boolean isMediaPlayerPrepared = false;
    private boolean isTtsSynthesizing = false; // Track TTS synthesis
    private boolean isTranslationEnabled = false;
    private float playbackSpeed = 1.0f; // Default playback speed
    private LinearLayout speakOptionsLayout;
    private LinearLayout progressContainer;
    private ProgressBar progressBar;
    private TextView progressText;
    private ProgressDialog progressDialog;
    private Dialog customProgressDialog;
    private Dialog customProgressDialogMini;
    private Dialog saveAudioDialog; // Keep a reference to the dialog
    private Dialog languageDialog;
    private ImageButton buttonChoose;
    private Button buttonSaveWebPage;
    private ImageButton buttonMenu;
    private RelativeLayout buttonLayout;
    private ImageButton buttonRead;
    private ImageButton buttonGo;
    private ImageButton buttonBack;
    private ImageButton buttonSpeak;
    private ImageButton buttonPause;
    private ImageButton buttonPause2;
    private ImageButton buttonSkipF;
    private ImageButton buttonSkipF2;
    private ImageButton buttonSkipB;
    private ImageButton buttonSkipB2;
    private ImageButton buttonHide;
    private ImageButton buttonHide2;
    private ImageButton buttonLang;
    private ImageButton buttonRefresh;
    private ImageButton trackTextButton;
    private ImageButton buttonWebMenu;
    private TextView textViewChosenDirectory; // TextView to display the selected directory
    private Map<Integer, String> chunkIdToTextMap = new HashMap<>();  // Mapping chunk ID to its text
    private Map<Integer, Integer> chunkIdToPageMap = new HashMap<>(); // Mapping chunk ID to page number
    private Dialog menuDialog;
    private Dialog editNoteDialog;
    private Dialog allNotesDialog;
    private CheckBox checkboxAllNotes;
    private Uri chosenDirectoryUri;
    private Uri chosenPdfUri;
    private Uri webText;
    private Uri savedDirectoryUri;
    private Uri sessionMp3DirectoryUri;
    private Uri currentDocumentUri;
    private File currentDocumentFile;

    private String startPageForFileName;
    private String endPageForFileName;
    private ImageView imageView;
    private EditText input;
    private CustomScrollView scrollView;
    private boolean isEditable;
    /**
     * Keyed by Locale, so each locale maps to at most one view. Putting a second view for the same
     * locale replaces the first.
     */
    final Map<Locale, View> selectionCircleMap = new HashMap<>();
    private Map<String, Locale> localeMap = new HashMap<>();
    private Locale currentLocale = Locale.ENGLISH; // Default locale
    private SSMLProcessor ssmlProcessor;

    private Toolbar toolbar;
    private CustomWebViewActionModeCallback webViewActionModeCallback;

    private PlaybackStateCompat.Builder stateBuilder;
    private List<Note> notes = new ArrayList<>(); // To store all notes
    private File notesFile;
    private SplitInstallManager splitInstallManager;

    private List<Document> documentList = new ArrayList<>();
    private DocumentAdapter adapter;
    private DocumentDao documentDao;
    private boolean isMultilingualDocument = false;
    /**
     * Fixed at 4 threads whatever the core count. Tasks beyond 4 wait in the executor's queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(4);  // Parallel execution
    // At least one thread, also on single-core devices
    ExecutorService generateAudioFileExecutor = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    private boolean doubleBackToExitPressedOnce = false; // Flag to track back button presses
    private boolean isTextExtractionComplete = false;
    private boolean isPlaying = false;
    private int playbackPage = 0; // Page being played
    private SpeechToTextHelper speechToTextHelper;
    private SpeechToTextHelper bluetoothSpeechToTextHelper;
    private boolean isRecognizingSpeech = false; // Track the state of speech recognition
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread even when posted
     * from executor threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable debounceRunnable; // Use Runnable to manage debounce
    private int fileCounter = 1;
    private boolean simulateMediaPlayerError = true; // Set this to true to simulate errors
    private boolean hasErrorOccurred = false;
    private boolean homeFragmentCreated = false;
    // TTS
    private boolean isLanguageDataReady = false;
    private AtomicBoolean isStopping = new AtomicBoolean(false);
    private int totalPdfPages;
    private String currentlyPlayingChunkPath;
    private String lastPlayedAudioFilePath;
    // Whether the user is interacting with the SeekBar
    private boolean isUserInteractingWithSeekBar = false;
    
    private boolean isSynthesisTimerRunning = false;

    private PDFView pdfView;
    private SeekBar playbackProgressBar;
    private ExoPlayerUtils exoPlayerUtils;
    private MediaPlayer mediaPlayer;
    private MediaSessionCompat mediaSession;
    private int totalChunks;
    private ImageButton buttonNotes;
    private List<String> pagesText;
    private AudioFocusRequest focusRequest;
    private Map<Locale, Integer> localeVoiceCountMap = null;
    private List<Locale> sortedLocales = null;
    private Uri currentPdfUri;
    private AudioManager audioManager;


    private List<String> webTextSentences = new ArrayList<>();
    private Handler debounceHandler = new Handler();


    private Main mainInstance;

    private int sid = 0;
    private boolean isTtsInitialized = false;
    private boolean testAd = false;
    private int currentSpeechSessionId = 0;
    private int saveMp3Counter = 0;
    private boolean isReinitializingTts = false;
    private int lastPlaybackPage = -1; // Track where the user left off in the PDF

    private int interstitialAdCount = 0; // Counter to track interstitial ad displays

    /**
     * Reacts only to sessions that include the dynamic feature module. Other statuses, such as
     * downloading or failed, are ignored here.
     */
    private final SplitInstallStateUpdatedListener stateListener = state -> {
        if (state.moduleNames().contains(DYNAMIC_FEATURE_MODULE_NAME)) {
            if (state.status() == SplitInstallSessionStatus.INSTALLED) {
                // Launch the OcrCaptureActivity after installation
                Intent intent = new Intent();
                // The activity is addressed by class name because it lives in the feature split
                // and is only resolvable once that split is installed.
                intent.setClassName(this, "com.example.ocr.OcrCaptureActivity");
                startActivity(intent);
            }
        }
    };

    private BroadcastReceiver notesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the exact action string triggers a reload. Any other action delivered to this
            // receiver is ignored.
            if ("NOTES_UPDATED".equals(intent.getAction())) {
                loadNotes(); // Reload notes from the file
            }
        }
    };

    private BroadcastReceiver bookmarkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the bookmark list only for this action. Other actions are ignored.
            if ("UPDATE_BOOKMARKS".equals(intent.getAction())) {
                Log.d(TAG, "Bookmark update received. Refreshing bookmarks list.");
                refreshBookmarksList();
            }
        }
    };

    private final BroadcastReceiver ttsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Broadcast received");
            // The intent is null-checked before its action is compared. A mismatched action skips
            // the voice update.
            if (intent != null && "com.example.UPDATE_TTS_VOICE".equals(intent.getAction())) {
                String localeTag = intent.getStringExtra("locale");
                String voiceName = intent.getStringExtra("voiceName");

                // Both extras must be present. A broadcast carrying only one of them leaves the
                // current voice unchanged.
                if (localeTag != null && voiceName != null) {
                    Log.d(TAG, "Locale: " + localeTag + " Voice: " + voiceName);
                    // forLanguageTag needs BCP 47 hyphens, so "en_US" is turned into "en-US"
                    // first. The underscore form is not a valid tag and would not give the
                    // intended locale.
                    Locale locale = Locale.forLanguageTag(localeTag.replace('_', '-')); // Replace '_' with '-'
                    updateTTSVoice(locale, voiceName);
                }
            }
        }
    };

    private BroadcastReceiver stopMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops and resets playback only for this action. Other actions reaching this receiver
            // have no effect.
            if ("STOP_MEDIA".equals(intent.getAction())) {
                stopAndResetPlayback();
            }
        }
    };

    private final BroadcastReceiver aiVoiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each extra is applied on its own. A broadcast may update any subset of these fields,
            // and absent extras keep their current values.
            if (intent.hasExtra("isAIVoice")) {
                // The default only applies if the extra exists but is not a boolean, since
                // hasExtra was checked first.
                boolean isAIVoiceUpdated = intent.getBooleanExtra("isAIVoice", true);
                MainActivity.this.isAIVoice = isAIVoiceUpdated;
                Log.d(TAG, "AI voice flag updated via broadcast: " + isAIVoiceUpdated);
            }

            if (intent.hasExtra("isKokoro")) {
                boolean isKokoroUpdated = intent.getBooleanExtra("isKokoro", false);
                MainActivity.this.isKokoro = isKokoroUpdated;
                Log.d(TAG, "Kokoro model flag updated via broadcast: " + isKokoroUpdated);
            }

            if (intent.hasExtra("sid")) {
                // The default of 0 matches the initial value of sid.
                int voiceSidUpdated = intent.getIntExtra("sid", 0);
                MainActivity.this.sid = voiceSidUpdated;
                Log.d(TAG, "AI voice flag updated via broadcast: " + MainActivity.this.isAIVoice);
            }

            if (intent.hasExtra("isReinitializingTts")) {
                boolean reinitializeTts = intent.getBooleanExtra("isReinitializingTts", false);
                MainActivity.this.isReinitializingTts = reinitializeTts;
                Log.d("ReadingModeActivity", "isReinitializingTts flag updated via broadcast: " + reinitializeTts);
            }
        }
    };

    private BroadcastReceiver languageFlagReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A matching action with no country_code extra is ignored, so the current flag stays
            // as it is.
            if ("com.ttstools.voicepal.UPDATE_LANGUAGE_FLAG".equals(intent.getAction())) {
                String countryCode = intent.getStringExtra("country_code");
                if (countryCode != null) {
                    Log.d(TAG, "Received country code: " + countryCode);
                    updateLanguageFlag(countryCode);
                }
            }
        }
    };

}
