/*
 * Exercises the voice screens, with voices registered on ShadowTextToSpeech and a receiver
 * recording the local broadcasts the voice screens send. Tests start VoiceSelectionActivity for a
 * locale, answer its engine's init with engineReady, then find rows in the latest dialog's list
 * and tap them. Saved choices are read from tts_settings and checked against the recorded
 * broadcasts and MainActivity's fields. AI voices count as installed once installedModel writes
 * their files under external storage; the download test instead fetches them from an HttpServer
 * whose address serve stores in appPreferences. External files are wiped before each test, and the
 * server is stopped after it.
 */
package com.example.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Voice settings (languages with their voice counts), voice selection (standard and AI voices,
 * the gold dialog, the broadcasts MainActivity takes) and downloading an AI voice from a static
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSelectionTest {

    /**
     * The path prefix every zip is served under and that the download is expected to request; the
     * served folder mirrors it.
     */
    static final String ZIP_PATH = "/p/YOUR_PAR_TOKEN/n/YOUR_NAMESPACE/b/YOUR_BUCKET/o/";

    private Context context;
    /**
     * Every recorded broadcast in arrival order; a test clears it between steps when only later
     * ones matter.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Registered with LocalBroadcastManager, so it sees only broadcasts sent through that manager
     * in this process.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // External files outlive a test under Robolectric: no voice is installed at the start.
        FileUtils.cleanDirectory(context.getExternalFilesDir(null));
        // Three en_US voices and one en_GB voice; the names fix which voice a row maps to, for
        // example Ivy saves en-us-x-tpf-local.
        ShadowTextToSpeech.addVoice(voice("en-us-x-tpf-local", Locale.US));
        ShadowTextToSpeech.addVoice(voice("en-us-x-iol-local", Locale.US));
        ShadowTextToSpeech.addVoice(voice("en-us-x-network", Locale.US));
        ShadowTextToSpeech.addVoice(voice("en-gb-x-gba-local", Locale.UK));
        IntentFilter filter = new IntentFilter();
        // The four actions the app sends when a voice or language changes.
        for (String action : new String[]{"com.example.UPDATE_TTS_VOICE", "com.ttstools.voicepal.INITIALIZE_TTS",
                "com.ttstools.voicepal.SET_AI_VOICE_FLAG", "com.ttstools.voicepal.UPDATE_LANGUAGE_FLAG"}) {
            filter.addAction(action);
        }
        // Registered on the application context, so broadcasts from any activity reach it.
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) closes the server at once, without waiting for exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void voiceSettingsListsLanguagesWithCountsAndOpensSelection() {
        VoiceSettingsActivity activity = Robolectric.buildActivity(VoiceSettingsActivity.class).setup().get();
        // The engine reports SUCCESS, so the language list is built from the registered voices.
        engineReady();

        ListView list = activity.findViewById(R.id.listViewLanguages);
        // en_GB and en_US give two rows, United Kingdom first; of the three US voices registered,
        // the row reports two.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("English (United Kingdom) - 1 Voices available", list.getAdapter().getItem(0));
        assertEquals("English (United States) - 2 Voices available", list.getAdapter().getItem(1));

        // Tapping row 1 opens voice selection for that row's locale.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoiceSelectionActivity.class.getName(), started.getComponent().getClassName());
        // The locale is passed in Locale.toString form, as in en_US.
        assertEquals("en_US", started.getStringExtra("selectedLocale"));
    }

    @Test
    public void pickingStandardVoiceSavesPreviewsAndUpdatesMainScreen() throws Exception {
        // MainActivity is created first, so its receiver is registered when the choice is
        // broadcast.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VoiceSelectionActivity selection = startSelection("en_US");

        View ivy = row(voiceList(), "Ivy");
        // A standard voice needs no download, so its row shows Ready.
        assertEquals("Ready", ((TextView) ivy.findViewById(R.id.statusText)).getText().toString());
        ivy.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        assertEquals("en-us-x-tpf-local", prefs.getString("en_US", null));
        // An empty model string marks a standard voice; AI voices store a model name here.
        assertEquals("", prefs.getString("selectedVoiceModel", null));
        // The preview is spoken on the selection screen's own engine.
        assertTrue(shadowOf((TextToSpeech) TestSupport.field(selection, "tts")).getLastSpokenText().startsWith("Hello, I can read English"));
        // Exactly one update broadcast, naming the locale whose voice changed.
        Intent update = only("com.example.UPDATE_TTS_VOICE");
        assertEquals("en_US", update.getStringExtra("locale"));
        // MainActivity's receiver hands the voice to its speaking engine.
        assertEquals("en-us-x-tpf-local", shadowOf((TextToSpeech) TestSupport.field(main, "ttsSpeak")).getCurrentVoice().getName());
    }

    @Test
    public void pickingAiVoicesSavesModelAndSwitchesMainScreen() throws Exception {
        // Two models on disk: one folder with a single onnx file, one with a model and a voices
        // file.
        installedModel("en_US-kate", "en_US-kate-medium.onnx");
        installedModel("kokoro-en_US", "model.onnx", "voices.bin");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VoiceSelectionActivity selection = startSelection("en_US");
        SharedPreferences prefs = context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        // The phone's player takes any preview clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));

        // Silver voice: its preview plays, and it is saved and broadcast at once.
        row(voiceList(), "Kate").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The preview has started playing on the screen's MediaPlayer.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) TestSupport.field(selection, "mediaPlayer")).getState());
        assertEquals("en_US-kate", prefs.getString("selectedVoiceModel", null));
        // en_US yields the country code us, which is saved and sent in the language flag
        // broadcast.
        assertEquals("us", prefs.getString("selected_country_code", null));
        assertTrue(prefs.getBoolean("isAIVoice", false));
        // MainActivity took the broadcast and turned the AI voice on.
        assertTrue(main.isAIVoiceOn());
        Intent init = only("com.ttstools.voicepal.INITIALIZE_TTS");
        // modelDir is relative to external files: voice_models plus the model's folder name.
        assertEquals("voice_models/en_US-kate", init.getStringExtra("modelDir"));
        assertEquals("en_US-kate-medium.onnx", init.getStringExtra("modelName"));
        assertEquals("us", only("com.ttstools.voicepal.UPDATE_LANGUAGE_FLAG").getStringExtra("country_code"));
        // Cleared so the gold step's checks see only its own broadcasts.
        broadcasts.clear();

        // Gold voice: the gold dialog first; OK applies the choice.
        Dialog voices = ShadowDialog.getLatestDialog();
        row(voiceList(), "Dorothy").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog gold = ShadowDialog.getLatestDialog();
        // A second dialog opens over the voice list, and nothing is broadcast until OK.
        assertTrue(gold != voices && gold.isShowing());
        assertTrue(broadcasts.isEmpty());
        gold.findViewById(R.id.buttonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(gold.isShowing());
        // The saved model joins folder name and speaker id with a colon: kokoro-en_US with speaker
        // 3 gives kokoro-en_US:3.
        assertEquals("kokoro-en_US:3", prefs.getString("selectedVoiceModel", null));
        assertEquals(3, prefs.getInt("selectedSid", -1));
        assertEquals("model.onnx", only("com.ttstools.voicepal.INITIALIZE_TTS").getStringExtra("modelName"));
        Intent flag = only("com.ttstools.voicepal.SET_AI_VOICE_FLAG");
        // The flag broadcast marks the model as Kokoro, and MainActivity's fields show it took
        // both the flag and the speaker.
        assertTrue(flag.getBooleanExtra("isKokoro", false));
        assertEquals(3, (int) TestSupport.field(main, "sid"));
        assertTrue((boolean) TestSupport.field(main, "isKokoro"));
    }

    /** A second speaker of a two-speaker model: the row's speaker is the one saved and used. */
    @Test
    public void downloadButtonFetchesAndUnpacksVoiceThenRowIsReady() throws Exception {
        // A temporary folder the server serves from, laid out under ZIP_PATH.
        File served = Files.createTempDirectory("served").toFile();
        // Three archives: the voice model, shared phoneme data, and native libraries for two ABIs.
        zip(new File(served, ZIP_PATH + "en_GB-semaine.zip"), "en_GB-semaine/en_GB-semaine-medium.onnx", "en_GB-semaine/en_GB-semaine-medium.onnx.json");
        zip(new File(served, ZIP_PATH + "espeak-ng-data.zip"), "espeak-ng-data/phontab", "espeak-ng-data/en_dict");
        zip(new File(served, ZIP_PATH + "jniLibs3.zip"), "arm64-v8a/libsherpa-onnx-jni.so", "x86_64/libsherpa-onnx-jni.so");
        List<String> requested = Collections.synchronizedList(new ArrayList<>());
        // serve also points the app's download host at this server.
        server = serve(served, requested);
        VoiceSelectionActivity selection = startSelection("en_GB");

        View felix = row(voiceList(), "Felix");
        Button download = felix.findViewById(R.id.downloadButton);
        TextView status = felix.findViewById(R.id.statusText);
        // The download button shows only while the voice is missing.
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();

        SharedPreferences prefs = context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE);
        // The voice is saved once every download is unpacked and the progress has run.
        assertTrue("voice saved", TestSupport.idleUntil(() -> prefs.getString("selectedVoiceModel", null) != null, 40000));
        assertEquals("Ready", status.getText().toString());
        assertEquals(View.GONE, download.getVisibility());
        File files = context.getExternalFilesDir(null);
        // Each archive lands in its own place: the model under voice_models, espeak data at the
        // root, and libraries under jniLibs.
        assertTrue(new File(files, "voice_models/en_GB-semaine/en_GB-semaine-medium.onnx").isFile());
        assertTrue(new File(files, "espeak-ng-data/phontab").isFile());
        assertTrue(new File(files, "jniLibs/arm64-v8a/libsherpa-onnx-jni.so").isFile());
        assertTrue(requested.contains(ZIP_PATH + "en_GB-semaine.zip"));
        // Felix is speaker 1 of en_GB-semaine, giving en_GB-semaine:1.
        assertEquals("en_GB-semaine:1", prefs.getString("selectedVoiceModel", null));
        assertEquals(1, prefs.getInt("selectedSid", -1));
        assertTrue(prefs.getBoolean("isAIVoice", false));
        assertTrue(broadcasts.stream().anyMatch(i -> "voice_models/en_GB-semaine".equals(i.getStringExtra("modelDir"))));
        assertEquals(1, only("com.ttstools.voicepal.SET_AI_VOICE_FLAG").getIntExtra("sid", -1));
        // One voice list is open again, in place of the first, and the screen stays.
        TestSupport.idleUntil(() -> false, 1000);
        // Counts showing dialogs that hold a voice list; exactly one means the old list was
        // replaced, not stacked.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.listViewVoices) != null).count());
        assertFalse(selection.isFinishing());
    }

    /** Arabic and Persian voices are listed for their locales, whatever the phone's language. */
    @Test
    public void aiVoicesAreFoundByLanguageInAnyPhoneLanguage() {
        Locale phone = Locale.getDefault();
        // A German default changes display names, yet the rows must still be found by the
        // requested locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            startSelection("ar_JO");
            row(voiceList(), "Kareem");
            startSelection("fa_IR");
            row(voiceList(), "Farhad");
            startSelection("en_US");
            row(voiceList(), "Kate");
        } finally {
            // Restored so later tests in the same JVM see the original default.
            Locale.setDefault(phone);
        }
    }

    // --- helpers ---

    private VoiceSelectionActivity startSelection(String locale) {
        // The same extra VoiceSettingsActivity sends when a language is tapped.
        Intent intent = new Intent(context, VoiceSelectionActivity.class).putExtra("selectedLocale", locale);
        VoiceSelectionActivity activity = Robolectric.buildActivity(VoiceSelectionActivity.class, intent).setup().get();
        engineReady();
        return activity;
    }

    /** The Android voice engine the activity just made reports that it is ready. */
    static void engineReady() {
        // Fires the init listener of the newest engine, then runs what that posted, so the screen
        // proceeds as if the engine had bound.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView voiceList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("voice selection dialog shown", dialog);
        return dialog.findViewById(R.id.listViewVoices);
    }

    /** The row the list shows for the voice with this name (laid out as the screen does). */
    static View row(ListView list, String name) {
        // Lays the list out tall enough that ListView creates a child view for every row; without
        // layout it has no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.voiceName)).getText().toString())) {
                return child;
            }
        }
        // Fails the test if no row carries the name.
        throw new AssertionError("no row " + name);
    }

    private Intent only(String action) {
        Intent found = null;
        // A copy is iterated, so a broadcast arriving meanwhile cannot disturb the loop.
        for (Intent intent : new ArrayList<>(broadcasts)) {
            if (action.equals(intent.getAction())) {
                // A second broadcast of the same action fails the test.
                assertTrue("one " + action, found == null);
                found = intent;
            }
        }
        assertNotNull(action + " sent", found);
        return found;
    }

    static Voice voice(String name, Locale locale) {
        // High quality, normal latency, no network needed and no features.
        return new Voice(name, locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet());
    }

    /** A model folder under voice_models plus the shared data the rows check for. */
    static void installedModel(String folder, String... files) throws IOException {
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        for (String f : files) {
            // Each file gets short text made from its own name.
            write(new File(root, "voice_models/" + folder + "/" + f));
        }
        // The shared data is written on every call; a second call overwrites it.
        write(new File(root, "espeak-ng-data/phontab"));
        write(new File(root, "jniLibs/x86_64/libsherpa-onnx-jni.so"));
    }

    static void write(File file) throws IOException {
        // Parent folders are created first; mkdirs returns false when they already exist, and that
        // result is ignored.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("contents of " + file.getName()).getBytes());
    }

    static void zip(File zip, String... entries) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                // Entry names include their folder, so unpacking recreates the folder layout.
                out.putNextEntry(new ZipEntry(entry));
                out.write(("contents of " + entry).getBytes());
                out.closeEntry();
            }
        }
    }

    /**
     * A plain static file server for the folder, recording the paths asked for; the download host
     * setting points at it.
     */
    static HttpServer serve(File root, List<String> requested) throws IOException {
        // Port 0 asks the system for a free port, and a backlog of 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            // The request path is resolved under the served folder, so a ZIP_PATH request maps to
            // the file zip wrote there.
            File file = new File(root, path);
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends the response.
            exchange.close();
        });
        server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("appPreferences", Context.MODE_PRIVATE).edit()
                .putString("downloadHost", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        return server;
    }
}
