/*
 * Robolectric tests for reading aloud with an AI voice. setUp empties the external files directory
 * and registers one system voice, so each test installs any model it needs itself. The tests drive
 * MainActivity's speakText, VoiceSelectionActivity's download button and the Main engine directly,
 * then wait with TestSupport.idleUntil for results that only arrive after the call returns. Only
 * the download test starts an HTTP server, and tearDown stops it.
 */
package com.example.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.k2fsa.sherpa.onnx.Main;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reading aloud with an AI voice (Main.synthesizeToWav behind the main screen), synthesis without
 * a usable model, and failed voice downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class AiVoiceTest {

    private Context context;
    /**
     * Null unless the download test ran; tearDown stops it so its port is freed before the next
     * test.
     */
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // External files outlive a test under Robolectric: no voice is installed at the start.
        FileUtils.cleanDirectory(context.getExternalFilesDir(null));
        // Registers one en-US voice with Robolectric's TextToSpeech shadow before each test.
        ShadowTextToSpeech.addVoice(VoiceSelectionTest.voice("en-us-x-tpf-local", Locale.US));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void mainScreenReadsAloudWithChosenAiVoice() throws Exception {
        VoiceSelectionTest.installedModel("en_US-kate", "en_US-kate-medium.onnx");
        // As VoiceSelectionActivity leaves them after picking the voice.
        context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).edit()
                .putString("selectedVoiceModel", "en_US-kate").putBoolean("isAIVoice", true).commit();
        // Both preferences are committed synchronously before the activity is built, so it reads
        // them in setup; the length check below divides by this speed of 1.5.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putFloat("playback_speed", 1.5f).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isAIVoiceOn());

        String first = "The quick brown fox jumps over the lazy dog.";
        // One page of two sentences; the asserts below expect them as onnx_speech_0.wav and
        // onnx_speech_1.wav.
        main.splitTextIntoChunksOnnx(List.of(first + " It runs away."), 0);
        main.speakText(0, 0);

        ExoPlayerUtils player = (ExoPlayerUtils) TestSupport.field(main, "exoPlayerUtils");
        // Waits up to 30 s until the player reaches final_speech_0.wav, the played file of the
        // first chunk, which is distinct from the synthesis output onnx_speech_0.wav checked next.
        assertTrue("the first sentence plays", TestSupport.idleUntil(() -> player.getCurrentlyPlayingChunkPath() != null
                && player.getCurrentlyPlayingChunkPath().endsWith("final_speech_0.wav"), 30000));
        File speech = new File(context.getCacheDir(), "onnx_speech_0.wav");
        // 16-bit PCM at the AI voice's 22050 Hz; length follows the text and the saved speed.
        try (RandomAccessFile wav = new RandomAccessFile(speech, "r")) {
            // In the 44-byte WAV header, offset 24 holds the sample rate and 34 the bits per
            // sample, both little-endian, hence reverseBytes.
            wav.seek(24);
            assertEquals(22050, Integer.reverseBytes(wav.readInt()));
            wav.seek(34);
            assertEquals(16, Short.reverseBytes(wav.readShort()));
            // Samples follow the header at 2 bytes each. The expectation is 14 characters per
            // second times the speed: 44 characters / 21 = 2.095 s, about 46200 samples or 92400
            // data bytes, within 0.05 s.
            double seconds = (wav.length() - 44) / 2.0 / 22050;
            assertEquals(first.length() / (14 * 1.5), seconds, 0.05);
        }
        // The second sentence gets its own file within 5 s.
        assertTrue(TestSupport.idleUntil(() -> new File(context.getCacheDir(), "onnx_speech_1.wav").isFile(), 5000));
    }

    @Test
    public void aiReadingReportsFailureWithoutUsableModel() throws Exception {
        // AI voice on, but no voice model chosen.
        context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).edit().putBoolean("isAIVoice", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExoPlayerUtils player = (ExoPlayerUtils) TestSupport.field(main, "exoPlayerUtils");
        main.splitTextIntoChunksOnnx(List.of("Hello there."), 0);

        Dialog previous = null;
        // Attempt 0 runs with no selectedVoiceModel, attempt 1 with en_US-tom, whose files setUp's
        // cleanup leaves absent. Each call must show a new loading dialog, compared against the
        // one from the attempt before.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (attempt == 1) {
                // A model chosen whose files are not there.
                context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).edit()
                        .putString("selectedVoiceModel", "en_US-tom").commit();
            }
            main.speakText(0, 0);
            Dialog loading = (Dialog) TestSupport.field(main, "customProgressDialogMini");
            assertTrue(loading != null && loading != previous);
            previous = loading;
            // The failed synthesis takes the loading dialog down (the clock stays, so its own 5 s
            // timeout does not).
            long end = System.currentTimeMillis() + 10000;
            while (loading.isShowing() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertFalse(loading.isShowing());
            // No wav file and nothing playing show that the failure stops before any output.
            assertFalse(new File(context.getCacheDir(), "onnx_speech_0.wav").exists());
            assertNull(player.getCurrentlyPlayingChunkPath());
        }
    }

    @Test
    public void failedDownloadsShowErrorAndLeaveVoiceUninstalled() throws Exception {
        File served = Files.createTempDirectory("served").toFile();   // serves nothing: 404
        server = VoiceSelectionTest.serve(served, new ArrayList<>());
        List<TextView> rows = new ArrayList<>();
        List<Button> buttons = new ArrayList<>();
        List<VoiceSelectionActivity> activities = new ArrayList<>();
        List<AlertDialog> errors = new ArrayList<>();

        // Round 0 downloads from the empty server; round 1 sets downloadHost to a closed port,
        // which DownloadHost.resolve puts in place of the host in the download URLs.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                // A host that refuses the connection.
                int closedPort;
                // Port 0 binds a free port; closing the socket leaves nothing listening there, so
                // the connection is refused.
                try (ServerSocket socket = new ServerSocket(0)) {
                    closedPort = socket.getLocalPort();
                }
                context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE).edit()
                        .putString("downloadHost", "http://127.0.0.1:" + closedPort).commit();
            }
            Intent intent = new Intent(context, VoiceSelectionActivity.class).putExtra("selectedLocale", "en_US");
            activities.add(Robolectric.buildActivity(VoiceSelectionActivity.class, intent).setup().get());
            VoiceSelectionTest.engineReady();
            View kate = VoiceSelectionTest.row(VoiceSelectionTest.voiceList(), "Kate");
            rows.add(kate.findViewById(R.id.statusText));
            buttons.add(kate.findViewById(R.id.downloadButton));
            buttons.get(i).performClick();

            // The dialog must not be one seen in an earlier round, so round 1 cannot pass on round
            // 0's error.
            assertTrue("error shown", TestSupport.idleUntil(() -> {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && !errors.contains(dialog) && dialog.isShowing();
            }, 10000));
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            errors.add(error);
            assertEquals("Download failed, please try again", shadowOf(error).getMessage().toString());
        }

        // After both failures no model file is on disk and no voice is saved as selected.
        File files = context.getExternalFilesDir(null);
        assertFalse(new File(files, "voice_models/en_US-kate/en_US-kate-medium.onnx").exists());
        assertEquals(null, context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).getString("selectedVoiceModel", null));
        for (TextView status : rows) {
            assertEquals(View.GONE, status.getVisibility());
        }
        // Once the download's progress (about 17 s) has run, its status check ends: the button
        // offers a retry and no loading dialog stays.
        assertTrue(TestSupport.idleUntil(() -> buttons.stream().allMatch(b -> b.isEnabled() && "Retry".contentEquals(b.getText())), 40000));
        // The activities are kept in a list so both rounds' loading dialogs can be checked after
        // the retry wait.
        for (VoiceSelectionActivity activity : activities) {
            Dialog loading = (Dialog) TestSupport.field(activity, "loadingDialog");
            assertTrue(loading == null || !loading.isShowing());
        }
    }

    /** A switch to a voice whose model is missing leaves the next synthesis to build the saved one. */
    @Test
    public void failedVoiceSwitchLetsTheNextSynthesisInitialize() throws Exception {
        // The engine is created directly, without any activity around it.
        Main engine = new Main();
        File wav = new File(context.getCacheDir(), "ai.wav");
        List<Boolean> reinitializing = new ArrayList<>();
        // Records isReinitializingTts from each initialization broadcast; the default of true
        // keeps a broadcast without the extra from counting as false.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reinitializing.add(intent.getBooleanExtra("isReinitializingTts", true));
            }
        }, new IntentFilter("com.ttstools.voicepal.TTS_INITIALIZATION_FLAG"));
        // As the engine takes VoiceSelectionActivity's INITIALIZE_TTS broadcast for a voice not there.
        ReflectionHelpers.callInstanceMethod(engine, "initTtsWithModel", ClassParameter.from(String.class, "voice_models/en_US-tom"),
                ClassParameter.from(String.class, "en_US-tom-medium.onnx"), ClassParameter.from(String.class, "espeak-ng-data"),
                ClassParameter.from(Context.class, context));
        // A false value marks that the failed initialization for en_US-tom has ended.
        assertTrue(TestSupport.idleUntil(() -> reinitializing.contains(false), 10000));

        VoiceSelectionTest.installedModel("en_US-kate", "en_US-kate-medium.onnx");
        context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).edit().putString("selectedVoiceModel", "en_US-kate").commit();
        boolean[] spoken = {false};
        // The array lets the lambda set the result; spoken is checked straight after the call, so
        // the callback must have run before synthesizeToWav returns.
        engine.synthesizeToWav(context, "Hello there.", wav.getPath(), 1f, 0, (success, path) -> spoken[0] = success);
        assertTrue(spoken[0]);
    }
}
