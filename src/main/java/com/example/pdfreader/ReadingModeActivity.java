package com.example.pdfreader;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import com.k2fsa.sherpa.onnx.Main;
import java.io.File;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reading-mode screen. It receives TextToSpeech initialization callbacks and custom text-selection
 * actions through the implemented listeners.
 */
public class ReadingModeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, CustomActionModeCallback.OnCustomActionModeListener {
    private static final String TAG = "ReadingModeActivity";
    private MediaSessionCompat mediaSession;
    private PlaybackStateCompat.Builder stateBuilder;
    private Runnable playNextChunkRunnable;
    private int highlightSentenceIndex;
    private int batchStartIndex = 0; // Tracks the next batch to synthesize
    /**
     * Volatile so that a write on one thread is visible to the others without locking.
     */
    private volatile boolean isSynthesisTimerRunning = false; // Prevents overlapping synthesis cycles
    private volatile boolean isStopping = false;
    private boolean isEditable;
    private static final String SHARED_NOTES_FILE_NAME = "shared_notes.json";
    final Map<Locale, View> selectionCircleMap = new HashMap<>(); // Store circle views per language
    private boolean isMediaPlayerPrepared = false;
    private String lastPlayedAudioFilePath;
    private static final long SKIP_TIME_MS_DEFAULT = 50; // Default skip time in milliseconds
    private static final long SKIP_TIME_MS_KOKORO = 200; // Skip time in milliseconds for Kokoro voices
    private ImageButton buttonSkipB, buttonSkipF; // Skip buttons
    private int lastPlayedPage;
    private int playbackPage;
    private boolean isTextExtractionComplete = false;
    private float playbackSpeed = 1.0f;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest; // API level 26 and above
    private File notesFile;
    private int totalChunks;
    /**
     * The pool size is fixed from the processor count when the activity is constructed.
     * availableProcessors() never returns less than 1.
     */
    ExecutorService generateAudioFileExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    /**
     * At most four tasks run at once. Further submissions wait in the executor's queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(4);
    private TextView progressText;

    private List<Sentence> currentPageSentences = new ArrayList<>();

    private EditText input;

    /**
     * A non-static inner class, so each Sentence holds a reference to the activity that created
     * it.
     */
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



    private LinearLayout textContainer;
    private boolean isAIVoice = false; // Default value
    private boolean isKokoro = false;



    // State management
    private boolean isPlaying = false;
    private static final int PICK_DIRECTORY_REQUEST_CODE = 102; // Define a unique request code
    private static final int REQUEST_CODE_DIRECTORY_PERMISSION = 104; // Define a request code
    private Uri chosenDirectoryUri;
    private Uri sessionMp3DirectoryUri; // Stores the single directory for this session
    private TextView textViewChosenDirectory;

    private Dialog languageDialog;
    private Dialog customProgressDialogMini;
    private Dialog saveAudioDialog; // Global Dialog

    private Dialog editNoteDialog;
    private Dialog menuDialog;
    private TextToSpeech ttsSave, ttsSpeak; // Separate TTS instances for saving and speaking

    private Locale selectedLanguage;
    private Uri currentDocumentUri; // To hold the URI of the current document
    private boolean isTranslationEnabled = false;

    private boolean isTtsSynthesizing = false;

    private List<String> pagesText = new ArrayList<>(); // Store text from each page
    private int currentPage = 0;

    private List<Sentence> sentences = new ArrayList<>();
    /**
     * -1 means no sentence has been read yet.
     */
    private int currentSentenceIndex = -1; // Track which sentence is being read

    /**
     * A Handler built without a Looper binds to the thread constructing the activity, which is the
     * main thread. Runnables posted here therefore run on the UI thread.
     */
    private Handler handler = new Handler();

    private boolean isDarkMode = false; // Initially set to light mode
    private Toolbar toolbarReadingMode;
    private Queue<String> textQueue = new LinkedList<>();

    private Map<String, Locale> localeMap = new HashMap<>();
    private ImageButton buttonLang;

    /**
     * Created together with the activity, before any audio source is set.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private Deque<String> audioQueue = new LinkedList<>(); // Holds audio file paths in playback order
    private List<String> playedAudioList = new ArrayList<>(); // Keeps track of played audio files
    private static final int MAX_AUDIO_QUEUE_SIZE = 30;

    private boolean isSpeaking = false; // Track if the device is currently speaking
    private boolean isPaused = false; // To track the playback state

    private ImageButton buttonSpeak, buttonShowDocumentText, buttonNotes, buttonPause;
    private ImageButton buttonMenu;
    private boolean showDocumentText = false; // Initially set to false

    private static final int SPEECH_REQUEST_CODE = 103;
    private static final int PERMISSION_REQUEST_CODE = 100; // Define a unique request code
    private static final int PICK_PDF_FILE = 1;

    private List<Note> notes = new ArrayList<>();
    private List<Document> documentList = new ArrayList<>();
    private DocumentDao documentDao;
    private String documentKey;
    private ImageButton buttonTrackText;
    private boolean isEditingEnabled = true;
    private boolean isTrackTextEnabled = false;

    private SpeechToTextHelper speechToTextHelper;
    private SpeechToTextHelper bluetoothSpeechToTextHelper;
    private boolean isRecognizingSpeech = false;

    /**
     * Bound to the same main-thread looper as handler.
     */
    private Handler ttsHandler = new Handler();
    private static final int MAX_PROGRESS = 100;
    private RelativeLayout buttonLayout;
    private int buttonLayoutHeight = 0;

    public int sid = 0;

    // Constants
    private static final String PREFS_NAME = "TutorialPrefs";
    private static final String KEY_FIRST_LAUNCH = "isFirstLaunchReadingMode";
    private TextView textView;
    private String fullText;

    private Main mainInstance;
    private SpannableString spannableString;
    private Locale currentLocale = Locale.ENGLISH;
    private DocumentAdapter adapter;
    private Dialog allNotesDialog;

    // Member variables to store page range
    private String startPageForFileName, endPageForFileName;
    private CheckBox checkboxAllNotes;
    private boolean testAd = false;

    private boolean isReinitializingTts = false;
    /**
     * Volatile so every thread reading it sees the most recently written session id.
     */
    private volatile int currentSpeechSessionId = 0;
    private int interstitialAdCount = 0;
    private int saveMp3Counter = 0;

    private CustomActionModeCallback actionModeCallback;
    private String formattedText;

    private ProgressBar progressBar;
    private ImageButton buttonToggleColorScheme;
    private ImageButton buttonJumpToPage;
    private boolean isPdf;
    private ImageButton buttonTextSize;
    private LinearLayout progressContainer;
    private ImageButton buttonSearchText;
    private String originalTextContent;
    private String notesTextContent;
    /**
     * Static, so this list is shared by every instance of the activity and outlives any single
     * one.
     */
    private static List<String> pdfTextList = new ArrayList<>();
    private boolean isNotesFile;
    private Uri savedDirectoryUri;
    private PopupWindow popupWindow;
    private CustomScrollView scrollView;

    private List<SearchResult> searchResults = new ArrayList<>();
    /**
     * -1 means no search result is selected.
     */
    private int currentSearchIndex = -1;

    private Map<Integer, String> chunkIdToTextMap = new HashMap<>();
    private List<Integer> indicesWithNewLines = new ArrayList<>();
    private Map<Integer, Integer> chunkIdToPageMap = new HashMap<>();


    /**
     * A static nested class, so it keeps no reference to the activity.
     */
    private static class SearchResult {
        int pageIndex;
        int occurrenceIndex;

        SearchResult(int pageIndex, int occurrenceIndex) {
            this.pageIndex = pageIndex;
            this.occurrenceIndex = occurrenceIndex;
        }
    }




    // Receiver to listen for updates from other parts of the app
    private final BroadcastReceiver aiVoiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each flag is read only when its extra is present. A broadcast that omits an extra
            // leaves that field's current value unchanged.
            if (intent.hasExtra("isAIVoice")) {
                // Because of the hasExtra guard, the default true applies only when "isAIVoice" is
                // present but does not hold a boolean.
                isAIVoice = intent.getBooleanExtra("isAIVoice", true);
                Log.d(TAG, "AI voice flag updated via broadcast: " + isAIVoice);
            }
            if (intent.hasExtra("isReinitializingTts")) {
                isReinitializingTts = intent.getBooleanExtra("isReinitializingTts", false);
                Log.d(TAG, "isReinitializingTts flag updated via broadcast: " + isReinitializingTts);
            }
            if (intent.hasExtra("isKokoro")) {
                // As above, true is used only when "isKokoro" is present with a non-boolean value.
                isKokoro = intent.getBooleanExtra("isKokoro", true);
                Log.d(TAG, "Kokoro model flag updated via broadcast: " + isKokoro);
            }
            // Handle sid in aiVoiceReceiver
            if (intent.hasExtra("sid")) {
                // 0 is used only when "sid" is present but does not hold an int.
                sid = intent.getIntExtra("sid", 0); // Assign to member variable
                Log.d(TAG, "SID updated via broadcast: " + sid);
            }
        }
    };

    private BroadcastReceiver languageFlagReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked so that other broadcasts reaching this receiver are ignored. A
            // missing country_code also changes nothing.
            if ("com.ttstools.voicepal.UPDATE_LANGUAGE_FLAG".equals(intent.getAction())) {
                String countryCode = intent.getStringExtra("country_code");
                if (countryCode != null) {
                    Log.d(TAG, "Received country code: " + countryCode);
                    updateLanguageFlag(countryCode);
                }
            }
        }
    };


    private BroadcastReceiver notesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the NOTES_UPDATED action triggers a reload. Any other action is ignored.
            if ("NOTES_UPDATED".equals(intent.getAction())) {
                loadNotes(); // Reload notes
            }
        }
    };


    private final BroadcastReceiver ttsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Broadcast received");
            // Guards against a null intent before the action string is compared.
            if (intent != null && "com.example.UPDATE_TTS_VOICE".equals(intent.getAction())) {
                String localeString = intent.getStringExtra("locale");
                String voiceName = intent.getStringExtra("voiceName");

                // Both extras are required. A broadcast missing either one leaves the voice
                // unchanged.
                if (localeString != null && voiceName != null) {

                    Log.d(TAG, "Locale: " + localeString + " Voice: " + voiceName);

                    // Locale.forLanguageTag accepts only hyphen separators, so a value like
                    // "en_US" is rewritten to "en-US". Without this, the tag would be ill-formed
                    // and the parsed locale would not carry the intended language and region.
                    Locale locale = Locale.forLanguageTag(localeString.replace('_', '-'));
                    updateTTSVoice(locale, voiceName);
                }
            }
        }
    };


}
