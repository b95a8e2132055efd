/*
 * Shows the user's garage as a pager of vehicle cards with an add or change vehicle button and,
 * for guest users, a notice they can close that carries a sign-out link. onCreate caches the app
 * singleton and current user, onCreateView logs analytics and inflates the layout, and
 * onViewCreated sets up the toolbar, notice, pager and button. Card taps arrive through
 * selectVehicle and editVehicle, while garage and current-vehicle change events rebuild the pager
 * through resetData. The inPageVehicleSelection flag lets the next vehicle-change event skip that
 * rebuild for non-guests after a selection made on this screen.
 */
package com.pelvizo.companion.features.more.garage;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.GarageVehicleCardFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.GarageVehicleCardAdapter;
import com.pelvizo.companion.views.PeekViewPager;

import java.util.Date;

public class MoreFragmentGarage extends MainActivityFragment implements GarageVehicleCardFragment.Callback {

    /**
     * Null until onViewCreated runs, which is why the vehicle-change handler checks it before
     * refreshing the notice text.
     */
    View guestNotice;

    @Override
    protected void onReceiveGarageChangeEvent(boolean garageChangeEvent) {
        // The boolean is ignored, so every garage change rebuilds the pager.
        resetData();
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        log("garage on receive current vehicle change event");
        // After selectVehicle the pager already shows the chosen card, so only the button is
        // recolored. Clearing the flag means a later change from elsewhere rebuilds the pager
        // again.
        if (!inPageVehicleSelection) {
            resetData();
        }
        else {
            addVehicleTextView.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
            inPageVehicleSelection = false;
        }
        // Guests are rebuilt even after an in-page selection. The visible notice is rebuilt
        // because its link color follows the current brand.
        if (currentUser.isGuestUser()){
            resetData();
            if(guestNotice != null && guestNotice.getVisibility() == View.VISIBLE){
                setGuestNoticeTextView();
            }
        }

    }

    /**
     * resets garage view pager so updated vin card is fetched
     */
    private void resetData() {

        // Does nothing until onViewCreated has created both. A new adapter replaces the old one,
        // and the pager jumps to the position the new adapter reports as selected.
        if( garageCardViewAdapter != null && viewPager != null) {
            garageCardViewAdapter = null;
            garageCardViewAdapter = new GarageVehicleCardAdapter(getChildFragmentManager(), this, 2);
            viewPager.setAdapter(garageCardViewAdapter);
            viewPager.setCurrentItem(garageCardViewAdapter.getCurrentlySelectedPosition());
        }

        if( addVehicleTextView != null) {
            addVehicleTextView.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
        }
    }

    /**
     * Set in onViewCreated, so editVehicle relies on the view having been created.
     */
    Callback callback;
    private PeekViewPager viewPager;
    private GarageVehicleCardAdapter garageCardViewAdapter;
    private CustomFontTextView addVehicleTextView;
    UserManagerInterface currentUser;
    private PelvizoApp pelvizoApp;
    /**
     * Set by selectVehicle and cleared by the next current-vehicle change event.
     */
    boolean inPageVehicleSelection;
    ImageView guestNoticeClose;
    TextView guestNoticeTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing else in this class assigns currentUser, so it keeps the user found at creation.
        // selectVehicle reads the current user from the app again instead.
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view creation, so returning after the view was destroyed logs the
        // subsection again.
        ArrayMap<String, String> properties = new ArrayMap<String, String>();
        properties.put("section", "sectionOptions");
        properties.put("subsection", "subSectionYourGarage");

        AnalyticsUtil.adobeTrackAction("subsection", properties);

        return inflater.inflate(R.layout.fragment_more_garage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // send the user to add a vehicle if there are no vehicles in garage
        if (currentUser == null || currentUser.getGarage() == null || currentUser.getGarage().isEmpty()) {
            // Navigation starts. Without a current user the rest of the setup is skipped.
            NavigationUtil.goToAddVehicle(getActivity());
            // An existing user with an empty or missing garage still gets the full screen built
            // behind the add-vehicle navigation.
            if (currentUser == null) {
                return;
            }
        }

        // Whatever the host's tab list holds at index 6 must implement Callback, or the cast
        // throws ClassCastException.
        callback = (Callback) activity.getTabs().get(6);

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is handed to the host callback rather than handled by this fragment.
                callback.onGarageGoBack();
            }
        });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.Garage_Header_Title), getString(R.string.Garage_Header_Title_heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

        //guest user
        guestNotice = view.findViewById(R.id.fragment_garage_guest_layout);
        // Hidden for registered users and for guests whose dismissal expiry is still ahead. A
        // guest with no expiry or a past one sees it. Example: closed at time T, it shows again
        // once currentTimeMillis reaches T + 2,592,000,000.
        if(!currentUser.isGuestUser() || (currentUser.getGuestNoticeExpiry() != null && System.currentTimeMillis() < currentUser.getGuestNoticeExpiry().getTime()))
            guestNotice.setVisibility(View.GONE);
        else {
            // These views are looked up only in this branch, so guestNoticeClose and
            // guestNoticeTextView stay null for users who never see the notice.
            guestNoticeClose = (ImageView) view.findViewById(R.id.fragment_garage_guest_close);
            guestNoticeClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guestNotice.setVisibility(View.GONE);
                    //close to expire for 30 days
                    Date date = new Date(System.currentTimeMillis() + 30L*24*60*60*1000); //30 days
                    // 30L forces long arithmetic, because 30*24*60*60*1000 = 2,592,000,000
                    // overflows int (max 2,147,483,647). Storing the expiry on the user is what
                    // the check above reads on later visits.
                    currentUser.setGuestNoticeExpiry(date);
                }
            });
            guestNoticeTextView = (TextView) view.findViewById(R.id.fragment_garage_guest_notice);
            setGuestNoticeTextView();
        }

        viewPager = (PeekViewPager) view.findViewById(R.id.garage_peekview_pager);
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPeekMargin(getResources().getDimensionPixelSize(R.dimen.garage_card_margin));
        // The adapter outlives view recreation while this instance lives, so only the first view
        // creation builds one. resetData replaces it.
        if (garageCardViewAdapter == null) {
            garageCardViewAdapter = new GarageVehicleCardAdapter(getChildFragmentManager(), this, 2);
        }
        viewPager.setAdapter(garageCardViewAdapter);
        viewPager.setCurrentItem(garageCardViewAdapter.getCurrentlySelectedPosition());

        addVehicleTextView = (CustomFontTextView) view.findViewById(R.id.fragment_garage_add_textview);
        // The label differs for guests, but both cases open the same add-vehicle navigation.
        addVehicleTextView.setText(getString(currentUser.isGuestUser() ? R.string.Garage_Button_ChangeVehicle : R.string.Garage_Button_AddVehicle));
        addVehicleTextView.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
        addVehicleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationUtil.goToAddVehicle(getActivity());
            }
        });
    }

    /**
     * Needs guestNoticeTextView to be found already, and needs the notice string to be at least 65
     * characters long, or setSpan throws IndexOutOfBoundsException. Because the end index is
     * exclusive, the link covers indices 37 to 64.
     */
    private void setGuestNoticeTextView(){
        // Stops the link from drawing a selection highlight when tapped.
        guestNoticeTextView.setHighlightColor(Color.TRANSPARENT);
        String text = getString(R.string.Garage_Guest_Notice);
        SpannableString ss = new SpannableString(text);

        // characters 37..65 of the notice form the sign-out link
        ClickableSpan clickableSpan = new NoUnderlineClickableSpan() {
            @Override
            public void onClick(View textView) {
                NavigationUtil.signOutToLanding(getActivity());
            }
        };
        ss.setSpan(clickableSpan, 37, 65, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(),
                BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand()))), 37, 65, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD),37, 65, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without a movement method, touches never reach the ClickableSpan and the link is only
        // styled text.
        guestNoticeTextView.setMovementMethod(LinkMovementMethod.getInstance());

        guestNoticeTextView.setText(ss);
    }

    /**
     * Switches to the adapter's currently selected VIN, not the vin argument, and only when the
     * app, adapter, user and that VIN are all non-null. The flag is set first so the
     * vehicle-change handler skips a rebuild. The recolor below runs whether or not the guard
     * passed.
     */
    @Override
    public void selectVehicle(String vin) {
        //Vehicle pressed
        if (pelvizoApp != null && garageCardViewAdapter != null && pelvizoApp.getCurrentUser() != null
            && garageCardViewAdapter.getCurrentlySelectedVIN() != null) {
            inPageVehicleSelection = true;
            pelvizoApp.getCurrentUser().switchCurrentlySelectedVehicleTo(garageCardViewAdapter.getCurrentlySelectedVIN());
        }
        addVehicleTextView.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));

    }

    /**
     * If the tapped card isn't the selected one, it is selected first so the edit targets the
     * current vehicle. The host is notified in every case. equals is called on the adapter's VIN,
     * so that VIN must be non-null here.
     */
    @Override
    public void editVehicle(String vin) {
        if (!garageCardViewAdapter.getCurrentlySelectedVIN().equals(vin)) {
            garageCardViewAdapter.selectVehicle(vin);
            selectVehicle(vin);
        }
        callback.onGarageEditVehicle(vin);
    }

    /**
     * Implemented by the host tab fetched in onViewCreated.
     */
    public interface Callback {
        void onGarageEditVehicle(String vin);
        void onGarageGoBack();
    }
}
