/*
 * Room access to the documents table: list all rows or one folder's rows, and insert, delete or
 * update single rows matched by the URI key.
 */
package com.example.pdfreader;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface DocumentDao {
    @Query("SELECT * FROM documents")
    List<Document> getAllDocuments();

    @Query("SELECT * FROM documents WHERE folder_name = :folderName")
    List<Document> getDocumentsByFolder(String folderName);

    @Insert
    void insertDocument(Document document);

    @Delete
    void deleteDocument(Document document);

    @Update
    void updateDocument(Document document);
}
