/*
 * Shows a horizontal set of photo previews from local file paths, each with a delete button, and
 * reports taps through PhotoPreviewCallback. The adapter holds the list reference it is given, and
 * setImages swaps in a new one. Each bind shows a progress view, starts an asynchronous Glide load
 * of the file cropped to the cell with rounded corners, and hides the progress view when the load
 * succeeds or fails. The click handlers capture the path bound to the holder, so callbacks receive
 * paths, not positions.
 */
package com.pelvizo.companion.viewmanagement;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fiat.companion.R;
import com.pelvizo.companion.views.BrandedIconButton;

import java.io.File;
import java.util.ArrayList;

public class PhotoPreviewAdapter extends RecyclerView.Adapter<PhotoPreviewAdapter.ViewHolder> {

    ArrayList<String> imageFilePaths;
    PhotoPreviewCallback callback;

    public interface PhotoPreviewCallback {
        void onPhotoDeleted(String imageFilePath);
        void onPhotoClicked(String imageFilePath);
    }

    public PhotoPreviewAdapter(ArrayList<String> imageFilePaths, PhotoPreviewCallback callback) {
        super();

        this.callback = callback;
        // The list is held by reference, so entries the caller adds or removes appear only after
        // the caller notifies the adapter, for example through setImages.
        this.imageFilePaths = imageFilePaths;
    }

    /**
     * Set photo paths.
     */
    public void setImages(ArrayList<String> imageFilePaths) {
        this.imageFilePaths = imageFilePaths;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_photo_preview,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final String imageFilePath = imageFilePaths.get(position);

        holder.progress.setVisibility(View.VISIBLE);
        // The application context is used so the load is not bound to the lifecycle of the hosting
        // activity or fragment.
        Glide.with(holder.itemView.getContext().getApplicationContext())
                .load(new File(imageFilePath))
                .centerCrop()
                .transform(new CenterCrop(), new RoundedCornersTransformation(holder.itemView.getContext()))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false in both callbacks lets Glide still place the image, or
                        // its error handling, into the target. The listener only hides the
                        // progress view.
                        holder.progress.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.progress.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(holder.photo);

        // Listeners are set again on every bind so that, in a recycled holder, they refer to the
        // current path.
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback may be null, in which case taps do nothing.
                if (callback != null) {
                    callback.onPhotoClicked(imageFilePath);
                }
            }
        });

        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onPhotoDeleted(imageFilePath);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return imageFilePaths == null ? 0 : imageFilePaths.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        BrandedIconButton button;
        View progress;

        ViewHolder(View view) {
            super(view);

            photo = (ImageView) view.findViewById(R.id.list_item_photo_preview_photo);
            button = (BrandedIconButton) view.findViewById(R.id.list_item_photo_preview_button);
            // The trash icon is set once when the holder is created, because it is the same for
            // every row.
            button.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.icon_trash_small));
            progress = view.findViewById(R.id.list_item_photo_preview_progress);
            // Starts hidden. onBindViewHolder shows it only while a load is running.
            progress.setVisibility(View.GONE);
        }
    }
}
