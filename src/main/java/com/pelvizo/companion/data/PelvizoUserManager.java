package com.pelvizo.companion.data;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.nickname.NicknameStatusData;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentialsListener;
import com.obdaren.fcaclient.data.vadb.ImageUpdateResponse;
import com.obdaren.fcaclient.data.vadb.VADBProfile;
import com.obdaren.fcaclient.data.vadb.VADBUpdateResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.TweddleModel;
import com.fiat.companion.R;
import com.gigya.socialize.android.GSAPI;
import com.google.gson.annotations.Expose;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Holds the signed-in or guest user's profile, garage, accident reports and credentials, and runs
 * the server calls that change them. Each async operation first registers a Request, and most
 * callback deliveries check that it is still registered, so removing it stops those deliveries
 * while the network call itself carries on.
 */
public class PelvizoUserManager implements UserOAuthCredentialsListener, UserManagerInterface {
    //region Members
    private static final String TAG = PelvizoUserManager.class.getName();

    // OAuth credentials
    @Expose
    UserOAuthCredentials VADBOauthCredentials;

    @Expose
    String userAddress;

    @Expose
    String userCity;

    @Expose
    String userState;

    @Expose
    String userZip;

    @Expose
    String socialProvider;

    @Expose
    String userHomePhoneNumber;

    @Expose
    String userMobilePhoneNumber;

    String password;

    @Expose
    String userWorkPhoneNumber;

    @Expose
    String userEmail;

    @Expose
    String userFirstName;

    @Expose
    String userLastName;

    @Expose
    String userId;

    @Expose
    ArrayMap<String, PelvizoVehicleManager> garage;

    @Expose
    ArrayList<AccidentReport> accidentReports;

    @Expose
    PelvizoDealer preferredDealer;

    @Expose
    Date guestUserNoticeExpirationDate;

    /**
     * 0 means no social login. Any non-zero value counts as social for hasSocialState, and only
     * the value 2 counts as social-only.
     */
    @Expose
    int socialState = 0;

    ArrayMap<Long, Request> requests = new ArrayMap<>();

    /**
     * serialize = false keeps the listener out of written output; deserialization is left at its
     * default.
     */
    @Expose(serialize = false)
    DataChangeListener dataChangeListener;
    //endregion

    //region Constructors
    public PelvizoUserManager() {

    }

    /**
     * Used only by generateDefaultGuestUser.
     */
    private PelvizoUserManager(String userId, String userFirstName) {
        this.userId = userId;
        this.userFirstName = userFirstName;
    }
    //endregion

    //region Request and Credential Methods
    public synchronized Request addRequest(String requestTag) {
        // A null or empty tag registers nothing and returns null. requestActive(null) is false, so
        // every delivery gated on requestActive is skipped for such a call.
        if(TextUtils.isEmpty(requestTag))
            return null;
        long currentTime = System.currentTimeMillis();
        while(requests.containsKey(currentTime))
            currentTime++;
        Request request = new Request(requestTag, currentTime);
        // Lookups and removals go by id only, so the stored instance and the returned one can be
        // used interchangeably.
        requests.put(currentTime, new Request(requestTag, currentTime));
        return request;
    }

    public synchronized void removeRequest(Request request) {
        if(request == null)
            return;
        requests.remove(request.getId());
    }

    public synchronized boolean requestActive(Request request) {
        if(request == null)
            return false;

        return requests.containsKey(request.getId());
    }

    @Override
    public synchronized void cancelAllRequestCallbacks(String requestTag){
        //collect request arrays
        ArrayList<Long> requestsToRemove = new ArrayList<>();
        // Matching keys are collected first and removed in a second loop, so the map never changes
        // while its entry set is being iterated. Stored tags are never null or empty because
        // addRequest rejects those, and a null argument matches nothing.
        for(Map.Entry<Long,Request> entry : requests.entrySet()) {
            Request request = entry.getValue();
            if(request.getRequestTag().equals(requestTag)) {
                requestsToRemove.add(entry.getKey());
            }
        }

        for (Long key : requestsToRemove) {
            requests.remove(key);
        }
    }

    public static PelvizoUserManager generateDefaultGuestUser() {
        // isGuestUser compares userId against this same literal, so both have to change together.
        return new PelvizoUserManager("moparguestuser", "Guest");
    }

    public synchronized void onOAuthCredentialsUpdated(UserOAuthCredentials credentials) {
        VADBOauthCredentials = credentials;
        if(dataChangeListener != null) {
            dataChangeListener.onUserCredentialsChanged();
        }
    }

    @Override
    public void onOAuthCredentialsRequestFailed(Exception e) {
        //We do nothing here
    }

    @Override
    public synchronized void onOAuthCredentialsRefreshFailed(UserOAuthCredentials credentials, Exception e) {
        // The listener is told before the token-age checks below, so it hears about the failure
        // even when a sign-out follows.
        if (dataChangeListener != null) {
            dataChangeListener.onUserCredentialsExpired();
        } else {
            log("Warning! Credential refresh failed, but no DataChangeListener found!");
        }

        int tokenAgeHours = 0;
        int tokenAgeDays = 0;

        if(credentials.getRefreshTokenAcquiredDateMillis() > 0) {
            // Whole hours since the refresh token was acquired, truncated; days is hours / 24,
            // also truncated. For example, 50 h 20 min gives 50 hours and 2 days. Both stay 0 when
            // no acquisition time is recorded.
            tokenAgeHours = (int) ((System.currentTimeMillis() - credentials.getRefreshTokenAcquiredDateMillis())/3600000) ;
            tokenAgeDays = tokenAgeHours/24;
        }

        PelvizoApp pelvizoApp = PelvizoApp.getInstance();
        Util.getVersionName();

        // Only a scope of exactly "/vadb-rest" selects the VADB message. Any other scope,
        // including an empty one, logs the B2C message.
        if(!TextUtils.isEmpty(credentials.getScope()) && credentials.getScope().equals("/vadb-rest")) {
            log(pelvizoApp.getString(R.string.FailureAnalytics_VADB_RefreshToken_Failure) + " - token age hours " + Integer.toString(tokenAgeHours) + " token age days " + Integer.toString(tokenAgeDays));
        } else {
            log(pelvizoApp.getString(R.string.FailureAnalytics_B2C_RefreshToken_Failure) + " - token age hours " + Integer.toString(tokenAgeHours) + " token age days " + Integer.toString(tokenAgeDays));
        }

        int catRevalidationDays = 0;

        // Same truncating arithmetic on the access-refresh acquisition time. 720 hours gives 30
        // days and triggers the sign-out below, while 719 hours gives 29 and does not. With no
        // recorded time the value stays 0, so this path never signs out.
        if(credentials.getAccessRefreshTokenAcquiredDateMillis() > 0) {
            int catRevalidationTime = (int) ((System.currentTimeMillis() - credentials.getAccessRefreshTokenAcquiredDateMillis())/3600000) ;
            catRevalidationDays = (int) (catRevalidationTime/24);
        }

        //sign out once the access token is 30 days old or older
        if (catRevalidationDays >= 30) {
            PelvizoApp.getInstance().signOutCurrentUser();
        }
    }
    //endregion

    //region Setter Methods
    public void setVADBOauthCredentials(UserOAuthCredentials VADBOauthCredentials) {
        this.VADBOauthCredentials = VADBOauthCredentials;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    public void setUserCity(String userCity) {
        this.userCity = userCity;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    public void setUserZip(String userZip) {
        this.userZip = userZip;
    }

    public void setUserHomePhoneNumber(String userHomePhoneNumber) {
        this.userHomePhoneNumber = userHomePhoneNumber;
    }

    public void setUserMobilePhoneNumber(String userMobilePhoneNumber) {
        this.userMobilePhoneNumber = userMobilePhoneNumber;
    }

    public void setUserWorkPhoneNumber(String userWorkPhoneNumber) {
        this.userWorkPhoneNumber = userWorkPhoneNumber;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setGarage(ArrayMap<String, PelvizoVehicleManager> garage) { this.garage = garage; }

    /**
     * Does nothing when the garage is null, whereas addTestVehicle creates it. The key is the VIN,
     * so a second vehicle with the same VIN replaces the first.
     */
    public void addVehicleToGarage(PelvizoVehicleManager vehicle) {
        if(this.garage != null) {
            this.garage.put(vehicle.getVIN(), vehicle);
        }
    }

    public void setAccidentReports(ArrayList<AccidentReport> accidentReports) { this.accidentReports = accidentReports; }

    /**
     * The VIN match ignores case. A null or empty vin clears the selection on every vehicle.
     * Unlike switchCurrentlySelectedVehicleTo, nothing is persisted and no listener is told.
     */
    public void setCurrentlySelectedVehicle(String vin) {
        if(garage == null) {
            log("No vehicles in user's garage to select.");
            return;
        }

        for(String tempVin : garage.keySet()) {
            //Set the vehicle that matches vin param to be currently selected
            if(!TextUtils.isEmpty(vin) && tempVin.equalsIgnoreCase(vin)) {
                garage.get(tempVin).setIsCurrentlySelectedVehicle(true);
            }
            //Set all other vehicles to NOT be currently selected
            else {
                garage.get(tempVin).setIsCurrentlySelectedVehicle(false);
            }
        }
    }

    public void setPreferredDealerLocal(PelvizoDealer dealer) {
        this.preferredDealer = dealer;
    }

    /**
     * Creates the garage when it is null and stamps the vehicle with this user's id before storing
     * it under its VIN.
     */
    public void addTestVehicle(PelvizoVehicleManager vehicle) {
        if(garage == null) {
            garage = new ArrayMap<>();
        }

        vehicle.setGarageOwnerUserId(userId);
        garage.put(vehicle.getVIN(), vehicle);
    }
    //endregion

    //region Public Interface Methods
    /**
     * Method to determine if the user is a guest.
     * @return Returns true if the user is a guest.
     */
    public boolean isGuestUser() {
        return userId.equals("moparguestuser");
    }

    /**
     * Getter for user's VADB access credentials
     * @return Returns the user's VADB access credentials
     */
    @Override
    public UserOAuthCredentials getVADBOauthCredentials() {
        return VADBOauthCredentials;
    }

    /**
     * Method to tell if the user has social state
     * @return True if the user has social state
     */
    @Override
    public boolean hasSocialState() {
        return socialState != 0;
    }

    /**
     * Method to tell if the user only has social state but does not have Pelvizo credentials
     * @return True if the user does not have Pelvizo credentials
     */
    @Override
    public boolean isSocialOnlyUser() {
        return socialState == 2;
    }

    /**
     * Method to get the user address
     * @return The user address
     */
    @Override
    public String getUserAddress() {
        return userAddress;
    }

    /**
     * Method to get the user city
     * @return The user city
     */
    @Override
    public String getUserCity() {
        return userCity;
    }

    /**
     * Method to get user state
     * @return The users state
     */
    @Override
    public String getUserState() {
        return userState;
    }

    /**
     * Method to get the zip code for the user's address
     * @return The user's zip code
     */
    @Override
    public String getUserZip() {
        return userZip;
    }

    /**
     * Method to get the social provider used by the user
     * @return A String for the social provider used by that user
     */
    @Override
    public String getSocialProvider() {
        return socialProvider;
    }

    /**
     * Method to get the home phone number for the user
     * @return The user's home phone number
     */
    @Override
    public String getUserHomePhoneNumber() {
        return userHomePhoneNumber;
    }

    /**
     * Method to get the mobile phone number for the user
     * @return The user's mobile phone number
     */
    @Override
    public String getUserMobilePhoneNumber() {
        return userMobilePhoneNumber;
    }

    /**
     * Method to get the work phone number for the user
     * @return The user's work phone number
     */
    @Override
    public String getUserWorkPhoneNumber() {
        return userWorkPhoneNumber;
    }

    /**
     * Method to get the user id.
     * @return The user id
     */
    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * Method to get the user's email address
     * @return The user's email address
     */
    @Override
    public String getUserEmail() {
        return userEmail;
    }

    /**
     * Method to get the user's password
     * @return The user's password
     */
    @Override
    public String getUserPassword(){
        return password;
    }

    /**
     * Method to set the user's password
     * @param password The user's password
     */
    @Override
    public void setUserPassword(String password){
        this.password = password;
    }

    /**
     * Method to get the user's first name
     * @return The user's first name
     */
    @Override
    public String getUserFirstName() {
        return userFirstName;
    }

    /**
     * Method to get the user's last name
     * @return The user's last name
     */
    @Override
    public String getUserLastName() {
        return userLastName;
    }

    /**
     * Method to get the user's garage of vehicles. Each vehicle is associated to it's VIN number.
     * @return The user's garage. Returns null if the user has not created or no vehicles are
     * available
     */
    @Override
    public ArrayMap<String, ? extends VehicleManagerInterface> getGarage() {
        return garage;
    }

    /**
     * Method to get the user's current vehicle of choice from their entire garage.
     * @return The user's current vehicle of choice from their garage of vehicles
     */
    @Override
    public VehicleManagerInterface getCurrentVehicle() {
        if(garage == null || garage.size() == 0){
            log("User's garage is empty!");
            return null;
        }
        // The first selected vehicle in key order is returned. The result is null when no vehicle
        // is flagged.
        for(String vin : garage.keySet()) {
            if(garage.get(vin).isCurrentlySelectedVehicle())
                return garage.get(vin);
        }

        //currently selected vehicle was apparently not found
        return null;
    }

    /**
     * Method to get the user's preferred dealer of choice.
     * @return  Returns the PelvizoDealer which is the user's preferred dealer of choice
     */
    @Override
    public synchronized PelvizoDealer getPreferredDealer() {
        return preferredDealer;
    }

    /**
     * Method to get the user's accident report(s).
     * @return An ArrayList of the user's accident report(s)
     */
    @Override
    public ArrayList<AccidentReport> getAccidentReports() { return accidentReports; }

    /**
     * Method to get the expiry date of the guest user notice
     * @return The expiry date of the guest user notice
     */
    @Override
    public Date getGuestNoticeExpiry() {
        // Returns a copy, so callers cannot change the stored date through the returned object.
        return guestUserNoticeExpirationDate != null ? new Date(guestUserNoticeExpirationDate.getTime()) : null;
    }

    /**
     * Method to set the user's social state
     * @param socialState The social state of that user
     */
    @Override
    public void setSocialUser(int socialState) {
        this.socialState = socialState;
    }

    public void setSocialProvider(String socialProvider) {
        this.socialProvider = socialProvider;
    }

    /**
     * Method to set the data change listener
     * @param dataChangeListener The data change listener
     */
    public void setDataChangeListener(DataChangeListener dataChangeListener) {
        this.dataChangeListener = dataChangeListener;
    }

    /**
     * Method to switch the user's current vehicle
     * @param vin A vehicle's VIN number
     */
    @Override
    public void switchCurrentlySelectedVehicleTo(String vin) {
        if(garage == null || garage.size() == 0) {
            log("User's garage is empty!");
            return;
        }

        //guest users are not switched here
        if(isGuestUser()) {
            return;
        }

        // Captured before the flags change so the listener receives both the old and the new
        // vehicle.
        VehicleManagerInterface oldCurrentVehicle = getCurrentVehicle();

        for(String tempVin : garage.keySet()) {
            //Set the vehicle that matches vin param to be currently selected
            if(!TextUtils.isEmpty(vin) && vin.equalsIgnoreCase(tempVin)) {
                garage.get(tempVin).setIsCurrentlySelectedVehicle(true);
            }
            //Set all other vehicles to NOT be currently selected
            else {
                garage.get(tempVin).setIsCurrentlySelectedVehicle(false);
            }
        }

        VehicleManagerInterface newCurrentVehicle = getCurrentVehicle();

        //persist the selection, then notify the listener of the switch
        new SelectedVehicleDataTasks.Write(PelvizoApp.getInstance(), userId, vin, TextUtils.isEmpty(vin), new PelvizoAsyncCallback<Boolean, Exception>() {
            @Override
            public void failure(Exception e) {
                log(e.getMessage());
            }

            // The listener call sits in complete() rather than success(), so a failed write does
            // not by itself suppress the notice.
            @Override
            public void complete() {
                if (dataChangeListener != null) {
                    dataChangeListener.onCurrentVehicleSwitched(oldCurrentVehicle, newCurrentVehicle);
                }
            }

            @Override
            public void start() {
            }

            @Override
            public void success(Boolean result) {
            }
        }).execute();
    }

    /**
     * Method to sync the user's profile to the server. The sync method only pulls data from the
     * server to the user's profile.
     */
    @Override
    public void syncUser(String requestTag, PelvizoAsyncCallback<Void, Exception> callback) {
        // Registered before the guest check so that every exit path, including the early ones, can
        // remove it.
        Request request = addRequest(requestTag);

        if(isGuestUser()) {
            log("Cannot sync guest user!");
            if(callback != null && requestActive(request)) {
                callback.start();
                callback.failure(new Exception("Cannot sync guest user!"));
                callback.complete();
            }
            removeRequest(request);
            return;
        }

        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        //If we are logged in by Gigya
        if(hasSocialState()){
            //Use the Gigya session if it is still valid
            if (GSAPI.getInstance().getSession() != null && GSAPI.getInstance().getSession().isValid()) {
                if (callback != null) {
                    callback.start();
                }
                // The social path fetches the profile directly and skips the vehicle discovery
                // that syncProfile triggers.
                getUserProfile(request, callback);
            } else {
                //treat as if oauth refresh failed
                //Gigya credentials no longer valid

                Exception e = new Exception();

                //notify both the caller and the credentials listener
                if (callback != null) {
                    callback.failure(e);
                    callback.complete();
                }
                // An invalid social session goes through the same refresh-failure handling as a
                // failed OAuth refresh.
                if(VADBOauthCredentials.getListener() != null) {
                    VADBOauthCredentials.getListener().onOAuthCredentialsRefreshFailed(VADBOauthCredentials, e);
                }
                removeRequest(request);
            }
        } else {

            //Refresh token if the access token has expired
            long exiredTokenTimeSeconds = VADBOauthCredentials.getAccessRefreshTokenAcquiredDateMillis() / 1000L;
            long currentTimeSeconds = System.currentTimeMillis() / 1000L;
            // Token age in seconds is compared with getTokenExpiry. For example, acquired at
            // 1,000,000 s, now 1,003,600 s, expiry 3600 gives 3600 >= 3600, so a refresh runs
            // first.
            if ((currentTimeSeconds - exiredTokenTimeSeconds) >= VADBOauthCredentials.getTokenExpiry()) {
                FCAVADBClient.refreshOAuthToken(pelvizoApp.getFCAEnvironment(), pelvizoApp, TAG, VADBOauthCredentials, new FCAAsyncCallback<UserOAuthCredentials, FCAClientException>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(UserOAuthCredentials userOAuthCredentials) {
                        log("VADB OAuth token refresh successful");
                        // The same request carries on into syncProfile, which passes it down the
                        // discovery and profile chain.
                        syncProfile(request, callback);

                    }


                    @Override
                    public void failure(FCAClientException e) {
                        log("VADB OAuth token refresh failed");
                        log(e.getMessage());
                        if (callback != null && requestActive(request)) {
                            callback.failure(e);
                            callback.complete();
                        }
                        removeRequest(request);
                    }

                    @Override
                    public void complete() {
                    }
                });
            } else {
                syncProfile(request, callback);
            }
        }
    }

    /**
     * Method to add a vehicle to the user's garage of vehicles
     * @param vin A vehicle's VIN number
     */
    @Override
    public void addVehicleToGarage(String requestTag, String vin, PelvizoAsyncCallback<Void, Exception> callback) {
        Request request = addRequest(requestTag);
        //add VIN only supported for logged in users
        if(isGuestUser()) {
            log("Cannot add VIN vehicle to guest user!");
            if(callback != null && requestActive(request)) {
                callback.start();
                callback.failure(new Exception("Cannot add VIN to guest user!"));
                callback.complete();
            }
            removeRequest(request);
        } else {
            final PelvizoApp pelvizoApp = PelvizoApp.getInstance();

            FCAVADBClient.addVehicleByVIN(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), pelvizoApp, TAG, VADBOauthCredentials, userId, vin, hasSocialState(), SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {
                @Override
                public void start() {
                    if(callback != null && requestActive(request)) {
                        callback.start();
                    }
                }

                @Override
                public void success(VADBUpdateResponse success) {
                    //request vehicle profile update so user's garage is up to date
                    syncProfile(request, callback);
                }

                @Override
                public void complete() {

                }

                @Override
                public void failure(FCAClientException e) {
                    if(callback != null && requestActive(request)) {
                        callback.failure(e);
                        callback.complete();
                    }
                    removeRequest(request);
                }
            });
        }
    }

    @Override
    public void addVehicleToGarage(String requestTag, final String modelYear, final String modelNameDisplay, final int brandId, PelvizoAsyncCallback<Void, Exception> callback) {
        Request request = addRequest(requestTag);

        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        //guest user path - we need to do some additional work not required by logged in user
        if(isGuestUser()) {
            //notify start of VADB callback to attach to
            if(callback != null && requestActive(request)) {
                callback.start();
            }

            // Only guest vehicles look up a Tweddle model name. Start was already reported above,
            // so the Tweddle client's own start is ignored.
            TweddleClient.getInstance().getMSMModelFinish(pelvizoApp.getTweddleEnvironment(), pelvizoApp, TAG, modelYear, FCABrandTools.getBrandTweddleName(pelvizoApp, brandId), modelNameDisplay, new TweddleAsyncCallback<TweddleModel, Exception>() {
                @Override
                public void start() {

                }

                @Override
                public void success(TweddleModel model) {
                    addVehicleToGarageFinish(request, modelYear, modelNameDisplay, model.getModelName(), brandId, callback);
                }

                @Override
                public void failure(Exception e) {
                    //fall back to the display name as the Tweddle model name
                    addVehicleToGarageFinish(request, modelYear, modelNameDisplay, modelNameDisplay, brandId, callback);
                }

                @Override
                public void complete() {

                }
            });

        //logged in user
        } else {
            // Logged-in users get no Tweddle lookup; the server call uses year, brand and display
            // name, and tweddleName is null.
            addVehicleToGarageFinish(request, modelYear, modelNameDisplay, null, brandId, callback);
        }
    }

    private void addVehicleToGarageFinish(final Request request, final String modelYear, final String modelNameDisplay, final String tweddleName, final int brandId, final PelvizoAsyncCallback<Void, Exception> callback) {
        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        //guest user
        if(isGuestUser()) {
            PelvizoVehicleManager previousVehicle = null;

            if (garage == null) {
                garage = new ArrayMap<>();
            } else {
                // The guest garage uses one fixed placeholder key. The vehicle already under it
                // becomes the "previous" vehicle for the listener; that is null when the garage
                // was just created.
                previousVehicle = garage.get("AAAAAAAAAAAAAAAAA");
            }

            final PelvizoVehicleManager newVehicle = new PelvizoVehicleManager();
            newVehicle.setVIN("AAAAAAAAAAAAAAAAA");
            newVehicle.setGarageOwnerUserId("moparguestuser");
            newVehicle.setValidVINVehicle(false);
            newVehicle.setOwnedVehicle(false);
            newVehicle.setBrand(brandId);
            newVehicle.setBrandDisplay(FCABrandTools.getBrandDisplayName(pelvizoApp, brandId));
            newVehicle.setModelDisplay(modelNameDisplay);
            newVehicle.setModelTweddle(tweddleName);
            newVehicle.setYear(modelYear);
            newVehicle.setIsCurrentlySelectedVehicle(true);
            newVehicle.setYMMDisplayname(newVehicle.createYMMVehicleDisplayname());
            newVehicle.setVehicleNickname(pelvizoApp.getString(R.string.App_Vehicle_Nickname_Default));

            // Storing under the same key overwrites any earlier guest vehicle, so a guest never
            // has more than one vehicle added through this path.
            garage.put("AAAAAAAAAAAAAAAAA", newVehicle);

            if(dataChangeListener != null) {
                dataChangeListener.onCurrentVehicleSwitched(previousVehicle, newVehicle);
            }

            if(callback != null && requestActive(request)) {
                callback.success(null);
                callback.complete();
            }

            removeRequest(request);

            return;
        }

        FCAVADBClient.addVehicleByYMM(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), pelvizoApp, TAG, VADBOauthCredentials, userId, modelYear, brandId, modelNameDisplay, hasSocialState(), SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {
            @Override
            public void start() {
                if(callback != null && requestActive(request)) {
                    callback.start();
                }
            }

            @Override
            public void success(VADBUpdateResponse success) {
                //request vehicle profile update so user's garage is up to date
                syncProfile(request, callback);
            }

            @Override
            public void complete() {

            }

            @Override
            public void failure(FCAClientException e) {
                if(callback != null && requestActive(request)) {
                    callback.failure(e);
                    callback.complete();
                }
                removeRequest(request);
            }
        });
    }

    /**
     * Method to remove a vehicle from the user's garage of vehicles
     * @param vin A vehicle's VIN number
     */
    @Override
    public void removeVehicleFromGarage(String requestTag, final String vin, PelvizoAsyncCallback<Void, Exception> callback) {
        Request request = addRequest(requestTag);
        if(isGuestUser()) {
            //cannot remove guest user vehicle
            log("Cannot remove guest user vehicle!");
            if(callback != null && requestActive(request)) {
                callback.start();
                callback.failure(new Exception("Cannot remove guest user vehicle!"));
                callback.complete();
            }
            removeRequest(request);
            return;
        }

        if(!isVehicleInGarage(vin)) {
            log("Vehicle not in garage!");
            if(callback != null && requestActive(request)) {
                callback.start();
                callback.failure(new Exception("Vehicle not in garage!"));
                callback.complete();
            }
            removeRequest(request);
            return;
        }

        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        // Read before the removal call, while the vehicle is still in the local garage.
        final boolean isCurrentlySelectedVehicle = garage.get(vin).isCurrentlySelectedVehicle();

        FCAVADBClient.removeVehicle(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), pelvizoApp, TAG, VADBOauthCredentials, userId, vin, hasSocialState(), SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {
            @Override
            public void start() {
                if(callback != null && requestActive(request)) {
                    callback.start();
                }
            }

            @Override
            public void success(VADBUpdateResponse success) {
                //We removed the currently selected vehicle.  Must select a new vehicle if one is available
                if(isCurrentlySelectedVehicle) {
                    //More than one vehicle left in user's garage so choose another vehicle to make the current
                    if(garage != null && garage.size() > 1){
                        // The local garage still holds the removed VIN until syncProfile refreshes
                        // it, so size > 1 means at least one other vehicle remains. Every other
                        // VIN is switched to in turn, and each switch is persisted and announced;
                        // the last one in key order ends up selected.
                        for(String vinKeyInGarage : garage.keySet()){
                            if(!vinKeyInGarage.equals(vin)){
                                switchCurrentlySelectedVehicleTo(vinKeyInGarage);
                            }
                        }
                    }
                    //No other vehicles left in garage so make sure current vehicle is set to null
                    else{
                        // A null VIN clears the selection on all vehicles and persists the cleared
                        // state.
                        switchCurrentlySelectedVehicleTo(null);
                    }
                }

                //request vehicle profile update so user's garage is up to date
                syncProfile(request, callback);
            }

            @Override
            public void complete() {

            }

            @Override
            public void failure(FCAClientException e) {
                if(callback != null && requestActive(request)) {
                    callback.failure(e);
                    callback.complete();
                }
                removeRequest(request);
            }
        });
    }

    /**
     * Method to add a custom vehicle image for the user of the specified vehicle
     * @param vin The chosen vehicle's VIN
     * @param filePath The file path of the user's image photo storage
     */
    @Override
    public void addCustomVehicleImage(String requestTag, final String vin, String filePath, PelvizoAsyncCallback<Void, Exception> callback) {
        Request request = addRequest(requestTag);
        if(!isVehicleInGarage(vin)) {
            if(callback != null && requestActive(request)) {
                callback.start();
                callback.failure(new Exception("Vehicle not in garage!"));
                callback.complete();
            }
            removeRequest(request);
            return;
        }

        final File imageFile = new File(filePath);

        if(!imageFile.exists()) {
            if(requestActive(request)) {
                if (callback != null) {
                    callback.start();
                    callback.failure(new Exception("File does not exist"));
                    callback.complete();
                }
                removeRequest(request);
                return;
            }
        }

        PelvizoVehicleManager vehicleManager = garage.get(vin);

        //guest user path is small enough where we skip structure used by logged in user path
        if(isGuestUser()) {
            //notify start of VADB callback to attach to
            if(callback != null && requestActive(request)) {
                callback.start();
            }

            final String fileUrl = Uri.fromFile(imageFile).toString();

            //only do work if image url has changed
            if(TextUtils.isEmpty(vehicleManager.getUserVehicleImageUrl()) || !fileUrl.equals(vehicleManager.getUserVehicleImageUrl())) {
                vehicleManager.setUserVehicleImageUrl(fileUrl);

                //notify that user data has changed
                if(dataChangeListener != null) {
                    dataChangeListener.onVehicleDataChanged(true);
                }
            }

            if(callback != null && requestActive(request)) {
                callback.success(null);
                callback.complete();
            }

            removeRequest(request);

            return;
        }

        //we have not attached one, so attach file now
        if(TextUtils.isEmpty(vehicleManager.getUserVehicleImageToken())) {
            // No server image is attached yet, so upload directly.
            addCustomVehicleImageFinish(request, vin, imageFile, callback);

        //we are already attached to one, so first remove then re-attach
        } else {
            final PelvizoApp pelvizoApp = PelvizoApp.getInstance();
            // The existing server image is deleted before the new one is uploaded. If the delete
            // fails, no upload happens and the failure goes to the callback.
            FCAVADBClient.deleteVehicleImage(pelvizoApp.getFCAEnvironment(), pelvizoApp, TAG, vehicleManager.getUserVehicleImageToken(), VADBOauthCredentials, hasSocialState(), userId, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<ImageUpdateResponse, FCAClientException>() {
                @Override
                public void start() {
                    if(callback != null && requestActive(request)) {
                        callback.start();
                    }
                }

                @Override
                public void success(ImageUpdateResponse imageUpdateResponse) {
                    //custom image successfully removed
                    addCustomVehicleImageFinish(request, vin, imageFile, callback);
                }

                @Override
                public void complete() {
                }

                @Override
                public void failure(FCAClientException e) {
                    if(callback != null && requestActive(request)) {
                        callback.failure(e);
                        callback.complete();
                    }
                    removeRequest(request);
                }
            });
        }
    }

    private void addCustomVehicleImageFinish(final Request request, final String vin, final File imageFile, final PelvizoAsyncCallback<Void, Exception> callback) {
        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();
        FCAVADBClient.addVehicleImage(pelvizoApp.getFCAEnvironment(), pelvizoApp, TAG, userId, vin, imageFile, VADBOauthCredentials, hasSocialState(), SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<ImageUpdateResponse, FCAClientException>() {
            @Override
            public void start() {
                if(callback != null && requestActive(request)) {
                    callback.start();
                }
            }

            // After a successful upload the source file is deleted, so the caller's file is
            // consumed. A failed delete is only logged and does not change the result.
            @Override
            public void success(ImageUpdateResponse imageUpdateResponse) {
                //custom image successfully added!

                //delete file from user's chosen folder
                if (!imageFile.delete()) {
                    log("Unable to delete file " + imageFile.getName());
                }

                //Update vehicle information with new image
                Log.d("Add Vehicle", "SyncProfileCalled");
                syncProfile(request, callback);
            }

            @Override
            public void complete() {

            }

            @Override
            public void failure(FCAClientException e) {
                Log.d("Add Vehicle", "Failed");
                if(callback != null && requestActive(request)) {
                    callback.failure(e);
                    callback.complete();
                }
                removeRequest(request);
            }
        });
    }

    /**
     * Method to delete a vehicle's image for the user of the specified vehicle
     * @param vin The chosen vehicle's VIN
     */
    @Override
    public void deleteCustomVehicleImage(String requestTag, final String vin, PelvizoAsyncCallback<Void, Exception> callback) {
        Request request = addRequest(requestTag);
        if(!isVehicleInGarage(vin)) {
            if(callback != null && requestActive(request)) {
                callback.start();
                callback.failure(new Exception("Vehicle not in garage!"));
                callback.complete();
            }
            removeRequest(request);
            return;
        }

        PelvizoVehicleManager vehicleManager = garage.get(vin);

        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        //guest user path is small enough where we skip structure used by logged in user path
        if(isGuestUser()) {
            //notify start of VADB callback to attach to
            if(callback != null && requestActive(request)) {
                callback.start();
            }

            // Guests clear only the local URI; no server call is made.
            vehicleManager.setUserVehicleImageUrl(null);

            //notify that user data has changed
            if(dataChangeListener != null) {
                dataChangeListener.onVehicleDataChanged(true);
            }

            if(callback != null && requestActive(request)) {
                callback.success(null);
                callback.complete();
            }

            removeRequest(request);

            return;
        }

        // With no stored token there is nothing to delete on the server.
        if(TextUtils.isEmpty(vehicleManager.getUserVehicleImageToken())) {
            log("No custom image token found");
            if(callback != null && requestActive(request)) {
                callback.start();
                callback.failure(new Exception("No custom image token found"));
                callback.complete();
            }
            removeRequest(request);
        } else {
            //first remove existing image
            FCAVADBClient.deleteVehicleImage(pelvizoApp.getFCAEnvironment(), pelvizoApp, TAG, vehicleManager.getUserVehicleImageToken(), VADBOauthCredentials, hasSocialState(), userId, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<ImageUpdateResponse, FCAClientException>() {
                @Override
                public void start() {
                    if(callback != null) {
                        callback.start();
                    }
                }

                @Override
                public void success(ImageUpdateResponse imageUpdateResponse) {
                    //Update vehicle information with image token reset
                    syncProfile(request, callback);
                }

                @Override
                public void complete() {
                }

                @Override
                public void failure(FCAClientException e) {
                    if(callback != null && requestActive(request)) {
                        callback.failure(e);
                        callback.complete();
                    }
                    removeRequest(request);
                }
            });
        }
    }

    /**
     * Method to set the nickname of the chosen vehicle
     * @param vin The VIN number of the chosen vehicle
     * @param nickname The nickname of the chosen vehicle
     */
    @Override
    public void setVehicleNickname(String requestTag, final String vin, final String nickname, PelvizoAsyncCallback<Void, Exception> callback) {
        Request request = addRequest(requestTag);
        if(!isVehicleInGarage(vin)) {
            if(callback != null && requestActive(request)) {
                callback.start();
                callback.failure(new Exception("Vehicle not in garage!"));
                callback.complete();
            }
            removeRequest(request);
            return;
        }

        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        //guest user path is small enough where we skip structure used by logged in user path
        if(isGuestUser()) {
            //notify start of VADB callback to attach to
            if(callback != null && requestActive(request)) {
                callback.start();
            }

            PelvizoVehicleManager vehicleManager = garage.get(vin);

            //only do work if nickname is empty or has changed
            if(TextUtils.isEmpty(nickname) || !nickname.equals(vehicleManager.getNickname())) {
                // An empty nickname resets the guest vehicle to the default nickname string. A
                // nickname equal to the current one changes nothing and does not notify the
                // listener.
                if(!TextUtils.isEmpty(nickname)){
                    vehicleManager.setVehicleNickname(nickname);
                }
                //if specified nickname is empty then get the default nickname for the guest vehicle instead
                else{
                    vehicleManager.setVehicleNickname(pelvizoApp.getString(R.string.App_Vehicle_Nickname_Default));
                }

                //notify that user data has changed
                if(dataChangeListener != null) {
                    dataChangeListener.onVehicleDataChanged(true);
                }
            }

            if(callback != null && requestActive(request)) {
                callback.success(null);
                callback.complete();
            }

            removeRequest(request);


            return;
        }

        // Logged-in users send the nickname as given, empty included; the default is applied only
        // on the guest path.
        FCAVADBClient.setVehicleNickname(pelvizoApp.getFCAEnvironment(), pelvizoApp, TAG, vin, userId, nickname, getVADBOauthCredentials(), hasSocialState(), SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<NicknameStatusData, FCAClientException>() {
            @Override
            public void start() {
                if(callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(NicknameStatusData nicknameStatusData) {
                //Vehicle nickname updated - update vehicle information
                syncProfile(request, callback);
            }

            @Override
            public void complete() {

            }

            @Override
            public void failure(FCAClientException e) {
                if(callback != null && requestActive(request)) {
                    callback.failure(e);
                    callback.complete();
                }
                removeRequest(request);
            }
        });
    }


    /**
     * Method to add an accident report to the user's profile
     * @param accidentReport The AccidentReport to add
     * @param delete If true, then delete the accident report
     */
    @Override
    public void addAccidentReport(AccidentReport accidentReport, boolean delete, PelvizoAsyncCallback<Boolean, Exception> callback) {

        // A report with no user id is attributed to this user before it is written.
        if (TextUtils.isEmpty(accidentReport.getUserId())) {
            accidentReport.setUserId(userId);
        }

        new AccidentReportWriteTask(PelvizoApp.getInstance(), accidentReport, delete, new PelvizoAsyncCallback<Boolean, Exception>() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(Boolean result) {

                // The in-memory list changes only after the write task succeeds, and it is created
                // on first use.
                if (accidentReports == null) {
                    accidentReports = new ArrayList<>();
                } else if (accidentReports.size() > 0) {
                    // Reports match when they share the user id and the same date formatted to the
                    // second. For example, 10:15:30.200 and 10:15:30.900 on the same day count as
                    // the same report. If several match, the last one found is removed.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    int indexFound = -1;
                    for (AccidentReport report : accidentReports) {
                        if (report.getUserId().equals(userId) && dateFormat.format(report.getDate()).equals(dateFormat.format(accidentReport.getDate()))) {
                            indexFound = accidentReports.indexOf(report);
                        }
                    }

                    if (indexFound != -1) {
                        accidentReports.remove(indexFound);
                    }
                }

                // A delete only removes the match. Otherwise the new report replaces it and the
                // list is re-sorted by AccidentReport's natural order.
                if (!delete) {
                    accidentReports.add(accidentReport);
                    Collections.sort(accidentReports);
                }


                if (dataChangeListener != null) {
                    dataChangeListener.onUserDataChanged();
                }

                if (callback != null) {
                    callback.success(result);
                    callback.complete();
                }
            }

            @Override
            public void failure(Exception exception) {
                if (callback != null) {
                    callback.failure(exception);
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }

        }).execute();
    }

    /**
     * Method to update the user's preferred dealer.
     * @param preferredDealer The chosen preferred dealer
     */
    @Override
    public void setPreferredDealer(String requestTag, final PelvizoDealer preferredDealer, PelvizoAsyncCallback<Void, Exception> callback) {
        Request request = addRequest(requestTag);
        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        String dealerCode = null;
        String dealerLocationSequence = null;

        if(preferredDealer != null) {
            dealerCode = preferredDealer.getDealerCode();
        }

        if(preferredDealer != null) {
            // A dealer with no location sequence is sent as "000". A null dealer sends a null code
            // and a null sequence.
            dealerLocationSequence = preferredDealer.getDealerLocationSeq() == null ? "000" : preferredDealer.getDealerLocationSeq();
        }

        FCAVADBClient.setMDLGlobalDealer(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), pelvizoApp, TAG, VADBOauthCredentials, userId, dealerCode, dealerLocationSequence, hasSocialState(), SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {
            @Override
            public void start() {
                if(callback != null && requestActive(request)) {
                    callback.start();
                }
            }

            @Override
            public void success(VADBUpdateResponse updateResponse) {
                //preferred dealer update successful - need to request update to user's profile
                syncProfile(request, callback);

                if (preferredDealer != null) {
                    // Analytics run only when a dealer was set, not when it was cleared. They are
                    // sent once the profile sync has started, not after it finishes.
                    AnalyticsUtil.adobeTrackAction("favorited", "favorited", preferredDealer.getDealerCode(), null);
                }
            }

            @Override
            public void complete() {
            }

            @Override
            public void failure(FCAClientException e) {
                log("Failed to update preferred dealer.");
                if(callback != null && requestActive(request)) {
                    callback.failure(e);
                    callback.complete();
                }
                removeRequest(request);
            }
        });
    }

    /**
     * Method to set the guest user's notice expiry
     * @param noticeExpiry The expiry date of the guest user notice
     */
    @Override
    public void setGuestNoticeExpiry(Date noticeExpiry) {
        // Stores a copy, so the caller changing its Date later does not alter the stored expiry.
        guestUserNoticeExpirationDate = noticeExpiry != null ? new Date(noticeExpiry.getTime()) : null;

        if(dataChangeListener != null) {
            dataChangeListener.onUserDataChanged();
        }
    }
    //endregion

    //region Private Helper Methods
    private boolean isVehicleInGarage(String vin) {
        // The key match is exact and case-sensitive, unlike the selection methods, which ignore
        // case. A null vin returns false.
        if(garage == null || garage.isEmpty() || garage.get(vin) == null) {
            log("This vehicle does not exist in user's garage: " + vin);
            return false;
        }

        return true;
    }

    /**
     * Works like syncUser, but fetches the profile directly without triggering vehicle discovery.
     * An invalid social session here is reported only to the callback, not to the credentials
     * listener.
     */
    public void loginExisitingUser(String requestTag, PelvizoAsyncCallback<Void, Exception> callback) {
        Request request = addRequest(requestTag);

        if(isGuestUser()) {
            log("Cannot sync guest user!");
            if(callback != null && requestActive(request)) {
                callback.start();
                callback.failure(new Exception("Cannot sync guest user!"));
                callback.complete();
            }
            removeRequest(request);
            return;
        }

        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        //If we are logged in by Gigya
        if(hasSocialState()){
            //Use the Gigya session if it is still valid
            if (GSAPI.getInstance().getSession() != null && GSAPI.getInstance().getSession().isValid()) {
                    if (callback != null) {
                        callback.start();
                    }
                    getUserProfile(request, callback);
                } else {
                    //treat as if oauth refresh failed
                    //Gigya credentials no longer valid
                if (callback != null && requestActive(request)) {
                    callback.failure(new Exception());
                    callback.complete();
                }
                removeRequest(request);

            }
        } else {
            //Refresh token if the access token has expired
            long exiredTokenTimeSeconds = VADBOauthCredentials.getAccessRefreshTokenAcquiredDateMillis() / 1000L;
            long currentTimeSeconds = System.currentTimeMillis() / 1000L;
            if ((currentTimeSeconds - exiredTokenTimeSeconds) >= VADBOauthCredentials.getTokenExpiry()) {
                FCAVADBClient.refreshOAuthToken(pelvizoApp.getFCAEnvironment(), pelvizoApp, TAG, VADBOauthCredentials, new FCAAsyncCallback<UserOAuthCredentials, FCAClientException>() {
                    @Override
                    public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override
                    public void success(UserOAuthCredentials userOAuthCredentials) {
                        log("VADB OAuth token refresh successful");
                        getUserProfile(request, callback);
                    }

                    @Override
                    public void complete() {
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        log("VADB OAuth token refresh failed");
                        log(e.getMessage());
                        if (callback != null && requestActive(request)) {
                            callback.failure(e);
                            callback.complete();
                        }
                        removeRequest(request);
                    }
                });
            } else {
                getUserProfile(request, callback);
                }
            }
        }



    private void syncProfile(Request request, PelvizoAsyncCallback<Void, Exception> callback) {
        if(isGuestUser()) {
            log("Cannot sync guest user!");
            if(callback != null && requestActive(request)) {
                callback.start();
                callback.failure(new Exception("Cannot sync guest user!"));
                callback.complete();
            }
            removeRequest(request);
            return;
        }

        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();
        // Runs only while the app has a current user.
        if(pelvizoApp.getCurrentUser()!=null) {
            FCAVADBClient.triggerUserVehicleDiscovery(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), pelvizoApp, TAG, VADBOauthCredentials, userId, hasSocialState(), SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {

                @Override
                public void start() {
                    log("vehicle discovery started");

                }

                @Override
                public void success(VADBUpdateResponse success) {
                    log("vehicle discovery request successful");
                }

                @Override
                public void failure(FCAClientException e) {
                    log("vehicle discovery request failed");
                    if (e.getMessage() != null) log(e.getMessage());
                }

                @Override
                public void complete() {
                    log("vehicle discovery request complete");
                    Log.d("Add Vehicle", "getprofileCal");
                    // The profile is fetched from complete(), so it is loaded whether vehicle
                    // discovery succeeded or failed.
                    getUserProfile(request, callback);
                }
            });
        }
    }

    private void getUserProfile(final Request request, final PelvizoAsyncCallback<Void, Exception> callback) {
        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        FCAVADBClient.getFullUserProfile(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), pelvizoApp, TAG, VADBOauthCredentials, userId, hasSocialState(), SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBProfile, FCAClientException>() {
            @Override
            public void start() {
                log("Sync profile request started");
            }

            @Override
            public void success(VADBProfile vadbProfile) {
                // The preferred dealer is fetched separately and merged into the profile before
                // the profile is applied.
                getMDLPreferredDealer(vadbProfile, request, callback);
            }

            @Override
            public void complete() {
            }

            @Override
            public void failure(final FCAClientException e) {
                log("Sync profile request failed");
                Log.d("Add Vehicle", "getprofileFai");
                if (e.getMessage() != null) log(e.getMessage());
                if( callback != null && requestActive(request)){
                    callback.failure(e);
                    callback.complete();
                }
                removeRequest(request);
            }
        });
    }

    private void getMDLPreferredDealer(final VADBProfile vadbProfile, final Request request, final PelvizoAsyncCallback<Void, Exception> callback) {

        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        FCAVADBClient.getMDLGlobalDealer(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), pelvizoApp, TAG, VADBOauthCredentials, userId, hasSocialState(), SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {
            @Override
            public void start() {
            }

            @Override
            public void success(VADBUpdateResponse updateResponse) {

                // The dealer code and location from the response overwrite whatever the profile
                // held before PelvizoUserManagerUpdater applies it.
                if(updateResponse != null) {
                    vadbProfile.getUserData().setDealerCode(updateResponse.globalPrefDealer);
                    vadbProfile.getUserData().setDealerLocationSequence(updateResponse.globalPrefDealerLocation);
                    Log.d("Add Vehicle", "getprofileSuc");
                    log("Sync profile request successful");
                    new PelvizoUserManagerUpdater(null, request, PelvizoUserManager.this, vadbProfile, dataChangeListener, callback).execute();
                }

                if (updateResponse == null && callback != null) {
                    // A null dealer response is reported as a failure with code 7, and the profile
                    // is not applied.
                    callback.failure(new FCAClientException(7, "No profile found.", null));
                    callback.complete();
                }
            }

            @Override
            public void complete() {
            }

            @Override
            public void failure(FCAClientException e) {
                // A failed dealer lookup does not fail the sync: the profile is still applied,
                // with no dealer code and location "000".
                vadbProfile.getUserData().setDealerCode(null);
                vadbProfile.getUserData().setDealerLocationSequence("000");
                new PelvizoUserManagerUpdater(null, request, PelvizoUserManager.this, vadbProfile, dataChangeListener, callback).execute();
                if (callback != null) {
                    callback.complete();
                }
            }
        });
    }

    /**
     * Messages are discarded, but the arguments are still built before each call, including the
     * string-resource lookups in onOAuthCredentialsRefreshFailed.
     */
    private void log(String message) {
        //logging is intentionally a no-op
    }
    //endregion

    //region Request Helper
    public class Request {
        /**
         * Creation time in milliseconds, moved up to the next free millisecond when taken, also
         * used as the key in requests.
         */
        long id;
        String requestTag;

        Request(String requestTag, long id){
            this.requestTag = requestTag;
            this.id = id;
        }

        public long getId(){
            return id;
        }

        public String getRequestTag(){
            return requestTag;
        }
    }
    //endregion

}
