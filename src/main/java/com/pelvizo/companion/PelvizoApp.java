/*
 * Holds process-wide state for the app. It keeps the app config and the signed-in user, which are
 * read lazily from a private SharedPreferences file through a Gson set up with Date adapters and
 * @Expose filtering. It also holds six lazily created RxJava BehaviorSubject event buses, cached
 * typefaces and in-memory guest data. The current user calls back into the listener methods when
 * credentials, user data, vehicles or the current vehicle change, and each callback re-saves the
 * user as JSON, refreshes analytics and recall data, then emits an AppStateChangeEvent on the
 * matching bus if it exists. onCreate must run first, because it sets the static instance, the
 * preferences and the Gson that the other methods use.
 */
package com.pelvizo.companion;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.brand.recall.Recall;
import com.obdaren.fcaclient.data.brand.recall.RecallStatusDataNew;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.data.vadb.WarrantyResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.data.AppConfig;
import com.pelvizo.companion.data.AppStateChangeEvent;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.networking.pushnotifications.PushNotificationUtils;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.SharedPreferenceManager;
import com.pelvizo.companion.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import rx.Observer;
import rx.Subscription;
import rx.subjects.BehaviorSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Registered as the data change listener of the current user in getCurrentUser and setCurrentUser,
 * so it receives that user's change callbacks.
 */
public class PelvizoApp extends Application implements UserManagerInterface.DataChangeListener {

	/**
	 * Each bus stays null until its first subscribe call, and events fired while it is null are
	 * dropped. As BehaviorSubjects, they replay the last emitted event to each new subscriber.
	 * Sign-out nulls them all, so older subscriptions stay on subjects that no longer receive
	 * events.
	 */
	private static Subject<Object, Object> brandEventBus, userEventBus, currentVehicleEventBus, garageEventBus,
			credentialsExpiredEventBus, currentVehicleLostEventBus;
	/**
	 * Cached for the process once getAppConfig has built it from preferences or from resource
	 * defaults.
	 */
	private static AppConfig appConfig;
	Gson gson;
	SharedPreferences appPrefs;
	/**
	 * One editor is shared by every write in this class, and each write ends with apply(), which
	 * persists asynchronously.
	 */
	SharedPreferences.Editor appPrefsEditor;
	private static PelvizoUserManager currentUser;
	private static PelvizoUserManager guestUser; //persistent guest/demo mode user
	private static Typeface titlingGothicLightNarrow;
	private static Typeface titlingGothicMediumNarrow;
	private static Typeface titlingGothicStandardComp;
	/**
	 * VIN of the last recall lookup that was sent, used to skip repeat requests. A failed lookup
	 * resets it to null so the next save tries again.
	 */
	private static String lastVIN;

	/**
	 * Guest vehicle and guest dealer are kept in memory only and are never written to preferences
	 * here.
	 */
	private OSSVehicle mOssVehicle; // Guest mode vehicle


	private PelvizoDealer mPelvizoDealer; // Guest mode dealer

	/**
	 * Both public maps are replaced whole by the onGet callbacks near the end and stay null until
	 * those callbacks run.
	 */
	public ArrayMap<String, Integer> mVinVehiclesMileage;
	public ArrayMap<String, WarrantyResponse> mWarrantyInfo;

    public boolean accidentAssistIntroShown = false;
	private boolean socialSignonEnabled = false;


	/**
	 * The method is synchronized, so concurrent first callers cannot create two buses.
	 * SerializedSubject serializes onNext calls made from several threads.
	 */
	public synchronized Subscription subscribeToBrandChangeEvents(Observer<Object> subscriber) {
		if (brandEventBus == null) {
			Subject<Object, Object> bus = BehaviorSubject.create();
			brandEventBus = new SerializedSubject<>(bus);
		}
		return brandEventBus.subscribe(subscriber);
	}

	public synchronized Subscription subscribeToUserDataChangeEvents(Observer<Object> subscriber) {
		if (userEventBus == null) {
			userEventBus = new SerializedSubject<>(BehaviorSubject.create());
		}
		return userEventBus.subscribe(subscriber);
	}

	public synchronized Subscription subscribeToCurrentVehicleChangeEvents(Observer<Object> subscriber) {
		if (currentVehicleEventBus == null){
			currentVehicleEventBus = new SerializedSubject<>(BehaviorSubject.create());
		}
		return currentVehicleEventBus.subscribe(subscriber);
	}

	public synchronized Subscription subscribeToGarageChangeEvents(Observer<Object> subscriber) {
		if (garageEventBus == null){
			garageEventBus = new SerializedSubject<>(BehaviorSubject.create());
		}
		return garageEventBus.subscribe(subscriber);
	}

	/**
	 * Fed by onUserCredentialsExpired.
	 */
	public synchronized Subscription subscribeToCredentialExpiryEvents(Observer<Object> subscriber){
		if (credentialsExpiredEventBus == null){
			credentialsExpiredEventBus = new SerializedSubject<>(BehaviorSubject.create());
		}
		return credentialsExpiredEventBus.subscribe(subscriber);
	}

	/**
	 * Fed by onCurrentVehicleLost. After resetCurrentVehicleLossBus, the next subscriber gets a
	 * new subject, so the previous loss event is not replayed.
	 */
	public synchronized Subscription subscribeToCurrentVehicleLossEvents(Observer<Object> subscriber){
		if (currentVehicleLostEventBus == null){
			currentVehicleLostEventBus = new SerializedSubject<>(BehaviorSubject.create());
		}
		return currentVehicleLostEventBus.subscribe(subscriber);
	}

	/**
	 * Each font is loaded from assets on the first call and then cached statically. getInstance
	 * must already be set, so these calls only work after onCreate.
	 */
	public static synchronized Typeface getTitlingGothicLightNarrow(){
		if (titlingGothicLightNarrow == null) {
			titlingGothicLightNarrow = Typeface.createFromAsset(getInstance().getAssets(), "fonts/TitlingGothicFB-LightNarrow.ttf");
		}
		return titlingGothicLightNarrow;
	}

	public static synchronized Typeface getTitlingGothicMediumNarrow(){
		if (titlingGothicMediumNarrow == null) {
			titlingGothicMediumNarrow = Typeface.createFromAsset(getInstance().getAssets(), "fonts/TitlingGothicFB-MediumNarrow.ttf");
		}
		return titlingGothicMediumNarrow;
	}

	public static synchronized Typeface getTitlingGothicStandardComp(){
		if (titlingGothicStandardComp == null) {
			titlingGothicStandardComp = Typeface.createFromAsset(getInstance().getAssets(), "fonts/TitlingGothicFB-StandardComp.ttf");
		}
		return titlingGothicStandardComp;
	}

	static PelvizoApp instance;

	boolean offline;

	@Override
	public void onCreate() {
		super.onCreate();
        // Offline starts false on each process start and changes only through setOfflineState.
        offline = false;
        instance = this;
		// This file holds the keys "config_key", "user_key" and "demo_user_key".
		appPrefs = getSharedPreferences("app_state_shared_preferences", Context.MODE_PRIVATE);
		appPrefsEditor = appPrefs.edit();
		GsonBuilder newGsonBuild = new GsonBuilder();
		newGsonBuild.registerTypeAdapter(Date.class, new Util.PelvizoDateDeserializer());
		newGsonBuild.registerTypeAdapter(Date.class, new Util.PelvizoDateSerializer());
		// Only fields marked with @Expose are written or read, so a new field on AppConfig or
		// PelvizoUserManager is lost on save and restore unless it carries the annotation.
		newGsonBuild.excludeFieldsWithoutExposeAnnotation();
		gson = newGsonBuild.create();
		// Reads AppConfig out of Shared Preferences
		getAppConfig();

		PushNotificationUtils.setUpPushNotification(this);
	}

	public boolean isOffline() {
		return offline;
	}

    public void setOfflineState(boolean isOffline) {
        this.offline = isOffline;
    }

	/**
	 * Returns null until onCreate has run.
	 */
	public static PelvizoApp getInstance() {
		return instance;
	}


    /**
     * Parses "config_key" once. If the key is missing or empty, or parsing fails, a default is
     * built instead: the brand comes from the BRAND integer resource, and the environment is 1 for
     * "prod" and 2 for "uat" or any other string. The default is cached in the static field but is
     * not written to preferences here.
     */
    private synchronized AppConfig getAppConfig(){
		if (appConfig == null){
			String configJsonString = appPrefs.getString("config_key", null);
			if (!TextUtils.isEmpty(configJsonString)){
				try {
					appConfig = gson.fromJson(configJsonString, AppConfig.class);
				} catch (JsonParseException ex){
					// Parse errors are swallowed, which leaves appConfig null so the default below
					// is used.
					log("caught_exception", "PelvizoApp");
				}
			}
			if (appConfig == null){
				appConfig = new AppConfig();
				// Default brand from resources
                appConfig.setAppFlavorBrand(FCABrandTools.getDefBrandFromInt(getResources().getInteger(com.fiat.companion.R.integer.BRAND)));
				// Default environment from resources
                switch (getString(com.fiat.companion.R.string.app_environment)) {
	                case "prod":
		                appConfig.setAppEnvironment(1);
		                break;
	                case "uat":
		                appConfig.setAppEnvironment(2);
		                break;
	                default:
		                appConfig.setAppEnvironment(2);
		                break;
                }

			}
		}
		return appConfig;
	}

    public synchronized int getEnvironment(){
	    return getAppConfig().getAppEnvironment();
    }

	/**
	 * Maps environments 1, 2 and 3 to themselves and any other value to 1.
	 */
	public int getFCAEnvironment(){
		switch (getEnvironment()){
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			default:
				return 1;
		}
	}

	/**
	 * Environment 3 maps to 4 here, so for example 3 gives 4 and an unknown 7 gives 1.
	 */
	public int getTweddleEnvironment(){
		switch (getEnvironment()){
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 4;
			default:
				return 1;
		}
	}

	/**
	 * Uses the same mapping as getTweddleEnvironment, with 3 giving 4.
	 */
	public int getNextGenEnvironment(){
		switch (getEnvironment()){
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 4;
			default:
				return 1;
		}
	}


	/**
	 * The body is empty, so calling this changes nothing.
	 */
	public synchronized void setEnvironment(int appEnvironment){
        // the environment cannot be changed at runtime
	}

	public int getAppFlavorBrand() {
		return getAppConfig().getAppFlavorBrand();
	}


	/**
	 * Loads from "user_key" only while no user is cached. A missing value, an empty one (as
	 * written at sign-out) or an unparsable one leaves the result null, so preferences are read
	 * again on each call until a user exists. For non-guest users, the user is also made the
	 * listener of its VADB OAuth credentials.
	 */
	public synchronized UserManagerInterface getCurrentUser() {
		if (currentUser == null){
			String userJsonString = appPrefs.getString("user_key", null);
			if (!TextUtils.isEmpty(userJsonString)){
				try {
					currentUser = gson.fromJson(userJsonString, PelvizoUserManager.class);
				} catch (JsonParseException ex){
					log("caught_exception", "PelvizoApp");
				}
			}
			if (currentUser != null){
				currentUser.setDataChangeListener(this);
				if (!currentUser.isGuestUser()){
					currentUser.getVADBOauthCredentials().setListener(currentUser);
				}
			}
		}
		return currentUser;
	}

	public synchronized void setCurrentUser(final PelvizoUserManager newUser){
		// A user with the same id is ignored, and the existing instance is kept even if newUser
		// holds different data. When no user is cached, newUser must not be null, because it is
		// dereferenced right after.
		if (getCurrentUser() != null && getCurrentUser().getUserId().equals(newUser.getUserId())){
			return; // trying to set same user impl - nothing changes return and do nothing.
		}
		currentUser = newUser;
		currentUser.setDataChangeListener(this);
		// Persists the new user at once, which also starts a recall lookup for its current
		// vehicle.
		saveChangesToCurrentUser();
	}

	public synchronized void setGuestDealer(PelvizoDealer dealer) {
		mPelvizoDealer = dealer;
	}

	public PelvizoDealer getGuestDealer() {
		return mPelvizoDealer;
	}

	public synchronized void setGuestVehicle(OSSVehicle vehicle) {
		mOssVehicle = vehicle;
	}

	public OSSVehicle getGuestVehicle() {
		return mOssVehicle;
	}

	/**
	 * Does nothing unless a user with VADB credentials is cached. All sign-out work sits in
	 * complete(), while success and failure do nothing.
	 */
	public void revokeRefreshToken() {

		if (currentUser != null && currentUser.getVADBOauthCredentials() != null) {
			FCAVADBClient.revokeRefreshToken(
					getFCAEnvironment(),
					getApplicationContext(),
					"revokeRefreshTokenAPI",
					currentUser.getVADBOauthCredentials(), new FCAAsyncCallback<String, FCAClientException>() {
				@Override
				public void start() {

				}

				@Override
				public void complete() {
					// Returns early if an earlier callback has already cleared the user.
					if (currentUser == null) {
						return;
					}
					AnalyticsUtil.updateEncryptedValues(getApplicationContext(), null, null, null, null);
					AnalyticsUtil.setRecallData(false, null);
					SignInUtil.getInstance().signOut();
					currentUser.setDataChangeListener(null);
					currentUser = null;
					// Writes an empty string instead of removing the key, and getCurrentUser
					// treats an empty value as no user.
					appPrefsEditor.putString("user_key", "");
					appPrefsEditor.apply();
					// Nulling the buses means the next subscribers get fresh subjects, so no event
					// from the old user is replayed to them.
					brandEventBus = null;
					userEventBus = null;
					currentVehicleEventBus = null;
					garageEventBus = null;
					credentialsExpiredEventBus = null;
					currentVehicleLostEventBus = null;
					// Delete push notification attributes on server
					String pushNotificationUniqueID = SharedPreferenceManager.getPushNotificationUniqueId(PelvizoApp.getInstance());
					PushNotificationUtils.deleteAttribute(PelvizoApp.getInstance(), BrandUtil.getBrandName(getInstance().getAppFlavorBrand()), pushNotificationUniqueID);
					SharedPreferenceManager.clearSharePreference(PelvizoApp.getInstance());
				}

				@Override
				public void success(String result) {

				}

				@Override
				public void failure(FCAClientException ffe) {

				}
			} );
		}
	}

	/**
	 * Sign-out happens only through the revoke call, so without stored credentials nothing is
	 * cleared.
	 */
	public synchronized void signOutCurrentUser(){
        revokeRefreshToken();
	}

	/*
	*	Listener method - Don't call directly please.
	* */
	@Override
	public void onUserCredentialsChanged() {
		saveChangesToCurrentUser();
	}

	@Override
	public void onUserCredentialsExpired() {
		if (credentialsExpiredEventBus == null){
			return;
		}
		// Emitted only if something has subscribed to credential expiry.
		credentialsExpiredEventBus.onNext(new AppStateChangeEvent(System.currentTimeMillis(), null));
	}

	/*
		Listener method - Don't call directly please.
	* */
	@Override
	public void onUserDataChanged() {
		// The user is saved before subscribers are notified.
		saveChangesToCurrentUser();
		if (userEventBus != null){
			userEventBus.onNext(new AppStateChangeEvent(System.currentTimeMillis(), null));
		}
	}

	//Internal Listener method; this is called from currentUser class
	//This is to detect if vehicle or vehicle data is changed from anywhere in code
	@Override
	public void onVehicleDataChanged(boolean vehicleCountChanged) {
		saveChangesToCurrentUser();
		log("DATACHANGELISTENER sending garage change event");
		if (garageEventBus != null) {
			// The payload carries vehicleCountChanged, so subscribers can tell whether vehicles
			// were added or removed.
			garageEventBus.onNext(new AppStateChangeEvent(System.currentTimeMillis(), vehicleCountChanged));
		}
	}

	//internal Listener method called from current user only whenever current vehicle is switched
	@Override
	public void onCurrentVehicleSwitched(VehicleManagerInterface oldVehicle, VehicleManagerInterface newVehicle) {
		log("DATACHANGELISTENER on current vehicle switch callback");
		saveChangesToCurrentUser();
		// An event is sent when the VIN differs, when any vehicle appears where none was before,
		// or always for a guest user. A non-guest switch to a vehicle with the same VIN sends
		// nothing, and neither does one to null. currentUser must not be null here.
		if ((newVehicle != null && oldVehicle != null && !newVehicle.getVIN().equals(oldVehicle.getVIN())) || currentUser.isGuestUser() || (oldVehicle == null && newVehicle != null)) {
			log("DATACHANGELISTENER sending current vehicle switch event");

			if (currentVehicleEventBus != null) {
				currentVehicleEventBus.onNext(new AppStateChangeEvent(System.currentTimeMillis(), newVehicle));
			}
		}
		// Fires when a vehicle appears or when the brand int changes. For example, a switch from a
		// brand 2 vehicle to a brand 3 one emits 3, and a switch between two vehicles of the same
		// brand emits nothing.
		if (((oldVehicle == null && newVehicle != null) || (oldVehicle != null && newVehicle != null && oldVehicle.getBrand() != newVehicle.getBrand()))
				&& brandEventBus != null){
		    	brandEventBus.onNext(new AppStateChangeEvent(System.currentTimeMillis(), newVehicle.getBrand()));
		}
	}

	//Internal Listener method called from current user only when vehicle is deleted and there aren't anymore.
	@Override
	public void onCurrentVehicleLost() {
		// Clears recall analytics by the null-vehicle path, which leaves lastVIN unchanged. If the
		// same VIN is added back later, no new lookup is sent.
		saveRecallData(null);
		if (currentVehicleLostEventBus == null){
			return;
		}
		currentVehicleLostEventBus.onNext(new AppStateChangeEvent(System.currentTimeMillis(), null));
	}

	/**
	 * Until the next subscribe call, loss events are dropped.
	 */
	public void resetCurrentVehicleLossBus(){
		currentVehicleLostEventBus = null;
	}

	private void saveRecallData(VehicleManagerInterface vehicle) {
		// When there is no vehicle or an invalid VIN, no request is sent and recall analytics is
		// set to false with no campaigns. The same VIN as the last lookup (compared
		// case-insensitively) sends no request and keeps the recall analytics already set.
		if (vehicle == null || !vehicle.isValidVINVehicle()) {
			AnalyticsUtil.setRecallData(false, null);
			return;
		}
		if (vehicle.getVIN().equalsIgnoreCase(lastVIN)) {
			return;
		}

		lastVIN = vehicle.getVIN();
		FCABrandClient.getRecallsForVIN(getApplicationContext(), "PelvizoApp", lastVIN, getInstance().getFCAEnvironment(),
				new FCAAsyncCallback<RecallStatusDataNew, FCAClientException>() {
			@Override
			public void start() {

			}

			@Override
			public void success(RecallStatusDataNew response) {
				// Only incomplete recalls from the first VIN entry in the response are kept.
				List<Recall> recallsToShow = new ArrayList<>();
				List<String> campaignNumbers = new ArrayList<>();
				if (response != null && response.getVinRecall() != null && response.getVinRecall().size() > 0 &&
						response.getVinRecall().get(0).getRecallDetails() != null &&
						response.getVinRecall().get(0).getRecallDetails().getRecall().size() > 0) {
					for (Recall recall : response.getVinRecall().get(0).getRecallDetails().getRecall()) {
						if (!recall.isRecallComplete()) {
							recallsToShow.add(recall);
						}
					}
				}

				// Keep at most 30 open recalls
				if (recallsToShow.size() > 30) {
					// Sorts by Recall's natural order, then drops everything from index 30 on. For
					// example, 42 open recalls are cut down to the first 30.
					Collections.sort(recallsToShow);
					recallsToShow.subList(30, recallsToShow.size()).clear();
				}

				for (Recall recall : recallsToShow) {
					// The agency campaign number is used when present, otherwise the FCA one. For
					// example, agency "X" on one recall and only FCA "Y" on another give "X,Y".
					// Recalls with neither number are left out of the list but still count toward
					// the flag.
					String campaignNumber = "";
					if (!TextUtils.isEmpty(recall.getAgencyCampaignNumber())) {
						campaignNumber = recall.getAgencyCampaignNumber();
					} else {
						campaignNumber = recall.getFcaCampaignNumber();
					}
					if (!TextUtils.isEmpty(campaignNumber)) {
						campaignNumbers.add(campaignNumber);
					}
				}
				// Stays null, not an empty string, when no campaign numbers were found.
				String campaignNumberList = null;
				if (campaignNumbers.size() > 0) {
					campaignNumberList = TextUtils.join(",", campaignNumbers);
				}
				// The flag is true only when at least one open recall remains.
				AnalyticsUtil.setRecallData(recallsToShow.size() > 0, campaignNumberList);
			}

			@Override
			public void failure(FCAClientException exception) {
				// Clearing lastVIN lets the next save retry the same VIN.
				lastVIN = null;
				AnalyticsUtil.setRecallData(false, null);
			}

			@Override
			public void complete() {

			}
		});
    }

	/**
	 * Runs on every listener callback and on setCurrentUser. It sends the recall lookup first,
	 * then updates analytics with the user id, VIN and email, then writes the JSON. The VIN is
	 * null when there is no current vehicle or it has no VIN. Guest users are also written under
	 * "demo_user_key", so getGuestUser can restore them later.
	 */
	public void saveChangesToCurrentUser() {
		if (currentUser != null) {
			String guid = currentUser.getUserId();

			VehicleManagerInterface vehicle = currentUser.getCurrentVehicle();
			String vin = vehicle != null && vehicle.getVIN() != null ? vehicle.getVIN() : null;
			saveRecallData(vehicle);

			AnalyticsUtil.updateEncryptedValues(getApplicationContext(), guid, vin, currentUser.getUserEmail(), null);
			String updatedUserJsonString = gson.toJson(currentUser);

			if (currentUser.isGuestUser()) {
				appPrefsEditor.putString("demo_user_key", updatedUserJsonString);
			}

			appPrefsEditor.putString("user_key", updatedUserJsonString);
			appPrefsEditor.apply();
		} else {
			log("No user signed in yet");
		}
	}

	//Persistent guest mode
	public synchronized PelvizoUserManager getGuestUser(){
		// Loads from "demo_user_key" once. On a missing or unparsable value it falls back to a
		// generated default guest user, which is not given a listener or saved here.
		if (guestUser == null){
			String userJsonString = appPrefs.getString("demo_user_key", null);
			if (!TextUtils.isEmpty(userJsonString)){
				try {
					guestUser = gson.fromJson(userJsonString, PelvizoUserManager.class);
				} catch (JsonParseException e) {
					log("caught_exception", "PelvizoApp");
					e.printStackTrace();
				}
			}
			if (guestUser == null){
				guestUser = PelvizoUserManager.generateDefaultGuestUser();
			}
		}
		return guestUser;
	}

	/**
	 * Uses the current vehicle's brand when there is one, otherwise the flavor brand from the app
	 * config.
	 */
	public int getCurrentBrand() {
		return getCurrentUser() != null && getCurrentUser().getCurrentVehicle() != null ?
				getCurrentUser().getCurrentVehicle().getBrand() : getAppFlavorBrand();
	}

	/**
	 * Returns true only on the first call in a process, because the flag lives in memory and is
	 * public, so other code may reset it.
	 */
	public boolean showAccidentDialog() {
		if (!accidentAssistIntroShown) {
			accidentAssistIntroShown = true;
			return true;
		}
		return false;
	}

	public void onGetCurrentVehicleMileage(ArrayMap<String, Integer> vinVehiclesMileage) {
		this.mVinVehiclesMileage = vinVehiclesMileage;
	}

	public void onGetWarrantyInfo(ArrayMap<String, WarrantyResponse> warrantyInfo) {
		this.mWarrantyInfo = warrantyInfo;
	}

	/**
	 * The field is private and assigned only at its declaration, so this returns false.
	 */
	public boolean isSocialSignOnEnabled() {
		return socialSignonEnabled;
	}

	// Logging is disabled
	private void log(String message) {
	}

	public void log(String message, String context) {
	}

	/**
	 * Exceptions passed here are dropped without output.
	 */
	public void stacktrace(String event, String context, Exception e) {
	}

}
