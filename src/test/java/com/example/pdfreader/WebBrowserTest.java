package com.example.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The web browser (WebBrowserFragment in MainActivity). Robolectric's WebView runs no JavaScript,
 * so each test plays the page's part: it reads the page it serves on 127.0.0.1, takes what
 * readability.js would return for it (the article element) and hands that, as JSON, to the
 * callback of the app's evaluateJavascript, the way the WebView returns the script's result.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {

    private static final String ARTICLE_PAGE = "<html><head><title>Tea</title></head><body>"
            + "<nav>Home | About | Contact</nav>"
            + "<article><h1>Green tea</h1><p>Green tea is picked in spring. It is steamed &amp; dried!</p>"
            + "<p>Is it good? Yes.</p></article></body></html>";

    private HttpServer server;
    private String base;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ARTICLE_PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // The first-launch overlay (tutorial_layout) belongs to the home-screen work; openWebBrowser
        // shows it only while this flag is unset.
        app.getSharedPreferences("TutorialPrefs", Context.MODE_PRIVATE).edit().putBoolean("", false).commit();
        WebBrowserFragment.setLastUrl(""); // static: kept between tests otherwise
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // ---- jobs ----

    /** Job 15: home screen → browser (tutorial, no address), Go/Enter, back, home page, refresh. */
    @Test
    public void openLoadBackHomeRefresh() throws Exception {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        activity.findViewById(R.id.buttonFenixBrowser).performClick();
        idle();
        View root = browser(activity).requireView();
        WebView web = root.findViewById(R.id.webViewBrowser);
        TextToSpeech engine = TestSupport.field(browser(activity), "ttsSave");
        assertEquals(View.VISIBLE, root.findViewById(R.id.tutorialTextView).getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        EditText address = root.findViewById(R.id.websiteAddress);
        address.setText("127.0.0.1:" + server.getAddress().getPort() + "/first.html");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(base + "/first.html", web.getUrl());
        shadowOf(web).pushEntryToHistory(web.getUrl()); // the history a WebView keeps (Robolectric's keeps none)
        assertEquals(View.GONE, root.findViewById(R.id.tutorialTextView).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        address.setText(base + "/second.html");
        root.findViewById(R.id.buttonGo).performClick();
        assertEquals(base + "/second.html", web.getUrl());
        shadowOf(web).pushEntryToHistory(web.getUrl());

        idle();
        activity.onBackPressed();
        assertEquals(base + "/first.html", web.getUrl());

        root.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        app.getSharedPreferences("WebBrowserPrefs", Context.MODE_PRIVATE).edit()
                .putString("homePageUrl", base + "/home.html").commit();
        root.findViewById(R.id.buttonHome).performClick();
        assertEquals(base + "/home.html", web.getUrl());
        shadowOf(web).pushEntryToHistory(web.getUrl());

        idle();
        activity.onBackPressed(); // home.html → first.html, then out of the browser
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
        assertTrue("the browser's engine is released with its view", shadowOf(engine).isShutdown());
    }

    /** Job 16: the speak button runs readability.js; the article is spoken sentence by sentence. */
    @Test
    @Config(shadows = WavTextToSpeechShadow.class)
    public void speakButtonReadsTheArticleAloud() throws Exception {
        MainActivity activity = start(bookmark(base + "/tea.html"));
        WebView web = webView(activity);

        activity.findViewById(R.id.buttonSpeak).performClick();
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue("the Readability class from the npm package", script.contains("function Readability(doc, options)"));
        assertTrue(script.contains("return article.content;"));
        readability(web, readabilityContent(web.getUrl()));

        // "Green tea\n\nGreen tea is picked in spring." "It is steamed & dried!" "Is it good?" "Yes."
        File cache = activity.getCacheDir();
        assertTrue(TestSupport.idleUntil(() -> new File(cache, "audio_chunk_3.wav").exists(), 30000));
        assertEquals("It is steamed & dried!".length(), spokenLength(new File(cache, "audio_chunk_1.wav")));
        assertFalse(new File(cache, "audio_chunk_4.wav").exists());
        ExoPlayerUtils player = TestSupport.field(activity, "exoPlayerUtils");
        String chunks = new File(cache, "audio_chunk_").getAbsolutePath();
        assertTrue(TestSupport.idleUntil(() -> player.getCurrentlyPlayingChunkPath() != null
                && player.getCurrentlyPlayingChunkPath().startsWith(chunks), 10000));
    }

    /** Job 16: web menu → save text to library: web_pages file and a row in folder "web pages". */
    @Test
    public void saveWebPageFromWebMenu() throws Exception {
        MainActivity activity = start(bookmark(base + "/tea.html"));
        WebView web = webView(activity);

        webMenu(activity, R.id.action_save_webpage);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("return article.content;"));
        readability(web, readabilityContent(web.getUrl()));

        File saved = new File(activity.getFilesDir(), "web_pages/It_is_steamed___dried___Is_it_good__Yes..txt");
        assertTrue(saved.exists());
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("Green tea") && text.endsWith("Is it good? Yes."));
        assertFalse(text.contains("Contact"));
        List<Document> rows = AppDatabase.getDatabase(app).documentDao().getDocumentsByFolder("web pages");
        assertEquals(1, rows.size());
        assertEquals("file://" + saved.getAbsolutePath(), rows.get(0).getUri());
        assertEquals(base + "/tea.html", rows.get(0).metadata);
        assertEquals("Web page saved successfully", ShadowToast.getTextOfLatestToast());

        // Two pages whose titles are in another script and of one length are two files.
        activity.saveExtractedTextToFile("Первая страница. Это про чай.", base + "/a.html");
        activity.saveExtractedTextToFile("Вторая страница. Это про сыр.", base + "/b.html");
        idle();
        assertEquals(3, AppDatabase.getDatabase(app).documentDao().getDocumentsByFolder("web pages").size());

        // A page's own scripts reach only the selection report, not saving, speech or MP3.
        List<String> reachable = new java.util.ArrayList<>();
        for (Method m : shadowOf(web).getJavascriptInterface("AndroidInterface").getClass().getMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) {
                reachable.add(m.getName());
            }
        }
        assertEquals(List.of("onTextSelectedWithPosition"), reachable);
    }

    /**
     * Job 16, web page to MP3: the save-audio dialog's "web page" option calls extractTextFromWebsite,
     * whose script hands the article to handleWebContentForMP3. The dialog (dialog_save_audio, the
     * MP3 work) holds the progress views the conversion needs, so here only a page without an
     * article is run through: it must stay on the MP3 path and say so.
     */
    @Test
    public void webPageToMp3WithoutArticleSaysSo() throws Exception {
        MainActivity activity = start(bookmark(base + "/tea.html"));
        WebView web = webView(activity);

        browser(activity).extractTextFromWebsite();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("return article.content;"));
        readability(web, "");
        assertEquals("No text extracted from the website.", ShadowToast.getTextOfLatestToast());
    }

    /** Job 17, web part: a selection on the page shows the "Share audio" button; none hides it. */
    @Test
    public void selectionShowsShareAudioButton() throws Exception {
        MainActivity activity = start(bookmark(base + "/tea.html"));
        WebView web = webView(activity);
        View share = browser(activity).requireView().findViewById(R.id.custombutton2);
        assertEquals(View.GONE, share.getVisibility());

        page(web, "onTextSelectedWithPosition", "Green tea", 10f, 20f, 200f, 40f);
        idle();
        assertEquals(View.VISIBLE, share.getVisibility());

        page(web, "onTextSelectedWithPosition", "", 0f, 0f, 0f, 0f);
        idle();
        assertEquals(View.GONE, share.getVisibility());
    }

    /** Job 18, web part: a bookmark opens in the browser; the web menu saves and lists bookmarks. */
    @Test
    public void bookmarksFromAndToTheBrowser() {
        MainActivity activity = start(bookmark(base + "/tea.html"));
        assertEquals(base + "/tea.html", webView(activity).getUrl());

        webMenu(activity, R.id.action_save_bookmark);
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookmarksActivity.class.getName(), save.getComponent().getClassName());
        assertEquals("SAVE_BOOKMARK", save.getAction());
        assertEquals(base + "/tea.html", save.getStringExtra("bookmarkUrl"));
        assertEquals(base + "/tea.html", save.getStringExtra("bookmarkDisplayName"));

        webMenu(activity, R.id.action_view_bookmarks);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookmarksActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(null, view.getAction());
    }

    // ---- rules ----

    /** Which page the browser starts on: the given address, else the saved home page, else the tutorial. */
    @Test
    public void startPageRules() {
        // reading mode sends OPEN_WEB_BROWSER without an address: the browser opens anyway
        MainActivity activity = start(bookmark(null));
        View root = browser(activity).requireView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.tutorialTextView).getVisibility());
        root.findViewById(R.id.buttonHome).performClick();
        assertEquals("Home page not set.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((WebView) root.findViewById(R.id.webViewBrowser)).getUrl());

        // SettingsActivity saves the home page under these names
        app.getSharedPreferences("WebBrowserPrefs", Context.MODE_PRIVATE).edit()
                .putString("homePageUrl", base + "/home.html").commit();
        activity = start(bookmark(null));
        assertEquals(base + "/home.html", webView(activity).getUrl());
        assertEquals(View.GONE, browser(activity).requireView().findViewById(R.id.tutorialTextView).getVisibility());

        activity = start(bookmark(base + "/tea.html"));
        assertEquals(base + "/tea.html", webView(activity).getUrl());
    }

    /** A typed address is trimmed and gets http:// unless it names http or https. */
    @Test
    public void addressNormalisation() {
        MainActivity activity = start(bookmark(base + "/tea.html"));
        View root = browser(activity).requireView();
        EditText address = root.findViewById(R.id.websiteAddress);
        WebView web = root.findViewById(R.id.webViewBrowser);
        String host = "127.0.0.1:" + server.getAddress().getPort();

        String[][] cases = {
                {"  " + host + "/a.html  ", "http://" + host + "/a.html"},
                {"https://" + host + "/b.html", "https://" + host + "/b.html"},
                {"http://" + host + "/c.html", "http://" + host + "/c.html"},
        };
        for (String[] c : cases) {
            address.setText(c[0]);
            root.findViewById(R.id.buttonGo).performClick();
            assertEquals(c[0], c[1], web.getUrl());
        }
    }

    /**
     * Before speech the article's HTML becomes text (tags dropped, entities decoded) and is split
     * after sentence ends of several scripts; each sentence is one audio chunk.
     */
    @Test
    @Config(shadows = WavTextToSpeechShadow.class)
    public void speechTextCleaningAndSentences() throws Exception {
        MainActivity activity = start(bookmark(base + "/tea.html"));
        WebView web = webView(activity);
        activity.findViewById(R.id.buttonSpeak).performClick();
        readability(web, "<div><p>Fish &amp; <b>chips</b>? Yes!</p><p>你好。 再见。</p></div>");

        File cache = activity.getCacheDir();
        assertTrue(TestSupport.idleUntil(() -> new File(cache, "audio_chunk_3.wav").exists(), 30000));
        String[] sentences = {"Fish & chips?", "Yes!", "你好。", "再见。"};
        for (int i = 0; i < sentences.length; i++) {
            assertEquals(sentences[i], sentences[i].length(), spokenLength(new File(cache, "audio_chunk_" + i + ".wav")));
        }
        assertFalse(new File(cache, "audio_chunk_4.wav").exists());
    }

    /**
     * Saving: the text is trimmed; the file is named after the words that follow the first
     * sentence end past 10 characters (up to 70, other than ASCII letters, digits, '.' and '-'
     * made '_'); a text too short for that gets a webpage_ name; the same name again is not saved twice.
     */
    @Test
    public void savedTextNamingRules() throws Exception {
        MainActivity activity = start(bookmark(base + "/tea.html"));
        WebView web = webView(activity);
        File dir = new File(activity.getFilesDir(), "web_pages");

        browser(activity).saveWebPageContent();
        readability(web, "<p>  Über den Tee. Grüner Tee wird im Frühling gepflückt.  </p>");
        idle();
        File first = new File(dir, "Grüner_Tee_wird_im_Frühling_gepflückt..txt");
        assertTrue(first.exists());
        assertEquals("Über den Tee. Grüner Tee wird im Frühling gepflückt.",
                new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8));

        browser(activity).saveWebPageContent();
        readability(web, "<p>Über den Tee. Grüner Tee wird im Frühling gepflückt.</p>");
        idle();
        assertEquals("File already exists. Skipping save operation.", ShadowToast.getTextOfLatestToast());

        browser(activity).saveWebPageContent();
        readability(web, "<p>Short.</p>");
        idle();
        String[] names = dir.list();
        assertEquals(2, names.length);
        assertTrue(List.of(names).toString(), List.of(names).stream().anyMatch(n -> n.matches("webpage_\\d+\\.txt")));
        assertEquals(2, AppDatabase.getDatabase(app).documentDao().getDocumentsByFolder("web pages").size());
    }

    // ---- support ----

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The intent BookmarksActivity (with an address) and ReadingModeActivity (without) send. */
    private Intent bookmark(String url) {
        Intent intent = new Intent(app, MainActivity.class).setAction("OPEN_WEB_BROWSER");
        if (url != null) {
            intent.putExtra("bookmarkUrl", url);
        }
        return intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebBrowserFragment browser(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(fragment), fragment instanceof WebBrowserFragment);
        return (WebBrowserFragment) fragment;
    }

    private static WebView webView(MainActivity activity) {
        return browser(activity).requireView().findViewById(R.id.webViewBrowser);
    }

    private static void webMenu(MainActivity activity, int itemId) {
        browser(activity).requireView().findViewById(R.id.buttonWebMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu);
        assertTrue(menu.getMenu().performIdentifierAction(itemId, 0));
    }

    /** Calls window.AndroidInterface.method(args) as the page's script does; only @JavascriptInterface methods are reachable. */
    private static void page(WebView web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidInterface");
        assertNotNull(bridge);
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                try {
                    m.invoke(bridge, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
                idle();
                return;
            }
        }
        throw new AssertionError("no @JavascriptInterface " + method);
    }

    /** Hands the app's last script its result, as the WebView does: as JSON. */
    private static void readability(WebView web, String content) {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(content));
        idle();
    }

    /** What Readability's parse() gives as article.content for the served page: its article, in a page div. */
    private static String readabilityContent(String url) throws Exception {
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String article = html.substring(html.indexOf("<article>") + 9, html.indexOf("</article>"));
        return "<div id=\"readability-page-1\" class=\"page\">" + article + "</div>";
    }

    /** Characters of text in a WAV written by WavTextToSpeechShadow (14 characters a second). */
    private static int spokenLength(File wav) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            f.seek(40);
            int bytes = Integer.reverseBytes(f.readInt());
            int samples = bytes / 2;
            return (int) Math.ceil(samples * 14.0 / WavTextToSpeechShadow.SAMPLE_RATE);
        }
    }
}
