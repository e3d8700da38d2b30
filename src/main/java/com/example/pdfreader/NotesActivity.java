/*
 * Shows the text notes kept in the app's internal files directory, each backed by a Room row
 * stored under the folder value held in folderName. onCreate wires up the list, the database and
 * the click handlers, then loadNotes fills documentList, which the adapter displays. Creating and
 * removing a note write through the DAO, change documentList in place and call
 * notifyDataSetChanged. A tap reads the note's text and sends it to MainActivity, and a long press
 * offers removal or a new thumbnail. Picking a thumbnail takes two steps: changeThumbnail stores
 * selectedDocument, and onActivityResult uses it once the picker returns.
 */
package com.example.pdfreader;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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

public class NotesActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private DocumentDao documentDao;
    /**
     * Given to the adapter at creation; afterwards it is only cleared, added to or removed from in
     * place, with notifyDataSetChanged after each change.
     */
    private List<Document> documentList = new ArrayList<>();
    private DocumentAdapter adapter;
    /**
     * Set by changeThumbnail before the image picker opens and read in onActivityResult; it is not
     * reset afterwards.
     */
    private Document selectedDocument;
    /**
     * Ties the picker's result to the thumbnail flow in onActivityResult.
     */
    private final static int REQUEST_CODE_SELECT_THUMBNAIL = 2;
    /**
     * Evaluates to "notes"; it is both the folder passed when a note is created and the key
     * loadNotes queries by, so those two uses must stay equal.
     */
    private final String folderName = "Notes".toLowerCase();
    private static final String PREFS_NAME = "TutorialPrefs";
    /**
     * An absent key reads as true, so the tutorial appears until the flag is stored as false.
     */
    private static final String KEY_FIRST_LAUNCH = "isFirstLaunchNotes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Runs after setContentView so that the overlay is added on top of the inflated layout in
        // the content root.
        showTutorial(preferences);

        Toolbar toolbar = findViewById(R.id.toolbarNotes);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");

        recyclerView = findViewById(R.id.recyclerViewNotes);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DocumentAdapter(documentList);
        recyclerView.setAdapter(adapter);

        // allowMainThreadQueries lets every DAO call in this class run synchronously on the UI
        // thread; fallbackToDestructiveMigration drops stored rows when the schema version changes
        // and no migration is given.
        AppDatabase db = Room.databaseBuilder(getApplicationContext(),
                        AppDatabase.class, "document-database")
                .fallbackToDestructiveMigration().allowMainThreadQueries().build();

        documentDao = db.documentDao();

        // Needs both the adapter and documentDao assigned above, because it queries the DAO and
        // then notifies the adapter.
        loadNotes();

        Button fabAddNote = findViewById(R.id.fab_add_note);
        fabAddNote.setOnClickListener(v -> showNewCustomNoteDialog());

        adapter.setOnDocumentClickListener(new DocumentAdapter.OnDocumentClickListener() {
            public void onFolderClick(Document folder) {
                // Notes do not have folders, so we can leave this empty
            }

            @Override
            public void onDocumentClick(Document document) {
                openDocumentInMainActivity(document);
            }

            @Override
            public void onDocumentLongClick(Document document, View anchorView) {
                showDocumentOptions(document, anchorView);
            }

        });
    }

    /**
     * Each OK tap advances the index. Step 0 shows the first image, one tap shows the second, and
     * the next tap stores the flag and removes the overlay.
     */
    private void showTutorial(SharedPreferences preferences) {

        boolean isFirstLaunch = preferences.getBoolean(KEY_FIRST_LAUNCH, true);
        if (!isFirstLaunch) {
            return;
        }

        View tutorialView = getLayoutInflater().inflate(R.layout.tutorial_layout, null);

        ViewGroup rootContainer = findViewById(android.R.id.content);
        rootContainer.addView(tutorialView);

        ImageView imageViewTutorial = tutorialView.findViewById(R.id.imageViewTutorial);
        Button buttonOk = tutorialView.findViewById(R.id.buttonOk);

        // The length of this array decides how many taps end the tutorial.
        final int[] tutorialImages = {
                R.drawable.notes_tutorial_1,
                R.drawable.notes_tutorial_2,
        };

        // Use a mutable holder for the currentStep variable
        final int[] currentStep = {0};

        // Set the first image
        imageViewTutorial.setImageResource(tutorialImages[currentStep[0]]);

        // Create the pulsing animation for the button
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(buttonOk, View.SCALE_X, 1.0f, 1.1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(buttonOk, View.SCALE_Y, 1.0f, 1.1f);
        // With REVERSE mode the button grows to 110% over 1000 ms, shrinks back, and repeats
        // without end.
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleX.setRepeatMode(ObjectAnimator.REVERSE);
        scaleY.setRepeatMode(ObjectAnimator.REVERSE);
        scaleX.setDuration(1000);
        scaleY.setDuration(1000);
        scaleX.start();
        scaleY.start();

        buttonOk.setOnClickListener(v -> {
            currentStep[0]++;
            if (currentStep[0] < tutorialImages.length) {
                imageViewTutorial.setImageResource(tutorialImages[currentStep[0]]);
            } else {
                // apply writes the flag in the background; the overlay is removed at once either
                // way.
                preferences.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
                rootContainer.removeView(tutorialView);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // A cancelled picker returns a result other than RESULT_OK, so nothing changes.
        if (requestCode == REQUEST_CODE_SELECT_THUMBNAIL && resultCode == RESULT_OK) {
            if (resultData != null) {
                Uri imageUri = resultData.getData();
                if (selectedDocument != null && imageUri != null) {
                    updateDocumentThumbnail(selectedDocument, imageUri);
                }
            }
        }
    }

    /**
     * Appends ".txt" when missing, so "ideas" becomes "ideas.txt" while "ideas.txt" stays as it
     * is. The dialog stays open on an empty name, an existing file or a failure, and closes only
     * after the note is created.
     */
    private void showNewCustomNoteDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_new_custom_note);
        // A transparent window background lets the dialog layout's own shape show instead of the
        // default frame.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

        EditText inputNoteName = dialog.findViewById(R.id.inputNoteName);
        Button buttonCreate = dialog.findViewById(R.id.buttonCreate);
        ImageButton buttonCancel = dialog.findViewById(R.id.buttonCancel);

        // Show dialog before requesting focus
        dialog.show();

        // Request focus and show keyboard with slight delay to ensure it works
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            inputNoteName.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(inputNoteName, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300); // 300ms delay for keyboard

        buttonCreate.setOnClickListener(v -> {
            // Trimming means input of only spaces counts as empty and is rejected.
            String noteName = inputNoteName.getText().toString().trim();
            if (noteName.isEmpty()) {
                Toast.makeText(this, "Please enter a valid note name.", Toast.LENGTH_SHORT).show();
            } else {
                if (!noteName.endsWith(".txt")) {
                    noteName += ".txt";
                }

                File file = new File(getFilesDir(), noteName);
                // Duplicates are detected by the file on disk, not by rows in the database.
                if (file.exists()) {
                    Toast.makeText(this, "Note with this name already exists.", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // createNewFile returns false if the file already exists at this moment,
                        // which leads to the failure toast.
                        if (file.createNewFile()) {
                            Document newDocument = new Document(noteName, "file://" + file.getAbsolutePath(), "Notes", "", false, folderName, true);
                            documentDao.insertDocument(newDocument);
                            documentList.add(newDocument);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(this, "Note created successfully.", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        } else {
                            Toast.makeText(this, "Failed to create note.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        // IOException covers errors such as the name not mapping to a writable
                        // path; the dialog stays open so the name can be edited.
                        Log.e("NotesActivity", "Error creating note: " + e.getMessage());
                        Toast.makeText(this, "Error creating note: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        buttonCancel.setOnClickListener(v -> dialog.dismiss());

        // Hide keyboard when dialog is dismissed
        dialog.setOnDismissListener(dialogInterface -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(inputNoteName.getWindowToken(), 0);
            }
        });
    }

    /**
     * Writes JPEG at quality 80 to filesDir/thumbnails/<fileName>.jpeg, replacing any earlier file
     * for that name; "ideas.txt" maps to "ideas.txt.jpeg". Returns the absolute path, or null when
     * the bitmap is null or writing fails.
     */
    private String saveThumbnailToFile(Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return null;
        }

        File thumbnailDir = new File(getFilesDir(), "thumbnails");
        if (!thumbnailDir.exists()) {
            // If the directory cannot be created, opening the stream below throws
            // FileNotFoundException, which is an IOException, so null is returned.
            thumbnailDir.mkdirs();
        }

        File thumbnailFile = new File(thumbnailDir, fileName + ".jpeg");
        try (FileOutputStream outputStream = new FileOutputStream(thumbnailFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

            // Log the size of the saved thumbnail file
            long fileSize = thumbnailFile.length();
            Log.d("NotesActivity", "Thumbnail saved at: " + thumbnailFile.getAbsolutePath() + " | Size: " + (fileSize / 1024) + " KB (" + fileSize + " bytes)");

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return thumbnailFile.getAbsolutePath();
    }

    /**
     * When decoding fails, extractThumbnail returns null and resizeBitmap throws on getWidth; the
     * catch below logs it and the row is not updated.
     */
    private void updateDocumentThumbnail(Document document, Uri imageUri) {
        try {
            Bitmap thumbnail = extractThumbnail(imageUri);

            // Resize the thumbnail to a smaller size
            Bitmap resizedThumbnail = resizeBitmap(thumbnail, 360, 360);

            // Save the resized thumbnail
            String thumbnailPath = saveThumbnailToFile(resizedThumbnail, document.getFileName());
            document.setThumbnailPath(thumbnailPath);
            documentDao.updateDocument(document);
            adapter.notifyDataSetChanged(); // Notify adapter to refresh view
        } catch (Exception e) {
            Log.e("ThumbnailUpdate", "Error updating document thumbnail", e);
        }
    }

    /**
     * Turns an IOException into a null result so callers need only check for null.
     */
    private Bitmap extractThumbnail(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = extractThumbnailFromImage(uri);
        } catch (IOException e) {
            Log.e("ThumbnailExtraction", "Error extracting thumbnail", e);
        }
        return bitmap;
    }

    /**
     * inSampleSize 2 halves each side while decoding, so a 4000x3000 image arrives as 2000x1500, a
     * quarter of the pixels. Returns null when the resolver gives no stream; decodeStream also
     * returns null for data it cannot decode.
     */
    private Bitmap extractThumbnailFromImage(Uri uri) throws IOException {
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;  // Adjust sample size for memory optimization
                return BitmapFactory.decodeStream(inputStream, null, options);
            } else {
                Log.e("ThumbnailExtraction", "Input stream is null for URI: " + uri.toString());
            }
        }
        return null;
    }

    /**
     * Fits the longer side to the maximum and keeps the aspect ratio, and a square takes the
     * portrait branch. For 2000x1500 the ratio is 1.333, width 360 and height
     * round(360/1.333)=270; for 1500x2000 the height is 360 and width round(360*0.75)=270. Smaller
     * images are scaled up, and filter=false samples without smoothing.
     */
    private Bitmap resizeBitmap(Bitmap originalBitmap, int maxWidth, int maxHeight) {
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        // The float cast avoids integer division, which would turn 1500/2000 into 0.
        float aspectRatio = (float) width / height;

        if (width > height) {
            // Landscape mode
            width = maxWidth;
            height = Math.round(width / aspectRatio);
        } else {
            // Portrait mode
            height = maxHeight;
            width = Math.round(height * aspectRatio);
        }

        return Bitmap.createScaledBitmap(originalBitmap, width, height, false);
    }

    private void removeDocument(Document document) {
        // Delete the actual file for the document
        String uriString = document.getUri();
        if (uriString != null && !uriString.isEmpty()) {
            Uri uri = Uri.parse(uriString);
            if ("file".equals(uri.getScheme())) {
                File fileToDelete = new File(uri.getPath());
                if (fileToDelete.exists()) {
                    boolean deleted = fileToDelete.delete();
                    if (deleted) {
                        Log.d("NotesActivity", "Document file deleted: " + fileToDelete.getAbsolutePath());
                    } else {
                        Log.e("NotesActivity", "Failed to delete document file: " + fileToDelete.getAbsolutePath());
                    }
                }
            }
        }

        // Delete the thumbnail file if it exists
        String thumbnailPath = document.getThumbnailPath();
        if (thumbnailPath != null && !thumbnailPath.isEmpty()) {
            File thumbnailFile = new File(thumbnailPath);
            if (thumbnailFile.exists()) {
                boolean deleted = thumbnailFile.delete();
                if (deleted) {
                    Log.d("NotesActivity", "Thumbnail file deleted: " + thumbnailFile.getAbsolutePath());
                } else {
                    Log.e("NotesActivity", "Failed to delete thumbnail file: " + thumbnailFile.getAbsolutePath());
                }
            }
        }

        // Remove the document from the database and update the UI
        documentDao.deleteDocument(document);
        documentList.remove(document);
        adapter.notifyDataSetChanged();
    }

    /**
     * ACTION_OPEN_DOCUMENT opens the system picker filtered to images; the result arrives in
     * onActivityResult under REQUEST_CODE_SELECT_THUMBNAIL.
     */
    private void changeThumbnail(Document document) {
        selectedDocument = document;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_SELECT_THUMBNAIL);
    }

    private void showDocumentOptions(Document document, View anchorView) {
        // Without a document or an anchor view there is nothing to act on or to attach the popup
        // to.
        if (document == null) {
            return;
        }

        if (anchorView == null) {
            return;
        }

        PopupMenu popupMenu = new PopupMenu(this, anchorView);
        popupMenu.getMenuInflater().inflate(R.menu.document_options_menu, popupMenu.getMenu());

        // Returning true marks the item as handled; any other menu id returns false.
        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_change_thumbnail) {
                changeThumbnail(document);
                return true;
            } else if (id == R.id.action_remove_document) {
                removeDocument(document);
                return true;
            }
            return false;
        });

        popupMenu.show();
    }

    /**
     * Replaces the list contents with the rows for folderName. The loop only logs each path and
     * whether its file exists; notes with missing files are still listed.
     */
    private void loadNotes() {
        documentList.clear();
        List<Document> documents = documentDao.getDocumentsByFolder(folderName);
        Log.d("NotesActivity", "Loaded Notes documents: " + documents.size());

        for (Document document : documents) {
            Log.d("NotesActivity", "Document: " + document.getFileName() + ", URI: " + document.getUri());
            // Log the file path of each document
            if ("file".equals(Uri.parse(document.getUri()).getScheme())) {
                File file = new File(Uri.parse(document.getUri()).getPath());
                Log.d("NotesActivity", "File path: " + file.getAbsolutePath() + ", Exists: " + file.exists());
            }
        }

        documentList.addAll(documents);
        adapter.notifyDataSetChanged();
    }

    private void openDocumentInMainActivity(Document document) {
        String uriString = document.getUri();
        Log.d("NotesActivity", "Document URI: " + uriString);

        if (uriString != null && !uriString.isEmpty()) {
            Uri uri = Uri.parse(uriString);
            Intent intent = new Intent(this, MainActivity.class);  // Set to MainActivity
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            String fileName = null;
            String textContent = null;

            // Load the file content directly from the URI
            if ("file".equals(uri.getScheme())) {
                try {
                    File file = new File(uri.getPath());
                    if (file.exists()) {
                        Log.d("NotesActivity", "File exists: " + file.getAbsolutePath());

                        FileInputStream fileInputStream = new FileInputStream(file);
                        // Without an explicit charset, InputStreamReader uses the platform
                        // default, which is UTF-8 on Android.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));

                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine drops line endings and "\n" is appended to every line, so
                            // "a\r\nb" arrives as "a\nb\n": CRLF becomes LF and a trailing newline
                            // is always present.
                            stringBuilder.append(line).append("\n");
                        }
                        reader.close();
                        fileInputStream.close();

                        textContent = stringBuilder.toString();
                        fileName = file.getName();
                    } else {
                        Log.e("NotesActivity", "File does not exist at: " + file.getAbsolutePath());
                    }
                } catch (IOException e) {
                    Log.e("NotesActivity", "Failed to read text file: " + e.getMessage());
                }
            } else {
                Log.e("NotesActivity", "Unsupported URI scheme: " + uri.getScheme());
            }

            // Pass the content and file name to MainActivity
            if (textContent != null && fileName != null) {
                intent.putExtra("textContent", textContent);
                intent.putExtra("fileName", fileName);
            } else {
                Log.e("NotesActivity", "fileName or textContent is null, not setting them in the intent.");
            }

            // Set even when the text could not be read.
            intent.putExtra("isEditable", document.isCustomNote());

            startActivity(intent);
        } else {
            Log.e("NotesActivity", "Document URI is null or empty.");
        }
    }

}
