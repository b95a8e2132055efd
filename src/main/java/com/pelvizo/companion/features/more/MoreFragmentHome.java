/*
 * Shows the app's "more" menu as a vertical list. The menu is rebuilt from the current user and
 * vehicle when the fragment is created and whenever the user or current vehicle changes.
 * startupTasks fills menuItems, and the inner adapter reads that shared list to build ordinary
 * rows, divider rows and a footer row. Each row's click listener forwards to a MenuCallback
 * obtained in onViewCreated. Signing out is the one action handled here rather than by the
 * callback.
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

public class MoreFragmentHome extends MainActivityFragment implements MainActivityFragment.MainActivityTabHomeFragmentInterface {

    /**
     * These sentinel titles mark spacer entries in menuItems: the adapter compares titles against
     * them to pick the divider or footer view type and to skip binding. Any real item whose title
     * equals one of these strings would also be drawn as a spacer.
     */
    private static final String DIVIDER_TITLE = "DIVIDER";
    private static final String FOOTER_TITLE = "FOOTER";

    // Services
    PelvizoApp pelvizoApp;

    // Data
    ArrayList<MoreMenuItem> menuItems;
    /**
     * Created in onViewCreated, so it is still null during the first startupTasks call from
     * onCreate.
     */
    MoreMenuAdapter adapter;
    /**
     * Set in onViewCreated by casting one of the activity's tabs, and used by every row listener;
     * clicks can only happen once the view exists, so it is assigned by then.
     */
    MenuCallback callback;
    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;

    // UI
    RecyclerView recycler;

    public MoreFragmentHome() {
        super();
    }

    /**
     * Both change events rebuild the whole menu so rows such as the garage subtitle, the dealer
     * name and the company-car entry match the new state.
     */
    protected void onReceiveUserDataChangeEvent() {
        startupTasks();
    }

    protected void onReceiveCurrentVehicleChangeEvent() {
        startupTasks();
    }


    /**
     * region Lifecycle Methods
     **/

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startupTasks();
    }

    /**
     * Fetches the current user from the app singleton and rebuilds menuItems from scratch. If
     * there is no user, the list stays empty and the menu shows no rows.
     */
    private void startupTasks () {
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
        // A new list object replaces the old one rather than being cleared; the adapter reads the
        // field on each call, so it sees the new list after the notify below.
        menuItems = new ArrayList<>();
        if (currentUser != null) {
            currentVehicle = currentUser.getCurrentVehicle();
            buildMenuItemsList();
        }
        // On the first run from onCreate the adapter and recycler do not exist yet, so these null
        // checks skip the refresh; later runs from change events refresh the list and return it to
        // the top.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (recycler != null) {
            recycler.scrollToPosition(0);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_home, container, false);
    }

    /**
     * Wires the recycler to a new adapter over the list already built in onCreate, then sets the
     * header image and toolbar title.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tab index 6 hosts the "more" menu callback
        callback = (MenuCallback) activity.getTabs().get(6);

        // A vertical LinearLayoutManager plus a simple divider decoration gives a plain
        // single-column menu.
        recycler = (RecyclerView) view.findViewById(R.id.fragment_more_home_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(llm);
        recycler.addItemDecoration(new SimpleListDecoration(1, ContextCompat.getDrawable(getActivity(), R.drawable.list_item_horizontal_simple_divider)));
        adapter = new MoreMenuAdapter();
        recycler.setAdapter(adapter);


        // Brand 2 is Alfa Romeo
        if (pelvizoApp.getAppFlavorBrand() == 2) {
            ((ImageView) view.findViewById(R.id.fragment_more_home_menu_image)).setImageResource(R.drawable.logo_alfa_romeo);
        } else if (currentVehicle != null && currentVehicle.isCompanyCar()) {
            ((ImageView) view.findViewById(R.id.fragment_more_home_menu_image)).setImageResource(R.drawable.logo_company_car);
        }

        // When neither logo branch above applies, the image keeps whatever the layout file sets.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.MoreMenu_Header_Title), getString(R.string.MoreMenu_Header_Title_Heading), true);
    }


    /**
     * region Helper Methods
     **/
    private void buildMenuItemsList() {
        // Captured once as a final local so the log-in/out listener below can use the same guest
        // state that chose its title.
        final boolean modeGuest = currentUser.isGuestUser();
        // With no current vehicle, the list stays empty, even for a signed-in user.
        if(currentVehicle == null) {
            return;
        }

        menuItems.add(new MoreMenuItem(getString(R.string.MoreMenu_Item_Garage_Title), currentVehicle.getYMMDisplayName(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClickMenuGarage();
            }
        }));
        // The dealer row reads "find dealer" with no subtitle when no preferred dealer is set;
        // otherwise it shows the dealer title with the dealer's name as subtitle.
        menuItems.add(new MoreMenuItem(getString(currentUser.getPreferredDealer() == null ? R.string.MoreMenu_Item_Dealer_Find_Title : R.string.MoreMenu_Item_Dealer_Title),
                currentUser.getPreferredDealer() == null ? null : currentUser.getPreferredDealer().getName(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callback.onClickMenuDealer();
            }
        }));
        if (!modeGuest) {
            menuItems.add(new MoreMenuItem(getString(R.string.MoreMenu_Item_Account_Title), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClickMenuAccount();
                }
            }));
        }
        // The company-car row appears only for company cars, matching the company-car logo chosen
        // in onViewCreated.
        if (currentVehicle.isCompanyCar()) {
            menuItems.add(new MoreMenuItem(getString(R.string.MoreMenu_Item_CompanyCar_Title), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClickMenuCompanyCar();
                }
            }));
        }
        // This divider separates the vehicle and account rows above from the help and settings
        // rows below.
        menuItems.add(new MoreMenuItem(DIVIDER_TITLE, null, null));
        // Looks up the email stored for fingerprint login, if any.
        String currentFingerprintEmail = new SecureStore(getContext(), "current_fingerprint_email_key").secureRetrieveKey("iv_email_key");
        // The fingerprint row needs a signed-in, non-social user on a device with fingerprint
        // hardware. The stored email must also be absent or equal to this user's email. For
        // example, if the stored email belongs to another account, the row is hidden.
        if (!currentUser.isGuestUser() && !currentUser.hasSocialState() && FingerprintManagerCompat.from(getContext()).isHardwareDetected() && (currentFingerprintEmail == null || currentFingerprintEmail.equals(currentUser.getUserEmail()))) {

            menuItems.add(new MoreMenuItem(getString(R.string.MoreMenu_Item_FingerprintAuthentication_Title), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClickFingerprint();
                }
            }));
        }
        menuItems.add(new MoreMenuItem(getString(R.string.MoreMenu_Item_FAQ_Title), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClickFAQ();
            }
        }));
        menuItems.add(new MoreMenuItem(getString(R.string.MoreMenu_Item_ContactCustomerCare_Title), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClickMenuCustomerCare();
            }
        }));
        menuItems.add(new MoreMenuItem(getString(R.string.MoreMenu_Item_AccidentAssistant_Title), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClickMenuAccident();
            }
        }));
        // Uconnect is not offered for brand 2 (Alfa Romeo)
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
            menuItems.add(new MoreMenuItem(getString(R.string.MoreMenu_Item_UConnect_Title), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClickMenuUconnect();
                }
            }));
        }
        menuItems.add(new MoreMenuItem(getString(R.string.MoreMenu_Item_Legal_Title), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClickMenuLegal();
            }
        }));
        // The last real row uses the four-argument constructor to hide its arrow, and its title
        // depends on guest mode.
        menuItems.add(new MoreMenuItem(getString(modeGuest ? R.string.MoreMenu_Item_LogInOut_Title_Guest : R.string.MoreMenu_Item_LogInOut_Title), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signed-in user must confirm sign-out in a dialog; a guest goes straight to the
                // landing screen without confirmation.
                if (!modeGuest) {
                    AlertDialogUtil.showDefaultDialog(getActivity(), R.string.SignOut_Title, R.string.SignOut_Body, R.string.SignOut_Title, R.string.App_Button_Cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // The analytics action is recorded only after confirmation and
                                    // before navigation, so cancelling logs nothing.
                                    ArrayMap<String, String> analyticsData = new ArrayMap<>();
                                    analyticsData.put("section", "sectionOptions");
                                    analyticsData.put("subsection", "subSectionSignOut");
                                    AnalyticsUtil.adobeTrackAction("subsection", analyticsData);
                                    NavigationUtil.signOutToLanding(getActivity());
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                } else {
                    NavigationUtil.signOutToLanding(getActivity());
                }
            }
        }, false));
        // The footer must stay last so the transparent spacer sits at the end of the scrolled
        // list.
        menuItems.add(new MoreMenuItem(FOOTER_TITLE, null, null));
    }

    private String buildVehicleSubtitle() {
        return currentVehicle.getYear() + " "
                + currentVehicle.getBrandDisplay() + " "
                + currentVehicle.getModelDisplay();
    }


    /**
     * region Inner Classes
     **/

    private class MoreMenuAdapter extends RecyclerView.Adapter<MoreMenuAdapter.ViewHolder> {

        /**
         * Ordinary rows use view type 0, the default from super.getItemViewType, which differs
         * from both constants.
         */
        private static final int DIVIDER = 1;
        private static final int FOOTER = 2;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Divider and footer views are bare FrameLayouts with no children, so their ViewHolder
            // fields end up null; onBindViewHolder returns early for them and never touches those
            // fields.
            if (viewType == DIVIDER) {
                View v = new FrameLayout(getActivity());
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.more_menu_section_divider_height)));
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_5));
                return new ViewHolder(v);
            } else if (viewType == FOOTER) {
                View v = new FrameLayout(getActivity());
                // The footer height is the footer dimension minus one pixel and is transparent.
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.more_menu_footer_height) - 1));
                v.setBackgroundColor(Color.TRANSPARENT);
                return new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_more_menu, parent, false);
                ViewHolder vh = new ViewHolder(v);
                return vh;
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            MoreMenuItem item = menuItems.get(position);
            // Spacer entries carry no text or listener, so binding stops here for them.
            if (DIVIDER_TITLE.equals(item.getTitle()) || FOOTER_TITLE.equals(item.getTitle())) {
                return;
            }
            holder.title.setText(item.getTitle());
            // A null subtitle hides the subtitle view; it must also be made visible again, because
            // a recycled holder may have been hidden by an earlier row.
            if (item.getSubtitle() == null) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(item.getSubtitle());
            }
            holder.listItemArrow.setVisibility(item.showArrow ? View.VISIBLE : View.GONE);
            if (item.showArrow) {
                // The arrow drawable is chosen from the app's current brand at bind time.
                holder.listItemArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
            }
            // The listener is set on every bind because holders are reused across positions with
            // different actions.
            holder.itemView.setOnClickListener(item.getOnClickListener());
        }

        @Override
        public int getItemCount() {
            return menuItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type comes only from the title string, so it must match the sentinel checks
            // in onBindViewHolder.
            if (DIVIDER_TITLE.equals(menuItems.get(position).getTitle())) {
                return DIVIDER;
            } else if (FOOTER_TITLE.equals(menuItems.get(position).getTitle())) {
                return FOOTER;
            } else {
                return super.getItemViewType(position);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            CustomFontTextView title;
            CustomFontTextView subtitle;
            ImageView listItemArrow;

            /**
             * For inflated rows these lookups find the three views in list_item_more_menu; for the
             * FrameLayout spacers they find nothing.
             */
            ViewHolder(View v) {
                super(v);
                title = (CustomFontTextView) v.findViewById(R.id.list_item_more_menu_title);
                subtitle = (CustomFontTextView) v.findViewById(R.id.list_item_more_menu_subtitle);
                listItemArrow = (ImageView) v.findViewById(R.id.list_item_more_menu_arrow);
            }
        }
    }

    private class MoreMenuItem {
        String title;
        String subtitle;
        View.OnClickListener onClickListener;
        boolean showArrow;

        /**
         * Rows built with this constructor show the arrow by default; only the log-in/out row
         * passes false.
         */
        MoreMenuItem(String title, String subtitle, View.OnClickListener onClickListener) {
            this.title = title;
            this.subtitle = subtitle;
            this.onClickListener = onClickListener;
            showArrow = true;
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
     * region Interfaces
     **/

    public interface MenuCallback {
        /**
         * Each method matches one row built in buildMenuItemsList and is called from that row's
         * click listener; the implementation is the object cast from the activity's tab list in
         * onViewCreated.
         */
        void onClickMenuGarage();

        void onClickMenuDealer();

        void onClickMenuAccount();

        void onClickMenuCompanyCar();

        void onClickFAQ();

        void onClickMenuLegal();

        void onClickMenuAccident();

        void onClickMenuUconnect();

        void onClickMenuCustomerCare();

        void onClickFingerprint();
    }

}
