/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The vehicle account service (VADB): accounts and sign-in tokens, the profile and preferred dealer,
 * the garage (vehicles from backend/vehicles.json through com.obdaren.backend.Vins, nicknames,
 * photos, mileage) and service history (dealer records from backend/service_history.json, the
 * user's own records). Its work is done in-process on the store "vadb" (files/backend/vadb.json,
 * seeded from backend/vadb-seed.json); the mails it sends (temporary passwords) go to the outbox
 * store "outbox" ({"messages": [{to, from, subject, body}]}).
 */
package com.obdaren.fcaclient;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.obdaren.backend.Backend;
import com.obdaren.backend.JsonStore;
import com.obdaren.backend.Vins;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.data.b2c.nickname.NicknameStatusData;
import com.obdaren.fcaclient.data.b2c.registeruser.RegisterUserStatusData;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryStatusData;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryServiceCategory;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryStatusData;
import com.obdaren.fcaclient.data.model.UpdatePasswordRequestModel;
import com.obdaren.fcaclient.data.model.UpdatePasswordResponseModel;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentialsListener;
import com.obdaren.fcaclient.data.vadb.ImageUpdateResponse;
import com.obdaren.fcaclient.data.vadb.JeepWaveResponseModel;
import com.obdaren.fcaclient.data.vadb.UpdateProfileRequest;
import com.obdaren.fcaclient.data.vadb.VADBProfile;
import com.obdaren.fcaclient.data.vadb.VADBUpdateResponse;
import com.obdaren.fcaclient.data.vadb.VADBVehicle;
import com.obdaren.fcaclient.data.vadb.social.GigyaSocialProvider;
import com.obdaren.fcaclient.data.vadb.social.SocialLinkResponse;
import com.obdaren.fcaclient.data.vadb.social.SocialUser;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.fcaclient.util.FCAVADBHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class FCAVADBClient {

    /** Lifetime of an access token, in seconds. */
    static final long ACCESS_TOKEN_SECONDS = 3600;
    /**
     * Lifetime of a refresh token: 90 days, longer than the 30 days after which the app asks the
     * user to sign back in (which issues a new one).
     */
    static final long REFRESH_TOKEN_MILLIS = 90L * 24 * 3600 * 1000;
    /** Wrong passwords in a row that lock an account. */
    static final int MAX_FAILED_SIGN_INS = 5;
    static final String SCOPE = "/vadb-rest";
    static final String MAIL_FROM = "no-reply@vadb.obdaren.com";

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Dates in the store are epoch milliseconds. */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, c) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, c) -> new Date(json.getAsLong()))
            .create();
    private static final List<Pending<?>> PENDING = new ArrayList<>();

    private FCAVADBClient() {
    }

    //region Calls

    /** The work of a call on the store, which is saved after it ran. */
    private interface Job<T> {
        T run(Context app, JsonObject store) throws FCAClientException;
    }

    /** A call's callback, which hears nothing more once its tag's requests are cancelled. */
    private static final class Pending<T> implements FCAAsyncCallback<T, FCAClientException> {
        final String tag;
        final FCAAsyncCallback<T, FCAClientException> callback;
        boolean cancelled;

        Pending(String tag, FCAAsyncCallback<T, FCAClientException> callback) {
            this.tag = tag;
            this.callback = callback;
        }

        public void start() { if (!cancelled && callback != null) callback.start(); }
        public void success(T result) { if (!cancelled && callback != null) callback.success(result); }
        public void failure(FCAClientException error) { if (!cancelled && callback != null) callback.failure(error); }

        public void complete() {
            synchronized (PENDING) {
                PENDING.remove(this);
            }
            if (!cancelled && callback != null) callback.complete();
        }
    }

    private static <T> void call(final Context context, String tag, FCAAsyncCallback<T, FCAClientException> callback,
                                 final Job<T> job) {
        final Pending<T> pending = new Pending<>(tag, callback);
        synchronized (PENDING) {
            PENDING.add(pending);
        }
        Backend.call(pending, () -> {
            if (pending.cancelled) {
                throw new FCAClientException(-1, "Cancelled", null);
            }
            Context app = context.getApplicationContext();
            JsonObject store = JsonStore.load(app, "vadb");
            try {
                return job.run(app, store);
            } finally {
                JsonStore.save(app, "vadb", store);
            }
        });
    }

    /** Stops the callbacks of the requests made under the tag; requests already done stay done. */
    public static void cancelAllRequests(Context context, String tag) {
        synchronized (PENDING) {
            for (Iterator<Pending<?>> it = PENDING.iterator(); it.hasNext(); ) {
                Pending<?> pending = it.next();
                if (pending.tag != null && pending.tag.equals(tag)) {
                    pending.cancelled = true;
                    it.remove();
                }
            }
        }
    }
    //endregion

    //region Sign-in and tokens

    public static void pingFCAOAuthToken(int environment, Context context, String tag, String email, String password,
                                         UserOAuthCredentialsListener listener,
                                         final FCAAsyncCallback<UserOAuthCredentials, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = account(store, email);
            FCAClientException error = null;
            if (account == null) {
                error = new FCAClientException(13, "Invalid username or password", null);
            } else if (bool(account, "locked")) {
                error = new FCAClientException(15, "The account is locked", null);
            } else if (!passwordMatches(account, password)) {
                int failed = account.has("failedSignIns") ? account.get("failedSignIns").getAsInt() + 1 : 1;
                account.addProperty("failedSignIns", failed);
                if (failed >= MAX_FAILED_SIGN_INS) {
                    account.addProperty("locked", true);
                    error = new FCAClientException(15, "The account is locked", null);
                } else {
                    error = new FCAClientException(13, "Invalid username or password", null);
                }
            }
            if (error != null) {
                if (listener != null) {
                    listener.onOAuthCredentialsRequestFailed(error);
                }
                throw error;
            }
            account.addProperty("failedSignIns", 0);
            UserOAuthCredentials credentials = new UserOAuthCredentials(str(account, "uid"), email, password, SCOPE);
            issueTokens(store, credentials, true);
            credentials.setListener(listener);
            if (listener != null) {
                listener.onOAuthCredentialsUpdated(credentials);
            }
            return credentials;
        });
    }

    /** Issues a new access token for the refresh token and updates the credentials in place. */
    public static void refreshOAuthToken(int environment, Context context, String tag, UserOAuthCredentials credentials,
                                         final FCAAsyncCallback<UserOAuthCredentials, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            refresh(store, credentials);
            return credentials;
        });
    }

    public static void revokeRefreshToken(int environment, Context context, String tag, UserOAuthCredentials credentials,
                                          final FCAAsyncCallback<String, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject tokens = store.getAsJsonObject("tokens");
            if (credentials != null) {
                if (credentials.getRefreshToken() != null) {
                    tokens.remove(credentials.getRefreshToken());
                }
                if (credentials.getAccessToken() != null) {
                    tokens.remove(credentials.getAccessToken());
                }
            }
            return "revoked";
        });
    }

    private static void issueTokens(JsonObject store, UserOAuthCredentials credentials, boolean withRefreshToken) {
        JsonObject tokens = store.getAsJsonObject("tokens");
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, JsonElement>> it = tokens.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue().getAsJsonObject().get("expires").getAsLong() < now) {
                it.remove();
            }
        }
        String access = randomHex(16);
        tokens.add(access, token(credentials.getUserId(), "access", now + ACCESS_TOKEN_SECONDS * 1000));
        String refresh = null;
        if (withRefreshToken) {
            refresh = randomHex(16);
            tokens.add(refresh, token(credentials.getUserId(), "refresh", now + REFRESH_TOKEN_MILLIS));
        }
        credentials.setTokens(access, refresh, ACCESS_TOKEN_SECONDS, now);
    }

    private static JsonObject token(String uid, String kind, long expires) {
        JsonObject token = new JsonObject();
        token.addProperty("uid", uid);
        token.addProperty("kind", kind);
        token.addProperty("expires", expires);
        return token;
    }

    /** A live token of the kind, or null. */
    private static JsonObject liveToken(JsonObject store, String value, String kind) {
        JsonObject tokens = store.getAsJsonObject("tokens");
        if (value == null || !tokens.has(value)) {
            return null;
        }
        JsonObject token = tokens.getAsJsonObject(value);
        return kind.equals(str(token, "kind")) && token.get("expires").getAsLong() > System.currentTimeMillis() ? token : null;
    }

    private static void refresh(JsonObject store, UserOAuthCredentials credentials) throws FCAClientException {
        if (credentials == null) {
            throw FCAClientException.APIError("401", "No credentials");
        }
        if (liveToken(store, credentials.getRefreshToken(), "refresh") == null) {
            FCAClientException e = FCAClientException.APIError("401", "The refresh token is expired or revoked");
            if (credentials.getListener() != null) {
                credentials.getListener().onOAuthCredentialsRefreshFailed(credentials, e);
            }
            throw e;
        }
        if (credentials.getAccessToken() != null) {
            store.getAsJsonObject("tokens").remove(credentials.getAccessToken());
        }
        issueTokens(store, credentials, false);
        if (credentials.getListener() != null) {
            credentials.getListener().onOAuthCredentialsUpdated(credentials);
        }
    }

    /**
     * The account a call is made for. A social sign-on session names the user; otherwise the access
     * token must be live (an expired one is refreshed first) and belong to the user named.
     */
    private static JsonObject authorize(JsonObject store, UserOAuthCredentials credentials, String userId,
                                        boolean social) throws FCAClientException {
        JsonObject named = userId == null ? null : account(store, userId);
        if (social) {
            if (named == null) {
                throw FCAClientException.APIError("401", "Unknown user");
            }
            return named;
        }
        if (credentials == null) {
            throw FCAClientException.APIError("401", "Not signed in");
        }
        if (liveToken(store, credentials.getAccessToken(), "access") == null) {
            refresh(store, credentials);
        }
        JsonObject account = account(store, str(liveToken(store, credentials.getAccessToken(), "access"), "uid"));
        if (account == null || (userId != null && named != account)) {
            throw FCAClientException.APIError("403", "Not this user's data");
        }
        return account;
    }
    //endregion

    //region Accounts

    public static void doRegisterUser(int environment, Context context, String tag, String email, int appBrand,
                                      boolean social, String gigyaToken, String gigyaSecret,
                                      final FCAAsyncCallback<RegisterUserStatusData, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            String address = email == null ? "" : email.trim();
            if (!EMAIL.matcher(address).matches()) {
                throw FCAClientException.APIError("10", "Invalid email address");
            }
            if (account(store, address) != null) {
                throw FCAClientException.APIError("155", "The email address is already in use");
            }
            JsonObject account = newAccount(store, address);
            String password = temporaryPassword();
            setPassword(account, password);
            mail(app, address, "Welcome - your new account",
                    "Your account " + address + " is ready. Sign in with this temporary password: " + password
                            + "\nYou can change it under Account > Password.");
            return new RegisterUserStatusData(str(account, "uid"), address);
        });
    }

    public static void requestResetPassword(int environment, int appBrand, Context context, String tag, String email,
                                            boolean social, String gigyaToken, String gigyaSecret,
                                            final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = account(store, email);
            if (account == null) {
                throw FCAClientException.APIError("9", "Email address not found");
            }
            String password = temporaryPassword();
            setPassword(account, password);
            account.addProperty("failedSignIns", 0);
            account.remove("locked");
            String address = str(account.getAsJsonObject("profile"), "email");
            mail(app, address, "Your password was reset",
                    "Sign in to " + address + " with this temporary password: " + password);
            return new VADBUpdateResponse("success", "A temporary password was sent to " + address);
        });
    }

    public static void getFullUserProfile(int environment, int appBrand, Context context, String tag,
                                          UserOAuthCredentials credentials, String userId, boolean social,
                                          String gigyaToken, String gigyaSecret,
                                          final FCAAsyncCallback<VADBProfile, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = authorize(store, credentials, userId, social);
            VADBProfile.UserData userData = GSON.fromJson(withUid(account), VADBProfile.UserData.class);
            JsonObject dealer = account.has("dealer") ? account.getAsJsonObject("dealer") : new JsonObject();
            userData.setDealerCode(str(dealer, "code"));
            userData.setDealerLocationSequence(str(dealer, "location"));
            ArrayList<VADBVehicle> vehicles = new ArrayList<>();
            for (JsonElement e : account.getAsJsonArray("garage")) {
                VADBVehicle vehicle = GSON.fromJson(e, VADBVehicle.class);
                // each vehicle comes with its last odometer reading and the warranty that follows from it
                int miles = lastReading(account, vehicle.getVin()).getMileageSchedule().getLastOdometerReading();
                vehicle.setMileage(miles);
                vehicle.setWarranty(Vins.warranty(vehicle.getVin(), miles));
                vehicles.add(vehicle);
            }
            return new VADBProfile(userData, vehicles);
        });
    }

    public static void updateProfile(int environment, int appBrand, Context context, String tag,
                                     UserOAuthCredentials credentials, UpdateProfileRequest.Request.UpdateProfileVADBUser user,
                                     boolean social, String gigyaToken, String gigyaSecret,
                                     final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = authorize(store, credentials, user.getUid(), social);
            if (user.getPwd() != null) {
                if (user.getPwd().isEmpty() || !user.getPwd().equals(user.getConfPwd())) {
                    throw FCAClientException.APIError("9998", "The passwords are missing or don't match");
                }
                setPassword(account, user.getPwd());
                return new VADBUpdateResponse("success", "Password updated");
            }
            if (blank(user.getFirstName()) || blank(user.getLastName()) || blank(user.getEMail())) {
                throw FCAClientException.APIError("9998", "First name, last name and email are required");
            }
            String email = user.getEMail().trim();
            if (!EMAIL.matcher(email).matches()) {
                throw FCAClientException.APIError("9998", "Invalid email address");
            }
            JsonObject other = account(store, email);
            if (other != null && other != account) {
                throw FCAClientException.APIError("155", "The email address is already in use");
            }
            JsonObject profile = new JsonObject();
            profile.addProperty("firstName", user.getFirstName().trim());
            profile.addProperty("lastName", user.getLastName().trim());
            profile.addProperty("email", email);
            profile.addProperty("addressLine1", user.getAddressLine1());
            profile.addProperty("city", user.getCity());
            profile.addProperty("state", user.getState());
            profile.addProperty("zip", user.getZip());
            profile.addProperty("zip4", user.getZip4());
            profile.addProperty("homePhoneAreaCode", user.getHomePhoneAreaCode());
            profile.addProperty("homePhoneNumber", user.getHomePhoneNumber());
            profile.addProperty("mobileAreaCode", user.getMobileAreaCode());
            profile.addProperty("mobilePhoneNumber", user.getMobilePhoneNumber());
            profile.addProperty("workAreaCode", user.getWorkAreaCode());
            profile.addProperty("workPhoneNumber", user.getWorkPhoneNumber());
            account.add("profile", profile);
            return new VADBUpdateResponse("success", "Profile updated");
        });
    }

    /**
     * Changes the password when the old one is right. A wrong old password is answered, not failed:
     * status "false" with error "107", as the screen shows it inline.
     */
    public static void updatePasswordRequest(int environment, UpdatePasswordRequestModel request, Context context,
                                             String tag, UserOAuthCredentials credentials, boolean social,
                                             String gigyaToken, String gigyaSecret,
                                             final FCAAsyncCallback<UpdatePasswordResponseModel, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            UpdatePasswordRequestModel.RequestData data = request.changePasswordRequest.requestData;
            JsonObject account = authorize(store, credentials, data.uid, social);
            String key = hash(nz(data.consumerAppID) + nz(data.uid) + nz(data.oldPassword) + nz(data.newPassword));
            if (!key.equals(data.dataSizeKey)) {
                throw FCAClientException.APIError("9997", "The request doesn't match its data size key");
            }
            if (!passwordMatches(account, data.oldPassword)) {
                return new UpdatePasswordResponseModel("false", "107", "The current password you entered is incorrect.");
            }
            if (blank(data.newPassword)) {
                return new UpdatePasswordResponseModel("false", "108", "Enter a new password.");
            }
            setPassword(account, data.newPassword);
            return new UpdatePasswordResponseModel("true", null, null);
        });
    }

    public static void getMDLGlobalDealer(int environment, int appBrand, Context context, String tag,
                                          UserOAuthCredentials credentials, String userId, boolean social,
                                          String gigyaToken, String gigyaSecret,
                                          final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = authorize(store, credentials, userId, social);
            JsonObject dealer = account.has("dealer") ? account.getAsJsonObject("dealer") : null;
            VADBUpdateResponse response = new VADBUpdateResponse("success", dealer == null ? "No preferred dealer" : null);
            response.globalPrefDealer = dealer == null ? null : str(dealer, "code");
            response.globalPrefDealerLocation = dealer == null ? "000" : str(dealer, "location");
            return response;
        });
    }

    /** Keeps the preferred dealer (code and location sequence); a null code clears it. */
    public static void setMDLGlobalDealer(int environment, int appBrand, Context context, String tag,
                                          UserOAuthCredentials credentials, String userId, String dealerCode,
                                          String dealerLocationSequence, boolean social, String gigyaToken,
                                          String gigyaSecret,
                                          final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = authorize(store, credentials, userId, social);
            VADBUpdateResponse response = new VADBUpdateResponse("success", null);
            if (dealerCode == null) {
                account.remove("dealer");
                response.globalPrefDealerLocation = "000";
            } else {
                JsonObject dealer = new JsonObject();
                dealer.addProperty("code", dealerCode);
                dealer.addProperty("location", dealerLocationSequence == null ? "000" : dealerLocationSequence);
                account.add("dealer", dealer);
                response.globalPrefDealer = dealerCode;
                response.globalPrefDealerLocation = str(dealer, "location");
            }
            return response;
        });
    }

    /**
     * Adds to the garage the registry's vehicles whose owner is the profile's person (name, and
     * email, phone or zip) and that aren't there yet, leaving out vehicles the user removed.
     */
    public static void triggerUserVehicleDiscovery(int environment, int appBrand, Context context, String tag,
                                                   UserOAuthCredentials credentials, String userId, boolean social,
                                                   String gigyaToken, String gigyaSecret,
                                                   final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = authorize(store, credentials, userId, social);
            VADBUpdateResponse response = new VADBUpdateResponse("success", null);
            response.addedVins = discover(account, false);
            response.message = response.addedVins.size() + " vehicle(s) found";
            return response;
        });
    }

    /**
     * Brings the account up to date with the profile just saved: adds the registry's vehicles
     * whose owner it names, removed ones included. Fails when it finds none.
     */
    public static void triggerUserBackendUpdate(int environment, int appBrand, Context context, String tag,
                                                String userId, UserOAuthCredentials credentials, boolean social,
                                                String gigyaToken, String gigyaSecret,
                                                final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = authorize(store, credentials, userId, social);
            ArrayList<String> added = discover(account, true);
            if (added.isEmpty()) {
                throw FCAClientException.APIError("170", "No new vehicles found for this contact information");
            }
            VADBUpdateResponse response = new VADBUpdateResponse("success", added.size() + " vehicle(s) found");
            response.addedVins = added;
            return response;
        });
    }

    private static ArrayList<String> discover(JsonObject account, boolean includeRemoved) {
        JsonObject profile = account.getAsJsonObject("profile");
        List<String> phones = Arrays.asList(
                nz(str(profile, "homePhoneAreaCode")) + nz(str(profile, "homePhoneNumber")),
                nz(str(profile, "mobileAreaCode")) + nz(str(profile, "mobilePhoneNumber")),
                nz(str(profile, "workAreaCode")) + nz(str(profile, "workPhoneNumber")));
        JsonArray removed = account.getAsJsonArray("removedVins");
        ArrayList<String> added = new ArrayList<>();
        for (JsonElement e : Vins.registry()) {
            String vin = str(e.getAsJsonObject(), "vin");
            JsonObject owner = e.getAsJsonObject().getAsJsonObject("owner");
            if (garageEntry(account, vin) != null || (!includeRemoved && removed.contains(new JsonPrimitive(vin)))
                    || !Vins.ownerMatches(owner, str(profile, "firstName"), str(profile, "lastName"),
                    str(profile, "email"), phones, str(profile, "zip"))) {
                continue;
            }
            addToGarage(account, Vins.decode(vin));
            added.add(vin);
        }
        return added;
    }
    //endregion

    //region Garage

    public static void addVehicleByVIN(int environment, int appBrand, Context context, String tag,
                                       UserOAuthCredentials credentials, String userId, String vin, boolean social,
                                       String gigyaToken, String gigyaSecret,
                                       final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = authorize(store, credentials, userId, social);
            String code = vin == null ? "" : vin.trim().toUpperCase(Locale.US);
            if (!Vins.isValid(code)) {
                throw FCAClientException.APIError("160", "Invalid VIN");
            }
            if (garageEntry(account, code) != null) {
                throw FCAClientException.APIError("165", "The vehicle is already in the garage");
            }
            Vins.Vehicle vehicle = Vins.decode(code);
            if (vehicle == null) {
                throw FCAClientException.APIError("161", "The VIN is not of a supported brand");
            }
            if (vehicle.entry == null) {
                throw FCAClientException.APIError("166", "No vehicle found for this VIN");
            }
            addToGarage(account, vehicle);
            VADBUpdateResponse response = new VADBUpdateResponse("success", "Vehicle added");
            response.addedVins = new ArrayList<>(Collections.singletonList(code));
            return response;
        });
    }

    /** Adds a vehicle known only by year, brand and model; it gets a placeholder id, not a VIN. */
    public static void addVehicleByYMM(int environment, int appBrand, Context context, String tag,
                                       UserOAuthCredentials credentials, String userId, String modelYear, int brand,
                                       String modelName, boolean social, String gigyaToken, String gigyaSecret,
                                       final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = authorize(store, credentials, userId, social);
            if (blank(modelYear) || blank(modelName)) {
                throw FCAClientException.APIError("9998", "Year and model are required");
            }
            // Q never appears in a VIN, so the placeholder can't be taken for one.
            String id = String.format(Locale.US, "QYMM%013d", nextId(store));
            JsonObject vehicle = new JsonObject();
            vehicle.addProperty("vin", id);
            vehicle.addProperty("year", modelYear);
            vehicle.addProperty("make", FCABrandTools.getBrandTweddleName(app, brand));
            vehicle.addProperty("model", modelName);
            vehicle.addProperty("ownedVehicle", false);
            vehicle.addProperty("validVINVehicle", false);
            vehicle.add("images", new JsonArray());
            account.getAsJsonArray("garage").add(vehicle);
            VADBUpdateResponse response = new VADBUpdateResponse("success", "Vehicle added");
            response.addedVins = new ArrayList<>(Collections.singletonList(id));
            return response;
        });
    }

    public static void removeVehicle(int environment, int appBrand, Context context, String tag,
                                     UserOAuthCredentials credentials, String userId, String vin, boolean social,
                                     String gigyaToken, String gigyaSecret,
                                     final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = authorize(store, credentials, userId, social);
            JsonObject vehicle = vehicleInGarage(account, vin);
            for (JsonElement image : vehicle.getAsJsonArray("images")) {
                imageFile(app, str(image.getAsJsonObject(), "imageToken")).delete();
            }
            account.getAsJsonArray("garage").remove(vehicle);
            JsonPrimitive removed = new JsonPrimitive(str(vehicle, "vin"));
            if (!account.getAsJsonArray("removedVins").contains(removed)) {
                account.getAsJsonArray("removedVins").add(removed);
            }
            return new VADBUpdateResponse("success", "Vehicle removed");
        });
    }

    public static void setVehicleNickname(int environment, Context context, String tag, String vin, String userId,
                                          String nickname, UserOAuthCredentials credentials, boolean social,
                                          String gigyaToken, String gigyaSecret,
                                          final FCAAsyncCallback<NicknameStatusData, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject vehicle = vehicleInGarage(authorize(store, credentials, userId, social), vin);
            if (blank(nickname)) {
                vehicle.remove("nickName");
            } else {
                vehicle.addProperty("nickName", nickname.trim());
            }
            return new NicknameStatusData(str(vehicle, "vin"), str(vehicle, "nickName"));
        });
    }

    /** Keeps a copy of the photo in the store's directory and attaches it to the vehicle. */
    public static void addVehicleImage(int environment, Context context, String tag, String userId, String vin,
                                       File imageFile, UserOAuthCredentials credentials, boolean social,
                                       String gigyaToken, String gigyaSecret,
                                       final FCAAsyncCallback<ImageUpdateResponse, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject vehicle = vehicleInGarage(authorize(store, credentials, userId, social), vin);
            if (imageFile == null || !imageFile.isFile()) {
                throw FCAClientException.APIError("400", "No image file");
            }
            String token = randomHex(12);
            File kept = imageFile(app, token);
            kept.getParentFile().mkdirs();
            try {
                Files.copy(imageFile.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new FCAClientException(-1, "The image could not be stored", e);
            }
            JsonObject image = new JsonObject();
            image.addProperty("imageId", "IMG" + nextId(store));
            image.addProperty("imageToken", token);
            image.addProperty("imageURL", Uri.fromFile(kept).toString());
            vehicle.getAsJsonArray("images").add(image);
            return new ImageUpdateResponse(token, str(image, "imageId"), str(image, "imageURL"));
        });
    }

    public static void deleteVehicleImage(int environment, Context context, String tag, String imageToken,
                                          UserOAuthCredentials credentials, boolean social, String userId,
                                          String gigyaToken, String gigyaSecret,
                                          final FCAAsyncCallback<ImageUpdateResponse, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = authorize(store, credentials, userId, social);
            for (JsonElement vehicle : account.getAsJsonArray("garage")) {
                JsonArray images = vehicle.getAsJsonObject().getAsJsonArray("images");
                for (JsonElement e : images) {
                    JsonObject image = e.getAsJsonObject();
                    if (str(image, "imageToken").equals(imageToken)) {
                        images.remove(image);
                        imageFile(app, imageToken).delete();
                        return new ImageUpdateResponse(imageToken, str(image, "imageId"), null);
                    }
                }
            }
            throw FCAClientException.APIError("404", "No such image");
        });
    }

    private static File imageFile(Context app, String token) {
        return new File(new File(new File(app.getFilesDir(), "backend"), "images"), token + ".jpg");
    }

    private static void addToGarage(JsonObject account, Vins.Vehicle vehicle) {
        JsonObject profile = account.getAsJsonObject("profile");
        boolean owned = Vins.ownerMatches(vehicle.owner(), str(profile, "firstName"), str(profile, "lastName"),
                str(profile, "email"), Arrays.asList(
                        nz(str(profile, "homePhoneAreaCode")) + nz(str(profile, "homePhoneNumber")),
                        nz(str(profile, "mobileAreaCode")) + nz(str(profile, "mobilePhoneNumber")),
                        nz(str(profile, "workAreaCode")) + nz(str(profile, "workPhoneNumber"))),
                str(profile, "zip"));
        JsonObject entry = new JsonObject();
        entry.addProperty("vin", vehicle.vin);
        entry.addProperty("year", String.valueOf(vehicle.year));
        entry.addProperty("make", vehicle.simpleMake);
        entry.addProperty("model", vehicle.model);
        entry.addProperty("namePlateDesc", vehicle.model);
        entry.addProperty("ownedVehicle", owned);
        entry.addProperty("validVINVehicle", true);
        entry.addProperty("cvpEnabled", bool(vehicle.entry, "cvp"));
        entry.addProperty("companyCar", bool(vehicle.entry, "companyCar"));
        if (owned) {
            entry.addProperty("dateAquired", str(vehicle.entry, "inServiceDate"));
        }
        entry.add("images", new JsonArray());
        account.getAsJsonArray("garage").add(entry);
        account.getAsJsonArray("removedVins").remove(new JsonPrimitive(vehicle.vin));
    }

    private static JsonObject garageEntry(JsonObject account, String vin) {
        for (JsonElement e : account.getAsJsonArray("garage")) {
            if (str(e.getAsJsonObject(), "vin").equalsIgnoreCase(nz(vin).trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject vehicleInGarage(JsonObject account, String vin) throws FCAClientException {
        JsonObject vehicle = garageEntry(account, vin);
        if (vehicle == null) {
            throw FCAClientException.APIError("167", "The vehicle is not in the garage");
        }
        return vehicle;
    }
    //endregion

    //region Mileage and service history

    /** The vehicle's last odometer reading and its date. */
    public static void getRecommendedMaintenance(int environment, Context context, String tag, String vin,
                                                 String userId, UserOAuthCredentials credentials, boolean social,
                                                 String gigyaToken, String gigyaSecret,
                                                 final FCAAsyncCallback<MaintenanceStatusData, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> lastReading(authorize(store, credentials, userId, social), vin));
    }

    public static void setVehicleMileage(int environment, Context context, String tag, String vin, String userId,
                                         int miles, UserOAuthCredentials credentials, boolean social,
                                         String gigyaToken, String gigyaSecret,
                                         final FCAAsyncCallback<MaintenanceStatusData, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = authorize(store, credentials, userId, social);
            JsonObject vehicle = vehicleInGarage(account, vin);
            if (miles < 0) {
                throw FCAClientException.APIError("400", "Invalid mileage");
            }
            JsonObject reading = new JsonObject();
            reading.addProperty("odometer", miles);
            reading.addProperty("date", System.currentTimeMillis());
            account.getAsJsonObject("mileage").add(str(vehicle, "vin"), reading);
            return lastReading(account, vin);
        });
    }

    /**
     * The latest of the readings known for the VIN: the user's own, the dealer records' and the
     * registry's; of readings on the same day, the highest.
     */
    private static MaintenanceStatusData lastReading(JsonObject account, String vin) {
        String key = nz(vin).trim().toUpperCase(Locale.US);
        int odometer = 0;
        Date date = null;
        List<Object[]> readings = new ArrayList<>();
        JsonObject mileage = account.getAsJsonObject("mileage");
        if (mileage.has(key)) {
            JsonObject own = mileage.getAsJsonObject(key);
            readings.add(new Object[]{own.get("odometer").getAsInt(), new Date(own.get("date").getAsLong())});
        }
        for (ChryslerHistoryItem item : dealerRecords(key)) {
            readings.add(new Object[]{item.getOdometer(), item.getServiceDate()});
        }
        Vins.Vehicle vehicle = Vins.decode(key);
        if (vehicle != null && vehicle.entry != null && vehicle.entry.has("mileage")) {
            readings.add(new Object[]{vehicle.entry.get("mileage").getAsInt(), Vins.date(str(vehicle.entry, "mileageDate"))});
        }
        long latest = Long.MIN_VALUE;
        for (Object[] reading : readings) {
            Date when = (Date) reading[1];
            int miles = (Integer) reading[0];
            long time = when == null ? Long.MIN_VALUE : when.getTime();
            if (date == null && odometer == 0 || time > latest || (time == latest && miles > odometer)) {
                odometer = miles;
                date = when;
                latest = time;
            }
        }
        return new MaintenanceStatusData(odometer, date);
    }

    private static ArrayList<ChryslerHistoryItem> dealerRecords(String vin) {
        ArrayList<ChryslerHistoryItem> items = new ArrayList<>();
        JsonObject records = JsonStore.data("service_history").getAsJsonObject("records");
        if (records.has(vin)) {
            for (JsonElement e : records.getAsJsonArray(vin)) {
                JsonObject r = e.getAsJsonObject();
                items.add(new ChryslerHistoryItem(Vins.date(str(r, "date")), r.get("odometer").getAsInt(),
                        str(r, "dealerName"), str(r, "dealerCity"), str(r, "dealerState"), str(r, "description")));
            }
        }
        return items;
    }

    /** The dealer service records of the VIN; error "2000" when there are none. */
    public static void getChryslerVehicleServiceHistory(int environment, Context context, String tag, String vin,
                                                        String userId, UserOAuthCredentials credentials, boolean social,
                                                        String gigyaToken, String gigyaSecret,
                                                        final FCAAsyncCallback<ChryslerHistoryStatusData, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            authorize(store, credentials, userId, social);
            String key = nz(vin).trim().toUpperCase(Locale.US);
            ArrayList<ChryslerHistoryItem> items = dealerRecords(key);
            if (items.isEmpty()) {
                throw FCAClientException.APIError("2000", "No service history for this VIN");
            }
            return new ChryslerHistoryStatusData(key, items);
        });
    }

    public static void getNonChryslerVehicleServiceHistory(int environment, Context context, String tag, String vin,
                                                           String userId, UserOAuthCredentials credentials,
                                                           boolean social, String gigyaToken, String gigyaSecret,
                                                           final FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> ownRecords(authorize(store, credentials, userId, social), vin));
    }

    public static void addNonChryslerVehicleServiceHistoryItem(int environment, Context context, String tag, String vin,
                                                               String userId, NonChryslerHistoryItem item,
                                                               UserOAuthCredentials credentials, boolean social,
                                                               String gigyaToken, String gigyaSecret,
                                                               final FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = authorize(store, credentials, userId, social);
            JsonArray records = records(account, vehicleInGarage(account, vin));
            checkRecord(item);
            JsonObject record = GSON.toJsonTree(item).getAsJsonObject();
            record.addProperty("id", "R" + nextId(store));
            records.add(record);
            return ownRecords(account, vin);
        });
    }

    public static void updateNonChryslerVehicleServiceHistoryItem(int environment, Context context, String tag,
                                                                  String vin, String userId, NonChryslerHistoryItem item,
                                                                  UserOAuthCredentials credentials, boolean social,
                                                                  String gigyaToken, String gigyaSecret,
                                                                  final FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = authorize(store, credentials, userId, social);
            JsonArray records = records(account, vehicleInGarage(account, vin));
            checkRecord(item);
            records.set(indexOf(records, item.getId()), GSON.toJsonTree(item));
            return ownRecords(account, vin);
        });
    }

    public static void deleteNonChryslerServiceHistoryItem(int environment, Context context, String tag, String vin,
                                                           String userId, String itemId, UserOAuthCredentials credentials,
                                                           boolean social, String gigyaToken, String gigyaSecret,
                                                           final FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = authorize(store, credentials, userId, social);
            JsonArray records = records(account, vehicleInGarage(account, vin));
            records.remove(indexOf(records, itemId));
            return ownRecords(account, vin);
        });
    }

    private static JsonArray records(JsonObject account, JsonObject vehicle) {
        JsonObject all = account.getAsJsonObject("records");
        String vin = str(vehicle, "vin");
        if (!all.has(vin)) {
            all.add(vin, new JsonArray());
        }
        return all.getAsJsonArray(vin);
    }

    private static int indexOf(JsonArray records, String id) throws FCAClientException {
        for (int i = 0; i < records.size(); i++) {
            if (str(records.get(i).getAsJsonObject(), "id").equals(id)) {
                return i;
            }
        }
        throw FCAClientException.APIError("404", "No such service record");
    }

    /** A record needs a date, and at least one service, each of a known category. */
    private static void checkRecord(NonChryslerHistoryItem item) throws FCAClientException {
        if (item == null || item.getService_date() == null || item.getServices_performed() == null
                || item.getServices_performed().isEmpty()) {
            throw FCAClientException.APIError("9998", "A record needs a date and at least one service");
        }
        for (String service : item.getServices_performed()) {
            if (!categoryMap().containsKey(service)) {
                throw FCAClientException.APIError("9998", "Unknown service category " + service);
            }
        }
    }

    private static NonChryslerHistoryStatusData ownRecords(JsonObject account, String vin) {
        ArrayList<NonChryslerHistoryItem> items = new ArrayList<>();
        JsonObject all = account.getAsJsonObject("records");
        String key = nz(vin).trim().toUpperCase(Locale.US);
        for (Map.Entry<String, JsonElement> entry : all.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                for (JsonElement e : entry.getValue().getAsJsonArray()) {
                    items.add(GSON.fromJson(e, NonChryslerHistoryItem.class));
                }
            }
        }
        ArrayList<NonChryslerHistoryServiceCategory> categories = new ArrayList<>();
        for (JsonElement e : JsonStore.data("service_history").getAsJsonArray("categories")) {
            categories.add(GSON.fromJson(e, NonChryslerHistoryServiceCategory.class));
        }
        return new NonChryslerHistoryStatusData(items, categories);
    }

    private static Map<String, String> categoryMap() {
        java.util.HashMap<String, String> map = new java.util.HashMap<>();
        for (JsonElement e : JsonStore.data("service_history").getAsJsonArray("categories")) {
            map.put(str(e.getAsJsonObject(), "code"), str(e.getAsJsonObject(), "description"));
        }
        return map;
    }
    //endregion

    //region Jeep Wave

    /**
     * The Jeep Wave contract of a Jeep vehicle, from the registry, for its owner by name; anyone
     * else, or a vehicle without a contract, is not enrolled ("N").
     */
    public static void getJeepWaveContractStatus(int environment, Context context, String tag, String vin,
                                                 String firstName, String lastName,
                                                 final FCAAsyncCallback<JeepWaveResponseModel, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            Vins.Vehicle vehicle = Vins.decode(vin);
            if (vehicle == null) {
                throw FCAClientException.APIError("160", "Invalid VIN");
            }
            if (vehicle.brand != FCABrandTools.BRAND_JEEP) {
                throw FCAClientException.APIError("404", "Jeep Wave covers Jeep vehicles only");
            }
            JsonObject owner = vehicle.owner();
            JsonObject wave = vehicle.entry != null && vehicle.entry.has("jeepWave") ? vehicle.entry.getAsJsonObject("jeepWave") : null;
            if (wave == null || owner == null || !str(owner, "firstName").equalsIgnoreCase(nz(firstName).trim())
                    || !str(owner, "lastName").equalsIgnoreCase(nz(lastName).trim())) {
                return new JeepWaveResponseModel(vehicle.vin, "N", null, null);
            }
            return new JeepWaveResponseModel(vehicle.vin, str(wave, "status"), str(wave, "contract"), str(wave, "expires"));
        });
    }
    //endregion

    //region Social sign-on (switched off in the app; kept plainly on the store)

    public static void validateSocialLogin(int environment, Context context, String tag, String email, int appBrand,
                                           String gigyaToken, String gigyaSecret,
                                           final FCAAsyncCallback<SocialUser, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> socialUser(existing(store, email)));
    }

    public static void linkSocialToPelvizo(int environment, Context context, String tag, String userId, int appBrand,
                                           String provider, String socialId, String gigyaToken, String gigyaSecret,
                                           final FCAAsyncCallback<SocialLinkResponse, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = existing(store, userId);
            JsonArray social = account.getAsJsonArray("social");
            for (int i = social.size() - 1; i >= 0; i--) {
                if (str(social.get(i).getAsJsonObject(), "provider").equals(provider)) {
                    social.remove(i);
                }
            }
            JsonObject link = new JsonObject();
            link.addProperty("provider", provider);
            link.addProperty("id", socialId);
            social.add(link);
            return new SocialLinkResponse(str(account, "uid"));
        });
    }

    public static void linkAccountInGigya(int environment, Context context, String tag, int appBrand, String userId,
                                          String gigyaId, String gigyaToken, String gigyaSecret,
                                          final FCAAsyncCallback<String, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = existing(store, userId);
            account.addProperty("gigyaId", gigyaId);
            return str(account, "uid");
        });
    }

    /**
     * Registers a user of a social network. When the email has an account the error (type 14 when
     * that account is the one linked to this sign-on id, else 13) carries the account as JSON.
     */
    public static void attemptToRegisterSocialUser(int environment, Context context, String tag, String email,
                                                   String firstName, String lastName, int appBrand, String gigyaId,
                                                   String provider, String socialId, String gigyaToken,
                                                   String gigyaSecret,
                                                   final FCAAsyncCallback<String, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            String address = nz(email).trim();
            JsonObject found = account(store, address);
            if (found != null) {
                int type = gigyaId != null && gigyaId.equals(str(found, "gigyaId")) ? 14 : 13;
                throw new FCAClientException(type, GSON.toJson(socialUser(found)), null);
            }
            if (!EMAIL.matcher(address).matches() || blank(firstName) || blank(lastName)) {
                throw FCAClientException.APIError("9998", "Email, first name and last name are required");
            }
            JsonObject account = newAccount(store, address);
            account.getAsJsonObject("profile").addProperty("firstName", firstName.trim());
            account.getAsJsonObject("profile").addProperty("lastName", lastName.trim());
            account.addProperty("gigyaId", gigyaId);
            JsonObject link = new JsonObject();
            link.addProperty("provider", provider);
            link.addProperty("id", socialId);
            account.getAsJsonArray("social").add(link);
            return str(account, "uid");
        });
    }

    public static void socialCreatePassword(int environment, Context context, String tag, int appBrand, String userId,
                                            String password, String gigyaToken, String gigyaSecret,
                                            final FCAAsyncCallback<String, FCAClientException> callback) {
        call(context, tag, callback, (app, store) -> {
            JsonObject account = existing(store, userId);
            if (blank(password)) {
                throw FCAClientException.APIError("9998", "A password is required");
            }
            setPassword(account, password);
            return str(account, "uid");
        });
    }

    private static SocialUser socialUser(JsonObject account) {
        JsonArray social = account.getAsJsonArray("social");
        GigyaSocialProvider[] ids = new GigyaSocialProvider[social.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new GigyaSocialProvider(str(social.get(i).getAsJsonObject(), "provider"),
                    str(social.get(i).getAsJsonObject(), "id"));
        }
        return new SocialUser(str(account, "uid"), str(account.getAsJsonObject("profile"), "email"), ids);
    }
    //endregion

    //region Store helpers

    /** The account of a user id or email (ignoring case), or null. */
    private static JsonObject account(JsonObject store, String idOrEmail) {
        if (idOrEmail == null) {
            return null;
        }
        String key = idOrEmail.trim();
        for (Map.Entry<String, JsonElement> entry : store.getAsJsonObject("accounts").entrySet()) {
            JsonObject account = entry.getValue().getAsJsonObject();
            if (entry.getKey().equalsIgnoreCase(key)
                    || key.equalsIgnoreCase(str(account.getAsJsonObject("profile"), "email"))) {
                return account;
            }
        }
        return null;
    }

    private static JsonObject existing(JsonObject store, String idOrEmail) throws FCAClientException {
        JsonObject account = account(store, idOrEmail);
        if (account == null) {
            throw FCAClientException.APIError("404", "No account for " + idOrEmail);
        }
        return account;
    }

    private static JsonObject newAccount(JsonObject store, String email) {
        String uid = email.toLowerCase(Locale.US);
        JsonObject accounts = store.getAsJsonObject("accounts");
        while (accounts.has(uid)) {
            uid = email.toLowerCase(Locale.US) + "#" + nextId(store);
        }
        JsonObject account = new JsonObject();
        account.addProperty("uid", uid);
        account.addProperty("failedSignIns", 0);
        JsonObject profile = new JsonObject();
        profile.addProperty("email", email);
        account.add("profile", profile);
        account.add("garage", new JsonArray());
        account.add("removedVins", new JsonArray());
        account.add("records", new JsonObject());
        account.add("mileage", new JsonObject());
        account.add("social", new JsonArray());
        accounts.add(uid, account);
        return account;
    }

    /** The profile with the account's uid, as VADBProfile.UserData reads it. */
    private static JsonObject withUid(JsonObject account) {
        JsonObject json = account.getAsJsonObject("profile").deepCopy();
        json.addProperty("uid", str(account, "uid"));
        // a profile without a name answers it empty, as the service does
        json.addProperty("firstName", nz(str(json, "firstName")));
        json.addProperty("lastName", nz(str(json, "lastName")));
        return json;
    }

    private static long nextId(JsonObject store) {
        long id = store.has("nextId") ? store.get("nextId").getAsLong() : 1000;
        store.addProperty("nextId", id + 1);
        return id;
    }

    private static void setPassword(JsonObject account, String password) throws FCAClientException {
        String salt = randomHex(6);
        account.addProperty("salt", salt);
        account.addProperty("passwordHash", hash(salt + ":" + password));
    }

    private static boolean passwordMatches(JsonObject account, String password) throws FCAClientException {
        return password != null && account.has("passwordHash")
                && hash(str(account, "salt") + ":" + password).equals(str(account, "passwordHash"));
    }

    private static String hash(String text) throws FCAClientException {
        try {
            return FCAVADBHelpers.getDataSizeKey(text);
        } catch (NoSuchAlgorithmException e) {
            throw new FCAClientException(-1, "No SHA-256", e);
        }
    }

    /** Six letters and four digits, as the password rules want both. */
    private static String temporaryPassword() {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            password.append(i < 6 ? (char) ('a' + RANDOM.nextInt(26)) : (char) ('0' + RANDOM.nextInt(10)));
        }
        return password.toString();
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }

    /** Appends a mail to the outbox store, which a user or a test reads. */
    private static void mail(Context app, String to, String subject, String body) {
        JsonObject outbox = JsonStore.load(app, "outbox");
        if (!outbox.has("messages")) {
            outbox.add("messages", new JsonArray());
        }
        JsonObject message = new JsonObject();
        message.addProperty("to", to);
        message.addProperty("from", MAIL_FROM);
        message.addProperty("subject", subject);
        message.addProperty("body", body);
        outbox.getAsJsonArray("messages").add(message);
        JsonStore.save(app, "outbox", outbox);
    }

    private static String str(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static boolean bool(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull() && object.get(name).getAsBoolean();
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String nz(String text) {
        return text == null ? "" : text;
    }
    //endregion
}
