/*
 * Lists how-to videos with a title and a YouTube thumbnail, and filters them by title as the user
 * types. The constructor sorts the given list in place, leaving its first entry where it is, then
 * copies it into a separate filtered list. filterData rebuilds that filtered list from the full
 * list. Binding, item count and getItem all read the filtered list, so a click position reported
 * by VideoItem is a position in the filtered list and should be passed to getItem.
 */
package com.pelvizo.companion.viewmanagement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obdaren.tweddleclient.data.Videos;
import com.fiat.companion.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HowToVideoMSXIAdapter extends RecyclerView.Adapter<HowToVideoMSXIAdapter.VideoItem> {

    private final ArrayList<Videos> data;
    private final ArrayList<Videos> filteredData;
    private final LayoutInflater inflater;
    private final VideoItem.OnHowToVideoClickListener listener;

    public HowToVideoMSXIAdapter(Context context, VideoItem.OnHowToVideoClickListener listener, ArrayList<Videos> data) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.data = data;

        // Sort all videos after the first one alphabetically by title
        if (data.size() > 1) {
            // Sorting a subList reorders the caller's list itself. For example, titles [Intro,
            // beta, Alpha] become [Intro, Alpha, beta]: the first entry stays put and the rest are
            // compared ignoring case.
            Collections.sort(this.data.subList(1, data.size()), new Comparator<Videos>() {
                @Override
                public int compare(Videos o1, Videos o2) {
                    return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                }
            });
        }

        // Starts as a separate copy, so clearing it during filtering never empties the full list.
        this.filteredData = new ArrayList<>(this.data);
    }

    @Override
    public VideoItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_how_to_video, parent, false);
        return new VideoItem(view, listener);
    }

    @Override
    public void onBindViewHolder(VideoItem holder, int position) {
        Videos video = filteredData.get(position);
        holder.title.setText(video.getTitle());

        // Glide loads a thumbnail image from YouTube's image host, using the video's YouTube id.
        Glide.with(holder.itemView.getContext())
                .load("http://img.youtube.com/vi/" + video.getYoutubeId() + "/mqdefault.jpg")
                .centerCrop()
                .into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return filteredData == null ? 0 : filteredData.size();
    }

    /**
     * Rebuilds RecyclerView data rather than
     * attempting to hide views.
     *
     * @param s user search string from query box
     */
    public void filterData(String s) {
        filteredData.clear();
        // An empty query brings back every video in sorted order. Otherwise the match is a
        // case-insensitive substring test, so "oil" matches "Change Oil Filter".
        if (s.isEmpty()) {
            filteredData.addAll(data);
        } else {
            s = s.toLowerCase();
            for (Videos video : data) {
                if (video.getTitle().toLowerCase().contains(s)) {
                    filteredData.add(video);
                }
            }
        }
        notifyDataSetChanged();
    }

    public Videos getItem(int position) {
        if (position < 0 || filteredData == null || position >= filteredData.size()) {
            // Rejects any position outside the filtered list, including -1 from a holder that is
            // no longer laid out.
            throw new IllegalArgumentException();
        }
        return filteredData.get(position);
    }

    public static class VideoItem extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final TextView title;

        VideoItem(View view, final OnHowToVideoClickListener listener) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the layout position, which is the index into the filtered list as
                    // last drawn.
                    listener.onHowToVideoClick(getLayoutPosition());
                }
            });

            thumbnail = (ImageView) view.findViewById(R.id.list_item_how_to_video_thumbnail);
            title = (TextView) view.findViewById(R.id.list_item_how_to_video_title);
        }

        public interface OnHowToVideoClickListener {
            void onHowToVideoClick(int position);
        }
    }
}
