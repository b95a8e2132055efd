/*
 * Shows the current vehicle's recalls as a list, or a message when there are none, the fetch fails
 * or the vehicle has no VIN. Each resume reads the current vehicle and then either shows the
 * no-VIN message or calls getRecalls. getRecalls' callback switches between the progress, list and
 * message views and hands a sorted list to RecallsAdapter. The views found in onViewCreated are
 * shared by every step, and the Android lifecycle runs onViewCreated before onResume. Taps go to
 * the parent's callback: a row passes its Recall, and the FAQ link passes an index.
 */
package com.pelvizo.companion.features.maintenance.recalls;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.data.brand.recall.Recall;
import com.obdaren.fcaclient.data.brand.recall.RecallStatusDataNew;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.maintenance.MaintenanceFragmentSectionTabs;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Recalls tab of the maintenance section: the recalls and service campaigns on the current
 * vehicle's VIN, open ones first. A row opens the recall's details; the link below the list opens
 * the recall FAQ.
 */
public class MaintenanceRecallsFragmentSectionTab extends PelvizoFragment {

    /**
     * Taken from the parent in onCreate, so the parent must be a MaintenanceFragmentSectionTabs.
     */
    MaintenanceFragmentSectionTabs.MaintenanceHomeCallback callback;

    /**
     * App singleton, read for the current user, the brand and the FCA environment.
     */
    PelvizoApp pelvizoApp;
    /**
     * Vehicle read in the last onResume; null when there is no user or no current vehicle.
     */
    VehicleManagerInterface currentVehicle;

    BrandedProgressGif progress;
    RecyclerView list;
    View errorLayout;
    CustomFontTextView errorTextTitle;
    CustomFontTextView errorTextBody;
    CallToActionButton errorButton;
    CustomFontTextView aboutRecalls;

    /**
     * Created in onViewCreated with no rows; its item count is how start() tells whether rows are
     * already on screen.
     */
    RecallsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        callback = ((MaintenanceFragmentSectionTabs) getParentFragment()).getCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subsection is reported each time this tab's view is created, not each time data
        // loads.
        ArrayMap<String, String> dataMap = new ArrayMap<>();
        dataMap.put("section", "sectionMaintenance");
        dataMap.put("subsection", "subSectionRecalls");
        AnalyticsUtil.adobeTrackAction("subsection", dataMap);

        return inflater.inflate(R.layout.fragment_maint_recalls_section_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = view.findViewById(R.id.fragment_maint_recalls_progress);
        list = view.findViewById(R.id.fragment_maint_recalls_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.addItemDecoration(new SimpleListDecoration(DividerItemDecoration.VERTICAL, ContextCompat.getDrawable(getActivity(), R.drawable.list_item_horizontal_simple_divider)));
        adapter = new RecallsAdapter();
        list.setAdapter(adapter);

        errorLayout = view.findViewById(R.id.fragment_maint_recalls_error_layout);
        errorTextTitle = view.findViewById(R.id.fragment_maint_recalls_error_text_title);
        errorTextBody = view.findViewById(R.id.fragment_maint_recalls_error_text_body);
        errorButton = view.findViewById(R.id.fragment_maint_recalls_error_button);

        aboutRecalls = view.findViewById(R.id.fragment_maint_recalls_about);
        // The link uses the current brand's text colour, the same colour the open recall statuses
        // get.
        aboutRecalls.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
        aboutRecalls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 opens the FAQ at its top, the safety recall questions.
                callback.recallShowInformation(0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The vehicle is read again on every resume, so a vehicle picked elsewhere is shown.
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
        // A missing user gives a null vehicle, which takes the no-VIN branch just like a vehicle
        // without a valid VIN.
        currentVehicle = pelvizoApp.getCurrentUser() != null ? pelvizoApp.getCurrentUser().getCurrentVehicle() : null;
        if (currentVehicle == null || !currentVehicle.isValidVINVehicle()) {
            showNoVin();
        } else {
            getRecalls(currentVehicle.getVIN());
        }
    }

    @Override
    public void onStop() {
        // Uses the same tag getRecalls passes with its request, so a request started in onResume
        // falls under this cancel when the tab stops.
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    private void getRecalls(String vin) {
        FCABrandClient.getRecallsForVIN(getActivity(), getLoggingTag(), vin, pelvizoApp.getFCAEnvironment(),
                new FCAAsyncCallback<RecallStatusDataNew, FCAClientException>() {
                    @Override
                    public void start() {
                        // Rows already shown stay while they are refreshed.
                        if (adapter.getItemCount() == 0) {
                            errorLayout.setVisibility(View.GONE);
                            list.setVisibility(View.GONE);
                            aboutRecalls.setVisibility(View.GONE);
                            progress.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void success(RecallStatusDataNew response) {
                        ArrayList<Recall> recalls = new ArrayList<>();
                        // One VIN was asked for, so its recalls are in the first entry; no
                        // recall details means no recalls.
                        if (response.getVinRecall() != null && !response.getVinRecall().isEmpty()
                                && response.getVinRecall().get(0).getRecallDetails() != null) {
                            recalls.addAll(response.getVinRecall().get(0).getRecallDetails().getRecall());
                        }
                        showRecalls(recalls);
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        log("getRecallsForVIN failure: " + error);
                        // Emptying the adapter makes the next start() show progress instead of
                        // keeping stale rows. The FAQ link keeps whatever visibility it had, which
                        // is gone if start() hid it.
                        adapter.setRecalls(new ArrayList<Recall>());
                        showMessage(getString(R.string.App_Error_Title), getString(R.string.App_Error_Network_Body));
                    }

                    @Override
                    public void complete() {
                        // showRecalls never touches progress, so this is the only place the list
                        // path hides it.
                        progress.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Open recalls come first; within each group the newest issue date comes first.
     */
    private void showRecalls(ArrayList<Recall> recalls) {
        // Sorts the list in place, and this same list becomes the adapter's backing list. Example
        // with open A, complete B, open C: A against B returns -1, so A goes first; B against C
        // returns 1, so C goes before B; A against C falls to Recall.compareTo.
        Collections.sort(recalls, new Comparator<Recall>() {
            @Override
            public int compare(Recall first, Recall second) {
                // A difference in completion decides on its own: a complete first returns 1, which
                // sends it after the open one.
                if (first.isRecallComplete() != second.isRecallComplete()) {
                    return first.isRecallComplete() ? 1 : -1;
                }
                // When both recalls have the same completion state, their order comes from
                // Recall.compareTo.
                return first.compareTo(second);
            }
        });
        adapter.setRecalls(recalls);

        // An empty result is still a success; it shows the no-recalls message instead of an empty
        // list.
        if (recalls.isEmpty()) {
            showMessage(getString(R.string.Recalls_NoRecalls_Title), getString(R.string.Recalls_NoRecalls_Body));
        } else {
            errorLayout.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
        // The FAQ link shows after every successful load, with or without recalls.
        aboutRecalls.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by the no-recalls, failure and no-VIN states. It hides progress and the list and
     * always hides the button, so a caller that wants the button must show it afterwards.
     */
    private void showMessage(String title, String body) {
        progress.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorTextTitle.setVisibility(View.VISIBLE);
        errorTextTitle.setText(title);
        errorTextBody.setText(body);
        errorButton.setVisibility(View.GONE);
    }

    /**
     * Recalls are looked up by VIN, so a vehicle added by year and model has none to show; the
     * button adds a vehicle by VIN.
     */
    private void showNoVin() {
        // Clearing the adapter means a later resume with a valid VIN starts from an empty list and
        // shows progress.
        adapter.setRecalls(new ArrayList<Recall>());
        showMessage(getString(R.string.maint_recall_faq_safety), getString(R.string.History_Error_NoVin_Body));
        aboutRecalls.setVisibility(View.VISIBLE);
        // Must come after showMessage, because showMessage hides the button.
        errorButton.setVisibility(View.VISIBLE);
        errorButton.setBrand(pelvizoApp.getCurrentBrand());
        errorButton.setButtonText(getString(R.string.History_Error_NoVin_Button));
        errorButton.setButtonIcon(null);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AddVehicleActivity opens on top; when the user comes back, this tab resumes and
                // reads the current vehicle again.
                startActivity(new Intent(getActivity(), AddVehicleActivity.class));
                getActivity().overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
            }
        });
    }

    private class RecallsAdapter extends RecyclerView.Adapter<RecallsAdapter.ViewHolder> {

        private ArrayList<Recall> recalls = new ArrayList<>();

        void setRecalls(ArrayList<Recall> recalls) {
            // Keeps the given list itself rather than a copy, so the list showRecalls sorted is
            // the one displayed. notifyDataSetChanged rebinds every row.
            this.recalls = recalls;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_maint_recall, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Recall recall = recalls.get(position);
            holder.title.setText(recall.getRecallDescription());
            // A safety recall is known by its agency (NHTSA) number, a service campaign by the
            // maker's.
            String agencyNumber = recall.getAgencyCampaignNumber();
            // An agency number gives the NHTSA format. A null or empty one gives the recall-number
            // format filled with the FCA campaign number.
            holder.number.setText(agencyNumber != null && !agencyNumber.isEmpty()
                    ? getString(R.string.Recalls_Item_NHTSA_Number, agencyNumber)
                    : getString(R.string.Recalls_Item_Recall_Number, recall.getFcaCampaignNumber()));
            holder.status.setText(recall.getVinRecallStatus());
            // Complete recalls are grey and open ones use the brand colour.
            holder.status.setTextColor(ContextCompat.getColor(getActivity(), recall.isRecallComplete()
                    ? R.color.grey_4 : BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
            // A new listener is set on every bind and captures this position's recall, so a
            // recycled row never opens the recall it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.recallShowItem(recall);
                }
            });
        }

        @Override
        public int getItemCount() {
            return recalls.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final CustomFontTextView title;
            final CustomFontTextView number;
            final CustomFontTextView status;

            ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.list_item_maint_recall_title);
                number = itemView.findViewById(R.id.list_item_maint_recall_number);
                status = itemView.findViewById(R.id.list_item_maint_recall_status);
            }
        }
    }
}
