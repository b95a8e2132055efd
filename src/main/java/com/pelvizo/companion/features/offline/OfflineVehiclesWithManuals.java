/*
 * Lists the vehicles in the OfflineData argument that have at least one manual, sorted by
 * year/make/model, and opens a manual when one is tapped. onViewCreated filters and sorts the
 * vehicles into offlineVehicles before it attaches OfflineManualAdapter, which reads that list by
 * position for both the row count and each row. Tapping a vehicle with several manuals hands them
 * to the hosting activity through Callback, while a vehicle with one manual opens it directly in
 * PdfDownloadActivity. When no vehicle qualifies, a placeholder view is shown instead of the list.
 */
package com.pelvizo.companion.features.offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.offline.data.model.OfflineData;
import com.pelvizo.companion.features.offline.data.model.OfflineManual;
import com.pelvizo.companion.features.offline.data.model.OfflineVehicle;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OfflineVehiclesWithManuals extends PelvizoFragment {
    /**
     * The hosting activity must implement this: onViewCreated casts getActivity() to it, so an
     * activity without it throws a ClassCastException there.
     */
    public interface Callback {
        void drillDownToMultipleManuals(ArrayList<OfflineManual> manuals, String vehicleName);
    }

    private Callback callback;
    /**
     * Holds only vehicles whose manual list is not empty. It starts out empty, so a missing
     * argument or missing data shows the placeholder.
     */
    private ArrayList<OfflineVehicle> offlineVehicles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offline_manuals, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        callback = (Callback) getActivity();
        // get vehicles that have manuals
        offlineVehicles = new ArrayList<>();
        Bundle args = getArguments();
        if(args != null) {
            OfflineData offlineData = (OfflineData) args.getSerializable("offline_data_key");
            if(offlineData != null) {
                offlineVehicles = new ArrayList<>();
                for(OfflineVehicle v : offlineData.getVehicles()) {
                    // Leaving out vehicles without manuals here is what lets the click handler
                    // call get(0) without checking the size.
                    if(!v.getManuals().isEmpty()) {
                        offlineVehicles.add(v);
                    }
                }
                // Sort by year/make/model in descending order
                Collections.sort(offlineVehicles, new Comparator<OfflineVehicle>() {
                    public int compare(OfflineVehicle firstVehicle, OfflineVehicle secondVehicle) {
                        // Negating the comparison of the two ymm values reverses their natural
                        // order, so the vehicle whose ymm compares greater comes first.
                        return -firstVehicle.getYmm().compareTo(secondVehicle.getYmm());
                    }
                });
            }
        }
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.offline_toolbar_manual_text), getString(R.string.offline_toolbar_manual_text_heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.offline_manuals_scroll);
        RelativeLayout noAvailable = view.findViewById(R.id.offline_manual_no_available_wrapper);
        // The placeholder and the list are set opposite to each other, so exactly one of them is
        // visible.
        noAvailable.setVisibility(offlineVehicles.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(offlineVehicles.isEmpty() ? View.GONE : View.VISIBLE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        // Each row is separated by the simple divider drawable, passed to SimpleListDecoration
        // together with 1.
        recyclerView.addItemDecoration(new SimpleListDecoration(1, ContextCompat.getDrawable(getActivity(), R.drawable.list_item_horizontal_simple_divider)));
        recyclerView.setAdapter(new OfflineManualAdapter());
    }

    private class OfflineManualAdapter extends RecyclerView.Adapter<OfflineManualAdapter.ViewHolder> {

        @Override
        public OfflineManualAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View manualView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_offline_manual_child_node, parent, false);
            return new OfflineManualAdapter.ViewHolder(manualView);
        }

        @Override
        public void onBindViewHolder(OfflineManualAdapter.ViewHolder holder, int position) {
            // The position indexes directly into offlineVehicles, whose size getItemCount reports.
            final OfflineVehicle offlineVehicle = offlineVehicles.get(position);
            holder.ymm.setText(offlineVehicle.getYmm());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With two or more manuals the activity shows a chooser, given the manuals and
                    // the row title, which is the vehicle's ymm set above. With exactly one
                    // manual, the PDF opens at once from that manual's stored path under the
                    // "file_path" extra.
                    if (offlineVehicle.getManuals().size() > 1) {
                        callback.drillDownToMultipleManuals(offlineVehicle.getManuals(), holder.ymm.getText().toString());
                    } else {
                        OfflineManual manual = offlineVehicle.getManuals().get(0);
                        Intent intent = new Intent(getActivity(), PdfDownloadActivity.class);
                        intent.putExtra("file_path", manual.getManualPath());
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return offlineVehicles.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView ymm;
            public ViewHolder(View view) {
                super(view);
                ymm = view.findViewById(R.id.offline_manual_cell_title);
                // The typeface and grey colour are applied only when the row layout contains the
                // title view.
                if (ymm != null) {
                    ymm.setTypeface(PelvizoApp.getTitlingGothicMediumNarrow());
                    ymm.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_1));
                }
            }
        }
    }
}
