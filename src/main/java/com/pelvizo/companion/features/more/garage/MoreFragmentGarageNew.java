/*
 * Shows the garage as a pager of vehicle cards inside a YourGarageActivity, with an add or change
 * vehicle button and, for guests, a closable notice holding a sign-out link. onAttach stores the
 * host, onCreate caches the app and user, onCreateView logs analytics and inflates the layout, and
 * onViewCreated wires the toolbar, notice, pager and button. Card taps come in through
 * selectVehicle and editVehicle, and edits are passed to the host activity as Callback. Garage and
 * current-vehicle change events rebuild the pager via resetData, except that the
 * inPageVehicleSelection flag lets one change event after an in-page selection skip it for
 * non-guests.
 */
package com.pelvizo.companion.features.more.garage;

import android.content.Context;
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
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.GarageVehicleCardFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.GarageVehicleCardAdapter;
import com.pelvizo.companion.views.PeekViewPager;

import java.util.Date;

public class MoreFragmentGarageNew extends PelvizoFragment implements GarageVehicleCardFragment.Callback {

    /**
     * Set in onAttach and used as both the callback and the back handler.
     */
    private YourGarageActivity activity;
    /**
     * Null until onViewCreated assigns it, hence the null check in the vehicle-change handler.
     */
    View guestNotice;

    @Override
    protected void onReceiveGarageChangeEvent(boolean garageChangeEvent) {
        // The flag argument is not used, so any garage change rebuilds the pager.
        resetData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any host other than YourGarageActivity fails here at attach time. The cast failure
            // is replaced by a ClassCastException with a fixed message.
            this.activity = (YourGarageActivity) context;
        } catch (final Exception e) {
            throw new ClassCastException("Must be hosted by YourGarageActivity");
        }
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        log("garage on receive current vehicle change event");
        // A change that started in selectVehicle here only needs the button's brand color
        // refreshed. Resetting the flag lets the next outside change rebuild the pager.
        if (!inPageVehicleSelection) {
            resetData();
        }
        else {
            addVehicleTextView.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
            inPageVehicleSelection = false;
        }
        // For guests the pager is rebuilt even after an in-page selection. The notice is redrawn
        // only while visible, since its link color depends on the current brand.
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

        // Skipped until onViewCreated has built the pager and adapter. The rebuild swaps in a new
        // adapter and moves to the position it reports as selected.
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
     * Assigned in onViewCreated, so editVehicle depends on the view having been created.
     */
    Callback callback;
    private PeekViewPager viewPager;
    private GarageVehicleCardAdapter garageCardViewAdapter;
    private CustomFontTextView addVehicleTextView;
    UserManagerInterface currentUser;
    private PelvizoApp pelvizoApp;
    /**
     * Raised by selectVehicle and lowered by the following current-vehicle change event.
     */
    boolean inPageVehicleSelection;
    ImageView guestNoticeClose;
    TextView guestNoticeTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        // currentUser is not reassigned anywhere else in this class, while selectVehicle asks the
        // app for the current user each time.
        currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sent each time the view is created, including when the fragment comes back after losing
        // its view.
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
            // Add-vehicle navigation is started. Without a current user the rest of the setup is
            // skipped.
            NavigationUtil.goToAddVehicle(getActivity());
            // When a user exists with no vehicles, setup continues so the pager is ready behind
            // the add-vehicle screen.
            if (currentUser == null) {
                return;
            }
        }

        // The host activity is itself the Callback, so YourGarageActivity has to implement it for
        // this assignment to compile.
        callback = activity;

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toolbar back goes through the activity's normal back handling.
                activity.onBackPressed();
            }
        });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.Garage_Header_Title), getString(R.string.Garage_Header_Title_heading), true);
        // Hides the toolbar's right-hand text button for this screen.
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        //guest user
        guestNotice = view.findViewById(R.id.fragment_garage_guest_layout);
        // The notice is hidden for non-guests and for guests whose dismissal expiry lies in the
        // future. It appears with no expiry or an expired one. Example: closed at T, it returns
        // when the clock passes T + 2,592,000,000 ms.
        if(!currentUser.isGuestUser() || (currentUser.getGuestNoticeExpiry() != null && System.currentTimeMillis() < currentUser.getGuestNoticeExpiry().getTime()))
            guestNotice.setVisibility(View.GONE);
        else {
            // Found only for guests who see the notice, so these fields stay null otherwise.
            guestNoticeClose = (ImageView) view.findViewById(R.id.fragment_garage_guest_close);
            guestNoticeClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guestNotice.setVisibility(View.GONE);
                    //close to expire for 30 days
                    Date date = new Date(System.currentTimeMillis() + 30L*24*60*60*1000); //30 days
                    // The L suffix keeps the product in long: 2,592,000,000 exceeds int's
                    // 2,147,483,647. The expiry lives on the user, where the visibility check
                    // reads it.
                    currentUser.setGuestNoticeExpiry(date);
                }
            });
            guestNoticeTextView = (TextView) view.findViewById(R.id.fragment_garage_guest_notice);
            setGuestNoticeTextView();
        }

        viewPager = (PeekViewPager) view.findViewById(R.id.garage_peekview_pager);
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPeekMargin(getResources().getDimensionPixelSize(R.dimen.garage_card_margin));
        // Kept across view recreation for the life of the fragment, so it is built once here and
        // replaced only by resetData.
        if (garageCardViewAdapter == null) {
            garageCardViewAdapter = new GarageVehicleCardAdapter(getChildFragmentManager(), this, 2);
        }
        viewPager.setAdapter(garageCardViewAdapter);
        viewPager.setCurrentItem(garageCardViewAdapter.getCurrentlySelectedPosition());

        addVehicleTextView = (CustomFontTextView) view.findViewById(R.id.fragment_garage_add_textview);
        // Guest and registered labels differ, yet the click below goes to add-vehicle either way.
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
     * guestNoticeTextView must already be assigned. The notice string must have at least 65
     * characters or setSpan throws IndexOutOfBoundsException. With an exclusive end, the three
     * spans cover indices 37 to 64.
     */
    private void setGuestNoticeTextView(){
        // Prevents a colored flash behind the link on tap.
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

        // The movement method delivers taps to the ClickableSpan. Without it the link would not
        // respond.
        guestNoticeTextView.setMovementMethod(LinkMovementMethod.getInstance());

        guestNoticeTextView.setText(ss);
    }

    /**
     * Uses the adapter's currently selected VIN rather than the vin passed in, and only when the
     * app, adapter, user and that VIN are non-null. Setting the flag before the switch tells the
     * change handler not to rebuild. The button recolor happens even if the guard fails.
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
     * A tap on a card other than the selected one selects it first, so the edit targets the
     * current vehicle. The host is then always told to edit. The adapter's VIN must be non-null
     * for equals.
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
     * Implemented by YourGarageActivity, which receives edit requests.
     */
    public interface Callback {
        void onGarageEditVehicle(String vin);
    }
}
