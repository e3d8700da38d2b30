/*
 * Feeds a RecyclerView with one row per image Uri. Each row shows the image scaled down, a page
 * label counted from one, and Retake and Delete buttons. The adapter reads the list it was given
 * directly, so whoever changes that list must notify the adapter afterwards. Button presses go
 * back to the listener as row indices, so that owner can act on the list.
 */
package com.example.pdfreader;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder> {

    private final List<Uri> imageUris;
    private final Context context;
    private final ThumbnailAdapterListener listener;

    public interface ThumbnailAdapterListener {
        void onDeleteClick(int position);
        void onRetakeClick(int position);
    }

    /**
     * Keeps the caller's list by reference, and getItemCount and onBindViewHolder read it live, so
     * its size and order decide which rows exist.
     */
    public ThumbnailAdapter(List<Uri> imageUris, Context context, ThumbnailAdapterListener listener) {
        this.imageUris = imageUris;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.thumbnail_item, parent, false);
        return new ThumbnailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {
        Uri imageUri = imageUris.get(position);
        // Positions start at zero, so the row at index 0 reads "Page 1".
        holder.textViewPage.setText("Page " + (position + 1)); // Set the page number

        // fitCenter within 800 by 1200 keeps the aspect ratio: a 3000 by 4000 photo scales by the
        // smaller factor 800/3000 and decodes at about 800 by 1067. The time-based signature gives
        // each bind a new cache key, so an image rewritten at the same Uri shows its new content.
        Glide.with(context)
                .load(imageUri)
                .apply(new RequestOptions()
                        .override(800, 1200) // Target size
                        .fitCenter() // Fit the image inside the target bounds
                        .signature(new ObjectKey(System.currentTimeMillis()))) // Use a unique key to avoid caching
                .into(holder.imageViewThumbnail);

        // Both callbacks receive the row's current index into imageUris, not the one it was bound
        // at, which a removal above it leaves stale; a row on its way out reports nothing.
        holder.buttonRetake.setOnClickListener(v -> {
            if (holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onRetakeClick(holder.getBindingAdapterPosition());
            }
        });
        holder.buttonDelete.setOnClickListener(v -> {
            if (holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onDeleteClick(holder.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return imageUris.size();
    }

    /**
     * Looks the child views up once per created holder, and every later bind reuses these
     * references.
     */
    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewThumbnail;
        TextView textViewPage;
        Button buttonRetake;
        Button buttonDelete;

        public ThumbnailViewHolder(@NonNull View itemView) {
            super(itemView);
            imageViewThumbnail = itemView.findViewById(R.id.imageViewThumbnail);
            textViewPage = itemView.findViewById(R.id.textViewPage);
            buttonRetake = itemView.findViewById(R.id.buttonRetake);
            buttonDelete = itemView.findViewById(R.id.buttonDelete);
        }
    }
}
