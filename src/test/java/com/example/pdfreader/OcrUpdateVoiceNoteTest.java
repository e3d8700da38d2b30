/*
 * Tests three main-screen features with the outside world replaced: installing the OCR module
 * through the Play feature-delivery API, downloading the native-library update, and dictating a
 * note with a headset button. PlayStoreShadow stands in for the store's install manager, and a
 * local HttpServer serves the update, its address written into preferences before the activity
 * starts. For dictation, Robolectric's speech recognizer and audio manager shadows are driven
 * through the activity's media session. The store's record is static and shared by all tests, so
 * reset clears it before each test, and stopServer stops any server afterwards. Private members of
 * MainActivity and the media session are reached by reflection.
 */
package com.example.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Main-screen jobs: the OCR module and its page list, the native-library update and voice notes by headset. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OcrUpdateVoiceNoteTest.PlayStoreShadow.class)
public class OcrUpdateVoiceNoteTest {

    /**
     * The Play Store's install service: SplitInstallManagerFactory hands out this manager, which
     * records the requested modules and keeps the registered listeners, so that a test can finish
     * an install the way the store reports it.
     */
    @Implements(SplitInstallManagerFactory.class)
    public static class PlayStoreShadow {
        /**
         * Modules reported as installed; only finishInstall adds to it.
         */
        static final Set<String> installed = new HashSet<>();
        /**
         * Module names from every startInstall call, in the order they came.
         */
        static final List<String> requested = new ArrayList<>();
        /**
         * Listeners the app registered; finishInstall notifies each of them.
         */
        static final Set<SplitInstallStateUpdatedListener> listeners = new HashSet<>();

        /**
         * Each factory call returns a new proxy, but all proxies share the static record; a call
         * to any method not listed throws UnsupportedOperationException, so an unexpected store
         * call fails the test.
         */
        @Implementation
        protected static SplitInstallManager create(Context context) {
            return (SplitInstallManager) Proxy.newProxyInstance(SplitInstallManager.class.getClassLoader(),
                    new Class<?>[]{SplitInstallManager.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            // Returns a copy, so the caller cannot change the record.
                            case "getInstalledModules": return new HashSet<>(installed);
                            case "registerListener": listeners.add((SplitInstallStateUpdatedListener) args[0]); return null;
                            case "unregisterListener": listeners.remove(args[0]); return null;
                            case "startInstall":
                                requested.addAll(((SplitInstallRequest) args[0]).getModuleNames());
                                // The task completes at once, with the count of requested names as
                                // its session id; the first request for one module gives 1.
                                return Tasks.forResult(requested.size());
                            default: throw new UnsupportedOperationException(method.getName());
                        }
                    });
        }

        /**
         * Adds the module to the installed set before notifying, so a listener that asks for the
         * installed modules already sees it; the state reports session 1 as INSTALLED with 100 of
         * 100 bytes.
         */
        static void finishInstall(String module) {
            installed.add(module);
            SplitInstallSessionState state = SplitInstallSessionState.create(1, SplitInstallSessionStatus.INSTALLED,
                    0, 100, 100, Collections.singletonList(module), Collections.emptyList());
            // Iterates over a copy, so a listener may unregister during its callback without a
            // ConcurrentModificationException.
            for (SplitInstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
                listener.onStateUpdate(state);
            }
        }
    }

    /**
     * Started by serve, and only in the update tests; stopped after each test.
     */
    private HttpServer server;

    // Job 31: the OCR capture screen's page list, one row per captured image; a tap reports the
    // row's current index, also once a page above it is removed.
    @Test
    public void thumbnailRowsAreLabelledByPageAndReportRetakeAndDelete() {
        List<String> taps = new ArrayList<>();
        List<Uri> pages = new ArrayList<>(List.of(Uri.parse("file:///a.jpg"), Uri.parse("file:///b.jpg")));
        ThumbnailAdapter adapter = new ThumbnailAdapter(pages, app(),
                new ThumbnailAdapter.ThumbnailAdapterListener() {
                    @Override public void onDeleteClick(int position) { taps.add("delete " + position); }
                    @Override public void onRetakeClick(int position) { taps.add("retake " + position); }
                });
        assertEquals(2, adapter.getItemCount());
        RecyclerView list = new RecyclerView(app());
        list.setLayoutManager(new LinearLayoutManager(app()));
        list.setAdapter(adapter);
        // Measured and laid out tall enough for both rows to be bound;
        // findViewHolderForAdapterPosition returns null for a row that is not bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        ThumbnailAdapter.ThumbnailViewHolder row = (ThumbnailAdapter.ThumbnailViewHolder) list.findViewHolderForAdapterPosition(1);

        // Row labels are 1-based: position 1 reads "Page 2".
        assertEquals("Page 2", row.textViewPage.getText().toString());
        row.buttonRetake.performClick();
        row.buttonDelete.performClick();
        // Removing the first page and notifying shifts this row to position 0; the next delete
        // reporting 0 shows the listener receives the row's current position, not the one it was
        // bound with.
        pages.remove(0);
        adapter.notifyItemRemoved(0);
        row.buttonDelete.performClick();
        assertEquals(List.of("retake 1", "delete 1", "delete 0"), taps);
    }

    @Before
    public void reset() {
        // Static state survives from one test to the next in the same JVM, so it is cleared here.
        PlayStoreShadow.installed.clear();
        PlayStoreShadow.requested.clear();
        PlayStoreShadow.listeners.clear();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during start-up before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Where the menu's OCR button hands on (the menu layout belongs to the main-screen work). */
    private static void menuOcr(MainActivity activity) throws Exception {
        // showOcrInitialDialog is private, so it is called by reflection.
        Method show = MainActivity.class.getDeclaredMethod("showOcrInitialDialog");
        show.setAccessible(true);
        show.invoke(activity);
    }

    @Test
    public void ocrFirstTimeDialogThenInstallThenCaptureScreenByClassName() throws Exception {
        MainActivity activity = startMain();
        // Drops anything requested during start-up, so only the menu's requests are counted.
        PlayStoreShadow.requested.clear();

        menuOcr(activity);
        Dialog ocr = ShadowDialog.getLatestDialog();
        // The first Start shows the first-time dialog instead of requesting an install.
        ocr.findViewById(R.id.buttonStart).performClick();
        Dialog firstTime = ShadowDialog.getLatestDialog();
        assertNotNull(firstTime.findViewById(R.id.dialogMessage));
        firstTime.findViewById(R.id.buttonOk).performClick();
        assertFalse(firstTime.isShowing());
        assertTrue(PlayStoreShadow.requested.isEmpty());

        // The second time, Start requests the "OCR" module from the store.
        menuOcr(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonStart).performClick();
        assertEquals(List.of("OCR"), PlayStoreShadow.requested);

        // Reporting the install through the listeners is what starts the capture screen.
        PlayStoreShadow.finishInstall("OCR");
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the capture screen starts once the module is installed", capture);
        assertEquals("com.example.ocr.OcrCaptureActivity", capture.getComponent().getClassName());

        // Installed, Start opens the capture screen at once.
        menuOcr(activity);
        // Once the module is installed, Start opens the capture screen without any further
        // request.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonStart).performClick();
        assertEquals("com.example.ocr.OcrCaptureActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void serve(byte[] zip) throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the preferences below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the update path is served, and only when a zip is given; anything else gets 404
            // with no body (length -1).
            if (zip != null && exchange.getRequestURI().getPath().equals("/libs/jniLibsUpdate.zip")) {
                exchange.sendResponseHeaders(200, zip.length);
                exchange.getResponseBody().write(zip);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // Points downloads at the local server and clears the first-launch flag before the
        // activity starts.
        app().getSharedPreferences("appPreferences", Context.MODE_PRIVATE).edit()
                .putString("downloadHost", "http://127.0.0.1:" + server.getAddress().getPort())
                .putBoolean("isFirstLaunch", false)
                .commit();
    }

    /**
     * Two entries under arm64-v8a whose contents are "ELF " plus the entry name, so each unpacked
     * file can be checked by its content.
     */
    private static byte[] libsZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"arm64-v8a/libonnxruntime2.so", "arm64-v8a/libsherpa-onnx-jni2.so"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("ELF " + name).getBytes());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void nativeLibrariesAreDownloadedUnpackedAndTheResultShown() throws Exception {
        serve(libsZip());

        MainActivity activity = startMain();
        // Waits for the result dialog, recognised by its update summary view.
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.updateSummary) != null, 10000));

        // Unpacked under the external files folder in jniLibs, keeping the paths from the zip.
        File lib = new File(activity.getExternalFilesDir(null), "jniLibs/arm64-v8a/libsherpa-onnx-jni2.so");
        assertEquals("ELF arm64-v8a/libsherpa-onnx-jni2.so", new String(Files.readAllBytes(lib.toPath())));
        assertTrue(JniLibsUpdater.areNewJniLibsInstalled(activity));
        Dialog result = ShadowDialog.getLatestDialog();
        result.findViewById(R.id.buttonOk).performClick();
        assertFalse(result.isShowing());
    }

    @Test
    public void aFailedUpdateShowsTheErrorAndInstallsNothing() throws Exception {
        // No zip: the update request gets 404.
        serve(null);

        MainActivity activity = startMain();
        assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Failed", shadowOf(error).getTitle().toString());
        // The error message names the path that was requested.
        assertTrue(shadowOf(error).getMessage().toString().contains("/libs/jniLibsUpdate.zip"));
        assertFalse(JniLibsUpdater.areNewJniLibsInstalled(activity));
    }

    /** A download cut inside the second library: the error shows and no library is left. */
    @Test
    public void aCutDownloadLeavesNoPartialLibrary() throws Exception {
        byte[] zip = libsZip();
        // ISO-8859-1 maps each byte to one character, so the index is a byte offset; the download
        // ends 12 bytes after the start of the first "jni2.so", which is 5 bytes past the end of
        // that match.
        serve(java.util.Arrays.copyOf(zip, new String(zip, "ISO-8859-1").indexOf("jni2.so") + 12));

        MainActivity activity = startMain();
        assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertFalse(JniLibsUpdater.areNewJniLibsInstalled(activity));
    }

    /** The headset's previous/rewind key, as the media session receives it. */
    private static void headsetPrevious(MainActivity activity) throws Exception {
        // Reads the private mediaSession field, then the session's mImpl and its getCallback(), to
        // reach the callback the activity registered.
        Field field = MainActivity.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        MediaSessionCompat session = (MediaSessionCompat) field.get(activity);
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Object sessionImpl = impl.get(session);
        Method getCallback = sessionImpl.getClass().getMethod("getCallback");
        getCallback.setAccessible(true);
        MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) getCallback.invoke(sessionImpl);
        // A key-down press of the previous key, wrapped in a media-button intent as the session
        // receives it.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        // The callback must report the button event as handled.
        assertTrue(callback.onMediaButtonEvent(button));
    }

    @Test
    public void headsetPreviousDictatesANoteForThePlayingDocument() throws Exception {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Bluetooth SCO available off call stands for a connected headset.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        MainActivity activity = startMain();

        headsetPrevious(activity);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull("speech recognition started", recognizer);
        // While listening, audio is in communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        Bundle results = new Bundle();
        // Several alternatives are given; only the first is expected to become the note.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("buy more tea", "by more tea", "buy more tee")));
        shadowOf(recognizer).triggerOnResults(results);

        NoteDao notes = AppDatabase.getDatabase(app()).noteDao();
        // No document is open, so the note is stored under the key "default".
        assertTrue(TestSupport.idleUntil(() -> !notes.getNotesByDocument("default").isEmpty(), 5000));
        assertEquals("buy more tea", notes.getNotesByDocument("default").get(0).getText());
        assertEquals("nothing read yet: the first page", 1, notes.getNotesByDocument("default").get(0).getPageNumber());
        // After the result, the audio mode is back to normal.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void recognitionErrorOrNoHeadsetSavesNoNote() throws Exception {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        MainActivity activity = startMain();

        // Without SCO, pressing the key creates no recognizer at all.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(false);
        headsetPrevious(activity);
        assertEquals("no headset: no recognition", null, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        headsetPrevious(activity);
        // With a headset, a recognition error must store nothing.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // A condition that never holds simply runs the looper for 500 ms, giving any wrongly saved
        // note time to appear.
        TestSupport.idleUntil(() -> false, 500);
        assertTrue(AppDatabase.getDatabase(app()).noteDao().getNotesByDocument("default").isEmpty());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // After an error, SCO is off and the audio mode is back to normal.
        assertFalse(audio.isBluetoothScoOn());
    }
}
