/*
 * Lists one vehicle's offline owner's manuals. The manual list and vehicle name come from the
 * fragment arguments. A vertical RecyclerView shows a readable title for each manual, and tapping
 * a row opens the PDF from its local path.
 */
package com.pelvizo.companion.features.offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.offline.data.model.OfflineManual;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;

import java.util.ArrayList;

/**
 * This fragment lists the offline owners manuals of a single vehicle.
 */
public class OfflineManualsForVehicle extends PelvizoFragment {

    /**
     * Read from the "offline_manuals_key" argument in onViewCreated; the adapter reads it by
     * position and uses its size for the item count.
     */
    private ArrayList<OfflineManual> offlineManuals;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offline_manuals, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            offlineManuals = (ArrayList<OfflineManual>) args.getSerializable("offline_manuals_key");
            // The title defaults to an empty string when the name is missing, but the heading
            // concatenates the raw value with the heading string and has no default.
            pelvizoFragmentCallback.setToolbarTitle(args.getString("offline_vehicle_name_key", ""), args.getString("offline_vehicle_name_key") + getString(R.string.heading), true);
        }
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is handed to the host's goBack, which in OfflineActivity is passed to the
                // tab manager.
                pelvizoFragmentCallback.goBack();
            }
        });

        RecyclerView scroller = view.findViewById(R.id.offline_manuals_scroll);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        scroller.setLayoutManager(linearLayoutManager);
        scroller.addItemDecoration(new SimpleListDecoration(1, ContextCompat.getDrawable(getActivity(), R.drawable.list_item_horizontal_simple_divider)));
        OfflineManualAdapter offlineManualAdapter = new OfflineManualAdapter();
        scroller.setAdapter(offlineManualAdapter);
    }

    private class OfflineManualAdapter extends RecyclerView.Adapter<OfflineManualAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView manualName;

            public ViewHolder(View view) {
                super(view);
                manualName = view.findViewById(R.id.offline_manual_cell_title);
                // Typeface and colour are applied only when the row layout contains the title
                // view.
                if (manualName != null) {
                    manualName.setTypeface(PelvizoApp.getTitlingGothicMediumNarrow());
                    manualName.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_1));
                }
            }
        }

        @NonNull
        @Override
        public OfflineManualAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.fragment_offline_manual_child_node, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull OfflineManualAdapter.ViewHolder holder, int position) {
            final OfflineManual offlineManual = offlineManuals.get(position);
            holder.manualName.setText(manualNameFromPath(offlineManual.getManualPath()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PdfDownloadActivity.class);
                    // The extra holds the manual's local file path found by the offline scan, not
                    // a download URL.
                    intent.putExtra("file_path", offlineManual.getManualPath());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return offlineManuals.size();
        }
    }

    /**
     * Takes a path and determines a readable title for a user
     *
     * @param path the file path of the manual
     * @return a user friendly title for an owners manual
     */
    private String manualNameFromPath(String path) {
        // Last portion of the file path should be the manual name with .pdf added
        String pdfName = "";

        // Builds a title from the last path part without its last four characters (the ".pdf").
        // Words are skipped until the first one that contains "owner" or "srt", and from that word
        // on every part is kept. For example, ".../2019-Alpha-Sport-Owner-Guide.pdf" becomes
        // "Owner Guide". Unlike the scan's vehicle-name split, "jack" and "tire" do not start the
        // title, so a name without "owner" or "srt" gives an empty title.
        String[] pieces = path.split("/");

        if (pieces.length > 0) {
            String fileName = pieces[pieces.length - 1];
            fileName = fileName.substring(0, fileName.length() - 4);
            String[] nameFragments = fileName.split("-");

            String currentWord;
            boolean buildTitle = false;
            for (String s : nameFragments) {
                currentWord = s.toLowerCase();
                if (currentWord.contains("owner") || currentWord.contains("srt")) {
                    buildTitle = true;
                }
                if (buildTitle) {
                    pdfName += s + " ";
                }
            }
        }
        // Cut off last space
        return pdfName.isEmpty() ? pdfName : pdfName.substring(0, pdfName.length() - 1);
    }
}
