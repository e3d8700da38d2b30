/*
 * Drives page notes end to end through a real MainActivity built by Robolectric: the notes dialog
 * behind the notes button, the all-notes list, the edit and delete dialog, the NOTES_UPDATED
 * broadcast and the notes text file. Every check reads back through NoteDao from the same
 * AppDatabase the screen uses. Stores and dialog contents arrive after background work, so the
 * tests poll with TestSupport.idleUntil or latestDialogWith rather than asserting at once. setUp
 * marks the PDF tutorial as seen before any activity starts, and tearDown closes the database
 * after each test.
 */
package com.example.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Notes on a page of a PDF on the main screen, stored with NoteDao, written by NoteSaveUtil. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * Application context, used for filesDir, shared preferences and the database.
     */
    private Context context;
    /**
     * DAO on the same database the activity writes to, so the test sees exactly what the screen
     * stored.
     */
    private NoteDao noteDao;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        noteDao = AppDatabase.getDatabase(context).noteDao();
        // The PDF view's tutorial images belong to the open path, not to notes: seen already.
        context.getSharedPreferences("TutorialPrefs", Context.MODE_PRIVATE).edit().putBoolean("firstLaunchPdf", false).commit();
    }

    @After
    public void tearDown() {
        // Closes the shared database once the test has finished with it.
        AppDatabase.getDatabase(context).close();
    }

    // Job 9: add a typed note, see it on its page, in all notes, in the notes file; edit; delete.
    @Test
    public void noteOnAPageIsAddedShownEditedAndDeleted() throws Exception {
        File pdf = TestSupport.pdf(new File(context.getFilesDir(), "birds.pdf"), "Owls hunt at night.", "Geese fly south.");
        // The string form of this file URI is the key the notes are stored under, which the later
        // getNotesByDocument(uri.toString()) calls depend on.
        Uri uri = Uri.fromFile(pdf);
        // The PDF is passed as the intent data so the main screen opens it; setup() takes the
        // activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).setData(uri)).setup().get();
        // Drains the main looper so work posted during start-up runs before the notes button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.buttonNotes).performClick();
        Dialog notesDialog = ShadowDialog.getLatestDialog();
        ((EditText) notesDialog.findViewById(R.id.editTextNote)).setText("Check owl species");
        notesDialog.findViewById(R.id.buttonSave).performClick();

        // The dialog's list for the current page shows the new note at once; the database row
        // comes later, so it is polled for below.
        LinearLayout pageNotes = notesDialog.findViewById(R.id.notesContainer);
        assertEquals(List.of("Check owl species"), texts(pageNotes));
        // Saving reaches the database off the main thread, so this waits up to 10 seconds for
        // exactly one row.
        assertTrue(TestSupport.idleUntil(() -> noteDao.getNotesByDocument(uri.toString()).size() == 1, 10000));
        Note stored = noteDao.getNotesByDocument(uri.toString()).get(0);
        // Page numbers are 1-based: a note written on the first page is stored as page 1.
        assertEquals(1, stored.getPageNumber());

        // The notes file under filesDir/notes, listed in the library's notes folder.
        File notesFile = new File(new File(context.getFilesDir(), "notes"), "birds_notes.txt");
        // The file name is the PDF's base name plus "_notes.txt", so "birds.pdf" gives
        // "birds_notes.txt".
        String content = new String(Files.readAllBytes(notesFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(content, content.contains("Page 1:\nCheck owl species\n"));
        assertTrue(main.checkIfNotesFile(Uri.fromFile(notesFile)));
        // The notes file is also registered as a document in the library's "notes" folder, and it
        // is the first document there.
        assertEquals(Uri.fromFile(notesFile).toString(),
                AppDatabase.getDatabase(context).documentDao().getDocumentsByFolder("notes").get(0).getUri());

        // All notes, then edit the note.
        ((CheckBox) notesDialog.findViewById(R.id.checkboxAllNotes)).setChecked(true);
        // Ticking the box opens a separate dialog that fills after a query, so this waits for it.
        Dialog allNotes = latestDialogWith(R.id.allNotesContainer);
        LinearLayout allNotesContainer = allNotes.findViewById(R.id.allNotesContainer);
        // All-notes rows carry their page in front of the text, as in "Page 1: Check owl species".
        assertEquals(List.of("Page 1: Check owl species"), texts(allNotesContainer));
        allNotesContainer.getChildAt(0).performClick();
        Dialog edit = latestDialogWith(R.id.buttonDelete);
        assertEquals("Check owl species", ((EditText) edit.findViewById(R.id.editTextNote)).getText().toString());
        ((EditText) edit.findViewById(R.id.editTextNote)).setText("Check owl and goose species");
        edit.findViewById(R.id.buttonSave).performClick();
        // An edit updates the same row, still the first one, instead of adding a second note.
        assertTrue(TestSupport.idleUntil(() ->
                "Check owl and goose species".equals(noteDao.getNotesByDocument(uri.toString()).get(0).getText()), 10000));

        // Delete it from the all-notes list.
        allNotes = latestDialogWith(R.id.allNotesContainer);
        allNotesContainer = allNotes.findViewById(R.id.allNotesContainer);
        allNotesContainer.getChildAt(0).performClick();
        // The delete button exists only in the edit dialog, which is how latestDialogWith tells it
        // apart from the list dialog.
        latestDialogWith(R.id.buttonDelete).findViewById(R.id.buttonDelete).performClick();
        assertTrue(TestSupport.idleUntil(() -> noteDao.getNotesByDocument(uri.toString()).isEmpty(), 10000));
    }

    // Job 9: NOTES_UPDATED reloads the notes a reading screen wrote, and the page shows them.
    @Test
    public void notesUpdatedReloadsThePageNotes() throws Exception {
        File pdf = TestSupport.pdf(new File(context.getFilesDir(), "fish.pdf"), "Trout.");
        Uri uri = Uri.fromFile(pdf);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).setData(uri)).setup().get();
        // A condition that never holds simply runs the looper for 300 ms; the false result is
        // ignored on purpose.
        TestSupport.idleUntil(() -> false, 300); // the start's own loadNotes finds no note

        // Stored straight into the DAO under the same key, as another screen would.
        noteDao.upsert(note(uri.toString(), 1, "Written in reading mode"));
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("NOTES_UPDATED"));
        main.findViewById(R.id.buttonNotes).performClick();
        // A one-element array, because the polling lambda must replace the container and a lambda
        // cannot assign a local variable.
        LinearLayout[] pageNotes = {ShadowDialog.getLatestDialog().findViewById(R.id.notesContainer)};
        // Each poll reopens the dialog, since a dialog built before the reload finished would
        // still show no notes.
        assertTrue(TestSupport.idleUntil(() -> {
            main.findViewById(R.id.buttonNotes).performClick();
            pageNotes[0] = ShadowDialog.getLatestDialog().findViewById(R.id.notesContainer);
            return pageNotes[0].getChildCount() == 1;
        }, 10000));
        assertEquals(List.of("Written in reading mode"), texts(pageNotes[0]));
    }

    // Rule: notes come back by page, and in writing order within a page; the notes file follows.
    @Test
    public void notesAreOrderedByPageThenByWritingOrder() throws Exception {
        // A key that is never opened as a file; only the DAO and NoteSaveUtil use it, and the file
        // name comes from its last segment.
        String key = "file:///books/trees.pdf";
        noteDao.upsert(note(key, 3, "oak"));
        noteDao.upsert(note(key, 1, "birch"));
        noteDao.upsert(note(key, 3, "ash"));
        // A note of another document, which must not appear in the results for key.
        noteDao.upsert(note("file:///books/other.pdf", 2, "elsewhere"));
        // Birch is first because it is on page 1; editing and upserting it again must keep one row
        // and its place.
        Note birch = noteDao.getNotesByDocument(key).get(0);
        birch.setText("silver birch");
        noteDao.upsert(birch);

        List<String> order = new ArrayList<>();
        for (Note n : noteDao.getNotesByDocument(key)) {
            order.add(n.getPageNumber() + " " + n.getText());
        }
        // Page 1 comes before page 3, and within page 3 "oak" comes before "ash" in writing order,
        // even though "ash" sorts first by name.
        assertEquals(List.of("1 silver birch", "3 oak", "3 ash"), order);

        // The page texts are listed by page, so page 1 takes "Page one text" and page 3 takes
        // "Page three text"; page 2 has no notes and its text is left out of the file.
        NoteSaveUtil util = new NoteSaveUtil(context, key, noteDao.getNotesByDocument(key), false,
                List.of("Page one text", "Page two text", "Page three text"), null);
        util.saveNotesToFile(key, false);
        String content = new String(Files.readAllBytes(util.getNotesFile().toPath()), StandardCharsets.UTF_8);
        // Expected layout: a header with the PDF's name, then for each page a blank line, "Page
        // n:", its notes one per line, and the page text between <original> tags.
        assertEquals("Notes for trees.pdf\n"
                + "\nPage 1:\nsilver birch\n<original>\nPage one text\n</original>\n"
                + "\nPage 3:\noak\nash\n<original>\nPage three text\n</original>\n", content);
        assertEquals(new File(context.getFilesDir(), "notes/trees_notes.txt"), util.getNotesFile());
    }

    private static Note note(String document, int page, String text) {
        Note note = new Note();
        note.setDocument(document);
        note.setPageNumber(page);
        note.setText(text);
        return note;
    }

    /**
     * Casts each child to TextView, so a child of any other type fails the test with a
     * ClassCastException.
     */
    static List<String> texts(LinearLayout container) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            out.add(((TextView) container.getChildAt(i)).getText().toString());
        }
        return out;
    }

    /** The dialogs fill in on the main thread after a background query: waits for the one with the view. */
    static Dialog latestDialogWith(int viewId) {
        // Older dialogs stay the latest until the new one appears, so the dialog must be showing
        // and must contain the view before it counts.
        assertTrue(TestSupport.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null;
        }, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }
}
