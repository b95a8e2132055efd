/*
 * Shows the service-and-repair step of appointment scheduling and keeps the host's appointment
 * request in sync with what the user edits. onCreate reads the current user, vehicle and VIN from
 * the host, and onViewCreated builds the toolbar, the contact summary, the concern comment field,
 * one row per selected service and the price totals. Comment edits, note edits and trash taps
 * change the shared selectedServices object, and saveToOSSHost writes it back to the host along
 * with priceSummary and the comment. Trash taps and a new selection from the services activity
 * request fresh totals through FCAOSSClient. Continue saves everything and asks the host to open
 * the date step.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesMerged;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.google.gson.JsonParseException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.features.more.dealer.oss.OSSActivityServices;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.BrandedIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.OssFooterView;
import com.pelvizo.companion.views.OssVehicleContactInfoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the contact view's listener so the edit button on the vehicle/contact
 * summary can route back to the previous step.
 */
public class OssServiceRepairFragment extends OssMainFragment implements OssVehicleContactInfoView.VehicleContactInfoListener {

	private UserManagerInterface mCurrentUser;
	OSSCustomer mOssUser;
    /**
     * The working selection, shared by the rows, saveToOSSHost and getPriceSummary; trash taps
     * change it in place and onActivityResult replaces it.
     */
    OSSSelectedServicesSorted selectedServices;
    /**
     * The last known totals; it is written to the host together with the selection.
     */
    OSSServicesPriceSummary priceSummary;
	/**
	 * Empty rather than null when the vehicle has no VIN; onViewCreated uses it to decide whether
	 * a VIN line is shown.
	 */
	private String mVIN;

	private View mRoot;
	private OssVehicleContactInfoView mVehicleContactView;
	private CustomFontTextView mTxvVehicleContactInfo;
	private ScrollView mScrollView;
	/********** Branded Button **************/
	private CallToActionButton mBtnAddServiceRepairs;
	private CallToActionButton mBtnContinue;
	/******** Footer ***********/ 
	private OssFooterView mOssFooterView;
	// price summary
    private CustomFontTextView subtotalTV;
    private CustomFontTextView salesTaxTv;
    private CustomFontTextView estimatedTotalTv;
	private OSSVehicle currentVehicle;
	private LinearLayout listWrapper;
	/**
	 * Rows in the order the categories are filled; it stays null until the first fill and outlives
	 * the view, so onViewCreated clears it before rebuilding.
	 */
	private List<View> inflatedViews;

    protected PelvizoApp pelvizoApp;

    /**
     * Request code sent with the services activity and matched in onActivityResult.
     */
    public static final int REQUEST_SERVICES = 5;
	/**
	 * Read by saveToOSSHost and by the scroll touch listener, so it must be assigned (in
	 * onViewCreated) before either can run.
	 */
	private CustomFontEditText textField;

	@Override
	protected OssMainFragment newInstance() {
		return new OssServiceRepairFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        mCurrentUser = pelvizoApp.getCurrentUser();
		mOssUser = mOssHostInterface.getOssCurrentUser();
		currentVehicle = mOssHostInterface.getOssCurrentVehicle();
		// The vehicle is fetched from the host again here, and a null VIN is stored as an empty
		// string.
		mVIN = mOssHostInterface.getOssCurrentVehicle().getVin() != null ? mOssHostInterface.getOssCurrentVehicle().getVin(): "";
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_oss_service_repair, container, false);
        return mRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Initial selection comes from the request object; the host's separately stored services
		// replace it further down if present.
		selectedServices = mOssHostInterface.getApptRequestObject().getServices();
        if (null != selectedServices) {
            priceSummary = selectedServices.getSummary();
        }
        /********* Toolbar Data ***********/
		pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });
		pelvizoFragmentCallback.setToolbarTitle(
			getString(R.string.schedule_service), getString(R.string.schedule_service_heading), true);
		// Hides the right-hand toolbar icon on this step.
		pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

		/***** Vehicle Contact Information View **********/
		mVehicleContactView = (OssVehicleContactInfoView) view.findViewById(R.id.vw_vhl_cnt_info_frg_service_repair);
		mVehicleContactView.showTickIcon(View.VISIBLE);
		mVehicleContactView.showEditButton(View.VISIBLE);
		mVehicleContactView.setHeadingColor(getResources().getColor(R.color.grey_4));
		mTxvVehicleContactInfo = (CustomFontTextView) view.findViewById(R.id.txv_frg_service_repair_vehicle_contact_info);

		// Phone fallback chain: customer phone, then home, mobile and work numbers of the app
		// user, each tried only while the value is still null or empty and a current user exists;
		// for example, an empty customer phone, a null home number and a set mobile number give
		// the mobile number.
		String phoneNoToDisplay = mOssUser.getPhoneNumber();
		if(phoneNoToDisplay== null || TextUtils.isEmpty(phoneNoToDisplay)){
			if(mCurrentUser!= null)
				phoneNoToDisplay = mCurrentUser.getUserHomePhoneNumber();
		}
		if(phoneNoToDisplay== null || TextUtils.isEmpty(phoneNoToDisplay)){
			if(mCurrentUser!= null)
				phoneNoToDisplay = mCurrentUser.getUserMobilePhoneNumber();
		}
		if(phoneNoToDisplay== null || TextUtils.isEmpty(phoneNoToDisplay)){
			if(mCurrentUser!= null)
				phoneNoToDisplay = mCurrentUser.getUserWorkPhoneNumber();
		}

		// The VIN line is included only when the VIN is non-empty; both branches otherwise show
		// the same name, specification, mileage, name, email and phone lines.
		if(!TextUtils.isEmpty(mVIN)){
			mTxvVehicleContactInfo.setText(currentVehicle.getVehicleName() + "\n"
				+ currentVehicle.getSpecification() + "\nVIN: "
                + currentVehicle.getVin() + "\n" + mOssHostInterface.getApptRequestObject().getMileage().getValue() + " "
				+ getResources().getString(R.string.miles) + "\n" +
				mOssUser.getFirstName() + " " + mOssUser.getLastName() + "\n" + mOssUser.getEmail() + "\n"
				+ Util.formatPhoneNumber(phoneNoToDisplay));
		}else{
			mTxvVehicleContactInfo.setText(currentVehicle.getVehicleName() + "\n"
				+ currentVehicle.getSpecification() + "\n" + mOssHostInterface.getApptRequestObject().getMileage().getValue() + " "
				+ getResources().getString(R.string.miles) + "\n"
				+ mOssUser.getFirstName() + " " + mOssUser.getLastName() + "\n" + mOssUser.getEmail() + "\n"
				+ Util.formatPhoneNumber(phoneNoToDisplay));
		}
		/***** Footer ********/
		mOssFooterView = (OssFooterView) view.findViewById(R.id.vw_frg_oss_service_repair_footer);
		// Hides the footer's service-repair section on this step.
		mOssFooterView.hideServiceRepairView(View.GONE);
		
		/****** ScrollView ********/
		mScrollView = (ScrollView) view.findViewById(R.id.scrl_oss_service_repair);
		// Letting the scroll view take focus before its children gives the touch listener
		// somewhere to move focus away from the comment field.
		mScrollView.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
		mScrollView.setFocusable(true);
		mScrollView.setFocusableInTouchMode(true);
		mScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch while the comment field is focused pulls focus onto the scroll view;
				// returning false leaves the touch to normal scrolling.
				if(textField.hasFocus()){
					v.requestFocusFromTouch();
				}

				return false;
			}
		});

		CustomFontTextView tvPricingDisclaimer = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_service_repair_pricing_disclaimer);
		// The pricing disclaimer is hidden for company cars; the null check covers layouts without
		// it.
		if (tvPricingDisclaimer != null && currentVehicle.isCompanyCar) {
			tvPricingDisclaimer.setVisibility(View.GONE);
		}
		/********** Branded Button **************/
		mBtnAddServiceRepairs = (CallToActionButton) view.findViewById(R.id.btn_frg_oss_service_repair_add_maint_repair);
        mBtnAddServiceRepairs.setPageName(getString(R.string.service_repairs));
        mBtnAddServiceRepairs.setOnClickListener(addServicesAndRepairsListener);
		
		/********** EditText **************/
        textField = (CustomFontEditText)view.findViewById(R.id.edt_frg_oss_service_repair_comments);
        // Restores a comment entered earlier in the flow, which the host keeps between steps.
        String comment = mOssHostInterface.getApptCustomerConcernsComment();
        if (!TextUtils.isEmpty(comment)) {
            textField.setText(comment);
        }
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit pushes the comment, selection and summary to the host, so leaving the
                // step by any route keeps the latest text.
                saveToOSSHost();
            }
        });
        // price summary
        subtotalTV = (CustomFontTextView) view.findViewById(R.id.txv_oss_service_repair_subtotal);
        salesTaxTv = (CustomFontTextView) view.findViewById(R.id.txv_oss_service_repair_salestax);
        estimatedTotalTv = (CustomFontTextView) view.findViewById(R.id.txv_oss_service_repair_estimate_total);
		
		mBtnContinue = (CallToActionButton) view.findViewById(R.id.btn_frg_oss_service_repair_contiue);
        mBtnContinue.setPageName(getString(R.string.service_repairs));
        mBtnContinue.setOnClickListener(continueListener);
		/********** Selected services list **************/
        listWrapper = (LinearLayout)view.findViewById(R.id.ll_frg_oss_service_repair_detail_container);
        // Drops rows from an earlier view so fillServicesViews does not add them twice.
        if (null != inflatedViews) {
        	inflatedViews.clear();
		}

		// services and summary stored on the OSS host take precedence
		OSSSelectedServicesSorted opSelectedServices = mOssHostInterface.getApptRequestServices();
		if (null != opSelectedServices) {
			selectedServices = opSelectedServices;
		}
		OSSServicesPriceSummary summary = mOssHostInterface.getApptRequestedServicesSummary();
		if (null != summary) {
			priceSummary = summary;
		}
		fillServicesViews();

		mVehicleContactView.setVehicleContactInfoListener(this);
	}

    /**
     * Builds one row per service and records it in inflatedViews without attaching it;
     * fillServicesViews adds the rows to the container. A null list adds nothing.
     */
    private void fillServicesViewForList(final ArrayList<? extends OSSService> services, int categoryTitleResId) {
        if(null == services )
            return;

        if (null == inflatedViews) {
			inflatedViews = new ArrayList<View>();
		}

        for(int i = 0; i < services.size(); i++) {
            final OSSService service = services.get(i);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View itemView = inflater.inflate(R.layout.oss_selected_service_list_item_layout, null);
            final BrandedIconButton iconButton = (BrandedIconButton) itemView.findViewById(R.id.oss_selected_item_trash_can);
            final CustomFontTextView headerTextView = (CustomFontTextView) itemView.findViewById(R.id.oss_selected_item_header);
            final CustomFontTextView bodyTextView = (CustomFontTextView) itemView.findViewById(R.id.oss_selected_item_body);
            final CustomFontTextView priceTextView = (CustomFontTextView) itemView.findViewById(R.id.oss_selected_item_price);
			final CustomFontTextView addNotesView = (CustomFontTextView) itemView.findViewById(R.id.oss_selected_item_add_notes_tv);
			final LinearLayout notesContainer = (LinearLayout) itemView.findViewById(R.id.oss_selected_add_notes_wrapper);
			final CustomFontEditText editText = (CustomFontEditText) itemView.findViewById(R.id.oss_selected_item_edittext);

            iconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	// Moves focus onto the tapped button so a focused note editor loses focus and
                	// its focus listener runs.
                	view.requestFocus();
                    inflatedViews.remove(itemView);
                    listWrapper.removeView(itemView);
                    // Removal is by id on the shared selection; the new totals come from the
                    // network, and the host copy is refreshed the next time saveToOSSHost runs.
                    selectedServices.removeServiceById(service.getId());
                    mRoot.invalidate();
                    getPriceSummary();
                }
            });

            headerTextView.setText(categoryTitleResId);
            bodyTextView.setText(service.getName());
            // Company cars always show a zero price per row.
            priceTextView.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0f : service.getPrice()));
			addNotesView.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
			// Tapping "add notes" swaps the wrapper for the editor and focuses it.
			addNotesView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					notesContainer.setVisibility(View.GONE);
					editText.setVisibility(View.VISIBLE);
					editText.requestFocus();
				}
			});
            // A service that already has a comment opens with its editor expanded.
            if (!TextUtils.isEmpty(service.getComment())) {
                notesContainer.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                editText.setText(service.getComment());
            }
			// The watcher writes to the service bound to this row, so a trash tap on an earlier row
			// does not shift which service it updates.
			editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only services still present in the list this row was built from are updated.
                    if (services.contains(service)){
                        service.setComment(s.toString());
                        saveToOSSHost();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

			// Any focus change on any note editor collapses the other empty editors.
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean b) {
					removeFocusFromOtherViews();
				}
			});

            inflatedViews.add(itemView);
			// Set after the watcher is attached, so the watcher fires once per row: it writes the
			// text back (a null comment becomes "") and saves to the host.
			editText.setText(service.getComment());
        }
    }

	/**
	 * Fills repairs, factory-required and dealer-recommended rows in that order, then the totals;
	 * a summary held by the selection overrides priceSummary.
	 */
	private void fillServicesViews() {
		if(null == selectedServices )
			return;

		fillServicesViewForList(selectedServices.getSelectedRepairs(),
			R.string.OSS_Services_Category_Repairs_Title);
		fillServicesViewForList(selectedServices.getSelectedFactoryRequiredServices(),
			R.string.OSS_Services_Category_Factory_Title);
		fillServicesViewForList(selectedServices.getSelectedDealerRecommendedServices(),
			R.string.OSS_Services_Category_Dealer_Title);

		if (null != selectedServices.getSummary()) {
			priceSummary = selectedServices.getSummary();
            // Subtotal is total minus both tax parts; for example, a total of 120 with taxes 8 and
            // taxesGt 2 shows subtotal 110, sales tax 10 and total 120. Company cars show 0 for
            // all three.
            subtotalTV.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0f
                    : priceSummary.getTotal() - priceSummary.getTaxes() - priceSummary.getTaxesGt()));
			salesTaxTv.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0f
                    : priceSummary.getTaxesGt() + priceSummary.getTaxes()));
			estimatedTotalTv.setText(Util.formatNumber(!currentVehicle.isCompanyCar ? priceSummary.getTotal()
                    : 0f));
		}

		// With no rows the container's visibility is left as it was.
		if (null != inflatedViews && inflatedViews.size() > 0) {
			listWrapper.setVisibility(View.VISIBLE);
			for (View view : inflatedViews) {
				if (null != view) {
					listWrapper.addView(view);
				}
			}
			mRoot.invalidate();
        }
	}

	/**
	 * Editors that hold text, or the focus, stay open.
	 */
	private void removeFocusFromOtherViews(){
		// collapse every empty note editor that does not have focus back to its "add notes" wrapper
		for (View view : inflatedViews) {
			View editTextView = view.findViewById(R.id.oss_selected_item_edittext);

			if(!editTextView.hasFocus()){
				String value = ((CustomFontEditText)editTextView).getText().toString();
				if(TextUtils.isEmpty(value)) {
					editTextView.setVisibility(View.GONE);
					view.findViewById(R.id.oss_selected_add_notes_wrapper).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * The host receives the current selection reference (possibly null) and summary; the comment
	 * is saved only when the field has text content.
	 */
	private void saveToOSSHost( ) {
		if (null != textField.getText()) {
            mOssHostInterface.setApptCustomerConcernsComment(textField.getText().toString());
        }
        mOssHostInterface.setApptRequestServices(selectedServices);
		mOssHostInterface.setApptRequestedServicesSummary(priceSummary);
	}

	@Override
	public void onVehicleContactInfoEditBtnClick() {
		pelvizoFragmentCallback.goBack();
	}

	@Override
	public void onPause(){
		
		super.onPause();
	}

	@Override
	public void onStop() {
        // Cancels every request tagged with this fragment's logging tag, so price summary
        // callbacks do not arrive after the fragment stops.
        FCAOSSClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());
		super.onStop();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rows are rebuilt from scratch; the container is cleared only when it is visible, since
        // rows are added only while it is shown.
        if (requestCode == REQUEST_SERVICES && resultCode == Activity.RESULT_OK) {
            try {
				inflatedViews = new ArrayList<View>();
				if (listWrapper.getVisibility() == View.VISIBLE) {
					listWrapper.removeAllViews();
				}
				// Reads the same key that the add-services listener used to send the current
				// selection.
				OSSSelectedServicesSorted activityResultServices = OSSSelectedServicesSorted.deserialize(data.getStringExtra(
						"oss_activity_servies_arg_selected"));
				// transfer service comments from previously selected into newly selected
				if (null != selectedServices) {
					transferCommentsToServices(activityResultServices.getSelectedRepairs(), selectedServices.getSelectedRepairs());
					transferCommentsToServices(activityResultServices.getSelectedFactoryRequiredServices(),
							selectedServices.getSelectedFactoryRequiredServices());
					transferCommentsToServices(activityResultServices.getSelectedDealerRecommendedServices(),
							selectedServices.getSelectedDealerRecommendedServices());
				}

                // The new selection replaces the old one only after notes were carried over by id.
                selectedServices = activityResultServices;
				// The request is asynchronous: fillServicesViews below shows the selection's
				// embedded summary at once, and a successful response overwrites the totals later.
				getPriceSummary();
                saveToOSSHost();
            } catch (JsonParseException ex) {
                // On a parse failure the old selection stays and fillServicesViews rebuilds its
                // rows, since the rows and the container were already reset.
                log("Unable to deserialize selected services!");
            }
			fillServicesViews();
        }
    }

	/**
	 * Nested match by id, calling equals on the new service's id; only non-empty previous comments
	 * are copied, so a new service keeps its own comment when the old one is empty. Null lists are
	 * skipped.
	 */
	private void transferCommentsToServices(ArrayList<? extends  OSSService> newServices, ArrayList<? extends OSSService> previousServices) {
		if (null == newServices || null == previousServices) {
			return;
		}
		for(OSSService newService : newServices) {
			for(OSSService previousService : previousServices) {
				if (newService.getId().equals(previousService.getId())){
					if (!TextUtils.isEmpty(previousService.getComment())) {
						newService.setComment(previousService.getComment());
					}
				}
			}
		}
	}

	/**
	 * Without a selection the totals show zero and no request is made; otherwise the merged
	 * selection is priced for the favourite dealer and its pilot flag.
	 */
	private void getPriceSummary() {
		if (null == selectedServices) {
            subtotalTV.setText(Util.formatNumber(0f));
            salesTaxTv.setText(Util.formatNumber(0f));
            estimatedTotalTv.setText(Util.formatNumber(0f));
			return;
		}
		FCAOSSClient.getInstance().getAppointmentServicesPriceSummary(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), 
				mOssHostInterface.getFavDealer().getOssPilotFlag(), new OSSSelectedServicesMerged(selectedServices), new FCAAsyncCallback<OSSServicesPriceSummary, FCAClientException>() {
            @Override
            public void start() {
                // The full-page progress covers the screen while the request runs.
                pelvizoFragmentCallback.showFullPageProgress();
            }

			@Override
			public void success(final OSSServicesPriceSummary result) {
				// Results are applied only once the progress is hidden; the summary is stored on
				// both the selection and priceSummary, so later saves carry it.
				pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
					@Override
					public void onTryHideSuccessful() {
						selectedServices.setSummary(result);
						priceSummary = result;
						if (null != subtotalTV) {
							subtotalTV.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0f : priceSummary.getTotal() - priceSummary.getTaxes
									() - priceSummary.getTaxesGt()));
						}
						if (null != salesTaxTv) {
							salesTaxTv.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0f : priceSummary.getTaxesGt() + priceSummary
									.getTaxes()));
						}
						if (null != estimatedTotalTv) {
							estimatedTotalTv.setText(Util.formatNumber(!currentVehicle.isCompanyCar ?
									priceSummary.getTotal() : 0f));
						}
					}
				});
			}

			@Override
			public void failure(FCAClientException error) {
				// A failure shows zero totals but leaves priceSummary and the selection's summary
				// unchanged.
				pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
					@Override
					public void onTryHideSuccessful() {
						subtotalTV.setText(Util.formatNumber(0f));
						salesTaxTv.setText(Util.formatNumber(0f));
						estimatedTotalTv.setText(Util.formatNumber(0f));
					}
				});
			}

            @Override
            public void complete() {
            }
        });
    }

    /**
     * Starts the services activity with the vehicle, mileage, dealer id and pilot flag; the
     * current selection is sent only when one exists.
     */
    private View.OnClickListener addServicesAndRepairsListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
			v.requestFocus();
            Intent intent = new Intent(getActivity(), OSSActivityServices.class);
			intent.putExtra("oss_activity_services_arg_oss_vehicle", OSSVehicle.serialize(mOssHostInterface.getOssCurrentVehicle()));
			intent.putExtra("oss_activity_services_arg_oss_mileage", mOssHostInterface.getApptRequestObject().getMileage().getValue());
			intent.putExtra("oss_activity_dealer_id", mOssHostInterface.getFavDealer().getOSSDealerId());
			intent.putExtra("oss_activity_dealer_pilot_flag", mOssHostInterface.getFavDealer().getOssPilotFlag());
			if(selectedServices != null)
				intent.putExtra("oss_activity_servies_arg_selected", OSSSelectedServicesSorted.serialize(selectedServices));
			startActivityForResult(intent, REQUEST_SERVICES);
        }
    };

    private View.OnClickListener continueListener = new View.OnClickListener(){

        @Override
        public void onClick(View arg0) {
			//when the user clicks the button, send the CartTotal list total data to adobe
			if ((estimatedTotalTv.getText().toString()).contains("$")) {
				AnalyticsUtil.adobeTrackAction("ossCartTotal", "ossCartTotal", estimatedTotalTv.getText()
					.toString().trim().replace("$", ""), null);
			} else if ((estimatedTotalTv.getText().toString()).contains("\u00A3")) {
				AnalyticsUtil.adobeTrackAction("ossCartTotal", "ossCartTotal", estimatedTotalTv.getText()
					.toString().trim().replaceAll("\u00A3", ""), null);
			}

			// Saves before asking the host for the date step so the next fragment reads the final
			// selection and comment.
			saveToOSSHost();
			mOssHostInterface.showDateFragment();
        }
    };
}
