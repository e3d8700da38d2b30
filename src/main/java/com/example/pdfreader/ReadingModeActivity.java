/*
 * Shows a document's text one page at a time and reads it aloud. The text comes from PDF pages
 * held by MainActivity, from a text file split into pages, from a notes file, or from an editable
 * note. For live reading, each sentence of the page being read becomes a cache WAV, made by the
 * platform engine or by the on-device model behind Main. Files wait in audioQueue and play through
 * one MediaPlayer, which highlights each sentence and turns pages. A second path splits pages into
 * sentence chunks and encodes them into one MP3 with LAME. UI and worker threads share the page
 * and sentence state, and currentSpeechSessionId makes late model results be dropped.
 */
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
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.Collections;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.speech.tts.Voice;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import android.speech.tts.UtteranceProgressListener;
import android.view.animation.DecelerateInterpolator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import android.database.Cursor;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import androidx.documentfile.provider.DocumentFile;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.naman14.androidlame.WaveReader;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import android.content.res.AssetManager;
import android.view.Window;
import java.io.InputStream;
import android.text.Layout;
import android.text.style.BackgroundColorSpan;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import java.lang.reflect.Method;
import java.util.Arrays;
import android.annotation.SuppressLint;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import androidx.core.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import android.webkit.MimeTypeMap;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

public class ReadingModeActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, CustomActionModeCallback.OnCustomActionModeListener {
    private static final String TAG = "ReadingModeActivity";
    private MediaSessionCompat mediaSession;
    /**
     * One builder is reused for every state update, so updatePlaybackState only has to rewrite the
     * actions and the state before building again.
     */
    private PlaybackStateCompat.Builder stateBuilder;
    /**
     * The delayed playNextChunk call posted on handler for Kokoro and platform voices. Pause, stop
     * and both skip buttons remove it and set it to null, so a scheduled advance cannot fire after
     * the user has taken control.
     */
    private Runnable playNextChunkRunnable;
    /**
     * Sentence index parsed from the file name of the chunk last started in playNextChunk. The
     * tracking button uses it to put the highlight back after jumping the view to playbackPage.
     */
    private int highlightSentenceIndex;
    private int batchStartIndex = 0; // Tracks the next batch to synthesize
    /**
     * Set when Start is pressed in the save dialog and cleared by the polling thread on any exit
     * or by stopSynthesisTimer. The Start handler returns early while it is set, so two polling
     * threads never run together.
     */
    private volatile boolean isSynthesisTimerRunning = false; // Prevents overlapping synthesis cycles
    /**
     * Raised while a stop or restart is under way. speakNextSentenceFromCurrentPageOnnx and the
     * model's completion callback return at once while it is set. It is volatile because that
     * callback runs on a worker thread and must see the UI thread's write.
     */
    private volatile boolean isStopping = false;
    /**
     * Comes from the launching intent. When true the page is an EditText, the speak button first
     * copies the typed text into pagesText, and playNextChunk skips sentence highlighting because
     * there is no spannable page to mark.
     */
    private boolean isEditable;
    private static final String SHARED_NOTES_FILE_NAME = "shared_notes.json";
    /**
     * Rebuilt by populateLanguageRows on each dialog build, so that a row click can empty every
     * circle before filling its own.
     */
    final Map<Locale, View> selectionCircleMap = new HashMap<>(); // Store circle views per language
    /**
     * Read by the focus-gain branch before restarting the player, and cleared when a permanent
     * focus loss releases the player.
     */
    private boolean isMediaPlayerPrepared = false;
    /**
     * Path of the chunk that was playing when the user last paused, taken from the end of
     * playedAudioList.
     */
    private String lastPlayedAudioFilePath;
    /**
     * Both skip times are subtracted from a clip's duration to schedule the next clip that many
     * milliseconds before the current one ends. The 22 kHz model voice does not use them; it waits
     * for the player's completion callback instead.
     */
    private static final long SKIP_TIME_MS_DEFAULT = 50; // Default skip time in milliseconds
    private static final long SKIP_TIME_MS_KOKORO = 200; // Skip time in milliseconds for Kokoro voices
    private ImageButton buttonSkipB, buttonSkipF; // Skip buttons
    /**
     * Zero-based page restored from preferences by loadLastPlayedIndices and shown by
     * displayPageForSentence when a text document opens.
     */
    private int lastPlayedPage;
    /**
     * Zero-based page whose sentences are being synthesized and played, kept apart from
     * currentPage, the page on screen. The speak and generate chains and playNextChunk advance it;
     * only playNextChunk, the tracking toggle and scrollToSavedSentence bring currentPage in line
     * with it.
     */
    private int playbackPage;
    /**
     * Polled every 200 ms by the language dialog before it lists voices; onCreate sets it right
     * after the engines are created, and displayDocumentText sets it again.
     */
    private boolean isTextExtractionComplete = false;
    private float playbackSpeed = 1.0f;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private AudioManager audioManager;
    /**
     * Rebuilt on every requestAudioFocusAndSpeak call.
     */
    private AudioFocusRequest focusRequest; // API level 26 and above
    private File notesFile;
    /**
     * Set by splitTextIntoChunksOnnx to the id after its last chunk. The conversion methods count
     * progress with their own local of the same name, not with this field.
     */
    private int totalChunks;
    /**
     * One thread per processor. It runs each per-sentence synthesis call of live reading, for both
     * engines. onDestroy shuts it down 300 ms after the activity is torn down.
     */
    ExecutorService generateAudioFileExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    /**
     * Four threads shared by the conversion tasks, the MP3 merge, the platform-engine file jobs
     * submitted inside saveTextToTempAudioFile, the dispatch of live sentences and the highlight
     * step of playNextChunk.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(4);
    private TextView progressText;

    /**
     * Sentences of the page being read; playback indexes it with currentSentenceIndex.
     * createTextViewForPage replaces it with the displayed page's sentences each time a page is
     * built, so showing another page while reading swaps the list the reading chain reads from.
     */
    private List<Sentence> currentPageSentences = new ArrayList<>();

    /**
     * Note text field of the notes dialog last opened. Speech results from the notes dialog are
     * written into it.
     */
    private EditText input;

    /**
     * A sentence and its position. extractSentences numbers from 0 on every call, so for a single
     * page the index equals the utterance id and the number in the cache file name
     * sentence_<index>.wav that playback parses back out.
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



    /**
     * Holds a single page view at rest: the page TextView, the notes TextView or an EditText. Many
     * methods read child 0 and cast it, so that shape has to be kept; during a swipe animation a
     * second child exists until the slide ends.
     */
    private LinearLayout textContainer;
    /**
     * Selects the on-device model through Main instead of the platform engine. It is loaded from
     * tts_settings and changed by broadcasts and by picking a platform language in the dialog.
     */
    private boolean isAIVoice = false; // Default value
    /**
     * Marks the model variant that has double quotes removed, gets trimmed instead of padded in
     * conversion, uses the 24 kHz silence set and advances 200 ms early.
     */
    private boolean isKokoro = false;



    // State management
    private boolean isPlaying = false;
    private static final int PICK_DIRECTORY_REQUEST_CODE = 102; // Define a unique request code
    private static final int REQUEST_CODE_DIRECTORY_PERMISSION = 104; // Define a request code
    /**
     * Target directory for mergeAudioFiles: a content tree URI with a persisted grant, or a file
     * URI set by setDefaultDirectory.
     */
    private Uri chosenDirectoryUri;
    /**
     * Chosen through the dialog's directory button. It is kept for this activity only and never
     * written to preferences.
     */
    private Uri sessionMp3DirectoryUri; // Stores the single directory for this session
    /**
     * Looked up each time the save dialog opens; the directory pick results write the chosen path
     * into it.
     */
    private TextView textViewChosenDirectory;

    private Dialog languageDialog;
    /**
     * Recreated on each show, so isLoadingDialogMiniVisible and hideLoadingDialogMini act on the
     * latest one only.
     */
    private Dialog customProgressDialogMini;
    /**
     * Kept so mergeAudioFiles can close it once the MP3 is written.
     */
    private Dialog saveAudioDialog; // Global Dialog

    private Dialog editNoteDialog;
    private Dialog menuDialog;
    /**
     * ttsSpeak makes the files for live reading and its progress listener drives the sentence
     * chain. ttsSave makes conversion files and is handed to the text selection callbacks. Both
     * have this activity as init listener, so onInit runs once for each.
     */
    private TextToSpeech ttsSave, ttsSpeak; // Separate TTS instances for saving and speaking

    private Locale selectedLanguage;
    /**
     * Parsed from documentKey. It gives the MP3 file name and, for editable notes, the path the
     * EditText content is written to.
     */
    private Uri currentDocumentUri; // To hold the URI of the current document
    private boolean isTranslationEnabled = false;

    private boolean isTtsSynthesizing = false;

    /**
     * Page texts. For PDFs it is the list MainActivity.getPdfTextList returns, for text files the
     * output of splitTextIntoPages, and after speaking an editable note a one-element list from
     * Collections.singletonList, which cannot be added to.
     */
    private List<String> pagesText = new ArrayList<>(); // Store text from each page
    private int currentPage = 0;

    /**
     * Sentences of every page, numbered across pages. Live reading uses currentPageSentences
     * instead.
     */
    private List<Sentence> sentences = new ArrayList<>();
    /**
     * Index into currentPageSentences of the next sentence to synthesize. It moves on when a
     * synthesis finishes, not when a clip finishes playing, so during reading it runs ahead of
     * what is heard.
     */
    private int currentSentenceIndex = -1; // Track which sentence is being read

    /**
     * Created on the main thread while the activity is constructed, so everything posted to it
     * runs on the UI thread: the scheduled playNextChunk, empty-queue retries, the search
     * highlight delay and the delayed executor shutdown.
     */
    private Handler handler = new Handler();

    private boolean isDarkMode = false; // Initially set to light mode
    private Toolbar toolbarReadingMode;
    private Queue<String> textQueue = new LinkedList<>();

    private Map<String, Locale> localeMap = new HashMap<>();
    private ImageButton buttonLang;

    /**
     * The only player; every chunk reuses it through reset. A permanent focus loss releases it and
     * sets it to null, and playNextChunk, pause, resume and stop test for null before using it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Cache WAV paths waiting to play, in order. Synthesis completions add to the tail,
     * playNextChunk takes from the head, and skipBackward pushes files back onto the head.
     */
    private Deque<String> audioQueue = new LinkedList<>(); // Holds audio file paths in playback order
    /**
     * Every path taken from audioQueue, in play order. Pause reads the last one to save the
     * position, and skipBackward pops from the end.
     */
    private List<String> playedAudioList = new ArrayList<>(); // Keeps track of played audio files
    private static final int MAX_AUDIO_QUEUE_SIZE = 30;

    /**
     * True for an active reading session. playNextChunk does nothing while it is false.
     */
    private boolean isSpeaking = false; // Track if the device is currently speaking
    /**
     * Set by pauseSpeaking. playNextChunk and the prepared listener hold off while it is set.
     */
    private boolean isPaused = false; // To track the playback state

    private ImageButton buttonSpeak, buttonShowDocumentText, buttonNotes, buttonPause;
    private ImageButton buttonMenu;
    /**
     * For notes files: whether <original> blocks are shown and read aloud.
     */
    private boolean showDocumentText = false; // Initially set to false

    private static final int SPEECH_REQUEST_CODE = 103;
    private static final int PERMISSION_REQUEST_CODE = 100; // Define a unique request code
    private static final int PICK_PDF_FILE = 1;

    /**
     * Duplicates are judged by document key, page number and text joined together.
     */
    private List<Note> notes = new CopyOnWriteArrayList<>(); // Also walked by the load/save threads
    private List<Document> documentList = new ArrayList<>();
    private DocumentDao documentDao;
    /**
     * Key of the open document, taken from the intent. Notes, last-played preferences and progress
     * broadcasts are stored under it.
     */
    private String documentKey;
    private ImageButton buttonTrackText;
    private boolean isEditingEnabled = true;
    /**
     * When on, highlighting scrolls the page to the spoken sentence, and turning it on jumps the
     * view to playbackPage.
     */
    private boolean isTrackTextEnabled = false;

    private SpeechToTextHelper speechToTextHelper;
    private SpeechToTextHelper bluetoothSpeechToTextHelper;
    private boolean isRecognizingSpeech = false;

    private Handler ttsHandler = new Handler();
    private static final int MAX_PROGRESS = 100;
    private RelativeLayout buttonLayout;
    private int buttonLayoutHeight = 0;

    /**
     * Speaker id passed to Main.synthesizeToWav. It is read from tts_settings in onCreate and
     * onResume and replaced by the sid broadcast extra.
     */
    public int sid = 0;

    // Constants
    private static final String PREFS_NAME = "TutorialPrefs";
    private static final String KEY_FIRST_LAUNCH = "isFirstLaunchReadingMode";
    /**
     * First page view added in onCreate. Page displays replace the container's children, so later
     * code finds the current view through textContainer.getChildAt(0); editable pages still pass
     * this field to applyCurrentColorScheme.
     */
    private TextView textView;
    private String fullText;

    private Main mainInstance;
    /**
     * Text of the displayed page with one clickable span per sentence. highlightSentence adds and
     * removes background spans on this object and sets it on the page view again.
     */
    private SpannableString spannableString;
    private Locale currentLocale = Locale.ENGLISH;
    private DocumentAdapter adapter;
    /**
     * Kept so a new all-notes dialog replaces one that is already open.
     */
    private Dialog allNotesDialog;

    // Member variables to store page range
    private String startPageForFileName, endPageForFileName;
    /**
     * Set by showNotesDialog; the all-notes close button unticks it.
     */
    private CheckBox checkboxAllNotes;
    /**
     * Selects between two ad unit ids in showInterstitialAd.
     */
    private boolean testAd = false;

    /**
     * Set by the broadcast receiver. waitForReinitializationThenGenerateAudio polls it every 500
     * ms before starting model synthesis.
     */
    private boolean isReinitializingTts = false;
    /**
     * Bumped by every start and stop. Each model synthesis captures the value it started under,
     * and its result is dropped when the two differ.
     */
    private volatile int currentSpeechSessionId = 0;
    /**
     * Counts dismissed ads: after the first dismissal the check waits 10 s, after later ones 20 s.
     */
    private int interstitialAdCount = 0;
    /**
     * Appended last to the MP3 file name.
     */
    private int saveMp3Counter = 0;

    /**
     * Selection menu callback of the page view built last.
     */
    private CustomActionModeCallback actionModeCallback;
    private String formattedText;

    /**
     * These progress views belong to the save dialog and are looked up again each time it opens.
     */
    private ProgressBar progressBar;
    private ImageButton buttonToggleColorScheme;
    private ImageButton buttonJumpToPage;
    private boolean isPdf;
    private ImageButton buttonTextSize;
    private LinearLayout progressContainer;
    private ImageButton buttonSearchText;
    /**
     * The whole text file as read; pages are cut from it.
     */
    private String originalTextContent;
    /**
     * Trimmed notes text with its <original> blocks kept; the notes view and the reading sentences
     * are both made from it.
     */
    private String notesTextContent;
    private static List<String> pdfTextList = new ArrayList<>();
    /**
     * Notes files are one page, carry <original> blocks and are searched through their TextView.
     */
    private boolean isNotesFile;
    /**
     * Directory from the access request, shown in the dialog.
     */
    private Uri savedDirectoryUri;
    /**
     * Shared by the jump and search popups: asking for either while one is showing only closes it.
     */
    private PopupWindow popupWindow;
    private CustomScrollView scrollView;

    private List<SearchResult> searchResults = new ArrayList<>();
    /**
     * Position in searchResults being shown, or -1 when there are no results.
     */
    private int currentSearchIndex = -1;

    /**
     * Chunk id to sentence text. Ids run on across one conversion. The counting pass first writes
     * ids from 0 for each page, and the real pass overwrites them, reading each id right after the
     * call that wrote it.
     */
    private Map<Integer, String> chunkIdToTextMap = new HashMap<>();
    /**
     * Positions of sentences followed by a line break. createTextViewForPage,
     * extractTextForPageRange and each splitTextIntoChunksOnnx call replace the list, and
     * addSilenceToSentence reads it.
     */
    private List<Integer> indicesWithNewLines = new ArrayList<>();
    /**
     * Chunk id to the index of the page string it came from within one splitTextIntoChunksOnnx
     * call.
     */
    private Map<Integer, Integer> chunkIdToPageMap = new HashMap<>();


    /**
     * One search hit: pageIndex -1 marks a hit in the notes view, and occurrenceIndex is the
     * character offset in the lowercased text.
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
        // Serves two actions. Each extra is read only when present, so a broadcast carrying one
        // value leaves the other flags as they were.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("isAIVoice")) {
                isAIVoice = intent.getBooleanExtra("isAIVoice", true);
                Log.d(TAG, "AI voice flag updated via broadcast: " + isAIVoice);
            }
            if (intent.hasExtra("isReinitializingTts")) {
                isReinitializingTts = intent.getBooleanExtra("isReinitializingTts", false);
                Log.d(TAG, "isReinitializingTts flag updated via broadcast: " + isReinitializingTts);
            }
            if (intent.hasExtra("isKokoro")) {
                isKokoro = intent.getBooleanExtra("isKokoro", true);
                Log.d(TAG, "Kokoro model flag updated via broadcast: " + isKokoro);
            }
            // Handle sid in aiVoiceReceiver
            if (intent.hasExtra("sid")) {
                sid = intent.getIntExtra("sid", 0); // Assign to member variable
                Log.d(TAG, "SID updated via broadcast: " + sid);
            }
        }
    };

    private BroadcastReceiver languageFlagReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on its own action, and only when a country code is supplied.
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
            // Also sent by this activity after a note is edited or deleted, so its own in-memory
            // list is reloaded from the database.
            if ("NOTES_UPDATED".equals(intent.getAction())) {
                loadNotes(); // Reload notes
            }
        }
    };


    private final BroadcastReceiver ttsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Broadcast received");
            // Needs both the locale and the voice name; a broadcast missing either is ignored.
            if (intent != null && "com.example.UPDATE_TTS_VOICE".equals(intent.getAction())) {
                String localeString = intent.getStringExtra("locale");
                String voiceName = intent.getStringExtra("voiceName");

                if (localeString != null && voiceName != null) {

                    Log.d(TAG, "Locale: " + localeString + " Voice: " + voiceName);

                    // Tags arrive with underscores, e.g. en_US, and become en-US for
                    // forLanguageTag.
                    Locale locale = Locale.forLanguageTag(localeString.replace('_', '-'));
                    updateTTSVoice(locale, voiceName);
                }
            }
        }
    };

    /**
     * Builds the page view from the intent, restores the last position for text documents, wires
     * every control and the media session, and loads voice flags. The engines are created first
     * but become usable only in onInit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_mode);


        // showTutorial reads the same first-launch flag and adds the overlay only on the first
        // visit.
        SharedPreferences prefs = getSharedPreferences("TutorialPrefs", Context.MODE_PRIVATE);
        boolean isFirstLaunch = prefs.getBoolean("isFirstLaunchReadingMode", true);
        showTutorial(prefs);

        // Initialize DocumentDao
        documentDao = AppDatabase.getDatabase(this).documentDao();

        // Initialize TTS
        initializeTTS();
        // Set before any page exists, so the language dialog's poll passes at once.
        isTextExtractionComplete = true;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        buttonLayout = findViewById(R.id.buttonLayout);
        // Replaces the player created by the field initializer.
        mediaPlayer = new MediaPlayer();

        // Reacts to focus changes on the shared player; this listener is attached to each focus
        // request.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    // Regaining focus resumes a prepared player and restores full volume after
                    // ducking.
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (mediaPlayer != null && !mediaPlayer.isPlaying() && isMediaPlayerPrepared) {
                            mediaPlayer.start();
                        }
                        if (mediaPlayer != null) {
                            mediaPlayer.setVolume(1.0f, 1.0f);
                        }
                        break;
                    // Permanent loss releases the player and leaves the field null; playNextChunk
                    // then sees the null and returns.
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                            isMediaPlayerPrepared = false; // Reset the flag
                        }
                        break;
                    // A short loss only pauses the player; the activity's own pause flags are not
                    // changed.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        break;
                    // Ducking lowers the player to 10 % volume until focus returns.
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

        // Placeholder; the first displayPage replaces it.
        textView = new TextView(this);
        textContainer.addView(textView);

        // False when the extra is absent, so the text file path is used.
        isPdf = getIntent().getBooleanExtra("isPdf", false);
        String documentTextFilePath = getIntent().getStringExtra("documentTextFilePath");

        Intent intent = getIntent();
        if (intent != null) {
            Log.d("ReadingModeActivity", "Intent received in onCreate");
            documentKey = intent.getStringExtra("documentKey");
            currentDocumentUri = Uri.parse(documentKey);
            Log.d("ReadingModeActivity", "Document Key: " + documentKey);
            Log.d("ReadingModeActivity", "Current Document URI: " + currentDocumentUri);

            // Read as 1-based by setInitialPageForPdf, which subtracts one, but passed unchanged
            // to displayEditablePage, which treats it as an index.
            int initialPage = intent.getIntExtra("initialPage", 0);
            Log.d("ReadingModeActivity", "Initial Page: " + initialPage);

            isEditable = intent.getBooleanExtra("isEditable", false);
            Log.d("ReadingModeActivity", "Is Editable: " + isEditable);

            isNotesFile = intent.getBooleanExtra("isNotesFile", false);
            Log.d("ReadingModeActivity", "Is Notes File: " + isNotesFile);

            String command = intent.getStringExtra("command");
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            // Reset the app state if necessary
            if ("resetAppState".equals(command)) {
                // Clears queues and player state from a previous run before the document is
                // loaded.
                resetAppState();
            }

            if (isPdf) {
                Log.d("ReadingModeActivity", "Document is a PDF");
                // PDF text comes already split per page from MainActivity.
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
                // Returns an empty string when the file is missing or cannot be read, which routes
                // to the no-text branches below.
                originalTextContent = readTextFromFile(documentTextFilePath);

                if (originalTextContent != null && !originalTextContent.isEmpty()) {

                    Log.d("ReadingModeActivity", "Formatted Text: " + originalTextContent.substring(0, Math.min(originalTextContent.length(), 10000)) + "...");

                    if (isEditable) {
                        Log.d("ReadingModeActivity", "Splitting text into pages for editable mode");
                        // Notes files stay one page; other text is cut into pages of about 2500
                        // characters.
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
                    // An empty editable document gets one empty page so the editor can open.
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
        // The same receiver is registered again below for the initialization flag action; one
        // unregisterReceiver in onDestroy removes both filters.
        LocalBroadcastManager.getInstance(this).registerReceiver(aiVoiceReceiver, new IntentFilter("com.ttstools.voicepal.SET_AI_VOICE_FLAG"));

        // Register the receiver for note updates
        LocalBroadcastManager.getInstance(this).registerReceiver(notesUpdateReceiver,
                new IntentFilter("NOTES_UPDATED"));

        IntentFilter flagFeedback = new IntentFilter("com.ttstools.voicepal.TTS_INITIALIZATION_FLAG");
        LocalBroadcastManager.getInstance(this).registerReceiver(aiVoiceReceiver, flagFeedback);



        // Speaker id and Kokoro flag come from the same tts_settings preferences the voice screens
        // write.
        sid = getSelectedSid();
        isKokoro = getKokoroFlag();

        // loadNotes fills the list on a background thread, so notes may still be arriving when the
        // first dialog opens.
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

        // Toggling rebuilds the notes view and the reading sentences together, so hidden
        // <original> blocks are neither shown nor read.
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
            // For an editable note the EditText content becomes the only page first, so reading
            // uses the text as typed.
            if (isEditable) {
                Log.d("ReadingModeActivity", "buttonSpeak clicked. Starting save and extract process.");

                Log.d("ReadingModeActivity", "Text saved. Now extracting text from custom note.");
                extractTextFromCustomNote();
                // Reading starts only when focus is granted at once; see
                // requestAudioFocusAndSpeak.
                requestAudioFocusAndSpeak(() -> speakFromCurrentPage());
            } else {
                // If isEditable is false, continue with the original functionality
                requestAudioFocusAndSpeak(() -> speakFromCurrentPage());
            }
        });

        // Pause and skip act on the audio queue and player only; synthesis carries on.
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
        // Turning tracking on brings the view to the page being read and puts the current
        // highlight back there.
        buttonTrackText.setOnClickListener(v -> {
            isTrackTextEnabled = !isTrackTextEnabled;
            if (isTrackTextEnabled) {
                Toast.makeText(getApplicationContext(), "Tracking is ON", Toast.LENGTH_SHORT).show();
                if (currentPage != playbackPage) {
                    displayPage(playbackPage);
                    currentPage = playbackPage;
                    updateToolbarTitle();
                    highlightSentence(highlightSentenceIndex);
                }
                currentPage = playbackPage;
            } else {
                Toast.makeText(getApplicationContext(), "Tracking is OFF", Toast.LENGTH_SHORT).show();
            }
        });

        buttonSearchText.setOnClickListener(v -> {
            showSearchTextPopup(v);
        });

        // Fills the notes input; showNotesDialog replaces this helper with its own.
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

        // currentPage here is 0, or the PDF start index set by setInitialPageForPdf, so
        // currentPageSentences starts as that page's sentences.
        if (pagesText != null && !pagesText.isEmpty()) {
            sentences = extractSentences(pagesText);
            currentPageSentences = extractSentences(Collections.singletonList(pagesText.get(currentPage)));
        }

        if (!isPdf) {
            // Restores lastPlayedPage and currentSentenceIndex saved by pause under this document
            // key.
            loadLastPlayedIndices();
        }

        if (!isPdf) {
            sentences = extractSentences(pagesText);


            if (!isEditable) {
                // Shows the restored page and scrolls to the saved sentence.
                displayPageForSentence();
            }

        }

        float savedTextSize = getTextSizePreference();
        // Applied to the views present now; page views built later read the preference themselves.
        applyTextSizeToAllPages(savedTextSize);

        mediaSession = new MediaSessionCompat(this, "MyAppMediaSession");
        // The actions advertised here are replaced by updatePlaybackState once playback starts or
        // pauses.
        stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE);

        // Starts as paused at position 0 and speed 1.
        mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 1).build());

        // Play and pause both call pauseSpeaking, which toggles between the two states.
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

            // Rewind pauses reading and records a spoken note for the page being read.
            @Override
            public void onRewind() {
                super.onRewind();
                pauseSpeaking();
                recognizeSpeechAndSaveNote();
            }

            // Handles key-down events only and returns true to consume them. Key-up events and
            // other keys fall through to the default handling, which may call the callbacks above.
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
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
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            recognizeSpeechAndSaveNote();
                            return true;

                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });
        // Active so media buttons are routed to the callback.
        mediaSession.setActive(true);

        ImageButton buttonHide = findViewById(R.id.buttonHide);
        ImageButton buttonHide2 = findViewById(R.id.buttonHide2);

        // Initialize the hidden layout buttons
        ImageButton buttonPause2 = findViewById(R.id.buttonPause2);
        ImageButton buttonSkipB2 = findViewById(R.id.buttonSkipB2);
        ImageButton buttonSkipF2 = findViewById(R.id.buttonSkipF2);

        // The compact bar's buttons call the same actions as the full bar.
        buttonPause2.setOnClickListener(v -> pauseSpeaking());
        buttonSkipF2.setOnClickListener(v -> skipForward());
        buttonSkipB2.setOnClickListener(v -> skipBackward());

        // The compact bar carries its own pause and skip buttons and a button that brings the full
        // bar back.
        buttonHide2.setOnClickListener(view -> {
            // Hide the hidden layout and restore the original one
            findViewById(R.id.hidden_button_layout).setVisibility(View.GONE);
            showOriginalButtonLayout();
        });

        buttonHide.setOnClickListener(view -> hideOriginalButtonLayout());

        mainInstance = new Main();
        Log.d("onCreate - ReadingMode", "isAIVoice: " + isAIVoice);
        // The stored AI voice flag wins over any broadcast received so far, and
        // getSavedAiVoiceModel then clears it when no model name is saved.
        isAIVoice = getAiVoiceFlag(); // Re-check and update based on the latest stored value
        getSavedAiVoiceModel();

        // The flag is drawn after 200 ms: the saved country code for the AI voice, otherwise the
        // country of the saved locale.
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

    /**
     * Only logs; nothing is rebuilt when orientation changes reach here.
     */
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
     * Country code saved for the AI voice flag, or null.
     */
    private String getSavedCountryCode() {
        SharedPreferences sharedPref = getSharedPreferences("tts_settings", MODE_PRIVATE);
        return sharedPref.getString("selected_country_code", null); // Default to null if not found
    }

    public boolean isAIVoiceOn() {
        return isAIVoice;
    }

    /**
     * Shows the first-launch overlay and steps through the images on each OK tap. After the last
     * image it stores the flag and removes the overlay.
     */
    private void showTutorial(SharedPreferences sharedPreferences) {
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

        // One-element array so the click lambda can change the index.
        final int[] currentIndex = {0};
        tutorialImageView.setImageResource(tutorialImages[currentIndex[0]]);

        // The OK button pulses between 100 % and 110 % scale every second, reversing endlessly.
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

    /**
     * Both engines bind the same engine package and report to this activity, so onInit runs twice.
     */
    private void initializeTTS() {
        ttsSpeak = new TextToSpeech(this, this, "com.google.android.tts");
        ttsSave = new TextToSpeech(this, this, "com.google.android.tts");
    }

    @Override
    public void onCustomActionModeCallbackCalled() {
        // stopSpeaking clears the sentence highlight by setting the page text again, which drops
        // the selection the menu acts on, so the selection is put back.
        TextView page = (TextView) textContainer.getChildAt(0);
        int selectionStart = page.getSelectionStart();
        int selectionEnd = page.getSelectionEnd();
        stopSpeaking();  // Stop TTS when the callback is called
        // selectionStart is -1 when nothing was selected, and only Spannable text can carry a
        // selection.
        if (selectionStart >= 0 && page.getText() instanceof Spannable) {
            android.text.Selection.setSelection((Spannable) page.getText(), selectionStart, selectionEnd);
        }
    }
    

    /**
     * Shrinks the button bar and toolbar to zero height over 300 ms, then hides them and shows the
     * compact bar.
     */
    private void hideOriginalButtonLayout() {
        final RelativeLayout originalButtonLayout = findViewById(R.id.buttonLayout);
        final View toolbarReadingMode = findViewById(R.id.toolbarReadingMode);

        // Get the current heights of the views
        final int buttonHeight = originalButtonLayout.getHeight();
        final int toolbarHeight = toolbarReadingMode.getHeight();

        // Use default heights if the current height is 0
        final int buttonLayoutDefaultHeight = buttonHeight == 0 ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics()) : buttonHeight; // Default height in dp
        // Unmeasured views fall back to 110 dp and 40 dp; at density 2.0 that is 220 px and 80 px.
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
                // GONE is set only after the animation so the shrinking stays visible.
                originalButtonLayout.setVisibility(View.GONE);
                toolbarReadingMode.setVisibility(View.GONE);
                showHiddenButtonLayout();
            }
        });
        animatorSet.start();
    }

    /**
     * Grows the bar and toolbar from zero to 110 dp and 40 dp, not to heights measured before
     * hiding, and hides the compact bar when done.
     */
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
        String combinedText = notesTextContent;

        if (!showDocumentText) {
            // Remove the original text from the notes content
            combinedText = combinedText.replaceAll("<original>[\\s\\S]*?</original>", "");
            Log.d("ReadingModeActivity", "Original text removed for TTS.");
        }

        List<String> textToRead = new ArrayList<>();
        textToRead.add(combinedText);

        sentences = extractSentences(textToRead);
        currentPageSentences = extractSentences(Collections.singletonList(textToRead.get(0)));

        Log.d("ReadingModeActivity", "TTS sentences updated. Total sentences: " + sentences.size());
    }

    private void displayNotesText(String notesText) {
        Log.d("ReadingModeActivity", "Displaying notes text");
        buttonShowDocumentText = findViewById(R.id.buttonShowDocumentText);
        buttonShowDocumentText.setVisibility(View.VISIBLE);
        notesTextContent = notesText.trim();
        Log.d("ReadingModeActivity", "Combined text content: " + notesTextContent);

        // Prepare TTS text, removing original text if showDocumentText is false
        String ttsText = notesTextContent;
        
        if (!showDocumentText) {
            ttsText = notesTextContent.replaceAll("<original>[\\s\\S]*?</original>", "");
            Log.d("ReadingModeActivity", "Original text removed for TTS.");
        }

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
            contentToDisplay = contentToDisplay.replaceAll("(?m)^[ \\t]*\\n", "\n");
            contentToDisplay = contentToDisplay.replaceAll("(?m)^\\s*$", "");  // Removes empty lines
        }

        // Split the text into lines for processing
        String[] lines = contentToDisplay.split("\n");
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        boolean isInOriginalSection = false;

        for (String line : lines) {
            if (line.contains("<original>")) {
                isInOriginalSection = true;
                line = line.replace("<original>", "").trim();
            }
            if (line.contains("</original>")) {
                isInOriginalSection = false;
                line = line.replace("</original>", "").trim();
            }

            int start = spannableStringBuilder.length();

            spannableStringBuilder.append(line).append("\n");

            int end = spannableStringBuilder.length();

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
        newTextView.setCustomSelectionActionModeCallback(actionModeCallback = new CustomActionModeCallback(newTextView, this, this));
        actionModeCallback.setTTS(ttsSave);

        textContainer.addView(newTextView);
        applyCurrentColorScheme(newTextView);

        scrollView.scrollTo(0, 0);

        Log.d("ReadingModeActivity", "Text view updated and added to container");
    }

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
        if (getAiVoiceFlag()) {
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
        String savedVoiceName = sharedPreferences.getString(savedLocale.toString(), null);
    
        Set<Voice> availableVoices = ttsSpeak.getVoices();
        if (savedVoiceName != null) {
            for (Voice voice : availableVoices) {
                if (voice.getName().equals(savedVoiceName)) {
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


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 104: MP3 directory access request
        if (requestCode == REQUEST_CODE_DIRECTORY_PERMISSION) {
            if (resultCode == RESULT_OK) {
                // Handle MP3 directory selection
                Uri uri = data != null ? data.getData() : null;
                if (uri != null) {
                    getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    saveMp3DirectoryUri(uri);
                    savedDirectoryUri = uri;

                    // Replace directory button with chosen directory path
                    textViewChosenDirectory.setText("Directory set to:   " + savedDirectoryUri.getPath());

                    // Simply set the URI for this session.
                    chosenDirectoryUri = uri;

                    // Show success message
                    Toast.makeText(this, "Directory access granted", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Directory selection was canceled
                Toast.makeText(this, "Please allow directory access to save files.", Toast.LENGTH_SHORT).show();
            }
        }

        // 102: directory picked with the "choose directory" button
        if (requestCode == PICK_DIRECTORY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            chosenDirectoryUri = data.getData();
            if (chosenDirectoryUri != null) {
                getContentResolver().takePersistableUriPermission(chosenDirectoryUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Update session-only directory
                sessionMp3DirectoryUri = chosenDirectoryUri;
                // Replace directory button with chosen directory path
                textViewChosenDirectory.setText(chosenDirectoryUri.getPath());

            }
        }
    }

    private void saveMp3DirectoryUri(Uri uri) {
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mp3_directory", uri.toString());
        editor.apply();
    }

    private Uri getSavedMp3DirectoryUri() {
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        String uriString = prefs.getString("mp3_directory", null);
        return uriString != null ? Uri.parse(uriString) : null;
    }

    private boolean hasDirectoryPermission(Uri uri) {
        for (UriPermission perm : getContentResolver().getPersistedUriPermissions()) {
            if (perm.getUri().equals(uri) && perm.isReadPermission() && perm.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    private void checkAndRequestDirectoryAccess(Runnable onPermissionGranted) {
        if (chosenDirectoryUri == null) {
            chosenDirectoryUri = getSavedMp3DirectoryUri();
        }

        if (chosenDirectoryUri != null && "content".equals(chosenDirectoryUri.getScheme()) && hasDirectoryPermission(chosenDirectoryUri)) {
            onPermissionGranted.run();
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_DIRECTORY_PERMISSION);
        }
    }

    private void showSaveAudioDialog() {
        saveAudioDialog = new Dialog(this);
        saveAudioDialog.setContentView(R.layout.dialog_save_audio);
        saveAudioDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(saveAudioDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.55f;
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



        // Check if the web browser is open
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        boolean isWebBrowserOpen = fragment instanceof WebBrowserFragment && fragment.isVisible();

        // ========================= RADIO BUTTONS AND EDIT TEXT BLOCK =======================================
        // Set tint for radio buttons
        ColorStateList radioButtonColor = ContextCompat.getColorStateList(this, R.color.radio_button_selector);
        radioEntireDocument.setButtonTintList(radioButtonColor);
        radioPages.setButtonTintList(radioButtonColor);
        radioWebPage.setButtonTintList(radioButtonColor);

        // Disable "Entire Document" and "Pages" if web browser is open
        if (isWebBrowserOpen) {
            radioEntireDocument.setEnabled(false);
            radioPages.setEnabled(false);
            editTextStartPage.setEnabled(false);
            editTextEndPage.setEnabled(false);
            radioEntireDocument.setTextColor(getResources().getColor(R.color.disabled_text_color));
            radioPages.setTextColor(getResources().getColor(R.color.disabled_text_color));
            editTextStartPage.setTextColor(getResources().getColor(R.color.disabled_text_color));
            editTextEndPage.setTextColor(getResources().getColor(R.color.disabled_text_color));

            radioWebPage.setChecked(true); // Automatically check "Web Page"
        } else {
            radioWebPage.setEnabled(false);
            radioWebPage.setTextColor(getResources().getColor(R.color.disabled_text_color)); // Disable "Web Page" if PDF is open
            radioEntireDocument.setChecked(true); // Automatically check "Entire Document"
        }


        // ============= CHOOSE DIRECTORY BUTTON BLOCK  =============

        Uri directoryToUse = sessionMp3DirectoryUri != null ? sessionMp3DirectoryUri : getSavedMp3DirectoryUri();
        if (directoryToUse != null) {
            textViewChosenDirectory.setText("Directory set to:   " + directoryToUse.getPath());
        } else {
            textViewChosenDirectory.setText("No directory selected");
        }


        // ========================= AUTOMATIC LOGIC TO DISABLE TEXT BOX =======================================

        radioEntireDocument.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Disable the EditTexts when "Entire Document" is selected
                editTextStartPage.setEnabled(false);
                editTextEndPage.setEnabled(false);
                editTextStartPage.setTextColor(getResources().getColor(R.color.disabled_text_color));
                editTextEndPage.setTextColor(getResources().getColor(R.color.disabled_text_color));

            }
        });

        radioPages.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && !isWebBrowserOpen) {
                // Enable the EditTexts when "Pages" is selected
                editTextStartPage.setEnabled(true);
                editTextEndPage.setEnabled(true);
                editTextStartPage.setTextColor(getResources().getColor(R.color.text_dark_gray));
                editTextEndPage.setTextColor(getResources().getColor(R.color.text_dark_gray));
            }
        });


        buttonChooseDirectory.setOnClickListener(v -> {
            // Pick a directory for this session
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, PICK_DIRECTORY_REQUEST_CODE);
        });

        chosenDirectoryUri = directoryToUse; // Use either session or saved directory

        // ============= START CONVERSION BUTTON BLOCK  =============
        buttonStartConversion.setOnClickListener(v -> {
            checkAndRequestDirectoryAccess(() -> {
                Log.d("ReadingModeActivity", "Start Conversion button was clicked");

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextEndPage.getWindowToken(), 0);

                // Don't start the timer if it's already running
                if (isSynthesisTimerRunning) {
                    return;
                }
                // Start the timer and run it in a separate thread
                isSynthesisTimerRunning = true;  // Set the flag to true
                LinearLayout placeholderContainer = saveAudioDialog.findViewById(R.id.placeholderContainer);
                placeholderContainer.removeAllViews(); // Clear views from a previous run

                TextView aiMessageText = new TextView(this);
                if (isAIVoice) {
                    aiMessageText.setText("AI Voice is selected, conversion might take a while...");
                    aiMessageText.setTextSize(15);
                    aiMessageText.setTextColor(getResources().getColor(R.color.text_dark_gray));
                    aiMessageText.setPadding(0, 16, 16, 8); // Add padding for spacing
                    placeholderContainer.addView(aiMessageText);
                }
                SynthesisTimer timer = SynthesisTimer.getInstance();

                // Create TextView to show estimated time
                TextView timerText = new TextView(this);
                timerText.setText("Estimated time left: Calculating...");
                timerText.setTextSize(17);
                timerText.setTextColor(getResources().getColor(R.color.text_green));
                timerText.setPadding(0, 8, 16, 16); // Add padding for spacing
                placeholderContainer.addView(timerText);
                // Create TextView
                TextView timerAdInformation = new TextView(this);
                timerAdInformation.setText("We will show ads while conversion is in progress.");
                timerAdInformation.setTextSize(20);
                timerAdInformation.setTextColor(getResources().getColor(R.color.text_cream));
                timerAdInformation.setPadding(0, 8, 16, 16); // Add padding for spacing
                // Add TextView to the container
                placeholderContainer.addView(timerAdInformation);
                checkEstimatedTimeAndShowAd();

                // Thread to update the timer every second
                new Thread(() -> {
                    while (isSynthesisTimerRunning) {
                        try {
                            // Get the estimated time from the timer
                            String timeLeft = timer.getEstimatedTime();
                            int processedChunks = timer.getProcessedChunks();
                            int totalChunks = timer.getTotalChunks();

                            // Call runOnUiThread to update the UI
                            runOnUiThread(() -> timerText.setText("Estimated time left: " + timeLeft));

                            // Exit when synthesis completes
                            if (processedChunks >= totalChunks && totalChunks > 0) {
                                Log.d("ReadingModeActivity", "Synthesis complete. Stopping thread.");
                                break;  // Exit the loop when synthesis finishes
                            }
                            if (totalChunks == -1) {
                                Log.d("ReadingModeActivity", "Synthesis was stopped");
                                break;  // Exit the loop when synthesis is stopped
                            }
                            // Pause between iterations
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.e("ReadingModeActivity", "Thread interrupted", e);
                            break;
                        } catch (Exception e) {
                            Log.e("ReadingModeActivity", "Unexpected error in thread", e);
                            break;
                        }
                    }
                    Log.d("ReadingModeActivity", "Synthesis thread exited.");  // Track thread end
                    isSynthesisTimerRunning = false;  // Reset flag when thread stops
                }).start();

                if (radioEntireDocument.isChecked()) {
                    // Trigger conversion for the entire document
                    startConversion(isPdf, true, 0, 0); // Entire document
                } else if (radioPages.isChecked()) {
                    String startPageStr = editTextStartPage.getText().toString();
                    String endPageStr = editTextEndPage.getText().toString();
                    if (!startPageStr.isEmpty() && !endPageStr.isEmpty()) {
                        int startPage = Integer.parseInt(startPageStr);
                        int endPage = Integer.parseInt(endPageStr);
                        startConversion(isPdf, false, startPage, endPage); // Page range
                    } else {
                        Toast.makeText(this, "Please enter valid page numbers", Toast.LENGTH_SHORT).show();
                        stopSynthesisTimer();
                    }
                } else if (radioWebPage.isChecked()) {
                    // Logic for Web Page
                    if (isWebBrowserOpen) {
                        // Trigger text extraction from the web page
                        progressBar.setVisibility(View.VISIBLE); // Show loader
                        ((WebBrowserFragment) fragment).extractTextFromWebsite(); // Call the extraction method
                    } else {
                        Toast.makeText(this, "Web browser is not open", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });




        saveAudioDialog.show();
        // Dismiss the menu dialog when showing the Save Audio dialog
        menuDialog.dismiss();
    }



    public void showEndOfConversionDialog(String audioFilePath) {

        Dialog endOfConversionDialog = new Dialog(this);
        endOfConversionDialog.setContentView(R.layout.dialog_end_of_conversion);

        // Set dialog dimensions
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(endOfConversionDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.5f;  // Adjust dim amount (0.0 to 1.0)
        endOfConversionDialog.getWindow().setAttributes(layoutParams);

        endOfConversionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Get views inside the dialog
        TextView messageText = endOfConversionDialog.findViewById(R.id.messageText);
        TextView filePathText = endOfConversionDialog.findViewById(R.id.filePathText);
        Button okButton = endOfConversionDialog.findViewById(R.id.okButton);

        // Set the dynamic content
        messageText.setText("Conversion completed successfully\n" + "MP3 audio file saved to:");
        filePathText.setText(audioFilePath);
        filePathText.setTextColor(getResources().getColor(R.color.text_dark_gray));

        // OK button click listener
        okButton.setOnClickListener(v -> endOfConversionDialog.dismiss());

        endOfConversionDialog.show(); // Show the dialog
    }

    // ==================== Stop Synthesis Timer ====================
    private void stopSynthesisTimer() {
        Log.d("ReadingModeActivity", "Stopping synthesis thread.");
        isSynthesisTimerRunning = false;  // Set the flag to false to stop the thread
    }

    private void checkEstimatedTimeAndShowAd() {
        // Show an ad after 5 seconds regardless of the estimated time
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            showInterstitialAd();
        }, 5000);
    }


    private void showInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        String adUnitId = testAd
                ? "ca-app-pub-3940256099942544/1033173712"  // Test ad ID
                : "ca-app-pub-0000000000000000/0000000000"; // Production ad ID

        InterstitialAd.load(this, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d("ReadingModeActivity", "Ad dismissed. Preparing to start timer...");

                        // Use a thread to handle the timer
                        new Thread(() -> {
                            try {
                                long delayTime = (interstitialAdCount == 0) ? 10000 : 20000; // 10s for first ad, 20s for subsequent
                                interstitialAdCount++; // Increment the ad counter

                                Log.d("ReadingModeActivity", "Starting timer with delay: " + delayTime + " ms");
                                Thread.sleep(delayTime); // Use the delay time for the timer

                                // Fetch updated estimated time
                                SynthesisTimer timer = SynthesisTimer.getInstance();
                                String timeLeft = timer.getEstimatedTime();
                                Log.d("ReadingModeActivity", "Estimated time left: " + timeLeft);

                                // Convert the estimated time string to seconds
                                int timeInSeconds = parseEstimatedTimeToSeconds(timeLeft);

                                if (timeInSeconds > 20) {
                                    Log.d("ReadingModeActivity", "Time left > 20 seconds. Showing another ad.");
                                    runOnUiThread(() -> showInterstitialAd()); // Show another ad
                                } else {
                                    Log.d("ReadingModeActivity", "Time left <= 20 seconds. No more ads needed.");
                                }
                            } catch (InterruptedException e) {
                                Log.e("ReadingModeActivity", "Ad thread interrupted", e);
                            }
                        }).start();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.e("ReadingModeActivity", "Ad failed to show: " + adError.getMessage());
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("ReadingModeActivity", "Ad is being shown.");
                    }
                });

                interstitialAd.show(ReadingModeActivity.this);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.e("ReadingModeActivity", "Failed to load interstitial ad: " + loadAdError.getMessage());
            }
        });
    }

    // Helper method to convert time string to seconds
    private int parseEstimatedTimeToSeconds(String timeLeft) {
        try {
            return Integer.parseInt(timeLeft.replaceAll("[^0-9]", "")); // Extract numeric value
        } catch (NumberFormatException e) {
            Log.e("ReadingModeActivity", "Error parsing estimated time: " + timeLeft, e);
            return 0; // Default to 0 seconds if parsing fails
        }
    }


    // ========================  START THE CONVERSION  ===========================================
    private void startConversion(boolean isPdf, boolean isEntireDocument, int startPage, int endPage) {
        // Show progress immediately when the start conversion button is pressed
        runOnUiThread(() -> {
            progressContainer.setVisibility(View.VISIBLE);  // Ensure the container is visible
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);  // Ensure the text is visible
        });

        // Start conversion in a separate thread to keep UI responsive
        new Thread(() -> {
            try {
                if (isEntireDocument) {
                    extractTextForEntireDocument(isPdf);  // Whole document
                } else {
                    extractTextForPageRange(isPdf, startPage, endPage);  // Page range
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // Hide progress UI and show a failure message
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);

                    Toast.makeText(this, "Conversion failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    resetAppState();

                    SynthesisTimer timer = SynthesisTimer.getInstance();
                    timer.stopAndReset();  // Stop and reset the timer

                    stopSynthesisTimer();
                });
                Log.e("ReadingModeActivity", "Error during conversion", e);
            }
        }).start();
    }  // Default to first speaker

    private void extractTextForEntireDocument(boolean isPdf) {
        List<String> wavFiles = new ArrayList<>();
        List<String> audioFilesWithSilence = new ArrayList<>();
        StringBuilder pendingText = new StringBuilder(); // Buffer for incomplete sentences
        SynthesisTimer synthesisTimer = SynthesisTimer.getInstance();
        AtomicInteger chunkProcessingIndex = new AtomicInteger(); // Shared chunk index
        // No page range in the file name of a whole-document conversion.
        startPageForFileName = "";
        endPageForFileName = "";

        executorService.execute(() -> {
            try {
                List<String> sourcePages = isPdf ? MainActivity.getPdfTextList() : pagesText;
                int totalChunks = 0;
                int totalPages = sourcePages.size();

                for (int currentPage=0; currentPage < totalPages; currentPage++) {
                    String pageText = sourcePages.get(currentPage).trim();

                    List<String> chunks = new ArrayList<>();
                    chunks.add(pageText);

                    totalChunks += splitTextIntoChunksOnnx(chunks, 0);

                }

                int adjustedTotalChunks = totalChunks - 2;
                if (isPdf) {
                    synthesisTimer.setTotalChunks(adjustedTotalChunks);
                }
                else {
                    synthesisTimer.setTotalChunks(totalChunks);
                }
                Log.i("ReadingModeActivity", "Total chunks set to: " + adjustedTotalChunks);

                int processedChunks = 0; // Keep track of the number of processed chunks

                for (int currentPage = 0; currentPage < totalPages; currentPage++) {
                    String pageText = sourcePages.get(currentPage).trim();

                    pendingText.append(pageText).append(" "); // Add page text to buffer
                    String completeSentences = pendingText.toString();

                    int lastSentenceEndIndex = getLastSentenceEnd(completeSentences);

                    String validSentences = completeSentences.substring(0, lastSentenceEndIndex).trim();
                    pendingText.delete(0, lastSentenceEndIndex);

                    if (!validSentences.isEmpty() && validSentences.length() >= 10) {
                        List<String> chunks = new ArrayList<>();
                        chunks.add(validSentences);

                        int startChunkIndex = chunkProcessingIndex.get();
                        int currentChunkIndex = splitTextIntoChunksOnnx(chunks, startChunkIndex);

                        for (int chunkId = startChunkIndex; chunkId < currentChunkIndex; chunkId++) {
                            String chunkText = chunkIdToTextMap.get(chunkId);
                            chunkText = chunkText.trim();
                            if (!chunkText.isEmpty() && chunkText.length() >= 10) {
                                // Generate WAV file for the chunk
                                long startTime = System.currentTimeMillis();
                                String tempFilePath = isAIVoice
                                        ? saveTextToTempAudioFileOnnx(getApplicationContext(), chunkText, currentPage + 1)
                                        : saveTextToTempAudioFile(chunkText, currentPage + 1);
                                long endTime = System.currentTimeMillis();

                                // Record execution time
                                synthesisTimer.recordChunkTime(endTime - startTime);

                                if (tempFilePath != null) {
                                    File tempFile = new File(tempFilePath);
                                    if (tempFile.exists() && tempFile.length() > 0) {
                                        Log.i("ReadingModeActivity", "Temporary WAV file created: " + tempFilePath + " (Size: " + tempFile.length() + " bytes)");
                                        wavFiles.add(tempFilePath);

                                        // Add silence to the WAV file
                                        String audioFileWithSilence = addSilenceToSentence(tempFilePath, chunkId, chunkText.length());
                                        if (audioFileWithSilence != null) {
                                            File audioFileWithSilenceFile = new File(audioFileWithSilence);
                                            if (audioFileWithSilenceFile.exists() && audioFileWithSilenceFile.length() > 0) {
                                                Log.i("ReadingModeActivity", "Silence added to audio: " + audioFileWithSilence + " (Size: " + audioFileWithSilenceFile.length() + " bytes)");
                                                audioFilesWithSilence.add(audioFileWithSilence);
                                            } else {
                                                Log.e("ReadingModeActivity", "Failed to add silence to audio for chunk " + (chunkId + 1));
                                                audioFilesWithSilence.add(tempFilePath); // Fallback to original file
                                            }
                                        } else {
                                            Log.e("ReadingModeActivity", "Silence file path is null for chunk " + (chunkId + 1));
                                            audioFilesWithSilence.add(tempFilePath); // Fallback to original file
                                        }
                                    } else {
                                        Log.e("ReadingModeActivity", "Failed to create valid temporary WAV file for chunk of page " + (currentPage + 1));
                                    }
                                }

                                // Update progress bar after processing each chunk
                                processedChunks++;
                                int progress = (int) ((processedChunks / (float) totalChunks) * 100);
                                updateProgress(progress);
                            } else {
                                Log.i("ReadingModeActivity", "Skipped empty or very short chunk for page " + (currentPage + 1) + ", chunk " + (chunkId + 1));
                            }
                        }

                        // Update the shared chunk index after processing
                        chunkProcessingIndex.set(currentChunkIndex);
                    } else {
                        Log.i("ReadingModeActivity", "Skipped empty or very short text on page " + (currentPage + 1));
                    }
                }
                // Process any leftover text (remainder in the buffer)
                if (pendingText.length() > 0) {
                    String finalChunk = pendingText.toString().trim();
                    if (!finalChunk.isEmpty() && finalChunk.length() >= 10) {
                        long startTime = System.currentTimeMillis();

                        String tempFilePath = isAIVoice
                                ? saveTextToTempAudioFileOnnx(getApplicationContext(), finalChunk, totalPages + 1)
                                : saveTextToTempAudioFile(finalChunk, totalPages + 1);

                        long endTime = System.currentTimeMillis();

                        // Record execution time
                        synthesisTimer.recordChunkTime(endTime - startTime);

                        if (tempFilePath != null) {
                            File tempFile = new File(tempFilePath);
                            if (tempFile.exists() && tempFile.length() > 0) {
                                Log.i("ReadingModeActivity", "Temporary WAV file created for remaining text: " + tempFilePath + " (Size: " + tempFile.length() + " bytes)");
                                wavFiles.add(tempFilePath);
                            } else {
                                Log.e("ReadingModeActivity", "Failed to create valid temporary WAV file for remaining text");
                            }
                        }
                    }
                }

                // Merge WAV files and clean up
                mergeAudioFiles(wavFiles, processedChunks, totalChunks);

            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    Toast.makeText(ReadingModeActivity.this, "Conversion failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();

                    resetAppState();
                });
                Log.e("ReadingModeActivity", "Error during text extraction for entire document", e);
            }
        });
    }

    private void extractTextForPageRange(boolean isPdf, int startPage, int endPage) {
        List<String> wavFiles = new ArrayList<>();
        List<String> audioFilesWithSilence = new ArrayList<>();
        StringBuilder pendingText = new StringBuilder(); // Buffer for incomplete sentences
        SynthesisTimer synthesisTimer = SynthesisTimer.getInstance();
        AtomicInteger chunkProcessingIndex = new AtomicInteger(); // Shared chunk index

        startPageForFileName = "_" + startPage;
        endPageForFileName = "-" + endPage;

        executorService.execute(() -> {
            try {
                List<String> sourcePages = isPdf ? MainActivity.getPdfTextList() : pagesText;

                Log.i("ReadingModeActivity", "extract text for page range - isPdf: " + isPdf);

                // Dry run to calculate total chunks for all pages
                int totalChunks = 0;
                for (int currentPage = startPage-1; currentPage < endPage; currentPage++) {
                    String pageText = sourcePages.get(currentPage).trim();

                    List<String> chunks = new ArrayList<>();
                    chunks.add(pageText);

                    indicesWithNewLines = extractNewLineIndicesFromPage(pageText);

                    totalChunks += splitTextIntoChunksOnnx(chunks, 0);
                }

                int adjustedTotalChunks = totalChunks - 2;

                if (isPdf) {
                    synthesisTimer.setTotalChunks(adjustedTotalChunks);
                }
                else {
                    synthesisTimer.setTotalChunks(totalChunks);
                }
                Log.i("ReadingModeActivity", "Total chunks set to: " + adjustedTotalChunks);

                int processedChunks = 0; // Keep track of the number of processed chunks

                for (int currentPage = startPage - 1; currentPage < endPage; currentPage++) {
                    String pageText = sourcePages.get(currentPage).trim();

                    pendingText.append(pageText).append(" "); // Add page text to buffer
                    String completeSentences = pendingText.toString();

                    int lastSentenceEndIndex = getLastSentenceEnd(completeSentences);

                    String validSentences = completeSentences.substring(0, lastSentenceEndIndex).trim();
                    pendingText.delete(0, lastSentenceEndIndex);

                    if (!validSentences.isEmpty() && validSentences.length() >= 10) {
                        List<String> chunks = new ArrayList<>();
                        chunks.add(validSentences);

                        int startChunkIndex = chunkProcessingIndex.get();
                        int currentChunkIndex = splitTextIntoChunksOnnx(chunks, startChunkIndex);

                        for (int chunkId = startChunkIndex; chunkId < currentChunkIndex; chunkId++) {
                            String chunkText = chunkIdToTextMap.get(chunkId);
                            chunkText = chunkText.trim();
                            if (!chunkText.isEmpty() && chunkText.length() >= 10) {
                                // Generate WAV file for the chunk
                                long startTime = System.currentTimeMillis();
                                String tempFilePath = isAIVoice
                                        ? saveTextToTempAudioFileOnnx(getApplicationContext(), chunkText, currentPage + 1)
                                        : saveTextToTempAudioFile(chunkText, currentPage + 1);
                                long endTime = System.currentTimeMillis();

                                // Record execution time
                                synthesisTimer.recordChunkTime(endTime - startTime);

                                if (tempFilePath != null) {
                                    File tempFile = new File(tempFilePath);
                                    if (tempFile.exists() && tempFile.length() > 0) {
                                        Log.i("ReadingModeActivity", "Temporary WAV file created: " + tempFilePath + " (Size: " + tempFile.length() + " bytes)");
                                        wavFiles.add(tempFilePath);

                                        // Add silence to the WAV file
                                        String audioFileWithSilence = addSilenceToSentence(tempFilePath, chunkId, chunkText.length());
                                        if (audioFileWithSilence != null) {
                                            File audioFileWithSilenceFile = new File(audioFileWithSilence);
                                            if (audioFileWithSilenceFile.exists() && audioFileWithSilenceFile.length() > 0) {
                                                Log.i("ReadingModeActivity", "Silence added to audio: " + audioFileWithSilence + " (Size: " + audioFileWithSilenceFile.length() + " bytes)");
                                                audioFilesWithSilence.add(audioFileWithSilence);
                                            } else {
                                                Log.e("ReadingModeActivity", "Failed to add silence to audio for chunk " + (chunkId + 1));
                                                audioFilesWithSilence.add(tempFilePath); // Fallback to original file
                                            }
                                        } else {
                                            Log.e("ReadingModeActivity", "Silence file path is null for chunk " + (chunkId + 1));
                                            audioFilesWithSilence.add(tempFilePath); // Fallback to original file
                                        }
                                    } else {
                                        Log.e("ReadingModeActivity", "Failed to create valid temporary WAV file for chunk of page " + (currentPage + 1));
                                    }
                                }

                                // Update progress bar after processing each chunk
                                processedChunks++;
                                int progress = (int) ((processedChunks / (float) totalChunks) * 100);
                                updateProgress(progress);
                            } else {
                                Log.i("ReadingModeActivity", "Skipped empty or very short chunk for page " + (currentPage + 1) + ", chunk " + (chunkId + 1));
                            }
                        }

                        // Update the shared chunk index after processing
                        chunkProcessingIndex.set(currentChunkIndex);
                    } else {
                        Log.i("ReadingModeActivity", "Skipped empty or very short text on page " + (currentPage + 1));
                    }
                }


                // Process any leftover text (remainder in the buffer)
                if (pendingText.length() > 0) {
                    String finalChunk = pendingText.toString().trim();
                    if (!finalChunk.isEmpty() && finalChunk.length() >= 10) {
                        long startTime = System.currentTimeMillis();

                        String tempFilePath = isAIVoice
                                ? saveTextToTempAudioFileOnnx(getApplicationContext(), finalChunk, endPage + 1)
                                : saveTextToTempAudioFile(finalChunk, endPage + 1);

                        long endTime = System.currentTimeMillis();

                        // Record execution time
                        synthesisTimer.recordChunkTime(endTime - startTime);

                        if (tempFilePath != null) {
                            File tempFile = new File(tempFilePath);
                            if (tempFile.exists() && tempFile.length() > 0) {
                                Log.i("ReadingModeActivity", "Temporary WAV file created for remaining text: " + tempFilePath + " (Size: " + tempFile.length() + " bytes)");
                                wavFiles.add(tempFilePath);
                            } else {
                                Log.e("ReadingModeActivity", "Failed to create valid temporary WAV file for remaining text");
                            }
                        }
                    }
                }

                // Merge WAV files and clean up
                mergeAudioFiles(wavFiles, processedChunks, totalChunks);

            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    Toast.makeText(ReadingModeActivity.this, "Conversion failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();

                    resetAppState();
                });
                Log.e("ReadingModeActivity", "Error during text extraction for page range", e);
            }
        });
    }

    private void updateProgress(int progress) {
        runOnUiThread(() -> {
            ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progress);
            animation.setDuration(500); // Set animation duration
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();

            progressText.setText(progress + "%");
        });
    }

    private String saveTextToTempAudioFileOnnx(Context context, String text, int pageNumber) {
        if (text == null || text.trim().isEmpty()) {
            Log.d("ReadingModeActivity", "Text for page " + pageNumber + " is empty. Skipping TTS synthesis.");
            return null;
        }
        String cleanedText = text;
        if (isKokoro) {
            cleanedText = removeDoubleQuotes(text);  // Remove double quotes if the model is Kokoro
        }
        // Executor that runs the synthesis job; keep at least one thread
        int numThreads = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
        ExecutorService executorService = Executors.newFixedThreadPool(numThreads);

        // Synchronization primitives
        CountDownLatch latch = new CountDownLatch(1); // To wait for synthesis completion
        AtomicBoolean synthesisCompleted = new AtomicBoolean(false);
        String[] outputFilePath = new String[1];

        try {
            // Submit the TTS job to the executor
            String finalCleanedText = cleanedText;
            executorService.execute(() -> {
                try {
                    // Create a temporary file
                    File tempFile = File.createTempFile("page_" + pageNumber + "_", ".wav", context.getCacheDir());
                    String filePath = tempFile.getAbsolutePath();
                    Log.d("ReadingModeActivity", "Created temp file: " + filePath);

                    // Set up the synthesis listener
                    Main.SynthesisListener synthesisListener = new Main.SynthesisListener() {
                        @Override
                        public void onSynthesisComplete(boolean isSuccess, String tempfilePath) {
                            if (isSuccess) {
                                Log.d("ReadingModeActivity", "TTS synthesis completed successfully for page " + pageNumber);
                                synthesisCompleted.set(true);
                                outputFilePath[0] = filePath; // Use the main file path
                            } else {
                                Log.e("ReadingModeActivity", "TTS synthesis failed for page " + pageNumber);
                            }
                            latch.countDown(); // Signal the synthesis is done
                        }
                    };

                    // Synthesize text to the WAV file
                    Log.d("ReadingModeActivity", "Starting ONNX synthesis for text of length: " + finalCleanedText.length());

                    mainInstance.synthesizeToWav(context, finalCleanedText, filePath, getSavedPlaybackSpeed(), sid, synthesisListener);

                } catch (Exception e) {
                    Log.e("ReadingModeActivity", "Error during synthesis for page " + pageNumber, e);
                    latch.countDown(); // Ensure the latch is decremented to avoid hanging
                }
            });

            // Wait for the TTS synthesis to complete (up to 30 seconds)
            if (!latch.await(30, TimeUnit.SECONDS)) {
                Log.e("ReadingModeActivity", "Synthesis timed out for page " + pageNumber);
                return null;
            }
        } catch (InterruptedException e) {
            Log.e("ReadingModeActivity", "Error waiting for synthesis to complete for page " + pageNumber, e);
            return null;
        } finally {
            // Shutdown the executor and wait for it to terminate
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                    Log.w("ReadingModeActivity", "Executor did not terminate in time and was forcibly shut down.");
                }
            } catch (InterruptedException e) {
                Log.e("ReadingModeActivity", "Interrupted while shutting down executor.", e);
                executorService.shutdownNow();
            }
        }

        // Return the audio file path if synthesis was successful
        if (synthesisCompleted.get() && outputFilePath[0] != null) {
            File outputFile = new File(outputFilePath[0]);
            if (outputFile.length() > 44) {
                Log.d("ReadingModeActivity", "Synthesis completed successfully, returning file path");
                return outputFilePath[0];
            } else {
                Log.e("ReadingModeActivity", "TTS synthesis produced an empty WAV file for page " + pageNumber);
            }
        } else {
            Log.e("ReadingModeActivity", "Failed to generate audio file for page " + pageNumber);
        }

        return null;
    }
    private String saveTextToTempAudioFile(String text, int pageNumber) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }

        // Reinitialize TTS engines if required
        if (ttsSave == null) {
            Log.w("ReadingModeActivity", "ttsSave is null. Reinitializing TTS.");
            reinitializeTTS();
        }

        try {
            // Create a temporary WAV file
            File tempFile = File.createTempFile("page_" + pageNumber + "_", ".wav", getCacheDir());
            String filePath = tempFile.getAbsolutePath();

            // Use CountDownLatch to wait for the synthesis to complete
            CountDownLatch latch = new CountDownLatch(1);

            // Create an utterance progress listener to handle TTS events
            UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    // TTS started, no action needed here
                }

                @Override
                public void onDone(String utteranceId) {
                    latch.countDown();  // Signal that TTS has completed
                }

                @Override
                @Deprecated
                public void onError(String utteranceId) {
                    Log.e("ReadingModeActivity", "Error in TTS for page " + pageNumber);
                    latch.countDown();  // Signal that there was an error
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    Log.e("ReadingModeActivity", "Error in TTS for page " + pageNumber + " with error code: " + errorCode);
                    latch.countDown();  // Signal that there was an error
                }
            };

            // Attach the listener and apply the saved speech rate
            if (ttsSave != null) {
                ttsSave.setOnUtteranceProgressListener(utteranceProgressListener);
                ttsSave.setSpeechRate(getSavedPlaybackSpeed());
            }

            // Introduce a small delay to ensure TTS engine is ready
            Thread.sleep(100);  // 100ms delay to stabilize the engine

            // Prepare parameters for synthesizing text to a file
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceId");

            // Use ExecutorService to handle the TTS synthesis in a controlled manner
            executorService.execute(() -> {
                TextToSpeech engine = ttsSave;
                if (engine != null) {
                    engine.synthesizeToFile(text, params, tempFile, "utteranceId");
                }
            });

            // Wait for TTS to finish (with timeout for safety); a timed-out file may be partly written
            if (!latch.await(30, TimeUnit.SECONDS)) {  // Max wait time is 30 seconds
                Log.e("ReadingModeActivity", "TTS synthesis timed out for page " + pageNumber);
                return null;
            }

            // Check if the audio file was created and contains valid data
            File audioFile = new File(filePath);
            if (audioFile.length() <= 44) {  // Check if the file size is sufficient (44 bytes is minimum for WAV header)
                Log.e("ReadingModeActivity", "TTS synthesis produced an empty WAV file for page " + pageNumber);
                return null;
            }

            return filePath;

        } catch (IOException | InterruptedException e) {
            Log.e("ReadingModeActivity", "Error creating temporary file for page " + pageNumber, e);
            return null;
        }
    }

    public void reinitializeTTS() {
        if (ttsSpeak != null) {
            ttsSpeak.shutdown();
        }
        if (ttsSave != null) {
            ttsSave.shutdown();
        }

        ttsSpeak = new TextToSpeech(this, this, "com.google.android.tts");
        ttsSave = new TextToSpeech(this, this, "com.google.android.tts");

        if (ttsSpeak != null) {
            ttsSpeak.setSpeechRate(getSavedPlaybackSpeed());
        }
        if (ttsSave != null) {
            ttsSave.setSpeechRate(getSavedPlaybackSpeed());
        }
        Log.i("ReadingModeActivity", "TTS engines reinitialized.");
    }

    private void mergeAudioFiles(List<String> tempAudioFiles, int initialStep, int totalSteps) {
        AtomicInteger atomicProgress = new AtomicInteger(initialStep); // Track progress
        executorService.execute(() -> {
            SynthesisTimer timer = SynthesisTimer.getInstance();
            // Check if chosenDirectoryUri is null or does not have permission
            if (chosenDirectoryUri == null || ("content".equals(chosenDirectoryUri.getScheme()) && !hasDirectoryPermission(chosenDirectoryUri))) {
                Log.i("ReadingModeActivity", "Chosen directory URI is null or missing permission. Attempting to set default directory.");
                if (!setDefaultDirectory()) {
                    runOnUiThread(() -> {
                        hideProgressBar();
                        Toast.makeText(this, "Failed to set default directory", Toast.LENGTH_SHORT).show();
                        resetAppState();
                        stopSynthesisTimer();
                        timer.stopAndReset();

                    });
                    return;
                }
            }
            // Resolve the directory
            DocumentFile pickedDir = null;
            if ("content".equals(chosenDirectoryUri.getScheme())) {
                pickedDir = DocumentFile.fromTreeUri(this, chosenDirectoryUri);
            } else if ("file".equals(chosenDirectoryUri.getScheme())) {
                pickedDir = DocumentFile.fromFile(new File(chosenDirectoryUri.getPath()));
            } else {
                Log.e("ReadingModeActivity", "Unsupported URI scheme: " + chosenDirectoryUri.getScheme());
                runOnUiThread(() -> {
                    hideProgressBar();
                    resetAppState();
                    timer.stopAndReset();
                    stopSynthesisTimer();
                });
                return;
            }

            if (pickedDir == null || !pickedDir.isDirectory()) {
                Log.e("ReadingModeActivity", "Invalid directory. pickedDir is null or not a directory. Attempting to use default directory.");
                if (!setDefaultDirectory()) {
                    runOnUiThread(() -> {
                        hideProgressBar();
                        Toast.makeText(this, "Failed to set default directory after invalid directory", Toast.LENGTH_SHORT).show();
                        resetAppState();
                        timer.stopAndReset();
                        stopSynthesisTimer();
                    });
                    return;
                }
                // Try resolving the directory again
                if ("content".equals(chosenDirectoryUri.getScheme())) {
                    pickedDir = DocumentFile.fromTreeUri(this, chosenDirectoryUri);
                } else if ("file".equals(chosenDirectoryUri.getScheme())) {
                    pickedDir = DocumentFile.fromFile(new File(chosenDirectoryUri.getPath()));
                }
                if (pickedDir == null || !pickedDir.isDirectory()) {
                    Log.e("ReadingModeActivity", "Failed to resolve default directory. pickedDir is still invalid.");
                    runOnUiThread(() -> {
                        hideProgressBar();
                        resetAppState();
                        timer.stopAndReset();
                        stopSynthesisTimer();
                    });
                    return;
                }
            }

            // Generate unique filename
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            String date = dateFormat.format(new Date());
            DocumentFile outputDocument = pickedDir.createFile("audio/mpeg", "VoicePal_" + getFileName(currentDocumentUri) + startPageForFileName + endPageForFileName + "_" + date + "_" + saveMp3Counter);

            if (outputDocument == null) {
                Log.e("ReadingModeActivity", "Failed to create final file in directory.");
                runOnUiThread(() -> {
                    hideProgressBar();
                    resetAppState();
                    timer.stopAndReset();
                    stopSynthesisTimer();
                });
                return;
            }

            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(outputDocument.getUri(), "w")) {

                if (pfd == null) {
                    Log.e("ReadingModeActivity", "ParcelFileDescriptor is null.");
                    runOnUiThread(() -> {
                        hideProgressBar();
                        resetAppState();
                        stopSynthesisTimer();
                        timer.stopAndReset();
                    });
                    return;
                }

                try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                     BufferedOutputStream out = new BufferedOutputStream(fos, 8192)) {
                    Log.i("ReadingModeActivity", "Initializing Lame encoder");
                    // Initialize Lame encoder
                    AndroidLame lame = null;
                    boolean lamePresent = false;

                    byte[] mp3Buffer = new byte[Mp3ConversionUtil.MP3_BUFFER_SIZE];

                    for (String inputFilePath : tempAudioFiles) {
                        File inputFile = new File(inputFilePath);
                        Log.i("ReadingModeActivity", "Processing WAV file: " + inputFilePath);
                        // Open WAV file
                        WaveReader wavReader = new WaveReader(inputFile);
                        wavReader.openWave();

                        Log.i("ReadingModeActivity", "Input WAV file size: " + inputFile.length() + " bytes");

                        // Set LAME encoder parameters from the first WAV file
                        if (!lamePresent) {
                            lame = new LameBuilder().setInSampleRate(wavReader.getSampleRate()).setOutChannels(wavReader.getChannels()).setOutBitrate(128).setOutSampleRate(wavReader.getSampleRate()) // Match output sample rate to input
                                    .setQuality(5).build();
                            lamePresent = true;
                        }

                        // Read from WAV file and encode to MP3
                        short[] leftBuffer = new short[8192];
                        short[] rightBuffer = new short[8192];
                        int samplesRead;

                        while (true) {
                            if (wavReader.getChannels() == 2) {
                                samplesRead = wavReader.read(leftBuffer, rightBuffer, 8192);
                            } else {
                                samplesRead = wavReader.read(leftBuffer, 8192);
                            }

                            if (samplesRead <= 0) break; // End of file

                            int mp3Bytes;
                            if (wavReader.getChannels() == 2) {
                                mp3Bytes = lame.encode(leftBuffer, rightBuffer, samplesRead, mp3Buffer);
                            } else {
                                mp3Bytes = lame.encode(leftBuffer, leftBuffer, samplesRead, mp3Buffer);
                            }

                            if (mp3Bytes > 0) {
                                out.write(mp3Buffer, 0, mp3Bytes);
                            }
                        }
                        wavReader.closeWaveFile();

                        inputFile.delete(); // Delete temp file
                        atomicProgress.incrementAndGet();
                        int currentProgress = atomicProgress.get();
                        int progressPercentage = (int) ((float) currentProgress / totalSteps * 100);
                        runOnUiThread(() -> updateProgress(progressPercentage));
                    }

                    if (lame != null) {
                        int mp3FinalBytes = lame.flush(mp3Buffer);
                        if (mp3FinalBytes > 0) {
                            out.write(mp3Buffer, 0, mp3FinalBytes);
                        }
                    }

                    Log.i("ReadingModeActivity", "MP3 file creation completed successfully");
                    runOnUiThread(() -> updateProgress(MAX_PROGRESS));

                    runOnUiThread(() -> {
                        hideProgressBar();
                        if (saveAudioDialog != null) {
                            saveAudioDialog.dismiss();
                        }

                        if (menuDialog != null) {
                            menuDialog.dismiss();
                        }

                        Uri pickedDirUri = getSavedMp3DirectoryUri();
                        if (pickedDirUri != null) {
                            String folderNameUri = pickedDirUri.getLastPathSegment();
                            if (folderNameUri == null || folderNameUri.isEmpty()) {
                                folderNameUri = pickedDirUri.getPath();
                            }
                            showEndOfConversionDialog(folderNameUri);
                        } else {
                            showEndOfConversionDialog("Documents/VoicePal/Saved Audio Files");
                        }
                        timer.stopAndReset();
                        stopSynthesisTimer();
                        resetAppState();
                        timer.stopAndReset();

                    });

                } catch (IOException e) {
                    Log.e("ReadingModeActivity", "Error during file operation", e);
                    runOnUiThread(() -> {
                        hideProgressBar();
                        resetAppState();
                        stopSynthesisTimer();
                        timer.stopAndReset();
                    });
                }

            } catch (IOException e) {
                Log.e("ReadingModeActivity", "Error opening file descriptor", e);
                runOnUiThread(() -> {
                    hideProgressBar();
                    resetAppState();
                    stopSynthesisTimer();
                    timer.stopAndReset();
                });
            }
        });
    }

    private boolean setDefaultDirectory() {
        Log.i("ReadingModeActivity", "Setting default directory.");
        File defaultDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "VoicePal/Saved Audio Files");
        if (!defaultDir.exists()) {
            boolean dirCreated = defaultDir.mkdirs();
            Log.i("ReadingModeActivity", "Default directory does not exist. Attempting to create: " + defaultDir.getAbsolutePath());

            if (!dirCreated) {
                Log.e("ReadingModeActivity", "Failed to create default directory: " + defaultDir.getAbsolutePath());

                return false;
            }
            Log.i("ReadingModeActivity", "Default directory created successfully: " + defaultDir.getAbsolutePath());
        } else {
            Log.i("ReadingModeActivity", "Default directory already exists: " + defaultDir.getAbsolutePath());
        }

        chosenDirectoryUri = Uri.fromFile(defaultDir);
        return true;
    }

    private String getFileName(Uri documentUri) {
        if (documentUri == null) {
            Log.e("getFileName", "Uri is null");
            return "Unknown_File";
        }

        String result = null;

        // Query for content URIs
        if (documentUri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(documentUri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
            }
        }

        // Fallback to extracting the file name from the Uri path
        if (result == null) {
            result = documentUri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

    private int splitTextIntoChunksOnnx(List<String> fileContents, int startId) {
        List<String> chunks = new ArrayList<>();
        indicesWithNewLines = new ArrayList<>();
        String leftover = "";
        int currentGlobalIndex = startId;
        int localIndex = 0; // Track the local index for indices with new lines

        // Index of the page whose sentences are being filed
        int pageNumber = 0;

        // Iterate through each file's content
        for (int fileIndex = 0; fileIndex < fileContents.size(); fileIndex++) {
            String fileContent = fileContents.get(fileIndex);
            fileContent = (leftover + " " + fileContent.trim()).trim();

            if (fileContent.isEmpty()) {
                leftover = "";
                continue;
            }

            leftover = "";
            // Set before the page's sentences are filed, so its chunks carry its own index.
            pageNumber = fileIndex;
            int lastSplitIndex = 0;
            String[] sentences = fileContent.split("(?<=[.?!\u00bf\u00a1\u0964\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016])\\s*");

            for (int i = 0; i < sentences.length; i++) {
                int sentenceStartIndex = fileContent.indexOf(sentences[i], lastSplitIndex);
                lastSplitIndex = sentenceStartIndex + sentences[i].length();

                String sentence = sentences[i].trim();

                // Handle the final sentence that might be incomplete
                if (i == sentences.length - 1 && !sentence.matches(".*[.?!\u00bf\u00a1\u0964\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016]$")) {
                    leftover = sentence;
                } else if (!sentence.isEmpty()) {
                    chunks.add(sentence);
                    chunkIdToTextMap.put(currentGlobalIndex, sentence);
                    chunkIdToPageMap.put(currentGlobalIndex, pageNumber);
                    Log.d("ReadingModeActivity", "Added chunk ID: " + (currentGlobalIndex) + ", Page ID: " + pageNumber + ", Text: " + sentence);

                    // Check whether the text between this sentence and the next starts with a line break

                    if (i < sentences.length - 1) {
                        int nextSentenceStartIndex = fileContent.indexOf(sentences[i + 1], lastSplitIndex);
                        if (nextSentenceStartIndex == -1) {
                            nextSentenceStartIndex = fileContent.length();
                        }
                        String segment = fileContent.substring(lastSplitIndex, nextSentenceStartIndex);
                        String[] lines = segment.split("\\r?\\n", -1);
                        if (lines.length > 1) {
                            if (lines[0].trim().isEmpty()) {
                                indicesWithNewLines.add(localIndex);
                            }
                        }
                    }
                    currentGlobalIndex++;
                    localIndex++;
                }
            }
        }

        if (!leftover.isEmpty()) {
            leftover = leftover.trim();
            if (!leftover.isEmpty()) {
                chunks.add(leftover);
                chunkIdToTextMap.put(currentGlobalIndex, leftover);
                chunkIdToPageMap.put(currentGlobalIndex, pageNumber);
                Log.d("ReadingModeActivity", "Added final chunk ID: " + currentGlobalIndex + ", Page ID: " + pageNumber + ", Text: " + leftover);
                currentGlobalIndex++;
            }
        }

        // Update the total number of chunks after processing all files
        totalChunks = currentGlobalIndex;

        Log.d("ReadingModeActivity", "Total number of sentence indices with new lines: " + indicesWithNewLines.size());
        Log.d("ReadingModeActivity", "All new line sentence indices: " + indicesWithNewLines);

        return currentGlobalIndex;
    }

    public static byte[] trimWavEnd(byte[] wavData) {
        if (wavData == null || wavData.length < 44) {
            throw new IllegalArgumentException("Invalid WAV data: file too short.");
        }

        ByteBuffer buffer = ByteBuffer.wrap(wavData, 0, 44);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Parse WAV header
        if (wavData[0] != 'R' || wavData[1] != 'I' || wavData[2] != 'F' || wavData[3] != 'F') {
            throw new IllegalArgumentException("Invalid WAV file: missing RIFF header.");
        }
        if (wavData[8] != 'W' || wavData[9] != 'A' || wavData[10] != 'V' || wavData[11] != 'E') {
            throw new IllegalArgumentException("Invalid WAV file: missing WAVE header.");
        }

        // Extract audio parameters
        int numChannels = buffer.getShort(22);
        int sampleRate = buffer.getInt(24);
        int bitsPerSample = buffer.getShort(34);
        int blockAlign = numChannels * (bitsPerSample / 8);
        int dataSize = buffer.getInt(40);

        // Randomly choose between 200ms, 250ms, or 300ms
        Random random = new Random();
        double[] trimDurations = {0.20, 0.25, 0.30}; // in seconds
        double trimDuration = trimDurations[random.nextInt(trimDurations.length)];

        // Calculate the number of bytes to trim
        int trimDataSize = (int) (trimDuration * sampleRate * blockAlign);

        if (dataSize < trimDataSize) {
            throw new IllegalArgumentException("Audio data too short to trim 150ms from the end.");
        }

        // Create trimmed WAV data
        int newDataSize = dataSize - trimDataSize;
        byte[] newWavData = new byte[44 + newDataSize];
        System.arraycopy(wavData, 0, newWavData, 0, 44);

        // Update data chunk size and RIFF chunk size
        ByteBuffer newBuffer = ByteBuffer.wrap(newWavData, 0, 44);
        newBuffer.order(ByteOrder.LITTLE_ENDIAN);
        newBuffer.putInt(40, newDataSize);
        newBuffer.putInt(4, newDataSize + 36);

        // Copy trimmed audio data
        System.arraycopy(wavData, 44, newWavData, 44, newDataSize);

        return newWavData;
    }

    public static byte[] readFileToByteArray(String filePath) throws IOException {
        Path path = Paths.get(filePath);
        return Files.readAllBytes(path);
    }

    public static void writeByteArrayToFile(byte[] data, String filePath) throws IOException {
        Path path = Paths.get(filePath);
        Files.write(path, data);
    }

    /**
     * Overwrites the file in place and always returns the same path. On an IOException, or audio
     * that trimWavEnd refuses (e.g. shorter than the cut), the file is left as it was.
     */
    public static String trimWavFile(String inputFilePath) {
        try {
            // Read the input WAV file into a byte array
            byte[] wavData = readFileToByteArray(inputFilePath);

            // Trim the WAV data
            byte[] trimmedWavData = trimWavEnd(wavData);

            // Write the trimmed WAV data back to the same file
            writeByteArrayToFile(trimmedWavData, inputFilePath);
            Log.d("ReadingModeActivity", "WAV file was trimmed " + inputFilePath);

            return inputFilePath;

        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return inputFilePath;
    }
    public String addSilenceToSentence(String speechFilePath, int chunkId, int textLength) {
        String silenceFilePath = null;
        Log.d("ReadingModeActivity", "All new line sentences " + indicesWithNewLines);
        float speed = getSavedPlaybackSpeed();
        String silenceAssetName;

        if (indicesWithNewLines.contains(chunkId)) {
            // Apply specific silence for sentences with newlines
            Log.d("ReadingModeActivity", "isAIVoice set to: " + isAIVoice);
            Log.d("ReadingModeActivity", "isKokoro set to: " + isKokoro);
            if (isAIVoice && !isKokoro) {
                if (speed > 1.2f) {
                    silenceAssetName = "silence_wavs_22k/silence_450ms.wav";
                } else {
                    silenceAssetName = "silence_wavs_22k/silence_600ms.wav";
                }
            } else if (isAIVoice && isKokoro) {
                if (speed > 1.2f) {
                    silenceAssetName = "silence_wavs_24k/silence_450ms.wav";
                } else {
                    silenceAssetName = "silence_wavs_24k/silence_600ms.wav";
                }
            } else {
                if (speed > 1.2f) {
                    silenceAssetName = "silence_wavs_16k/silence_250ms.wav";
                } else {
                    silenceAssetName = "silence_wavs_16k/silence_450ms.wav";
                }
            }
        } else if (!indicesWithNewLines.contains(chunkId) && isKokoro) {
            // Kokoro sentences without newlines are trimmed instead of padded
            return trimWavFile(speechFilePath);
        } else if (textLength > 200 && isAIVoice && !isKokoro) {
            // Apply specific silence for AI voice with longer text
            if (speed > 1.2f) {
                silenceAssetName = "silence_wavs_22k/silence_250ms.wav";
            } else {
                silenceAssetName = "silence_wavs_22k/silence_350ms.wav";
            }
        } else if (textLength > 100 && textLength < 200 && isAIVoice && !isKokoro) {
            // Apply default silence for AI voice with medium-length text
            if (speed > 1.2f) {
                silenceAssetName = "silence_wavs_22k/silence_200ms.wav";
            } else {
                silenceAssetName = "silence_wavs_22k/silence_300ms.wav";
            }
        } else if (textLength < 100 && textLength > 30 && isAIVoice && !isKokoro) {
            // Apply shorter silence for AI voice with short text
            if (speed > 1.2f) {
                silenceAssetName = "silence_wavs_22k/silence_100ms.wav";
            } else {
                silenceAssetName = "silence_wavs_22k/silence_200ms.wav";
            }
        } else if (isAIVoice && textLength < 31 && !isKokoro) {
            // Very short text, minimal silence
            silenceAssetName = "silence_wavs_22k/silence_60ms.wav";
        } else {
            // No silence for the remaining cases
            silenceAssetName = null;
        }

        if (silenceAssetName != null) {
            try {
                Log.d("ReadingModeActivity", "Trying to access asset: " + silenceAssetName);
                AssetManager assetManager = getApplicationContext().getAssets();
                InputStream silenceStream = assetManager.open(silenceAssetName);
                FileInputStream speechStream = new FileInputStream(speechFilePath);
                String finalAudioFileName = "final_speech_" + chunkId + ".wav";
                String outputFilePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/" + finalAudioFileName;
                FileOutputStream fileOutputStream = new FileOutputStream(outputFilePath);
                byte[] silenceHeader = new byte[44];
                silenceStream.read(silenceHeader);
                byte[] speechHeader = new byte[44];
                speechStream.read(speechHeader);
                int silenceDataSize = extractDataSize(silenceHeader);
                int speechDataSize = extractDataSize(speechHeader);
                int totalDataSize = silenceDataSize + speechDataSize;
                if (isAIVoice && !isKokoro) {
                    writeWavHeader(fileOutputStream, totalDataSize, 22050, 1, 16);
                } else {
                    // Kokoro speaks at 24000 Hz; the Android voice keeps its own file's rate.
                    writeWavHeader(fileOutputStream, totalDataSize, isKokoro ? 24000 : ByteBuffer.wrap(speechHeader).order(ByteOrder.LITTLE_ENDIAN).getInt(24), 1, 16);
                }
                copyWavData(speechStream, fileOutputStream);
                InputStream newSilenceStream = assetManager.open(silenceAssetName);
                newSilenceStream.skip(44);
                copyWavData(newSilenceStream, fileOutputStream);
                newSilenceStream.close();
                speechStream.close();
                fileOutputStream.close();
                silenceFilePath = outputFilePath;
                Log.d("ReadingModeActivity", "Concatenation complete for " + chunkId + " with " + silenceAssetName + " Output file: " + outputFilePath);
            } catch (IOException e) {
                Log.e("ReadingModeActivity", "Error concatenating silence with speech", e);
            }
        } else {
            Log.w("ReadingModeActivity", "No silence file determined for chunk " + chunkId + ". Using original speech file: " + speechFilePath);
            silenceFilePath = speechFilePath;  // Use original file if no silence asset found
        }

        return silenceFilePath != null ? silenceFilePath : speechFilePath;
    }


    private int extractDataSize(byte[] header) {
        return (header[40] & 0xFF) | ((header[41] & 0xFF) << 8) | ((header[42] & 0xFF) << 16) | ((header[43] & 0xFF) << 24);
    }

    private void writeWavHeader(FileOutputStream fos, int dataSize, int sampleRate, int channels, int bitsPerSample) throws IOException {
        int byteRate = sampleRate * channels * bitsPerSample / 8;

        fos.write("RIFF".getBytes());
        fos.write(intToByteArray(36 + dataSize));
        fos.write("WAVE".getBytes());
        fos.write("fmt ".getBytes());
        fos.write(intToByteArray(16));
        fos.write(shortToByteArray((short) 1));
        fos.write(shortToByteArray((short) channels));
        fos.write(intToByteArray(sampleRate));
        fos.write(intToByteArray(byteRate));
        fos.write(shortToByteArray((short) (channels * bitsPerSample / 8)));
        fos.write(shortToByteArray((short) bitsPerSample));
        fos.write("data".getBytes());
        fos.write(intToByteArray(dataSize));
    }

    private void copyWavData(InputStream inputStream, FileOutputStream fileOutputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            fileOutputStream.write(buffer, 0, length);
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

    public void hideProgressBar() {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
        });
    }

    private void saveLastPlayedIndices(int sentenceIndex) {
        SharedPreferences prefs = getSharedPreferences("ReadingModePrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Save the page and sentence indices with the documentKey as the key
        editor.putInt("lastPlayedSentenceIndex_" + documentKey, sentenceIndex);
        editor.putInt("lastPlayedPageIndex_" + documentKey, playbackPage);
        editor.apply();
        Log.d("ReadingModeActivity", "Saving last played page index: " + playbackPage + " and sentence index: " + sentenceIndex + " for document: " + documentKey);
    }

    public void saveLastPlayedPage(String documentKey, int playbackPage) {
        // Save the last played page ID in shared preferences
        SharedPreferences preferences = getSharedPreferences("LastPlayedChunk", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(documentKey + "_pageId", playbackPage + 1);
        editor.apply();  // Asynchronous save method

        // Retrieve and log the saved value to confirm
        int savedPageId = preferences.getInt(documentKey + "_pageId", -1);
        Log.d("ReadingModeActivity", "Confirmed saved page ID: , saved page ID: " + savedPageId);

        Log.d("ReadingModeActivity", "Last played page ID saved successfully.");
    }

    private void loadLastPlayedIndices() {
        SharedPreferences prefs = getSharedPreferences("ReadingModePrefs", MODE_PRIVATE);

        // Load the last played page and sentence index based on the unique documentKey
        int loadedPageIndex = prefs.getInt("lastPlayedPageIndex_" + documentKey, 0);
        int loadedSentenceIndex = prefs.getInt("lastPlayedSentenceIndex_" + documentKey, 0);

        Log.d("ReadingModeActivity", "Loaded last played page index: " + loadedPageIndex + " and sentence index: " + loadedSentenceIndex + " for document: " + documentKey);

        lastPlayedPage = loadedPageIndex;
        currentSentenceIndex = loadedSentenceIndex;
    }

    private float getSavedPlaybackSpeed() {
        // Load the saved playback speed from SharedPreferences
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        return prefs.getFloat("playback_speed", 1.0f);  // Default to 1.0 if not found
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            checkAndApplyLocaleWhenReady();
            currentLocale = getSavedLocale();
            checkAndApplyVoiceWhenReady(currentLocale);

            if (ttsSpeak != null) {

                // Set UtteranceProgressListener
                ttsSpeak.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        // Called when TTS starts speaking the utterance
                        Log.d("ReadingModeActivity", "UtteranceProgressListener: onStart - UtteranceId: " + utteranceId);
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        Log.d("ReadingModeActivity", "UtteranceProgressListener: onDone - UtteranceId: " + utteranceId);
                        runOnUiThread(() -> {
                            File audioFile = new File(getCacheDir(), "sentence_" + utteranceId + ".wav");
                            audioQueue.offer(audioFile.getAbsolutePath());

                            // Start playing if not already playing
                            if(mediaPlayer != null) {
                                if (!mediaPlayer.isPlaying()) {
                                    Log.d("ReadingModeActivity", "UtteranceProgressListener: Media player is not playing. Triggering playNextChunk.");
                                    playNextChunk();
                                }
                            }

                            // Each finished sentence starts synthesis of the next, so a page is
                            // produced one sentence at a time. Past the last sentence nothing more
                            // is queued here; a failed utterance goes to onError, which passes
                            // over it.
                            currentSentenceIndex++;
                            if (currentSentenceIndex < currentPageSentences.size()) {
                                Log.d("ReadingModeActivity", "UtteranceProgressListener: Proceeding to next sentence in page.");
                                speakNextSentenceFromCurrentPage();
                            }
                        });
                    }

                    @Override
                    public void onError(String utteranceId) {
                        Log.e("ReadingModeActivity", "UtteranceProgressListener: onError - UtteranceId: " + utteranceId);
                        // The failed sentence is passed over, so the chain goes on
                        runOnUiThread(() -> {
                            currentSentenceIndex++;
                            if (currentSentenceIndex < currentPageSentences.size()) {
                                speakNextSentenceFromCurrentPage();
                            }
                        });
                    }
                });
            } else {
                Log.e("ReadingModeActivity", "TTS Initialization failed. ttsSpeak is null.");
            }
        } else {
            Log.e("ReadingModeActivity", "TTS Initialization failed.");
        }
    }

    private void speakFromCurrentPage() {
        Log.d("ReadingModeActivity", "speakFromCurrentPage called");
        stopSpeaking();  // Ensure any previous TTS is stopped
        isStopping = true;

        if (!isSpeaking) {
            isSpeaking = true;

            // Start speaking from the first sentence on the current page
            currentSentenceIndex = 0;
            playbackPage = currentPage;
            currentSpeechSessionId++; // Increment session ID
            isStopping = false;
            Log.d("ReadingModeActivity", "Starting to speak from the current page");

            // Speak the first sentence on the current page
            if (isAIVoice) {
                speakNextSentenceFromCurrentPageOnnx();
            } else {
                speakNextSentenceFromCurrentPage();
            }
        }
    }

    private void initiateSpeechFromSentence(int sentenceIndex) {
        isStopping = true;
        if (isPaused) isPaused = false;

        // For AI voices, show the loading dialog before stopping
        if (!isAIVoice) {
            stopSpeaking();
        } else {
            showLoadingDialogMini();
             stopSpeaking();
        }

        // Set indices for the new starting point
        currentSentenceIndex = sentenceIndex;
        playbackPage = currentPage;
        Log.d("ReadingModeActivity", "Starting to speak from sentence index: " + sentenceIndex);

        // Get sentence and generate audio
        Sentence sentenceToSpeak = currentPageSentences.get(currentSentenceIndex);
        String utteranceId = String.valueOf(currentSentenceIndex);
        currentSpeechSessionId++;
        final int sessionId = currentSpeechSessionId;
        isStopping = false;

        if (isAIVoice) {
            // Wait until TTS is no longer being reinitialized
            waitForReinitializationThenGenerateAudio(sentenceToSpeak, utteranceId, sessionId);
        } else {
            speakNextSentenceFromCurrentPage();
        }

        isSpeaking = true;
    }

    private void waitForReinitializationThenGenerateAudio(final Sentence sentence, final String utteranceId, final int sessionId) {
        if (isReinitializingTts) {
            // Wait more and try again
            final Handler handler = new Handler();
            handler.postDelayed(() -> waitForReinitializationThenGenerateAudio(sentence, utteranceId, sessionId), 500);
        } else {
            // TTS is initialized, generate audio
            audioQueue.clear();
            textQueue.clear();
            generateAudioFileOnnx(sentence, utteranceId, sessionId);
        }
    }


    public void showLoadingDialogMini() {
        if(isLoadingDialogMiniVisible()) {
            return;
        }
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

            // Handler to auto-dismiss the dialog after a timeout
            Handler handler = new Handler(Looper.getMainLooper());
            if (isKokoro) {
                if (isLoadingDialogMiniVisible()) {
                    handler.postDelayed(() -> {
                        // Check again in case it was dismissed before the timeout
                        if (isLoadingDialogMiniVisible()) {
                            hideLoadingDialogMini();
                            Log.w("ReadingModeActivity", "Loading dialog dismissed after timeout.");
                        }
                    }, 12000);
                }
            }
            handler.postDelayed(() -> {
                // Check again in case it was dismissed before the timeout
                if (isLoadingDialogMiniVisible() && !isKokoro) {
                    hideLoadingDialogMini();
                    Log.w("ReadingModeActivity", "Loading dialog dismissed after timeout.");
                }
            }, 5000);
        });
    }
    public void showLoadingDialogMiniShort() {
        if(isLoadingDialogMiniVisible()) {
            return;
        }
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

            // Handler to auto-dismiss the dialog after 1 second
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // Check again in case it was dismissed before the timeout
                if (isLoadingDialogMiniVisible()) {
                    hideLoadingDialogMini();
                    Log.w("ReadingModeActivity", "Loading dialog dismissed after timeout.");
                }
            }, 1000);
        });
    }

    private boolean isLoadingDialogMiniVisible() {
        return customProgressDialogMini != null && customProgressDialogMini.isShowing();
    }

    public void hideLoadingDialogMini() {
        if (customProgressDialogMini != null && customProgressDialogMini.isShowing()) {
            customProgressDialogMini.dismiss();
        }
    }

    private void speakNextSentenceFromCurrentPage() {
        Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPage: Entered method.");
        if(ttsSpeak != null) {
            ttsSpeak.setSpeechRate(getSavedPlaybackSpeed());
        }
        if(ttsSave != null) {
            ttsSave.setSpeechRate(getSavedPlaybackSpeed());
        }
        if (currentSentenceIndex < currentPageSentences.size() ) {
            Sentence sentenceToSpeak = currentPageSentences.get(currentSentenceIndex);
            String utteranceId = String.valueOf(currentSentenceIndex);
                executorService.execute(() -> generateAudioFile(sentenceToSpeak, utteranceId));

        } else {
            Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPage: No more sentences in current page.");
            // Proceed to the next page
            if (playbackPage < pagesText.size() - 1) {
                playbackPage++;
                Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPage: Proceeding to next page: " + playbackPage);
                displayPage(playbackPage);  // Update UI to the next page
                currentSentenceIndex = 0;  // Start from the first sentence of the next page

                // Extract sentences for the new page
                currentPageSentences = extractSentences(Collections.singletonList(pagesText.get(playbackPage)));
                speakNextSentenceFromCurrentPage();
            } else {
                // End of document reached
                Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPage: End of document reached. Stopping speech.");
                isSpeaking = false;
            }
        }
        Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPage: Exiting method.");
    }

    private void generateNextAudioChunk() {
        Log.d("ReadingModeActivity", "generateNextAudioChunk: Entered method.");
        if (currentSentenceIndex < currentPageSentences.size()) {
            Sentence sentenceToGenerate = currentPageSentences.get(currentSentenceIndex);
            String utteranceId = String.valueOf(currentSentenceIndex);

            Log.d("ReadingModeActivity", "generateNextAudioChunk: Generating audio for sentence with utteranceId: " + utteranceId);
            executorService.execute(() -> generateAudioFile(sentenceToGenerate, utteranceId));
        } else {
            if (playbackPage < pagesText.size() - 1) {
                playbackPage++;
                Log.d("ReadingModeActivity", "generateNextAudioChunk: Proceeding to next page: " + playbackPage);
                displayPage(playbackPage);
                currentSentenceIndex = 0;
                currentPageSentences = extractSentences(Collections.singletonList(pagesText.get(playbackPage)));
                generateNextAudioChunk();
            }
        }
        Log.d("ReadingModeActivity", "generateNextAudioChunk: Exiting method.");
    }


    private void generateAudioFile(Sentence sentence, String utteranceId) {


        Log.d("ReadingModeActivity", "generateAudioFile: Entered method with utteranceId: " + utteranceId);
        generateAudioFileExecutor.execute(() -> {
            String text = sentence.getText();
            String fileName = "sentence_" + utteranceId + ".wav";
            File audioFile = new File(getCacheDir(), fileName);

            Log.d("ReadingModeActivity", "generateAudioFile: Synthesizing audio for text: " + text + " into file: " + fileName);
            if(ttsSpeak != null) {
                ttsSpeak.synthesizeToFile(text, null, audioFile, utteranceId);

            }
            Log.d("ReadingModeActivity", "generateAudioFile: Exiting method.");
        });
    }

    private void speakNextSentenceFromCurrentPageOnnx() {
        Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPageOnnx: Entered method.");

        if (isStopping) {
            Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPageOnnx: Stopping in progress. Exiting.");
            return;
        }

        if (currentSentenceIndex < currentPageSentences.size()) {
            Sentence sentence = currentPageSentences.get(currentSentenceIndex);
            String utteranceId = String.valueOf(currentSentenceIndex);
            generateAudioFileOnnx(sentence, utteranceId, currentSpeechSessionId);
        } else {
            Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPageOnnx: No more sentences in current page.");
            if (playbackPage < pagesText.size() - 1) {
                playbackPage++;
                Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPageOnnx: Proceeding to next page: " + playbackPage);
                displayPage(playbackPage);

                currentSentenceIndex = 0;
                currentPageSentences = extractSentences(Collections.singletonList(pagesText.get(playbackPage)));
                speakNextSentenceFromCurrentPageOnnx();
            } else {
                Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPageOnnx: End of document reached. Stopping speech.");
                isSpeaking = false;
            }
        }
        Log.d("ReadingModeActivity", "speakNextSentenceFromCurrentPageOnnx: Exiting method.");
    }

    private void generateNextAudioChunkOnnx() {
        Log.d("ReadingModeActivity", "generateNextAudioChunkOnnx: Entered method.");

        if (currentSentenceIndex < currentPageSentences.size()) {
            Sentence sentence = currentPageSentences.get(currentSentenceIndex);
            String utteranceId = String.valueOf(currentSentenceIndex);

            Log.d("ReadingModeActivity", "generateNextAudioChunkOnnx: Generating audio for sentence with utteranceId: " + utteranceId);
            generateAudioFileOnnx(sentence, utteranceId, currentSpeechSessionId);
        } else {
            if (playbackPage < pagesText.size() - 1) {
                playbackPage++;
                Log.d("ReadingModeActivity", "generateNextAudioChunkOnnx: Proceeding to next page: " + playbackPage);

                displayPage(playbackPage);

                currentSentenceIndex = 0;
                currentPageSentences = extractSentences(Collections.singletonList(pagesText.get(playbackPage)));
                generateNextAudioChunkOnnx();
            }
        }
        Log.d("ReadingModeActivity", "generateNextAudioChunkOnnx: Exiting method.");
    }

    private void generateAudioFileOnnx(Sentence sentence, String utteranceId, final int sessionId) {
        generateAudioFileExecutor.execute(() -> {
            Log.d("ReadingModeActivity", "generateAudioFileOnnx: Entered method with utteranceId: " + utteranceId);
            String text = sentence.getText();
            String finalText = isKokoro ? removeDoubleQuotes(text) : text;
            String outputFileName = "sentence_" + utteranceId + ".wav";
            File outFile = new File(getCacheDir(), outputFileName);

            Log.d("ReadingModeActivity", "generateAudioFileOnnx: Synthesizing audio for text: " + finalText + " into file: " + outputFileName);

            String outFilePath = outFile.getAbsolutePath();
            mainInstance.synthesizeToWav(getApplicationContext(), finalText, outFilePath, /*speed=*/getSavedPlaybackSpeed(), sid, new Main.SynthesisListener() {
                @Override
                public void onSynthesisComplete(boolean success, String outFilePath) {
                    if (sessionId != currentSpeechSessionId) {
                        Log.d("ReadingModeActivity", "generateAudioFileOnnx: Outdated synthesis result ignored (sessionId " + sessionId + ").");
                        return;
                    }

                    if (isStopping) {
                        Log.d("ReadingModeActivity", "generateAudioFileOnnx: Stopping in progress. Ignoring synthesis completion.");
                        return;
                    }

                    if (success) {
                        Log.d("ReadingModeActivity", "generateAudioFileOnnx: Synthesis complete for text: " + finalText);

                        executorService.execute(() -> runOnUiThread(() -> {
                            audioQueue.offer(outFilePath);

                            // For Kokoro, text under 30 characters starts playback only once at
                            // least two files are queued, or when it is the page's last sentence.
                            // Longer text, or any other voice, starts as soon as the player is idle.
                            if (finalText.length() < 30 && isKokoro) {
                                if ((audioQueue.size() >= 2 || currentSentenceIndex == currentPageSentences.size() - 1) && mediaPlayer != null && !isPlaying) {
                                    hideLoadingDialogMini();
                                    playNextChunk();
                                }
                            } else {
                                if (mediaPlayer != null && !isPlaying) {
                                    hideLoadingDialogMini();
                                    playNextChunk();
                                }
                            }

                            // The index advances after each synthesis, which submits the next
                            // sentence. A failed synthesis passes over its sentence.
                            currentSentenceIndex++;
                            if (currentSentenceIndex < currentPageSentences.size()) {
                                speakNextSentenceFromCurrentPageOnnx();
                            }
                        }));
                    } else {
                        Log.e("ReadingModeActivity", "ONNX synthesis failed for text: " + finalText);
                        hideLoadingDialogMini();
                        runOnUiThread(() -> {
                            currentSentenceIndex++;
                            if (currentSentenceIndex < currentPageSentences.size()) {
                                speakNextSentenceFromCurrentPageOnnx();
                            }
                        });
                    }
                }
            });
            Log.d("ReadingModeActivity", "generateAudioFileOnnx: Exiting method.");
        });
    }

    private String removeDoubleQuotes(String text) {
        if (text == null) {
            return null;
        }

        String result = text.replaceAll("[\"“”„‟]", "");
        result = result.replaceAll("[‘’]", "'");
        return result;
    }


    private void playNextChunk() {
        if (!isSpeaking || isPaused) {
            Log.d("ReadingModeActivity", "Speaking has been stopped or paused. Skipping playNextChunk.");
            return;
        }

        if (mediaPlayer == null) {
            Log.w("ReadingModeActivity", "MediaPlayer is null, cannot play next chunk.");
            return;
        }
        if (!audioQueue.isEmpty()) {
            String currentAudioChunk = audioQueue.poll();
            playedAudioList.add(currentAudioChunk);

            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(currentAudioChunk);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(mp -> {
                    if (!isPaused) {
                        isPlaying = true;
                        mediaPlayer.start();

                        String[] parts = currentAudioChunk.split("_");
                        int chunkId = Integer.parseInt(parts[parts.length - 1].replace(".wav", ""));
                        executorService.execute(() -> {
                            highlightSentenceIndex = chunkId;
                            if (!isEditable) {
                                highlightSentence(chunkId);
                            }
                        });
                        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                        if (isAIVoice && !isKokoro) {
                            mediaPlayer.setOnCompletionListener(mpCompletion -> {
                                playNextChunk();
                            });
                        } else if (isAIVoice && isKokoro) {
                            long delay = mediaPlayer.getDuration() - SKIP_TIME_MS_KOKORO;
                            if (delay > 0) {
                                playNextChunkRunnable = this::playNextChunk;
                                handler.postDelayed(playNextChunkRunnable, delay);
                            }
                        } else {
                            long delay = mediaPlayer.getDuration() - SKIP_TIME_MS_DEFAULT;
                            if (delay > 0) {
                                playNextChunkRunnable = this::playNextChunk;
                                handler.postDelayed(playNextChunkRunnable, delay);
                            }
                        }
                    }
                });

            } catch (IOException e) {
                Log.e("ReadingModeActivity", "Error setting data source for MediaPlayer", e);
            }
        } else {
            if (currentSentenceIndex < currentPageSentences.size()) {
                Log.d("ReadingModeActivity", "Audio queue empty, waiting for the next audio chunk for current page...");
                showLoadingDialogMiniShort();
                handler.postDelayed(this::playNextChunk, 500);
            } else {
                if (playbackPage < pagesText.size() - 1) {
                    playbackPage++;
                    isPlaying = false;
                    displayPage(playbackPage);

                    currentPage = playbackPage;
                    updateToolbarTitle();

                    currentSentenceIndex = 0;
                    currentPageSentences = extractSentences(Collections.singletonList(pagesText.get(playbackPage)));
                    if (isAIVoice) {
                        generateNextAudioChunkOnnx();
                    } else {
                        generateNextAudioChunk();
                    }
                } else {
                    isSpeaking = false;
                }
            }
        }
    }

    private void handleMediaPlayerError() {
        Log.e("ReadingModeActivity", "MediaPlayer encountered an error. Releasing and recreating.");
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
    }


    private int extractChunkId(String filePath) {
        try {
            String[] parts = filePath.split("_");
            String lastPart = parts[parts.length - 1].replace(".wav", "");
            return Integer.parseInt(lastPart);
        } catch (NumberFormatException e) {
            Log.e("ReadingModeActivity", "Failed to extract chunk ID from file path: " + filePath, e);
        }
        return -1;
    }

    private void highlightSentence(final int sentenceIndex) {
        Log.d("ReadingModeActivity", "highlightSentence: Highlighting sentence index: " + sentenceIndex);

        runOnUiThread(() -> {
            if (currentPage != playbackPage) {
                Log.d("ReadingModeActivity", "highlightSentence: currentPage (" + currentPage + ") does not match playbackPage (" + playbackPage + "). Clearing highlights.");
                clearSentenceHighlight();
                return;
            }

            if (spannableString == null) {
                Log.e("ReadingModeActivity", "highlightSentence: SpannableString is null.");
                return;
            }

            if (currentPageSentences == null || sentenceIndex < 0 || sentenceIndex >= currentPageSentences.size()) {
                Log.w("ReadingModeActivity", "highlightSentence: Invalid sentence index: " + sentenceIndex + ". Total sentences: " + (currentPageSentences != null ? currentPageSentences.size() : "null"));
                clearSentenceHighlight();
                return;
            }

            Sentence currentSentence = currentPageSentences.get(sentenceIndex);
            if (currentSentence == null || currentSentence.getText() == null) {
                Log.e("ReadingModeActivity", "highlightSentence: Sentence or sentence text is null.");
                return;
            }

            Log.d("ReadingModeActivity", "highlightSentence: Sentence text to highlight: " + currentSentence.getText());

            String fullText = spannableString.toString();
            Log.d("ReadingModeActivity", "highlightSentence: Full text length: " + fullText.length());

            BackgroundColorSpan[] spans = spannableString.getSpans(0, spannableString.length(), BackgroundColorSpan.class);
            for (BackgroundColorSpan span : spans) {
                spannableString.removeSpan(span);
            }

            int start = fullText.indexOf(currentSentence.getText());
            int end = start + currentSentence.getText().length();

            if (start == -1 || end < 0 || end > fullText.length()) {
                Log.e("ReadingModeActivity", "highlightSentence: Invalid span indices: start=" + start + ", end=" + end + ", text length=" + fullText.length());
                return;
            }

            int colorTextDark = ContextCompat.getColor(this, R.color.highlight_dark_darkYellow);
            int colorTextRegular = ContextCompat.getColor(this, R.color.highlight_regular_lightBlue);

            Log.d("ReadingModeActivity", "highlightSentence: Applying highlight to text between start=" + start + " and end=" + end);

            if (isDarkMode) {
                spannableString.setSpan(new BackgroundColorSpan(colorTextDark), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableString.setSpan(new BackgroundColorSpan(colorTextRegular), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (textContainer != null && textContainer.getChildCount() > 0) {
                View view = textContainer.getChildAt(0);
                if (view instanceof TextView) {
                    TextView pageTextView = (TextView) view;
                    pageTextView.setText(spannableString);
                    if (isTrackTextEnabled) {
                        adjustScrollIfNecessary(pageTextView, start);
                    }
                } else {
                    Log.w("ReadingModeActivity", "highlightSentence: First child of textContainer is not a TextView.");
                }
            } else {
                Log.w("ReadingModeActivity", "highlightSentence: textContainer is null or empty.");
            }
        });
    }

    private void clearSentenceHighlight() {
        runOnUiThread(() -> {
            if (spannableString != null) {
                BackgroundColorSpan[] spans = spannableString.getSpans(0, spannableString.length(), BackgroundColorSpan.class);
                for (BackgroundColorSpan span : spans) {
                    spannableString.removeSpan(span);
                }
                if (textContainer != null && textContainer.getChildCount() > 0) {
                    View view = textContainer.getChildAt(0);
                    if (view instanceof TextView) {
                        TextView pageTextView = (TextView) view;
                        pageTextView.setText(spannableString);
                    } else {
                        Log.w("ReadingModeActivity", "clearSentenceHighlight: First child of textContainer is not a TextView.");
                    }
                } else {
                    Log.w("ReadingModeActivity", "clearSentenceHighlight: textContainer is null or empty.");
                }
            } else {
                Log.w("ReadingModeActivity", "clearSentenceHighlight: SpannableString is null.");
            }
        });
    }

    private void adjustScrollIfNecessary(TextView pageTextView, int startIndex) {
        Layout layout = pageTextView.getLayout();
        if (layout == null) {
            return;
        }

        int lineForStart = layout.getLineForOffset(startIndex);
        int startOfLineY = layout.getLineTop(lineForStart);

        int scrollViewHeight = scrollView.getHeight();
        int lineHeight = pageTextView.getLineHeight();

        int visibleTop = scrollView.getScrollY();
        int visibleBottom = visibleTop + scrollViewHeight;

        int marginThreshold = lineHeight * 4;

        if (startOfLineY >= visibleTop + marginThreshold && startOfLineY <= visibleBottom - marginThreshold) {
            Log.d("ReadingModeActivity", "adjustScrollIfNecessary: Highlighted text is already visible. No need to scroll.");
            return;
        }

        Log.d("ReadingModeActivity", "adjustScrollIfNecessary: Scrolling to make highlighted text visible.");

        int desiredScrollY = startOfLineY - scrollViewHeight / 10;

        desiredScrollY = Math.max(desiredScrollY, 0);

        int finalDesiredScrollY = desiredScrollY;
        scrollView.post(() -> scrollView.smoothScrollTo(0, finalDesiredScrollY));
    }

    private void resumeSpeaking() {
        ImageButton pause = findViewById(R.id.buttonPause);

        if (mediaPlayer != null && isPaused) {
            mediaPlayer.start();
            isPaused = false;
            isPlaying = true;
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
            pause.setImageResource(R.drawable.pause_black);
            Log.d("ReadingModeActivity", "Resumed playback");
        }
    }

    private void pauseSpeaking() {
        Log.d("ReadingModeActivity", "Pausing playback");
        ImageButton pause = findViewById(R.id.buttonPause);

        if (mediaPlayer != null) {
            if (isPaused) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    isPaused = false;
                    isPlaying = true;
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    if (isDarkMode) {
                        pause.setImageResource(R.drawable.pause_white2);
                    } else {
                        pause.setImageResource(R.drawable.pause_black);
                    }
                    Log.d("ReadingModeActivity", "Resuming playback");
                    if (isKokoro) {
                        long delay = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() - SKIP_TIME_MS_KOKORO;
                        if (delay > 0) {
                            playNextChunkRunnable = this::playNextChunk;
                            handler.postDelayed(playNextChunkRunnable, delay);
                        }
                    } else {
                        long delay = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() - SKIP_TIME_MS_DEFAULT;
                        if (delay > 0) {
                            playNextChunkRunnable = this::playNextChunk;
                            handler.postDelayed(playNextChunkRunnable, delay);
                        }
                    }
                }
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                isPaused = true;
                isPlaying = false;
                updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                if (isDarkMode) {
                    pause.setImageResource(R.drawable.play_white2);
                } else {
                    pause.setImageResource(R.drawable.play_black);
                }
                Log.d("ReadingModeActivity", "Pausing playback");
                if (!playedAudioList.isEmpty()) {
                    String lastAudioChunk = playedAudioList.get(playedAudioList.size() - 1);
                    String[] parts = lastAudioChunk.split("_");
                    int chunkId = Integer.parseInt(parts[parts.length - 1].replace(".wav", ""));
                    saveLastPlayedIndices(chunkId);
                    saveLastPlayedPage(documentKey, playbackPage);
                    lastPlayedAudioFilePath = lastAudioChunk;
                }

                if (playNextChunkRunnable != null) {
                    handler.removeCallbacks(playNextChunkRunnable);
                    playNextChunkRunnable = null;
                }
            }
        } else {
            Log.w("ReadingModeActivity", "MediaPlayer is null, cannot pause or resume playback.");
        }
        saveReadingProgress();
    }

    private void stopSpeaking() {
        if (ttsSpeak.isSpeaking()) {
            ttsSpeak.stop();
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (isMediaPlayerInValidState()) {
                mediaPlayer.reset();
            }
        } else {
            Log.w("ReadingModeActivity", "MediaPlayer is null, cannot stop or reset.");
        }

        isSpeaking = false;
        isPaused = false;
        isPlaying = false;
        currentSentenceIndex = 0;
        currentSpeechSessionId++; // Results still being synthesised are dropped

        audioQueue.clear();
        textQueue.clear();
        playedAudioList.clear();

        if (playNextChunkRunnable != null) {
            handler.removeCallbacks(playNextChunkRunnable);
            playNextChunkRunnable = null;
        }

        clearSentenceHighlight();
    }

    private void skipForward() {
        Log.d("ReadingModeActivity", "skipForward called");

        if (playNextChunkRunnable != null) {
            handler.removeCallbacks(playNextChunkRunnable);
            playNextChunkRunnable = null;
        }

        if (!audioQueue.isEmpty()) {
            mediaPlayer.stop();
            playNextChunk();
        }
    }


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

            playNextChunk();
        }
    }
    
    private void showLanguageDialog() {
        // Retrieve the last stored playback speed
        float savedPlaybackSpeed = getSavedPlaybackSpeed();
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

        seekBarPlaybackSpeed.setProgress((int) (savedPlaybackSpeed * 10)); // Set seekbar to match saved speed
        textViewPlaybackSpeed.setText("Playback Speed: " + savedPlaybackSpeed + "x"); // Display saved speed

        seekBarPlaybackSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float speed = progress / 10.0f;
                textViewPlaybackSpeed.setText("Playback Speed: " + speed + "x");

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
                    handler.postDelayed(this, 200); // Retry after 200ms
                }
            }
        });

        // Stop playback while selecting
        stopSpeaking();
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

            if (index1 != -1 && index2 != -1) return Integer.compare(index1, index2);
            if (index1 != -1) return -1;
            if (index2 != -1) return 1;
            return lang1.compareTo(lang2); // Default alphabetical order
        });

        return availableLocales;
    }
    private void populateLanguageRows(LinearLayout languageSelectionLayout, List<Locale> list, Map<Locale, Integer> localeVoiceCountMap) {

        selectionCircleMap.clear();

        for (Locale locale : list) {
            View row = getLayoutInflater().inflate(R.layout.language_row, null);

            ImageView imageView = row.findViewById(R.id.language_flag);
            TextView textView = row.findViewById(R.id.language_name);
            TextView regionView = row.findViewById(R.id.language_region);
            View selectionCircle = row.findViewById(R.id.selection_circle);

            String country = locale.getCountry().toLowerCase();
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
                isAIVoice = false; // Reset for non-AI voice
                saveAiVoiceFlag(false, false);

                // Update the selection circle for the clicked row
                for (View circle : selectionCircleMap.values()) {
                    circle.setBackgroundResource(R.drawable.circle_background);
                }
                selectionCircle.setBackgroundResource(R.drawable.circle_filled);

                // Navigate to VoiceSelectionActivity with the selected locale
                Intent voiceSelectionIntent = new Intent(ReadingModeActivity.this, VoiceSelectionActivity.class);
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
                if (!voice.getName().toLowerCase().contains("network") &&
                        !voice.getName().toLowerCase().contains("language")) {
                    Locale locale = voice.getLocale();
                    localeVoiceCountMap.put(locale, localeVoiceCountMap.getOrDefault(locale, 0) + 1);
                }
            }
        } else {
            Log.w("ReadingModeActivity", "No available voices found in TTS engine.");
        }

        return localeVoiceCountMap;
    }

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
        int resultSpeak = ttsSpeak.setLanguage(locale);
        int resultSave = ttsSave.setLanguage(locale);

        if (resultSpeak == TextToSpeech.LANG_MISSING_DATA || resultSpeak == TextToSpeech.LANG_NOT_SUPPORTED ||
                resultSave == TextToSpeech.LANG_MISSING_DATA || resultSave == TextToSpeech.LANG_NOT_SUPPORTED) {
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


    private void adjustTextSize(boolean isIncrease) {
        float currentSize = getTextSizePreference();
        float newSize = isIncrease ? currentSize + 2 : currentSize - 2;

        applyTextSizeToAllPages(newSize);
        saveTextSizePreference(newSize);
    }

    private void applyTextSizeToAllPages(float textSize) {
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
            private int initialX, initialY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = (int) event.getRawX() - originalPosition[0];
                        initialY = (int) event.getRawY() - originalPosition[1];
                        return true;

                    case MotionEvent.ACTION_MOVE:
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
        final PopupWindow shownPopup = popupWindow;
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Once its popup is closed or replaced, the listener goes
                if (popupWindow != shownPopup || !shownPopup.isShowing()) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }
                // Check if keyboard is visible
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                int keyboardHeight = screenHeight - rect.bottom;

                if (keyboardHeight > 0) {
                    // Keyboard is visible
                    if (!isAdjustedForKeyboard[0]) {
                        // Adjust the Y position if necessary
                        int newY = originalPosition[1];
                        int minimumY = (int) (screenHeight * 0.45); // Threshold at 45% of the screen height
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

        closeButton.setOnClickListener(v -> {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        });

        editTextPageNumber.setOnFocusChangeListener((v, hasFocus) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (hasFocus) {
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

    private int[] getSavedDialogPosition() {
        SharedPreferences prefs = getSharedPreferences("DialogPrefs", MODE_PRIVATE);
        int x = prefs.getInt("dialog_pos_x", 0);
        int y = prefs.getInt("dialog_pos_y", 0);
        return new int[]{x, y};
    }

    public enum Direction {
        LEFT,
        RIGHT,
        NONE
    }

    private void showSearchTextPopup(View anchorView) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        View popupView = inflater.inflate(R.layout.dialog_search, null);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        EditText editTextSearch = popupView.findViewById(R.id.editTextSearch);
        ImageButton buttonNext = popupView.findViewById(R.id.buttonNext);
        ImageButton buttonPrevious = popupView.findViewById(R.id.buttonPrevious);
        Button buttonSearch = popupView.findViewById(R.id.buttonSearch);
        ImageButton closeButton = popupView.findViewById(R.id.closeButton);

        TextView textViewResultCounter = popupView.findViewById(R.id.textViewResultCounter);

        buttonNext.setEnabled(false);
        buttonPrevious.setEnabled(false);

        popupWindow = new PopupWindow(popupView, screenWidth, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popupWindow.setTouchModal(false);
        } else {
            // setTouchModal is not public before API 29, so call it reflectively
            try {
                Method method = PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
                method.setAccessible(true);
                method.invoke(popupWindow, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        buttonSearch.setOnClickListener(v -> {
            String query = editTextSearch.getText().toString();
            searchInDocument(query, textViewResultCounter);

            if (searchResults.size() > 0) {
                currentSearchIndex = 0;
                updateSearchResult(query, textViewResultCounter);
                buttonNext.setEnabled(searchResults.size() > 1);
                buttonPrevious.setEnabled(false);
            } else {
                textViewResultCounter.setText("No results");
            }
        });

        closeButton.setOnClickListener(v -> {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        });

        buttonNext.setOnClickListener(v -> {
            if (currentSearchIndex < searchResults.size() - 1) {
                currentSearchIndex++;
                updateSearchResult(editTextSearch.getText().toString(), textViewResultCounter);

                buttonPrevious.setEnabled(true);
                if (currentSearchIndex == searchResults.size() - 1) {
                    buttonNext.setEnabled(false);
                }
            }
        });

        buttonPrevious.setOnClickListener(v -> {
            if (currentSearchIndex > 0) {
                currentSearchIndex--;
                updateSearchResult(editTextSearch.getText().toString(), textViewResultCounter);

                buttonNext.setEnabled(true);
                if (currentSearchIndex == 0) {
                    buttonPrevious.setEnabled(false);
                }
            }
        });

        int[] originalPosition = getSavedDialogPosition();
        final boolean[] isAdjustedForKeyboard = {false};
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, originalPosition[0], originalPosition[1]);

        popupView.setOnTouchListener(new View.OnTouchListener() {
            private int dX, dY;

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dX = (int) event.getRawX() - originalPosition[0];
                        dY = (int) event.getRawY() - originalPosition[1];
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int x = (int) event.getRawX() - dX;
                        int y = (int) event.getRawY() - dY;
                        popupWindow.update(x, y, -1, -1);
                        saveDialogPosition(x, y);
                        originalPosition[0] = x;
                        originalPosition[1] = y;
                        return true;
                    default:
                        return false;
                }
            }
        });

        final View rootView = anchorView.getRootView();
        final PopupWindow shownPopup = popupWindow;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Once its popup is closed or replaced, the listener goes
                if (popupWindow != shownPopup || !shownPopup.isShowing()) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > 0) {
                    if (!isAdjustedForKeyboard[0]) {
                        if (originalPosition[1] > (int) (screenHeight * 0.4)) {
                            popupWindow.update(originalPosition[0], (int) (screenHeight * 0.4), -1, -1);
                            isAdjustedForKeyboard[0] = true;
                            Log.d("Popup", "Keyboard is visible. Adjusting position to 60% of screen height.");
                        }
                    }
                } else {
                    if (isAdjustedForKeyboard[0]) {
                        popupWindow.update(originalPosition[0], originalPosition[1], -1, -1);
                        isAdjustedForKeyboard[0] = false;
                        Log.d("Popup", "Keyboard is hidden. Restoring original position.");
                    }
                }
            }
        });

        editTextSearch.setOnFocusChangeListener((v, hasFocus) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (hasFocus) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
            }
        });
    }


    private void searchInDocument(String query, TextView textViewResultCounter) {
        searchResults.clear();
        currentSearchIndex = -1;

        // An empty query would match at every position and never advance
        if (query.isEmpty()) {
            Log.d("SearchInDocument", "No search results found.");
            return;
        }

        String lowerQuery = query.toLowerCase();
        Log.d("SearchInDocument", "Searching for query: " + query);

        for (int pageIndex = 0; pageIndex < pagesText.size(); pageIndex++) {
            String pageText = pagesText.get(pageIndex);
            String lowerPageText = pageText.toLowerCase();

            Log.d("SearchInDocument", "Searching in page " + pageIndex + ": " + pageText);

            int index = lowerPageText.indexOf(lowerQuery);
            while (index >= 0) {
                searchResults.add(new SearchResult(pageIndex, index));
                Log.d("SearchInDocument", "Found query in page " + pageIndex + " at index: " + index);
                index = lowerPageText.indexOf(lowerQuery, index + query.length());
            }
        }

        // A notes file has no pages: its text is the first child of textContainer, a TextView.
        if (isNotesFile && textContainer.getChildCount() > 0) {
            TextView textViewNotes = (TextView) textContainer.getChildAt(0);
            String notesText = new SpannableString(textViewNotes.getText()).toString();
            String lowerNotesText = notesText.toLowerCase();
            Log.d("SearchInDocument", "Searching in notes: " + notesText);

            int index = lowerNotesText.indexOf(lowerQuery);
            while (index >= 0) {
                searchResults.add(new SearchResult(-1, index));
                Log.d("SearchInDocument", "Found query in notes at index: " + index);
                index = lowerNotesText.indexOf(lowerQuery, index + query.length());
            }
        }

        if (!searchResults.isEmpty()) {
            currentSearchIndex = 0;
            Log.d("SearchInDocument", "Search results found. Total results: " + searchResults.size());
            updateSearchResult(query, textViewResultCounter);
        } else {
            Log.d("SearchInDocument", "No search results found.");
        }
    }

    private void updateSearchResult(String query, TextView textViewResultCounter) {
        Log.d("UpdateSearchResult", "Updating search result for query: " + query);
        if (currentSearchIndex >= 0 && currentSearchIndex < searchResults.size()) {
            SearchResult result = searchResults.get(currentSearchIndex);

            if (result.pageIndex == -1) {
                Log.d("UpdateSearchResult", "Highlighting result in notes at index: " + result.occurrenceIndex);
                highlightSearchQueryInNotes(query, result.occurrenceIndex);
            } else {
                currentPage = result.pageIndex;
                Log.d("UpdateSearchResult", "Highlighting result in page " + currentPage + " at index: " + result.occurrenceIndex);
                displayPage(currentPage);
                updateToolbarTitle();

                handler.postDelayed(() -> {
                    highlightSearchQuery(query, result.occurrenceIndex);
                }, 100);
            }

            textViewResultCounter.setText((currentSearchIndex + 1) + "/" + searchResults.size());
            Log.d("UpdateSearchResult", "Updated result counter: " + (currentSearchIndex + 1) + "/" + searchResults.size());
        } else {
            Log.d("UpdateSearchResult", "No valid search result to update.");
        }
    }

    private void highlightSearchQueryInNotes(String query, int indexInNotes) {
        Log.d("HighlightSearch", "Highlighting query in notes. Index: " + indexInNotes);
        if (textContainer.getChildCount() > 0) {
            TextView textViewNotes = (TextView) textContainer.getChildAt(0);
            SpannableString spannableString = new SpannableString(textViewNotes.getText());
            Log.d("HighlightSearch", "Original text length: " + spannableString.length());

            BackgroundColorSpan[] spans = spannableString.getSpans(0, spannableString.length(), BackgroundColorSpan.class);
            Log.d("HighlightSearch", "Found " + spans.length + " previous highlight spans to remove.");
            for (BackgroundColorSpan span : spans) {
                spannableString.removeSpan(span);
            }

            if (indexInNotes >= 0 && (indexInNotes + query.length()) <= spannableString.length()) {
                BackgroundColorSpan span = new BackgroundColorSpan(android.graphics.Color.YELLOW);
                spannableString.setSpan(span, indexInNotes, indexInNotes + query.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                Log.d("HighlightSearch", "Applied highlight for query: " + query + " at index: " + indexInNotes);
            } else {
                Log.d("HighlightSearch", "Invalid highlight range. Index in notes: " + indexInNotes + ", Query length: " + query.length());
            }

            textViewNotes.setText(spannableString);
            Log.d("HighlightSearch", "Updated TextView with highlighted text.");

            textViewNotes.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textViewNotes.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    Layout layout = textViewNotes.getLayout();
                    if (layout != null) {
                        int line = layout.getLineForOffset(indexInNotes);
                        Log.d("HighlightSearch", "Line number for highlighted text: " + line);
                        int yScrollPosition = layout.getLineTop(line);
                        Log.d("HighlightSearch", "Y-scroll position for highlighted text: " + yScrollPosition);

                        scrollView.post(() -> {
                            int offset = 100;
                            Log.d("HighlightSearch", "Scrolling to Y-position: " + Math.max(yScrollPosition - offset, 0));
                            scrollView.smoothScrollTo(0, Math.max(yScrollPosition - offset, 0));
                        });
                    } else {
                        Log.d("HighlightSearch", "Layout is still null, unable to scroll.");
                    }
                }
            });
        } else {
            Log.d("HighlightSearch", "No notes text view found.");
        }
    }

    private void highlightSearchQuery(String query, int indexInPage) {
        Log.d("HighlightSearch", "Highlighting query in page. Index: " + indexInPage);

        LinearLayout textContainer = findViewById(R.id.textContainer);
        if (textContainer == null) {
            Log.e("HighlightSearch", "Text container (R.id.textContainer) is null. Cannot proceed.");
            return;
        }

        TextView textViewPage = (TextView) textContainer.getChildAt(0);
        if (textViewPage == null) {
            Log.e("HighlightSearch", "Page TextView is null. Cannot proceed.");
            return;
        }

        CharSequence pageText = textViewPage.getText();
        if (pageText == null) {
            Log.e("HighlightSearch", "Page TextView has no text. Cannot proceed.");
            return;
        }

        Log.d("HighlightSearch", "Original text length: " + pageText.length());

        SpannableString spannableString;
        if (pageText instanceof SpannableString) {
            spannableString = (SpannableString) pageText;
            Log.d("HighlightSearch", "Text is already a SpannableString.");
        } else {
            spannableString = new SpannableString(pageText);
            Log.d("HighlightSearch", "Converted text to SpannableString.");
        }

        ForegroundColorSpan[] existingSpans = spannableString.getSpans(0, spannableString.length(), ForegroundColorSpan.class);
        Log.d("HighlightSearch", "Found " + existingSpans.length + " previous foreground spans to remove.");
        for (ForegroundColorSpan span : existingSpans) {
            spannableString.removeSpan(span);
        }

        BackgroundColorSpan[] backgroundSpans = spannableString.getSpans(0, spannableString.length(), BackgroundColorSpan.class);
        Log.d("HighlightSearch", "Found " + backgroundSpans.length + " previous background spans to remove.");
        for (BackgroundColorSpan span : backgroundSpans) {
            spannableString.removeSpan(span);
        }

        if (indexInPage >= 0 && (indexInPage + query.length()) <= spannableString.length()) {
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(android.graphics.Color.YELLOW);
            spannableString.setSpan(foregroundSpan, indexInPage, indexInPage + query.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            Log.d("HighlightSearch", "Applied highlight for query: \"" + query + "\" at index: " + indexInPage);
        } else {
            Log.e("HighlightSearch", "Invalid highlight range. Index in page: " + indexInPage + ", Query length: " + query.length());
            return;
        }

        textViewPage.setText(spannableString);
        Log.d("HighlightSearch", "Updated page TextView with highlighted text.");

        textViewPage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textViewPage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                Layout layout = textViewPage.getLayout();
                if (layout == null) {
                    Log.e("HighlightSearch", "TextView layout is null. Cannot scroll to highlighted text.");
                    return;
                }

                int line = layout.getLineForOffset(indexInPage);
                int yScrollPosition = layout.getLineBounds(line, null);

                Log.d("HighlightSearch", "Line number for highlighted text: " + line);
                Log.d("HighlightSearch", "Y-scroll position for highlighted text: " + yScrollPosition);

                int offset = Math.min(100, scrollView.getHeight() / 4);
                int scrollPosition = Math.max(yScrollPosition - offset, 0);

                Log.d("HighlightSearch", "Calculated scroll position: " + scrollPosition);

                scrollView.post(() -> {
                    scrollView.smoothScrollTo(0, scrollPosition);
                    Log.d("HighlightSearch", "Scrolling to Y-position: " + scrollPosition);
                });
            }
        });
    }

    private List<Sentence> extractSentences(List<String> pagesText) {
        List<Sentence> sentences = new ArrayList<>();
        int sentenceIndex = 0;

        Log.d("ReadingModeActivity", "Starting sentence extraction.");
        Log.d("ReadingModeActivity", "Total pages received for extraction: " + pagesText.size());

        for (int pageIndex = 0; pageIndex < pagesText.size(); pageIndex++) {
            String text = pagesText.get(pageIndex);

            text = text.replaceAll("<original>", "").replaceAll("</original>", "");

            Log.d("ReadingModeActivity", "Processing page " + (pageIndex + 1) + " with content length: " + text.length());

            String[] pageSentences = text.split("(?<=[.?!\u00bf\u00a1\u06d4\u061f\u3002\uff1b\u3001\u0964\u0bc7\u1362\u1367\u1368\u055b\u055c\u0589\u058a\u2e16\u2024\u2016])\\s+");


            Log.d("ReadingModeActivity", "Sentences extracted from page " + (pageIndex + 1) + ": " + pageSentences.length);

            for (int i = 0; i < pageSentences.length; i++) {
                String sentenceText = pageSentences[i];
                sentences.add(new Sentence(sentenceText, sentenceIndex++));
            }
        }

        Log.d("ReadingModeActivity", "Total sentences extracted: " + sentences.size());
        return sentences;
    }

    public void onSwipeLeft() {
        if (currentPage < pagesText.size() - 1) {
            currentPage++;
            displayPage(currentPage, Direction.LEFT);
            updateToolbarTitle();
            updateJumpToPageDialogUI();
        }
    }

    public void onSwipeRight() {
        if (currentPage > 0) {
            currentPage--;
            displayPage(currentPage, Direction.RIGHT);
            updateToolbarTitle();
            updateJumpToPageDialogUI();
        }
    }

    private void updateToolbarTitle() {
        if (getSupportActionBar() != null) {
            TextView titleTextView = new TextView(this);

            titleTextView.setText("Page " + (currentPage + 1));
            titleTextView.setTextSize(24);
            titleTextView.setTypeface(ResourcesCompat.getFont(this, R.font.lato_regular));
            titleTextView.setTextColor(ContextCompat.getColor(this, R.color.text_dark_gray));

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(titleTextView);
        }
    }

    private void updateJumpToPageDialogUI() {
        if (popupWindow != null && popupWindow.isShowing()) {
            SeekBar seekBarPageSelector = popupWindow.getContentView().findViewById(R.id.seekBarPageSelector);
            EditText editTextPageNumber = popupWindow.getContentView().findViewById(R.id.editTextPageNumber);

            if (seekBarPageSelector != null) {
                seekBarPageSelector.setProgress(currentPage);
            }
            if (editTextPageNumber != null) {
                editTextPageNumber.setText(String.valueOf(currentPage + 1));
            }
        }
    }

    private void toggleColorScheme() {
        isDarkMode = !isDarkMode;
        applyCurrentColorScheme();
    }

    private void applyCurrentColorScheme() {
        if (textContainer.getChildCount() > 0) {
            TextView textView = (TextView) textContainer.getChildAt(0);
            applyCurrentColorScheme(textView);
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
            ReadingModeActivity activity = (ReadingModeActivity) this.context;
            activity.requestAudioFocusAndSpeak(() -> activity.initiateSpeechFromSentence(sentenceIndex));
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);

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
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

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

    private void scrollToSavedSentence(int savedSentenceIndex) {
        Log.d("ReadingModeActivity", "scrollToSavedSentence: Scrolling to saved sentence index: " + savedSentenceIndex);

        if (savedSentenceIndex >= 0 && savedSentenceIndex < currentPageSentences.size()) {
            Sentence sentence = currentPageSentences.get(savedSentenceIndex);
            Log.d("ReadingModeActivity", "scrollToSavedSentence: Retrieved sentence: " + sentence.getText());

            currentPage = playbackPage;
            highlightSentence(savedSentenceIndex);

            scrollView.post(() -> {
                TextView textView = (TextView) textContainer.getChildAt(0);
                Layout layout = textView.getLayout();

                if (layout != null) {
                    // The line holding the sentence's first character, bounded by the TextView's
                    // line count before use.
                    int sentenceStartOffset = textView.getText().toString().indexOf(sentence.getText());
                    int sentenceStartLineIndex = sentenceStartOffset < 0 ? -1 : layout.getLineForOffset(sentenceStartOffset);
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

        for (int i = 0; i < sentences.length; i++) {
            String sentence = sentences[i];
            currentIndex = pageText.indexOf(sentence, currentIndex) + sentence.length();

            if (!sentence.trim().isEmpty()) {
                if (i < sentences.length - 1) {
                    int nextSentenceStartIndex = pageText.indexOf(sentences[i + 1], currentIndex);
                    if (nextSentenceStartIndex == -1) {
                        nextSentenceStartIndex = pageText.length();
                    }
                    String gapText = pageText.substring(currentIndex, nextSentenceStartIndex);
                    if (gapText.contains("\n")) {
                        String[] lines = gapText.split("\\r?\\n");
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
        isTextExtractionComplete = true;
    }

    private void displayPage(int pageIndex) {
        // The view work itself is done on the UI thread, so page builds happen in the order asked.
        displayPage(pageIndex, Direction.NONE);
    }

    private void displayPage(int pageIndex, Direction direction) {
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
                if (scrollView.getWidth() == 0) {
                    scrollView.post(() -> displayPageWithAnimation(direction, currentTextView, newTextView));
                } else {
                    displayPageWithAnimation(direction, currentTextView, newTextView);
                }
            } else {
                textContainer.removeAllViews();
                textContainer.addView(newTextView);
                scrollView.scrollTo(0, 0);
            }
        });
    }

    private TextView createTextViewForPage(int pageIndex) {
        TextView newTextView = new TextView(this);
        String pageText = pagesText.get(pageIndex);

        indicesWithNewLines = extractNewLineIndicesFromPage(pageText);
        Log.d("ReadingModeActivity", "Newline indices for page " + pageIndex + ": " + indicesWithNewLines);

        spannableString = new SpannableString(pageText);

        List<Sentence> sentences = extractSentences(Collections.singletonList(pageText));
        currentPageSentences = sentences;

        for (Sentence sentence : sentences) {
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
            newTextView.setTranslationX(screenWidth);
        } else {
            newTextView.setTranslationX(-screenWidth);
        }

        textContainer.addView(newTextView);

        if (currentTextView != null) {

            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator oldViewAnimator = ObjectAnimator.ofFloat(currentTextView, "translationX",
                    direction == Direction.LEFT ? -screenWidth : screenWidth);

            ObjectAnimator newViewAnimator = ObjectAnimator.ofFloat(newTextView, "translationX", 0);

            animatorSet.playTogether(oldViewAnimator, newViewAnimator);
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
        applyCurrentColorScheme(textView);

        buttonSpeak.setVisibility(View.VISIBLE);
        buttonSpeakNote.setVisibility(View.VISIBLE);

        SpeechToTextHelper speechToTextHelper = new SpeechToTextHelper(this,
                new SpeechToTextHelper.SpeechToTextListener() {
                    @Override
                    public void onSpeechResults(String spokenText) {
                        if (editText != null) {
                            String existingText = editText.getText().toString().trim();
                            if (!existingText.isEmpty()) {

                                if (!existingText.endsWith(".")) {
                                    existingText += ".";
                                }
                                existingText += "\n";
                            }

                            String newText = existingText + capitalizeAfterPeriods(spokenText);
                            editText.setText(newText);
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

    private void extractTextFromCustomNote() {
        View currentView = textContainer.getChildAt(0); // Get the first child in the textContainer
        if (currentView instanceof EditText) {
            EditText editText = (EditText) currentView;
            String noteText = editText.getText().toString();
            if (!noteText.isEmpty()) {
                pagesText = Collections.singletonList(noteText); // Update or add the text
                currentPageSentences = extractSentences(pagesText); // Reprocess the text
                Log.d("ReadingModeActivity", "Text extracted and sentences processed.");
            } else {
                Log.d("ReadingModeActivity", "No text extracted from custom note.");
            }
        } else {
            Log.w("ReadingModeActivity", "Current view is not an EditText. Cannot extract text.");
        }
    }

    private void saveCurrentPageText() {
        if (textContainer == null || textContainer.getChildCount() == 0) {
            Log.w("ReadingModeActivity", "textContainer is null or empty. Skipping save.");
            return;
        }

        View currentView = textContainer.getChildAt(0);

        if (!(currentView instanceof EditText)) {
            Log.w("ReadingModeActivity", "Current view is not an EditText. Skipping save.");
            return;
        }

        EditText editText = (EditText) currentView;
        String modifiedText = editText.getText() != null ? editText.getText().toString() : "";

        // Ensure the currentDocumentUri is valid
        if (currentDocumentUri == null) {
            Log.w("ReadingModeActivity", "Current document URI is null. Skipping save.");
            return;
        }

        String filePath = currentDocumentUri.getPath();
        if (filePath == null) {
            Log.w("ReadingModeActivity", "File path is null. Skipping save.");
            return;
        }

        Log.d("ReadingModeActivity", "Saving text to file: " + filePath);

        try {
            File file = new File(filePath);
            File parentDir = file.getParentFile();

            // Ensure the directory exists
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    Log.e("ReadingModeActivity", "Failed to create parent directories for file: " + filePath);
                    return;
                }
            }

            // Save to the file
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(modifiedText.getBytes(StandardCharsets.UTF_8));
            }

            Log.d("ReadingModeActivity", "Text saved to file successfully.");

            // Debug: Read back and log the content
            String savedContent = readTextFromFile(filePath);
            Log.d("ReadingModeActivity", "Saved file content: " + savedContent);

            // Try to detect MIME type after saving
            try (InputStream is = new FileInputStream(file)) {
                is.mark(1024);
                String mimeType = URLConnection.guessContentTypeFromStream(is);

                if (mimeType == null) {
                    // Fall back to the file extension
                    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                    if (extension != null && !extension.isEmpty()) {
                        mimeType = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(extension.toLowerCase());
                    }
                }

                Log.d("ReadingModeActivity", "Detected MIME type after saving: " + mimeType);
            } catch (IOException e) {
                Log.e("ReadingModeActivity", "Error detecting MIME type using built-in approach", e);
            }
        } catch (IOException e) {
            Log.e("ReadingModeActivity", "Error saving text to file", e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("ReadingModeActivity", "Window focus changed: " + hasFocus);

        // If the window is regaining focus and we are in EditText mode, ensure the keyboard is shown
        if (hasFocus) {
            View currentView = textContainer.getChildAt(0); // Check if EditText is present
            if (currentView instanceof EditText) {
                EditText editText = (EditText) currentView;
                editText.requestFocus(); // Ensure EditText is focused
                showKeyboard(editText); // Restore keyboard visibility
                Log.d("ReadingModeActivity", "Window gained focus. EditText requested focus and keyboard shown.");
            } else {
                Log.d("ReadingModeActivity", "Window gained focus, but current view is not an EditText.");
            }
        }
    }

    private String capitalizeAfterPeriods(String text) {
        StringBuilder capitalized = new StringBuilder();
        boolean capitalizeNext = true; // Start with the first letter capitalized

        for (char ch : text.toCharArray()) {
            if (capitalizeNext && Character.isLetter(ch)) {
                capitalized.append(Character.toUpperCase(ch));
                capitalizeNext = false;
            } else {
                capitalized.append(ch);
            }
            // Capitalize the next letter if a period is encountered
            if (ch == '.') {
                capitalizeNext = true;
            }
        }
        return capitalized.toString();
    }

    private void showKeyboard(EditText editText) {
        editText.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                Log.d("ReadingModeActivity", "Keyboard shown for EditText.");
            } else {
                Log.e("ReadingModeActivity", "InputMethodManager is null. Cannot show keyboard.");
            }
        });
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            Log.e("ReadingModeActivity", "InputMethodManager is null. Cannot hide keyboard.");
        }
    }

    private void adjustScrollOnCursor(EditText editText) {
        int cursorPosition = editText.getSelectionStart();
        Layout layout = editText.getLayout(); // Get the layout of the EditText

        if (layout != null) {
            int line = layout.getLineForOffset(cursorPosition);
            int lineTop = layout.getLineTop(line);

            // Scroll to the top of the line holding the cursor
            scrollView.post(() -> scrollView.smoothScrollTo(0, lineTop));
        }
    }

    private void setupEmptyEditText() {
        textContainer.removeAllViews(); // Clear existing content

        EditText editText = new EditText(this);
        editText.setHint("Start typing...");
        editText.setSingleLine(false); // Allow multiline input
        editText.setLines(10); // Start with 10 visible lines
        editText.setGravity(Gravity.TOP | Gravity.START); // Text starts from the top-left
        editText.setTextIsSelectable(true); // Allow text selection
        editText.setFocusable(true); // Ensure EditText can receive focus
        editText.setFocusableInTouchMode(true); // Enable focus touch mode
        applyTextStyle(editText);

        textContainer.addView(editText);

        // Scroll to top
        scrollView.scrollTo(0, 0);
    }

    private void applyTextStyle(EditText editText) {
        // Apply saved text size
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizePreference());
        Typeface savedTypeface = getSavedTypeface();
        if (savedTypeface != null) {
            Log.d("ReadingModeActivity", "Applying selected font to the EditText.");
            editText.setTypeface(savedTypeface);
        } else {
            Log.w("ReadingModeActivity", "No font applied, using default font.");
        }

        // Apply theme
        if (isDarkMode) {
            editText.setBackgroundColor(ContextCompat.getColor(this, R.color.background_dark_gray));
            editText.setTextColor(ContextCompat.getColor(this, R.color.text_dark_gray));
        } else {
            editText.setBackgroundColor(ContextCompat.getColor(this, R.color.background_regular_gray));
            editText.setTextColor(ContextCompat.getColor(this, R.color.text_regular_gray));
        }
    }
    
    private List<String> splitTextIntoPages(String text, boolean isNotesFile) {
        List<String> pages = new ArrayList<>();

        // If it's a notes file, treat it as a single page
        if (isNotesFile) {
            pages.add(text.trim());
            Log.d("ReadingModeActivity", "Text treated as a single page for notes file.");
            return pages;
        }

        // Normal splitting logic for the original file
        int numberOfChars = 2500; // Approximation for splitting
        int startIndex = 0;

        while (startIndex < text.length()) {
            int endIndex = Math.min(startIndex + numberOfChars, text.length());

            // Ensure we split on sentence boundaries
            if (endIndex < text.length()) {
                int lastSentenceEnd = Math.max(
                        text.lastIndexOf('.', endIndex),
                        Math.max(text.lastIndexOf('!', endIndex), text.lastIndexOf('?', endIndex))
                );
                if (lastSentenceEnd >= startIndex) {
                    endIndex = lastSentenceEnd + 1;
                } else {
                    endIndex = Math.min(startIndex + numberOfChars, text.length());
                }
            }

            pages.add(text.substring(startIndex, endIndex).trim());
            startIndex = endIndex;
        }

        Log.d("ReadingModeActivity", "Text split into " + pages.size() + " pages.");
        return pages;
    }

    private int getLastSentenceEnd(String text) {
        int index = text.lastIndexOf(". ");
        if (index == -1) index = text.lastIndexOf("! ");
        if (index == -1) index = text.lastIndexOf("? ");
        return index == -1 ? 0 : index + 2;
    }

    private void sendNotesUpdateBroadcast() {
        Intent intent = new Intent("NOTES_UPDATED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void recognizeSpeechAndSaveNote() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.isBluetoothScoAvailableOffCall()) {
            audioManager.startBluetoothSco();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setBluetoothScoOn(true);

            Log.d("MainActivity", "Bluetooth headset detected. Routing audio to Bluetooth mic.");
            isRecognizingSpeech = true;
            pauseSpeaking();

            bluetoothSpeechToTextHelper = new SpeechToTextHelper(this, new SpeechToTextHelper.SpeechToTextListener() {
                @Override
                public void onSpeechResults(String result) {
                    addNoteToPlaybackPage(result);
                    saveNotesToFile();
                    addNotesToLibrary();
                    isRecognizingSpeech = false;
                    resumeSpeaking();

                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }

                @Override
                public void onSpeechError() {
                    Log.e("MainActivity", "Error recognizing speech for Bluetooth note.");
                    isRecognizingSpeech = false;
                    resumeSpeaking();

                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            });

            bluetoothSpeechToTextHelper.startListening();
        } else {
            Log.e("MainActivity", "Bluetooth headset not available or not connected.");
        }
    }


    private void updatePlaybackState(int state) {
        stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_FAST_FORWARD |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE)
                .setState(state, mediaPlayer.getCurrentPosition(), 1.0f);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    private String capitalizeText(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        StringBuilder capitalized = new StringBuilder();
        boolean isNewSentence = true; // Start with capitalizing the first word

        for (char c : input.toCharArray()) {
            if (isNewSentence && Character.isLetter(c)) {
                capitalized.append(Character.toUpperCase(c));
                isNewSentence = false;
            } else {
                capitalized.append(c);
            }

            // Check for sentence-ending punctuation and set the flag for the next capitalization
            if (c == '.') {
                isNewSentence = true;
            }
        }

        return capitalized.toString().trim();
    }



    private void loadNotes() {
        notes.clear(); // Clear the in-memory list
        String documentName = getDocumentKey();

        new Thread(() -> {
            List<Note> loadedNotes = AppDatabase.getDatabase(this).noteDao().getNotesByDocument(documentName);
            Set<String> uniqueKeys = new HashSet<>();

            for (Note note : loadedNotes) {
                String key = note.getDocument() + note.getPageNumber() + note.getText();
                if (uniqueKeys.add(key)) { // Add only if unique
                    notes.add(note);
                }
            }

            runOnUiThread(() -> Log.d("LoadNotes", "Loaded " + notes.size() + " unique notes from the database."));
        }).start();
    }


    // Save all notes to the database
    private synchronized void saveNotes() {
        new Thread(() -> {
            AppDatabase db = AppDatabase.getDatabase(this);
            NoteDao noteDao = db.noteDao();

            for (Note note : notes) {
                noteDao.upsert(note);
                Log.d("SaveNotes", "Saved note: Page " + note.getPageNumber() + ", Text: " + note.getText() + ", Document: " + note.getDocument());
            }
            Log.d("SaveNotes", "Notes saved successfully.");
        }).start();
    }

    private void deduplicateNotes() {
        Set<String> uniqueKeys = new HashSet<>();
        notes.removeIf(note -> {
            String key = note.getDocument() + note.getPageNumber() + note.getText();
            if (!uniqueKeys.add(key)) {
                return true; // Remove duplicate note
            }
            return false;
        });
    }

    // Method to add a note for the current playback page
    private void addNoteToPlaybackPage(String text) {
        Note newNote = new Note();
        newNote.setText(text);
        newNote.setPageNumber(playbackPage + 1); // Save with the playback page being read
        newNote.setDocument(getDocumentKey());
        notes.add(newNote);
        saveNotes();
        saveNotesToFile();
    }

    // Method to add a note for the current UI page
    private void addNoteToCurrentPage(String text) {
        int pageNumber = currentPage + 1; // Add 1 if currentPage is zero-indexed
        Note newNote = new Note();
        newNote.setText(text);
        newNote.setPageNumber(pageNumber); // Save with the current page being viewed
        newNote.setDocument(getDocumentKey());
        notes.add(newNote);
        saveNotes();
        saveNotesToFile();
    }

    private void showNotesDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_notes);

        // Make the background of the dialog window transparent to let the rounded corners show
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Set the width to full width and height to wrap content to allow expansion
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;  // Full width
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;  // Wrap content height
        dialog.getWindow().setAttributes(layoutParams);

        // Find views by their IDs from the dialog layout
        input = dialog.findViewById(R.id.editTextNote);
        Button buttonSpeak = dialog.findViewById(R.id.buttonSpeak);
        Button buttonSave = dialog.findViewById(R.id.buttonSave);
        Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
        checkboxAllNotes = dialog.findViewById(R.id.checkboxAllNotes);

        TextView notesTextView = dialog.findViewById(R.id.notesList); // Display saved notes for current page
        LinearLayout notesContainer = dialog.findViewById(R.id.notesContainer);  // Container to dynamically add CardViews
        ImageButton closeNotesButton = dialog.findViewById(R.id.closeNotes);

        // Initialize SpeechToTextHelper
        speechToTextHelper = new SpeechToTextHelper(this, new SpeechToTextHelper.SpeechToTextListener() {
            @Override
            public void onSpeechResults(String results) {
                // Capitalize the speech-to-text result after each period
                String capitalizedResults = capitalizeText(results);
                input.setText(capitalizedResults); // Update the EditText with capitalized text
            }

            @Override
            public void onSpeechError() {
                Toast.makeText(ReadingModeActivity.this, "Error recognizing speech", Toast.LENGTH_SHORT).show();
            }
        });

        // Set button listeners
        buttonSpeak.setOnClickListener(v -> speechToTextHelper.startListening());

        buttonSave.setOnClickListener(v -> {
            addNoteToCurrentPage(input.getText().toString());
            input.setText(""); // Clear the input field after saving
            showNotesForCurrentPage(notesContainer);
        });

        buttonCancel.setOnClickListener(v -> input.setText(""));

        checkboxAllNotes.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showAllNotesDialog();  // Show all notes
            }
        });


        closeNotesButton.setOnClickListener(v -> dialog.dismiss());

        // Display the notes for the current page when the dialog appears
        showNotesForCurrentPage(notesContainer);

        dialog.show();
    }

    private void showNotesDialog(String notesText) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_display_note);
        dialog.setTitle("Notes");

        TextView textViewNotes = dialog.findViewById(R.id.textViewNotes);
        ImageButton closeButton = dialog.findViewById(R.id.closeNotes);

        // Set the notes text or provide a placeholder message
        textViewNotes.setText(notesText.isEmpty() ? "No notes available" : notesText);

        // Close button listener
        closeButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void showEditNoteDialog(Note note, LinearLayout notesContainer) {
        if (editNoteDialog != null && editNoteDialog.isShowing()) {
            Log.d("EditNoteDialog", "Dialog is already open, dismissing existing one");
            editNoteDialog.dismiss();
        }

        // Create the new edit dialog
        editNoteDialog = new Dialog(this);
        editNoteDialog.setContentView(R.layout.dialog_edit_note);

        // Set the window background to transparent to let rounded corners show
        editNoteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Set the width to full and height to wrap content
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(editNoteDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        editNoteDialog.getWindow().setAttributes(layoutParams);

        EditText editTextNote = editNoteDialog.findViewById(R.id.editTextNote);
        Button buttonSave = editNoteDialog.findViewById(R.id.buttonSave);
        Button buttonDelete = editNoteDialog.findViewById(R.id.buttonDelete);
        ImageButton buttonCancel = editNoteDialog.findViewById(R.id.buttonCancel);

        // Initialize the EditText with the current text of the note
        editTextNote.setText(note.getText());
        Log.d("EditNoteDialog", "Note text set in EditText: " + note.getText());

        // Ensure that the EditText is focused when the dialog is shown
        editTextNote.requestFocus();

        // Get the database DAO instance directly within the dialog method
        NoteDao noteDao = AppDatabase.getDatabase(this).noteDao();

        // Save button listener
        buttonSave.setOnClickListener(v -> {
            String updatedText = editTextNote.getText().toString();
            Log.d("EditNoteDialog", "Updated text from EditText before saving: " + updatedText);
            note.setText(updatedText); // Ensure the note's text is updated in memory
            Log.d("EditNoteDialog", "Note object updated with new text: " + note.getText());

            // Update or add the note in the list
            boolean noteFound = false;
            for (int i = 0; i < notes.size(); i++) {
                if (notes.get(i).getId() == note.getId()) {
                    notes.set(i, note); // Update the existing note
                    noteFound = true;
                    break;
                }
            }
            if (!noteFound) {
                notes.add(note); // Add the new note
            }

            // Update the note in the database
            new Thread(() -> {
                noteDao.updateNote(note);
                Log.d("EditNoteDialog", "Note updated in database");

                // Notify other components of the notes update
                sendNotesUpdateBroadcast();
                Log.d("EditNoteDialog", "Notes update broadcast sent.");
            }).start();

            // Refresh the notes dialog after editing
            showAllNotesDialog(); // Call to refresh notes in the dialog
            Log.d("EditNoteDialog", "Dialog refreshed after saving note");

            saveNotesToFile(); // Save changes to the file
            editNoteDialog.dismiss(); // Close the dialog
            Log.d("EditNoteDialog", "Edit dialog dismissed after saving");
        });

        // Delete button listener
        buttonDelete.setOnClickListener(v -> {
            Log.d("EditNoteDialog", "Deleting note: " + note.getText());

            // Remove the note from the list
            notes.removeIf(n -> n.getId() == note.getId());

            // Delete the note from the database
            new Thread(() -> {
                noteDao.deleteNote(note);
                Log.d("EditNoteDialog", "Note deleted from database");

                // Notify other components of the notes update
                sendNotesUpdateBroadcast();
                Log.d("EditNoteDialog", "Notes update broadcast sent.");
            }).start();

            // Refresh the notes dialog after deletion
            showAllNotesDialog(); // Call to refresh notes in the dialog
            Log.d("EditNoteDialog", "Note deleted and notes list refreshed");

            saveNotesToFile(); // Save changes to the file
            editNoteDialog.dismiss(); // Close the dialog
            Log.d("EditNoteDialog", "Edit dialog dismissed after deleting");
        });

        // Cancel button listener
        buttonCancel.setOnClickListener(v -> {
            editNoteDialog.dismiss(); // Close the dialog
            Log.d("EditNoteDialog", "Edit dialog dismissed without saving");
        });

        editNoteDialog.show(); // Show the dialog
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

        // Set the dialog width to match the screen width
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(allNotesDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        allNotesDialog.getWindow().setAttributes(params);

        allNotesDialog.setTitle("All Notes");


        LinearLayout notesListLayout = allNotesDialog.findViewById(R.id.allNotesContainer);
        notesListLayout.removeAllViews();

        NoteDao noteDao = AppDatabase.getDatabase(ReadingModeActivity.this).noteDao();
        String documentKey = getDocumentKey();

        // Load the notes on a background thread, then build the list on the UI thread
        new Thread(() -> {
            List<Note> allNotes = noteDao.getNotesByDocument(documentKey);

            runOnUiThread(() -> {
                for (Note note : allNotes) {
                    if (note.getDocument() != null && documentKey != null && note.getDocument().equals(documentKey)) {
                        TextView noteTextView = new TextView(ReadingModeActivity.this);
                        noteTextView.setText("Page " + note.getPageNumber() + ": " +  note.getText());
                        noteTextView.setTextSize(22);
                        noteTextView.setTextColor(getResources().getColor(R.color.text_dark_gray));
                        Typeface typeface = ResourcesCompat.getFont(ReadingModeActivity.this, R.font.lato_regular);
                        noteTextView.setTypeface(typeface);
                        noteTextView.setPadding(8, 8, 8, 12);



                        noteTextView.setOnClickListener(v -> {
                            // Open the edit dialog for this note
                            showEditNoteDialog(note, notesListLayout);
                        });

                        notesListLayout.addView(noteTextView);
                    }
                }

                // Set up the close button click listener
                ImageButton closeButton = allNotesDialog.findViewById(R.id.closeAllNotes);
                closeButton.setOnClickListener(v -> {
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
        // Clear the container at the start
        notesContainer.removeAllViews();

        // Get the current document key (path or URI)
        String currentDocKey = getDocumentKey();
        // Adjust the currentPage by adding 1 to match the stored pageNumber format
        int adjustedPage = currentPage + 1;

        Log.d("NotesDialog", "Showing notes for adjusted page. Document Key: " + currentDocKey + ", Adjusted Page: " + adjustedPage);

        // Loop through the notes and add the ones that match the adjusted page number
        for (Note note : notes) {
            Log.d("NotesDialog", "Processing note: Document Key: " + note.getDocument() + ", Page Number: " + note.getPageNumber());

            // Match the current document key and adjusted page number
            if (note.getDocument() != null && currentDocKey != null && note.getDocument().equals(currentDocKey) &&
                    (note.getPageNumber() == adjustedPage)) {

                Log.d("NotesDialog", "Adding note to view for adjusted page: " + note.getText());

                TextView noteTextView = new TextView(ReadingModeActivity.this);
                noteTextView.setText(note.getText());
                noteTextView.setTextSize(19); // Font size
                noteTextView.setTextColor(getResources().getColor(R.color.text_dark_gray)); // Text color

                // Apply the font to the TextView
                Typeface typeface = ResourcesCompat.getFont(ReadingModeActivity.this, R.font.lato_regular);
                noteTextView.setTypeface(typeface); // Set the typeface

                // Set an OnClickListener for the note
                Log.d("NotesDialog", "Setting click listener to show all notes dialog.");
                noteTextView.setOnClickListener(v -> {
                    Log.d("NotesDialog", "Note clicked. Opening 'All Notes' dialog.");
                    // Call showAllNotesDialog when the note is clicked
                    showAllNotesDialog();
                });

                notesContainer.addView(noteTextView);
            }
        }
    }




    // Method to create a "Notes" folder
    private void createNotesFolder() {
        new Thread(() -> {
            List<Document> allDocuments = documentDao.getAllDocuments();
            boolean folderExists = false;

            for (Document doc : allDocuments) {
                if (doc.isFolder() && doc.getFileName().equals("Notes")) {
                    folderExists = true;
                    break;
                }
            }

            if (!folderExists) {
                Document notesFolder = new Document("Notes", "", "", "", true, "", false);
                documentDao.insertDocument(notesFolder);
            }
        }).start();
    }



    // Method to save notes to the file system
    private void saveNotesToFile() {
        String docKey = getDocumentKey();

        NoteSaveUtil noteSaveUtil = new NoteSaveUtil(this, docKey, notes, isEditable, pdfTextList, pagesText);
        noteSaveUtil.saveNotesToFile(getDocumentKey(), true);
    }



    private void addNotesToLibrary() {
        String originalDocKey = getDocumentKey();

        NoteSaveUtil util = new NoteSaveUtil(this, originalDocKey, notes, isEditable, pdfTextList, pagesText);

        File notesFile = util.getNotesFile();

        String originalDocName = util.getOriginalDocumentName(originalDocKey);
        util.addNotesToLibrary(notesFile, originalDocName);
    }



    @Override
    protected void onResume() {
        super.onResume();

        sid = getSelectedSid();

        IntentFilter filter = new IntentFilter("com.example.UPDATE_TTS_VOICE");
        LocalBroadcastManager.getInstance(this).registerReceiver(ttsUpdateReceiver, filter);
        Log.d("ReadingModeActivity", "TTS LocalBroadcastReceiver registered");

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    private String getDocumentKey() {
        return documentKey;
    }

    private void saveReadingProgress() {
        if (currentDocumentUri != null) {
            String documentKey = currentDocumentUri.toString();
            Log.d("ReadingModeActivity", "Saving reading progress for documentKey: " + documentKey);

            int lastPlayedPage = playbackPage;
            int totalPages = pagesText.size();

            Log.d("ReadingModeActivity", "Playback page: " + lastPlayedPage + ", Total pages: " + totalPages);

            Intent intent = new Intent("UPDATE_READING_PROGRESS");
            intent.putExtra("lastPlayedPage", lastPlayedPage);
            intent.putExtra("totalPages", totalPages);
            intent.putExtra("documentKey", documentKey);

            Log.d("ReadingModeActivity", "Sending broadcast with intent: " + intent.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            Log.e("ReadingModeActivity", "Current document URI is null. Cannot save reading progress.");
        }
    }



    private void resetAppState() {
        textQueue.clear();
        audioQueue.clear();
        playedAudioList.clear();
        isPaused = false;
        isTtsSynthesizing = false;

        if (mediaPlayer != null && isMediaPlayerInValidState()) {
            mediaPlayer.reset();
        }

        Log.i("ReadingModeActivity", "App state has been reset.");
    }


    // A method to check if MediaPlayer is in a valid state
    private boolean isMediaPlayerInValidState() {
        try {
            return mediaPlayer != null && (mediaPlayer.isPlaying() || mediaPlayer.isLooping());
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private void updateTTSVoice(Locale locale, String preferredVoiceName) {
        // Find and set the preferred voice
        Set<android.speech.tts.Voice> voices = ttsSpeak.getVoices();
        for (android.speech.tts.Voice voice : voices) {
            if (voice.getName().equals(preferredVoiceName)) {
                ttsSpeak.setVoice(voice);
                ttsSave.setVoice(voice);
                Log.i("ReadingModeActivity", "TTS voice updated to: " + voice.getName());
                break;
            }
        }

        // Set TTS speech rate
        if (ttsSpeak != null) {
            ttsSpeak.setSpeechRate(getSavedPlaybackSpeed());
        }
        if (ttsSave != null) {
            ttsSave.setSpeechRate(getSavedPlaybackSpeed());
        }
    }




    private void clearCache() {
        File cacheDir = getCacheDir();
        if (cacheDir != null && cacheDir.isDirectory()) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    boolean deleted = file.delete();
                    if (deleted) {
                        Log.d("ReadingModeActivity", "Deleted cache file: " + file.getAbsolutePath());
                    } else {
                        Log.e("ReadingModeActivity", "Failed to delete cache file: " + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        isStopping = true;

        saveSelectedLocale(currentLocale);
        saveAiVoiceFlag(isAIVoice, isKokoro);

        stopSpeaking();

        ExecutorService cleanupExecutor = Executors.newSingleThreadExecutor();
        CountDownLatch latch = new CountDownLatch(1); // To wait for the cleanup task to complete

        cleanupExecutor.execute(() -> {
            try {
                if (isEditable) {
                    saveCurrentPageText();
                }
                saveReadingProgress();
                latch.countDown(); // Signal the cleanup task is done
            } catch (Exception e) {
                Log.e("ReadingModeActivity", "Error during cleanup before onDestroy", e);
            }
        });

        try {
            // Wait for the cleanup to complete or timeout after 2 seconds
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // Preserve the interrupt status
        }

        cleanupExecutor.shutdown(); // Shutdown the cleanup executor properly

        // Clean up TTS engines after cleanup operations are complete
        if (ttsSpeak != null) {
            ttsSpeak.stop();
            ttsSpeak.shutdown();
            ttsSpeak = null;
        }

        if (ttsSave != null) {
            ttsSave.stop();
            ttsSave.shutdown();
            ttsSave = null;
        }

        // Release MediaPlayer resources
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e("ReadingModeActivity", "MediaPlayer in an invalid state during stop", e);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Remove any pending delayed tasks
        if (handler != null && playNextChunkRunnable != null) {
            handler.removeCallbacks(playNextChunkRunnable);
        }

        // Abandon audio focus
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(afChangeListener);
        } else {
            Log.w("ReadingModeActivity", "AudioManager is null, cannot abandon audio focus.");
        }

        // Unregister all broadcast receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notesUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ttsUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(aiVoiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(languageFlagReceiver);
        Log.d("ReadingModeActivity", "TTS LocalBroadcastReceiver unregistered");

        // Stop and release the main instance and TTS
        mainInstance.stopAndReleaseTts();

        // Clear the application cache directory to free storage
        clearCache();

        // Delay executor shutdowns
        handler.postDelayed(() -> {
            if (!generateAudioFileExecutor.isShutdown()) {
                generateAudioFileExecutor.shutdown();
            }
            if (!executorService.isShutdown()) {
                executorService.shutdown();
            }
        }, 300);

        super.onDestroy(); // Call the superclass method last
    }
}
