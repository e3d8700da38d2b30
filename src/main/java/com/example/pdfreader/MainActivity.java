/*
 * Drives the main reading screen. It opens PDFs, images, text documents and web pages, extracts a
 * PDF's text into one string per page, and splits those pages into numbered sentences kept in
 * chunkIdToTextMap and chunkIdToPageMap. Speech works by putting sentences in textQueue, where one
 * worker loop at a time synthesizes each sentence to a WAV in the cache. It uses either the
 * platform TextToSpeech engines or the Main synthesizer (when isAIVoice is set), pads the file
 * through addSilenceToSentence and hands it to ExoPlayerUtils, whose chunk-path callback moves the
 * SeekBar. The same maps feed MP3 export, where pages are synthesized in order and mergeAudioFiles
 * encodes the WAVs into one file in a chosen directory. Notes, voice and speed settings and
 * playback positions persist through Room, SharedPreferences and local broadcasts; onCreate wires
 * buttons and receivers in a set order, and onDestroy saves state and shuts everything down.
 */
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
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import android.Manifest;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.Room;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.media.session.PlaybackState;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import java.util.concurrent.atomic.AtomicInteger;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.text.Html;
import android.view.animation.DecelerateInterpolator;
import androidx.annotation.NonNull;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import android.os.ParcelFileDescriptor;
import android.speech.tts.UtteranceProgressListener;
import androidx.documentfile.provider.DocumentFile;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.naman14.androidlame.WaveReader;
import java.io.BufferedOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import android.speech.tts.Voice;
import androidx.fragment.app.FragmentManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Pair;
import android.view.animation.AccelerateInterpolator;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.Future;
import org.apache.commons.io.IOUtils;
import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.epub.EpubParser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import android.graphics.Typeface;
import androidx.core.content.res.ResourcesCompat;
import java.util.HashSet;

/**
 * In this file the OnInitListener side is used only by the engines that reinitializeTTS creates
 * with this activity as their listener; initializeTTS gives its own engines separate lambdas. The
 * two fragment listener interfaces let HomeFragment and WebBrowserFragment call back into file
 * picking, the browser, web speech and MP3 export. ExoPlayerUtils reports play and pause through
 * onPlaybackStateChanged.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, HomeFragmentListener, WebBrowserFragmentListener, ExoPlayerUtils.PlaybackStateChangeListener {

    private static final String TAG = "MainActivity";

    private static final int REQUEST_CODE_VOICE_SELECTION = 2;
    /**
     * Set to this near the end of onCreate. Being static, it refers to the most recently created
     * activity, and onDestroy does not clear it.
     */
    public static MainActivity instance;
    /**
     * Request code for a document chosen in the library; onActivityResult opens the returned URI
     * through handleDocumentUri together with the title passed back.
     */
    public static final int REQUEST_CODE_LIBRARY_DOCUMENT = 1001;
    /**
     * One string per PDF page, in page order. extractTextFromPdf replaces the whole list once
     * every page is read, and the OCR path hands it to the module's extractTextFromImage. Because
     * it is static, the last document's text stays visible through getPdfTextList, and to a later
     * activity instance, until something replaces it.
     */
    private static List<String> pdfTextList = new ArrayList<>();

    /**
     * Request code for openFilePicker; despite its name, the picker returns any of the listed
     * document types, and onActivityResult routes them by MIME type.
     */
    private static final int PICK_PDF_FILE = 1;
    /**
     * Shared by the storage request from the file button, the startup permission request and the
     * microphone request in the notes dialog.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Back-pressure limit for the producer loops: a worker takes a new sentence from textQueue
     * only while ExoPlayerUtils reports fewer queued files than this. Both chunk loops and the web
     * loop that uses the Main synthesizer use 20; convertAndPlayWebText uses the larger web limit
     * below.
     */
    private static final int MAX_AUDIO_QUEUE_SIZE = 20;
    private static final int MAX_AUDIO_QUEUE_SIZE_WEB = 60;
    /**
     * loadPdf uses this when no last-played chunk is saved; because it is not above zero, the
     * document opens on its first page.
     */
    private static final int DEFAULT_INITIAL_PAGE = -1;
    // Request code for picking a directory
    private static final int PICK_DIRECTORY_REQUEST_CODE = 102;
    private static final int MANAGE_EXTERNAL_STORAGE_REQUEST_CODE = 101;
    private static final String PREFS_NAME = "TutorialPrefs";
    private static final String KEY_FIRST_LAUNCH = "";
    private static final String SHARED_NOTES_FILE_NAME = "shared_notes.json";
    /**
     * After this many milliseconds initializeTTS stops waiting for both engines, marks TTS as
     * initialized and runs its callback anyway. PDF text extraction, started from that callback in
     * displayPdf, is therefore delayed by at most five seconds when an engine never reports
     * success.
     */
    private static final long TTS_INIT_TIMEOUT_MS = 5000; // 5 seconds timeout
    /**
     * Top of the playback SeekBar scale; calculateProgressFromChunk maps chunk ids onto 0 to this
     * value and clamps above it.
     */
    private static final int MAX_PROGRESS = 100;

    // Request code for the directory permission
    private static final int REQUEST_CODE_DIRECTORY_PERMISSION = 104;
    /**
     * Name of the on-demand module matched by stateListener; several calls below repeat the same
     * literal.
     */
    private final String DYNAMIC_FEATURE_MODULE_NAME = "OCR";
    private static final long SILENT_WAIT_DURATION_MS = 20;
    private static final int SKIP_TIME_MS = 30000; // Time to seek in milliseconds (30 seconds)
    private final Object fileLock = new Object();
    private boolean wasAudioPlayed = false;
    private int audioChunkCounter = 0;
    private int chunkCounter = 0;
    int chunkSize = 480;
    private List<String> webTextList = new ArrayList<>(); // For web text chunks
    /**
     * speakText and speakTextForWeb refill this queue from a start index; stopAndResetPlayback,
     * resetAppState and onDestroy clear it. The worker loops exit once it is empty or isStopping
     * is set, so clearing it ends synthesis after the sentence already in progress.
     */
    private Queue<String> textQueue = new ConcurrentLinkedQueue<>(); // Store text to be processed (filled on the UI thread, polled by the workers)
    /**
     * Cleared under its own lock in stopAndResetPlayback; the files actually waiting to play are
     * held by ExoPlayerUtils, which clearAudioQueue empties.
     */
    private Queue<String> audioQueue = new LinkedList<>(); // Store audio files waiting for playback
    private List<String> playedAudioList = new ArrayList<>(); // List to store audio files in the order they were played
    private List<String> playedChunks = new ArrayList<>(); // List to track played chunks
    private List<String> tempAudioFiles = new ArrayList<>();  // List to store temporary file paths
    /**
     * Positions of sentences that are followed by a line break. splitTextIntoChunksOnnx replaces
     * the list on each call and counts positions from 0 within that call, while
     * addSilenceToSentence looks chunk ids up in it. The two numberings agree when a split starts
     * at chunk id 0, as the whole-document split after PDF extraction does.
     */
    private List<Integer> indicesWithNewLines = new ArrayList<>();
    private ArrayList<Integer> indicesWithNewLinesReadingMode = new ArrayList<>();
    private String pdfText = ""; // To hold text from each PDF page
    /**
     * Listening engine: its voice list fills the language dialog, and the platform chunk loops
     * synthesize playback files with it.
     */
    private TextToSpeech ttsSpeak; // TTS for reading text
    /**
     * Export engine: saveTextToTempAudioFile writes its WAVs. It receives the same locale, voice
     * and speech rate as ttsSpeak wherever those are applied.
     */
    private TextToSpeech ttsSave; // TTS for saving speech as MP3
    private WebBrowserFragment webBrowserFragment; // Declare the WebBrowserFragment reference
    private String lastSpokenText = ""; // Store the last spoken text for pause/resume
    /**
     * One-based page shown in the PDF view: onPageChange stores the zero-based page plus one. It
     * stays 0 until the first page change is reported. It is saved with the last played chunk and
     * sent to reading mode as initialPage.
     */
    private int currentPage = 0; // Store the current page index
    private int currentCharIndex = 0; // Store the current character index
    private boolean isPaused = false; // Pause flag
    private boolean isPdf = false; // Flag for PDF or web link
    /**
     * Chooses the Main synthesizer over the platform engines for speech and export. It is loaded
     * from tts_settings, may be changed by broadcast or new intent, and is switched off when a
     * platform language is picked.
     */
    private boolean isAIVoice = false; // AI settings flag
    /**
     * Variant of the AI voice path: quotes are stripped before synthesis, 24 kHz pause files are
     * used, and chunk ends are trimmed instead of padded.
     */
    private boolean isKokoro = false;
    private boolean isMediaPlayerPrepared = false;
    /**
     * Keeps a single synthesis loop running: each loop returns at once while this is set and
     * clears it when it exits; stopAndResetPlayback and resetAppState clear it too.
     */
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
    /**
     * Chunk id to sentence text, filled by splitTextIntoChunksOnnx and cleared before each new
     * PDF's split. Playback reads it by id in speakText and by text in getChunkIdFromText. The MP3
     * export splits into it with its own ids and removes the carried-over tails it joins to the
     * next page.
     */
    private Map<Integer, String> chunkIdToTextMap = new HashMap<>();  // Mapping chunk ID to its text
    /**
     * Chunk id to the zero-based index of the page the sentence came from. A sentence continued
     * across a page break is recorded on the later page, because the carried fragment is merged
     * into that page's text before splitting.
     */
    private Map<Integer, Integer> chunkIdToPageMap = new HashMap<>(); // Mapping chunk ID to page number
    private Dialog menuDialog;
    private Dialog editNoteDialog;
    private Dialog allNotesDialog;
    private CheckBox checkboxAllNotes;
    private Uri chosenDirectoryUri;
    private Uri chosenPdfUri;
    /**
     * File URI of the last saved web page; the read button opens it in reading mode after asking
     * the fragment to save.
     */
    private Uri webText;
    /**
     * Export directory loaded from preferences or returned by a picker. sessionMp3DirectoryUri
     * below holds only a directory picked inside the export dialog during this run, and it takes
     * precedence when the dialog opens.
     */
    private Uri savedDirectoryUri;
    private Uri sessionMp3DirectoryUri;
    /**
     * The open PDF's URI. It is the key for notes, saved positions and reading progress and
     * supplies the MP3 file name; only the PDF branches set it.
     */
    private Uri currentDocumentUri;
    private File currentDocumentFile;

    /**
     * Page-range suffix for the MP3 name, such as _3 with -5; whole-document and web exports set
     * both to empty.
     */
    private String startPageForFileName;
    private String endPageForFileName;
    private ImageView imageView;
    private EditText input;
    private CustomScrollView scrollView;
    private boolean isEditable;
    /**
     * Circle view per locale row, so a tap can empty every circle and fill the chosen one.
     */
    final Map<Locale, View> selectionCircleMap = new HashMap<>();
    private Map<String, Locale> localeMap = new HashMap<>();
    private Locale currentLocale = Locale.ENGLISH; // Default locale
    private SSMLProcessor ssmlProcessor;

    private Toolbar toolbar;
    private CustomWebViewActionModeCallback webViewActionModeCallback;

    private PlaybackStateCompat.Builder stateBuilder;
    private List<Note> notes = new CopyOnWriteArrayList<>(); // To store all notes (also walked by the load/save threads)
    private File notesFile;
    private SplitInstallManager splitInstallManager;

    private List<Document> documentList = new ArrayList<>();
    private DocumentAdapter adapter;
    private DocumentDao documentDao;
    private boolean isMultilingualDocument = false;
    /**
     * Shared four-thread pool for sentence splitting, document extraction, MP3 export tasks,
     * platform web synthesis, merging and seeking. splitTextIntoChunksOnnx submits to this same
     * pool and blocks its caller until that task ends.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(4);  // Parallel execution
    // At least one thread, also on single-core devices
    ExecutorService generateAudioFileExecutor = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    private boolean doubleBackToExitPressedOnce = false; // Flag to track back button presses
    /**
     * Set false when a PDF's extraction starts and true when it ends, or when the browser opens.
     * The read button and the speak options wait on it, the latter from a background thread.
     */
    private boolean isTextExtractionComplete = false;
    private boolean isPlaying = false;
    private int playbackPage = 0; // Page being played
    private SpeechToTextHelper speechToTextHelper;
    private SpeechToTextHelper bluetoothSpeechToTextHelper;
    private boolean isRecognizingSpeech = false; // Track the state of speech recognition
    /**
     * Main-thread handler for delayed UI work such as track-text jumps, read-mode retries and the
     * browser's progress bar.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The seek currently posted on debounceHandler, kept so the next SeekBar change can cancel it
     * before posting a new one.
     */
    private Runnable debounceRunnable; // Use Runnable to manage debounce
    /**
     * Sentence index used in web chunk file names and as their chunk id. speakTextForWeb sets it
     * to the starting sentence, and the web loops raise it once per sentence taken from the queue,
     * so file names follow sentence order.
     */
    private int fileCounter = 1;
    private boolean simulateMediaPlayerError = true; // Set this to true to simulate errors
    private boolean hasErrorOccurred = false;
    private boolean homeFragmentCreated = false;
    // TTS
    private boolean isLanguageDataReady = false;
    /**
     * Stop signal read by every synthesis loop and by the Main result callbacks. It is raised
     * before queues are cleared, so a worker between sentences exits instead of taking more work.
     * speakText, the web loops, convertAndPlayNextChunkOnnx and generateTempAudioFileOnnx lower it
     * again.
     */
    private AtomicBoolean isStopping = new AtomicBoolean(false);
    private int totalPdfPages;
    private String currentlyPlayingChunkPath;
    private String lastPlayedAudioFilePath;
    // Whether the user is interacting with the SeekBar
    private boolean isUserInteractingWithSeekBar = false;
    
    /**
     * Shared by the UI thread and the estimate thread: it keeps a second tap on Start Conversion
     * from starting another export while one runs, and clearing it ends the estimate loop within
     * about a second.
     */
    private volatile boolean isSynthesisTimerRunning = false;

    private PDFView pdfView;
    private SeekBar playbackProgressBar;
    /**
     * Owns the audio queue and the player; this class feeds it files and asks it for queue size,
     * playback page and saved positions.
     */
    private ExoPlayerUtils exoPlayerUtils;
    private MediaPlayer mediaPlayer;
    /**
     * Receives headset and system media commands, which onCreate maps to toggle, skip and
     * voice-note actions.
     */
    private MediaSessionCompat mediaSession;
    /**
     * End id of the most recent splitTextIntoChunksOnnx call, equal to the chunk count when that
     * split began at id 0. It is the denominator for the PDF progress bar and reading progress,
     * and the upper bound in skipToChunk.
     */
    private int totalChunks;
    private ImageButton buttonNotes;
    private List<String> pagesText;
    private AudioFocusRequest focusRequest;
    private Map<Locale, Integer> localeVoiceCountMap = null;
    private List<Locale> sortedLocales = null;
    private Uri currentPdfUri;
    private AudioManager audioManager;


    private List<String> webTextSentences = new ArrayList<>();
    /**
     * Created on the thread building the activity, the main thread, and used only for the 80 ms
     * SeekBar debounce.
     */
    private Handler debounceHandler = new Handler();


    private Main mainInstance;

    /**
     * Speaker id passed to Main.synthesizeToWav. onCreate and onResume load it from tts_settings
     * under selectedSid; an aiVoiceReceiver broadcast or onNewIntent can replace it.
     */
    private int sid = 0;
    private boolean isTtsInitialized = false;
    private boolean testAd = false;
    /**
     * Generation counter for chunk speech. convertAndPlayNextChunkOnnx captures it per request and
     * drops any result whose captured value no longer matches. Audio requested before
     * speakFromCurrentPage or incrementCurrentSpeechSessionId raised it therefore never reaches
     * the player.
     */
    private int currentSpeechSessionId = 0;
    /**
     * Appended to the MP3 name so repeated exports of one document on one day get distinct names.
     * The merge task raises it at its end, but not when it returned early over a bad directory or
     * file.
     */
    private int saveMp3Counter = 0;
    private boolean isReinitializingTts = false;
    private int lastPlaybackPage = -1; // Track where the user left off in the PDF

    /**
     * Counts interstitials dismissed during exports; the wait before re-checking the estimate is
     * 10 s after the first and 20 s after later ones.
     */
    private int interstitialAdCount = 0; // Counter to track interstitial ad displays

    /**
     * Opens the OCR capture screen as soon as an install session that includes the OCR module
     * reaches INSTALLED. The activity is named by string because this module does not compile
     * against the OCR module's classes; onDestroy unregisters this listener.
     */
    private final SplitInstallStateUpdatedListener stateListener = state -> {
        if (state.moduleNames().contains(DYNAMIC_FEATURE_MODULE_NAME)) {
            if (state.status() == SplitInstallSessionStatus.INSTALLED) {
                // Launch the OcrCaptureActivity after installation
                Intent intent = new Intent();
                intent.setClassName(this, "com.example.ocr.OcrCaptureActivity");
                startActivity(intent);
            }
        }
    };

    /**
     * saveNotes and the edit dialog send NOTES_UPDATED after writing, so after each write the
     * in-memory notes list is rebuilt from the database for the current document key.
     */
    private BroadcastReceiver notesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("NOTES_UPDATED".equals(intent.getAction())) {
                loadNotes(); // Reload notes from the file
            }
        }
    };

    private BroadcastReceiver bookmarkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("UPDATE_BOOKMARKS".equals(intent.getAction())) {
                Log.d(TAG, "Bookmark update received. Refreshing bookmarks list.");
                refreshBookmarksList();
            }
        }
    };

    /**
     * Registered in onResume. The locale tag arrives in underscore form, for example en_US, and
     * becomes en-US before parsing; updateTTSVoice then matches by voice name and applies that
     * voice to both engines.
     */
    private final BroadcastReceiver ttsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Broadcast received");
            if (intent != null && "com.example.UPDATE_TTS_VOICE".equals(intent.getAction())) {
                String localeTag = intent.getStringExtra("locale");
                String voiceName = intent.getStringExtra("voiceName");

                if (localeTag != null && voiceName != null) {
                    Log.d(TAG, "Locale: " + localeTag + " Voice: " + voiceName);
                    Locale locale = Locale.forLanguageTag(localeTag.replace('_', '-')); // Replace '_' with '-'
                    updateTTSVoice(locale, voiceName);
                }
            }
        }
    };

    /**
     * A STOP_MEDIA broadcast from another screen stops playback here and saves the position,
     * through stopAndResetPlayback.
     */
    private BroadcastReceiver stopMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("STOP_MEDIA".equals(intent.getAction())) {
                stopAndResetPlayback();
            }
        }
    };

    /**
     * Each extra is applied only when present, so one broadcast can change any subset of the AI
     * voice flag, the isKokoro flag, the speaker id and the reinitialization flag. The same
     * receiver serves both registered actions and reads the extras without checking which action
     * arrived.
     */
    private final BroadcastReceiver aiVoiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("isAIVoice")) {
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
                int voiceSidUpdated = intent.getIntExtra("sid", 0);
                MainActivity.this.sid = voiceSidUpdated;
                Log.d(TAG, "AI voice flag updated via broadcast: " + MainActivity.this.isAIVoice);
            }

            // While this flag is true, the isKokoro branch of speakText keeps polling in
            // waitForTtsInitializationThenGenerateAudio instead of starting synthesis.
            if (intent.hasExtra("isReinitializingTts")) {
                boolean reinitializeTts = intent.getBooleanExtra("isReinitializingTts", false);
                MainActivity.this.isReinitializingTts = reinitializeTts;
                Log.d("ReadingModeActivity", "isReinitializingTts flag updated via broadcast: " + reinitializeTts);
            }
        }
    };

    /**
     * Refreshes the language button's flag from a country code sent by another screen.
     */
    private BroadcastReceiver languageFlagReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ttstools.voicepal.UPDATE_LANGUAGE_FLAG".equals(intent.getAction())) {
                String countryCode = intent.getStringExtra("country_code");
                if (countryCode != null) {
                    Log.d(TAG, "Received country code: " + countryCode);
                    updateLanguageFlag(countryCode);
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "onCreate: Activity started");
        setContentView(R.layout.activity_main);
        // Initialize SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("appPreferences", Context.MODE_PRIVATE);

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
        // are logged. It reacts only to sessions that include "OCR". stateListener starts the
        // capture screen once the module is installed; onDestroy unregisters it.
        splitInstallManager.registerListener(listener);
        splitInstallManager.registerListener(stateListener);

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
                if (!pdfTextList.isEmpty() && isTextExtractionComplete) {
                    hideLoadingDialog();
                    openReadingMode(null, true, false, documentKey, false);
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pdfTextList != null && !pdfTextList.isEmpty() && isTextExtractionComplete) {
                                hideLoadingDialog();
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
                } else {
                    openWebBrowser(); // reading mode sends the action without a url
                }
            } else {
                Uri documentUri = intent.getData();
                String fileName = intent.getStringExtra("fileName");
                String textContent = intent.getStringExtra("textContent");

                isEditable = intent.getBooleanExtra("isEditable", false);
                Log.d("MainActivity", "onCreate: Received document with URI: " + documentUri + ", fileName: " + fileName + " and textContent: " + textContent);
                Log.d("MainActivity", "onCreate: isEditable flag: " + isEditable);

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
        // aiVoiceReceiver is registered for the two actions below, so its handler has to tell
        // them apart by action.
        LocalBroadcastManager.getInstance(this).registerReceiver(aiVoiceReceiver, new IntentFilter("com.ttstools.voicepal.SET_AI_VOICE_FLAG"));

        IntentFilter ttsInitializationFilter = new IntentFilter("com.ttstools.voicepal.TTS_INITIALIZATION_FLAG");
        LocalBroadcastManager.getInstance(this).registerReceiver(aiVoiceReceiver, ttsInitializationFilter);

        loadNotes();

        // The saved speaker id and Kokoro flag are read before initializeTTS runs.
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11 and above
                if (!Environment.isExternalStorageManager()) {
                    requestManageExternalStoragePermission();
                } else {
                    openFilePicker();
                }
            } else { // Below Android 11
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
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
                pauseResumeSpeaking();
                recognizeSpeechAndSaveNote();

            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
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
                            recognizeSpeechAndSaveNote();
                            return true;
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });


// Set MediaSession to active
        mediaSession.setActive(true);


        mainInstance = new Main();
        instance = this;
        // Pass the MediaSessionCompat instance to ExoPlayerUtils
        exoPlayerUtils.setMediaSession(mediaSession);
        isAIVoice = getAiVoiceFlag();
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
                // Only drags by the user start a jump. The chunk-path listener below moves the
                // bar with setProgress, which reports fromUser as false, so playback updates
                // never loop back into a seek.
                if (fromUser) {
                    if (debounceRunnable != null) {
                        debounceHandler.removeCallbacks(debounceRunnable);
                    }
                    debounceRunnable = () -> {
                        int targetChunkId = calculateChunkFromProgress(progress);
                        Log.d("MainActivity", "Debounced jump to chunk: " + targetChunkId);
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
        if (!isWebBrowserFragmentVisible()) {

        int playbackPage = getPlaybackPage();
            // lastPlaybackPage starts at -1, so the first call toggles text tracking on any page,
            // and each later page change toggles it once.
            if (playbackPage != lastPlaybackPage) {
                toggleTrackText();
                lastPlaybackPage = playbackPage;
            }

            // The local playbackPage hides the field of the same name, so this +1 changes only the
            // label. For example, a playback page of 3 on a 10-page PDF shows "4/10".
            playbackPage += 1;  //page correction

        int pdfPageCount = pdfView.getPageCount();
            String playbackPageText = playbackPage + "/" + pdfPageCount;
        Log.d("MainActivity", "Updating page progress " + playbackPageText);
        pageProgress.setText(playbackPageText);
        }
    }


    private int calculateChunkFromProgress(int progress) {
        int totalChunksOrSentences = isWebBrowserFragmentVisible() ? webTextSentences.size() : totalChunks;

        if (totalChunksOrSentences <= 0) {
            Log.w("MainActivity", "No sentences/chunks available for progress calculation.");
            return 0; // Default to ID 0 when no sentences/chunks are available
        }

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

        int progress = (int) (((float) chunkId / totalChunksOrSentences) * MAX_PROGRESS);
        progress = Math.min(progress, MAX_PROGRESS); // Clamp progress to a maximum of 100

        Log.d("MainActivity", "Validated progress: " + progress + " (Chunk ID: " + chunkId + ", Total sentences/chunks: " + totalChunksOrSentences + ")");
        return progress;
    }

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
            Integer pageNumberRaw = chunkIdToPageMap.get(chunkId);

            // Ensure pageNumberRaw is not null
            if (pageNumberRaw == null) {
                Log.e("MainActivity", "Page number is null for chunkId: " + chunkId);
                return; // Exit if the page number is null
            }

            int pageNumber = pageNumberRaw; // Safely unbox to an int

            // The map holds zero-based page indexes, checked against getPageCount(), and jumpTo
            // takes the same index.
            if (pageNumber >= 0 && pageNumber < pdfView.getPageCount()) {
                runOnUiThread(() -> pdfView.postDelayed(() -> {
                    pdfView.jumpTo(pageNumber, true);
                }, 100));
                Log.d("MainActivity", "Jumped to playback page: " + pageNumber);
            } else {
                Log.w("MainActivity", "Playback page out of bounds, staying on current page.");
            }
        }

        hideLoadingDialogMini();

        handler.postDelayed(this::toggleTrackText, 1200);
        handler.postDelayed(this::toggleTrackText, 3200);
    }

    public boolean isAIVoiceOn() {
        return isAIVoice;
    }

    private int getSelectedSid() {
        SharedPreferences sharedPreferences = getSharedPreferences("tts_settings", MODE_PRIVATE);
        return sharedPreferences.getInt("selectedSid", 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            if (intent.hasExtra("isAIVoice")) {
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
        rootLayout.addView(tutorialView);

        // Get references to ImageView and Button
        ImageView imageViewTutorial = tutorialView.findViewById(R.id.imageViewTutorial);
        Button buttonOk = tutorialView.findViewById(R.id.buttonOk);

        // Determine which images and flags to use based on context
        int[] images;
        String flagKey;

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
        if (isTtsInitialized) {
            Log.d("MainActivity", "TTS already initialized. Running callback immediately.");
            if (onInitialized != null) {
                onInitialized.run(); // Run the callback immediately if TTS is already initialized
            }
            return;
        }

        final AtomicInteger initializationCounter = new AtomicInteger(0);
        final Handler timeoutHandler = new Handler(Looper.getMainLooper());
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
        timeoutHandler.postDelayed(timeoutRunnable, TTS_INIT_TIMEOUT_MS);

        // Initialize ttsSpeak with GoogleTTS engine
        ttsSpeak = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                checkAndApplyLocaleWhenReady();
                currentLocale = getSavedLocale();
                checkAndApplyVoiceWhenReady(currentLocale);
                if (ttsSpeak != null) {
                    ttsSpeak.setSpeechRate(getSavedPlaybackSpeed());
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
                    ttsSave.setSpeechRate(getSavedPlaybackSpeed());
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
        menuDialog = new Dialog(this, R.style.RoundedDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_menu, null);
        menuDialog.setContentView(dialogView);

        // Transparent background and slide-in animation
        menuDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        menuDialog.getWindow().getAttributes().windowAnimations = R.style.DialogSlideAnimation;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(menuDialog.getWindow().getAttributes());
        layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.6); // 60% of screen width
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT; // Wrap content height
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.y = convertDpToPx(20);
        menuDialog.getWindow().setAttributes(layoutParams);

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

        buttonLayout.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        tempoLayout.setVisibility(View.VISIBLE);

        // Start from zero height so the layouts can expand
        ViewGroup.LayoutParams buttonLayoutParams = buttonLayout.getLayoutParams();
        if (buttonLayoutParams != null) {
            buttonLayoutParams.height = 0;
            buttonLayout.setLayoutParams(buttonLayoutParams);
        }

        ViewGroup.LayoutParams toolbarLayoutParams = toolbar.getLayoutParams();
        if (toolbarLayoutParams != null) {
            toolbarLayoutParams.height = 0;
            toolbar.setLayoutParams(toolbarLayoutParams);
        }

        ViewGroup.LayoutParams tempoLayoutParams = tempoLayout.getLayoutParams();
        if (tempoLayoutParams != null) {
            tempoLayoutParams.height = 0;
            tempoLayout.setLayoutParams(tempoLayoutParams);
        }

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
                ViewGroup.LayoutParams buttonLayoutParams = buttonLayout.getLayoutParams();
                if (buttonLayoutParams != null) {
                    buttonLayoutParams.height = targetButtonHeight;
                    buttonLayout.setLayoutParams(buttonLayoutParams);
                }
                ViewGroup.LayoutParams toolbarLayoutParams = toolbar.getLayoutParams();
                if (toolbarLayoutParams != null) {
                    toolbarLayoutParams.height = originalToolbarHeight;
                    toolbar.setLayoutParams(toolbarLayoutParams);
                }
                ViewGroup.LayoutParams tempoLayoutParams = tempoLayout.getLayoutParams();
                if (tempoLayoutParams != null) {
                    tempoLayoutParams.height = originalTempoHeight;
                    tempoLayout.setLayoutParams(tempoLayoutParams);
                }

                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) webView.getLayoutParams();
                if (layoutParams != null) {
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

    private void showHiddenButtonLayout(){
        View hiddenButtonLayout = findViewById(R.id.hidden_button_layout);
        hiddenButtonLayout.setVisibility(View.VISIBLE);
        hiddenButtonLayout.animate().translationY(0).setDuration(300);
    }

    public void updateButtonReadVisibility(boolean isVisible){
        if (trackTextButton != null){
            int visibility = isVisible ? View.VISIBLE : View.INVISIBLE;
            trackTextButton.setVisibility(visibility);
        }
        if (buttonHide != null){
            int visibility = isVisible ? View.GONE : View.VISIBLE;
            buttonHide.setVisibility(visibility);
        }
    }

    private int convertDpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    private void showOcrInitialDialog(){
        SharedPreferences preferences = getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        boolean isFirstLaunch = preferences.getBoolean("isFirstLaunch", true);

        Dialog ocrDialog = new Dialog(this);
        ocrDialog.setContentView(R.layout.activity_ocr_initial);
        ocrDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(ocrDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        Button buttonStart = ocrDialog.findViewById(R.id.buttonStart);
        Button buttonCancel = ocrDialog.findViewById(R.id.buttonCancel);

        buttonStart.setOnClickListener(v -> {
            if (isFirstLaunch) {
                showFirstTimeDialog();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isFirstLaunch", false);
                editor.apply();
            } else if (splitInstallManager.getInstalledModules().contains("OCR")) {
                Intent intent = new Intent();
                intent.setClassName(this, "com.example.ocr.OcrCaptureActivity");
                startActivity(intent);
                ocrDialog.dismiss();
            } else {
                SplitInstallRequest request = SplitInstallRequest.newBuilder()
                        .addModule("OCR")
                        .build();

                splitInstallManager.startInstall(request)
                        .addOnSuccessListener(sessionId -> Toast.makeText(this, "OCR module installation started", Toast.LENGTH_SHORT).show())
                        .addOnFailureListener(e -> Toast.makeText(this, "Failed to download OCR module", Toast.LENGTH_SHORT).show());
            }
        });

        buttonCancel.setOnClickListener(v -> ocrDialog.dismiss());

        ocrDialog.show();
    }

    private void showFirstTimeDialog(){
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_first_time_ocr);
        dialog.setCancelable(false);

        if (dialog.getWindow() != null){
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
        TextView dialogMessage = dialog.findViewById(R.id.dialogMessage);
        Button buttonOk = dialog.findViewById(R.id.buttonOk);

        buttonOk.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void showSpeakOptionsDialog(View anchorView){
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_speak_options);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
        dialog.show();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        dialog.getWindow().setAttributes(layoutParams);

        layoutParams.dimAmount = 0.0f;
        dialog.getWindow().setAttributes(layoutParams);

        TextView optionCurrentPage = dialog.findViewById(R.id.option_current_page);
        TextView optionWhereILeft = dialog.findViewById(R.id.option_where_i_left);

        optionCurrentPage.setOnClickListener(v -> {

            isStopping.set(true);
            Log.d("MainActivity", "isPdf: " + isPdf + ", isTextExtractionComplete: " + isTextExtractionComplete);
            handleSpeakOption(() -> {
                        new Handler().postDelayed(() -> {
                            exoPlayerUtils.initializePlayer();
                            speakFromCurrentPage();
                        }, 200);
                    });

            isPlaying = false;
            dialog.dismiss();
        });

        optionWhereILeft.setOnClickListener(v -> {

            handleSpeakOption(() -> {
                        new Handler().postDelayed(() -> {
                            exoPlayerUtils.initializePlayer();
                            speakFromLastPlayedChunk();
                        }, 300);
                        new Handler().postDelayed(this::toggleTrackText,1200);
                    });

            isPlaying = false;
            dialog.dismiss();
        });

        positionDialogAboveButton(dialog, anchorView);
    }

    private void positionDialogAboveButton(Dialog dialog, View anchorView) {
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int xButton = location[0];
        int yButton = location[1];

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        int desiredDistanceDp = 114;
        int desiredDistancePx = convertDpToPx(desiredDistanceDp);

        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = xButton;
        layoutParams.y = yButton - anchorView.getHeight() - desiredDistancePx;

        dialog.getWindow().setAttributes(layoutParams);
    }

    private void handleSpeakOption(Runnable speakAction){
        if (!isTextExtractionComplete && isPdf) {
            showLoadingDialogMini();
            Handler handler = new Handler(Looper.getMainLooper());
            // Wait in the background until text extraction has finished
            new Thread(() -> {
                while (!isTextExtractionComplete) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                handler.post(() -> {
                    hideLoadingDialog();
                    speakAction.run();
                });
            }).start();
        } else {
            speakAction.run();
        }
    }

    private void handleDocumentUri(Uri uri, String fileName, boolean isEditable) {
        saveCurrentState();
        stopMediaPlayer();

        Log.d("MainActivity", "Handling document URI: " + uri);

        String extractUriString = uri.toString();

        if (fileName == null) {
            fileName = getFileName(uri);
            if (fileName == null) fileName = "default_name";
        }

        int lastDotIndex = fileName.lastIndexOf('.');
        String fileExtension = lastDotIndex > 0 ? fileName.substring(lastDotIndex + 1) : "";
        Log.d("MainActivity", "File name: " + fileName + ", File extension: " + fileExtension);

        boolean isFileUri = "file".equals(uri.getScheme());

        if (!isFileUri) {
            try {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                if (uri.getAuthority() == null || !uri.getAuthority().equals("com.example.pdfreader.provider")) {
                    Log.e("MainActivity", "Failed to take persistable URI permission", e);
                    Toast.makeText(this, "Unable to access the document", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Log.w("MainActivity", "Ignoring SecurityException for own DocumentsProvider URI");
                }
            }
        }

        switch (fileExtension.toLowerCase()) {
            case "pdf":
                isPdf = true;
                currentDocumentUri = uri;
                Log.d("MainActivity", "Detected PDF file based on file extension.");
                displayPdf(uri);
                break;

            case "txt":
                isPdf = false;
                Log.d("MainActivity", "Detected text file based on file extension.");
                boolean isNoteFile = checkIfNotesFile(uri);
                if (uri != null) {
                    extractTextFromDocumentAsync(uri, isNoteFile, documentText -> {
                        Log.d("MainActivity", "Notes file detected: " + isNoteFile);
                        openReadingMode(documentText, isPdf, isNoteFile, extractUriString, isEditable);
                    });
                }
                break;

            case "jpeg":
            case "jpg":
            case "png":
            case "webp":
            case "gif":
            case "bmp":
                isPdf = false;
                Log.d("MainActivity", "Detected image file based on file extension.");
                displayImage(uri);
                loadAndExtractTextFromImage(uri);
                break;

            default:
                String mimeType = getContentResolver().getType(uri);
                Log.d("MainActivity", "MIME type: " + mimeType);
                if (mimeType != null) {
                    if (mimeType.equals("application/pdf")) {
                        isPdf = true;
                        currentDocumentUri = uri;
                        Log.d("MainActivity", "Detected PDF file based on MIME type.");
                        boolean isNoteFileByMimeType = checkIfNotesFile(uri);
                        if (uri != null) {
                            extractTextFromDocumentAsync(uri, isNoteFileByMimeType, documentText -> displayPdf(uri));
                        }
                    } else if (mimeType.startsWith("image/")) {
                        isPdf = false;
                        Log.d("MainActivity", "Detected image file based on MIME type.");
                        displayImage(uri);
                        loadAndExtractTextFromImage(uri);
                    } else {
                        isPdf = false;
                        Log.d("MainActivity", "Detected document file based on MIME type.");
                        boolean isNoteFileByMimeType = checkIfNotesFile(uri);
                        if (uri != null) {
                            extractTextFromDocumentAsync(uri, isNoteFileByMimeType, documentText -> {
                                Log.d("MainActivity", "Notes file detected: " + isNoteFileByMimeType);
                                openReadingMode(documentText, isPdf, isNoteFileByMimeType, extractUriString, isEditable);
                            });
                        }
                    }
                } else {
                    Toast.makeText(this, "Unable to determine file type", Toast.LENGTH_SHORT).show();
                    Log.d("MainActivity", "Unable to determine file type for URI: " + uri);
                }
                break;

        }

    }

    private String getFileName(Uri uri) {
        String result = null;
        if (uri == null) {
            Log.e("getFileName", "Uri is null");
            return null;
        }
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (columnIndex >= 0) {
                        result = cursor.getString(columnIndex);
                    }
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    private String getFileNameFromUri(String uriString) {
        Uri uri = Uri.parse(uriString);
        String fileName = null;

        if (uri.getScheme().equals("content")) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        fileName = cursor.getString(nameIndex);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (uri.getScheme().equals("file")) {
            fileName = uri.getLastPathSegment();
        }

        return fileName;
    }


    private void showSaveAudioDialog() {
        saveAudioDialog = new Dialog(this);
        saveAudioDialog.setContentView(R.layout.dialog_save_audio);
        saveAudioDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(saveAudioDialog.getWindow().getAttributes());

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.25f;
        saveAudioDialog.getWindow().setAttributes(layoutParams);

        RadioButton radioEntireDocument = saveAudioDialog.findViewById(R.id.radioEntireDocument);
        RadioButton radioPages = saveAudioDialog.findViewById(R.id.radioPages);
        RadioButton radioWebPage = saveAudioDialog.findViewById(R.id.radioWebPage);

        EditText editTextStartPage = saveAudioDialog.findViewById(R.id.editTextStartPage);
        EditText editTextEndPage = saveAudioDialog.findViewById(R.id.editTextEndPage);
        Button buttonStartConversion = saveAudioDialog.findViewById(R.id.buttonStartConversion);
        Button buttonChooseDirectory = saveAudioDialog.findViewById(R.id.buttonChooseDirectory);
        textViewChosenDirectory = saveAudioDialog.findViewById(R.id.textViewChosenDirectory);
        progressBar = saveAudioDialog.findViewById(R.id.progressBar);
        progressText = saveAudioDialog.findViewById(R.id.progressText);
        progressContainer = saveAudioDialog.findViewById(R.id.progressContainer);

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        boolean isWebBrowserOpen = currentFragment instanceof WebBrowserFragment && currentFragment.isVisible();

        ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.color.radio_button_selector);

        radioEntireDocument.setButtonTintList(colorStateList);
        radioPages.setButtonTintList(colorStateList);
        radioWebPage.setButtonTintList(colorStateList);

        if (isWebBrowserOpen) {

            radioEntireDocument.setEnabled(false);
            radioPages.setEnabled(false);

            editTextStartPage.setEnabled(false);
            editTextEndPage.setEnabled(false);

            radioEntireDocument.setTextColor(getResources().getColor(R.color.disabled_text_color));
            radioPages.setTextColor(getResources().getColor(R.color.disabled_text_color));
            editTextStartPage.setTextColor(getResources().getColor(R.color.disabled_text_color));
            editTextEndPage.setTextColor(getResources().getColor(R.color.disabled_text_color));

            radioWebPage.setChecked(true);
        } else {

            radioWebPage.setEnabled(false);
            radioWebPage.setTextColor(getResources().getColor(R.color.disabled_text_color));

            radioEntireDocument.setChecked(true);
        }

        Uri savedUri = sessionMp3DirectoryUri != null ? sessionMp3DirectoryUri : getSavedMp3DirectoryUri();
        if (savedUri != null) {
            textViewChosenDirectory.setText("Directory set to:   " + savedUri.getPath());
        } else {
            textViewChosenDirectory.setText("No directory selected");
        }

        radioEntireDocument.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {

                editTextStartPage.setEnabled(false);
                editTextEndPage.setEnabled(false);

                editTextStartPage.setTextColor(getResources().getColor(R.color.disabled_text_color));
                editTextEndPage.setTextColor(getResources().getColor(R.color.disabled_text_color));
            }
        });

        radioPages.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && !isWebBrowserOpen) {

                editTextStartPage.setEnabled(true);
                editTextEndPage.setEnabled(true);

                editTextStartPage.setTextColor(getResources().getColor(R.color.text_dark_gray));
                editTextEndPage.setTextColor(getResources().getColor(R.color.text_dark_gray));
            }
        });

        buttonChooseDirectory.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, PICK_DIRECTORY_REQUEST_CODE);
        });

        chosenDirectoryUri = savedUri;

        buttonStartConversion.setOnClickListener(v -> checkAndRequestDirectoryAccess(() -> {

            Log.d("MainActivity", "Start Conversion button was clicked");

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextEndPage.getWindowToken(), 0);

            if (isSynthesisTimerRunning) {
                return;
            }
            isSynthesisTimerRunning = true;

            LinearLayout placeholderContainer = saveAudioDialog.findViewById(R.id.placeholderContainer);

            // Clear any existing children (views) inside the container
            placeholderContainer.removeAllViews();

            TextView aiVoiceMessage = new TextView(this);
            if (isAIVoice) {
                aiVoiceMessage.setText("AI Voice is selected, conversion might take a while...");
                aiVoiceMessage.setTextSize(15);
                aiVoiceMessage.setTextColor(getResources().getColor(R.color.text_dark_gray)); // Set the color
                aiVoiceMessage.setPadding(0, 16, 16, 8); // Padding for spacing
                placeholderContainer.addView(aiVoiceMessage);
            }

            SynthesisTimer synthesisTimer = SynthesisTimer.getInstance();

            TextView estimatedTimeText = new TextView(this);
            estimatedTimeText.setText("Estimated time left: Calculating...");
            estimatedTimeText.setTextSize(17);
            estimatedTimeText.setTextColor(getResources().getColor(R.color.text_green)); // Set the color
            estimatedTimeText.setPadding(0, 8, 16, 16); // Padding for spacing
            placeholderContainer.addView(estimatedTimeText);

            TextView adText = new TextView(this);
            adText.setText("We will show ads while conversion is in progress.");
            adText.setTextSize(20);
            adText.setTextColor(getResources().getColor(R.color.text_cream));
            adText.setPadding(0, 8, 16, 16);
            placeholderContainer.addView(adText);

            checkEstimatedTimeAndShowAd();

            // Refresh the estimated time every second until synthesis finishes or is stopped
            new Thread(() -> {
                while (isSynthesisTimerRunning) {
                    try {
                        String estimatedTime = synthesisTimer.getEstimatedTime();
                        int progress = synthesisTimer.getProcessedChunks();
                        int total = synthesisTimer.getTotalChunks();

                        runOnUiThread(() -> {
                            estimatedTimeText.setText("Estimated time left: " + estimatedTime);
                        });

                        if (progress >= total && total > 0) {
                            Log.d("MainActivity", "Synthesis complete. Stopping thread.");
                            break;
                        }
                        if (total == -1) {
                            Log.d("MainActivity", "Synthesis was stopped");
                            break;
                        }

                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e("MainActivity", "Thread interrupted", e);
                        break;
                    } catch (Exception e) {
                        Log.e("MainActivity", "Unexpected error in thread", e);
                        break;
                    }
                }

                Log.d("MainActivity", "Synthesis thread exited.");
                isSynthesisTimerRunning = false;
            }).start();

            if (radioEntireDocument.isChecked()) {
                startConversion(true, 0, 0);
            } else if (radioPages.isChecked()) {
                String startPageStr = editTextStartPage.getText().toString();
                String endPageStr = editTextEndPage.getText().toString();

                if (!startPageStr.isEmpty() && !endPageStr.isEmpty()) {
                    startConversion(false, Integer.parseInt(startPageStr), Integer.parseInt(endPageStr));
                } else {
                    Toast.makeText(this, "Please enter valid page numbers", Toast.LENGTH_SHORT).show();
                    stopSynthesisTimer();
                }
            } else if (radioWebPage.isChecked()) {
                if (isWebBrowserOpen) {
                    progressBar.setVisibility(View.VISIBLE);
                    ((WebBrowserFragment) currentFragment).extractTextFromWebsite();
                } else {
                    Toast.makeText(this, "Web browser is not open", Toast.LENGTH_SHORT).show();
                }
            }
        }));

        saveAudioDialog.show();
        menuDialog.dismiss();
    }

    private boolean hasDirectoryPermission(Uri directoryUri) {
        List<UriPermission> persistedUriPermissions = getContentResolver().getPersistedUriPermissions();
        return persistedUriPermissions.stream().anyMatch(uriPermission ->
                uriPermission.getUri().equals(directoryUri) &&
                        uriPermission.isReadPermission() &&
                        uriPermission.isWritePermission());
    }

    private void checkAndRequestDirectoryAccess(Runnable onPermissionGranted) {
        if (savedDirectoryUri == null) {
            savedDirectoryUri = getSavedMp3DirectoryUri();
        }
        if (savedDirectoryUri != null
                && "content".equals(savedDirectoryUri.getScheme())
                && hasDirectoryPermission(savedDirectoryUri)) {
            chosenDirectoryUri = savedDirectoryUri;
            onPermissionGranted.run();
        } else {
            Intent dirIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            dirIntent.addFlags(
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(dirIntent, REQUEST_CODE_DIRECTORY_PERMISSION);
        }
    }

    public void showEndOfConversionDialog(String filePath) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_end_of_conversion);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        layoutParams.dimAmount = 0.5f;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView messageText = dialog.findViewById(R.id.messageText);
        TextView filePathText = dialog.findViewById(R.id.filePathText);
        Button okButton = dialog.findViewById(R.id.okButton);

        messageText.setText("Conversion completed successfully\nMP3 audio file saved to:");
        filePathText.setText(filePath);
        filePathText.setTextColor(getResources().getColor(R.color.text_dark_gray));

        okButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void stopSynthesisTimer() {
        Log.d("MainActivity", "Stopping synthesis thread.");
        isSynthesisTimerRunning = false;
    }

    private void checkEstimatedTimeAndShowAd() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            showInterstitialAd();
        }, 5000);
    }

    private void showInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        String adUnitId = testAd
                ? "ca-app-pub-3940256099942544/1033173712"
                : "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

        InterstitialAd.load(this, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // После просмотра рекламы запускаем таймер
                        Log.d("MainActivity", "Ad dismissed. Preparing to start timer...");
                        new Thread(() -> {
                            try {
                                long startDelay = (interstitialAdCount == 0) ? 10000 : 20000; // 10 секунд для первой рекламы, 20 для последующих
                                interstitialAdCount++; // Увеличиваем счетчик рекламных показов

                                Log.d("MainActivity", "Starting timer with delay: " + startDelay + " ms");
                                Thread.sleep(startDelay); // Задержка перед проверкой
                                String timeLeft = SynthesisTimer.getInstance().getEstimatedTime();
                                Log.d("MainActivity", "Estimated time left: " + timeLeft);

                                int timeInSeconds = parseEstimatedTimeToSeconds(timeLeft);
                                if (timeInSeconds > 20) { // Если осталось больше 20 секунд
                                    Log.d("MainActivity", "Time left > 20 seconds. Showing another ad.");
                                    runOnUiThread(() -> showInterstitialAd());
                                } else {
                                    Log.d("MainActivity", "Time left <= 20 seconds. No more ads needed.");
                                }
                            } catch (InterruptedException e) {
                                Log.e("MainActivity", "Ad thread interrupted", e);
                            }
                        }).start();
                    }



                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        Log.e("MainActivity", "Ad failed to show: " + adError.getMessage());
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("MainActivity", "Ad is being shown.");
                    }
                });

                interstitialAd.show(MainActivity.this);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.e("MainActivity", "Failed to load interstitial ad: " + loadAdError.getMessage());
            }
        });
    }


    private int parseEstimatedTimeToSeconds(String estimatedTime) {
        try {
            // Убираем все символы, кроме цифр, и преобразуем в целое число
            String numericPart = estimatedTime.replaceAll("[^0-9]", "");
            return Integer.parseInt(numericPart);
        } catch (NumberFormatException e) {
            // Если парсинг не удался, возвращаем 0
            Log.e("MainActivity", "Error parsing estimated time: " + estimatedTime, e);
            return 0;
        }
    }


    private void showButtonLayout() {
        buttonLayout.setVisibility(View.VISIBLE);
    }


    private void saveMp3DirectoryUri(Uri uri) {
        SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mp3_directory", uri.toString());
        editor.apply();
    }

    private Uri getSavedMp3DirectoryUri() {
        SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        String uriString = preferences.getString("mp3_directory", null);
        if (uriString != null) {
            return Uri.parse(uriString);
        }
        return null;
    }


    public void updateProgress(int progress) {
        runOnUiThread(() -> {
            ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progress);
            animation.setDuration(500);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
            progressText.setText(progress + "%");
        });
    }

    @Override
    public Uri saveExtractedTextToFile(String textContent, String url) {

        String text = textContent.trim();
        // Title starts after the first sentence that ends past the first 10 characters
        int startIndex = Math.min(10, text.length());
        for (int i = startIndex; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.' || c == '!' || c == '?') {
                if (i + 1 < text.length() && Character.isWhitespace(text.charAt(i + 1))) {
                    startIndex = i + 2;
                    break;
                }
            }
        }
        int endIndex = Math.min(startIndex + 70, text.length());
        String title = text.substring(startIndex, endIndex).trim();
        if (title.isEmpty()) {
            title = "webpage_" + System.currentTimeMillis();
        }
        // Anything outside letters, digits, '.' and '-' (of any script) becomes '_'.
        title = title.replaceAll("[^\\p{L}\\p{N}\\.\\-]", "_") + ".txt";

        File webPagesDir = new File(getFilesDir(), "web_pages");
        if (!webPagesDir.exists()) {
            webPagesDir.mkdirs();
        }

        File textFile = new File(webPagesDir, title);

        if (textFile.exists()) {
            Log.d("MainActivity", "File with name " + title + " already exists. Skipping save operation.");
            Toast.makeText(this, "File already exists. Skipping save operation.", Toast.LENGTH_SHORT).show();
            webText = Uri.fromFile(textFile);
            return webText;
        }

        try (FileOutputStream fos = new FileOutputStream(textFile)) {
            fos.write(text.getBytes(StandardCharsets.UTF_8));
            Log.d("MainActivity", "Text written to file: " + title);
            Log.d("MainActivity", "Text content: " + textContent);
            addToLibrary(textFile, title, url);
            Toast.makeText(this, "Web page saved successfully", Toast.LENGTH_SHORT).show();
            webText = Uri.fromFile(textFile);
            return webText;
        } catch (IOException e) {
            Log.e("MainActivity", "Failed to save web page content", e);
            Toast.makeText(this, "Failed to save web page content", Toast.LENGTH_SHORT).show();
            return null;
        }
    }


    private void addToLibrary(File file, String title, String url) {
        AppDatabase db = AppDatabase.getDatabase(getApplicationContext());
        DocumentDao documentDao = db.documentDao();

        String path = Uri.fromFile(file).toString();
        Log.d("MainActivity", "Adding document to library with URI: " + path);
        String category = "Web Pages".toLowerCase();
        Document document = new Document(
                title,
                path,
                url,
                "",
                false,
                category,
                false
        );
        documentDao.insertDocument(document);
        Log.d("MainActivity", "Document added to library: " + document);
        Intent updateIntent = new Intent("UPDATE_DOCUMENT_LIST");
        sendBroadcast(updateIntent);
    }

    public void showProgressBar() {
        runOnUiThread(() -> {
            progressBar.setProgress(0);
            progressContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
        });
    }

    public void hideProgressBar() {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
        });
    }


    @Override
    public void handleWebContentForMP3(String htmlContent) {
        SynthesisTimer timer = SynthesisTimer.getInstance();
        if (htmlContent == null || htmlContent.isEmpty()) {
            runOnUiThread(() -> Toast.makeText(this, "No text extracted from the website.", Toast.LENGTH_SHORT).show());
            return;
        }
        String extractedText = Html.fromHtml(htmlContent).toString();
        Log.d("MainActivity", "Extracted text: " + extractedText);
        // No page range in the file name of a web page.
        startPageForFileName = "";
        endPageForFileName = "";

        showProgressBar();

        List<String> sentences = splitWebTextIntoSentences(extractedText);
        int totalChunks = sentences.size();
        int totalSteps = totalChunks + 1;
        AtomicInteger processedChunks = new AtomicInteger(0);

        timer.setTotalChunks(totalChunks);

        runOnUiThread(() -> updateProgress(0));

        Runnable conversionTask = () -> {
            List<String> tempAudioFiles = new ArrayList<>();
            int sentenceNumber = 1;

            for (String sentence : sentences) {
                long startTime = System.currentTimeMillis();
                Log.d("MainActivity", "Processing chunk " + sentenceNumber + ": \"" + sentence + "\"");

                String tempAudioFile;
                Context context = getApplicationContext();
                if (isAIVoice) {
                    tempAudioFile = saveTextToTempAudioFileOnnx(context, sentence, sentenceNumber);
                } else {
                    tempAudioFile = saveTextToTempAudioFile(sentence, sentenceNumber);
                }

                if (tempAudioFile != null && isValidWaveFile(tempAudioFile)) {
                    tempAudioFiles.add(tempAudioFile);
                } else {
                    Log.d("MainActivity", "Skipping chunk " + sentenceNumber + " due to empty or invalid audio file.");
                }

                addSilenceToSentence(tempAudioFile, sentenceNumber, sentence.length());

                long elapsedTime = System.currentTimeMillis() - startTime;
                timer.recordChunkTime(elapsedTime);

                sentenceNumber++;
                processedChunks.getAndIncrement();

                int progress = (int) (((float) processedChunks.get() / totalSteps) * 100);
                runOnUiThread(() -> updateProgress(progress));
            }

            // When no chunk produced audio, nothing is merged, but the progress bar still goes.
            if (!tempAudioFiles.isEmpty()) {
                mergeAudioFiles(tempAudioFiles, processedChunks.get(), totalSteps);
            }
            runOnUiThread(() -> {
                hideProgressBar();
                resetAppState();
            });
        };

        // Create a single thread and execute the conversion task
        Thread conversionThread = new Thread(conversionTask);
        conversionThread.start();
    }




    private List<String> splitWebTextIntoSentences(String text) {
        List<String> sentences = new ArrayList<>();
        // Split after sentence-ending punctuation of several scripts
        String[] words = text.split("(?<=[.?!\u00bf\u00a1\u06d4\u061f\u3002\uff1b\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016])\\s+");
        for (String sentence : words) {
            String trimmed = sentence.trim();
            if (!trimmed.isEmpty()) {
                sentences.add(trimmed);
            }
        }
        return sentences;
    }



    private boolean isValidWaveFile(String audioFilePath) {
        try (FileInputStream fis = new FileInputStream(audioFilePath)) {
            byte[] header = new byte[4];
            int bytesRead = fis.read(header);
            if (bytesRead != 4) {
                return false;
            }
            String riff = new String(header, StandardCharsets.US_ASCII);
            return "RIFF".equals(riff);
        } catch (IOException e) {
            Log.e("MainActivity", "Error validating WAVE file", e);
            return false;
        }
    }

    private void startConversion(boolean isEntireDocument, int startPage, int endPage) {
        runOnUiThread(() -> {
            progressBar.setProgress(0);
            progressContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
        });

        new Thread(() -> {
            try {
                if (isEntireDocument) {
                    extractTextForEntireDocument();
                } else {
                    extractTextForPageRange(startPage, endPage);
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    Toast.makeText(this, "Conversion failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    resetAppState();
                    SynthesisTimer.getInstance().stopAndReset();
                    stopSynthesisTimer();
                });
                Log.e("MainActivity", "Error during conversion", e);
            }
        }).start();
    }

    private void extractTextForEntireDocument() {
        List<String> tempAudioFiles = new ArrayList<>();
        List<String> audioFiles = new ArrayList<>();
        StringBuilder remainingText = new StringBuilder();
        SynthesisTimer timer = SynthesisTimer.getInstance();

        AtomicInteger processedChunks = new AtomicInteger(0);

        startPageForFileName = "";
        endPageForFileName = "";

        executorService.execute(() -> {
            try {
                // Calculate total chunks for the entire document
                int totalChunks = 0;
                for (int i = 0; i < pdfTextList.size(); i++) {
                    String paragraph = pdfTextList.get(i).trim();
                    List<String> singlePage = new ArrayList<>();
                    singlePage.add(paragraph);
                    // With a start id of 0, the returned end id equals this page's chunk count, so
                    // this pass only counts chunks. The counts come from untrimmed-join text, so
                    // they can differ from what the page loop below actually speaks.
                    int pageChunks = splitTextIntoChunksOnnx(singlePage, 0);
                    totalChunks += pageChunks;
                }
                totalChunks++;
                timer.setTotalChunks(totalChunks);

                Log.i("MainActivity", "Total chunks set to: " + totalChunks);

                int chunkProcessed = 0;
                // Process each page and its chunks
                for (int page = 0; page < pdfTextList.size(); page++) {
                    String currentParagraph = pdfTextList.get(page);
                    String pageContent = remainingText.toString() + " " + currentParagraph.trim();
                    remainingText.setLength(0);

                    List<String> singlePage = new ArrayList<>();
                    singlePage.add(pageContent);
                    int previousChunkIndex = processedChunks.get();
                    int newTotalChunks = splitTextIntoChunksOnnx(singlePage, previousChunkIndex);

                    for (int chunk = previousChunkIndex; chunk < newTotalChunks; chunk++) {
                        String chunkText = chunkIdToTextMap.get(chunk).trim();
                        if (chunkText.isEmpty() || chunkText.length() < 10) {
                            Log.i("MainActivity", "Skipped empty or very short chunk for page " + (page + 1) + ", chunk " + (chunk + 1));
                            continue;
                        }

                        // The page's last chunk, without a sentence ending, is carried over to the next page
                        if (chunk == newTotalChunks - 1 && !chunkText.endsWith(".") && !chunkText.endsWith("?") && !chunkText.endsWith("!")) {
                            remainingText.append(chunkText).append(" ");
                            chunkIdToTextMap.remove(chunk);
                            continue;
                        }

                        long startTime = System.currentTimeMillis();
                        String tempWavPath;
                        Context context = getApplicationContext();
                        if (isAIVoice) {
                            tempWavPath = saveTextToTempAudioFileOnnx(context, chunkText, page + 1);
                        } else {
                            tempWavPath = saveTextToTempAudioFile(chunkText, page + 1);
                        }

                        if (tempWavPath != null) {
                            File tempWavFile = new File(tempWavPath);
                            if (tempWavFile.exists() && tempWavFile.length() > 0) {
                                Log.i("MainActivity", "Temporary WAV file created: " + tempWavPath + " (Size: " + tempWavFile.length() + " bytes)");
                                tempAudioFiles.add(tempWavPath);

                                String audioWithSilencePath = addSilenceToSentence(tempWavPath, chunk, chunkText.length());
                                if (audioWithSilencePath != null) {
                                    File audioWithSilenceFile = new File(audioWithSilencePath);
                                    if (audioWithSilenceFile.exists() && audioWithSilenceFile.length() > 0) {
                                        Log.i("MainActivity", "Silence added to audio: " + audioWithSilencePath + " (Size: " + audioWithSilenceFile.length() + " bytes)");
                                        audioFiles.add(audioWithSilencePath);
                                    } else {
                                        Log.e("MainActivity", "Failed to add silence to audio for chunk " + (chunk + 1));
                                        audioFiles.add(tempWavPath);
                                    }
                                } else {
                                    Log.e("MainActivity", "Silence file path is null for chunk " + (chunk + 1));
                                    audioFiles.add(tempWavPath);
                                }
                            } else {
                                Log.e("MainActivity", "Failed to create valid temporary WAV file for chunk of page " + (page + 1));
                            }
                        }

                        timer.recordChunkTime(System.currentTimeMillis() - startTime);

                        // Increment processed chunks and update progress
                        chunkProcessed++;
                        int progress = (int) (((float) chunkProcessed / totalChunks) * 100);
                        updateProgress(progress);
                    }

                    processedChunks.set(newTotalChunks);
                }

                // Process any remaining text
                if (remainingText.length() > 0) {
                    String remainingTextStr = remainingText.toString().trim();
                    if (!remainingTextStr.isEmpty() && remainingTextStr.length() >= 10) {
                        long startTime = System.currentTimeMillis();
                        String tempWavPath;
                        Context context = getApplicationContext();
                        if (isAIVoice) {
                            tempWavPath = saveTextToTempAudioFileOnnx(context, remainingTextStr, pdfTextList.size() + 1);
                        } else {
                            tempWavPath = saveTextToTempAudioFile(remainingTextStr, pdfTextList.size() + 1);
                        }
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        timer.recordChunkTime(elapsedTime);

                        if (tempWavPath != null) {
                            File tempWavFile = new File(tempWavPath);
                            if (tempWavFile.exists() && tempWavFile.length() > 0) {
                                Log.i("MainActivity", "Temporary WAV file created for remaining text: " + tempWavPath + " (Size: " + tempWavFile.length() + " bytes)");
                                tempAudioFiles.add(tempWavPath);
                                audioFiles.add(tempWavPath);
                            } else {
                                Log.e("MainActivity", "Failed to create valid temporary WAV file for remaining text");
                            }
                        }
                    }
                }

                // Merge all audio files
                mergeAudioFiles(audioFiles, chunkProcessed, totalChunks);

            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    Toast.makeText(this, "Conversion failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    resetAppState();
                    stopSynthesisTimer();
                    timer.stopAndReset();
                });
                Log.e("MainActivity", "Error during text extraction for entire document", e);
            }
        });
    }


    private void extractTextForPageRange(int startPage, int endPage) {
        List<String> wavFilePaths = new ArrayList<>();
        List<String> wavFilePathsSilence = new ArrayList<>();
        StringBuilder incompleteChunks = new StringBuilder();

        SynthesisTimer synthesisTimer = SynthesisTimer.getInstance();
        AtomicInteger currentChunkId = new AtomicInteger(0);
        this.startPageForFileName = "_" + String.valueOf(startPage);
        this.endPageForFileName = "-" + String.valueOf(endPage);

        executorService.execute(() -> {
            try {

                int totalEstimatedChunks = 0;
                for (int i = startPage - 1; i < endPage; i++) {
                    String pageText = pdfTextList.get(i).trim();
                    List<String> singlePageList = new ArrayList<>();
                    singlePageList.add(pageText);
                    totalEstimatedChunks += splitTextIntoChunksOnnx(singlePageList, 0);
                }

                totalEstimatedChunks += 1;
                synthesisTimer.setTotalChunks(totalEstimatedChunks);
                Log.i("MainActivity", "Total chunks set to: " + totalEstimatedChunks);

                int processedChunks = 0;

                for (int i = startPage - 1; i < endPage; i++) {

                    // Text left over from the previous page's unfinished sentence is carried into this page
                    String pageText = incompleteChunks.toString() + " " + pdfTextList.get(i).trim();
                    incompleteChunks.setLength(0);

                    List<String> singlePageList = new ArrayList<>();
                    singlePageList.add(pageText);

                    int chunkId = currentChunkId.get();
                    int endChunkId = splitTextIntoChunksOnnx(singlePageList, chunkId);

                    while (chunkId < endChunkId) {
                        String chunkText = chunkIdToTextMap.get(chunkId).trim();
                        if (chunkText.isEmpty() || chunkText.length() < 10) {
                            Log.i("MainActivity", "Skipped empty or very short chunk for page " + (i + 1) + ", chunk " + (chunkId + 1));
                            chunkId++;
                            continue;
                        }

                        // The page's last chunk, when it does not end a sentence, is held back and
                        // prefixed to the next page's text, so a sentence split across pages is
                        // spoken once and whole.
                        if (chunkId == endChunkId - 1 && !chunkText.endsWith(".") && !chunkText.endsWith("?") && !chunkText.endsWith("!")) {
                            incompleteChunks.append(chunkText).append(" ");
                            chunkIdToTextMap.remove(chunkId);
                            chunkId++;
                            continue;
                        }

                        long startTime = System.currentTimeMillis();
                        String waveFilePath;
                        Context context = getApplicationContext();
                        if (isAIVoice) {
                            waveFilePath = saveTextToTempAudioFileOnnx(context, chunkText, i + 1);
                        } else {
                            waveFilePath = saveTextToTempAudioFile(chunkText, i + 1);
                        }

                        if (waveFilePath != null) {
                            File waveFile = new File(waveFilePath);
                            if (waveFile.exists() && waveFile.length() > 0) {
                                Log.i("MainActivity", "Temporary WAV file created: " + waveFilePath + " (Size: " + waveFile.length() + " bytes)");
                                wavFilePaths.add(waveFilePath);

                                String updatedWaveFilePath = addSilenceToSentence(waveFilePath, chunkId, chunkText.length());
                                if (updatedWaveFilePath != null) {
                                    File updatedWavFile = new File(updatedWaveFilePath);
                                    if (updatedWavFile.exists() && updatedWavFile.length() > 0) {
                                        Log.i("MainActivity", "Silence added to audio: " + updatedWaveFilePath + " (Size: " + updatedWavFile.length() + " bytes)");
                                        wavFilePathsSilence.add(updatedWaveFilePath);
                                    } else {
                                        Log.e("MainActivity", "Failed to add silence to audio for chunk " + (chunkId + 1));
                                        wavFilePathsSilence.add(waveFilePath);
                                    }
                                } else {
                                    Log.e("MainActivity", "Silence file path is null for chunk " + (chunkId + 1));
                                    wavFilePathsSilence.add(waveFilePath);
                                }
                            } else {
                                Log.e("MainActivity", "Failed to create valid temporary WAV file for chunk of page " + (i + 1));
                            }
                        }

                        long endTime = System.currentTimeMillis();
                        synthesisTimer.recordChunkTime(endTime - startTime);

                        processedChunks++;
                        float progressPercentage = (processedChunks / (float) totalEstimatedChunks) * 100;
                        updateProgress((int) progressPercentage);

                        chunkId++;
                    }
                    currentChunkId.set(endChunkId);
                }
                if (incompleteChunks.length() > 0) {
                    String remainingText = incompleteChunks.toString().trim();
                    if (!remainingText.isEmpty() && remainingText.length() >= 10) { // Check if the remaining text is long enough
                        long startTime = System.currentTimeMillis();
                        String waveFilePath;
                        Context context = getApplicationContext();
                        if (isAIVoice) {
                            waveFilePath = saveTextToTempAudioFileOnnx(context, remainingText, endPage + 1);
                        } else {
                            waveFilePath = saveTextToTempAudioFile(remainingText, endPage + 1);
                        }
                        long endTime = System.currentTimeMillis();
                        synthesisTimer.recordChunkTime(endTime - startTime);
                        if (waveFilePath != null) {
                            File waveFile = new File(waveFilePath);
                            if (waveFile.exists() && waveFile.length() > 0) {
                                Log.i("MainActivity", "Temporary WAV file created for remaining text: " + waveFilePath + " (Size: " + waveFile.length() + " bytes)");
                                wavFilePaths.add(waveFilePath);
                                wavFilePathsSilence.add(waveFilePath);
                            } else {
                                Log.e("MainActivity", "Failed to create valid temporary WAV file for remaining text");
                            }
                        }
                    }
                }

                mergeAudioFiles(wavFilePathsSilence, processedChunks, totalEstimatedChunks);
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    Toast.makeText(this, "Conversion failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();

                    resetAppState();
                    stopSynthesisTimer();
                    synthesisTimer.stopAndReset();
                });
                Log.e("MainActivity", "Error during text extraction for page range", e);
            }
        });
    }

    private String saveTextToTempAudioFile(String text, int pageNumber) {
        if (text == null || text.trim().isEmpty()) {
            Log.d("MainActivity", "Text for page " + pageNumber + " is empty. Skipping TTS synthesis.");
            return null;
        }

        if (ttsSave == null) {
            Log.w("MainActivity", "ttsSave is null. Reinitializing TTS.");
            reinitializeTTS();
        }

        try {
            File tempFile = File.createTempFile("page_" + pageNumber + "_", ".wav", getCacheDir());
            String absolutePath = tempFile.getAbsolutePath();
            Log.d("MainActivity", "Created temp file: " + absolutePath);

            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_WRITE_ONLY);
            Log.d("MainActivity", "Opened ParcelFileDescriptor for temp file");

            CountDownLatch latch = new CountDownLatch(1); // Create a latch with count 1

            UtteranceProgressListener listener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.d("MainActivity", "TTS synthesis started for page " + pageNumber);
                    exoPlayerUtils.blockPlayerInitiation();
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.d("MainActivity", "TTS synthesis done for page " + pageNumber);
                    latch.countDown(); // Signal that synthesis is done
                }

                @Override
                public void onError(String utteranceId) {
                    Log.e("MainActivity", "Error in TTS for page " + pageNumber);
                    latch.countDown(); // Signal that synthesis has failed
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    Log.e("MainActivity", "Error in TTS for page " + pageNumber + " with error code: " + errorCode);
                    latch.countDown(); // Signal that synthesis has failed
                }
            };

            ttsSave.setOnUtteranceProgressListener(listener);

            if (ttsSave != null) {
                ttsSave.setSpeechRate(getSavedPlaybackSpeed());
            }

            Thread.sleep(100);

            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceId");
            Log.d("MainActivity", "Starting TTS synthesis to file with text length: " + text.length());

            executorService.execute(() -> ttsSave.synthesizeToFile(text, params, parcelFileDescriptor, "utteranceId"));

            // A timeout returns null, since the file may be only partly written.
            boolean finished = latch.await(30, TimeUnit.SECONDS);
            parcelFileDescriptor.close();
            if (!finished) {
                Log.e("MainActivity", "TTS synthesis timed out for page " + pageNumber);
                return null;
            }

            // A WAV file of no more than 44 bytes holds only its header
            if (new File(absolutePath).length() <= 44) {
                Log.e("MainActivity", "TTS synthesis produced an empty WAV file for page " + pageNumber);
                return null;
            }

            Log.d("MainActivity", "TTS synthesis completed, returning file path");
            return absolutePath;
        } catch (IOException | InterruptedException e) {
            Log.e("MainActivity", "Error creating temporary file for page " + pageNumber, e);
            return null;
        }
    }

    private String saveTextToTempAudioFileOnnx(Context context, String text, int pageNumber) {
        if (text == null || text.trim().isEmpty()) {
            Log.d("MainActivity", "Text for page " + pageNumber + " is empty. Skipping TTS synthesis.");
            return null;
        }

        if (isKokoro){
            text = removeDoubleQuotes(text);
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean success = new AtomicBoolean(false);
        String[] waveFilePathHolder = new String[1];
        final String finalText = text;
        try {
            generateAudioFileExecutor.execute(() -> {
                try {
                    File tempFile = File.createTempFile("page_" + pageNumber + "_", ".wav", context.getCacheDir());
                    String waveFilePath = tempFile.getAbsolutePath();
                    Log.d("MainActivity", "Created temp file: " + waveFilePath);

                    Main.SynthesisListener listener = new Main.SynthesisListener() {
                        @Override
                        public void onSynthesisComplete(boolean synthesisSuccess, String outputPath) {
                            if (synthesisSuccess) {
                                Log.d("MainActivity", "TTS synthesis completed successfully for page " + pageNumber);
                                success.set(true);
                                waveFilePathHolder[0] = waveFilePath;
                            } else {
                                Log.e("MainActivity", "TTS synthesis failed for page " + pageNumber);
                            }
                            latch.countDown();
                        }
                    };

                    Log.d("MainActivity", "Starting ONNX synthesis for text of length: " + finalText.length());
                    mainInstance.synthesizeToWav(context, finalText, waveFilePath, getSavedPlaybackSpeed(), sid, listener);
                } catch (Exception e) {
                    Log.e("MainActivity", "Error during synthesis for page " + pageNumber, e);
                    latch.countDown();
                }
            });

            if (!latch.await(30, TimeUnit.SECONDS)) {
                Log.e("MainActivity", "Synthesis timed out for page " + pageNumber);
                return null;
            }
        } catch (InterruptedException e) {
            Log.e("MainActivity", "Error waiting for synthesis to complete for page " + pageNumber, e);
            return null;
        }

        if (success.get() && waveFilePathHolder[0] != null) {
            if (new File(waveFilePathHolder[0]).length() <= 44) {
                Log.e("MainActivity", "TTS synthesis produced an empty WAV file for page " + pageNumber);
                return null;
            } else {
                Log.d("MainActivity", "Synthesis completed successfully, returning file path");
                return waveFilePathHolder[0];
            }
        } else {
            Log.e("MainActivity", "Failed to generate audio file for page " + pageNumber);
            return null;
        }
    }

    private void mergeAudioFiles(List<String> originalWavFiles, int processedChunks, int totalEstimatedChunks) {
        AtomicInteger finalProcessedChunks = new AtomicInteger(processedChunks);
        executorService.execute(() -> {
            SynthesisTimer synthesisTimer = SynthesisTimer.getInstance();

            if (chosenDirectoryUri == null || !"content".equals(chosenDirectoryUri.getScheme())) {
                runOnUiThread(() -> {
                    hideProgressBar();
                    Toast.makeText(this, "No valid directory selected. Please choose a directory via SAF.", Toast.LENGTH_SHORT).show();
                    resetAppState();
                    stopSynthesisTimer();
                    synthesisTimer.stopAndReset();
                });
                return;
            }

            DocumentFile directory = DocumentFile.fromTreeUri(this, chosenDirectoryUri);
            if (directory == null || !directory.isDirectory()) {
                runOnUiThread(() -> {
                    hideProgressBar();
                    Toast.makeText(this, "Invalid directory selected. Please choose a valid directory.", Toast.LENGTH_SHORT).show();
                    resetAppState();
                    stopSynthesisTimer();
                    synthesisTimer.stopAndReset();
                });
                return;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            String currentDate = sdf.format(new Date());
            String fileName = "VoicePal_" + getFileName(currentDocumentUri) + this.startPageForFileName + this.endPageForFileName + "_" + currentDate + "_" + saveMp3Counter;

            DocumentFile mp3File = directory.createFile("audio/mpeg", fileName);
            if (mp3File == null) {
                runOnUiThread(() -> {
                    hideProgressBar();
                    Toast.makeText(this, "Failed to create final file", Toast.LENGTH_SHORT).show();
                    resetAppState();
                    stopSynthesisTimer();
                    synthesisTimer.stopAndReset();
                });
                return;
            }

            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(mp3File.getUri(), "w")) {
                if (pfd != null) {
                    try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                         BufferedOutputStream bos = new BufferedOutputStream(fos, 8192)) {

                        AndroidLame lameEncoder = null;
                        Log.i("MainActivity", "Initializing Lame encoder");

                        byte[] mp3Buffer = new byte[Mp3ConversionUtil.MP3_BUFFER_SIZE];
                        boolean isLameInitialized = false;

                        // Process all WAV files for merging
                        for (String wavFilePath : originalWavFiles) {
                            File wavFile = new File(wavFilePath);
                            Log.i("MainActivity", "Processing WAV file: " + wavFilePath);

                            WaveReader wavReader = new WaveReader(wavFile);
                            wavReader.openWave();
                            Log.i("MainActivity", "Input WAV file size: " + wavFile.length() + " bytes");

                            // The encoder takes its format from the first WAV file
                            if (!isLameInitialized) {
                                lameEncoder = new LameBuilder()
                                        .setInSampleRate(wavReader.getSampleRate())
                                        .setOutChannels(wavReader.getChannels())
                                        .setOutBitrate(128)
                                        .setOutSampleRate(wavReader.getSampleRate())
                                        .setQuality(5)
                                        .build();
                                isLameInitialized = true;
                            }

                            short[] left = new short[8192];
                            short[] right = new short[8192];
                            int bytesRead;
                            while ((bytesRead = (wavReader.getChannels() == 2
                                    ? wavReader.read(left, right, 8192)
                                    : wavReader.read(left, 8192))) > 0) {

                                int mp3Bytes = (wavReader.getChannels() == 2)
                                        ? lameEncoder.encode(left, right, bytesRead, mp3Buffer)
                                        : lameEncoder.encode(left, left, bytesRead, mp3Buffer);

                                if (mp3Bytes > 0) {
                                    bos.write(mp3Buffer, 0, mp3Bytes);
                                }
                            }
                            wavReader.closeWaveFile();

                            // Delete the temporary WAV file once it has been encoded
                            wavFile.delete();

                            finalProcessedChunks.incrementAndGet();
                            int progress = (int) ((finalProcessedChunks.get() / (float) totalEstimatedChunks) * 100);
                            runOnUiThread(() -> updateProgress(progress));
                        }

                        if (lameEncoder != null) {
                            int flushResult = lameEncoder.flush(mp3Buffer);
                            if (flushResult > 0) {
                                bos.write(mp3Buffer, 0, flushResult);
                            }
                        }

                        runOnUiThread(() -> updateProgress(100));
                        runOnUiThread(() -> {
                            hideProgressBar();
                            if (saveAudioDialog != null) saveAudioDialog.dismiss();
                            if (menuDialog != null) menuDialog.dismiss();
                            Uri audioDirUri = getSavedMp3DirectoryUri();
                            String directoryName = "Documents/VoicePal/Saved Audio Files";
                            if (audioDirUri != null) {
                                directoryName = (audioDirUri.getLastPathSegment() != null && !audioDirUri.getLastPathSegment().isEmpty())
                                        ? audioDirUri.getLastPathSegment()
                                        : audioDirUri.getPath();
                            }
                            showEndOfConversionDialog(directoryName);
                            synthesisTimer.stopAndReset();
                            stopSynthesisTimer();
                            resetAppState();
                        });
                    } catch (IOException e) {
                        runOnUiThread(() -> {
                            hideProgressBar();
                            Toast.makeText(this, "File operation failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            resetAppState();
                            stopSynthesisTimer();
                            synthesisTimer.stopAndReset();
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        hideProgressBar();
                        Toast.makeText(this, "Failed to open final file descriptor", Toast.LENGTH_SHORT).show();
                        resetAppState();
                        stopSynthesisTimer();
                        synthesisTimer.stopAndReset();
                    });
                    return;
                }
            } catch (IOException e) {
                runOnUiThread(() -> {
                    hideProgressBar();
                    Toast.makeText(this, "Failed to open final file descriptor", Toast.LENGTH_SHORT).show();
                    resetAppState();
                    stopSynthesisTimer();
                    synthesisTimer.stopAndReset();
                });
            }
            saveMp3Counter++;
        });
    }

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

        seekBar.setProgress((int) (savedPlaybackSpeed * 10));
        textViewPlaybackSpeed.setText("Playback Speed: " + savedPlaybackSpeed + "x");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
        handler.post(() -> {
            Map<Locale, Integer> localeVoiceCountMap = getLocaleVoiceCountMap();
            List<Locale> sortedLocales = sortLocales(localeVoiceCountMap);

            // After finishing the task, update the UI
            customLoadingDialog.setVisibility(View.GONE);
            languageSelectionLayout.setVisibility(View.VISIBLE);

            // Populate the language selection dialog with the sorted locales
            populateLanguageRows(languageSelectionLayout, sortedLocales, localeVoiceCountMap);
        });
    }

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
                saveSelectedLocale(locale);
                isAIVoice = false;
                saveAiVoiceFlag(false, isKokoro);

                // Update the UI to reflect the selected locale
                for (View circle : selectionCircleMap.values()) {
                    circle.setBackgroundResource(R.drawable.circle_background); // Reset all circles to empty
                }
                selectionCircle.setBackgroundResource(R.drawable.circle_filled); // Set the selected circle to filled

                // Start the VoiceSelectionActivity
                Intent intent = new Intent(MainActivity.this, VoiceSelectionActivity.class);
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
        isAIVoice = sharedPreferences.getBoolean("isAIVoice", false); // Default to false if not set
        Log.d("MainActivity", "Retrieved AI Voice flag: " + isAIVoice);
        return isAIVoice;
    }

    private boolean getKokoroFlag() {
        SharedPreferences sharedPreferences = getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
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
        if (localeString != null) {
            // Convert the saved string back to a Locale object
            return Locale.forLanguageTag(localeString.replace('_', '-'));
        }
        return null;
    }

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
            ttsSpeak.shutdown();
        }
        if (ttsSave != null) {
            ttsSave.shutdown();
        }

        // Initialize new TTS engines
        ttsSpeak = new TextToSpeech(this, this, "com.google.android.tts");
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

        startActivityForResult(intent, PICK_PDF_FILE);
    }

    @Override
    public void openLibrary() {
        startActivity(new Intent(MainActivity.this, LibraryActivity.class));
    }

    public boolean isWebBrowserFragmentVisible() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        // Check if the fragment is a WebBrowserFragment instance and is visible
        if (fragment instanceof WebBrowserFragment && fragment.isVisible()) {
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
        webViewActionModeCallback = new CustomWebViewActionModeCallback(webView, this, this);
    }


    public interface DocumentExtractionCallback {

        void onExtractionComplete(String result);

    }


    @Override
    public void onShareAudioClicked(String selectedText) {
    pauseExoPlayer(); // Pause playback
    if (webViewActionModeCallback != null) {
        // Start the TTS-to-MP3 conversion
        webViewActionModeCallback.startTtsToMp3Conversion(selectedText);
    } else {
        Log.e("MainActivity", "CustomWebViewActionModeCallback is not initialized.");
        
    }
    }


@Override
public void saveWebPageContent() {
    // Call the saveWebPageContent method if it exists in WebBrowserFragment
    WebBrowserFragment webBrowserFragment = (WebBrowserFragment) getSupportFragmentManager()
            .findFragmentById(R.id.fragment_container);

    if (webBrowserFragment != null && webBrowserFragment.isAdded()) {
        webBrowserFragment.saveWebPageContent(); // Delegate to the fragment
    } else {
        Log.e("MainActivity", "WebBrowserFragment is null or not added.");
    }
}


@Override
public void openBookmarks() {
Intent intent = new Intent(this, BookmarksActivity.class);
startActivity(intent);

}


    
    public File generateTempAudioFileOnnx( String text) {
        try {
            // Create a temporary file
            File tempFile = File.createTempFile("audio_", ".wav", getApplicationContext().getCacheDir());
            String tempFilePath = tempFile.getAbsolutePath();
            Log.d("MainActivity", "Created temp file: " + tempFilePath);

    String cleanedText = isKokoro ? removeDoubleQuotes(text) : text;

            // Latch to wait for the synthesis to complete
            CountDownLatch latch = new CountDownLatch(1);

            // Synthesize text-to-speech to WAV file using the provided Main instance
            mainInstance.synthesizeToWav(getApplicationContext(), cleanedText, tempFilePath, getSavedPlaybackSpeed(),sid, new Main.SynthesisListener() {
                @Override
                public void onSynthesisComplete(boolean success, String filePath) {

                    if (success) {
                        Log.d("MainActivity", "ONNX synthesis completed successfully: " + filePath);
                    } else {
                        Log.e("MainActivity", "ONNX synthesis failed for text: " + cleanedText);
                    }
                    latch.countDown(); // Synthesis is complete
                }
            });

            // Wait for the synthesis to finish
            latch.await();

            // Check if the file exists and has data
            if (tempFile.exists() && tempFile.length() > 0) {
                Log.d("MainActivity", "ONNX synthesis succeeded. Temp file size: " + tempFile.length());
                isStopping.set(false);
                return tempFile;
            } else {
                // Handle synthesis failure
                Log.e("MainActivity", "ONNX synthesis failed. Temp file was not created or is empty.");
                isStopping.set(false);
            }
        } catch (IOException | InterruptedException e) {
            Log.e("MainActivity", "Error creating temporary audio file via ONNX", e);

            isStopping.set(false);
        }

        return null; // Return null if anything failed
    }


    private void requestManageExternalStoragePermission() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
            startActivityForResult(intent, MANAGE_EXTERNAL_STORAGE_REQUEST_CODE); // Request code for the permission request
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            startActivityForResult(intent, MANAGE_EXTERNAL_STORAGE_REQUEST_CODE); // Request code for the permission request
        }
    }

    


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("MainActivity", "onActivityResult called. Request Code: " + requestCode + ", Result Code: " + resultCode);
        //We handle the setting for option for the User to select a directory to save the mp3s to. 


        if (requestCode == REQUEST_CODE_DIRECTORY_PERMISSION && resultCode == Activity.RESULT_OK && data != null) {
            Uri treeUri = data.getData();
            if (treeUri != null) {
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                saveMp3DirectoryUri(treeUri);
                savedDirectoryUri = treeUri;
                //Display directory chosen to user.

                if (textViewChosenDirectory != null) {
                    textViewChosenDirectory.setText("Directory set to:   " + savedDirectoryUri.getPath());
                }
    
                //Show the new folder where to save mp3 audio
                chosenDirectoryUri = treeUri;
                Toast.makeText(this, "Directory access granted", Toast.LENGTH_SHORT).show();
            }
        }
        // Handle request code 102 (Session Saving)
        else if (requestCode == PICK_DIRECTORY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            Uri treeUri = data.getData();
            if (treeUri != null) {
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    
                saveMp3DirectoryUri(treeUri);
                savedDirectoryUri = treeUri;
                sessionMp3DirectoryUri = treeUri; // Save for session only

                chosenDirectoryUri = treeUri; // Temporary for this session
                // Display the chosen directory to the user
                if (textViewChosenDirectory != null) {
                    textViewChosenDirectory.setText(treeUri.getPath());
                }
                Toast.makeText(this, "Directory selection updated", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CODE_DIRECTORY_PERMISSION || requestCode == PICK_DIRECTORY_REQUEST_CODE) {
            Toast.makeText(this, "Please allow directory access to save files.", Toast.LENGTH_SHORT).show();
        }
        
 

        //This handles the PDF, image and other document types.
        
    if (requestCode == PICK_PDF_FILE && resultCode == RESULT_OK) {
        if (data != null) {
            Uri selectedFileUri = data.getData();
            String fileUriString = selectedFileUri.toString();
            String mime = getContentResolver().getType(selectedFileUri);
            if (mime != null) {
                if (mime.equals("application/pdf")) {
                    // Handle PDF file
                    isPdf = true; // Set the flag to true
                    currentDocumentUri = selectedFileUri; // Store the URI for PDF processing
                    displayPdf(selectedFileUri);
                } else if (mime.startsWith("image/")) {
                    // Handle Image file (JPG, PNG, etc.)
                    isPdf = false; // Set the flag to false
                    displayImage(selectedFileUri); // Call a method to display the image
                    loadAndExtractTextFromImage(selectedFileUri); // Ensure this happens
                }  
                else {
                    // Handle other document types (e.g., DOCX, TXT)
                    boolean isNotesFile = checkIfNotesFile(selectedFileUri);
                    String documentText = extractTextFromDocument(selectedFileUri, isNotesFile);
                    if (!documentText.isEmpty()) {
                    checkIfNotesFile(selectedFileUri);
                    openReadingMode(documentText, false, isNotesFile, fileUriString,isEditable);} // Add the isEditable flag
                    else {
                        // Inform the user of unsupported or empty file
                        Toast.makeText(this, "Unsupported or empty file type", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

   else if (requestCode == REQUEST_CODE_LIBRARY_DOCUMENT && resultCode == RESULT_OK) {
    if (data != null) {
        Uri selectedFileUri = data.getData();
        if (selectedFileUri != null) {
            String customTitle = data.getStringExtra("fileName");  // Capture the name passed with the result
            handleDocumentUri(selectedFileUri, customTitle, isEditable);
        }
    }
}

    }

    /**
     * The OCR code lives in the on-demand "OCR" module. It is installed first and then reached by
     * reflection, because the base module cannot reference its classes directly.
     */
    private void loadAndExtractTextFromImage(Uri imageUri) {
        SplitInstallManager splitInstallManager = SplitInstallManagerFactory.create(this);

        // Request installation of the "OCR" module
        SplitInstallRequest request = SplitInstallRequest.newBuilder()
                .addModule("OCR")
                .build();

        splitInstallManager.startInstall(request)
                .addOnSuccessListener(sessionId -> Log.d("OCR", "OCR module download started."))
                .addOnFailureListener(exception -> Log.e("OCR", "Failed to download OCR module: " + exception.getMessage()))
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        try {
                            // Access OcrUtils reflectively
                            Class<?> ocrUtilsClass = Class.forName("com.example.ocr.OcrUtils");
                            Method extractMethod = ocrUtilsClass.getMethod("extractTextFromImage", Context.class, Uri.class, List.class);

                            // Call extractTextFromImage
                            extractMethod.invoke(null, this, imageUri, pdfTextList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("OCR", "Failed to load OCR module.");
                    }
                });
    }


    private void displayImage(final Uri imageUri) {
        // Ensure that imageView is not null
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE); // Show ImageView
            if (pdfView != null) {
                pdfView.setVisibility(View.GONE); // Hide PDFView
            }
            buttonLayout.setVisibility(View.VISIBLE); // Keep buttonLayout visible
    
            // Hide the web browser fragment, if it's open
            FragmentManager fm = getSupportFragmentManager();
            Fragment openFragment = fm.findFragmentById(R.id.fragment_container); // Look for a fragment in your container
    
            // Check if the fragment is currently displayed (whether the web browser is open or not)
            if (openFragment instanceof WebBrowserFragment) {
                fm.beginTransaction().hide(openFragment).commit(); // Hide the web browser fragment
            }
    
            // Load the selected image from the provided URI
            imageView.setImageURI(imageUri);
        } else {
            // The ImageView is missing
            Log.e("MainActivity", "ImageView is null");
        }
    }
    


    private void animateButton(final ImageButton button) {
        // Scale down briefly
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(button, "scaleX", 0.9f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(button, "scaleY", 0.9f);
        scaleDownX.setDuration(100);  // Quick scale down
        scaleDownY.setDuration(100);
    
        // Combine the animations
        AnimatorSet scaleDownSet = new AnimatorSet();
        scaleDownSet.play(scaleDownX).with(scaleDownY);
        scaleDownSet.setInterpolator(new AccelerateInterpolator());
    
        // Bounce back to original size
        scaleDownSet.start();
        button.postDelayed(() -> {
            ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(button, "scaleX", 1f);
            ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(button, "scaleY", 1f);
    
            // Combine the animations for scale up
            AnimatorSet scaleUpSet = new AnimatorSet();
            scaleUpSet.play(scaleUpX).with(scaleUpY);
            scaleUpSet.setInterpolator(new DecelerateInterpolator());
    
            scaleUpSet.start();
        }, 200);  // Delay before scaling back up
    }
    
    
/**
 * Runs on the UI thread because it touches views. The playback page is the zero-based index that
 * PDFView takes: with a playback page of 4 it jumps to the fifth page.
 */
public void toggleTrackText() {
    runOnUiThread(() -> {
        
        // Animate the button to give visual feedback
        ImageButton trackTextButton = findViewById(R.id.trackTextButton);
        animateButton(trackTextButton);

        int currentPlaybackPage = getPlaybackPage();  // Playback page

        if (currentPlaybackPage >= 0 && currentPlaybackPage < pdfView.getPageCount()) {
            pdfView.jumpTo(currentPlaybackPage, true);  // jump to (PDFView is 0-indexed!)
            Log.d("MainActivity", "Jumped to playback page: " + currentPlaybackPage);
        } else {
            Log.w("MainActivity", "Playback page out of bounds, staying on current page.");
        }
    });
}


    private void clearPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("TutorialPrefs", MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
        Log.d("MainActivity", "SharedPreferences cleared for testing.");
    }
    

//Display, view PDF
    private void displayPdf(Uri pdfUri) {
        SharedPreferences prefs = getSharedPreferences("TutorialPrefs", MODE_PRIVATE);
        boolean isTutorialShown = prefs.getBoolean("", true); // Default true
        
    // Show the playback progress bar a little after the tutorial
    new Handler(Looper.getMainLooper()).postDelayed(() -> showPlaybackProgressBar(), 400);



        if (isTutorialShown)  {
            showTutorial(prefs,"pdfview");//ShowTutorial

        }
        currentPdfUri = pdfUri;
        
        if (pdfView != null) {
            pdfView.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.VISIBLE);
    
            // Ensure the image view is hidden since displaying pdf
            if (imageView != null) {
                imageView.setVisibility(View.GONE); //Remove image
            }
    
            // Hide the WebBrowserFragment if it is displayed.
            FragmentManager fm = getSupportFragmentManager();
            Fragment loadingFragment = fm.findFragmentById(R.id.fragment_container);
            if (loadingFragment instanceof WebBrowserFragment) {
                fm.beginTransaction().hide(loadingFragment).commit();
            }

        loadPdf(pdfUri, prefs);
       //Now start working on the tts and text extraction
        initializeTTS(() -> {extractTextFromPdfAsync(pdfUri);
            
     });
            showInterstitialAdPdf(prefs);
        } else {
            // The PDFView is missing
            Log.e("MainActivity", "PDFView is null");
        }

}

     private void showInterstitialAdPdf(SharedPreferences prefs) {
        long lastAdShownTime = prefs.getLong("lastAdShownTime", 0);
        long currentTime = System.currentTimeMillis();
        String AD_UNIT_ID;

        if (testAd){
            AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"; //Test ad
        } else {
            AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"; //Interstitial unit
        }

        int pdfOpenCounter = prefs.getInt("pdfOpenCounter", 0);

    // Check if the PDF has been opened at least 4 times
    if (pdfOpenCounter < 4) { 
        Log.d("MainActivity", "Skipping ad display. PDF opened " + pdfOpenCounter + " times.");
        
        prefs.edit().putInt("pdfOpenCounter", pdfOpenCounter + 1).apply();
        return; // Exit without showing an ad
    }


    // Show the ad at most once every 4 hours
        if ((currentTime - lastAdShownTime) >= 4 * 60 * 60 * 1000) { // 4 hours
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, AD_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    Log.d("MainActivity", "Interstitial ad loaded successfully.");
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Log.d("MainActivity", "Interstitial ad closed.");
                            // After ad, save the timestamp so it doesn't show again within 4 hours
                            prefs.edit().putLong("lastAdShownTime", currentTime).apply();
                        }
    
                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            Log.e("MainActivity", "Failed to show interstitial ad: " + adError.getMessage());
                        }
                    });
                    interstitialAd.show(MainActivity.this); // Show ad after PDF load
                }
    
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.e("MainActivity", "Failed to load interstitial ad: " + loadAdError.getMessage());
                }
            });
        } else {
            Log.d("MainActivity", "Less than 4 hours since last ad, skipping ad display.");
        }
    }
    

    //Helper for displayPdf() method load
    private void loadPdf(Uri pdfUri, SharedPreferences prefs) {
    // Retrieve last chunk info (page and start index) based on the document key
    Pair<Integer, Integer> lastChunkInfo = getLastPlayedChunk(getDocumentKey());
    int initialPage = lastChunkInfo != null ? lastChunkInfo.second : DEFAULT_INITIAL_PAGE; // If saved page is less than 1, stay on page 1

    // Load the PDF
    pdfView.fromUri(pdfUri)
            .enableSwipe(true)
            .swipeHorizontal(false)
            .enableDoubletap(true)
            .spacing(10)
            .scrollHandle(new DefaultScrollHandle(this))
            .onLoad(nbPages -> {
                Log.d("MainActivity", "PDF loaded with " + nbPages + " pages.");

                // Adjust initial page logic
                if (initialPage > 0 && initialPage <= nbPages) {
                    // Navigate to the saved page
                    pdfView.jumpTo(initialPage - 1, true); // Convert to zero-based index
                    Log.d("MainActivity", "Jumped to last viewed page: " + initialPage);
                } else {
                    // Default to the first page if saved page is invalid
                    Log.w("MainActivity", "Initial page out of bounds, staying on page 1.");
                    pdfView.jumpTo(0, true); // Default to the first page
                }
            })
            .onPageChange((page, pageCount) -> {
                // Update current page when the user navigates and log page number
                currentPage = page + 1; // Convert from zero-based index
                Log.i("MainActivity", "Current page updated: " + currentPage);
            })
            .load();

    Log.d("MainActivity", "PDF display initiated.");
}


    private void extractTextFromPdfAsync(Uri pdfUri) {
        isTextExtractionComplete = false;
    
        new AsyncTask<Uri, Void, Void>() {
            @Override
            protected Void doInBackground(Uri... uris) {
                int retryCount = 0;
                boolean success = false;
    
                while (retryCount < 3 && !success) {
                    try {
                        Log.d("MainActivity", "Attempt " + (retryCount + 1) + " to extract text from PDF");
    
                        // Use the optimized PDF text extraction logic
                        extractTextFromPdf(uris[0]);
    
                        success = true;  // If no exceptions, text extraction is successful
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error during text extraction, retrying... (" + (retryCount + 1) + "/3)", e);
                        retryCount++;
                    }
                }
    
                if (!success) {
                    Log.e("MainActivity", "Failed to extract text from PDF after 3 attempts");
                }
                return null;
            }
    
            @Override
            protected void onPostExecute(Void result) {
                isTextExtractionComplete = true;
                Log.d("MainActivity", "Extraction process completed. PDF Text List Size: " + pdfTextList.size());
            }
        }.execute(pdfUri);
    }
    
    
        private void extractTextFromPdf(Uri pdfUri) throws IOException {
        List<String> extractedTextList = new ArrayList<>();
        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 2); // Adjust pool size
        List<CompletableFuture<String>> futureList = new ArrayList<>();
        PDDocument document = null;
    
        try {
            // Load the PDF document
            document = PDDocument.load(getContentResolver().openInputStream(pdfUri));
            totalPdfPages = document.getNumberOfPages(); // Update total pages
            Log.d("MainActivity", "PDF loaded successfully. Total pages: " + totalPdfPages);

            // Assign each page's text extraction task to an async future
            for (int pageNum = 0; pageNum < totalPdfPages; pageNum++) {
                final int finalPageNum = pageNum;
                final PDDocument finalDocument = document;
                futureList.add(CompletableFuture.supplyAsync(() -> {
                    try {
                        CustomPDFTextStripper pdfTextStripper = new CustomPDFTextStripper();
                        pdfTextStripper.setStartPage(finalPageNum + 1);
                            pdfTextStripper.setEndPage(finalPageNum + 1);
                            synchronized (finalDocument) { // PDDocument is not thread-safe
                                return pdfTextStripper.getText(finalDocument);
                            }
                    } catch (IOException e) {
                        Log.e("MainActivity", "Error extracting text for page " + finalPageNum, e);
                        return "";
                    }
                }, executorService));
            }
    
            // Combine all futures and handle their results
            CompletableFuture<Void> allTasks = CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0]))
                .thenAccept(v -> {
                    for (int i = 0; i < futureList.size(); i++) {
                        try {
                            String pageText = futureList.get(i).get();
                            extractedTextList.add(pageText);
                        } catch (ExecutionException | InterruptedException e) {
                            Log.e("MainActivity", "Error retrieving result for page " + (i + 1), e);
                        }
                    }
                    // Process the complete text list (only once!)
                    pdfTextList = extractedTextList;
                    chunkIdToTextMap.clear(); // No sentence of an earlier document is left behind
                    chunkIdToPageMap.clear();
                    splitTextIntoChunksOnnx(extractedTextList, 0);
                    Log.i("MainActivity", "Text is split using SENTENCES");
                })
                .exceptionally(throwable -> {
                    Log.e("MainActivity", "Error during PDF text extraction", throwable);
                    throw new RuntimeException(throwable);
                });
    
            // Wait for all tasks to complete before proceeding
            allTasks.join();
        } finally {
            // Ensure the PDDocument is properly closed
            if (document != null) {
                try {
                    document.close();
                } catch (IOException e) {
                    Log.e("MainActivity", "Error closing PDDocument", e);
                }
            }
    
            // Shutdown the executor service
            executorService.shutdown();
        }
    }


    public static List<String> getPdfTextList() {
        return pdfTextList;
    }



    private void extractTextFromDocumentAsync(Uri uri, boolean isNotesFile, DocumentExtractionCallback callback) {
        if (uri == null) {
            Log.e("MainActivity", "extractTextFromDocumentAsync: URI is null, cannot proceed.");
            runOnUiThread(() -> {
                hideLoadingDialog(); // Hide the loading dialog if it shows
                if (callback != null) {
                    callback.onExtractionComplete(null); // Return null to the callback
                }
            });
            return;
        }
    
        // Show the loading dialog since extraction is about to start
        showLoadingDialog(); 
    
        executorService.execute(() -> {
            // Start extracting the text with retries
            String extractedText = retryExtractTextFromDocument(uri, isNotesFile, 3);
            
            runOnUiThread(() -> { 
                hideLoadingDialog(); // Hide dialog after completion
                
                if (extractedText == null || extractedText.isEmpty()) {
                    // Provide a helpful message in case of failure
                    new AlertDialog.Builder(this)
                            .setTitle("Error")
                            .setMessage("Something went wrong... As an alternative, you can try using a PDF file")
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                
                // Callback to return the result
                if (callback != null) {
                    callback.onExtractionComplete(extractedText);
                }
            });
        });
    }

    private String extractTextFromDocument(Uri uri, boolean isNotes) {
        String documentText = "";  // Default empty string if extraction fails

        if (uri == null) {
            Log.e("MainActivity", "extractTextFromDocument: URI is null, cannot extract text.");
            return documentText;
        }

        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                byte[] documentBytes = IOUtils.toByteArray(inputStream);
                Log.d("MainActivity - extractTextFromDocument", "InputStream read into byte array of length: " + documentBytes.length);

                if (documentBytes.length > 0) {
                    // Check the extension of the document at the URI
                    String uriString = uri.toString().toLowerCase();
                    boolean isTxtFileExtension = uriString.endsWith(".txt");

                    Tika tika = new Tika();
                    String detectedMimeType = tika.detect(documentBytes);
                    Log.d("MainActivity - extractTextFromDocument", "Detected document type: " + detectedMimeType);

                    // Check if the file is a plain text document
                    boolean isPlainText = "text/plain".equalsIgnoreCase(detectedMimeType);

                    if (isTxtFileExtension || isPlainText) {
                        // Extract text directly using native Java for text files
                        documentText = new String(documentBytes, StandardCharsets.UTF_8);
                        Log.d("MainActivity", "Native text extraction used for plain text file. Extracted text length: " + documentText.length());
                        if (!documentText.isEmpty()) {
                            Log.d("MainActivity", "Extracted text preview: " + documentText.substring(0, Math.min(documentText.length(), 100)));
                        }
                    } else {
                        try (InputStream byteArrayInputStream = new ByteArrayInputStream(documentBytes)) {
                            byteArrayInputStream.mark(documentBytes.length);  // Mark immediately after creating the stream

                            String redetectedMimeType = tika.detect(byteArrayInputStream);
                            Log.d("MainActivity - extractTextFromDocument", "Re-detected MIME type: " + redetectedMimeType);

                            byteArrayInputStream.reset();  // Resetting the stream here should be safe

                            // Prepare content handler and parser
                            BodyContentHandler handler = new BodyContentHandler(-1);  // -1 disables the write limit
                            Metadata metadata = new Metadata();
                            ParseContext context = new ParseContext();

                            // Choose the correct parser based on MIME type
                            Log.d("MainActivity - extractTextFromDocument", "Starting document parsing");
                            if ("application/epub+zip".equals(redetectedMimeType)) {
                                EpubParser parser = new EpubParser();
                                parser.parse(byteArrayInputStream, handler, metadata, context);
                            } else {
                                AutoDetectParser parser = new AutoDetectParser();
                                parser.parse(byteArrayInputStream, handler, metadata, context);
                            }

                            // Log metadata
                            Log.d("MainActivity", "Document parsing completed");
                            if (metadata.names() != null) {
                                for (String name : metadata.names()) {
                                    Log.d("MainActivity", "Metadata: " + name + " = " + metadata.get(name));
                                }
                            }

                            String parsedText = handler.toString();
                            if (parsedText != null) {
                                documentText = parsedText;
                            }
                            Log.d("MainActivity", "Extracted text length: " + documentText.length());
                            if (!documentText.isEmpty()) {
                                Log.d("MainActivity", "Extracted text preview: " + documentText.substring(0, Math.min(documentText.length(), 100)));
                            }

                        } catch (SAXException | TikaException | IOException e) {
                            Log.e("MainActivity", "Exception during document parsing", e);
                        }
                    }
                } else {
                    Log.d("MainActivity", "No data in InputStream");
                }
            } else {
                Log.e("MainActivity", "InputStream is null for URI: " + uri.toString());
            }
        } catch (FileNotFoundException e) {
            Log.e("MainActivity", "FileNotFoundException when accessing URI: " + uri.toString(), e);
        } catch (IOException e) {
            Log.e("MainActivity", "IOException when reading InputStream from URI: " + uri.toString(), e);
        }

        if (documentText.isEmpty()) {
            Log.d("MainActivity", "No text extracted from document.");
        } else if (!isNotes) {
            documentText = formatDocumentText(documentText, isNotes, isEditable);
        }

        return documentText;
    }

    private String retryExtractTextFromDocument(Uri uri, boolean isNotes, int retries) {
        String extractedText = "";
        while (retries > 0) {
            try {
                extractedText = extractTextFromDocument(uri, isNotes);
                if (extractedText != null && !extractedText.isEmpty()) {
                    return extractedText;  // Success, exit loop and return text
                }
                Log.w("MainActivity", "Extraction failed, retries left: " + (retries - 1));
            } catch (Throwable throwable) {
                Log.e("MainActivity", "Exception during extraction, retries left: " + (retries - 1), throwable);
            }
            retries--;
        }
        Log.e("MainActivity", "All retries failed for document extraction.");
        return extractedText;  // Return empty or default text if retries fail
    }

    private String formatDocumentText(String documentText, boolean isNotesFile, boolean isEditable) {
        if (isEditable) {
            return documentText;  // Return text as-is if editable
        }

        // Split the document text into lines
        String[] lines = documentText.split("\n");

        StringBuilder mainTextContent = new StringBuilder();
        StringBuilder paragraphContent = new StringBuilder();

        boolean previousLineEndedWithPunctuation = false;

        // Join all non-empty lines into one run of text
        for (String line : lines) {
            String trimmedLine = line.trim();
            if (!trimmedLine.isEmpty()) {
                if (!previousLineEndedWithPunctuation && mainTextContent.length() > 0) {
                    mainTextContent.append(" ");
                }
                mainTextContent.append(trimmedLine);
                previousLineEndedWithPunctuation = trimmedLine.matches(".*[.?!\u00bf\u00a1\u06d4\u061f\u3002\uff1b\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016]$");
            }
        }

        // Join the lines again, keeping a paragraph break where an empty line follows a sentence end
        boolean paragraphLineEndedWithPunctuation = false;
        for (String line : lines) {
            String trimmedLine = line.trim();
            if (trimmedLine.isEmpty()) {
                if (paragraphLineEndedWithPunctuation) {
                    paragraphContent.append("\n\n");
                }
            } else {
                if (paragraphContent.length() > 0 && paragraphContent.charAt(paragraphContent.length() - 1) != '\n') {
                    paragraphContent.append(" ");
                }
                paragraphContent.append(trimmedLine);
                paragraphLineEndedWithPunctuation = trimmedLine.matches(".*[.?!\u00bf\u00a1\u06d4\u061f\u3002\uff1b\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016]$");
            }
        }

        mainTextContent.toString().split("(?<=[.?!\u00bf\u00a1\u06d4\u061f\u3002\uff1b\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016])\\s+");

        String[] buildNewLines = paragraphContent.toString().split("\n\n");
        StringBuilder formattedContent = new StringBuilder();
        for (int i = 0; i < buildNewLines.length; i++) {
            if (i > 0) {
                formattedContent.append("\n\n");
            }
            formattedContent.append(buildNewLines[i]);
        }

        return formattedContent.toString().replaceAll(" +", " ").trim();
    }

    private void openReadingMode(String documentText, boolean isPdfDocument, boolean isNotesFile, String documentKey, boolean isEditable) {
        Log.d("openReadingMode", "Starting openReadingMode...");
        Log.d("openReadingMode", "Document Key: " + documentKey);
        Log.d("openReadingMode", "Is PDF: " + isPdfDocument);
        Log.d("openReadingMode", "Is Notes File: " + isNotesFile);
        Log.d("openReadingMode", "Is Editable: " + isEditable);

        Intent intent = new Intent(MainActivity.this, ReadingModeActivity.class);

        if (isPdfDocument) {
            Log.d("openReadingMode", "Preparing intent for a PDF document...");
            intent.putExtra("isPdf", true);
            intent.putExtra("initialPage", currentPage);
            Log.d("openReadingMode", "Current page number: " + currentPage);
        } else {
            if (isNotesFile) {
                Log.d("openReadingMode", "Skipping text formatting for a notes file...");
            } else {
                Log.d("openReadingMode", "Formatting text for a non-PDF document...");
                documentText = formatDocumentText(documentText, isNotesFile, isEditable);
                Log.d("openReadingMode", "Formatted text: " + documentText.substring(0, Math.min(documentText.length(), 100)) + "...");
            }

            File tempFile = new File(getCacheDir(), "tempDocumentText.txt");
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(documentText.getBytes(StandardCharsets.UTF_8));
                Log.d("openReadingMode", "Temporary file created at: " + tempFile.getAbsolutePath());
            } catch (IOException e) {
                Log.e("openReadingMode", "Error writing to temporary file: " + e.getMessage(), e);
            }
            intent.putExtra("documentTextFilePath", tempFile.getAbsolutePath());
            intent.putExtra("isPdf", false);
        }

        Log.d("openReadingMode", "Passing additional intent extras...");

        intent.putExtra("isNotesFile", isNotesFile);
        Log.d("openReadingMode", "isNotesFile flag set to: " + isNotesFile);

        intent.putExtra("documentKey", documentKey);
        Log.d("openReadingMode", "Document Key set to: " + documentKey);

        intent.putExtra("isEditable", isEditable);
        Log.d("openReadingMode", "isEditable flag set to: " + isEditable);

        Log.d("openReadingMode", "Starting ReadingModeActivity...");
        startActivity(intent);
        Log.d("openReadingMode", "openReadingMode completed.");

        if (!isPdfDocument && !isWebBrowserFragmentVisible()) {
            finish();
        }
    }


    public int splitTextIntoChunksOnnx(final List<String> texts, final int startChunkId) {
        Future<Integer> future = executorService.submit(() -> {
            List<String> chunkList = new ArrayList<>();
            int currentChunkId = startChunkId;
            int currentPage = 0;
            String incompleteSentence = "";
            indicesWithNewLines = new ArrayList<>();
            int newLineSentenceCount = 0;

            // Define a regex pattern for sentence-ending punctuation
            String sentenceEndRegex = "(?<=[.?!\u00bf\u00a1\u06d4\u061f\u3002\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016])\\s*";

            for (int i = 0; i < texts.size(); i++) {
                // The carried-over fragment is prepended with a space between the pages' words.
                String text = (incompleteSentence + " " + texts.get(i).trim()).trim();
                incompleteSentence = "";

                if (!text.isEmpty()) {
                    currentPage = i;
                    // Split the text into sentences
                    String[] sentences = text.split(sentenceEndRegex);
                    int start = 0;

                    for (int j = 0; j < sentences.length; j++) {
                        start = text.indexOf(sentences[j], start) + sentences[j].length();
                        String sentence = sentences[j].trim();

                        // Determine if we have an incomplete sentence
                        if (j == sentences.length - 1 && !sentence.matches(".*[.?!\u00bf\u00a1\u06d4\u061f\u3002\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016]$")) {
                            // Incomplete sentence: carry it over to the next text
                            incompleteSentence = sentence;
                        } else {
                            // Complete sentence: process and prepare for queue addition
                            if (!sentence.isEmpty()) {
                                chunkList.add(sentence);
                                chunkIdToTextMap.put(currentChunkId, sentence);
                                chunkIdToPageMap.put(currentChunkId, currentPage);

                                // Check if there are new lines before the next sentence
                                if (j < sentences.length - 1) {
                                    int nextStartIndex = text.indexOf(sentences[j + 1], start);
                                    if (nextStartIndex == -1) {
                                        nextStartIndex = text.length(); // If no next sentence found, check to the end of text
                                    }
                                    String betweenSentences = text.substring(start, nextStartIndex);

                                    // Split by new lines and check whether a line break directly follows the sentence
                                    String[] lines = betweenSentences.split("\\r?\\n");
                                    if (lines.length > 1 && lines[0].trim().isEmpty()) {
                                        indicesWithNewLines.add(newLineSentenceCount);
                                    }
                                }

                                newLineSentenceCount++;  // Increment for every sentence processed
                                currentChunkId++;
                            }
                        }
                    }
                }
            }

            // If there's any leftover incomplete sentence after the loop, add it as the final chunk
            if (!incompleteSentence.isEmpty()) {
                incompleteSentence = incompleteSentence.trim(); // Remove any extra spaces around the sentence
                if (!incompleteSentence.isEmpty()) { // Ensure it is not empty
                    chunkList.add(incompleteSentence);
                    chunkIdToTextMap.put(currentChunkId, incompleteSentence);
                    chunkIdToPageMap.put(currentChunkId, currentPage);
                    Log.d("MainActivity", "Added final chunk ID: " + currentChunkId + ", Page ID: " + currentPage + ", Text: " + incompleteSentence);
                    currentChunkId++;
                }
            }

            totalChunks = currentChunkId;

            int MS_DELAY = 500;
            try {
                // Sleep for 500 ms
                Thread.sleep(MS_DELAY);
            } catch (InterruptedException e) {
                Log.e("MainActivity", "Sleep interrupted", e);
                Thread.currentThread().interrupt();
            }

            Log.d("MainActivity", "Total number of sentence indices with new lines: " + indicesWithNewLines.size());
            Log.d("MainActivity", "All new line sentence indices: " + indicesWithNewLines);

            return currentChunkId;
        });

        try {
            return future.get();  // Retrieve the currentChunkId result from the background task
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MainActivity", "Error during text processing", e);
            Thread.currentThread().interrupt();
            return startChunkId;  // Return the starting chunk ID if there was an error
        }
    }

    private int getLastSentenceEnd(String text) {
        String sentenceEndings = "[.?!\u00bf\u00a1\u06d4\u061f\u3002\uff1b\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016]";
        int lastEnd = -1;
        for (String ending : sentenceEndings.split("\\|")) {
            int end = text.lastIndexOf(ending + " ");
            if (end > lastEnd) {
                lastEnd = end;
            }
        }
        return lastEnd == -1 ? text.length() : lastEnd + 2;
    }

    public void speakText(int startChunkId, int pageNumber) {
        if (ttsSpeak != null) {
            ttsSpeak.setSpeechRate(getSavedPlaybackSpeed());
        }
        if (ttsSave != null) {
            ttsSave.setSpeechRate(getSavedPlaybackSpeed());
        }

        Log.d("MainActivity", "speakText called with startChunkId: " + startChunkId + ", currentPage: " + pageNumber);

        // Clear the text queue
        textQueue.clear();

        List<String> chunkTexts = new ArrayList<>();

        for (int i = startChunkId; i < chunkIdToTextMap.size(); i++) {
            String text = chunkIdToTextMap.get(i);
            if (text != null && !text.isEmpty()) {
                chunkTexts.add(text);
            }
        }

        // Add all text chunks to the queue
        textQueue.addAll(chunkTexts);
        Log.d("MainActivity", "Text queue filled with chunks, total chunks: " + chunkTexts.size());

        if (isAIVoice) {
            Log.d("MainActivity", "Is Ai voice selected: " + isAIVoice);
            Log.d("MainActivity", "Is Kokoro: " + isKokoro);
            if (!isLoadingDialogMiniVisible()) {
                showLoadingDialogMini();
            }
            isStopping.set(false);
            if (!isKokoro) {
                convertAndPlayNextChunkOnnx();
            } else {
                waitForTtsInitializationThenGenerateAudio();
            }
        } else {
            // Non-AI scenario: Directly play the text
            isStopping.set(false);
            convertAndPlayNextChunk();
        }

        wasAudioPlayed = true;
    }

    private void waitForTtsInitializationThenGenerateAudio() {
        Log.d("MainActivity", "Is reinitializing TTS: " + isReinitializingTts);
        if (!isReinitializingTts) {
            convertAndPlayNextChunkOnnx();
        } else {
            // TTS is not ready yet; try again after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(this::waitForTtsInitializationThenGenerateAudio, 500);
        }
    }

    private boolean isLoadingDialogMiniVisible() {
        return customProgressDialogMini != null && customProgressDialogMini.isShowing();
    }

    @Override
    public void speakTextForWeb(String text, int chunkId) {
        runOnUiThread(() -> exoPlayerUtils.initializePlayer());

        if (ttsSpeak != null) {
            ttsSpeak.setSpeechRate(getSavedPlaybackSpeed());
        }
        if (ttsSave != null) {
            ttsSave.setSpeechRate(getSavedPlaybackSpeed());
        }

        if (text != null && !text.isEmpty()) {
            textQueue.clear();
            fileCounter = 0;
            webTextSentences = splitWebTextIntoSentences(text);

            Log.d("MainActivity", "webTextSentences COUNT: " + webTextSentences.size());
            Log.d("MainActivity", "webTextSentences: " + webTextSentences);
            textQueue.addAll(webTextSentences);
        }

        if (webTextSentences != null && !webTextSentences.isEmpty()) {

            if (chunkId < 0 || chunkId >= webTextSentences.size()) {
                Log.w("MainActivity", "Invalid startChunkId: " + chunkId + ". Resetting to 0.");
                chunkId = 0;
            }

            // Clear the queue
            textQueue.clear();
            fileCounter = chunkId;

            // Add each sentence from the start index directly to the queue
            for (int i = chunkId; i < webTextSentences.size(); i++) {
                textQueue.add(webTextSentences.get(i));
            }

            Log.d("MainActivity", "Text queue filled with sentences starting from chunkId: " + chunkId);

            // Initiate playback or synthesis based on the voice type
            if (isAIVoice) {
                showLoadingDialogMini();
                convertAndPlayWebTextOnnx();
            } else {
                convertAndPlayWebText();
            }
        } else {
            Log.e("MainActivity", "Cannot play text: `webTextSentences` is empty. Please provide `content` first.");
        }

    }

    private void convertAndPlayWebText() {
        if (isTtsSynthesizing) return;

        isTtsSynthesizing = true;
        isStopping.set(false);

        executorService.execute(() -> {
            while (!textQueue.isEmpty() && !isStopping.get()) {
                if (getAudioQueueSize() < MAX_AUDIO_QUEUE_SIZE_WEB) {
                    String nextChunk = textQueue.poll();
                    if (nextChunk != null) {
                        int fileCounterCopy = fileCounter;

                        Log.d("MainActivity", "Processing next chunk: " + nextChunk);
                        try {
                            final String utteranceId;
                            File tempFile = new File(getCacheDir(), "audio_chunk_" + fileCounterCopy + ".wav");

                            utteranceId = tempFile.getAbsolutePath();
                            Log.d("MainActivity", "Created temp file: " + utteranceId);

                            // Latch to wait for TTS completion
                            CountDownLatch latch = new CountDownLatch(1);

                            UtteranceProgressListener listener = new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {
                                    Log.d("MainActivity", "Synthesis started for: " + utteranceId);
                                }

                                @Override
                                public void onDone(String utteranceId) {
                                    Log.d("MainActivity", "Synthesis completed for: " + utteranceId);
                                    latch.countDown();
                                }

                                @Override
                                public void onError(String utteranceId) {
                                    Log.e("MainActivity", "Error during synthesis for: " + utteranceId);
                                    latch.countDown();
                                }
                            };

                            if (ttsSpeak == null) {
                                Log.w("MainActivity", "TTS instance is null. Reinitializing TTS.");
                                reinitializeTTS(); // Reinitialize if ttsSpeak is null
                            }

                            ttsSpeak.setOnUtteranceProgressListener(listener);

                            // Prepare synthesis parameters
                            Bundle parameters = new Bundle();
                            parameters.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

                            Log.d("MainActivity", "Starting TTS synthesis for chunk to file: " + utteranceId);
                            if (ttsSpeak.synthesizeToFile(nextChunk, parameters, tempFile, utteranceId) != TextToSpeech.SUCCESS) {
                                latch.countDown(); // Rejected at once: no callback will come
                            }

                            fileCounter++;

                            // Wait for the synthesis to complete
                            latch.await();

                            // Check if the file is created and has non-zero length
                            if (tempFile.exists() && tempFile.length() > 0) {
                                Log.d("MainActivity", "Valid temp file created: " + utteranceId);

                                // Only a non-null result lets the chunk through, and that path
                                // (the speech with its pause) is the one queued.
                                String output = addSilenceToSentence(utteranceId, fileCounterCopy, nextChunk.length());

                                if (output != null) {
                                    // Use a handler to add the chunk to the queue on the main thread
                                    handler.post(() -> runOnUiThread(() -> {
                                        exoPlayerUtils.unblockPlayerInitiation();
                                        exoPlayerUtils.addChunkToQueue(output, () -> Log.e("MainActivity", "Failed to add chunk to queue: " + output));
                                    }));
                                } else {
                                    Log.e("MainActivity", "Failed to concatenate silence");
                                }
                            } else {
                                Log.e("MainActivity", "Synthesized temp file is invalid: " + utteranceId);
                            }

                        } catch (InterruptedException e) {
                            Log.e("MainActivity", "Error creating or processing temporary audio file", e);
                        }
                    }
                }

                // Wait before checking the queue size again
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.e("MainActivity", "Thread interrupted while waiting for audio queue space", e);
                }
            }

            isTtsSynthesizing = false;
        });
    }


    private void convertAndPlayWebTextOnnx() {
        if (isTtsSynthesizing) {
            return; // Prevent multiple activations
        }
        isTtsSynthesizing = true; // Set the flag to true
        isStopping.set(false); // Reset the stopping flag

        generateAudioFileExecutor.execute(() -> {
            while (!textQueue.isEmpty() && !isStopping.get()) {
                if (getAudioQueueSize() < MAX_AUDIO_QUEUE_SIZE) {
                    String chunkText = textQueue.poll(); // Poll one chunk at a time
                    if (chunkText != null) {
                        int chunkId = fileCounter; // Use fileCounter as the chunkId
                   if (isKokoro) {
                                Log.d("MainActivity", "Original text chunk: " + chunkText);
                                chunkText = removeDoubleQuotes(chunkText);
                                Log.d("MainActivity", "Modified text chunk after removeCommaCharacters: " + chunkText);
                            }
                            String finalNextChunk = chunkText;
                        if (chunkId != -1) { // Only process if a valid chunkId is found
                           // Generate the file path for ONNX synthesis
                            String fileName = "onnx_speech_" + generateRandomLetters(2) + generateRandomNumbers(2) + "_" + chunkId + ".wav";
                            String filePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/" + fileName;

                            // Use the ONNX Text-to-Speech engine
                            mainInstance.synthesizeToWav(getApplicationContext(), finalNextChunk, filePath, getSavedPlaybackSpeed(), sid, new Main.SynthesisListener() {
                                @Override
                                public void onSynthesisComplete(boolean success, String path) {
                                    if (success) {
                                        // Log success
                                        Log.d("MainActivity", "ONNX synthesized audio saved to: " + path);

                                        // Concatenate silence with the generated speech
                                        String concatenatedFilePath = addSilenceToSentence(path, chunkId, finalNextChunk.length());
                                        hideLoadingDialogMini();
                                        if (concatenatedFilePath != null && !isStopping.get()) {
                                            runOnUiThread(() -> {
                                                exoPlayerUtils.unblockPlayerInitiation();
                                                exoPlayerUtils.addChunkToQueue(concatenatedFilePath, () -> {
                                                    Log.e("MainActivity", "Failed to add silence file for chunk ID: " + chunkId);
                                                });
                                            });
                                        } else {
                                            Log.e("MainActivity", "Failed to concatenate silence for chunk ID: " + chunkId);
                                        }
                                    } else {
                                        hideLoadingDialogMini();
                                        Log.e("MainActivity", "ONNX synthesis failed for chunk ID: " + chunkId);
                                    }
                                }
                            });
                        }
                        fileCounter++;
                    }

                    try {
                        Thread.sleep(1000); // Add a delay to prevent overwhelming the executor
                    } catch (InterruptedException e) {
                        Log.e("MainActivity", "Thread interrupted while waiting for audio queue space", e);
                    }
                }
            }
            isTtsSynthesizing = false; // Reset the flag when done
        });
    }
    private int extractChunkIdFromPath(String filePath) {
        return exoPlayerUtils.extractChunkIdFromPath(filePath);
    }
    private void saveLastPlayedChunk(String documentKey, int currentPage) {
       exoPlayerUtils.saveLastPlayedChunk(documentKey, currentPage);
        Log.d("MainActivity", "exoPlayerUtils.saveLastPlayedChunk was called");
    }
    private Pair<Integer, Integer> getLastPlayedChunk(String documentKey) {
        // Check if exoPlayerUtils is initialized
            if (exoPlayerUtils == null) {
            Log.e("MainActivity", "ExoPlayerUtils is not initialized!");
            return null;
        }

        // Call the getLastPlayedChunk method on the exoPlayerUtils instance
        return exoPlayerUtils.getLastPlayedChunk(documentKey);
    }

    private void speakFromLastPlayedChunk() {
        textQueue.clear();
        isStopping.set(true); // Set the stopping flag to true

        String documentKey = getDocumentKey(); // Get the document key
        Pair<Integer, Integer> lastPlayedChunk = getLastPlayedChunk(documentKey); // Get the last played chunk

        if (lastPlayedChunk == null) {
            Log.e("MainActivity", "No saved chunk or page found for this document");
            return; // Exit if no chunk or page is found
        }

        int chunkId = lastPlayedChunk.first;
        int currentPage = lastPlayedChunk.second;

        // Start from one chunk before the last played chunk
        int startChunkId = Math.max(0, chunkId - 1); // Ensure it doesn't go below 0
        Log.d("MainActivity", "Starting from chunk ID: " + startChunkId);

        // Debugging: Print all entries in chunkIdToTextMap before retrieval
        Log.d("MainActivity", "Contents of chunkIdToTextMap before retrieval:");
        for (Map.Entry<Integer, String> entry : chunkIdToTextMap.entrySet()) {
            Log.d("MainActivity", "Chunk ID: " + entry.getKey() + ", Text: " + entry.getValue());
        }

        // Start TTS synthesis from the startChunkId
        speakText(startChunkId, currentPage); // Call speakText with the starting chunk ID
    }
    private String getTextFromChunk(int chunkId) {
        // Log the chunk ID being requested
        Log.d("MainActivity", "Getting text from chunk ID: " + chunkId);

        // Retrieve the text from the chunkIdToTextMap
        String chunkText = chunkIdToTextMap.get(chunkId);

        // Check if the text was found and log it
        if (chunkText != null) {
            Log.d("MainActivity", "Retrieved text from chunk ID: " + chunkId + " (length: " + chunkText.length() + ")");
            Log.d("MainActivity", "Chunk text: " + chunkText); // Log the actual text for debugging
        } else {
            Log.e("MainActivity", "No text found for chunk ID: " + chunkId);
        }

        return chunkText; // Return the retrieved text (or null if not found)
    }
    private void convertAndPlayNextChunk() {
        if (isTtsSynthesizing) {
            return; // Prevent multiple activations
        }
        isTtsSynthesizing = true; // Set the flag to true

        // Use the executor to run the task in the background
        generateAudioFileExecutor.execute(() -> {
            while (!textQueue.isEmpty() && !isStopping.get()) { // Check if not stopping
                if (getAudioQueueSize() < MAX_AUDIO_QUEUE_SIZE) {
                    String chunkText = textQueue.poll();
                    int chunkId = getChunkIdFromText(chunkText); // Get the chunkId for the current chunkText

                    if (chunkText != null) {
                        Log.d("MainActivity", "Processing next chunk: " + chunkText);

                        try {
                            // Create a file for the synthesized audio
                            String tempFilePath;
                            File tempFile;
                            tempFile = new File(getCacheDir(), "audio_chunk_" + chunkId + ".wav");
                            tempFilePath = tempFile.getAbsolutePath();

                            Log.d("MainActivity", "Created temp file: " + tempFilePath);

                            // Use a CountDownLatch to wait for synthesis to complete
                            CountDownLatch latch = new CountDownLatch(1);

                            UtteranceProgressListener progressListener = new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {
                                    Log.d("MainActivity", "Synthesis started for: " + utteranceId);
                                }

                                @Override
                                public void onDone(String utteranceId) {
                                    Log.d("MainActivity", "Synthesis completed for: " + utteranceId);
                                    latch.countDown();
                                }

                                @Override
                                public void onError(String utteranceId) {
                                    Log.e("MainActivity", "Error during synthesis for: " + utteranceId);
                                    latch.countDown();
                                }
                            };

                            // Ensure TTS instance is valid
                            if (ttsSpeak == null) {
                                Log.w("MainActivity", "TTS instance is null. Reinitializing TTS.");
                                reinitializeTTS();
                            }

                            // Set the listener and synthesize to file
                            ttsSpeak.setOnUtteranceProgressListener(progressListener);

                            Bundle params = new Bundle();
                            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, tempFilePath);

                            Log.d("MainActivity", "Starting TTS synthesis for chunk to file: " + tempFilePath);

                            // Start TTS synthesis
                            if (ttsSpeak.synthesizeToFile(chunkText, params, tempFile, tempFilePath) != TextToSpeech.SUCCESS) {
                                latch.countDown(); // Rejected at once: no callback will come
                            }

                            // Wait for the synthesis to complete
                            latch.await();

                            // Verify the synthesized file
                            if (tempFile.exists() && tempFile.length() > 0) {
                                Log.d("MainActivity", "Valid temp file created: " + tempFilePath);

                                // Concatenate silence with the synthesized audio file
                                String concatenatedFilePath = addSilenceToSentence(tempFilePath, chunkId, chunkText.length());
                                if (concatenatedFilePath != null) {
                                    // Add the synthesized chunk to the player queue on the main thread
                                    handler.post(() -> {
                                        runOnUiThread(() -> {
                                            exoPlayerUtils.unblockPlayerInitiation();
                                            exoPlayerUtils.addChunkToQueue(concatenatedFilePath, () -> {
                                                Log.e("MainActivity", "Failed to add chunk to queue: " + concatenatedFilePath);
                                            });
                                        });
                                    });
                                } else {
                                    Log.e("MainActivity", "Failed to concatenate silence");
                                }
                            } else {
                                Log.e("MainActivity", "Synthesized temp file is invalid: " + tempFilePath);
                            }

                        } catch (InterruptedException e) {
                            Log.e("MainActivity", "Error creating or processing temporary audio file", e);
                        }
                    }
                }

                try {
                    Thread.sleep(50); // Add a small delay to prevent overwhelming the TTS engine
                } catch (InterruptedException e) {
                    Log.e("MainActivity", "Thread interrupted while waiting for audio queue space", e);
                }
            }
            isTtsSynthesizing = false; // Reset the flag when done
        });
    }

    private void convertAndPlayNextChunkOnnx() {
        if (isTtsSynthesizing) {
            return; // Prevent multiple activations
        }
        isTtsSynthesizing = true; // Set the flag to true
        isStopping.set(false); // Reset the stopping flag

        generateAudioFileExecutor.execute(() -> {
            while (!textQueue.isEmpty() && !isStopping.get()) {
                if (getAudioQueueSize() < MAX_AUDIO_QUEUE_SIZE) {
                    String chunkText = textQueue.poll(); // Poll one chunk at a time
                    if (chunkText != null) {
                        if (isKokoro) {
                            Log.d("MainActivity", "Original text chunk: " + chunkText);
                            chunkText = removeDoubleQuotes(chunkText);
                            Log.d("MainActivity", "Modified text chunk after removeCommaCharacters: " + chunkText);
                        }
                        String finalNextChunk = chunkText;
                        // Capture the current session ID for this synthesis request
                        final int chunkSessionId = currentSpeechSessionId;

                        int chunkId = getChunkIdFromText(finalNextChunk); // Look up the chunk ID for this text
                        Log.d("MainActivity", "Converting and playing next ONNX chunk with ID: " + chunkId);

                        if (chunkId != -1) { // Only process if a valid chunkId is found
                            // Generate the file path for ONNX synthesis
                            String fileName = "onnx_speech_" + chunkId + ".wav";
                            String filePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/" + fileName;

                            // Use the ONNX Text-to-Speech engine
                            mainInstance.synthesizeToWav(getApplicationContext(), finalNextChunk, filePath, getSavedPlaybackSpeed(), sid, new Main.SynthesisListener() {
                                @Override
                                public void onSynthesisComplete(boolean success, String path) {
                                    // Check if this callback corresponds to the current session
                                    if (chunkSessionId != currentSpeechSessionId) {
                                        Log.d("MainActivity", "Outdated synthesis result ignored (sessionId " + chunkSessionId + ").");
                                        return;
                                    }
                                    if (success && !isStopping.get()) {
                                        // Log success
                                        Log.d("MainActivity", "ONNX synthesized audio saved to: " + path);

                                        // Concatenate silence with the generated speech
                                        String concatenatedFilePath = addSilenceToSentence(path, chunkId, finalNextChunk.length());
                                        if (concatenatedFilePath != null) {
                                            // Hide loading dialog
                                            hideLoadingDialogMini();
                                            runOnUiThread(() -> {
                                                exoPlayerUtils.unblockPlayerInitiation();
                                                exoPlayerUtils.addChunkToQueue(concatenatedFilePath, () -> {
                                                    Log.e("MainActivity", "Failed to add silence file for chunk ID: " + chunkId);
                                                });
                                            });
                                        } else {
                                            Log.e("MainActivity", "Failed to concatenate silence for chunk ID: " + chunkId);
                                            hideLoadingDialogMini();
                                        }
                                    } else {
                                        Log.e("MainActivity", "ONNX synthesis failed for chunk ID: " + chunkId);
                                        hideLoadingDialogMini();
                                    }
                                }
                            });
                        }
                    }
                }
            }
            isTtsSynthesizing = false; // Reset the flag when done
        });
    }
    public void clearTextQueue() {
        textQueue.clear(); // Clear the text queue
    }


    private String removeDoubleQuotes(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("[\"“”„‟]", "")
                .replaceAll("[‘’]", "'");
    }
    public static byte[] trimWavEnd(byte[] wavData) {
        if (wavData == null || wavData.length < 44) {
            throw new IllegalArgumentException("Invalid WAV data: file too short.");
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(wavData, 0, 44);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        if (wavData[0] != 'R' || wavData[1] != 'I' || wavData[2] != 'F' || wavData[3] != 'F') {
            throw new IllegalArgumentException("Invalid WAV file: missing RIFF header.");
        }
        if (wavData[8] != 'W' || wavData[9] != 'A' || wavData[10] != 'V' || wavData[11] != 'E') {
            throw new IllegalArgumentException("Invalid WAV file: missing WAVE header.");
        }

        int channels = byteBuffer.getShort(22);
        int sampleRate = byteBuffer.getInt(24);
        int bitsPerSample = byteBuffer.getShort(34);
        int bytesPerSample = channels * (bitsPerSample / 8);
        int dataSizeOffset = 40;
        int originalDataSize = byteBuffer.getInt(dataSizeOffset);

        // Randomly select 200ms, 250ms, or 300ms to trim
        double[] trimValues = {0.200, 0.250, 0.300};
        Random random = new Random();
        double trimDuration = trimValues[random.nextInt(trimValues.length)]; // Randomly pick one of the three
        int trimBytes = (int) (sampleRate * trimDuration * bytesPerSample);

        if (originalDataSize < trimBytes) {
            throw new IllegalArgumentException("Audio data too short to trim 150ms from the end.");
        }

        int newDataSize = originalDataSize - trimBytes;

        byte[] trimmedWavData = new byte[44 + newDataSize];
        System.arraycopy(wavData, 0, trimmedWavData, 0, 44);

        byteBuffer = ByteBuffer.wrap(trimmedWavData, 0, 44);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(dataSizeOffset, newDataSize);           // Update 'data' chunk size
        byteBuffer.putInt(4, newDataSize + 36);                   // Update RIFF chunk size

        System.arraycopy(wavData, 44, trimmedWavData, 44, newDataSize);

        return trimmedWavData;
    }

    // Helper method to read file into byte array
    public static byte[] readFileToByteArray(String filePath) throws IOException {
        return Files.readAllBytes(Paths.get(filePath));
    }

    // Helper method to write byte array to file
    public static void writeByteArrayToFile(byte[] data, String filePath) throws IOException {
        Files.write(Paths.get(filePath), data);
    }

    // Method to trim WAV file at a given path
    public static String trimWavFile(String filePath) {
        try {
            byte[] wavData = readFileToByteArray(filePath);
            byte[] trimmedWavData = trimWavEnd(wavData);
            writeByteArrayToFile(trimmedWavData, filePath);
            Log.d("MainActivity", "WAV file was trimmed " +filePath);
            return filePath;
        } catch (IOException | IllegalArgumentException e) { // e.g. audio shorter than the cut: kept as it is
            e.printStackTrace();
            return filePath;
        }
    }
    public String addSilenceToSentence(String speechFilePath, int chunkId, int lengthOfText) {
        String silenceFile = "";
        String concatenatedFilePath = "";

        // Log all sentences in indicesWithNewLines
        Log.d("MainActivity", "All new line sentences " + indicesWithNewLines);

        // Determine the silence file based on the length of the text and conditions
        float speed = getSavedPlaybackSpeed();
        if (indicesWithNewLines.contains(chunkId)) {
            Log.d("MainActivity", "isAIVoice set to: " + isAIVoice);
            Log.d("MainActivity", "isKokoro set to: " + isKokoro);
            if (isAIVoice && !isKokoro) {
                if (speed > 1.2f) {
                    silenceFile = "silence_wavs_22k/silence_450ms.wav";
                } else {
                    silenceFile = "silence_wavs_22k/silence_600ms.wav";
                }
            } else if(isAIVoice && isKokoro) {
                if (speed > 1.2f) {
                    silenceFile = "silence_wavs_24k/silence_450ms.wav";
                } else {
                    silenceFile = "silence_wavs_24k/silence_600ms.wav";
                }
            }else {
                silenceFile = speed > 1.2f
                        ? "silence_wavs_16k/silence_250ms.wav" : "silence_wavs_16k/silence_450ms.wav";
            }
        }else if(indicesWithNewLines.contains(chunkId) || isKokoro) {
            return trimWavFile(speechFilePath);
        }
        else if(lengthOfText > 200 && isAIVoice && !isKokoro){
            if (speed > 1.2f) {
                silenceFile = "silence_wavs_22k/silence_250ms.wav";

            }else{
                silenceFile = "silence_wavs_22k/silence_350ms.wav";

            }
        } else if(lengthOfText > 100 && lengthOfText < 200 && isAIVoice && !isKokoro){
            if (speed > 1.2f) {
                silenceFile = "silence_wavs_22k/silence_200ms.wav";

            }else {
                silenceFile = "silence_wavs_22k/silence_300ms.wav";

            }
        } else if(lengthOfText < 100 && lengthOfText > 30 && isAIVoice && !isKokoro ) {
            if (speed > 1.2f) {
                silenceFile = "silence_wavs_22k/silence_100ms.wav";

            }else {
                silenceFile = "silence_wavs_22k/silence_200ms.wav";

            }
        } else if(lengthOfText < 31 && isAIVoice && !isKokoro) {
                silenceFile = "silence_wavs_22k/silence_60ms.wav";

        }

        if (silenceFile.isEmpty()) {
            Log.w("MainActivity", "No silence file determined for chunk " + chunkId + ". Using original speech file: " + speechFilePath);
            return speechFilePath; // Return original speech file if no silence file is selected
        }

        try {
            Log.d("MainActivity", "Trying to access asset: " + silenceFile);
            AssetManager assetManager = getApplicationContext().getAssets();
            InputStream silenceStream = assetManager.open(silenceFile);
            FileInputStream speechStream = new FileInputStream(speechFilePath);

            // Generate the final speech file path
            String finalSpeech = "final_speech_" + chunkId + ".wav";
            concatenatedFilePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/" + finalSpeech;
            FileOutputStream outputStream = new FileOutputStream(concatenatedFilePath);

            // Read headers
            byte[] silenceHeader = new byte[44];
            silenceStream.read(silenceHeader);
            byte[] speechHeader = new byte[44];
            speechStream.read(speechHeader);

            // Extract data sizes
            int silenceDataSize = extractDataSize(silenceHeader);
            int speechDataSize = extractDataSize(speechHeader);
            int finalDataSize = silenceDataSize + speechDataSize;

            // Write the final header with the correct data size

            if(isAIVoice && !isKokoro) {
                writeWavHeader(outputStream, finalDataSize, 22050, 1, 16);
            }else {
                // Kokoro speaks at 24000 Hz; the Android voice keeps its own file's rate.
                writeWavHeader(outputStream, finalDataSize, isKokoro ? 24000 : ByteBuffer.wrap(speechHeader).order(ByteOrder.LITTLE_ENDIAN).getInt(24), 1, 16);
            }
            // Append the speech data first
            copyWavData(speechStream, outputStream);

            // Skip the header of the silence file and copy the rest (silence data)
            InputStream silenceDataStream = assetManager.open(silenceFile);
            silenceDataStream.skip(44); // Skip the header of the silence file
            copyWavData(silenceDataStream, outputStream);

            // Close streams
            silenceDataStream.close();
            speechStream.close();
            outputStream.close();

            Log.d("MainActivity", "Concatenation complete for " + chunkId + " with " + silenceFile + " Output file: " + concatenatedFilePath);

        } catch (IOException e) {
            Log.e("MainActivity", "Error concatenating silence with speech", e);
            return speechFilePath; // Return the original speech file if concatenation fails
        }
        return concatenatedFilePath;
    }

    private int extractDataSize(byte[] header) {
        return (header[40] & 0xFF) |
                ((header[41] & 0xFF) << 8) |
                ((header[42] & 0xFF) << 16) |
                ((header[43] & 0xFF) << 24);
    }

    private void writeWavHeader(FileOutputStream outputStream, int dataSize, int sampleRate, int channels, int bitsPerSample) throws IOException {
        int byteRate = sampleRate * channels * bitsPerSample / 8;

        outputStream.write("RIFF".getBytes()); // Chunk ID
        outputStream.write(intToByteArray(dataSize + 36)); // Chunk size
        outputStream.write("WAVE".getBytes()); // Format
        outputStream.write("fmt ".getBytes()); // Subchunk 1 ID
        outputStream.write(intToByteArray(16)); // Subchunk 1 size
        outputStream.write(shortToByteArray((short) 1)); // Audio format (PCM)
        outputStream.write(shortToByteArray((short) channels)); // Number of channels
        outputStream.write(intToByteArray(sampleRate)); // Sample rate
        outputStream.write(intToByteArray(byteRate)); // Byte rate
        outputStream.write(shortToByteArray((short) (channels * bitsPerSample / 8))); // Block align
        outputStream.write(shortToByteArray((short) bitsPerSample)); // Bits per sample
        outputStream.write("data".getBytes()); // Subchunk 2 ID
        outputStream.write(intToByteArray(dataSize)); // Subchunk 2 size
    }

    private void copyWavData(InputStream inputStream, FileOutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, bytesRead);
        }
    }

    private byte[] intToByteArray(int value) {
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 24) & 0xFF)
        };
    }

    private byte[] shortToByteArray(short value) {
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF)
        };
    }

    private void initializeMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setFlags(AudioAttributes.FLAG_LOW_LATENCY)
                    .build();

            mediaPlayer.setAudioAttributes(audioAttributes);
        }
    }

    private String generateRandomLetters(int length) {
        StringBuilder sb = new StringBuilder();
        String chars = "abcdefghijklmnopqrstuvwxyz"; // Use lowercase letters
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(chars.length());
            sb.append(chars.charAt(index));
        }
        return sb.toString();
    }
    private String generateRandomNumbers(int length) {
        StringBuilder sb = new StringBuilder();
        String chars = "0123456789";
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(chars.length());
            sb.append(chars.charAt(index));
        }
        return sb.toString();
    }
    private int getChunkIdFromText(String chunkText) {
       if (isKokoro) {
            chunkText = removeDoubleQuotes(chunkText);
        }

        for (Map.Entry<Integer, String> entry : chunkIdToTextMap.entrySet()) {
            String textInMap = entry.getValue();

            if (isKokoro) {
                textInMap = removeDoubleQuotes(textInMap);
            }
            if (textInMap.equals(chunkText)) {
                return entry.getKey(); // Return the chunkId if a match is found
            }
        }
        return -1; // Return -1 if no chunkId is found
    }

    private void skipForward() {
        exoPlayerUtils.skipForward();
    }

    public void incrementCurrentSpeechSessionId() {
        currentSpeechSessionId++;
    }
    private void skipBackward() {
        exoPlayerUtils.skipBackward(this, currentPage);
    } // Variable used to track the speech session

    // Method to stop MediaPlayer safely
    private void stopMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();  // Stop MediaPlayer if it's playing
                }
                mediaPlayer.reset();  // Reset MediaPlayer back to idle state
            } catch (IllegalStateException e) {
                Log.e("MainActivity", "Error stopping MediaPlayer: " + e.getMessage());
                handleMediaPlayerError();
            }
        }
    }

    /**
     * Speaks from the first page at or after currentPage - 1 that has any non-empty chunk text.
     * currentPage is 1-based and the chunk map zero-based: with currentPage 5, map pages 4, 5 and
     * so on are checked in turn. Nothing is spoken if pdfTextList is empty or no later page has
     * text.
     */
    private void speakFromCurrentPage() {
        Log.d("MainActivity", "speakFromCurrentPage() called");
        isStopping.set(true);

        // Increment the speech session ID
        currentSpeechSessionId++;
        Log.d("MainActivity", "Incrementing speech session id: " + currentSpeechSessionId);
        if (!pdfTextList.isEmpty()) {
            Log.d("MainActivity", "pdfTextList is not empty. Size: " + pdfTextList.size());
            // This offset is the reverse of the +1 that addNoteToPlaybackPage adds to the playback
            // page.
            int targetPage = currentPage - 1;  // Adjust page number based on current page logic
            Log.d("MainActivity", "Starting from target page: " + targetPage);

            String textToSpeak = "";
            boolean textFound = false;

            // Iterate through the pages, starting from targetPage
            for (int i = targetPage; i < pdfTextList.size(); i++) {
                Log.d("MainActivity", "Checking page: " + i);

                StringBuilder localTextToSpeak = new StringBuilder();
                for (Map.Entry<Integer, Integer> entry : chunkIdToPageMap.entrySet()) {
                    if (entry.getValue() == i) {
                        String chunkText = chunkIdToTextMap.get(entry.getKey());
                        if (chunkText != null && !chunkText.isEmpty()) {
                            Log.d("MainActivity", "Found chunk text for chunk ID: " + entry.getKey() + ". Adding to page text.");
                            localTextToSpeak.append(chunkText).append(" ");
                        } else {
                            Log.e("MainActivity", "Chunk text for chunk ID " + entry.getKey() + " is null or empty");
                        }
                    }
                }

                // Clean up the text by removing extra spaces
                textToSpeak = localTextToSpeak.toString().trim();
                Log.d("MainActivity", "Text for current page: [" + textToSpeak + "]");

                // If non-empty text is found for the page, stop searching
                if (!textToSpeak.isEmpty()) {
                    Log.i("MainActivity", "Text found for page: " + i);
                    textFound = true;
                    targetPage = i; // Set targetPage to the index where text is found
                    break;
                } else {
                    Log.e("MainActivity", "No text found for the current page: " + i);
                }
            }

            // If text is found, proceed with TTS
            if (textFound) {
                lastSpokenText = textToSpeak;
                isPaused = false;
                currentCharIndex = 0;

                Log.i("MainActivity", "Speaking text from page: " + targetPage);

                // Call speakText with the starting chunk ID
                int startingChunkId = calculateStartingChunkIdForPage(targetPage);
                Log.d("MainActivity", "Calculated starting chunk ID: " + startingChunkId);
                speakText(startingChunkId, targetPage);
            } else {
                // If no text is found in the remaining pages
                Log.e("MainActivity", "No text found in the remaining pages.");
            }
        } else {
            Log.e("MainActivity", "pdfTextList is empty");
        }
    }

    private int calculateStartingChunkIdForPage(int page) {
        int startingChunkId = -1;  // Default to -1 if no chunk found

        // Find a chunk on the earliest page at or after the given page
        for (Map.Entry<Integer, Integer> entry : chunkIdToPageMap.entrySet()) {
            if (entry.getValue() >= page) {
                if (startingChunkId == -1 || entry.getValue() < chunkIdToPageMap.get(startingChunkId)) {
                    startingChunkId =entry.getKey();
                }
            }
        }

        return startingChunkId;
    }

    private void pauseResumeSpeaking() {
        Log.d("MainActivity", "pauseResumeSpeaking was started");
        ImageButton buttonPauseResume = findViewById(R.id.buttonPause);

        // Call the utility to handle playback pause/resume logic
        exoPlayerUtils.pauseResumeSpeaking();

        saveLastPlayedChunk(getDocumentKey(), currentPage);
        saveReadingProgress();
    }

    public void setPlayDrawable() {
        ImageButton buttonPauseResume = findViewById(R.id.buttonPause);
        buttonPauseResume.setImageResource(R.drawable.play_black);
    }

    public void setPauseDrawable() {
        ImageButton buttonPauseResume = findViewById(R.id.buttonPause);
        buttonPauseResume.setImageResource(R.drawable.pause_black);
    }

    private void stopTTSOnnx() {
        // Stop playback
        mainInstance.stopAndCloseActivity();
        stopMediaPlayer();
    }

    private void sendNotesUpdateBroadcast() {
        Intent intent = new Intent("NOTES_UPDATED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void refreshBookmarksList() {
        SharedPreferences sharedPreferences = getSharedPreferences("Bookmarks", MODE_PRIVATE);
        Set<String> bookmarksSet = sharedPreferences.getStringSet("bookmarks", new HashSet<>());
        List<String> bookmarksList = new ArrayList<>(bookmarksSet);
    }

    private String getDocumentKey() {
        return (currentDocumentUri != null) ? currentDocumentUri.toString() : "default";
    }

    private void recognizeSpeechAndSaveNote() {
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Check if a Bluetooth headset is connected and available
        if (audioManager.isBluetoothScoAvailableOffCall()) {
            // Start Bluetooth SCO
            audioManager.startBluetoothSco();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setBluetoothScoOn(true); // Force routing to Bluetooth

            Log.d("MainActivity", "Bluetooth headset detected. Routing audio to Bluetooth mic.");

            // Mark speech recognition as in progress
            isRecognizingSpeech = true;

            // Pause playback
            pauseResumeSpeaking();

            getPlaybackPage();

            // Start Bluetooth Speech Recognition
            bluetoothSpeechToTextHelper = new SpeechToTextHelper(MainActivity.this, new SpeechToTextHelper.SpeechToTextListener() {
                @Override
                public void onSpeechResults(String recognizedText) {
                    addNoteToPlaybackPage(recognizedText);

                    saveNotesToFile();

                    addNotesToLibrary();
                    // Reset the flag and resume playback
                    isRecognizingSpeech = false;
                    pauseResumeSpeaking();

                    // Stop Bluetooth SCO and reset audio mode
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }

                @Override
                public void onSpeechError() {
                    Log.e("MainActivity", "Error recognizing speech for Bluetooth note.");

                    // Reset the flag and resume playback
                    isRecognizingSpeech = false;
                    pauseResumeSpeaking();

                    // Stop Bluetooth SCO and reset audio mode
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            });

            // Start listening for speech
            bluetoothSpeechToTextHelper.startListening();
        } else {
            Log.e("MainActivity", "Bluetooth headset not available or not connected.");
        }
    }

    private int getPlaybackPage() {
        return exoPlayerUtils.getPlaybackPage(chunkIdToPageMap, getDocumentKey());  // Call the ExoPlayer utility method
    }

    private String capitalizeText(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        StringBuilder capitalizedText = new StringBuilder();
        boolean capitalizeNext = true; // Start by capitalizing the first letter
        for (char c : text.toCharArray()) {
            if (capitalizeNext && Character.isLetter(c)) {
                capitalizedText.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                capitalizedText.append(c);
            }
            if (c == '.') {
                capitalizeNext = true; // Capitalize next letter after a '.'
            }
        }
        return capitalizedText.toString().trim();
    }

    private void loadNotes() {
        notes.clear(); // Ensure no duplicates

        String documentKey = getDocumentKey();

        new Thread(() -> {
            AppDatabase db = AppDatabase.getDatabase(this);
            NoteDao noteDao = db.noteDao();

            // Fetch notes for the current document from the database
            List<Note> loadedNotes = noteDao.getNotesByDocument(documentKey);

            deduplicateNotes();

            // Add fetched notes to the local list
            notes.addAll(loadedNotes);

            // Log on the main thread
            runOnUiThread(() -> {
                Log.d("LoadNotes - MainActivity", "Loaded " + notes.size() + " notes from the database.");
            });
        }).start(); // Start the background thread
    }

    synchronized private void saveNotes() {
        new Thread(() -> {
            AppDatabase db = AppDatabase.getDatabase(this);
            NoteDao noteDao = db.noteDao();

            // Save or update notes in the database
            for (Note note : notes) {
                noteDao.upsert(note);  // Use upsert here to save or update
                Log.d("SaveNotes", "Saved note: Page " + note.getPageNumber() + ", Text: " + note.getText() + ", Document: " + note.getDocument());
            }
            sendNotesUpdateBroadcast();

            Log.d("SaveNotes", "Notes saved successfully.");
        }).start();
    }

    private void deduplicateNotes() {
        Set<String> noteSet = new HashSet<>();
        notes.removeIf(note -> !noteSet.add(note.getDocument() + note.getPageNumber() + note.getText()));
    }

    private void addNoteToPlaybackPage(String recognizedText) {
        // Get the playback page from the playback progress
        int playbackPage = getPlaybackPage() + 1;  // Adjust page based on playback progress

        // Create a new Note object and save it to the correct page
        Note note = new Note();
        note.setText(recognizedText);
        note.setPageNumber(playbackPage);
        note.setDocument(getDocumentKey());

        // Add the note to the list and save it to the database
        notes.add(note);
        saveNotes();  // Save the note to the database
    }

    private void addNoteToCurrentPage(String text) {
        // Get the current page from the PDF View (adjusted to be 1-based)
        int adjustedPage = pdfView.getCurrentPage() + 1;  // Add 1 to match the note system's page numbering

        // Create a new Note object and save it to the correct page
        Note note = new Note();
        note.setText(text);
        note.setPageNumber(adjustedPage);
        note.setDocument(getDocumentKey());

        // Add the note to the list and save it to the database
        notes.add(note);
        saveNotes();  // Save the note to the database

        saveNotesToFile();
    }

    private void showNotesDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_notes);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        input = dialog.findViewById(R.id.editTextNote);
        Button buttonSpeak = dialog.findViewById(R.id.buttonSpeak);
        Button buttonSave = dialog.findViewById(R.id.buttonSave);
        Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
        checkboxAllNotes = dialog.findViewById(R.id.checkboxAllNotes);
        TextView notesList = dialog.findViewById(R.id.notesList);

        LinearLayout notesContainer = dialog.findViewById(R.id.notesContainer);
        ImageButton buttonCloseNotes = dialog.findViewById(R.id.closeNotes);

        speechToTextHelper = new SpeechToTextHelper(this, new SpeechToTextHelper.SpeechToTextListener() {
            @Override
            public void onSpeechResults(String recognizedText) {
                String capitalizedText = capitalizeText(recognizedText);
                input.setText(capitalizedText);
            }

            @Override
            public void onSpeechError() {
                Toast.makeText(MainActivity.this, "Error recognizing speech", Toast.LENGTH_SHORT).show();
            }
        });

        buttonSpeak.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
                } else {
                    showSettingsDialog();
                }
            } else {
                speechToTextHelper.startListening();
            }
        });

        buttonSave.setOnClickListener(v -> {
            addNoteToCurrentPage(input.getText().toString());
            input.setText("");
            showNotesForCurrentPage(notesContainer);
        });

        buttonCancel.setOnClickListener(v -> input.setText(""));

        checkboxAllNotes.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showAllNotesDialog();
            }
        });

        buttonCloseNotes.setOnClickListener(v -> dialog.dismiss());

        showNotesForCurrentPage(notesContainer);
        dialog.show();
    }

    private void showNotesDialog(String notes) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_display_note);
        dialog.setTitle("Notes");

        TextView textViewNotes = dialog.findViewById(R.id.textViewNotes);
        textViewNotes.setText(notes.isEmpty() ? "No notes available" : notes);
        ImageButton closeNotes = dialog.findViewById(R.id.closeNotes);
        closeNotes.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void showEditNoteDialog(Note note, LinearLayout notesContainer) {
        if (editNoteDialog != null && editNoteDialog.isShowing()) {
            Log.d("EditNoteDialog", "Dialog is already open, dismissing existing one");
            editNoteDialog.dismiss();
        }

        editNoteDialog = new Dialog(this);
        editNoteDialog.setContentView(R.layout.dialog_edit_note);
        editNoteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(editNoteDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        editNoteDialog.getWindow().setAttributes(layoutParams);

        EditText input = editNoteDialog.findViewById(R.id.editTextNote);
        Button buttonSave = editNoteDialog.findViewById(R.id.buttonSave);
        Button buttonDelete = editNoteDialog.findViewById(R.id.buttonDelete);
        ImageButton buttonCancel = editNoteDialog.findViewById(R.id.buttonCancel);

        input.setText(note.getText());
        Log.d("EditNoteDialog", "Note text set in EditText: " + note.getText());

        input.requestFocus();

        NoteDao noteDao = AppDatabase.getDatabase(this).noteDao();

        buttonSave.setOnClickListener(v -> {
            String updatedText = input.getText().toString();
            Log.d("EditNoteDialog", "Updated text from EditText before saving: " + updatedText);
            note.setText(updatedText);
            Log.d("EditNoteDialog", "Note object updated with new text: " + note.getText());

            boolean updated = false;
            for (int i = 0; i < notes.size(); i++) {
                if (notes.get(i).getId() == note.getId()) {
                    notes.set(i, note);
                    updated = true;
                    break;
                }
            }
            if (!updated) {
                notes.add(note);
            }

            new Thread(() -> {
                noteDao.updateNote(note);
                Log.d("EditNoteDialog", "Note updated in database");
                sendNotesUpdateBroadcast();
                Log.d("EditNoteDialog", "Notes update broadcast sent.");
            }).start();

            showAllNotesDialog();
            Log.d("EditNoteDialog", "Dialog refreshed after saving note");

            saveNotesToFile();

            editNoteDialog.dismiss();
            Log.d("EditNoteDialog", "Edit dialog dismissed after saving");
        });

        buttonDelete.setOnClickListener(v -> {
            Log.d("EditNoteDialog", "Deleting note: " + note.getText());
            notes.removeIf(n -> n.getId() == note.getId());

            new Thread(() -> {
                noteDao.deleteNote(note);
                Log.d("EditNoteDialog", "Note deleted from database");
                sendNotesUpdateBroadcast();
                Log.d("EditNoteDialog", "Notes update broadcast sent.");
            }).start();

            showAllNotesDialog();
            Log.d("EditNoteDialog", "Note deleted and notes list refreshed");

            saveNotesToFile();

            editNoteDialog.dismiss();
            Log.d("EditNoteDialog", "Edit dialog dismissed after deleting");
        });

        buttonCancel.setOnClickListener(v -> {
            editNoteDialog.dismiss();
            Log.d("EditNoteDialog", "Edit dialog dismissed without saving");
        });

        editNoteDialog.show();
        Log.d("EditNoteDialog", "Edit dialog shown");
    }

    private void showAllNotesDialog() {
        if (allNotesDialog != null && allNotesDialog.isShowing()) {
            allNotesDialog.dismiss();
            allNotesDialog = null;
        }

        allNotesDialog = new Dialog(this);
        allNotesDialog.setContentView(R.layout.dialog_all_notes);
        allNotesDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(allNotesDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        allNotesDialog.getWindow().setAttributes(layoutParams);

        allNotesDialog.setTitle("All Notes");
        LinearLayout allNotesContainer = allNotesDialog.findViewById(R.id.allNotesContainer);

        allNotesContainer.removeAllViews();

        NoteDao noteDao = AppDatabase.getDatabase(this).noteDao();
        String currentDocumentKey = getDocumentKey();

        new Thread(() -> {
            List<Note> storedNotes = noteDao.getNotesByDocument(currentDocumentKey);

            runOnUiThread(() -> {
                for (Note note : storedNotes) {
                    if (note.getDocument() != null && currentDocumentKey != null &&
                            note.getDocument().equals(currentDocumentKey)) {
                        TextView noteView = new TextView(this);
                        noteView.setText("Page " + note.getPageNumber() + ": " + note.getText());
                        noteView.setTextSize(22);
                        noteView.setTextColor(getResources().getColor(R.color.text_dark_gray));
                        Typeface lato = ResourcesCompat.getFont(this, R.font.lato_regular);
                        noteView.setTypeface(lato);

                        noteView.setPadding(8, 8, 8, 12);

                        noteView.setOnClickListener(v -> {
                            showEditNoteDialog(note, allNotesContainer);
                        });

                        allNotesContainer.addView(noteView);
                    }
                }

                ImageButton closeAllNotes = allNotesDialog.findViewById(R.id.closeAllNotes);
                closeAllNotes.setOnClickListener(v -> {
                    checkboxAllNotes.setChecked(false);
                    allNotesDialog.dismiss();
                });

                allNotesDialog.show();
            });
        }).start();
    }

    private void refreshAllNotesDialog() {
        if (allNotesDialog != null && allNotesDialog.isShowing()) {
            showAllNotesDialog();
        }
    }

    private void showNotesForCurrentPage(LinearLayout notesContainer) {
        notesContainer.removeAllViews();

        String currentDocumentKey = getDocumentKey();
        int adjustedPage = pdfView.getCurrentPage() + 1;  // Adjust page to match note's page number system

        Log.d("NotesDialog", "Showing notes for adjusted page. Document Key: " + currentDocumentKey + ", Adjusted Page: " + adjustedPage);

        for (Note note : notes) {
            Log.d("NotesDialog", "Processing note: Document Key: " + note.getDocument() + ", Page Number: " + note.getPageNumber());

            if (note.getDocument() != null && currentDocumentKey != null &&
                    note.getDocument().equals(currentDocumentKey)) {
                if (note.getPageNumber() == adjustedPage) {  // Compare with adjusted page number
                    Log.d("NotesDialog", "Adding note to view for adjusted page: " + note.getText());

                    TextView noteView = new TextView(this);
                    noteView.setText(note.getText());
                    noteView.setTextSize(19);
                    noteView.setTextColor(getResources().getColor(R.color.text_dark_gray));
                    Typeface lato = ResourcesCompat.getFont(this, R.font.lato_regular);
                    noteView.setTypeface(lato);

                    Log.d("NotesDialog", "Setting click listener to show all notes dialog.");
                    noteView.setOnClickListener(v -> {
                        Log.d("NotesDialog", "Note clicked. Opening 'All Notes' dialog.");
                        showAllNotesDialog();
                    });

                    notesContainer.addView(noteView);
                }
            }
        }
    }

    private void createNotesFolder() {
        new Thread(() -> {
            boolean notesFolderExists = false;
            List<Document> allItems = documentDao.getAllDocuments();
            for (Document item : allItems) {
                if (item.isFolder() && item.getFileName().equals("Notes")) {
                    notesFolderExists = true;
                    break;
                }
            }

            if (!notesFolderExists) {
                Document notesFolder = new Document("Notes", "", "", "", true, "Notes", false);
                documentDao.insertDocument(notesFolder);
            }
        }).start();
    }

    private void saveNotesToFile() {
        String documentKey = getDocumentKey();

        NoteSaveUtil noteSaveUtil = new NoteSaveUtil(this, documentKey, notes, isEditable, pdfTextList, pagesText);

        noteSaveUtil.saveNotesToFile(getDocumentKey(), false);
    }

    private void addNotesToLibrary() {
        String documentKey = getDocumentKey();
        NoteSaveUtil noteSaveUtil = new NoteSaveUtil(this, documentKey, notes, isEditable, pdfTextList, pagesText);
        File notesFile = noteSaveUtil.getNotesFile();
        String originalDocumentName = noteSaveUtil.getOriginalDocumentName(documentKey);
        noteSaveUtil.addNotesToLibrary(notesFile, originalDocumentName);
    }

    public boolean checkIfNotesFile(Uri uri) {
        String uriPath = uri.getPath();
        return uriPath != null && uriPath.contains("/notes/");
    }


    public void showLoadingDialog() {
        runOnUiThread(() -> {
            customProgressDialog = new Dialog(this);
            customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            customProgressDialog.setCancelable(false);
            customProgressDialog.setContentView(R.layout.custom_loading_dialog);

            // Set the background to transparent
            if (customProgressDialog.getWindow() != null) {
                customProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            customProgressDialog.show();
        });
    }

    public void hideLoadingDialog() {
        runOnUiThread(() -> {
            if (customProgressDialog != null && customProgressDialog.isShowing()) {
                customProgressDialog.dismiss();
            }
        });
    }

    public void showLoadingDialogMini() {
        runOnUiThread(() -> {
            customProgressDialogMini = new Dialog(this);
            customProgressDialogMini.requestWindowFeature(Window.FEATURE_NO_TITLE);
            customProgressDialogMini.setCancelable(false);
            customProgressDialogMini.setContentView(R.layout.custom_loading_dialog_mini);

            if (customProgressDialogMini.getWindow() != null) {
                Window window = customProgressDialogMini.getWindow();
                window.setBackgroundDrawableResource(android.R.color.transparent);

                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.dimAmount = 0.2f;
                window.setAttributes(layoutParams);
            }

            customProgressDialogMini.show();

            // Auto-dismiss after timeout
            Handler handler = new Handler(Looper.getMainLooper());
            if (isKokoro && isLoadingDialogMiniVisible()) {
                handler.postDelayed(() -> {
                    if (isLoadingDialogMiniVisible()) {
                        hideLoadingDialogMini(); // Dismiss the dialog
                        Log.w("MainActivity", "Loading dialog dismissed after timeout.");
                    }
                }, 16000); // Wait for 16 seconds
            }
            handler.postDelayed(() -> {
                if (isLoadingDialogMiniVisible() && !isKokoro) {
                    hideLoadingDialogMini(); // Dismiss the dialog
                    Log.w("MainActivity", "Loading dialog dismissed after timeout.");
                }
            }, 5000); // Wait for 5 seconds
        });
    }


    public void hideLoadingDialogMini() {
        runOnUiThread(() -> {
            if (customProgressDialogMini != null && customProgressDialogMini.isShowing()) {
                customProgressDialogMini.dismiss();
            }
        });
    }
     private void saveReadingProgress() {
         if (currentDocumentUri != null) {
             String documentKey = currentDocumentUri.toString(); // Use the unique key for the document

             Log.d("MainActivity", "Saving reading progress for documentKey: " + documentKey);

             SharedPreferences sharedPreferences = getSharedPreferences("LastPlayedChunk", MODE_PRIVATE);
             int lastPlayedChunkId = sharedPreferences.getInt(documentKey + "_chunkId", -1);

             Log.d("MainActivity", "Last played chunk ID: " + lastPlayedChunkId + ", Total chunks: " + totalChunks);

             Intent intent = new Intent("UPDATE_READING_PROGRESS");
             intent.putExtra("lastPlayedChunkId", lastPlayedChunkId);
             intent.putExtra("totalChunks", totalChunks); // Pass total chunks to calculate reading progress
             intent.putExtra("documentKey", documentKey);

             Log.d("MainActivity", "Sending broadcast with intent: " + intent.toString()); // Log the intent being sent
             LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
         } else {
             Log.e("MainActivity", "Current document URI is null. Cannot save reading progress.");
         }
     }


    private void checkAndRequestPermissions() {
        // Permissions needed for this feature
        List<String> permissionsToRequest = new ArrayList<>();

        // Check existing permissions
        int readPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int recordPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO);

        // Add permissions to the request list if not already granted
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (recordPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
        }

        // Request permissions if there are any not granted
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray(new String[0]),
                    PERMISSION_REQUEST_CODE
            );
        }
    }

    private void showSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Permission Required")
                .setMessage("This feature requires audio recording permission. Please enable it in app settings.")
                .setPositiveButton("Go to Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }


    public float getSavedPlaybackSpeed() {
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        return prefs.getFloat("playback_speed", 1.0f); // Default is 1.0x if not found
    }



    @Override
    protected void onResume() {
        super.onResume();
        initializeMediaPlayer();
        isAIVoice = getAiVoiceFlag();
        sid = getSelectedSid(); // Ensure sid is loaded

        if (isAIVoice) {
            updateLanguageFlag(getSavedCountryCode()); // Restore saved country for AI voices
        } else {
            if (ttsSpeak != null && ttsSave != null) {
                checkAndApplyLocaleWhenReady();
                currentLocale = getSavedLocale();
                checkAndApplyVoiceWhenReady(currentLocale);
            }
            updateLanguageFlag(null); // No country for normal TTS
        }

        // Register the TTS voice update receiver
        IntentFilter ttsFilter = new IntentFilter("com.example.UPDATE_TTS_VOICE");
        LocalBroadcastManager.getInstance(this).registerReceiver(ttsUpdateReceiver, ttsFilter);
        Log.d("MainActivity", "TTS LocalBroadcastReceiver registered");
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveAiVoiceFlag(isAIVoice, isKokoro);
        // Ensure playback state and chunk information are saved
        if (lastPlayedAudioFilePath != null) {
            extractChunkIdFromPath(lastPlayedAudioFilePath);
            saveLastPlayedChunk(getDocumentKey(), currentPage);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        saveAiVoiceFlag(isAIVoice, isKokoro);
        // Additional save in case onPause wasn't called
        if (lastPlayedAudioFilePath != null) {
            extractChunkIdFromPath(lastPlayedAudioFilePath);
            saveLastPlayedChunk(getDocumentKey(), currentPage);
        }
    }

    private void saveCurrentState() {
        // Save the current page of the last played audio
        if (lastPlayedAudioFilePath != null) {
            extractChunkIdFromPath(lastPlayedAudioFilePath);
            saveLastPlayedChunk(getDocumentKey(), currentPage);
        }
    }

    private void clearCache(){
        File cacheDir = getCacheDir();
        if (cacheDir != null && cacheDir.isDirectory()) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.delete()) {
                        Log.d("MainActivity", "Deleted cache file: " + file.getAbsolutePath());
                    } else {
                        Log.e("MainActivity", "Failed to delete cache file: " + file.getAbsolutePath());
                    }
                }
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Clear the textQueue and stop speaking
        isStopping.set(true);
        textQueue.clear();
        exoPlayerUtils.stopSpeakingImmediately();
        saveSelectedLocale(currentLocale);
        clearCache();

        saveLastPlayedChunk(getDocumentKey(), currentPage);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Use a CountDownLatch to wait for background tasks to finish, if needed
        CountDownLatch latch = new CountDownLatch(1);

        executor.execute(() -> {
            try {
                // Save reading progress and other important data in the background
                if (wasAudioPlayed) {
                    saveReadingProgress();
                }

                saveAiVoiceFlag(isAIVoice, isKokoro);

                // Stop and release resources
                stopTTSOnnx();

                latch.countDown(); // Signal that background tasks are complete
            } catch (Exception e) {
                Log.e("MainActivity", "Error in background tasks before onDestroy", e);
            }
        });

        // Wait up to 2 seconds for background tasks to finish before proceeding to the super call
        try {
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor.shutdown();

        // Cleanup for Text-to-Speech engines and executor services
        if (ttsSpeak != null) {
            ttsSpeak.stop(); // Stops any ongoing speech
            ttsSpeak.shutdown(); // Releases resources
        }
        if (ttsSave != null) {
            ttsSave.stop();
            ttsSave.shutdown();
        }

        if (executorService != null) {
            executorService.shutdown();
        }
        // Shutdown executor for audio file generation
        generateAudioFileExecutor.shutdown();


        // Unregister the BroadcastReceivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notesUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bookmarkReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ttsUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopMediaReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(aiVoiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(languageFlagReceiver);
        Log.d("MainActivity", "TTS LocalBroadcastReceiver unregistered");

        mediaSession.release(); // Release MediaSession when the activity is finished
        splitInstallManager.unregisterListener(stateListener);

        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Check the currently displayed fragment
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // Check if the current fragment is WebBrowserFragment and can go back
        if (currentFragment instanceof WebBrowserFragment) {
            WebBrowserFragment webFragment = (WebBrowserFragment) currentFragment;
            if (webFragment.canGoBack()) { // Check if WebView can go back
                webFragment.goBack(); // Navigate back in WebView history
            } else {
                buttonLayout.setVisibility(View.GONE); // Hide button layout
                super.onBackPressed(); // Allow normal back navigation
            }
        }

        // Check if the current fragment is HomeFragment and is visible
        else if (currentFragment instanceof HomeFragment && currentFragment.isVisible()) {
            // Handle double back press for HomeFragment
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed(); // Exit the app
            } else {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
            }
        }

        // Handle default cases for other fragments or scenarios
        else {
            buttonLayout.setVisibility(View.GONE); // Hide button layout
        }
    }


    public void stopAndResetPlayback() {
        isStopping.set(true);
        // Stop ExoPlayer playback
        exoPlayerUtils.stopSpeaking();

        // Stop TTS
        if (ttsSpeak != null) {
            ttsSpeak.stop(); // Stops TTS if it's used for playback
        }

        // Clear the text and audio queues
        textQueue.clear(); // Clears the text queue to prevent further streaming

       synchronized (audioQueue) {
           audioQueue.clear();
       }

        // Clear any remaining playback data
        playedAudioList.clear(); // Reset the list of played audio files

        // Reset paused and synthesizing state
        isPaused = false;
        isTtsSynthesizing = false; // Stop synthesizing
        extractChunkIdFromPath(lastPlayedAudioFilePath);
        saveLastPlayedChunk(getDocumentKey(), currentPage);
        exoPlayerUtils.clearAudioQueue();
    }



    public void resetAppState() {
        // Clear the text and audio queues
        textQueue.clear();
        audioQueue.clear();

        // Clear the list of played audio files
        playedAudioList.clear();

        // Reset any booleans or flags related to playback state
        isPaused = false; // Playback is no longer paused
        isTtsSynthesizing = false; // TTS synthesis is not in progress

        // Stop and reset MediaPlayer if it is in use
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop(); // Stop any playing audio
                }
                mediaPlayer.reset(); // Reset the MediaPlayer state
            } catch (IllegalStateException e) {
                Log.e("MainActivity", "Error resetting MediaPlayer: " + e.getMessage());
                handleMediaPlayerError();
            }
        }


        // Log for debugging
        Log.i("MainActivity", "App state has been reset.");
    }
    private void handleIOException(IOException e) {
        Log.e("MainActivity", "IOException occurred: " + e.getMessage(), e);
        handleMediaPlayerError();
    }
    private void handleMediaPlayerError() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                isMediaPlayerPrepared = false;
            } catch (IllegalStateException e) {
                Log.e("MainActivity", "Failed to reset MediaPlayer", e);
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        Log.e("MainActivity", "MediaPlayer encountered a fatal error. Stopping playback.");
        // Retry the chunk that was playing when the error occurred
        int failedChunkId = extractChunkIdFromPath(currentlyPlayingChunkPath);
        if (failedChunkId != -1) {
            Log.d("MainActivity", "Attempting to retry playback for failed chunk ID: " + failedChunkId);
            speakText(failedChunkId, currentPage);
        } else {
            Log.e("MainActivity", "Failed to retrieve chunk ID for the current playback.");
        }
    }
}
