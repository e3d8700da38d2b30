/*
 * Shows the user's document library as a list backed by a Room table, and routes taps to a reader,
 * to folder screens or to a per-item options menu. onCreate builds the list and its adapter, opens
 * the DAO, loads the rows, makes sure the two built-in folder rows exist, applies any reading
 * progress carried by the launching intent, and listens for later progress broadcasts. Picking a
 * file goes through the system picker, then onActivityResult, then addDocument, which renders a
 * thumbnail and inserts a row. documentList is shared with the adapter, so each change to rows
 * updates the database, then this list, then notifies the adapter. loadDocuments must run after
 * documentDao and adapter are assigned, because it uses both.
 */
package com.example.pdfreader;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The Activity holds the library screen's state: documentList is the in-memory copy the adapter
 * draws, and documentDao is the store that methods here update next to it before calling
 * notifyDataSetChanged.
 */
public class LibraryActivity extends AppCompatActivity {
    /**
     * When KEY_FIRST_LAUNCH is absent it reads as true, so the tutorial keeps appearing until the
     * user taps through every image.
     */
    private static final String PREFS_NAME = "TutorialPrefs";
    private static final String KEY_FIRST_LAUNCH = "isFirstLaunchLibrary";
    /**
     * Passed to requestPermissions in checkAndRequestPermissions.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 123;
    /**
     * Tells the thumbnail image pick apart from the document pick (PICK_FILE_REQUEST_CODE) when
     * results come back in onActivityResult.
     */
    private static final int REQUEST_CODE_SELECT_THUMBNAIL = 2;
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 1002;
    /**
     * The adapter receives this same list object, so it only shows additions, removals or clears
     * after notifyDataSetChanged is called.
     */
    private List<Document> documentList = new ArrayList<>();
    private DocumentAdapter adapter;
    private RecyclerView recyclerView;
    private DocumentDao documentDao;
    /**
     * Remembers which row is getting a new thumbnail across the image picker round trip, because
     * the picker result only carries the image URI.
     */
    private Document selectedDocument;
    private Intent data;
    public static final int REQUEST_CODE_LIBRARY_DOCUMENT = 1001;

    private static final int PICK_FILE_REQUEST_CODE = 1;
    private static List<String> pdfTextList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        // The tutorial overlay is added on top of the content view, so it must come after
        // setContentView.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        showTutorial(prefs);

        // The permission request is asynchronous, and the rest of setup runs without waiting for
        // the answer.
        checkAndRequestPermissions();

        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbarLibrary);
        setSupportActionBar(toolbar);
        // Clears the title text that the action bar would otherwise show.
        Objects.requireNonNull(getSupportActionBar()).setTitle("");

        // Add document button
        Button buttonAddFile = findViewById(R.id.buttonAddFile);
        buttonAddFile.setOnClickListener(v -> openFilePicker());

        // Setup RecyclerView
        recyclerView = findViewById(R.id.recyclerViewLibrary);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter wraps documentList itself rather than a copy, which is why the other methods
        // change the list in place.
        adapter = new DocumentAdapter(documentList);
        recyclerView.setAdapter(adapter);

        // Initialize Room Database
        documentDao = Room.databaseBuilder(getApplicationContext(), AppDatabase.class, "document-database")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build().documentDao();

        // The DAO comes from a database built with main-thread queries allowed, so every DAO call
        // in this class runs on the UI thread; a schema mismatch makes Room drop and recreate the
        // tables because of the destructive fallback.
        loadDocuments();

        // These run after loadDocuments, so a folder row created on this launch is appended to the
        // list that was just loaded; on later launches the row already exists and comes in through
        // loadDocuments.
        createWebPagesFolder();
        createNotesFolder();

        // Needs documentList to be filled first, because updateDocumentProgress only searches the
        // in-memory list.
        handleReadingProgress(getIntent());


        // Progress can also arrive as a local broadcast while this screen is alive; onDestroy
        // unregisters the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                readingProgressReceiver,
                new IntentFilter("UPDATE_READING_PROGRESS")
        );

        // Set click listener for documents and folders
        adapter.setOnDocumentClickListener(new DocumentAdapter.OnDocumentClickListener() {
            @Override
            public void onDocumentClick(Document document) {
                // Folder rows open a folder screen, and all other rows open the document in the
                // reader.
                if (document.isFolder()) {
                    onFolderClick(document);
                } else {
                    loadDocument(document);
                }
            }

            @Override
            public void onDocumentLongClick(Document document, View anchor) {
                showDocumentOptions(document, anchor);
            }

            public void onFolderClick(Document folderDocument) {
                openFolder(folderDocument);
            }
        });
        // Check and clean up any invalid URIs
        validateUris();
    }


    private void showTutorial(SharedPreferences prefs) {
        // Check if the tutorial should be displayed
        boolean isFirstLaunch = prefs.getBoolean(KEY_FIRST_LAUNCH, true);
        // Once the last image has been dismissed the flag is stored as false, and the overlay
        // never comes back.
        if (!isFirstLaunch) {
            return;
        }

        // Inflate the tutorial layout and add it to the root view
        View tutorialView = getLayoutInflater().inflate(R.layout.tutorial_layout, null);
        // Adding the overlay to the content root puts it above the whole activity layout.
        ViewGroup rootView = findViewById(android.R.id.content);
        rootView.addView(tutorialView);

        // Initialize views
        ImageView imageViewTutorial = tutorialView.findViewById(R.id.imageViewTutorial);
        Button buttonOk = tutorialView.findViewById(R.id.buttonOk);

        // Array of tutorial images
        final int[] tutorialImages = {R.drawable.library_tutorial_1, R.drawable.library_tutorial_2};
        // A one-element array lets the click lambda advance the index, because lambdas can only
        // capture effectively final locals.
        final int[] currentIndex = {0};

        // Set the initial image
        imageViewTutorial.setImageResource(tutorialImages[currentIndex[0]]);

        // Create pulsing animations for the OK button
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(buttonOk, View.SCALE_X, 1.0f, 1.1f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(buttonOk, View.SCALE_Y, 1.0f, 1.1f);

        // Set repeat count and mode
        scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleXAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scaleYAnimator.setRepeatMode(ObjectAnimator.REVERSE);

        // Set duration
        scaleXAnimator.setDuration(1000);
        scaleYAnimator.setDuration(1000);

        // Start animations
        scaleXAnimator.start();
        scaleYAnimator.start();


        // Set click listener for the OK button
        buttonOk.setOnClickListener(v -> {
            // With two images: the index starts at 0 on image one; the first tap makes it 1, which
            // is below 2, so image two shows; the second tap makes it 2, so the flag is saved and
            // the overlay is removed.
            currentIndex[0]++;
            if (currentIndex[0] < tutorialImages.length) {
                imageViewTutorial.setImageResource(tutorialImages[currentIndex[0]]);
            } else {
                // All images shown, hide the overlay and mark as no longer first launch
                prefs.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
                rootView.removeView(tutorialView);
            }
        });
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest one instead
        // of the original launch intent.
        setIntent(intent); // Update the intent
        handleReadingProgress(intent); // Handle the new intent
    }

    /**
     * The documentKey extra is the document's URI string; the file type decides whether progress
     * is saved as chunks or as pages.
     */
    private void handleReadingProgress(Intent intent) {
        // Intents without a key change nothing.
        if (intent == null || !intent.hasExtra("documentKey")) {
            Log.e("LibraryActivity", "Intent is null or does not contain documentKey.");
            return;
        }

        String documentKey = intent.getStringExtra("documentKey");
        Log.d("LibraryActivity", "Received documentKey: " + documentKey);

        // Extract the fileName from the URI
        String fileName = getFileNameFromUri(documentKey);
        Log.d("LibraryActivity", "Extracted fileName: " + fileName);

        // Check if the document is a PDF file
        boolean isPdf = fileName != null && fileName.toLowerCase().endsWith(".pdf");

        if (isPdf) {
            // Prefer chunk-based logic for PDF files
            if (intent.hasExtra("lastPlayedChunkId") && intent.hasExtra("totalChunks")) {
                int lastPlayedChunkId = intent.getIntExtra("lastPlayedChunkId", 0);
                int totalChunks = intent.getIntExtra("totalChunks", 0);

                Log.d("LibraryActivity", "Last played chunk ID: " + lastPlayedChunkId + ", Total chunks: " + totalChunks);
                updateDocumentProgress(documentKey, lastPlayedChunkId, totalChunks, true); // true for chunk logic
            } else if (intent.hasExtra("lastPlayedPage") && intent.hasExtra("totalPages")) {
                // Fall back to page-based progress for PDFs
                int lastPlayedPage = intent.getIntExtra("lastPlayedPage", 0);
                int totalPages = intent.getIntExtra("totalPages", 0);

                Log.d("LibraryActivity", "Last played page: " + lastPlayedPage + ", Total pages: " + totalPages);
                updateDocumentProgress(documentKey, lastPlayedPage, totalPages, false); // false for page logic
            }
        } else {
            // Use page-based logic for all other file formats
            int lastPlayedPage = intent.getIntExtra("lastPlayedPage", 0);
            int totalPages = intent.getIntExtra("totalPages", 0);

            Log.d("LibraryActivity", "Last played page: " + lastPlayedPage + ", Total pages: " + totalPages);
            updateDocumentProgress(documentKey, lastPlayedPage, totalPages, false); // false for page logic
        }
    }


    /**
     * Returns the provider's display name for content URIs or the last path segment for file URIs;
     * any other scheme yields null.
     */
    private String getFileNameFromUri(String uriString) {
        Uri uri = Uri.parse(uriString);
        String fileName = null;

        if (uri.getScheme().equals("content")) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // The provider may not have a display-name column, in which case
                    // getColumnIndex returns -1 and the name stays null.
                    if (columnIndex != -1) {
                        fileName = cursor.getString(columnIndex);
                    }
                }
            } finally {
                // The finally block closes the cursor even if query or read throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (uri.getScheme().equals("file")) {
            fileName = uri.getLastPathSegment();
        }

        return fileName;
    }


    /**
     * Sends broadcast intents through the same handler as activity intents, so both paths share
     * the same extras format.
     */
    private final BroadcastReceiver readingProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleReadingProgress(intent);
        }
    };

    /**
     * Finds the first row whose stored URI string equals documentKey, writes either the chunk or
     * the page fields together with a fresh timestamp, saves the row and refreshes the list.
     */
    private void updateDocumentProgress(String documentKey, int lastPlayedId, int total, boolean useChunkLogic) {
        for (Document doc : documentList) {
            Log.d("LibraryActivity", "Checking document with URI: " + doc.getUri());
            // This is an exact string comparison, so the key must match what addDocument stored
            // with uri.toString().
            if (doc.getUri().equals(documentKey)) {
                Log.d("LibraryActivity", "Found matching document for documentKey: " + documentKey);

                if (useChunkLogic) {
                    // Use chunk logic
                    doc.setLastPlayedChunkId(lastPlayedId);
                    doc.setTotalChunks(total);
                    // Chunk and page progress each have their own timestamp, so recording one kind
                    // does not change the other kind's time.
                    doc.setLastPlayedChunkTimestamp(System.currentTimeMillis()); // Update the chunk-specific timestamp
                    Log.d("LibraryActivity", "Document progress updated using CHUNK based method");
                } else {
                    // Use page logic
                    doc.setLastPlayedPage(lastPlayedId);
                    doc.setTotalPages(total);
                    doc.setLastPlayedPageTimestamp(System.currentTimeMillis()); // Update the page-specific timestamp
                    Log.d("LibraryActivity", "Document progress updated using PAGE based method");
                }

                // Update the document in the database
                documentDao.updateDocument(doc);

                // Notify the adapter to refresh the item
                adapter.notifyDataSetChanged();
                // Only the first matching row is updated, even if the same URI was added more than
                // once.
                return;
            }
        }

        // An unknown key is only logged and nothing is written.
        Log.e("LibraryActivity", "No matching document found for documentKey: " + documentKey);
    }


    /**
     * On Android 10 (Q) and later only read access is requested; on older versions both read and
     * write are requested if either one is missing.
     */
    private void checkAndRequestPermissions() {
        // Check if the app has the necessary permissions based on the API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request READ_EXTERNAL_STORAGE permission for API levels 29 and above
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_PERMISSIONS);
            }
        } else {
            // Request both READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE permissions for API levels below 29
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                // Asks for both permissions together so a single dialog flow covers them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_PERMISSIONS);
            }
        }
    }

    /**
     * ACTION_OPEN_DOCUMENT returns content URIs that can be given a persistable grant, which lets
     * the stored URI be reopened after a restart.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // The wildcard type is combined with EXTRA_MIME_TYPES, which limits the picker to the
        // listed formats.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        String[] mimeTypes = {
                "application/pdf",
                "application/msword",  // .doc
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",  // .docx
                "application/vnd.ms-excel",  // .xls
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",  // .xlsx
                "application/rtf",      // .rtf
                "text/plain",           // .txt
                "application/epub+zip", // .epub
                "application/x-mobipocket-ebook", // .mobi
        };
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // The chosen URI comes back to onActivityResult under PICK_FILE_REQUEST_CODE.
        startActivityForResult(intent, PICK_FILE_REQUEST_CODE);
    }

    // Handle result of file and thumbnail selection
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick gives a result code other than RESULT_OK and is ignored.
        if (requestCode == PICK_FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                Uri selectedFileUri = data.getData();
                if (selectedFileUri != null) {
                    // Check if the scheme is not "file"
                    if (!"file".equals(selectedFileUri.getScheme())) {
                        // The mask keeps only the read and write grant bits from the picker's
                        // result flags, which is the form takePersistableUriPermission accepts.
                        int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try {
                            getContentResolver().takePersistableUriPermission(selectedFileUri, takeFlags);
                        } catch (SecurityException e) {
                            // If persisting fails, the document is still added; later,
                            // validateUris removes it if the URI can no longer be opened.
                            Log.e("LibraryActivity", "Failed to take persistable URI permission: " + e.getMessage());
                        }
                    }

                    // Handle the selected file
                    addDocument(selectedFileUri, "");
                }
            }
        } else if (requestCode == REQUEST_CODE_SELECT_THUMBNAIL && resultCode == RESULT_OK) {
            // This only acts if changeThumbnail set selectedDocument before the image picker was
            // launched.
            if (data != null) {
                Uri selectedImageUri = data.getData();
                if (selectedDocument != null && selectedImageUri != null) {
                    updateDocumentThumbnail(selectedDocument, selectedImageUri);
                }
            }
        }
    }

    /**
     * Looks in the database rather than documentList for a folder named "Web Pages" (any case), so
     * the row is inserted only once across launches.
     */
    private void createWebPagesFolder() {
        List<Document> allDocuments = documentDao.getAllDocuments();
        for (Document doc : allDocuments) {
            if (doc.isFolder() && doc.getFileName().equalsIgnoreCase("Web Pages")) {
                return; // Folder already exists
            }
        }

        Document webPagesFolder = new Document("Web Pages", "web pages", "", "", true, "", false);
        documentDao.insertDocument(webPagesFolder);
        // Appending here shows the new folder at once, without reloading the list.
        documentList.add(webPagesFolder);
        adapter.notifyDataSetChanged();
    }

    /**
     * Works the same way as createWebPagesFolder, for the folder named "Notes".
     */
    private void createNotesFolder() {
        List<Document> allDocuments = documentDao.getAllDocuments();
        for (Document doc : allDocuments) {
            if (doc.isFolder() && doc.getFileName().equalsIgnoreCase("Notes")) {
                return; // Folder already exists
            }
        }

        Document notesFolder = new Document("Notes", "", "", "", true, "", false);
        documentDao.insertDocument(notesFolder);
        documentList.add(notesFolder);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the two built-in folder names are linked to screens; any other folder row does nothing
     * when tapped.
     */
    private void openFolder(Document folderDocument) {
        Intent intent;
        if (folderDocument.getFileName().equalsIgnoreCase("Web Pages")) {
            // Create an intent to open the WebPagesActivity
            intent = new Intent(this, WebPagesActivity.class);
        } else if (folderDocument.getFileName().equalsIgnoreCase("Notes")) {
            // Create an intent to open the NotesActivity
            intent = new Intent(this, NotesActivity.class);
        } else {
            return; // Do nothing if folder name doesn't match
        }

        // Pass the folder name to the respective activity
        intent.putExtra("folderName", folderDocument.getFileName());
        // The receiving screen gets the folder's display name under "folderName".
        startActivity(intent);
    }

    /**
     * Writes the bitmap as JPEG into internal storage under thumbnails/ and returns its absolute
     * path, or null; a null result is stored as the document's thumbnail path.
     */
    private String saveThumbnailToFile(Bitmap thumbnail, String fileName) {
        if (thumbnail == null) return null;

        // Create a directory to store thumbnails
        File directory = new File(getFilesDir(), "thumbnails");
        if (!directory.exists()) {
            // mkdirs also creates missing parent directories; its boolean result is not checked,
            // so a failure shows up later when the stream is opened.
            directory.mkdirs();
        }

        // The file is named after the document's display name, so two documents with the same name
        // share one thumbnail file and the later one overwrites it.
        File file = new File(directory, fileName + ".jpeg");
        try {
            // The trailing separator stops a sibling such as "thumbnails2" from passing the prefix
            // test; for example, a name like "../x" resolves to files/x.jpeg, which fails the
            // check, so null is returned.
            String directoryPath = directory.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(directoryPath)) {
                Log.e("ThumbnailSave", "Thumbnail path outside thumbnails directory: " + fileName);
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // 80 is the JPEG quality setting on a scale of 0 to 100.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fos); // 80% quality for compression
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Builds a thumbnail from the chosen image, fits it into 360x360, saves it under the
     * document's name, then saves and refreshes the row.
     */
    private void updateDocumentThumbnail(Document document, Uri imageUri) {
        try {
            Bitmap selectedBitmap = extractThumbnail(imageUri);
            // If extraction returns null, resizeBitmap throws a NullPointerException that the
            // catch below handles, so the row keeps its old thumbnail.
            selectedBitmap = resizeBitmap(selectedBitmap, 360, 360);

            String thumbnailPath = saveThumbnailToFile(selectedBitmap, document.getFileName());
            document.setThumbnailPath(thumbnailPath); // Update the document with the new thumbnail path
            documentDao.updateDocument(document);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("ThumbnailUpdate", "Error updating document thumbnail", e);
        }
    }

    /**
     * Sets the longer side to the maximum and scales the other side to keep the aspect ratio;
     * small images get enlarged too, so 100x50 becomes 360x180.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float aspectRatio = (float) width / height;

        // For 1200x800 the ratio is 1.5, giving 360x240; for 600x900 the ratio is about 0.667,
        // giving 240x360; a square image takes the else branch and becomes 360x360.
        if (width > height) {
            width = maxWidth;
            height = Math.round(width / aspectRatio);
        } else {
            height = maxHeight;
            width = Math.round(height * aspectRatio);
        }

        // Filtering is off, so scaling uses nearest-neighbour sampling.
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    /**
     * The resolver's MIME type decides the path: PDFs are rendered, and everything else is decoded
     * as an image, which gives null for formats such as Word or EPUB.
     */
    private Bitmap extractThumbnail(Uri uri) {
        Bitmap thumbnail = null;
        try {
            if (isPdfFile(uri)) {
                thumbnail = extractThumbnailFromPdf(uri);
            } else {
                thumbnail = extractThumbnailFromImage(uri);
            }
        } catch (IOException e) {
            // An IOException leaves the result null instead of being passed on to the caller.
            Log.e("ThumbnailExtraction", "Error extracting thumbnail", e);
        }
        return thumbnail;
    }

    private Bitmap extractThumbnailFromImage(Uri uri) throws IOException {
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves each dimension, so a 4000x3000 photo decodes to
                // 2000x1500, which uses a quarter of the memory.
                options.inSampleSize = 2; // Downsample for thumbnail extraction
                return BitmapFactory.decodeStream(inputStream, null, options);
            } else {
                Log.e("ThumbnailExtraction", "Input stream is null for URI: " + uri);
            }
        }
        return null;
    }

    /**
     * Renders only the first page, at a fixed width of 400 pixels.
     */
    private Bitmap extractThumbnailFromPdf(Uri uri) {
        Bitmap thumbnail = null;
        try {
            ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
            if (fileDescriptor != null) {
                PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
                PdfRenderer.Page page = pdfRenderer.openPage(0);

                int width = 400;
                // The height keeps the page's proportions: a 612x792 page gives 792 × (400/612) ≈
                // 517.6, which the int cast cuts down to 517.
                int height = (int) (page.getHeight() * ((float) width / page.getWidth()));
                thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                // With null clip and transform the whole page is scaled to fill the bitmap.
                page.render(thumbnail, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // The page is closed before the renderer, because PdfRenderer does not allow
                // closing the renderer while a page is still open.
                page.close();
                pdfRenderer.close();
                fileDescriptor.close();

                if (thumbnail != null) {
                    Log.d("ThumbnailExtraction", "Bitmap created: " + thumbnail.getWidth() + "x" + thumbnail.getHeight());
                } else {
                    Log.e("ThumbnailExtraction", "Bitmap is null");
                }
            } else {
                Log.e("ThumbnailExtraction", "FileDescriptor is null");
            }
        } catch (IOException | SecurityException e) {
            // PdfRenderer throws SecurityException for a password-protected PDF: no thumbnail.
            Log.e("ThumbnailExtraction", "Error rendering PDF thumbnail", e);
        }
        return thumbnail;
    }

    /**
     * Deletes the local file (only for file URIs), then the thumbnail file, then the database row
     * and the list entry; content URIs are removed from the library but the underlying file is
     * left alone.
     */
    private void removeDocument(Document document) {
        // Delete the document file if it is a local file
        String documentUriString = document.getUri();
        if (documentUriString != null && !documentUriString.isEmpty()) {
            Uri documentUri = Uri.parse(documentUriString);
            if ("file".equals(documentUri.getScheme())) {
                File documentFile = new File(documentUri.getPath());
                if (documentFile.exists()) {
                    if (documentFile.delete()) {
                        Log.d("NotesActivity", "Document file deleted: " + documentFile.getAbsolutePath());
                    } else {
                        Log.e("NotesActivity", "Failed to delete document file: " + documentFile.getAbsolutePath());
                    }
                }
            }
        }

        // Delete the thumbnail file from internal storage
        String thumbnailPath = document.getThumbnailPath();
        // Rows without a thumbnail have a null or empty path and skip this step.
        if (thumbnailPath != null && !thumbnailPath.isEmpty()) {
            File thumbnailFile = new File(thumbnailPath);
            if (thumbnailFile.exists()) {
                if (thumbnailFile.delete()) {
                    Log.d("NotesActivity", "Thumbnail file deleted: " + thumbnailFile.getAbsolutePath());
                } else {
                    Log.e("NotesActivity", "Failed to delete thumbnail file: " + thumbnailFile.getAbsolutePath());
                }
            }
        }

        // Remove the document from the database
        documentDao.deleteDocument(document);
        // The database row is deleted first and then the in-memory entry, so the list matches the
        // table.
        documentList.remove(document);
        adapter.notifyDataSetChanged();
    }

    /**
     * selectedDocument must be set before the picker starts, because onActivityResult needs it to
     * know which row to update.
     */
    private void changeThumbnail(Document document) {
        selectedDocument = document;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Limits the picker to images; the result returns under REQUEST_CODE_SELECT_THUMBNAIL.
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_SELECT_THUMBNAIL);
    }

    private void showDocumentOptions(Document document, View anchor) {
        // The long-click callback may pass a null document or anchor; either one means there is no
        // menu.
        if (document == null){
            return;
        }
        if (anchor == null){

            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.document_options_menu, popupMenu.getMenu());
        // Set listener for menu item clicks
        popupMenu.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.action_change_thumbnail) {

                changeThumbnail(document);
                return true;
            } else if (itemId == R.id.action_remove_document) {

                removeDocument(document);
                return true;
            }
            return false;
        });

        // Show the PopupMenu
        popupMenu.show();
    }

    /**
     * Reapplies the persistable grant for non-file URIs before opening, then passes the document
     * to the reader.
     */
    private void loadDocument(Document document) {
        Uri uri = Uri.parse(document.getUri());  // Parse the URI once

        Log.d("LibraryActivity", "Attempting to load document: " + document.getFileName() + " with URI: " + document.getUri());

        // Take the persistable URI permission for external content URIs only
        if (!"file".equals(uri.getScheme())) {
            // A content URI without an existing grant makes this throw a SecurityException, which
            // is only logged, and the document still opens.
            try {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.e("LibraryActivity", "Failed to take persistable URI permission: " + e.getMessage());
            }
        }

        // Pass the document to the MainActivity for loading
        openDocumentInMainActivity(document);
    }
    private void openDocumentInMainActivity(Document document) {
        Uri fileUri = Uri.parse(document.getUri());  // Parse the URI only once
        // Other screens get a STOP_MEDIA broadcast before the reader starts, so their playback can
        // stop.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("STOP_MEDIA"));

        Intent intent = new Intent(LibraryActivity.this, MainActivity.class);
        intent.setData(fileUri);
        // These flags pass URI read and write access on to the started activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // If the URI is a file path, read the contents
        if ("file".equals(fileUri.getScheme())) {
            try {
                File file = new File(fileUri.getPath());
                FileInputStream fis = new FileInputStream(file);
                // No charset is given, so the platform default charset is used to decode the file.
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }

                reader.close();
                fis.close();

                // Pass file content to the MainActivity
                intent.putExtra("textContent", builder.toString());
                intent.putExtra("fileName", file.getName());
            } catch (IOException e) {
                Log.e("LibraryActivity", "Failed to read text file: " + e.getMessage());
            }
        }

        startActivity(intent);
    }

    /**
     * Rebuilds documentList from the database, leaving out rows filed under the "web pages" or
     * "notes" folder names (any case), then removes rows whose URIs cannot be reached.
     */
    private void loadDocuments() {
        documentList.clear();  // Clear the existing list

        List<Document> allDocuments = documentDao.getAllDocuments();
        for (Document doc : allDocuments) {
            if (!"web pages".equalsIgnoreCase(doc.getFolderName()) && !"notes".equalsIgnoreCase(doc.getFolderName())) {
                documentList.add(doc);
            }
        }

        // This step can delete rows from the database permanently, not just hide them.
        validateUris();

        adapter.notifyDataSetChanged();
    }

    /**
     * Collects unreachable rows first and removes them after the loop, because removing from
     * documentList while iterating it would throw ConcurrentModificationException.
     */
    private void validateUris() {
        List<Document> invalidDocuments = new ArrayList<>();
        for (Document doc : documentList) {
            // Skip the "Web Pages" and "Notes" folders, which have no URI
            if (doc.isFolder() && ("web pages".equalsIgnoreCase(doc.getFileName()) || "notes".equalsIgnoreCase(doc.getFileName()))) {
                continue;
            }

            Uri uri = Uri.parse(doc.getUri());
            // A URI without a scheme, or a file URI whose path no longer exists, counts as
            // invalid.
            if (uri == null || uri.getScheme() == null ||
                    ("file".equals(uri.getScheme()) && !new File(uri.getPath()).exists())) {
                invalidDocuments.add(doc);
                Log.e("LibraryActivity", "Invalid URI: " + doc.getUri());
            } else if (!"file".equals(uri.getScheme())) {
                // Other URIs are checked by actually opening a stream; any exception, including a
                // lost grant or a null stream failing on close, marks the row invalid.
                try {
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    inputStream.close();
                } catch (Exception e) {
                    invalidDocuments.add(doc);
                    Log.e("LibraryActivity", "Invalid URI: " + doc.getUri());
                }
            }
        }

        // Invalid rows are deleted from the table as well as from the list.
        for (Document invalidDoc : invalidDocuments) {
            documentDao.deleteDocument(invalidDoc);
            documentList.remove(invalidDoc);
        }

        // Notify the adapter to refresh the list
        adapter.notifyDataSetChanged();
    }

    // Add a document to the library
    private void addDocument(Uri uri, String folderPath) {
        // Get the database instance
        AppDatabase db = AppDatabase.getDatabase(getApplicationContext());

        // Extract the file name and thumbnail
        String fileName = getFileName(uri);
        // The row is inserted through AppDatabase.getDatabase instead of the documentDao built in
        // onCreate; the thumbnail is saved under the display name, and a failed extraction leaves
        // the path null.
        Bitmap thumbnail = extractThumbnail(uri);
        // When saving fails or there is no bitmap, thumbnailPath is null and the row is stored
        // without a thumbnail.
        String thumbnailPath = saveThumbnailToFile(thumbnail, fileName);

        // Convert folder path to lowercase
        String folderPathLowercase = folderPath.toLowerCase();  // Ensure consistency by converting to lowercase

        // Create the new Document object
        Document newDocument = new Document(fileName, uri.toString(), "Some metadata", thumbnailPath, false, folderPathLowercase,false);

        // Insert the document into the database
        db.documentDao().insertDocument(newDocument);

        // Only add to the list if we're not in the "Web Pages" folder
        if (!"web pages".equalsIgnoreCase(folderPathLowercase)) {
            // The file picker passes an empty folderPath, so picked files always reach this branch
            // and show up right away.
            documentList.add(newDocument);
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Only an exact "application/pdf" type counts; if the resolver returns no type, the result is
     * false.
     */
    private boolean isPdfFile(Uri uri) {
        String type = getContentResolver().getType(uri);
        return type != null && type.equals("application/pdf");
    }

    private String getFileName(Uri uri) {
        if (uri == null) return null;
        String result = null;
        // Content URIs take the provider's display name when the column exists and the cursor has
        // a row.
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
            }
        }
        // If that fails, the name falls back to the text after the last '/' in the path, so
        // "/storage/emulated/0/Books/novel.pdf" gives "novel.pdf"; a path without '/' is returned
        // whole.
        if (result == null) {
            result = uri.getPath();
            int cut = (result != null) ? result.lastIndexOf('/') : -1;
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This undoes the registration from onCreate, so the receiver does not outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(readingProgressReceiver);
    }
}
