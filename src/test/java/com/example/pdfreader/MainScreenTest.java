/*
 * Checks the main screen's home and menu buttons and how picked or library-sent documents open,
 * under Robolectric. Documents come from a local ContentProvider registered under the
 * external-storage authority; contentUri maps each file's URI to its bytes and records its size
 * for the provider's query. pick taps the load button and answers the picker with such a URI. PDFs
 * stay in MainActivity and are split into page texts and sentence chunks, while text, EPUB and
 * Word files open in ReadingModeActivity with their text written to a file. A shadow engine
 * reports itself ready, and setUp clears the static page list before each test.
 */
package com.example.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.barteksc.pdfviewer.PDFView;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Main screen: home buttons, the menu, opening a PDF and opening other documents (jobs 1, 2, 3, 8). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.ReadyTextToSpeech.class)
public class MainScreenTest {

    /** The device's speech engine: it comes up and reports so, as a bound engine service does. */
    @Implements(TextToSpeech.class)
    public static class ReadyTextToSpeech extends ShadowTextToSpeech {
        /**
         * Success is returned at once, while the init listener is called later from the main
         * looper, so it runs only after the constructor has returned and the looper is idled.
         */
        @Implementation
        @Override
        protected int initTts() {
            new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
            return TextToSpeech.SUCCESS;
        }
    }

    /** The authority of the documents the picker hands out (Android's external-storage provider). */
    private static final String DOCUMENTS = "com.android.externalstorage.documents";
    /**
     * Set in setUp; its shadow grants permissions and backs the content resolver.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage and microphone permissions are granted up front, so no permission prompt
        // interrupts a test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Registers Documents under the picker's authority, so name, size and type lookups on the
        // test URIs reach it.
        Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
        // The page list is static and outlives an activity; every test starts without a document.
        MainActivity.getPdfTextList().clear();
    }

    private MainActivity start(Intent intent) {
        // Idling runs the work the activity posted during setup, such as the engine's init
        // callback.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private MainActivity startHome() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private View homeButton(MainActivity activity, int id) {
        // The home fragment must be in the container; its buttons are looked up in its own view.
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(home instanceof HomeFragment);
        return home.requireView().findViewById(id);
    }

    /**
     * The document's URI as the picker gives it. Its bytes are served through Robolectric's
     * content resolver (a provider's file descriptors cannot be closed on this JVM).
     */
    private Uri contentUri(File file) {
        // The URI's last path segment is the file name, which Documents uses for the name, size
        // and type.
        Uri uri = new Uri.Builder().scheme("content").authority(DOCUMENTS).appendPath("document").appendPath(file.getName()).build();
        // Each open of the URI gets a fresh stream on the file; a missing file fails the read with
        // IllegalStateException.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        // Sizes are keyed by file name in a static map, so a later file with the same name
        // replaces the entry.
        Documents.sizes.put(file.getName(), file.length());
        return uri;
    }

    /** Stand-in for the provider behind the picker's URIs: names, sizes and types by extension. */
    public static class Documents extends ContentProvider {
        /**
         * Filled by contentUri and shared across tests; a name never registered gives a null size
         * in the query row.
         */
        static final Map<String, Long> sizes = new HashMap<>();
        /**
         * Any extension not listed here gives a null type.
         */
        private static final Map<String, String> TYPES = Map.of(
                "pdf", "application/pdf", "txt", "text/plain", "epub", "application/epub+zip",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(@NonNull Uri uri) {
            // The type comes from the text after the last dot; a name with no dot is looked up
            // whole and matches no key.
            String name = uri.getLastPathSegment();
            return TYPES.get(name.substring(name.lastIndexOf('.') + 1));
        }

        @Override
        public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A single row with the display name and size, whatever projection was asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), sizes.get(uri.getLastPathSegment())});
            return cursor;
        }

        @Override
        public Uri insert(@NonNull Uri uri, ContentValues values) {
            // insert returns null, and delete and update report zero rows changed.
            return null;
        }

        @Override
        public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Taps "Load document" and answers the picker with the given document. */
    private void pick(MainActivity activity, Uri document) {
        homeButton(activity, R.id.buttonChoose).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the picker is started", picker);
        // The picker also shows up among plainly started activities; taking it off here leaves
        // getNextStartedActivity to show only what opening the document starts.
        shadowOf(activity).getNextStartedActivity();
        // Delivers RESULT_OK with the document URI as data, tied to the picker's own intent.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
    }

    @Test
    public void homeButtonsOpenPickerLibraryBrowserBookmarksAndMenu() {
        MainActivity activity = startHome();

        homeButton(activity, R.id.buttonChoose).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(1, picker.requestCode);
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        // The picker must offer at least the PDF, plain text, EPUB and Word types.
        List<String> offered = Arrays.asList(picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(offered.containsAll(List.of("application/pdf", "text/plain", "application/epub+zip",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document")));

        homeButton(activity, R.id.buttonLibrary).performClick();
        assertEquals(LibraryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        homeButton(activity, R.id.action_view_bookmarks).performClick();
        assertEquals(BookmarksActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        homeButton(activity, R.id.buttonMenu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // The menu is a dialog holding the settings button.
        assertNotNull(menu.findViewById(R.id.buttonSettings));

        // The browser: its first-time tutorial goes up and the browser fragment is put into the
        // container (its layout belongs to the browser's job, so only the transaction is seen here).
        List<Fragment> attached = watchAttached(activity);
        homeButton(activity, R.id.buttonFenixBrowser).performClick();
        // The first browser visit shows its tutorial image and its button row.
        assertNotNull(activity.findViewById(R.id.imageViewTutorial));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLayout).getVisibility());
        runPendingTransactions(activity);
        assertTrue(attached.stream().anyMatch(f -> f instanceof WebBrowserFragment));
    }

    private static List<Fragment> watchAttached(MainActivity activity) {
        // Records each fragment just before it attaches; false leaves out fragments in child
        // managers.
        List<Fragment> attached = new ArrayList<>();
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentPreAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
                attached.add(f);
            }
        }, false);
        return attached;
    }

    private static void runPendingTransactions(MainActivity activity) {
        try {
            activity.getSupportFragmentManager().executePendingTransactions();
        } catch (RuntimeException browserLayoutNotHere) {
            // fragment_web_browser is the browser job's layout; the attach has happened by then.
        }
    }

    @Test
    public void menuOpensLibrarySettingsAndBrowserAndAsksForADocumentBeforeSavingAudio() {
        MainActivity activity = startHome();
        homeButton(activity, R.id.buttonMenu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();

        menu.findViewById(R.id.buttonLibrary).performClick();
        assertEquals(LibraryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu.findViewById(R.id.buttonSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // No document loaded on the home screen: save audio asks for one and keeps the menu.
        menu.findViewById(R.id.buttonSaveAudio).performClick();
        // The exact toast text is checked.
        assertEquals("Please open a document first, then click this button again.", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isShowing());

        List<Fragment> attached = watchAttached(activity);
        menu.findViewById(R.id.buttonFenixBrowser).performClick();
        // Choosing the browser closes the menu.
        assertFalse(menu.isShowing());
        runPendingTransactions(activity);
        assertTrue(attached.stream().anyMatch(f -> f instanceof WebBrowserFragment));
    }

    @Test
    public void pickedPdfIsShownAndItsPagesAreExtractedIntoChunks() throws Exception {
        // Three pages and four sentences: two on the first page and one on each of the others.
        File pdf = TestSupport.pdf(new File(app.getFilesDir(), "picked.pdf"),
                "First page one. Still page one.", "Second page here.", "Third page at last.");
        MainActivity activity = startHome();
        pick(activity, contentUri(pdf));

        PDFView pdfView = activity.findViewById(R.id.pdfView);
        assertEquals(View.VISIBLE, pdfView.getVisibility());
        // The viewer loads its pages asynchronously and opens on page index 0.
        assertTrue(TestSupport.idleUntil(() -> pdfView.getPageCount() == 3, 5000));
        assertEquals(0, pdfView.getCurrentPage());

        // Text extraction starts once the voices are ready (or their wait is over).
        assertTrue(TestSupport.idleUntil(() -> MainActivity.getPdfTextList().size() == 3, 15000));
        List<String> pages = MainActivity.getPdfTextList();
        assertTrue(pages.get(0).contains("First page one. Still page one."));
        assertTrue(pages.get(1).contains("Second page here."));
        assertTrue(pages.get(2).contains("Third page at last."));

        // Sentence chunks by id and the page each came from, read from private fields.
        Map<Integer, String> chunkText = TestSupport.field(activity, "chunkIdToTextMap");
        Map<Integer, Integer> chunkPage = TestSupport.field(activity, "chunkIdToPageMap");
        assertTrue(TestSupport.idleUntil(() -> chunkText.size() == 4, 5000));
        assertEquals(List.of("First page one.", "Still page one.", "Second page here.", "Third page at last."),
                List.of(chunkText.get(0), chunkText.get(1), chunkText.get(2), chunkText.get(3)));
        assertEquals(chunkText.keySet(), chunkPage.keySet());
        // Only the order of pages is checked, so the page map may count from 0 or from 1.
        assertTrue(chunkPage.get(1) <= chunkPage.get(2) && chunkPage.get(2) < chunkPage.get(3));

        // A shorter PDF picked next: only its sentences, one running on over its page break.
        pick(activity, contentUri(TestSupport.pdf(new File(app.getFilesDir(), "next.pdf"), "A sentence that runs over the", "page break. One more.")));
        // The map read above is polled, so the activity must clear and refill that same map
        // instead of replacing it.
        assertTrue(TestSupport.idleUntil(() -> "One more.".equals(chunkText.get(1)), 15000));
        // The text cut at the page break is joined into one chunk, and nothing from the first PDF
        // is left.
        assertEquals(Map.of(0, "A sentence that runs over the page break.", 1, "One more."), chunkText);
    }

    @Test
    public void libraryIntentOpensPdfAtSavedPageEvenWhenTheAdIsDue() throws Exception {
        File pdf = TestSupport.pdf(new File(app.getFilesDir(), "library.pdf"), "One.", "Two.", "Three.", "Four.");
        Uri uri = contentUri(pdf);
        // Where the reader left off (page 3, 1-based) and enough opens for an interstitial ad,
        // which the ad stand-in does not fill.
        app.getSharedPreferences("LastPlayedChunk", Context.MODE_PRIVATE).edit()
                .putInt(uri + "_chunkId", 2).putInt(uri + "_pageId", 3).commit();
        app.getSharedPreferences("TutorialPrefs", Context.MODE_PRIVATE).edit().putInt("pdfOpenCounter", 4).commit();

        // As LibraryActivity sends it.
        Intent open = new Intent(app, MainActivity.class).setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity activity = start(open);

        PDFView pdfView = activity.findViewById(R.id.pdfView);
        assertTrue(TestSupport.idleUntil(() -> pdfView.getPageCount() == 4, 5000));
        // Page 3, saved counting from 1, shows as index 2.
        assertEquals(2, pdfView.getCurrentPage());
        assertEquals(View.VISIBLE, pdfView.getVisibility());
        // Text is extracted for all four pages on this path too.
        assertTrue(TestSupport.idleUntil(() -> MainActivity.getPdfTextList().size() == 4, 15000));
    }

    @Test
    public void pdfTutorialShowsOnceAndGoesOnOk() throws Exception {
        File pdf = TestSupport.pdf(new File(app.getFilesDir(), "tutorial.pdf"), "Only page.");
        MainActivity activity = startHome();
        pick(activity, contentUri(pdf));

        ImageView image = activity.findViewById(R.id.imageViewTutorial);
        assertNotNull("the tutorial is shown on the first PDF", image);
        // Each tap of OK moves the tutorial one picture on.
        Button ok = activity.findViewById(R.id.buttonOk);
        ok.performClick();
        ok.performClick();
        assertNotNull("three pictures, so still up after two taps", activity.findViewById(R.id.imageViewTutorial));
        ok.performClick();
        assertNull(activity.findViewById(R.id.imageViewTutorial));
        // Finishing the tutorial stores firstLaunchPdf as false, which keeps the second open below
        // from showing it.
        assertFalse(app.getSharedPreferences("TutorialPrefs", Context.MODE_PRIVATE).getBoolean("firstLaunchPdf", true));

        // A new activity reads the stored flag.
        MainActivity again = startHome();
        pick(again, contentUri(pdf));
        assertNull("not shown a second time", again.findViewById(R.id.imageViewTutorial));
        assertTrue(TestSupport.idleUntil(() -> MainActivity.getPdfTextList().size() == 1, 15000));
    }

    @Test
    public void textFromLibraryAndEpubAndWordFromPickerOpenInReadingMode() throws Exception {
        // A .txt as LibraryActivity sends it: a file URI with its content and name.
        File txt = new File(app.getFilesDir(), "story.txt");
        Files.write(txt.toPath(), "A plain story.\nIt goes on.".getBytes(StandardCharsets.UTF_8));
        // The text arrives in the textContent extra with a trailing newline, and the file URI
        // becomes the document key.
        Intent open = new Intent(app, MainActivity.class).setData(Uri.fromFile(txt))
                .putExtra("textContent", "A plain story.\nIt goes on.\n").putExtra("fileName", txt.getName());
        MainActivity fromLibrary = start(open);
        Intent reading = waitForReadingMode(fromLibrary);
        assertFalse(reading.getBooleanExtra("isPdf", true));
        assertEquals(Uri.fromFile(txt).toString(), reading.getStringExtra("documentKey"));
        assertFalse(reading.getBooleanExtra("isNotesFile", true));
        // The line break turns into a space, and the trailing newline is gone.
        assertEquals("A plain story. It goes on.", readText(reading));
        // The main screen finishes once it has started reading mode for a library text.
        assertTrue(fromLibrary.isFinishing());

        // A picked EPUB takes the same path, keyed by its content URI.
        File epub = epub(new File(app.getFilesDir(), "book.epub"), "Chapter text from the book.");
        MainActivity home = startHome();
        Uri epubUri = contentUri(epub);
        pick(home, epubUri);
        reading = waitForReadingMode(home);
        assertEquals(epubUri.toString(), reading.getStringExtra("documentKey"));
        assertFalse(reading.getBooleanExtra("isPdf", true));
        assertTrue(readText(reading), readText(reading).contains("Chapter text from the book."));

        File docx = new File(app.getFilesDir(), "letter.docx");
        // A one-paragraph Word file written with Apache POI.
        try (XWPFDocument word = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
            word.createParagraph().createRun().setText("Dear reader, this is Word.");
            word.write(out);
        }
        home = startHome();
        pick(home, contentUri(docx));
        assertEquals("Dear reader, this is Word.", readText(waitForReadingMode(home)));
    }

    @Test
    public void emptyDocumentsAreRefused() throws Exception {
        File empty = new File(app.getFilesDir(), "empty.epub");
        // Zero bytes, with an epub extension so the provider reports the EPUB type.
        Files.write(empty.toPath(), new byte[0]);

        // From the picker: nothing opens, the user is told.
        MainActivity home = startHome();
        pick(home, contentUri(empty));
        assertEquals("Unsupported or empty file type", ShadowToast.getTextOfLatestToast());
        // No activity is started for the empty file.
        assertNull(shadowOf(home).getNextStartedActivity());

        // From the library: the extraction gives up after its retries and says so.
        MainActivity fromLibrary = start(new Intent(app, MainActivity.class).setData(contentUri(empty)));
        // After the retries the error dialog appears, within 5 s.
        assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Something went wrong... As an alternative, you can try using a PDF file",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static Intent waitForReadingMode(MainActivity activity) {
        // A one-element array, so the lambda can store the intent it finds.
        Intent[] started = new Intent[1];
        // Polls the started-activity list until something appears or 10 s pass.
        TestSupport.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        assertNotNull("reading mode is started", started[0]);
        assertEquals(ReadingModeActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static String readText(Intent reading) throws IOException {
        // Reading mode gets the text through a file whose path travels in documentTextFilePath.
        return new String(Files.readAllBytes(new File(reading.getStringExtra("documentTextFilePath")).toPath()), StandardCharsets.UTF_8);
    }

    /** A minimal EPUB: the stored mimetype first, the container, an OPF and one XHTML chapter. */
    private static File epub(File file, String chapterText) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The EPUB container rules require this entry to come first, uncompressed, holding
            // exactly the ASCII media type.
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry stored = new ZipEntry("mimetype");
            // A STORED entry needs its size and CRC-32 set before putNextEntry, or ZipOutputStream
            // rejects it.
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            stored.setCrc(crc.getValue());
            zip.putNextEntry(stored);
            zip.write(mimetype);
            zip.closeEntry();
            // container.xml points readers to the OPF package file.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>"
                    + "</container>");
            // The OPF lists the single chapter in both the manifest and the spine.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Book</dc:title><dc:identifier id=\"id\">b1</dc:identifier></metadata>"
                    + "<manifest><item id=\"c1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/></spine></package>");
            // The chapter text sits in one paragraph of the XHTML body.
            put(zip, "OEBPS/chapter1.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head>"
                    + "<body><p>" + chapterText + "</p></body></html>");
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        // Entries default to DEFLATED; only the mimetype entry needs STORED.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
