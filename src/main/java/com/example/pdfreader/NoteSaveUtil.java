package com.example.pdfreader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes the notes of one document into a text file under getFilesDir()/notes and lists that file
 * in the library's Notes folder (Document rows with folder "notes", as NotesActivity queries
 * them). Each noted page is written with its notes followed by the page's own text between
 * <original> and </original> lines, which ReadingModeActivity shows or hides.
 */
public class NoteSaveUtil {
    private static final String TAG = "NoteSaveUtil";
    /**
     * The notes directory under getFilesDir(); MainActivity.checkIfNotesFile looks for "/notes/"
     * in a path.
     */
    private static final String NOTES_DIRECTORY = "notes";
    /**
     * The folder value NotesActivity passes to getDocumentsByFolder.
     */
    private static final String NOTES_FOLDER = "notes";

    private final Context context;
    private final String documentKey;
    private final List<Note> notes;
    private final boolean isEditable;
    private final List<String> pdfTextList;
    private final List<String> pagesText;

    /**
     * pdfTextList holds the page texts MainActivity extracted from a PDF, pagesText the pages
     * ReadingModeActivity shows; either may be null or empty.
     */
    public NoteSaveUtil(Context context, String documentKey, List<Note> notes, boolean isEditable,
                        List<String> pdfTextList, List<String> pagesText) {
        this.context = context;
        this.documentKey = documentKey;
        this.notes = notes;
        this.isEditable = isEditable;
        this.pdfTextList = pdfTextList;
        this.pagesText = pagesText;
    }

    /**
     * Rewrites the notes file of the document from the notes list and lists it in the Notes
     * folder. fromReadingMode says which page texts come first: pagesText (reading mode) or
     * pdfTextList (main screen); the other list is used when the first one is empty.
     */
    public void saveNotesToFile(String documentKey, boolean fromReadingMode) {
        File notesFile = notesFileFor(documentKey);
        String originalDocumentName = getOriginalDocumentName(documentKey);
        List<Note> documentNotes = notesOf(documentKey);

        if (documentNotes.isEmpty() && !notesFile.exists()) {
            Log.d(TAG, "No notes for " + documentKey + ", no notes file written.");
            return;
        }

        List<String> pages = fromReadingMode ? pagesText : pdfTextList;
        if (pages == null || pages.isEmpty()) {
            pages = fromReadingMode ? pdfTextList : pagesText;
        }
        String content = buildContent(originalDocumentName, documentNotes, pages);

        File directory = notesFile.getParentFile();
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(notesFile)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
            Log.d(TAG, "Notes file written: " + notesFile.getAbsolutePath() + " (" + documentNotes.size()
                    + " notes, editable document: " + isEditable + ")");
        } catch (IOException e) {
            Log.e(TAG, "Failed to write notes file: " + notesFile.getAbsolutePath(), e);
            return;
        }

        addNotesToLibrary(notesFile, originalDocumentName);
    }

    /**
     * The notes file of the document this util was made for. It may not exist yet.
     */
    public File getNotesFile() {
        return notesFileFor(documentKey);
    }

    /**
     * The display name of the document behind the key: the provider's display name for a content
     * uri, otherwise the last path segment. "default" when the key names nothing.
     */
    public String getOriginalDocumentName(String documentKey) {
        if (documentKey == null || documentKey.trim().isEmpty()) {
            return "default";
        }
        Uri uri = Uri.parse(documentKey);
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        name = cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not query the display name of " + documentKey, e);
            }
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = uri.getHost();
        }
        if (name == null || name.isEmpty()) {
            name = documentKey;
        }
        return name;
    }

    /**
     * Adds a row for the notes file to the Notes folder unless one with its uri is listed already.
     * The row is not a custom note, so NotesActivity opens it read-only.
     */
    public void addNotesToLibrary(File notesFile, String originalDocumentName) {
        if (notesFile == null || !notesFile.exists()) {
            Log.e(TAG, "Notes file does not exist, not added to the library: " + notesFile);
            return;
        }
        String uri = Uri.fromFile(notesFile).toString();
        DocumentDao documentDao = AppDatabase.getDatabase(context).documentDao();

        for (Document document : documentDao.getDocumentsByFolder(NOTES_FOLDER)) {
            if (uri.equals(document.getUri())) {
                Log.d(TAG, "Notes file already in the library: " + uri);
                return;
            }
        }

        Document notesDocument = new Document(notesFile.getName(), uri, originalDocumentName, "", false, NOTES_FOLDER, false);
        try {
            documentDao.insertDocument(notesDocument);
            Log.d(TAG, "Notes file added to the library: " + uri);
        } catch (SQLiteConstraintException e) {
            Log.e(TAG, "A library row with this uri exists already: " + uri, e);
        }
    }

    private File notesFileFor(String documentKey) {
        String name = getOriginalDocumentName(documentKey);
        int lastDot = name.lastIndexOf('.');
        if (lastDot > 0) {
            name = name.substring(0, lastDot);
        }
        name = name.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        if (name.isEmpty()) {
            name = "default";
        }
        return new File(new File(context.getFilesDir(), NOTES_DIRECTORY), name + "_notes.txt");
    }

    /**
     * The document's notes by page, in list order within a page, each page and text once. A copy
     * of the list is taken first, because other threads load notes into it.
     */
    private List<Note> notesOf(String documentKey) {
        List<Note> result = new ArrayList<>();
        if (notes == null) {
            return result;
        }
        Set<String> seen = new HashSet<>();
        for (Note note : new ArrayList<>(notes)) {
            if (note == null || note.getText() == null || note.getText().trim().isEmpty()) {
                continue;
            }
            if (documentKey != null && !documentKey.equals(note.getDocument())) {
                continue;
            }
            if (seen.add(note.getPageNumber() + "\n" + note.getText())) {
                result.add(note);
            }
        }
        result.sort(Comparator.comparingInt(Note::getPageNumber));
        return result;
    }

    private String buildContent(String originalDocumentName, List<Note> documentNotes, List<String> pages) {
        StringBuilder content = new StringBuilder();
        content.append("Notes for ").append(originalDocumentName).append("\n");

        int currentPage = Integer.MIN_VALUE;
        for (int i = 0; i < documentNotes.size(); i++) {
            Note note = documentNotes.get(i);
            int pageNumber = note.getPageNumber();
            if (pageNumber != currentPage) {
                currentPage = pageNumber;
                content.append("\n").append("Page ").append(pageNumber).append(":\n");
            }
            content.append(note.getText().trim()).append("\n");

            boolean lastOfPage = i == documentNotes.size() - 1 || documentNotes.get(i + 1).getPageNumber() != pageNumber;
            // Page numbers are 1-based, the page lists 0-based.
            int pageIndex = pageNumber - 1;
            if (lastOfPage && pages != null && pageIndex >= 0 && pageIndex < pages.size()) {
                String pageText = pages.get(pageIndex);
                if (pageText != null && !pageText.trim().isEmpty()) {
                    content.append("<original>\n").append(pageText.trim()).append("\n</original>\n");
                }
            }
        }
        return content.toString();
    }
}
