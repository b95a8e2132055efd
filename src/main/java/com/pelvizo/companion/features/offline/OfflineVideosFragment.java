/*
 * Collects every video of every vehicle in the OfflineData argument into a two-column grid of
 * thumbnails, each titled with its vehicle's year/make/model, and reports a tapped video to the
 * hosting activity. onViewCreated builds the videos list and the shared inflater before it sets
 * OfflineVideoAdapter, which reads both of them. On a tap, the click handler derives a display
 * name from the video's file name and passes it, with the path, to Callback.selectedVideo. An
 * empty list shows a placeholder instead of the grid.
 */
package com.pelvizo.companion.features.offline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fiat.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.offline.data.model.OfflineData;
import com.pelvizo.companion.features.offline.data.model.OfflineVehicle;
import com.pelvizo.companion.features.offline.data.model.OfflineVideo;

import java.io.File;
import java.util.ArrayList;

public class OfflineVideosFragment extends PelvizoFragment {
    public interface Callback {
        void selectedVideo(String path, String name);
    }

    /**
     * Built once in onViewCreated. Adapter positions index directly into it, ordered by vehicle
     * and then by each vehicle's own video order.
     */
    private ArrayList<VideoCellData> videos;
    /**
     * Set in onViewCreated before the adapter is attached, because onCreateViewHolder inflates
     * every row with it.
     */
    private LayoutInflater inflater;
    private Callback callback;
    private OfflineData data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offline_jacking_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        callback = (Callback) getActivity();
        inflater = LayoutInflater.from(getContext());
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.offline_toolbar_video_text), getString(R.string.offline_toolbar_video_text_heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.offline_jacking_videos_recyclerview);
        // Lays the cells out two per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // collect the videos of all vehicles
        videos = new ArrayList<>();
        Bundle args = getArguments();
        if(args != null) {
            data = (OfflineData) args.getSerializable("offline_data_key");
            if(data != null) {
                for(OfflineVehicle v : data.getVehicles()) {
                    for (OfflineVideo offlineVideo : v.getVideos()) {
                        // The cell name is the vehicle's ymm, so several videos of one vehicle
                        // share one title. The name sent on a tap is built separately, from the
                        // path.
                        videos.add(new VideoCellData(offlineVideo.getThumbPath(), v.getYmm(), offlineVideo.getVideoPath()));
                    }
                }
            }
        }

        RelativeLayout presentError = view.findViewById(R.id.offline_video_no_available_wrapper);
        presentError.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(videos.isEmpty() ? View.GONE : View.VISIBLE);

        recyclerView.setAdapter(new OfflineVideoAdapter());
    }

    private class OfflineVideoAdapter extends RecyclerView.Adapter<OfflineVideoAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_how_to_video, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // This local variable shadows the data field that holds the OfflineData.
            VideoCellData data = videos.get(position);
            holder.title.setText(data.name);
            // Without a thumbnail path, Glide is not called and the image view is left as it is.
            if(data.thumbNailPath != null) {
                Glide.with(holder.itemView.getContext()).load(new File(data.thumbNailPath)).centerCrop().into(holder.thumbnail);
            }
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumbnail;
            private TextView title;

            public ViewHolder(final View view) {
                super(view);
                thumbnail = view.findViewById(R.id.list_item_how_to_video_thumbnail);
                title = view.findViewById(R.id.list_item_how_to_video_title);
                view.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The click reads the list at the holder's current layout position, so
                        // this one listener serves whatever item the holder is rebound to.
                        String videoPath = videos.get(getLayoutPosition()).videoPath;
                        String videoName = "";
                        // build the name from the file name parts, starting at the first "tire" or "jack" part
                        String[] w = videoPath.substring(0, videoPath.length() - 4).split("-");
                        // Once a part containing "tire" or "jack" (in any case) is found, process
                        // stays true, so that part and every part after it are kept in their
                        // original case. In the example the name grows to "tire change ".
                        boolean process = false;
                        for(String s : w) {
                            String lower = s.toLowerCase();
                            if(lower.contains("tire") || lower.contains("jack"))
                                process = true;
                            if(process) {
                                videoName += s + " ";
                            }
                        }
                        // Removes the space added after the last kept part. If no part matched,
                        // the name stays empty and is sent empty.
                        if(!videoName.isEmpty()) {
                            videoName = videoName.substring(0, videoName.length()-1);
                        }
                        callback.selectedVideo(videoPath, videoName);
                    }
                });
            }
        }
    }

    /**
     * Here name is the title shown in the grid, not the name passed to the callback.
     */
    private class VideoCellData {
        public String thumbNailPath;
        public String name;
        public String videoPath;

        public VideoCellData(String thumbNailPath, String name, String videoPath) {
            this.thumbNailPath = thumbNailPath;
            this.name = name;
            this.videoPath = videoPath;
        }
    }
}
