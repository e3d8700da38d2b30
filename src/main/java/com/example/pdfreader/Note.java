package com.example.pdfreader;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A note on one page of a document. The document is the document key (its uri string), and page
 * numbers are 1-based.
 */
@Entity(tableName = "notes")
public class Note {
    /**
     * 0 until the row is first written; Room then generates it.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    private String text;
    private int pageNumber;
    private String document;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }
}
