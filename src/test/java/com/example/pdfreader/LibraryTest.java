/*
 * Robolectric tests that drive the library, notes, web pages and bookmarks screens against the
 * real Room database and real files in filesDir. They run with PdfProcessorShadow installed. Each
 * test builds activities, feeds them picker results, local broadcasts, clicks and popup menu
 * choices, then checks two things: the Document rows read back through DocumentDao, and what the
 * screen's RecyclerView shows. The helpers find the first RecyclerView under the content view and
 * force a 1080x1920 layout so that view holders exist. They then read titles and progress text
 * from DocumentAdapter holders.
 */
package com.example.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Library, notes screen, web pages screen and bookmarks, on real Room rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfProcessorShadow.class)
public class LibraryTest {

    /**
     * Application context, used for the database, FileProvider URIs and the filesDir paths every
     * test writes to.
     */
    private Context context;
    /**
     * Used both to read back rows the screens write and to insert rows directly, bypassing any
     * screen.
     */
    private DocumentDao documentDao;

    @Before
    public void setUp() {
        // The DAO comes from AppDatabase.getDatabase with the application context, the same call
        // tearDown uses to close the database.
        context = RuntimeEnvironment.getApplication();
        documentDao = AppDatabase.getDatabase(context).documentDao();
    }

    @After
    public void tearDown() {
        // Closes the database after each test.
        AppDatabase.getDatabase(context).close();
    }

    // Job 24: add through the picker (thumbnail of page 1), progress, open, change thumbnail, remove.
    @Test
    public void libraryAddsListsOpensRethumbnailsAndRemovesADocument() throws Exception {
        // TestSupport.pdf writes a two-page PDF. It is then shared through the app's FileProvider,
        // so the picker result carries a content URI rather than a file path.
        File pdf = TestSupport.pdf(new File(context.getFilesDir(), "book.pdf"), "One", "Two");
        Uri pdfUri = FileProvider.getUriForFile(context, "com.example.pdfreader.fileprovider", pdf);
        // setup() runs create, start and resume, so the list is already filled when the assertions
        // start.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(library);

        // The Add button must start ACTION_OPEN_DOCUMENT for a result; receiveResult then hands
        // back the content URI as if the user had picked the file.
        library.findViewById(R.id.buttonAddFile).performClick();
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(pdfUri));

        // rowByUri fails the test if no row has this URI string.
        Document row = rowByUri(pdfUri.toString());
        assertEquals("book.pdf", row.getFileName());
        assertNotNull("a thumbnail of page 1 is saved", row.getThumbnailPath());
        File thumbnail = new File(row.getThumbnailPath());
        // The thumbnail must sit directly in filesDir/thumbnails and be non-empty.
        assertEquals(new File(context.getFilesDir(), "thumbnails"), thumbnail.getParentFile());
        assertTrue(thumbnail.length() > 0);
        // The document is at position 2, and the steps below address it by that index.
        assertEquals(List.of("Web Pages", "Notes", "book.pdf"), titles(library));

        // Reading progress sent by the main screen.
        LocalBroadcastManager.getInstance(library).sendBroadcast(new Intent("UPDATE_READING_PROGRESS")
                .putExtra("documentKey", pdfUri.toString()).putExtra("lastPlayedChunkId", 3).putExtra("totalChunks", 4));
        // Local broadcasts are delivered through the main looper, so it is idled before the row is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rowByUri(pdfUri.toString()).getLastPlayedChunkId());
        // Chunk 3 of 4 is shown as 3 * 100 / 4 = 75%.
        assertEquals("75%", progressOf(library, 2));

        // Open it in the main screen.
        holder(library, 2).itemView.performClick();
        // Picks up the intent started by the row click.
        Intent open = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(pdfUri, open.getData());

        // Change the thumbnail to a picked image.
        File png = new File(context.getFilesDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Deleting the old thumbnail first means the length check below passes only if the picked
        // image was written to the same path.
        thumbnail.delete();
        // Long-clicks row 2 and chooses the change-thumbnail entry from its popup.
        optionsMenuItem(library, 2, R.id.action_change_thumbnail);
        Intent imagePicker = shadow.getNextStartedActivityForResult().intent;
        assertEquals("image/*", imagePicker.getType());
        shadow.receiveResult(imagePicker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(context, "com.example.pdfreader.fileprovider", png)));
        // The picked image is saved to the same file path that the row already pointed to.
        assertTrue("the picked image is saved as the thumbnail", thumbnail.length() > 0);

        // Remove it.
        optionsMenuItem(library, 2, R.id.action_remove_document);
        // Removing the document deletes its row, its thumbnail file and its list entry.
        assertNull(find(pdfUri.toString()));
        assertFalse(thumbnail.exists());
        assertEquals(List.of("Web Pages", "Notes"), titles(library));
    }

    // Job 24: a password-protected PDF, which the renderer refuses, is added without a thumbnail.
    @Test
    public void passwordProtectedPdfIsAddedWithoutThumbnail() throws Exception {
        File pdf = TestSupport.pdf(new File(context.getFilesDir(), "locked.pdf"), "Secret");
        // Re-saves the PDF encrypted with owner and user passwords and a 128-bit key, so it cannot
        // be opened without a password.
        try (PDDocument document = PDDocument.load(Files.readAllBytes(pdf.toPath()))) {
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "user", new AccessPermission());
            policy.setEncryptionKeyLength(128);
            document.protect(policy);
            document.save(pdf);
        }
        // FileProvider keeps its paths in a static cache, which may hold another test's data folder.
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Uri pdfUri = FileProvider.getUriForFile(context, "com.example.pdfreader.fileprovider", pdf);
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        library.findViewById(R.id.buttonAddFile).performClick();
        ShadowActivity shadow = shadowOf(library);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(pdfUri));

        // The row is still created, only with a null thumbnail path.
        assertNull(rowByUri(pdfUri.toString()).getThumbnailPath());
        assertEquals(List.of("Web Pages", "Notes", "locked.pdf"), titles(library));
    }

    // Job 24: the two folder rows open their screens, and a second start adds no second folder.
    @Test
    public void folderRowsOpenWebPagesAndNotes() {
        // The first start and destroy leaves its folder rows behind. Seeing exactly two titles
        // after the second start is what rules out duplicates.
        Robolectric.buildActivity(LibraryActivity.class).setup().destroy();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        assertEquals(List.of("Web Pages", "Notes"), titles(library));

        // Positions 0 and 1 are the folder rows, which open their own screens instead of
        // MainActivity.
        holder(library, 0).itemView.performClick();
        assertEquals(WebPagesActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        holder(library, 1).itemView.performClick();
        assertEquals(NotesActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 25: new custom note, listed (also after a new start), opened editable, removed.
    @Test
    public void notesScreenCreatesListsOpensAndRemovesACustomNote() throws Exception {
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        // The add button opens a dialog whose name input and Create button are driven here.
        notes.findViewById(R.id.fab_add_note).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputNoteName)).setText("Shopping list");
        dialog.findViewById(R.id.buttonCreate).performClick();

        // The note file takes the typed name plus .txt, directly in filesDir.
        File file = new File(context.getFilesDir(), "Shopping list.txt");
        assertTrue(file.exists());
        // Create also dismisses the dialog.
        assertFalse(dialog.isShowing());
        // Known content is written after creation, so the text passed on open can be checked.
        Files.write(file.toPath(), "milk".getBytes(StandardCharsets.UTF_8));

        // A fresh activity must list the note from storage, titled without the .txt extension.
        notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        assertEquals(List.of("Shopping list"), titles(notes));

        holder(notes, 0).itemView.performClick();
        Intent open = shadowOf(notes).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isEditable", false));
        // The text extra is the file content followed by a trailing newline.
        assertEquals("milk\n", open.getStringExtra("textContent"));

        optionsMenuItem(notes, 0, R.id.action_remove_document);
        assertFalse(file.exists());
        // The row is stored in the folder named "notes", and removing the note empties that
        // folder.
        assertTrue(documentDao.getDocumentsByFolder("notes").isEmpty());
        assertEquals(List.of(), titles(notes));
    }

    // Job 26: a web page saved by the main screen is listed and opens as text.
    @Test
    public void webPagesScreenListsASavedPageAndOpensIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The returned Uri is what the web pages screen must later pass as the intent data.
        Uri saved = main.saveExtractedTextToFile("Intro text. A short saved article about owls.", "http://127.0.0.1/owls");
        assertNotNull(saved);

        WebPagesActivity webPages = Robolectric.buildActivity(WebPagesActivity.class).setup().get();
        // The listed title is the second sentence of the saved text, not the URL or the first
        // sentence.
        assertEquals(List.of("A short saved article about owls."), titles(webPages));
        holder(webPages, 0).itemView.performClick();
        Intent open = shadowOf(webPages).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(saved, open.getData());
        // The full saved text is passed as an extra, ending in a newline.
        assertEquals("Intro text. A short saved article about owls.\n", open.getStringExtra("textContent"));
    }

    // Job 18: save a bookmark where the main screen reads it, list it, open it in the browser.
    @Test
    public void bookmarkIsSavedListedAndOpened() {
        // Records the action of every UPDATE_BOOKMARKS local broadcast, so the save can be checked
        // to notify listeners exactly once.
        List<String> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, new IntentFilter("UPDATE_BOOKMARKS"));

        // Started with action SAVE_BOOKMARK, the activity saves and finishes immediately instead
        // of staying open.
        ActivityController<BookmarksActivity> save = Robolectric.buildActivity(BookmarksActivity.class,
                new Intent(context, BookmarksActivity.class).setAction("SAVE_BOOKMARK")
                        .putExtra("bookmarkDisplayName", "Owls | Birds").putExtra("bookmarkUrl", "http://127.0.0.1/owls")).setup();
        assertTrue(save.get().isFinishing());
        assertEquals(List.of("UPDATE_BOOKMARKS"), actions);
        SharedPreferences prefs = context.getSharedPreferences("Bookmarks", Context.MODE_PRIVATE);
        // The bookmark is stored as the single string "display name | url" in the Bookmarks
        // preferences under the key bookmarks. The display name itself contains " | " here.
        assertEquals(java.util.Set.of("Owls | Birds | http://127.0.0.1/owls"), prefs.getStringSet("bookmarks", null));

        BookmarksActivity list = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.bookmarksListView);
        // Adapter items are display names only, without the URL.
        assertEquals("Owls | Birds", listView.getAdapter().getItem(0));
        // performItemClick needs a row view, which getView builds here.
        View row = listView.getAdapter().getView(0, null, listView);
        listView.performItemClick(row, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The browser is opened by MainActivity with action OPEN_WEB_BROWSER and the URL as the
        // bookmarkUrl extra.
        assertEquals("OPEN_WEB_BROWSER", open.getAction());
        assertEquals("http://127.0.0.1/owls", open.getStringExtra("bookmarkUrl"));
    }

    // Rule: the library lists the documents outside the two folders, each screen lists its own
    // folder only, a row whose file is gone is dropped, and folder rows show no progress.
    @Test
    public void eachScreenListsItsOwnFolder() throws Exception {
        // Folder "" puts a row in the library. "web pages" and "notes" put rows on those screens.
        // Each insert writes a real file.
        insert("a.pdf", "", 0, 0, 2, 4, 1);
        insert("page.txt", "web pages", 0, 0, 2, 4, 1);
        insert("book_notes.txt", "notes", 0, 0, 2, 4, 1);
        // Points to a file URI with no file behind it, so loading the library must delete this
        // row.
        Document gone = new Document("gone.pdf", "file:///nowhere/gone.pdf", "", null, false, "", false);
        documentDao.insertDocument(gone);

        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // a.pdf is listed ahead of the two folder rows.
        assertEquals(List.of("a.pdf", "Web Pages", "Notes"), titles(library));
        assertNull("a row whose file is gone is deleted", find(gone.getUri()));

        WebPagesActivity webPages = Robolectric.buildActivity(WebPagesActivity.class).setup().get();
        // "page.txt" is listed as "page", losing the extension.
        assertEquals(List.of("page"), titles(webPages));
        assertEquals("", progressOf(webPages, 0));

        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        // "book_notes.txt" becomes "book notes": the extension is dropped and the underscore turns
        // into a space.
        assertEquals(List.of("book notes"), titles(notes));
        assertEquals("", progressOf(notes, 0));
        // Note titles are 24sp. The expected pixel size is 24 times scaledDensity, compared with a
        // 0.01 tolerance.
        assertEquals(24f * notes.getResources().getDisplayMetrics().scaledDensity,
                holder(notes, 0).textTitle.getTextSize(), 0.01f);
    }

    // Rule: a PDF shows its chunk or page progress, whichever was saved last; other documents
    // their pages only; no progress shows nothing. Reading mode reports pages.
    @Test
    public void progressPercentagesFollowTheLatestPositionAndTheDocumentType() throws Exception {
        // chunks.pdf has a chunk timestamp of 1100 against a page timestamp of 1000, so chunk 1 of
        // 4 = 25% wins. pages.pdf has 900 < 1000, so page 3 of 4 = 75% wins. story.epub uses pages
        // despite the newer chunk: 1 of 3 gives 33% after integer truncation. new.txt has all
        // zeros, so no progress shows and its title drops the extension.
        insert("chunks.pdf", "", 1, 4, 3, 4, 100);
        insert("pages.pdf", "", 1, 4, 3, 4, -100);
        String epub = insert("story.epub", "", 1, 4, 1, 3, 100);
        insert("new.txt", "", 0, 0, 0, 0, 0);

        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        assertEquals(List.of("chunks.pdf", "pages.pdf", "story.epub", "new", "Web Pages", "Notes"), titles(library));
        assertEquals("25%", progressOf(library, 0));
        assertEquals("75%", progressOf(library, 1));
        assertEquals("33%", progressOf(library, 2));
        assertEquals("", progressOf(library, 3));

        // Page 2 of 3 shows 66%, which is truncated, not rounded to 67%. The row's page is updated
        // as well.
        LocalBroadcastManager.getInstance(library).sendBroadcast(new Intent("UPDATE_READING_PROGRESS")
                .putExtra("documentKey", epub).putExtra("lastPlayedPage", 2).putExtra("totalPages", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("66%", progressOf(library, 2));
        assertEquals(2, rowByUri(epub).getLastPlayedPage());
    }

    /**
     * A row for a real file in filesDir. chunkNewer > 0 makes the chunk position the later one,
     * < 0 the page position.
     */
    private String insert(String name, String folder, int chunk, int chunks, int page, int pages, int chunkNewer) throws Exception {
        File file = new File(context.getFilesDir(), name);
        // The content does not matter; the file only has to exist so the row is not dropped as
        // gone.
        Files.write(file.toPath(), "text".getBytes(StandardCharsets.UTF_8));
        Document row = new Document(name, Uri.fromFile(file).toString(), "", null, false, folder, false);
        row.setLastPlayedChunkId(chunk);
        row.setTotalChunks(chunks);
        row.setLastPlayedPage(page);
        row.setTotalPages(pages);
        // The page timestamp is fixed at 1000 and the chunk timestamp is 1000 + chunkNewer, so the
        // sign of chunkNewer decides which position is later; 0 makes them equal.
        row.setLastPlayedChunkTimestamp(1000 + chunkNewer);
        row.setLastPlayedPageTimestamp(1000);
        documentDao.insertDocument(row);
        return row.getUri();
    }

    // ---- helpers ----

    private Document find(String uri) {
        // Scans every row and returns the first with an equal URI string, or null when none
        // matches.
        for (Document document : documentDao.getAllDocuments()) {
            if (document.getUri().equals(uri)) {
                return document;
            }
        }
        return null;
    }

    private Document rowByUri(String uri) {
        Document row = find(uri);
        // Fails with the URI in the message when no row exists, so callers never receive null.
        assertNotNull("row " + uri, row);
        return row;
    }

    /**
     * Idles the main looper so pending list updates run. It then measures and lays out the list at
     * exactly 1080x1920. Without a layout, findViewHolderForAdapterPosition returns null because
     * no holders are bound.
     */
    private static RecyclerView recycler(Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        RecyclerView view = findRecycler(root);
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /**
     * Depth-first search that returns the first RecyclerView found, or null if the tree has none.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static DocumentAdapter.DocumentViewHolder holder(Activity activity, int position) {
        return (DocumentAdapter.DocumentViewHolder) recycler(activity).findViewHolderForAdapterPosition(position);
    }

    static List<String> titles(Activity activity) {
        RecyclerView view = recycler(activity);
        List<String> out = new ArrayList<>();
        // Expects every item to have a bound holder within the 1920 px height of the forced
        // layout.
        for (int i = 0; i < view.getAdapter().getItemCount(); i++) {
            out.add(((DocumentAdapter.DocumentViewHolder) view.findViewHolderForAdapterPosition(i)).textTitle.getText().toString());
        }
        return out;
    }

    static String progressOf(Activity activity, int position) {
        TextView progress = holder(activity, position).textProgress;
        // Progress text that is hidden or gone reads as "", which is how "no progress" is
        // asserted.
        return progress.getVisibility() == View.VISIBLE ? progress.getText().toString() : "";
    }

    private static void optionsMenuItem(Activity activity, int position, int itemId) {
        // The popup is opened by a long click on the row. The chosen item is then sent straight to
        // the popup's click listener, looked up by id, rather than clicked on screen.
        holder(activity, position).itemView.performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }
}
