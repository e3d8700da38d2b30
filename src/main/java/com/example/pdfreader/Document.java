/*
 * Maps one row of the documents table, a file or a folder, keyed by its URI string and holding
 * reading progress. Progress is kept twice, as page counters and as chunk counters, each with its
 * own timestamp. The list adapter compares the two timestamps to choose which ratio to show.
 */
package com.example.pdfreader;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "documents")
public class Document {
    /**
     * Every counter and timestamp starts at zero, so a new row shows no progress until playback
     * updates it.
     */
    public Document(String fileName, String uri, String metadata, String thumbnailPath, boolean isFolder, String folderName,boolean isCustomNote) {
        this.fileName = fileName;
        this.uri = uri;
        this.metadata = metadata;
        this.thumbnailPath = thumbnailPath;
        this.isFolder = isFolder;
        this.folderName = folderName;
        this.lastPlayedPage = 0;
        this.totalPages = 0;
        this.isCustomNote = isCustomNote;
        this.lastPlayedChunkId = 0;
        this.totalChunks = 0;
        this.lastPlayedChunkTimestamp = 0;
        this.lastPlayedPageTimestamp = 0;

    }
    @NonNull
    public String getUri() {
        Log.d("Document", "Getting URI for document: " + fileName + " -> URI: " + uri);
        return uri;
    }

    @ColumnInfo(name = "filename")
    public String fileName;
    /**
     * Room matches update and delete by this value, and a plain insert of a second row with the
     * same URI fails.
     */
    @PrimaryKey
    @NonNull
    public String uri;  // The URI serves as the primary key

    public String metadata;
    /**
     * An ordinary column, not the key; this class never assigns it, so it stays 0 unless set
     * elsewhere.
     */
    public int id;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Changing the URI changes the primary key, so a later DAO update targets the row with the new
     * value.
     */
    public void setUri(@NonNull String uri) {
        this.uri = uri;
    }

    public String thumbnailPath;
    /**
     * With totalPages this gives page progress, for example page 5 of 20 shows as 25 percent.
     */
    public int lastPlayedPage;
    public int totalPages;


    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    @ColumnInfo(name = "is_folder")
    public boolean isFolder;

    @ColumnInfo(name = "folder_name")
    public String folderName;

    public boolean isFolder() {
        return isFolder;
    }

    public void setFolder(boolean folder) {
        isFolder = folder;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getLastPlayedPage() {
        return lastPlayedPage;
    }

    public void setLastPlayedPage(int lastPlayedPage) {
        this.lastPlayedPage = lastPlayedPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }
    /**
     * For PDFs, chunk 3 of 12 shows as 25 percent when totalChunks is above zero and the chunk
     * timestamp is at least the page timestamp.
     */
    @ColumnInfo(name = "last_played_chunk_id")
    private int lastPlayedChunkId;

    // Total number of chunks
    @ColumnInfo(name = "total_chunks")
    private int totalChunks;

    public int getLastPlayedChunkId() {
        return lastPlayedChunkId;
    }

    public void setLastPlayedChunkId(int lastPlayedChunkId) {
        this.lastPlayedChunkId = lastPlayedChunkId;
    }

    public int getTotalChunks() {
        return totalChunks;
    }

    public void setTotalChunks(int totalChunks) {
        this.totalChunks = totalChunks;
    }
    public String getKey() {
        return uri; // The URI is used as the key
    }

    private boolean isCustomNote;

    public boolean isCustomNote() {
        return isCustomNote;
    }

    public void setCustomNote(boolean customNote) {
        isCustomNote = customNote;
    }

    public long getLastPlayedChunkTimestamp() {
        return lastPlayedChunkTimestamp;
    }

    public void setLastPlayedChunkTimestamp(long lastPlayedChunkTimestamp) {
        this.lastPlayedChunkTimestamp = lastPlayedChunkTimestamp;
    }

    public long getLastPlayedPageTimestamp() {
        return lastPlayedPageTimestamp;
    }

    public void setLastPlayedPageTimestamp(long lastPlayedPageTimestamp) {
        this.lastPlayedPageTimestamp = lastPlayedPageTimestamp;
    }


    /**
     * Both start at 0, so an equal-timestamp tie favours chunk progress.
     */
    private long lastPlayedChunkTimestamp;
    private long lastPlayedPageTimestamp;



}
