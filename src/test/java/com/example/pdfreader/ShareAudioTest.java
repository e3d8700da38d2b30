/*
 * Checks the share-audio path from two sources. The first is a reading-mode selection, through the
 * page's custom action-mode callback. The second is a web page selection, through the JavaScript
 * bridge and a floating share button. Both end in checkShared, which polls the main looper until a
 * chooser appears and reads the shared MP3 back through its content URI. WavTextToSpeechShadow
 * shadows TextToSpeech for the whole class; UnboundEngineShadow replaces it in one test and makes
 * synthesis fail on the engine it is flagged on. FileProvider's static path cache is cleared
 * before and after every test.
 */
package com.example.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Set;

/**
 * Share audio (job 17): a selection in reading mode or on a web page becomes an MP3 in the cache,
 * offered through the FileProvider in an ACTION_SEND chooser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WavTextToSpeechShadow.class)
public class ShareAudioTest {

    /**
     * Also the first sentence of the reading-mode text, so selecting 0 to its length covers
     * exactly this sentence, and the MP3 length is checked against it.
     */
    private static final String SELECTED = "Green tea is picked in spring.";

    /**
     * The Robolectric application, used for preferences and the content resolver.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** FileProvider keeps its paths in a static cache, which would hold another test's data folder. */
    @Before
    @After
    public void clearFileProviderPaths() {
        // Emptying the map makes FileProvider work out its paths again on next use.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void readingModeSelection_sharesItsAudioAndStopsReadingAloud() throws Exception {
        // prepare and start come from ReadingModeTest; the locale is stored first so the screen
        // finds a chosen language when it starts.
        ReadingModeTest.prepare();
        // The language chosen in the language dialog.
        app.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).edit()
                .putString("selectedLocale", Locale.getDefault().toString()).commit();
        ReadingModeActivity activity = ReadingModeTest.start(
                ReadingModeTest.textIntent(SELECTED + " It is steamed and dried. Then it is packed.", "file:///doc/tea.txt"));
        activity.findViewById(R.id.buttonSpeak).performClick();
        // Waits until reading aloud has begun, so the later check shows that the selection itself
        // stopped it.
        assertTrue("reading aloud", ReadingModeTest.idleUntil(() -> ReflectionHelpers.<Boolean>getField(activity, "isSpeaking")));

        // The user selects the first sentence, dragging backwards (after a first selection, which
        // sets up the page's selection handles): the platform asks the page's callback for the menu.
        TextView page = ReadingModeTest.pageView(activity);
        Selection.setSelection((Spannable) page.getText(), 0, 1);
        Selection.setSelection((Spannable) page.getText(), SELECTED.length(), 0);
        ActionMode.Callback callback = page.getCustomSelectionActionModeCallback();
        // The menu holds the platform's own items, so the test can check the callback adds its
        // item without removing them.
        RoboMenu menu = new RoboMenu(activity);
        menu.add(Menu.NONE, android.R.id.selectAll, 0, "Select all");
        menu.add(Menu.NONE, android.R.id.copy, 1, "Copy");
        SelectionMode mode = new SelectionMode();
        // onCreateActionMode must return true for the menu to be shown.
        assertTrue(callback.onCreateActionMode(mode, menu));
        assertFalse("a selection stops reading aloud", ReflectionHelpers.<Boolean>getField(activity, "isSpeaking"));
        MenuItem share = menu.findItem(R.id.custom_action_share_mp3);
        assertEquals("Share audio", share.getTitle().toString());
        assertNotNull(menu.findItem(android.R.id.selectAll));

        // The share click is consumed and finishes the action mode.
        assertTrue(callback.onActionItemClicked(mode, share));
        assertTrue(mode.finished);
        checkShared(activity);
        // The latest dialog is the loading dialog, which must be closed once the chooser is up.
        assertFalse("the loading dialog is gone", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void webPageSelection_sharesItsAudio() throws Exception {
        // Opens MainActivity straight into the browser on a bookmark; the page is never relied on,
        // since the bridge is called directly.
        Intent open = new Intent(app, MainActivity.class).setAction("OPEN_WEB_BROWSER").putExtra("bookmarkUrl", "http://127.0.0.1:9/tea.html");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Idling runs the fragment transaction that puts WebBrowserFragment in the container.
        shadowOf(Looper.getMainLooper()).idle();
        WebBrowserFragment browser = (WebBrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        WebView web = browser.requireView().findViewById(R.id.webViewBrowser);

        // The page's selection script reports the selection.
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidInterface");
        // Calls the bridge by reflection, with the method name and signature the page script uses;
        // the four floats give the selection's position.
        bridge.getClass().getMethod("onTextSelectedWithPosition", String.class, float.class, float.class, float.class, float.class)
                .invoke(bridge, SELECTED, 10f, 20f, 200f, 40f);
        // Lets any work the bridge posted to the main thread run before the button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View shareButton = browser.requireView().findViewById(R.id.custombutton2);
        shareButton.performClick();
        // The floating button hides itself once tapped.
        assertEquals(View.GONE, shareButton.getVisibility());

        checkShared(activity);
    }

    /** An engine not bound yet, or failed to start: the conversion ends and its dialog closes. */
    @Test
    @Config(shadows = UnboundEngineShadow.class)
    public void engineNotReady_conversionEndsAndItsDialogCloses() throws Exception {
        ReadingModeTest.prepare();
        app.getSharedPreferences("tts_settings", Context.MODE_PRIVATE).edit()
                .putString("selectedLocale", Locale.getDefault().toString()).commit();
        ReadingModeActivity reading = ReadingModeTest.start(ReadingModeTest.textIntent(SELECTED, "file:///doc/tea.txt"));
        TextView page = ReadingModeTest.pageView(reading);
        Selection.setSelection((Spannable) page.getText(), 0, SELECTED.length());
        ActionMode.Callback callback = page.getCustomSelectionActionModeCallback();
        // Flags the engine held by the reading-mode callback before the share is tapped.
        unbind(callback);
        RoboMenu menu = new RoboMenu(reading);
        callback.onCreateActionMode(new SelectionMode(), menu);
        callback.onActionItemClicked(new SelectionMode(), menu.findItem(R.id.custom_action_share_mp3));
        // The failure is reported by a toast; up to 10 s is allowed for the conversion to give up.
        assertTrue(TestSupport.idleUntil(() -> "Failed to generate audio file".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The loading dialog must not be left open after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Intent open = new Intent(app, MainActivity.class).setAction("OPEN_WEB_BROWSER").putExtra("bookmarkUrl", "http://127.0.0.1:9/tea.html");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Flags the engine held by MainActivity's web-view callback before sharing from the
        // browser.
        unbind(TestSupport.field(main, "webViewActionModeCallback"));
        main.onShareAudioClicked(SELECTED);
        // The loading dialog shows at once and must then close on its own within 10 s.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
    }

    private static void unbind(Object callback) throws Exception {
        // The flag sits on the shadow of that one callback's ttsSave engine, so other engines keep
        // the inherited behaviour.
        Shadow.<UnboundEngineShadow>extract(TestSupport.field(callback, "ttsSave")).unbound = true;
    }

    /** The host's engine; one marked unbound has no voices and rejects a request at once, with no callback. */
    @Implements(TextToSpeech.class)
    public static class UnboundEngineShadow extends WavTextToSpeechShadow {
        /**
         * Set by unbind; while false, every call goes to the inherited behaviour.
         */
        boolean unbound;

        @Implementation
        @Override
        protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) throws IOException {
            // Returning ERROR skips the inherited synthesis, so no file is written.
            return unbound ? TextToSpeech.ERROR : super.synthesizeToFile(text, params, file, utteranceId);
        }

        @Implementation
        @Override
        protected Set<Voice> getVoices() {
            // Null rather than an empty set for a flagged engine.
            return unbound ? null : super.getVoices();
        }
    }

    /** The chooser offers an ACTION_SEND of an MP3 of the selection, readable through its content URI. */
    private void checkShared(Activity activity) throws Exception {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] started = new Intent[1];
        assertTrue("the chooser is started", TestSupport.idleUntil(() -> {
            // Each call pops the next started activity, so intents started before the chooser are
            // drained and skipped.
            started[0] = shadowOf(activity).getNextStartedActivity();
            return started[0] != null && Intent.ACTION_CHOOSER.equals(started[0].getAction());
        }, 20000));
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mpeg", send.getType());
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The URI must carry the app's FileProvider authority so openInputStream resolves it
        // through the provider.
        assertEquals("com.example.pdfreader.fileprovider", stream.getAuthority());
        byte[] mp3;
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            mp3 = in.readAllBytes();
        }
        // The MP3's length must be within 0.15 s of Mp3Host.spokenSeconds for the selection, which
        // ties the file to the selected sentence rather than the whole page.
        assertEquals(Mp3Host.spokenSeconds(SELECTED), Mp3Host.mp3Seconds(mp3), 0.15);
    }

    /** The platform's selection action mode, as far as the callback uses it. */
    private static class SelectionMode extends ActionMode {
        /**
         * Set when the callback finishes the mode after the share click.
         */
        boolean finished;

        @Override
        public void finish() {
            // Only records the call; no platform mode exists to close.
            finished = true;
        }

        @Override
        public void setTitle(CharSequence title) {}

        @Override
        public void setTitle(int resId) {}

        @Override
        public void setSubtitle(CharSequence subtitle) {}

        @Override
        public void setSubtitle(int resId) {}

        @Override
        public void setCustomView(View view) {}

        @Override
        public void invalidate() {}

        @Override
        public Menu getMenu() {
            // Returns null; only finish keeps any state.
            return null;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public CharSequence getSubtitle() {
            return null;
        }

        @Override
        public View getCustomView() {
            return null;
        }

        @Override
        public MenuInflater getMenuInflater() {
            return null;
        }
    }
}
