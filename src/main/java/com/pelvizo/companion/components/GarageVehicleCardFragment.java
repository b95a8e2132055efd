/*
 * Shows one garage vehicle as a card, taking the VIN and host mode from the fragment arguments and
 * looking the vehicle up in the current user's garage to fill the card's views. A SelectedTracker
 * must be supplied before the view is created, because binding asks it whether the selected strip
 * starts open. Registered Callbacks are told when the card is pressed (selectVehicle) or when its
 * edit icon is tapped (editVehicle). toggleSelected animates the strip between zero and its full
 * height, and a touch listener on the card plays press-down and press-up animations. Garage change
 * events rebind the whole card from fresh data.
 */
package com.pelvizo.companion.components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.AppStateListenerFragment;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

public class GarageVehicleCardFragment extends AppStateListenerFragment {
    /**
     * Key into the current user's garage map, read from the "vin" argument; it is the value handed
     * to every callback.
     */
    private String VIN;
    /**
     * Read from the "host" argument; the value 1 retains the fragment instance and hides the edit
     * icon.
     */
    int host;
    /**
     * Whether the selected strip is open or opening. Binding sets it from the tracker, and each
     * toggle flips it at the start; only an unselected card begins a press.
     */
    boolean selected;
    /**
     * True from a press-down animation until animateUp ends it; an UP event reports a selection
     * only while this is set.
     */
    private boolean animatedDown;
    /**
     * Card bounds captured at press-down, in parent coordinates; a MOVE that leaves them ends the
     * press.
     */
    private Rect curRect;
    UserManagerInterface currentUser;
    VehicleManagerInterface vehicle;
    private View mRoot;
    private CardView card;
    private ImageView imageView;
    private ImageView edit;
    private CustomFontTextView nameTV;
    private CustomFontTextView vinTV;
    private CustomFontTextView pillTV;
    private RelativeLayout selectedWrapper;
    private CustomFontTextView makeModelTV;
    private CustomFontTextView selectedTV;
    private ImageView selectedCheckmark;
    /**
     * Full pixel height of the selected strip, read once in onCreate; the strip is sized to this
     * or to 0, or animated between the two.
     */
    private int selectedWrapperHeight;
    /**
     * Created lazily by addCallback, so it stays null until the first registration; duplicates are
     * kept and each is notified.
     */
    ArrayList<Callback> callbacks;
    SelectedTracker selectedTracker;
    PelvizoApp pelvizoApp;

    public void addCallback(Callback callback) {
        if (callbacks == null) {
            callbacks = new ArrayList<Callback>();
        }
        callbacks.add(callback);
    }

    /**
     * Must be called before the view is created, since setVehicleData throws without a tracker.
     */
    public void addSelectedTracker(SelectedTracker selectedTracker) {
        this.selectedTracker = selectedTracker;
    }

    @Override
    public void onCreate(android.os.Bundle icicle) {
        super.onCreate(icicle);
        // The fragment must be created with an arguments Bundle; "vin" and "host" are read from it
        // here.
        Bundle arguments = this.getArguments();
        this.VIN = arguments.getString("vin");
        this.host = arguments.getInt("host");
        if (this.host == 1) {
            this.setRetainInstance(true);
        }

        this.pelvizoApp = PelvizoApp.getInstance();
        this.currentUser = this.pelvizoApp.getCurrentUser();
        // With no signed-in user the vehicle stays null, and setVehicleData then leaves most of
        // the card unbound.
        if (this.currentUser != null) {
            this.vehicle = this.currentUser.getGarage().get(this.VIN);
        }

        this.selectedWrapperHeight = this.getResources().getDimensionPixelSize(R.dimen.garage_card_selected_height);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        this.mRoot = inflater.inflate(R.layout.more_fragment_card_view_base, container, false);
        return this.mRoot;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binding waits until the view exists, because setVehicleData looks up its views under
        // mRoot.
        super.onViewCreated(view, savedInstanceState);
        this.setVehicleData(this.mRoot);
    }

    protected void onReceiveGarageChangeEvent(boolean vehicleCountChanged) {
        this.log("Received garage change event for vin " + this.VIN);
        // Re-reads the vehicle for this VIN, since the garage may now hold a different object or
        // none, then rebinds the same way as at first view creation.
        this.vehicle = this.currentUser.getGarage().get(this.VIN);
        this.setVehicleData(this.mRoot);
    }

    /**
     * Binds every view of the card. It runs once when the view is created and again on each garage
     * change, so each step overwrites earlier state rather than adding to it.
     */
    private void setVehicleData(View v) {
        if (this.selectedTracker == null) {
            throw new IllegalArgumentException("Must have SelectedTracker set");
        }

        this.imageView = (ImageView)v.findViewById(R.id.garage_vehicle_image);
        this.nameTV = (CustomFontTextView)v.findViewById(R.id.garage_vehicle_vehicle_name);
        this.edit = (ImageView)v.findViewById(R.id.garage_vehicle_edit);
        // The edit icon is hidden in host mode 1, when there is no user, or for a guest; otherwise
        // each tap reports the VIN to every registered callback in registration order.
        if (this.host == 1 || this.currentUser == null || this.currentUser.isGuestUser()) {
            this.edit.setVisibility(View.GONE);
        } else {
            this.edit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (GarageVehicleCardFragment.this.callbacks != null && !GarageVehicleCardFragment.this.callbacks.isEmpty()) {
                        for (GarageVehicleCardFragment.Callback callback : GarageVehicleCardFragment.this.callbacks) {
                            callback.editVehicle(GarageVehicleCardFragment.this.VIN);
                        }
                    }

                }
            });
        }

        this.makeModelTV = (CustomFontTextView)v.findViewById(R.id.garage_vehicle_make_and_model);
        // When the vehicle is still missing, the user and vehicle are looked up again but nothing
        // below is bound in this pass; the card keeps its layout defaults until the next call.
        if (this.vehicle == null) {
            this.currentUser = PelvizoApp.getInstance().getCurrentUser();
            if (this.currentUser != null) {
                this.vehicle = this.currentUser.getGarage().get(this.VIN);
            }
        } else {
            this.makeModelTV.setText(this.vehicle.getYMMDisplayName());
            this.selectedWrapper = (RelativeLayout)v.findViewById(R.id.vehicle_selected_wrapper);
            this.selectedTV = (CustomFontTextView)v.findViewById(R.id.garage_selected_tv);
            this.selectedCheckmark = (ImageView)v.findViewById(R.id.garage_selected_icon);
            this.pillTV = (CustomFontTextView)v.findViewById(R.id.garage_vehicle_owner_tab);
            this.vinTV = (CustomFontTextView)v.findViewById(R.id.garage_vehicle_vin);
            this.card = (CardView)v.findViewById(R.id.garage_cardview);
            // The touch listener is attached on every bind, replacing any earlier one.
            this.card.setOnTouchListener(this.pageTouchListener);
            RelativeLayout.LayoutParams params;
            // The strip starts fully open or fully closed with no animation. If the tracker
            // reports this VIN for a non-guest user, the height is selectedWrapperHeight and
            // selected is true; in every other case the height is 0.
            if (this.selectedTracker.isSelectedVehicle(this.VIN) && !this.currentUser.isGuestUser()) {
                params = (RelativeLayout.LayoutParams)this.selectedWrapper.getLayoutParams();
                params.height = this.selectedWrapperHeight;
                this.selectedWrapper.setLayoutParams(params);
                this.selected = true;
            } else {
                params = (RelativeLayout.LayoutParams)this.selectedWrapper.getLayoutParams();
                params.height = 0;
                this.selectedWrapper.setLayoutParams(params);
                this.selected = false;
            }

            // The VIN line is set and made visible only for a vehicle that reports a valid VIN;
            // otherwise it keeps the visibility the layout gives it.
            if (this.VIN != null && this.vinTV != null) {
                if (this.vehicle.isValidVINVehicle()) {
                    this.vinTV.setText(String.format(Locale.US, this.getString(R.string.Garage_Vehicle_Vin), this.VIN));
                    this.vinTV.setVisibility(View.VISIBLE);
                }
            }

            this.nameTV.setText(this.vehicle.getNickname());
            // The strip background, label and checkmark take the vehicle's brand colours; SRC_ATOP
            // keeps the drawable's shape while replacing its colour.
            this.selectedWrapper.getBackground().setColorFilter(ContextCompat.getColor(this.getActivity(), BrandUtil.getBrandColorMain(this.vehicle.getBrand())), PorterDuff.Mode.SRC_ATOP);
            this.selectedTV.setTextColor(ContextCompat.getColor(this.getActivity(), BrandUtil.getBrandForegroundTextColor(this.vehicle.getBrand())));
            this.selectedCheckmark.setColorFilter(ContextCompat.getColor(this.getActivity(), BrandUtil.getBrandForegroundTextColor(this.vehicle.getBrand())));
            // The pill shows "company car" when that flag is set, even if the vehicle is also
            // owned, shows "owner" when the vehicle is only owned, and is hidden otherwise.
            if (!this.vehicle.isOwnedVehicle() && !this.vehicle.isCompanyCar()) {
                this.pillTV.setVisibility(View.GONE);
            } else {
                this.pillTV.setVisibility(View.VISIBLE);
                this.pillTV.setText(this.getString(this.vehicle.isCompanyCar() ? R.string.App_Vehicle_CompanyCar : R.string.App_Vehicle_Owner));
            }

            this.vehicle.showVehicleImage(this.getActivity(), this.imageView, null, null);
        }
    }

    /**
     * Flips the selected strip with a 250 ms height animation. It does nothing while the fragment
     * is detached, for a guest user, or with no vehicle bound. The flag changes before the
     * animation starts, so a second call made mid-animation starts its own animation from the full
     * or the zero end.
     */
    public void toggleSelected() {
        if (this.isAdded()) {
            if (!(this.currentUser.isGuestUser() | this.vehicle == null)) {
                ValueAnimator anim;
                if (this.selected) {
                    this.selected = false;
                    // Closing shrinks the strip from selectedWrapperHeight to 0 by rewriting its
                    // layout height on each frame; when the animation ends, the card's touch
                    // listener is attached again.
                    anim = ValueAnimator.ofInt(new int[]{this.selectedWrapperHeight, 0});
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int val = (Integer)valueAnimator.getAnimatedValue();
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)GarageVehicleCardFragment.this.selectedWrapper.getLayoutParams();
                            layoutParams.height = val;
                            GarageVehicleCardFragment.this.selectedWrapper.setLayoutParams(layoutParams);
                        }
                    });
                    anim.setDuration(250L);
                    anim.addListener(new Animator.AnimatorListener() {
                        public void onAnimationStart(Animator animation) {
                        }

                        public void onAnimationEnd(Animator animation) {
                            GarageVehicleCardFragment.this.card.setOnTouchListener(GarageVehicleCardFragment.this.pageTouchListener);
                        }

                        public void onAnimationCancel(Animator animation) {
                        }

                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    anim.start();
                } else {
                    // Opening re-applies the brand tints before the strip grows from 0 to
                    // selectedWrapperHeight, so the colours match the vehicle bound now.
                    this.selectedWrapper.getBackground().setColorFilter(ContextCompat.getColor(this.getActivity(), BrandUtil.getBrandColorMain(this.vehicle.getBrand())), PorterDuff.Mode.SRC_ATOP);
                    this.selectedTV.setTextColor(ContextCompat.getColor(this.getActivity(), BrandUtil.getBrandForegroundTextColor(this.vehicle.getBrand())));
                    this.selectedCheckmark.setColorFilter(ContextCompat.getColor(this.getActivity(), BrandUtil.getBrandForegroundTextColor(this.vehicle.getBrand())));
                    this.selected = true;
                    anim = ValueAnimator.ofInt(new int[]{0, this.selectedWrapperHeight});
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int val = (Integer)valueAnimator.getAnimatedValue();
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)GarageVehicleCardFragment.this.selectedWrapper.getLayoutParams();
                            layoutParams.height = val;
                            GarageVehicleCardFragment.this.selectedWrapper.setLayoutParams(layoutParams);
                        }
                    });
                    anim.setDuration(250L);
                    anim.start();
                }
            }

        }
    }

    /**
     * Clears the pressed state and plays the release animation; every path that ends a press goes
     * through here.
     */
    private void animateUp() {
        this.animatedDown = false;
        Animation anim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.vehicle_pager_animation_up);
        this.card.startAnimation(anim);
    }

    /**
     * Drives a press gesture on the card. An UP after a DOWN reports selectVehicle to each
     * callback and then releases the card, while a CANCEL, or a MOVE outside the pressed bounds,
     * releases it without reporting. It always returns true, so the card consumes every event.
     */
    private View.OnTouchListener pageTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            Animation anim;
            // A press only starts on an unselected card. It records the card's bounds in parent
            // coordinates for the MOVE check below.
            if (event.getAction() == MotionEvent.ACTION_DOWN && !GarageVehicleCardFragment.this.selected) {
                anim = AnimationUtils.loadAnimation(GarageVehicleCardFragment.this.getActivity(), R.anim.vehicle_pager_animation_down);
                GarageVehicleCardFragment.this.curRect = new Rect(GarageVehicleCardFragment.this.card.getLeft(), GarageVehicleCardFragment.this.card.getTop(), GarageVehicleCardFragment.this.card.getRight(), GarageVehicleCardFragment.this.card.getBottom());
                GarageVehicleCardFragment.this.animatedDown = true;
                GarageVehicleCardFragment.this.card.startAnimation(anim);
            } else if (event.getAction() == MotionEvent.ACTION_UP && GarageVehicleCardFragment.this.animatedDown) {
                GarageVehicleCardFragment.this.card.setOnClickListener(null);
                if (GarageVehicleCardFragment.this.callbacks != null && !GarageVehicleCardFragment.this.callbacks.isEmpty()) {
                    for (GarageVehicleCardFragment.Callback callback : GarageVehicleCardFragment.this.callbacks) {
                        callback.selectVehicle(GarageVehicleCardFragment.this.VIN);
                    }
                }

                GarageVehicleCardFragment.this.animateUp();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL && !GarageVehicleCardFragment.this.selected && GarageVehicleCardFragment.this.animatedDown) {
                GarageVehicleCardFragment.this.animateUp();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && !GarageVehicleCardFragment.this.selected && GarageVehicleCardFragment.this.animatedDown && !GarageVehicleCardFragment.this.curRect.contains(GarageVehicleCardFragment.this.card.getLeft() + (int)event.getX(), GarageVehicleCardFragment.this.card.getTop() + (int)event.getY())) {
                GarageVehicleCardFragment.this.animateUp();
            }

            return true;
        }
    };

    /**
     * Lets the host say which VIN is currently selected, so binding can open the strip without
     * animation.
     */
    public interface SelectedTracker {
        boolean isSelectedVehicle(String vin);
    }

    /**
     * Receives the card's VIN on a completed press (selectVehicle) or on an edit tap
     * (editVehicle).
     */
    public interface Callback {
        void selectVehicle(String vin);

        void editVehicle(String vin);
    }
}
