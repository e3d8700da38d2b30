package com.example.pdfreader;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Query;
import androidx.room.Update;
import androidx.room.Upsert;

import java.util.List;

@Dao
public interface NoteDao {
    /**
     * Ordered by page, then in the order the notes were written.
     */
    @Query("SELECT * FROM notes WHERE document = :document ORDER BY pageNumber, id")
    List<Note> getNotesByDocument(String document);

    /**
     * Inserts a new note (id 0) or updates the row with the note's id. The id of a new row is
     * written back into the note, so saving the same note object again updates that row instead
     * of adding a copy.
     */
    default void upsert(Note note) {
        long rowId = upsertRow(note);
        if (rowId > 0) {
            note.setId((int) rowId);
        }
    }

    /**
     * Returns the new row id, or -1 when an existing row was updated.
     */
    @Upsert
    long upsertRow(Note note);

    @Update
    void updateNote(Note note);

    @Delete
    void deleteNote(Note note);
}
