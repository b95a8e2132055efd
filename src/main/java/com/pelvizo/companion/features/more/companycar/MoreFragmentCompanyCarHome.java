/*
 * Shows the company car menu as a vertical list whose rows come from a string array resource;
 * tapping a row tells the hosting CompanyCarActivity which entry was chosen through the Callback
 * interface. onAttach stores the host, onViewCreated builds the list, titles and toolbar, and the
 * adapter maps each row position to one callback method using the index constants. The host is
 * assigned to both the activity and callback fields, so it must be a CompanyCarActivity that also
 * implements Callback.
 */
package com.pelvizo.companion.features.more.companycar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.CustomFontTextView;

public class MoreFragmentCompanyCarHome extends PelvizoFragment {

	/**
	 * These indexes must follow the order of entries in the company_car_items array; reordering
	 * the array alone would send taps to the wrong page.
	 */
	private static final int SCHEDULE_SERVICE = 0;
    private static final int ACCIDENT_DAMAGE_REPORTING = 1;
	private static final int TIRE_REPAIR_INDEX = 2;
	private static final int WINDSHIELD_REPAIR_INDEX = 3;
	private static final int CONTACT_INFO_INDEX = 4;

	private CompanyCarActivity activity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that is not a CompanyCarActivity fails here at attach time with a
		// ClassCastException rather than later on first use.
		try {
			this.activity = (CompanyCarActivity) context;
		}
		catch (final Exception e) {
			throw new ClassCastException("Must be hosted by CompanyCarActivity");
		}
	}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section", "sectionOptions");
        contextData.put("subsection", "subSectionCompanyCar");
        AnalyticsUtil.adobeTrackAction("subsection", contextData);

        return inflater.inflate(R.layout.fragment_company_car_home, container, false);
    }

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_company_car_home_recycler_view);
		// Set on each view creation, before any row can be tapped, and points at the same host
		// stored in onAttach.
		this.callback = activity;
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		recyclerView.setLayoutManager(linearLayoutManager);
		final SimpleListDecoration simpleListDecoration = new SimpleListDecoration(1, ContextCompat.getDrawable(activity, R.drawable.list_item_horizontal_simple_divider));
		recyclerView.addItemDecoration(simpleListDecoration);

		recyclerView.setAdapter(new CompanyCarAdapter());

    	// getItemCount reads this array, so it must be set before the list is first laid out;
    	// assigning it after setAdapter still works because that layout pass runs after this
    	// method returns.
    	this.items = getResources().getStringArray(R.array.company_car_items);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.company_car_title), getString(R.string.company_car_title_heading), true);

        // Hide the toolbar right button
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

        // Titlebar Back button
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the sub pages, which call goBack on the fragment callback, the menu's
                // back arrow goes through the activity's own back handling.
                activity.onBackPressed();
            }
        });

	}

	private class CompanyCarAdapter extends RecyclerView.Adapter<CompanyCarAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_company_car, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // The bound position is captured in the listener; this holds because the item list
            // does not change after setup.
            holder.title.setText(items[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A position with no matching constant, such as a sixth array entry, is shown
                    // but does nothing when tapped.
                    switch (position) {
                        case SCHEDULE_SERVICE:
                            callback.companyCarScheduleServiceClicked();
                            break;
                        case ACCIDENT_DAMAGE_REPORTING:
                            callback.companyCarAccidentReportingClicked();
                            break;
                        case TIRE_REPAIR_INDEX:
                            callback.companyCarTireRepairClicked();
                            break;
                        case WINDSHIELD_REPAIR_INDEX:
                            callback.companyCarWindshieldRepairClicked();
                            break;
                        case CONTACT_INFO_INDEX:
                            callback.companyCarContactInfoClicked();
                            break;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.length;
        }


        class ViewHolder extends RecyclerView.ViewHolder {
            CustomFontTextView title;
			ImageView arrow;

            ViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.list_item_company_car_title);

                arrow = view.findViewById(R.id.company_car_home_arrow);
                // The brand arrow is set once when the holder is created, so recycled rows keep it
                // and binding only has to change the title.
                arrow.setImageDrawable(ContextCompat.getDrawable(activity, BrandUtil.getBrandRightArrowDrawable(PelvizoApp.getInstance().getCurrentBrand())));
            }
        }
    }

	/**
	 * Both fields are filled in onViewCreated and stay null until then.
	 */
	private Callback callback;
	private String[] items;

	public interface Callback {
        void companyCarScheduleServiceClicked();
        void companyCarAccidentReportingClicked();
		void companyCarTireRepairClicked();
		void companyCarWindshieldRepairClicked();
		void companyCarContactInfoClicked();
	}

}
