/*
 * Builds and shows the "More" tab menu as a vertical RecyclerView of rows, with divider and footer
 * spacer rows. The menu list is rebuilt from the current user and vehicle in onCreate and whenever
 * a user-data or current-vehicle change event arrives, then the adapter is told to redraw. Each
 * row's click listener forwards to a MenuCallback, which is the tab object at index 6 of the
 * activity's tabs. The adapter reads the fragment's menuItems field directly, so swapping in a new
 * list and calling notifyDataSetChanged is enough to refresh the screen.
 */
package com.pelvizo.companion.features.more;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.startup.SecureStore;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;

public class MoreFragmentHomeNew extends MainActivityFragment implements MainActivityFragment.MainActivityTabHomeFragmentInterface {

    /**
     * Sentinel titles that mark spacer rows. The adapter tells them apart from real rows by
     * comparing titles, so a real menu row must never use either string as its title.
     */
    private static final String DIVIDER_TITLE = "DIVIDER";
    private static final String FOOTER_TITLE = "FOOTER";

    /**
     * Click targets for the menu rows. Each row's listener calls exactly one of these methods, and
     * the host tab does the actual navigation.
     */
    public interface MenuCallback {
        void onClickMenuGarage();
        void onClickMenuDealer();
        void onClickMenuAccount();
        void onClickMenuCompanyCar();
        void onClickFAQ();
        void onClickFingerprint();
        void onClickMenuCustomerCare();
        void onClickMenuUconnect();
        void onClickMenuAccident();
        void onClickMenuPrivacyPolicy();
        void onClickMenuLegal();
        void onClickNewScheduleService();
        void onClickPickUpDropOffCard();
    }

    /**
     * Set only in onViewCreated. Rows are clickable only after the view exists, so their listeners
     * never run before this is assigned.
     */
    MenuCallback callback;

    PelvizoApp pelvizoApp;
    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;

    RecyclerView recycler;
    MoreMenuAdapter adapter;
    /**
     * Replaced with a new list on every rebuild rather than cleared. The adapter always looks this
     * field up again, so it sees the replacement.
     */
    ArrayList<MoreMenuItem> menuItems;

    @Override
    protected void onReceiveUserDataChangeEvent() {
        startupTasks();
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        startupTasks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startupTasks();
    }

    /**
     * Rebuilds the menu from the app singleton's current state. In onCreate, adapter and recycler
     * are still null, so only the list is built. On later change events, the view exists and is
     * refreshed and scrolled back to the top. This call also sets pelvizoApp and currentVehicle,
     * which onViewCreated reads afterwards, so it must run before the view is created.
     */
    private void startupTasks() {
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();

        // Setup menu item list
        menuItems = new ArrayList<>();

        // With no current user, the list stays empty and the adapter (if any) redraws with zero
        // rows.
        if (currentUser != null) {
            currentVehicle = currentUser.getCurrentVehicle();

            buildMenuItemsList();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            if (recycler != null) {
                recycler.scrollToPosition(0);
            }
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container (false), because the fragment framework adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_more_home, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tab index 6 is the "More" tab
        callback = (MenuCallback) activity.getTabs().get(6);

        // Vertical list with a drawable divider between rows. The wider section divider is a
        // separate row type created by the adapter.
        recycler = (RecyclerView) view.findViewById(R.id.fragment_more_home_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        recycler.addItemDecoration(new SimpleListDecoration(
                1,
                ContextCompat.getDrawable(getActivity(), R.drawable.list_item_horizontal_simple_divider)
        ));

        // The adapter holds no list of its own and takes all its data from menuItems.
        adapter = new MoreMenuAdapter();
        recycler.setAdapter(adapter);

        // Add the appropriate logo image to the top of the menu
        ImageView brandLogo = (ImageView) view.findViewById(R.id.fragment_more_home_menu_image);
        // The logo is picked only here, once per view creation. Brand value 2 takes priority over
        // the company-car logo. Otherwise the layout's default image stays. A later vehicle change
        // rebuilds the list but does not change the logo.
        if (pelvizoApp.getAppFlavorBrand() == 2) {
            brandLogo.setImageResource(R.drawable.logo_alfa_romeo);
        } else if (currentVehicle != null && currentVehicle.isCompanyCar()) {
            brandLogo.setImageResource(R.drawable.logo_company_car);
        }

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.MoreMenu_Header_Title), getString(R.string.MoreMenu_Header_Title_Heading), true);
    }

    @Override
    public void onResume() {
        super.onResume();

        pelvizoFragmentCallback.hideFullPageProgress();
    }

    /**
     * Appends rows in display order. No rows are added when there is no current vehicle, not even
     * sign out. Example for a non-guest user with a company car, brand other than 2, fingerprint
     * hardware and no saved fingerprint email: Garage, Dealer, Account, Company car, DIVIDER,
     * Fingerprint, FAQ, Customer care, Accident, uConnect, Legal, Privacy, Sign out, FOOTER,
     * giving 14 rows. A guest without a company car on the same vehicle gets 11 rows.
     */
    private void buildMenuItemsList() {
        // Captured once per build. The sign-out listener below reads this value, so the row's
        // behaviour matches the title chosen at build time.
        boolean modeGuest = currentUser.isGuestUser();
        if(currentVehicle != null) {

            menuItems.add(new MoreMenuItem(
                    getString(R.string.MoreMenu_Item_Garage_Title),
                    currentVehicle.getYMMDisplayName(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            callback.onClickMenuGarage();
                        }
                    }
            ));

            // With no preferred dealer, the row shows the "find dealer" title and no subtitle.
            // Otherwise it shows the dealer title with the dealer's name as its subtitle.
            menuItems.add(new MoreMenuItem(
                    getString(currentUser.getPreferredDealer() == null ? R.string.MoreMenu_Item_Dealer_Find_Title : R.string.MoreMenu_Item_Dealer_Title),
                    currentUser.getPreferredDealer() == null ? null : currentUser.getPreferredDealer().getName(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            callback.onClickMenuDealer();
                        }
                    }
            ));

            if (!modeGuest) {
                menuItems.add(new MoreMenuItem(
                        getString(R.string.MoreMenu_Item_Account_Title),
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                callback.onClickMenuAccount();
                            }
                        }
                ));
            }

            if (currentVehicle.isCompanyCar()) {
                menuItems.add(new MoreMenuItem(
                        getString(R.string.MoreMenu_Item_CompanyCar_Title),
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                callback.onClickMenuCompanyCar();
                            }
                        }
                ));
            }




            // Section break between the vehicle/account rows and the help rows. It carries no
            // listener and is never bound.
            menuItems.add(new MoreMenuItem(DIVIDER_TITLE, null, null));

            //get saved email from fingerprint enabling
            String fingerprintSavedEmail = new SecureStore(getContext(), "current_fingerprint_email_key").secureRetrieveKey("iv_email_key");

            //enable finger print auth for actual user only: not for guest user, not in social state, and only if the current email matches the email fingerprint was enabled with
            if(!currentUser.isGuestUser() && !currentUser.hasSocialState() && FingerprintManagerCompat.from(getContext()).isHardwareDetected() &&
                    (fingerprintSavedEmail == null ||  fingerprintSavedEmail.equals(currentUser.getUserEmail()))) {
                // Added only when the fingerprint condition above holds. A null saved email means
                // fingerprint was never enabled, so any eligible user sees the row. A saved email
                // that differs from the current user's hides it.
                menuItems.add(new MoreMenuItem(
                        getString(R.string.MoreMenu_Item_FingerprintAuthentication_Title),
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.onClickFingerprint();
                            }
                        }
                ));
            }
            // The FAQ, customer care and accident rows are always present whenever a vehicle
            // exists.
            menuItems.add(new MoreMenuItem(
                    getString(R.string.MoreMenu_Item_FAQ_Title),
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            callback.onClickFAQ();
                        }
                    }
            ));

            menuItems.add(new MoreMenuItem(
                    getString(R.string.MoreMenu_Item_ContactCustomerCare_Title),
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            callback.onClickMenuCustomerCare();
                        }
                    }
            ));

            // Accident Assistance
            menuItems.add(new MoreMenuItem(
                    getString(R.string.MoreMenu_Item_AccidentAssistant_Title),
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onClickMenuAccident();
                        }
                    }
            ));


            // The brand is read through the app singleton rather than the currentVehicle field.
            // Brand value 2 leaves out the uConnect row.
            if(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
                // uConnect
                menuItems.add(new MoreMenuItem(
                        getString(R.string.MoreMenu_Item_UConnect_Title),
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.onClickMenuUconnect();
                            }
                        }
                ));
            }

            // Legal
            menuItems.add(new MoreMenuItem(
                    getString(R.string.MoreMenu_Item_Legal_Title),
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onClickMenuLegal();
                        }
                    }
            ));

            // Privacy
            menuItems.add(new MoreMenuItem(
                    getString(R.string.LegalInfo_Item_Privacy_Title),
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onClickMenuPrivacyPolicy();
                        }
                    }
            ));



            // Sign In/Out
            menuItems.add(new MoreMenuItem(
                    getString(modeGuest ? R.string.MoreMenu_Item_LogInOut_Title_Guest : R.string.MoreMenu_Item_LogInOut_Title),
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Signed-in users get a confirmation dialog first. Guests go straight
                            // to the landing screen without any analytics event.
                            if(!modeGuest)
                            {
                                AlertDialogUtil.showDefaultDialog(getActivity(), R.string.SignOut_Title, R.string.SignOut_Body, R.string.SignOut_Title, R.string.App_Button_Cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The confirm button dismisses the dialog, records the
                                        // sign-out action for analytics, then navigates to
                                        // landing. Cancel only dismisses.
                                        dialog.dismiss();

                                        ArrayMap<String, String> data4 = new ArrayMap<>();
                                        data4.put("section", "sectionOptions");
                                        data4.put("subsection", "subSectionSignOut");
                                        AnalyticsUtil.adobeTrackAction("subsection", data4);

                                        NavigationUtil.signOutToLanding(getActivity());
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                            else
                                NavigationUtil.signOutToLanding(getActivity());
                        }
                    },
                    false
            ));

            // Spacer at the end of the list. Its height comes from a dimension resource and is
            // built in onCreateViewHolder.
            menuItems.add(new MoreMenuItem(FOOTER_TITLE, null, null));
        }
    }

    private String buildVehicleSubtitle() {
        return currentVehicle.getYear() + " " + currentVehicle.getBrandDisplay() + " " + currentVehicle.getModelDisplay();
    }

    /**
     * One menu row: display text, an optional subtitle (null hides it), a click listener (null for
     * spacer rows) and whether the trailing arrow shows.
     */
    private class MoreMenuItem {
        String title;
        String subtitle;
        View.OnClickListener onClickListener;
        boolean showArrow;

        /**
         * Defaults showArrow to true, so every row has an arrow unless built with the
         * four-argument constructor.
         */
        MoreMenuItem(String title, String subtitle, View.OnClickListener onClickListener) {
            this.title = title;
            this.subtitle = subtitle;
            this.onClickListener = onClickListener;
            this.showArrow = true;
        }

        MoreMenuItem(String title, String subtitle, View.OnClickListener onClickListener, boolean showArrow) {
            this.title = title;
            this.subtitle = subtitle;
            this.onClickListener = onClickListener;
            this.showArrow = showArrow;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }
    }

    /**
     * Maps menuItems to three view kinds. Rows titled DIVIDER become grey spacer views, rows
     * titled FOOTER become transparent spacer views, and all others inflate the standard menu row
     * layout.
     */
    private class MoreMenuAdapter extends RecyclerView.Adapter<MoreMenuAdapter.ViewHolder> {

        private static final int DIVIDER = 1;
        private static final int FOOTER = 2;

        @Override
        public MoreMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            // Spacer views are plain FrameLayouts built in code, so their ViewHolder lookups find
            // no child views and leave the fields null. That is harmless only because
            // onBindViewHolder returns before touching them.
            if (viewType == DIVIDER) {
                view = new FrameLayout(getActivity());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.more_menu_section_divider_height)));
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_5));

                return new MoreMenuAdapter.ViewHolder(view);
            }
            else if (viewType == FOOTER) {
                view = new FrameLayout(getActivity());
                // The footer is given the dimension resource's height minus one pixel.
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.more_menu_footer_height) - 1));
                view.setBackgroundColor(Color.TRANSPARENT);

                return new MoreMenuAdapter.ViewHolder(view);
            }
            else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_more_menu, parent, false);
                return new MoreMenuAdapter.ViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(MoreMenuAdapter.ViewHolder holder, int position) {
            // Spacer rows are identified by title again here, matching getItemViewType, and
            // skipped because there is nothing to bind.
            final MoreMenuItem item = menuItems.get(position);

            // The cases for divider/footer are handled in getItemViewType()
            if ((DIVIDER_TITLE).equals(item.getTitle()) || (FOOTER_TITLE).equals(item.getTitle())) {
                return;
            }

            holder.title.setText(item.getTitle());

            // Both visibility states are set explicitly because holders are recycled: a holder
            // last used for a row with a subtitle may now be bound to a row without one.
            if (item.getSubtitle() == null) {
                holder.subtitle.setVisibility(View.GONE);
            }
            else {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(item.getSubtitle());
            }

            // Visibility is reset for the same recycling reason. The arrow drawable follows the
            // app's current brand and is only looked up when the arrow is shown.
            holder.listItemArrow.setVisibility(item.showArrow ? View.VISIBLE : View.GONE);
            if(item.showArrow)
                holder.listItemArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));

            // A null listener clears any listener left over from the holder's previous row.
            holder.itemView.setOnClickListener(item.getOnClickListener());
        }

        @Override
        public int getItemCount() {
            return menuItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Real rows fall through to the superclass, which gives the default view type 0. That
            // value equals neither DIVIDER nor FOOTER, so onCreateViewHolder inflates the standard
            // layout for them.
            if ((DIVIDER_TITLE).equals(menuItems.get(position).getTitle())) {
                return DIVIDER;
            }
            else if ((FOOTER_TITLE).equals(menuItems.get(position).getTitle())) {
                return FOOTER;
            }
            else {
                return super.getItemViewType(position);
            }
        }

        /**
         * Caches the row's title, subtitle and arrow views. For spacer rows these stay null.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            CustomFontTextView title;
            CustomFontTextView subtitle;
            ImageView listItemArrow;

            ViewHolder(View item) {
                super(item);

                title = (CustomFontTextView)item.findViewById(R.id.list_item_more_menu_title);
                subtitle = (CustomFontTextView)item.findViewById(R.id.list_item_more_menu_subtitle);
                listItemArrow = (ImageView) item.findViewById(R.id.list_item_more_menu_arrow);
            }
        }
    }
}
