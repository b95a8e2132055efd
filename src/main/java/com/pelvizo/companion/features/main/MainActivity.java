/*
 * Runs the app's tabbed main screen. It builds a bottom navigation bar in code and keeps one
 * TabManager per tab in `tabs`, and it forwards navigation drawer clicks to whichever tab home
 * fragment is visible. onCreate restores the selected tab and the offline-download flag, asks for
 * storage permission before the offline download starts, builds the tab managers, wires the
 * navbar, and switches to the starting tab. switchToTab detaches the current tab's top fragment
 * and attaches or adds the target tab's fragment. Activity results, permission results and
 * deep-link intents become tab switches or new activities, and are then also handed to the current
 * tab manager.
 */
package com.pelvizo.companion.features.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.dashboard.DashboardTab;
import com.pelvizo.companion.features.knowledgecenter.KnowledgeTab;
import com.pelvizo.companion.features.maintenance.MaintenanceTab;
import com.pelvizo.companion.features.more.MoreTabNew;
import com.pelvizo.companion.features.more.accident.InfoOverlayDialog;
import com.pelvizo.companion.features.more.dealer.oss.servicemodals.OSSActivityModalGuest;
import com.pelvizo.companion.features.more.dealer.oss.servicemodals.OSSActivityModalVin;
import com.pelvizo.companion.features.offers.OffersTab;
import com.pelvizo.companion.features.offline.data.DownloadDataForOfflineUtil;
import com.pelvizo.companion.features.shop.ShopTab;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.startup.SecureStore;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.NavigationBar;
import com.pelvizo.companion.views.NavigationBarTab;

import java.util.Date;

/**
 * Acts as the click listener for every navigation drawer row, which are all routed through
 * onClick, and as the TabManager.Listener for the tab managers it creates.
 */
public class MainActivity extends ToolbarFragmentActivity implements View.OnClickListener, TabManager.Listener {

	/**
	 * Holds the current tab int in saved state; onCreate maps it back through
	 * NavigationBar.getDefTabForInt.
	 */
	public static final String KEY_CURRENT_TAB = "key_current_tab";
	/**
	 * Saved-state copy of downloadedForOffline, so a recreated activity does not start the offline
	 * download a second time.
	 */
	public static final String KEY_DOWNLOADED_OFFLINE = "key_downloaded_offline";
	/**
	 * Deep-link extras read in onNewIntent; the tab extra defaults to -1, and both a tab and a
	 * non-empty fragment tag are needed before anything happens.
	 */
	public static final String KEY_DEEP_LINK_TAB = "key_deeplink_tab";
	public static final String KEY_DEEP_LINK_FRAGMENT_TAG = "key_deeplink_fragment_tag";
	public static final String KEY_DEEP_LINK_FRAGMENT_BUNDLE = "key_deeplink_fragment_bundle";
	/**
	 * The VIN in this extra is upper-cased and passed to the recalls screen, both in onCreate and
	 * in onNewIntent, and the extra is removed after use.
	 */
	public static final String ARG_RECALLS_PN_VIN = "arg_recalls_pn_vin"; // Recalls from PN VIN
	/**
	 * Holds a millisecond timestamp taken when state is saved; nothing in this class reads it
	 * back.
	 */
	public static final String KEY_BACKGROUND_ENTERED = "key_background_entered";
	/**
	 * A RESULT_OK result for this code either asks for location permission with case 1 or opens
	 * YourDealerActivity with fragment_type 1, depending on the "btnClick" extra.
	 */
	public static final int REQUEST_CODE_VEHICLE_PICKUP_DROPOFF = 10012; //requestCode to send on startActivityForResult
	/**
	 * A result for this code carries KEY_ROAD_ASSIST_ACTION_CLICK: 0 opens the repair shop search
	 * and 1 opens accident documentation.
	 */
	public static final int OPEN_COLLISION_FRAGMENT = 10014;
	public static final String KEY_ROAD_ASSIST_ACTION_CLICK = "key_road_side_assist_action_click";
	//Permissions
	private static final int READ_WRITE_PERMISSION = 10011;
	/**
	 * The location permission request; its result is handled according to
	 * mTypeOfLocationPermissionAsked.
	 */
	public static final int REQUEST_PERMISSION_DEALER_LOCATION = 10013;
	/**
	 * A result for this code with "btnClick" true switches to tab 4 after a 200 ms delay.
	 */
	public static final int REQUEST_CODE_ESTORE_OFFER = 10015;

	FragmentManager fragmentManager;
	PelvizoApp pelvizoApp;

	/**
	 * Keyed by the tab ints that NavigationBar.getDefTabs returns for the app brand. It stays null
	 * until setupTabs runs, and switchToTab and onBackPressed check for that.
	 */
	ArrayMap<Integer, TabManager> tabs;

	/**
	 * Outcome of the last location permission request; it is passed to the offers tab when case 2
	 * was asked.
	 */
	private boolean mLocationPermissionGranted;
	/**
	 * Case code written by askForLocationPermission and read when the permission result arrives.
	 * Case 0 opens the dealer screen sliding up, case 1 opens the dealer search with the pickup
	 * filter, and case 2 switches to the offers tab.
	 */
	private int mTypeOfLocationPermissionAsked;
	/**
	 * Set in createTabManager only for tab 3, so it stays null if the brand's tab list has no tab
	 * 3.
	 */
	OffersTab offerTab;
	FullPageBrandedProgress fullPageBrandedProgress;
	NavigationBar navbar;

	/**
	 * Becomes true once the offline download has been started, and guards
	 * startDownloadingForOffline against running again.
	 */
	boolean downloadedForOffline;

	/**
	 * Returns the field itself, so callers see the live map and any changes made to it.
	 */
	public ArrayMap<Integer, TabManager> getTabs() {
		return tabs;
	}

	/*
	Implemented by the home fragment of each tab to handle clicks on navigation drawer items.
	 */

	public interface NavigationDrawerListener {
		/**
		 * itemIndex runs from 0 to 13, one value per drawer row in the order onClick assigns them,
		 * starting with garage at 0 and ending with switch environment at 13.
		 */
		void getClickedNavigationDrawerItem(int itemIndex);
	}

	/**
	 * Re-applies the new brand to the views built in this class: the navbar and the full-page
	 * progress view.
	 */
	@Override
	protected void onReceiveBrandChangeEvent(int brand) {
		navbar.rebrand();
		fullPageBrandedProgress.setBrand(brand);
	}

	/**
	 * Only RESULT_OK results are dispatched here. Codes 1 to 5 come from the service and dealer
	 * modals and carry string extras that are compared with fixed values. Whatever the result
	 * code, the current tab manager also receives the result afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			// Guest modal: a sign-out result returns the user to the landing screen.
			if (requestCode == 1) {
				String guestSignOutResult = intent.getStringExtra(OSSActivityModalGuest.GUEST_RESULT_KEY);
				if (guestSignOutResult.equals(OSSActivityModalGuest.SIGN_OUT_RESULT)) {
					NavigationUtil.signOutToLanding(this);
				}
			} else if (requestCode == 2) {
				// Vehicle modal: a change-vehicle result opens the garage sliding up.
				String vinResult = intent.getStringExtra(OSSActivityModalVin.VIN_RESULT_KEY);
				if (vinResult.equals(OSSActivityModalVin.CHANGE_VEHICLE_RESULT)) {
					Intent selectVehicle = new Intent(this, YourGarageActivity.class);
					startActivity(selectVehicle);
					overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
				}
			} else if (requestCode == 3) {
				// No preferred dealer: opens tab 6 at the dealer search fragment.
				String preferredNoDealerResult = intent.getStringExtra("no_preferred_result_key");
				if (preferredNoDealerResult.equals("find_a_dealer_result")) {
					NavigationUtil.goToNavigationTab(6, "tag_fragment_more_dealer_search", this, false);
				}
			} else if (requestCode == 4) {
				// Unsupported preferred dealer: the choice is either to search again or to view
				// the preferred dealer, both on tab 6.
				String preferredDealerIsUnsupportedResult = intent.getStringExtra("unsupported_result_key");
				if (preferredDealerIsUnsupportedResult.equals("find_another_dealer")) {
					NavigationUtil.goToNavigationTab(6, "tag_fragment_more_dealer_search", this, false);
				} else if (preferredDealerIsUnsupportedResult.equals("view_preferred_dealer")) {
					NavigationUtil.goToNavigationTab(6, "tag_fragment_more_dealer", this, false);
				}
			} else if (requestCode == 5) {
				// Supported preferred dealer: make_preferred_dealer books an appointment with the
				// current user's preferred dealer; the other two choices open tab 6.
				String preferredDealerIsSupportedResult = intent.getStringExtra("supported_result_key");
				if (preferredDealerIsSupportedResult.equals("make_preferred_dealer")) {
					NavigationUtil.goToMakeOSSAppt(this, pelvizoApp.getCurrentUser().getPreferredDealer());
				} else if (preferredDealerIsSupportedResult.equals("find_another_dealer")) {
					NavigationUtil.goToNavigationTab(6, "tag_fragment_more_dealer_search", this, false);
				} else if (preferredDealerIsSupportedResult.equals("view_preferred_dealer")) {
					NavigationUtil.goToNavigationTab(6, "tag_fragment_more_dealer", this, false);
				}
			} else if (requestCode == OPEN_COLLISION_FRAGMENT) {
				// The extra defaults to 0, so a result without KEY_ROAD_ASSIST_ACTION_CLICK is
				// treated as the repair shop choice.
				if (intent.getIntExtra(KEY_ROAD_ASSIST_ACTION_CLICK, 0) == 0) {
					Intent findRepairShop = new Intent(this, YourDealerActivity.class);
					findRepairShop.putExtra("fragment_type", 5);
					// Forwards the permission flag that onRequestPermissionsResult puts into the
					// result for the collision shop location request.
					findRepairShop.putExtra("location_search_arg_location_permissions_granted", intent.getBooleanExtra("location_search_arg_location_permissions_granted", false));
					startActivity(findRepairShop);
					overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
				} else if (intent.getIntExtra(KEY_ROAD_ASSIST_ACTION_CLICK, 0) == 1) {
					startActivity(new Intent(this, DocumentAccidentActivity.class));
					overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
				}
			} else if (requestCode == REQUEST_CODE_VEHICLE_PICKUP_DROPOFF) {
				// "btnClick" defaults to true, so a result without that extra asks for location
				// permission with case 1.
				if (intent.getBooleanExtra("btnClick", true)) {
					askForLocationPermission(1);
				} else {
					Intent i = new Intent(this, YourDealerActivity.class);
					i.putExtra("fragment_type", 1);
					startActivity(i);
					overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
				}
			} else if (requestCode == REQUEST_CODE_ESTORE_OFFER) {
				if (intent.getBooleanExtra("btnClick", true)) {
					// The Handler posts on this thread's looper. If the activity is stopped or
					// finishing when the 200 ms delay ends, switchToTab ignores the call.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							switchToTab(4);
						}
					}, 200L);
				}
			}
		}

		//Give Tab Manager a chance to do stuff here too if needed
		tabs.get(navbar.getCurrentDefTab()).gotResultFromActivity(requestCode, resultCode, intent);
	}


	/**
	 * Order matters here. The navbar must exist before setupTabs and switchToTab, because both
	 * read it. setupTabs must fill `tabs` before setupNavbar or switchToTab run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pelvizoApp = PelvizoApp.getInstance();
		fragmentManager = getSupportFragmentManager();

		//Setup top level views
		fullPageBrandedProgress = findViewById(R.id.activity_toolbar_fragment_progress_full_page);
		// Builds the bottom bar for the app flavor brand. Its height is element_height_m and its
		// weight is 0, so it does not grow to take spare space in the vertical container.
		navbar = new NavigationBar(this, pelvizoApp.getAppFlavorBrand());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.element_height_m));
		params.weight = 0;
		navbar.setLayoutParams(params);

		//Get Views from layout
		LinearLayout toolbarContainer = findViewById(R.id.activity_toolbar_fragment_content_container);

		//Setup content
		if (toolbarContainer != null) {
			// The bar is added only if the layout has the container; the rest of onCreate still
			// uses navbar either way.
			toolbarContainer.addView(navbar);
		}

		//Handle activity lifecycle save instance state
		int currentTab;
		if (savedInstanceState != null) {
			// A restored tab is mapped back from its saved int. A fresh start uses tab 1, which
			// createTabManager turns into DashboardTab.
			downloadedForOffline = savedInstanceState.getBoolean(KEY_DOWNLOADED_OFFLINE, false);
			currentTab = NavigationBar.getDefTabForInt(savedInstanceState.getInt(KEY_CURRENT_TAB));
		} else {
			downloadedForOffline = false;
			currentTab = 1;
		}

		//Permissions to start downloading for Offline
		int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		// -1 is PackageManager.PERMISSION_DENIED. If either storage permission is missing, the
		// download waits for onRequestPermissionsResult; otherwise it starts at once.
		if (writePermission == -1 || readPermission == -1) {
			PermissionsManager.getPermission(this, READ_WRITE_PERMISSION, R.string.background_download_permission_title, R.string.background_download_permission_body, Boolean.FALSE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
		} else {
			startDownloadingForOffline();
		}

		//Setup navbar
		navbar.startWithSelected(currentTab);
		// Builds the managers and puts the starting tab's fragment in place before the navbar
		// clicks are wired.
		setupTabs(currentTab, savedInstanceState);
		setupNavbar();
		switchToTab(currentTab);

		//Handle intents
		Intent intent = getIntent();

		if (intent != null && intent.hasExtra(ARG_RECALLS_PN_VIN)) {
			// The VIN from a push notification is upper-cased before it reaches the recalls
			// navigation.
			String vin = intent.getStringExtra(MainActivity.ARG_RECALLS_PN_VIN).toUpperCase();

			NavigationUtil.goToRecallsFromPushNotification(this, false, vin);

			// The extra is removed after handling, so later reads of this intent do not open
			// recalls again.
			intent.removeExtra(ARG_RECALLS_PN_VIN);
		}
		// Shows the first-run roadside assist overlay, then prepares the drawer refresh and the
		// drawer row clicks.
		showRoadAssistDialog();
		setNavigationDrawerView();
		setNavigationDrawerClickListener();
	}

	/**
	 * Does nothing once the flag is set. Without a current user and vehicle, the flag stays false,
	 * so a later call, for example from a permission grant, can still start the download.
	 */
	private void startDownloadingForOffline() {
		if (downloadedForOffline) {
			return;
		}

		if (pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().getCurrentVehicle() != null) {
			downloadedForOffline = true;
			// Downloads data for every vehicle in the user's garage, not only the current one,
			// passing them as an array.
			VehicleManagerInterface[] vmis = pelvizoApp.getCurrentUser().getGarage().values().toArray(new VehicleManagerInterface[0]);
			DownloadDataForOfflineUtil.getInstance().downloadDataForVehicles(this, getLoggingTag(), vmis);
		}
	}

	/**
	 * Set up the Nav Drawer
	 */
	private void setNavigationDrawerView() {
		// Only onDrawerOpened does work. The rows are refreshed each time the drawer opens, so
		// they reflect the user, vehicle and dealer at that moment.
		mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerClosed(View view) {
			}

			@Override
			public void onDrawerStateChanged(int i) {
			}

			@Override
			public void onDrawerSlide(View view, float v) {
			}

			@Override
			public void onDrawerOpened(View arg0) {
				AnalyticsUtil.adobeTrackAction("menuOpen", "menuOpen", "default", null);

				// Picks the banner drawable for the app flavor brand code; a code outside 0 to 6
				// leaves the banner as it was.
				if (pelvizoApp.getAppFlavorBrand() == 2) {
					mImgBanner.setImageDrawable(ContextCompat.getDrawable(mImgBanner.getContext(), R.drawable.banner_drawer_alfa));
				} else if (pelvizoApp.getAppFlavorBrand() == 1) {
					mImgBanner.setImageDrawable(ContextCompat.getDrawable(mImgBanner.getContext(), R.drawable.banner_drawer_chrysler));
				} else if (pelvizoApp.getAppFlavorBrand() == 6) {
					mImgBanner.setImageDrawable(ContextCompat.getDrawable(mImgBanner.getContext(), R.drawable.banner_drawer_dodge));
				} else if (pelvizoApp.getAppFlavorBrand() == 3) {
					mImgBanner.setImageDrawable(ContextCompat.getDrawable(mImgBanner.getContext(), R.drawable.banner_drawer_fiat));
				} else if (pelvizoApp.getAppFlavorBrand() == 4) {
					mImgBanner.setImageDrawable(ContextCompat.getDrawable(mImgBanner.getContext(), R.drawable.banner_drawer_jeep));
				} else if (pelvizoApp.getAppFlavorBrand() == 0) {
					mImgBanner.setImageDrawable(ContextCompat.getDrawable(mImgBanner.getContext(), R.drawable.banner_drawer_pelvizo));
				} else if (pelvizoApp.getAppFlavorBrand() == 5) {
					mImgBanner.setImageDrawable(ContextCompat.getDrawable(mImgBanner.getContext(), R.drawable.banner_drawer_ram));
				}

				//Should update info in drawer right here when the drawer is opened
				//Garage Subheading will update on main activity when drawer opened
				mVwYourGarage.setSubHeading(pelvizoApp.getCurrentUser().getCurrentVehicle().getYMMDisplayName());

				//Dealer Subheading
				if (pelvizoApp.getCurrentUser().getPreferredDealer() != null) {
					mVwYourDealer.setHeading(getString(R.string.MoreMenu_Item_Dealer_Title));
					mVwYourDealer.setSubHeading(pelvizoApp.getCurrentUser().getPreferredDealer().getName());
				} else {
					mVwYourDealer.setHeading(getString(R.string.MoreMenu_Item_Dealer_Find_Title));
					mVwYourDealer.setSubHeading(null);
				}

				//Hide YourAccount for guest users
				if(pelvizoApp.getCurrentUser().isGuestUser()){
					mVwYourAccount.setVisibility(View.GONE);
				}

				//Show company car menu item when dealing with a company car.
				if(pelvizoApp.getCurrentUser().getCurrentVehicle().isCompanyCar()){
					mVwCompanyCar.setVisibility(View.VISIBLE);
				}

				// Reads the email stored for fingerprint login; it is null when none is stored.
				String emailFromSecureStorage = new SecureStore(MainActivity.this, "current_fingerprint_email_key").secureRetrieveKey("iv_email_key");

				//If the user skip the login or has social Login or the phone doesn't have a finger scanner then do not Display Fingerprint Authentication toggle
				if (!pelvizoApp.getCurrentUser().isGuestUser() && !pelvizoApp.getCurrentUser().hasSocialState() && FingerprintManagerCompat.from(MainActivity.this).isHardwareDetected() &&
						(emailFromSecureStorage == null || emailFromSecureStorage.equals(pelvizoApp.getCurrentUser().getUserEmail())))
				{
					mVwFingerPrintAuthentication.setOnClickListener(MainActivity.this);
					mVwFingerPrintAuthentication.setVisibility(View.VISIBLE);
				}

				// Disable the uConnect view if ALFA brand is selected
				if(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() == 2){
					mVwUConnect.setVisibility(View.GONE);

				}else{
					mVwUConnect.setVisibility(View.VISIBLE);
				}

				//Change Sign Out to Sign In for guests
				if (pelvizoApp.getCurrentUser().isGuestUser()) {
					mVwSignOut.setHeading(getString(R.string.MoreMenu_Item_LogInOut_Title_Guest));
					mVwSignOut.showImage(ContextCompat.getDrawable(mVwSignOut.getContext(), R.drawable.ic_signin));
				} else {
					mVwSignOut.setHeading(getString(R.string.MoreMenu_Item_LogInOut_Title));
					mVwSignOut.showImage(ContextCompat.getDrawable(mVwSignOut.getContext(), R.drawable.ic_signout));
				}

				mVwSignOut.hideDivider(true);

				// Switch Enviroment should be disabled
				mVwSwitchEnvironment.setVisibility(View.GONE);

			}
		});
	}

	/**
	 * Set click listener on NavDrawer Items.
	 * Each item is handled in its respective fragment.
	 */
	private void setNavigationDrawerClickListener() {
		// Every row routes to onClick in this class; the fingerprint row gets its listener only
		// when onDrawerOpened shows it.
		mVwYourGarage.setOnClickListener(this);
		mVwYourDealer.setOnClickListener(this);
		mVwYourAccount.setOnClickListener(this);
		mVwCompanyCar.setOnClickListener(this);
		mVwFAQ.setOnClickListener(this);
		mVwCustomerCare.setOnClickListener(this);
		mVwDocumentAnAccident.setOnClickListener(this);
		mVwUConnect.setOnClickListener(this);
		mVwLegalInfo.setOnClickListener(this);
		mVwPrivacy.setOnClickListener(this);
		mVwAppVersion.setOnClickListener(this);
		mVwSignOut.setOnClickListener(this);
		mVwSwitchEnvironment.setOnClickListener(this);
	}

	/**
	 * Hides keyboard when user touch outside the edit text.
	 * Ex : In Sign In form
	 *
	 * @param event : user touch event
	 * @return : result of the default dispatch
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Acts only on ACTION_DOWN. When the focused view is an EditText and the raw touch point
		// lies outside its on-screen rectangle, the soft keyboard is hidden.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View view = getCurrentFocus();
			if (view instanceof EditText) {
				Rect outRect = new Rect();
				view.getGlobalVisibleRect(outRect);
				if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		}

		// The event is still dispatched, so the tap that closed the keyboard also reaches the view
		// under it.
		return super.dispatchTouchEvent(event);
	}

	/**
	 * A recall VIN takes precedence over a deep link. Otherwise, a deep link with a non-empty tag
	 * and a tab other than -1 switches to that tab and opens the tagged page, with its bundle if
	 * one was given.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent == null) {
			return;
		}

		if (intent.hasExtra(ARG_RECALLS_PN_VIN)) {
			String vin = intent.getStringExtra(MainActivity.ARG_RECALLS_PN_VIN).toUpperCase();

			NavigationUtil.goToRecallsFromPushNotification(this, false, vin);

			intent.removeExtra(ARG_RECALLS_PN_VIN);
		} else {
			int deepLinkTabInt = intent.getIntExtra(KEY_DEEP_LINK_TAB, -1);
			String deepLinkFragmentTag = intent.getStringExtra(KEY_DEEP_LINK_FRAGMENT_TAG);
			Bundle deepLinkBundle = intent.getBundleExtra(KEY_DEEP_LINK_FRAGMENT_BUNDLE);

			if (!TextUtils.isEmpty(deepLinkFragmentTag) && deepLinkTabInt != -1) {
				// The raw tab int is mapped the same way as the saved tab in onCreate.
				int deepLinkTab = NavigationBar.getDefTabForInt(deepLinkTabInt);
				switchToTab(deepLinkTab);

				if (deepLinkBundle != null) {
					tabs.get(deepLinkTab).goToPage(deepLinkFragmentTag, deepLinkBundle);
				} else {
					tabs.get(deepLinkTab).goToPage(deepLinkFragmentTag);
				}
			}
		}
	}

	/**
	 * Saves the current tab, a timestamp and the download flag. It then saves the fragment tags of
	 * each tab with a non-empty stack under that manager's own key, which setupTabs reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(KEY_CURRENT_TAB, navbar.getCurrentDefTab());
		outState.putLong(KEY_BACKGROUND_ENTERED, new Date().getTime());
		outState.putBoolean(KEY_DOWNLOADED_OFFLINE, downloadedForOffline);

		for (int tabInt : NavigationBar.getDefTabs(pelvizoApp.getAppFlavorBrand())) {

			TabManager tabManager = tabs.get(tabInt);

			if (tabManager != null) {

				if (!tabManager.getFragmentDeque().isEmpty()) {
					outState.putStringArrayList(tabManager.getFragmentDequeKey(), tabManager.getFragmentDequeTags());
				}

			}

		}

	}

	/**
	 * Back is ignored while the full-page progress is shown. Otherwise the current tab manager
	 * handles it first, and only a false return from goBackHardware falls through to the default
	 * behavior.
	 */
	@Override
	public void onBackPressed() {
		if (fullPageProgressVisible()) {
			return;
		}

		if (tabs != null) {
			if (!tabs.get(navbar.getCurrentDefTab()).goBackHardware(false)) {
				super.onBackPressed();
			}
		}
	}

	/**
	 * The case is stored before the request, because onRequestPermissionsResult reads it to decide
	 * where to go.
	 */
	public void askForLocationPermission(int caseType) {
		mTypeOfLocationPermissionAsked = caseType;
		PermissionsManager.getPermission(this, REQUEST_PERMISSION_DEALER_LOCATION, R.string.FindADealer_Header_Title, R.string.App_Permission_Location_Body, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty grantResults, as when the request is cancelled, starts nothing; only the first
		// entry is checked.
		if (requestCode == READ_WRITE_PERMISSION && grantResults.length > 0) {
			if (grantResults[0] != PackageManager.PERMISSION_DENIED) {
				startDownloadingForOffline();
			}
		} else if (requestCode == 3 && grantResults.length > 0) {
			if (grantResults[0] != PackageManager.PERMISSION_DENIED) {
				startDownloadingForOffline();
			}
		} else if (requestCode == InfoOverlayDialog.REQUEST_PERMISSION_COLLISION_SHOP_LOCATION) {
			Intent result = new Intent();
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				result.putExtra("location_search_arg_location_permissions_granted", true);
			} else {
				result.putExtra("location_search_arg_location_permissions_granted", false);
			}
			setResult(RESULT_OK, result);
		} else if (requestCode == REQUEST_PERMISSION_DEALER_LOCATION) {
			// The dealer intent is built whether or not the permission was granted. The grant is
			// passed on as an extra, so the dealer screen opens either way.
			Intent dealerIntent = new Intent(this, YourDealerActivity.class);
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				dealerIntent.putExtra("location_permission_granted", true);
				mLocationPermissionGranted = true;
			} else {
				dealerIntent.putExtra("location_permission_granted", false);
				mLocationPermissionGranted = false;
			}
			if (mTypeOfLocationPermissionAsked == 0) {
				dealerIntent.putExtra("start_dealer_searching", false);
				dealerIntent.putExtra("fragment_type", 2);
				startActivity(dealerIntent);
				overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
			} else if (mTypeOfLocationPermissionAsked == 1) {
				dealerIntent.putExtra("start_dealer_searching", true);
				dealerIntent.putExtra("enable_pudo_filter", true);
				dealerIntent.putExtra("fragment_type", 2);
				startActivity(dealerIntent);
				this.overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
			} else if (mTypeOfLocationPermissionAsked == 2) {
				// The grant is passed only to an offers tab whose tab value equals 3. The switch
				// to tab 3 happens whether or not the permission was granted.
				if (offerTab.getTab().equals(3)) {
					offerTab.setLocationPermissionGranted(mLocationPermissionGranted);
				}
				switchToTab(3);
			}

		}
		//Give Tab Manager a chance to do stuff here too if needed
		tabs.get(navbar.getCurrentDefTab()).onRequestPermissionResult(requestCode, permissions, grantResults);
	}

	/**
	 * Replaces `tabs` with a new map and creates a manager for each of the brand's tabs,
	 * rebuilding each stack from saved tags when they exist. Only the current tab gets a fragment
	 * transaction.
	 */
	private void setupTabs(int currentTab, Bundle savedInstanceState) {
		tabs = new ArrayMap<>();

		//Setup all tabs
		for (int tabInt : NavigationBar.getDefTabs(pelvizoApp.getAppFlavorBrand())) {
			TabManager manager = createTabManager(tabInt);

			if (savedInstanceState != null && savedInstanceState.containsKey(manager.getFragmentDequeKey())) {
				manager.rebuildFragmentDeque(savedInstanceState.getStringArrayList(manager.getFragmentDequeKey()));
			}

			if (tabInt == currentTab) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();

				// An empty stack gets a new home fragment, added under its home tag and pushed to
				// the front of the stack. Otherwise the stack's top fragment is re-attached.
				if (manager.getFragmentDeque().isEmpty()) {
					PelvizoFragment fragment = manager.createHomeFragment();
					transaction.add(getFragmentContainer(), fragment, manager.getHomeFragmentTag());
					transaction.setCustomAnimations(0, 0);
					fragment.setIsCurrentFragment(true);
					manager.getFragmentDeque().addFirst(fragment);
				} else {
					transaction.attach(manager.getFragmentDeque().peekFirst());
				}
				transaction.commit();
				// Runs the commit at once, so the fragment is in place before setupNavbar and
				// switchToTab run.
				fragmentManager.executePendingTransactions();
			}
		}
	}

	private void setupNavbar() {
		// tabInt is final so that each click listener captures its own tab value.
		for (final int tabInt : NavigationBar.getDefTabs(pelvizoApp.getAppFlavorBrand())) {
			((NavigationBarTab) navbar.getTabs().get(tabInt)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The offers tab asks for location permission first and is switched to afterwards
					if (tabInt == 3) {
						// Tab 3 is not switched to directly. Its switch happens in
						// onRequestPermissionsResult after the location prompt, as case 2.
						askForLocationPermission(2);
					} else {
						switchToTab(tabInt);
					}
				}
			});
		}
	}

	/**
	 * Does nothing while the activity is stopped or finishing, since committing a
	 * FragmentTransaction after state is saved throws.
	 */
	private void switchToTab(int tabInt) {
		if (isStopped() || isFinishing()) {
			return;
		}

		if (tabs == null) {
			return;
		}

		TabManager manager = tabs.get(tabInt);

		// Tapping the tab already selected sends that tab back to its home fragment, with no
		// analytics and no transaction.
		if (tabInt == navbar.getCurrentDefTab()) {
			manager.goBackToHomeDoubleTap(false);
			return;
		} else {
			triggerSectionNavigationAnalytics(tabInt);
		}

		FragmentTransaction transaction = fragmentManager.beginTransaction();

		boolean addNewTransaction = false;
		PelvizoFragment fragment = null;
		String tagToAdd = null;

		// A tab never shown before gets a new home fragment that must be added; otherwise the
		// fragment at the top of its stack is re-attached.
		if (manager.getFragmentDeque().isEmpty()) {
			fragment = manager.createHomeFragment();
			tagToAdd = manager.getHomeFragmentTag();
			addNewTransaction = true;
		} else {
			fragment = manager.getFragmentDeque().peekFirst();
		}

		//Detach the current tab's fragment and show the target tab's fragment
		TabManager currentManager = tabs.get(navbar.getCurrentDefTab());
		// The current tab's top fragment is detached before the target is added or attached, with
		// animations turned off.
		if (!currentManager.getFragmentDeque().isEmpty()) {
			transaction.detach(currentManager.getCurrentFragment());
			if (addNewTransaction) {
				transaction.add(getFragmentContainer(), fragment, tagToAdd);
				transaction.setCustomAnimations(0, 0);
			} else {
				transaction.attach(fragment);
				transaction.setCustomAnimations(0, 0);
			}
		}
		transaction.commit(); //Schedules a commit of this transaction. The commit does not happen immediately; it will be scheduled as work on the main thread to be done the next time that thread is ready.
		fragmentManager.executePendingTransactions();//Process the pending transactions on the main thread

		// The new home fragment is pushed onto the target stack only after the commit has run.
		if (addNewTransaction) {
			fragment.setIsCurrentFragment(true);
			manager.getFragmentDeque().addFirst(fragment);
		}

		// The selection highlight moves only after the fragments have been swapped.
		navbar.animateToSelected(tabInt);
	}


	/**
	 * Maps tab ints to managers. Tab 1 and any unknown value give DashboardTab, so an unexpected
	 * int still yields a manager. The manager is stored in `tabs` before it is returned.
	 */
	private TabManager createTabManager(int tabInt) {
		TabManager result;
		switch (tabInt) {
			case 2:
				result = new MaintenanceTab(this);
				break;
			case 3:
				result = new OffersTab(this);
				offerTab = (OffersTab) result;
				break;
			case 4:
				result = new ShopTab(this);
				break;
			case 5:
				result = new KnowledgeTab(this);
				break;
			case 6:
				result = new MoreTabNew(this);
				break;
			case 1:
			default:
				result = new DashboardTab(this);
				break;
		}

		tabs.put(tabInt, result);
		return result;
	}

	@Override
	public int getFragmentContainer() {
		return R.id.activity_toolbar_fragment_fragment_container;
	}

	/**
	 * Delegates back navigation to the manager of the selected tab.
	 */
	@Override
	public void goBack() {
		tabs.get(navbar.getCurrentDefTab()).goBack(false);
	}

	/**
	 * Maps the target tab to a section name, with 1 and unknown values giving sectionDashboard.
	 * Every branch assigns a non-empty name, so the action is sent for any tab.
	 */
	private void triggerSectionNavigationAnalytics(int nextTab) {
		String campaignName = "";
		switch (nextTab) {
			case 2:
				campaignName = "sectionMaintenance";
				break;
			case 3:
				campaignName = "sectionOffers";
				break;
			case 4:
				campaignName = "sectionShop";
				break;
			case 5:
				campaignName = "sectionKnowledgeCenter";
				break;
			case 6:
				campaignName = "sectionOptions";
				break;
			case 1:
			default:
				campaignName = "sectionDashboard";
				break;
		}

		if (!TextUtils.isEmpty(campaignName)) {
			AnalyticsUtil.adobeTrackAction("section", "section", campaignName, null);
		}
	}

	private void showRoadAssistDialog() {
		// The preference defaults to true, so on a first run the overlay is shown and the flag is
		// then stored as false with apply, which writes asynchronously.
		SharedPreferences sharedPreferences = getSharedPreferences("app_state_shared_preferences", Context.MODE_PRIVATE);
		boolean roadSideAssistShownFirstTime = sharedPreferences.getBoolean("show_roadside_assist_intro_prompt_key", true);
		//Show dialog only first time
		if (roadSideAssistShownFirstTime) {
			InfoOverlayDialog infoOverlayDialog = InfoOverlayDialog.newInstance(R.layout.fragment_assistance_takeover_notification, Color.BLACK);
			infoOverlayDialog.show(fragmentManager, "overlay_info_dialog");
			sharedPreferences.edit().putBoolean("show_roadside_assist_intro_prompt_key", false).apply();
		}
	}

	/**
	 * Looks for the visible home fragment, checking the dashboard, maintenance, offers, shop and
	 * knowledge tags in that order. The first visible one is cast to NavigationDrawerListener, so
	 * those fragments must implement it.
	 */
	@Override
	public void onClick(View view) {
		NavigationDrawerListener drawerListener = null;

		PelvizoFragment fragmentHome = (PelvizoFragment) getSupportFragmentManager().findFragmentByTag("tag_fragment_dashboard_home");
		if (fragmentHome != null && fragmentHome.isVisible()) {
			drawerListener = (NavigationDrawerListener) fragmentHome;
		} else {
			PelvizoFragment fragmentHomeMaintenance = (PelvizoFragment) getSupportFragmentManager().findFragmentByTag("tag_fragment_maintenance_home");
			if (fragmentHomeMaintenance != null && fragmentHomeMaintenance.isVisible()) {
				drawerListener = (NavigationDrawerListener) fragmentHomeMaintenance;
			} else {
				PelvizoFragment fragmentHomeOffer = (PelvizoFragment) getSupportFragmentManager().findFragmentByTag("tag_fragment_offers_home");
				if (fragmentHomeOffer != null && fragmentHomeOffer.isVisible()) {
					drawerListener = (NavigationDrawerListener) fragmentHomeOffer;
				} else {
					PelvizoFragment fragmentHomeShop = (PelvizoFragment) getSupportFragmentManager().findFragmentByTag("tag_fragment_shop_home");
					if (fragmentHomeShop != null && fragmentHomeShop.isVisible()) {
						drawerListener = (NavigationDrawerListener) fragmentHomeShop;
					} else {
						PelvizoFragment fragmentHomeKnowledge = (PelvizoFragment) getSupportFragmentManager().findFragmentByTag("tag_fragment_knowledge_home");
						if (fragmentHomeKnowledge != null && fragmentHomeKnowledge.isVisible()) {
							drawerListener = (NavigationDrawerListener) fragmentHomeKnowledge;
						} else {
							drawerListener = (NavigationDrawerListener) fragmentHomeKnowledge;
						}
					}
				}
			}
		}

		// Collects the menuSelection property for this click and is sent in one analytics call at
		// the end.
		PropsAndEvars mPropsAndEvars = new PropsAndEvars();
		int id = view.getId();

		// Each row below follows the same pattern: record its title, close the drawer if it is
		// open, then pass the row index to the visible home fragment. The garage row is index 0.
		if (drawerListener != null && id == R.id.vw_nav_drawer_your_garage) {
			mPropsAndEvars.addBothEvarAndProp("menuSelection", getString(R.string.MoreMenu_Item_Garage_Title));
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(mNavigationView);
			}
			drawerListener.getClickedNavigationDrawerItem(0);
		}

		if (drawerListener != null && id == R.id.vw_nav_drawer_your_dealer) {
			mPropsAndEvars.addBothEvarAndProp("menuSelection", getString(R.string.MoreMenu_Item_Dealer_Find_Title));
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(mNavigationView);
			}
			drawerListener.getClickedNavigationDrawerItem(1);
		}

		if (drawerListener != null && id == R.id.vw_nav_drawer_your_account) {
			mPropsAndEvars.addBothEvarAndProp("menuSelection", getString(R.string.MoreMenu_Item_Account_Title));
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(mNavigationView);
			}
			drawerListener.getClickedNavigationDrawerItem(2);
		}

		if (drawerListener != null && id == R.id.vw_nav_drawer_company_car_resources) {
			mPropsAndEvars.addBothEvarAndProp("menuSelection", getString(R.string.MoreMenu_Item_CompanyCar_Title));
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(mNavigationView);
			}
			drawerListener.getClickedNavigationDrawerItem(3);
		}

		// The fingerprint row, index 4, can only be clicked after onDrawerOpened has made it
		// visible and given it a listener.
		if (drawerListener != null && id == R.id.vw_nav_drawer_fingerprint_authentication) {
			mPropsAndEvars.addBothEvarAndProp("menuSelection", getString(R.string.MoreMenu_Item_FingerprintAuthentication_Title));
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(mNavigationView);
			}
			drawerListener.getClickedNavigationDrawerItem(4);

		}

		if (drawerListener != null && id == R.id.vw_nav_drawer_faq) {
			mPropsAndEvars.addBothEvarAndProp("menuSelection", getString(R.string.MoreMenu_Item_FAQ_Title));
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(mNavigationView);
			}
			drawerListener.getClickedNavigationDrawerItem(5);
		}

		if (drawerListener != null && id == R.id.vw_nav_drawer_customer_care) {
			mPropsAndEvars.addBothEvarAndProp("menuSelection", getString(R.string.MoreMenu_Item_ContactCustomerCare_Title));
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(mNavigationView);
			}
			drawerListener.getClickedNavigationDrawerItem(6);
		}

		if (drawerListener != null && id == R.id.vw_nav_drawer_document_an_accident) {
			mPropsAndEvars.addBothEvarAndProp("menuSelection", getString(R.string.MoreMenu_Item_AccidentAssistant_Title));
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(mNavigationView);
			}
			drawerListener.getClickedNavigationDrawerItem(7);
		}

		if (drawerListener != null && id == R.id.vw_nav_drawer_uconnect) {
			mPropsAndEvars.addBothEvarAndProp("menuSelection", getString(R.string.Uconnect_Access_Header));
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(mNavigationView);
			}
			drawerListener.getClickedNavigationDrawerItem(8);
		}

		if (drawerListener != null && id == R.id.vw_nav_drawer_legal_info) {
			mPropsAndEvars.addBothEvarAndProp("menuSelection", getString(R.string.MoreMenu_Item_Legal_Title));
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(mNavigationView);
			}
			drawerListener.getClickedNavigationDrawerItem(9);
		}

		if (drawerListener != null && id == R.id.vw_nav_drawer_privacy) {
			mPropsAndEvars.addBothEvarAndProp("menuSelection", getString(R.string.LegalInfo_Item_Privacy_Title));
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(mNavigationView);
			}
			drawerListener.getClickedNavigationDrawerItem(10);
		}

		if (drawerListener != null && id == R.id.vw_nav_drawer_app_version) {
			mPropsAndEvars.addBothEvarAndProp("menuSelection", getString(R.string.app_version));
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(mNavigationView);
			}
			drawerListener.getClickedNavigationDrawerItem(11);
		}

		// The recorded label follows the same guest test as the row heading, so the analytics
		// value matches what the row showed.
		if (drawerListener != null && id == R.id.vw_nav_drawer_sign_out) {
			if (!pelvizoApp.getCurrentUser().isGuestUser()) {
				mPropsAndEvars.addBothEvarAndProp("menuSelection", getString(R.string.MoreMenu_Item_LogInOut_Title));
			} else {
				mPropsAndEvars.addBothEvarAndProp("menuSelection", getString(R.string.MoreMenu_Item_LogInOut_Title_Guest));
			}
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(mNavigationView);
			}
			drawerListener.getClickedNavigationDrawerItem(12);
		}

		// The switch-environment row, index 13, records no menuSelection value.
		if (drawerListener != null && id == R.id.vw_nav_drawer_switch_environment) {
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(mNavigationView);
			}
			drawerListener.getClickedNavigationDrawerItem(13);
		}

		// Sent on every click, including when no listener was found or no row matched, in which
		// case the props hold no selection.
		AnalyticsUtil.adobeTrackActionWithGlobals("menuSelection", mPropsAndEvars);
	}
}
