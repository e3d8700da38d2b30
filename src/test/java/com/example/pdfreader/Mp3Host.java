package com.example.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * What the save-audio and share-audio tests need of the host: the documents service behind the
 * folder picker (a provider of documents over a temporary folder, whose tree URI the picker
 * hands back), and a reader of MP3 frame headers to check what was written.
 */
final class Mp3Host {

    static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "root";

    private Mp3Host() {}

    /** Installs the documents service over folder and returns the tree URI the picker gives. */
    static Uri documentsTree(File folder) {
        Folder.root = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(Folder.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
    }

    /**
     * The documents service of one folder, speaking the documents protocol (DocumentsContract):
     * document ids "root" and "root/<name>", queries of a document or its children, the
     * create-document call and opening a document. (Robolectric hands a provider queries in the
     * form that DocumentsProvider refuses, so the protocol is spoken here by a plain provider.)
     */
    public static class Folder extends ContentProvider {
        static File root;
        private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
            try {
                String documentId = DocumentsContract.getDocumentId(uri);
                if ("children".equals(uri.getLastPathSegment())) {
                    for (String name : file(documentId).list()) {
                        addRow(cursor, documentId + "/" + name);
                    }
                } else {
                    addRow(cursor, documentId);
                }
            } catch (FileNotFoundException e) {
                return null;
            }
            return cursor;
        }

        /** DocumentsContract.createDocument: a name without the type's extension gets it, as on a phone. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"android:createDocument".equals(method)) {
                return null;
            }
            Uri parent = extras.getParcelable("uri");
            String displayName = extras.getString(Document.COLUMN_DISPLAY_NAME);
            String name = "audio/mpeg".equals(extras.getString(Document.COLUMN_MIME_TYPE)) && !displayName.endsWith(".mp3")
                    ? displayName + ".mp3" : displayName;
            String documentId = DocumentsContract.getDocumentId(parent) + "/" + name;
            try {
                Files.createFile(file(documentId).toPath());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, documentId));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        private static File file(String documentId) throws FileNotFoundException {
            if (documentId.equals(ROOT_ID)) {
                return root;
            }
            if (!documentId.startsWith(ROOT_ID + "/")) {
                throw new FileNotFoundException(documentId);
            }
            return new File(root, documentId.substring(ROOT_ID.length() + 1));
        }

        private static void addRow(MatrixCursor cursor, String documentId) throws FileNotFoundException {
            File file = file(documentId);
            if (!file.exists()) {
                throw new FileNotFoundException(documentId);
            }
            cursor.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, documentId)
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "audio/mpeg")
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE)
                    .add(Document.COLUMN_SIZE, file.length())
                    .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        }
    }

    /**
     * Walks the MPEG audio layer III frames of an MP3 from its first byte to its last (an ID3v2
     * tag in front is skipped) and returns its length in seconds; fails on anything that is not a
     * whole frame.
     */
    static double mp3Seconds(byte[] mp3) {
        int[] l3Mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] l3Mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int[][] rates = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};
        int pos = 0;
        if (mp3.length > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') {
            pos = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
        }
        long samples = 0;
        int rate = 0;
        int frames = 0;
        while (pos + 4 <= mp3.length) {
            int h = (mp3[pos] & 0xff) << 24 | (mp3[pos + 1] & 0xff) << 16 | (mp3[pos + 2] & 0xff) << 8 | (mp3[pos + 3] & 0xff);
            int version = (h >>> 19) & 3;
            int bitrateIndex = (h >>> 12) & 15;
            int rateIndex = (h >>> 10) & 3;
            assertTrue("frame sync at byte " + pos, (h >>> 21) == 0x7ff);
            assertTrue("layer III at byte " + pos, ((h >>> 17) & 3) == 1 && version != 1);
            assertTrue("bit rate and sample rate at byte " + pos, bitrateIndex != 0 && bitrateIndex != 15 && rateIndex != 3);
            int frameRate = rates[version][rateIndex];
            assertTrue("one sample rate", rate == 0 || rate == frameRate);
            rate = frameRate;
            int samplesPerFrame = version == 3 ? 1152 : 576;
            int kbps = (version == 3 ? l3Mpeg1 : l3Mpeg2)[bitrateIndex];
            pos += samplesPerFrame / 8 * kbps * 1000 / rate + ((h >>> 9) & 1);
            samples += samplesPerFrame;
            frames++;
        }
        assertEquals("the frames fill the file", mp3.length, pos);
        assertTrue("some frames", frames > 2);
        return samples / (double) rate;
    }

    static double mp3Seconds(File file) throws IOException {
        return mp3Seconds(Files.readAllBytes(file.toPath()));
    }

    /** Seconds of speech WavTextToSpeechShadow writes for each text (14 characters a second). */
    static double spokenSeconds(String... texts) {
        double seconds = 0;
        for (String text : texts) {
            seconds += (text.trim().length() * WavTextToSpeechShadow.SAMPLE_RATE / 14) / (double) WavTextToSpeechShadow.SAMPLE_RATE;
        }
        return seconds;
    }

    /** The data size of a plain 44-byte-header WAV. */
    static int wavDataSize(File wav) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            f.seek(40);
            return Integer.reverseBytes(f.readInt());
        }
    }
}
