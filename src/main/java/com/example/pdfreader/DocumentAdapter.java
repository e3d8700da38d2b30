package com.example.pdfreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the given list by reference. Changes to it need a notify call to appear.
 */
public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.DocumentViewHolder> {

    private List<Document> documents;
    private OnDocumentClickListener listener;

    public interface OnDocumentClickListener {
        void onDocumentClick(Document document);
        void onDocumentLongClick(Document document, View view);
    }

    public void setOnDocumentClickListener(OnDocumentClickListener listener) {
        this.listener = listener;
    }

    public DocumentAdapter(List<Document> documents) {
        // A null list becomes an empty one, so getItemCount never sees null.
        this.documents = documents != null ? documents : new ArrayList<>();
    }

    @NonNull
    @Override
    public DocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_document, parent, false);
        return new DocumentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DocumentViewHolder holder, int position) {
        Document document = documents.get(position);
        String fileName = document.getFileName(); // Get the file name
        String formattedFileName = formatFileName(fileName); // Format the filename
        // Truncate if length exceeds 70 characters
        String displayName = formattedFileName.length() > 70
                ? formattedFileName.substring(0, 70) + "..."
                : formattedFileName;
        holder.textTitle.setText(displayName); // Set document name (truncated if necessary)

        // Check if it's a folder
        if (document.isFolder()) {
            holder.imageThumbnail.setImageResource(R.drawable.folder_icon); // Set folder icon
            holder.progressBar.setVisibility(View.GONE); // Hide progress bar for folders
            holder.textProgress.setVisibility(View.GONE); // Hide progress text for folders
            holder.imageThumbnail.setVisibility(View.VISIBLE); // Show folder icon
        }  else {
            // It's a document
            // Load thumbnail if available
            if (document.getThumbnailPath() != null) {
                // If decoding fails, for instance because the file is gone, the thumbnail is
                // hidden rather than left showing a recycled image.
                Bitmap bitmap = BitmapFactory.decodeFile(document.getThumbnailPath());
                if (bitmap != null) {
                    holder.imageThumbnail.setImageBitmap(bitmap);
                    holder.imageThumbnail.setVisibility(View.VISIBLE);
                } else {
                    holder.imageThumbnail.setVisibility(View.GONE);
                }
            } else {
                holder.imageThumbnail.setVisibility(View.GONE);
            }
            if (document.getFolderName().equals("notes") && !document.isFolder()) {
                holder.textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);  // Increase title text size
            }
            // Show progress only for documents outside the Notes and Web Pages folders
            if (!document.getFolderName().equals("notes") && !document.getFolderName().equals("web pages")) {
                int progressPercentage = 0;

                if (fileName != null && fileName.toLowerCase().endsWith(".pdf")) {
                    // For PDFs, compare last played timestamps
                    if (document.getLastPlayedChunkTimestamp() >= document.getLastPlayedPageTimestamp() && document.getTotalChunks() > 0) {
                        // Use last played chunk ID if chunk timestamp is more recent
                        progressPercentage = (int) ((document.getLastPlayedChunkId() / (float) document.getTotalChunks()) * 100);
                    } else if (document.getTotalPages() > 0) {
                        // Otherwise use the last played page
                        progressPercentage = (int) ((document.getLastPlayedPage() / (float) document.getTotalPages()) * 100);
                    }
                } else {
                    // For non-PDF files, use only page-based progress
                    if (document.getTotalPages() > 0) {
                        // Non-PDF files use page progress only. The lowercase check means ".PDF"
                        // also counts as a PDF.
                        progressPercentage = (int) ((document.getLastPlayedPage() / (float) document.getTotalPages()) * 100);
                    }
                }

                // Update progress bar only if progress > 0%
                if (progressPercentage > 0) {
                    holder.progressBar.setProgress(progressPercentage);
                    holder.progressBar.setVisibility(View.VISIBLE); // Show progress bar for percentage progress
                    holder.textProgress.setText(progressPercentage + "%");
                    holder.textProgress.setVisibility(View.VISIBLE); // Show progress percentage
                } else {
                    // Hide the progress bar if progress is 0%
                    holder.progressBar.setProgress(0);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.textProgress.setText("");
                    holder.textProgress.setVisibility(View.GONE);
                }
            } else {
                // Hide progress elements for files in the "Notes" and "Web Pages" folders
                holder.progressBar.setVisibility(View.GONE);
                holder.textProgress.setVisibility(View.GONE);
            }



        }

        // Single Click - Open the document or folder
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDocumentClick(document);
            }
        });

        // Long Press - Notify the listener
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onDocumentLongClick(document, holder.itemView);
            }
            // Returning true consumes the long press, so the click listener does not also fire.
            return true;
        });

    }
    /**
     * Formats the file name by removing the '.txt' extension and replacing underscores with spaces.
     *
     * @param fileName The original file name with extension.
     * @return The formatted file name.
     */
    private String formatFileName(String fileName) {
        // Remove the '.txt' extension
        if (fileName.endsWith(".txt")) {
            fileName = fileName.substring(0, fileName.length() - 4); // Removes the last 4 characters (".txt")
        }

        // Replace underscores with spaces
        fileName = fileName.replace("_", " ");

        return fileName;
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    static class DocumentViewHolder extends RecyclerView.ViewHolder {
        TextView textTitle;
        TextView textProgress;
        ImageView imageThumbnail;
        ProgressBar progressBar;

        DocumentViewHolder(@NonNull View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.textTitle);
            textProgress = itemView.findViewById(R.id.textProgress); // Progress percentage text
            imageThumbnail = itemView.findViewById(R.id.imageThumbnail);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }
}
