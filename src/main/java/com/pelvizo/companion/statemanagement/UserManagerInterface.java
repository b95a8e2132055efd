package com.pelvizo.companion.statemanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.data.brand.dealer.GetDealersData;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.data.vadb.VADBProfile;
import com.obdaren.fcaclient.data.vadb.VADBVehicle;
import com.obdaren.fcaclient.data.vadb.WarrantyResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.google.gson.Gson;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.data.PelvizoVehicleManager;
import com.pelvizo.companion.util.PelvizoAsyncCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The signed-in or guest user, as the screens see it: profile, garage, preferred dealer, accident
 * reports and credentials, and the server calls that change them. PelvizoUserManager implements
 * it. The nested types are the listener it reports changes to and the tasks it runs.
 */
public interface UserManagerInterface {

    boolean isGuestUser();

    void cancelAllRequestCallbacks(String requestTag);

    UserOAuthCredentials getVADBOauthCredentials();

    boolean hasSocialState();

    boolean isSocialOnlyUser();

    String getUserAddress();

    String getUserCity();

    String getUserState();

    String getUserZip();

    String getSocialProvider();

    String getUserHomePhoneNumber();

    String getUserMobilePhoneNumber();

    String getUserWorkPhoneNumber();

    String getUserId();

    String getUserEmail();

    String getUserPassword();

    void setUserPassword(String password);

    String getUserFirstName();

    String getUserLastName();

    /**
     * The garage by VIN, null when the user has none. The element type is whatever the caller
     * needs of VehicleManagerInterface (implementations return their own vehicle type).
     */
    <T extends VehicleManagerInterface> ArrayMap<String, T> getGarage();

    VehicleManagerInterface getCurrentVehicle();

    PelvizoDealer getPreferredDealer();

    ArrayList<AccidentReport> getAccidentReports();

    Date getGuestNoticeExpiry();

    void setSocialUser(int socialState);

    void switchCurrentlySelectedVehicleTo(String vin);

    void syncUser(String requestTag, PelvizoAsyncCallback<Void, Exception> callback);

    void addVehicleToGarage(String requestTag, String vin, PelvizoAsyncCallback<Void, Exception> callback);

    void addVehicleToGarage(String requestTag, String modelYear, String modelNameDisplay, int brandId,
                            PelvizoAsyncCallback<Void, Exception> callback);

    void removeVehicleFromGarage(String requestTag, String vin, PelvizoAsyncCallback<Void, Exception> callback);

    void addCustomVehicleImage(String requestTag, String vin, String filePath,
                               PelvizoAsyncCallback<Void, Exception> callback);

    void deleteCustomVehicleImage(String requestTag, String vin, PelvizoAsyncCallback<Void, Exception> callback);

    void setVehicleNickname(String requestTag, String vin, String nickname,
                            PelvizoAsyncCallback<Void, Exception> callback);

    void addAccidentReport(AccidentReport accidentReport, boolean delete,
                           PelvizoAsyncCallback<Boolean, Exception> callback);

    void setPreferredDealer(String requestTag, PelvizoDealer preferredDealer,
                            PelvizoAsyncCallback<Void, Exception> callback);

    void setGuestNoticeExpiry(Date noticeExpiry);

    /**
     * Told of every change to the user, so it can be saved and announced. PelvizoApp is the
     * listener of the current user.
     */
    interface DataChangeListener {
        void onUserCredentialsChanged();

        void onUserCredentialsExpired();

        void onUserDataChanged();

        void onVehicleDataChanged(boolean vehicleCountChanged);

        void onCurrentVehicleSwitched(VehicleManagerInterface oldVehicle, VehicleManagerInterface newVehicle);

        void onCurrentVehicleLost();
    }

    /**
     * Runs a piece of local work for the user manager and reports it like the backend calls do:
     * start, then success or failure, then complete, on the main looper.
     */
    abstract class LocalTask<T> {
        private static final Handler MAIN = new Handler(Looper.getMainLooper());

        private final PelvizoAsyncCallback<T, Exception> callback;

        LocalTask(PelvizoAsyncCallback<T, Exception> callback) {
            this.callback = callback;
        }

        protected abstract T doWork() throws Exception;

        public void execute() {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.start();
                    }
                    T result;
                    try {
                        result = doWork();
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.failure(e);
                            callback.complete();
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.success(result);
                        callback.complete();
                    }
                }
            });
        }

        static Context appContext(Context context) {
            return context != null ? context.getApplicationContext() : PelvizoApp.getInstance();
        }
    }

    /**
     * Keeps each user's selected vehicle (its VIN) in private preferences, so a new sign-in on this
     * device selects the vehicle that was selected last.
     */
    final class SelectedVehicleDataTasks {
        static final String PREFERENCES = "selected_vehicle_preferences";

        private SelectedVehicleDataTasks() {
        }

        static SharedPreferences preferences(Context context) {
            return LocalTask.appContext(context).getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        }

        /** The VIN last selected by the user, or null. */
        public static String readSelectedVin(Context context, String userId) {
            return TextUtils.isEmpty(userId) ? null : preferences(context).getString(userId, null);
        }

        /** Stores (or, with clear, forgets) the user's selected VIN. Success carries true. */
        public static class Write extends LocalTask<Boolean> {
            private final Context context;
            private final String userId;
            private final String vin;
            private final boolean clear;

            public Write(Context context, String userId, String vin, boolean clear,
                         PelvizoAsyncCallback<Boolean, Exception> callback) {
                super(callback);
                this.context = context;
                this.userId = userId;
                this.vin = vin;
                this.clear = clear;
            }

            @Override
            protected Boolean doWork() throws Exception {
                if (TextUtils.isEmpty(userId)) {
                    throw new Exception("No user to store the selected vehicle for");
                }
                SharedPreferences.Editor editor = preferences(context).edit();
                if (clear) {
                    editor.remove(userId);
                } else {
                    editor.putString(userId, vin);
                }
                return editor.commit();
            }
        }
    }

    /**
     * Writes an accident report to the app's private storage (accident_reports/USER-TIME.json), or
     * deletes it. Success carries true.
     */
    class AccidentReportWriteTask extends LocalTask<Boolean> {
        private final Context context;
        private final AccidentReport report;
        private final boolean delete;

        public AccidentReportWriteTask(Context context, AccidentReport report, boolean delete,
                                       PelvizoAsyncCallback<Boolean, Exception> callback) {
            super(callback);
            this.context = context;
            this.report = report;
            this.delete = delete;
        }

        @Override
        protected Boolean doWork() throws Exception {
            File dir = new File(appContext(context).getFilesDir(), "accident_reports");
            long time = report.getDate() != null ? report.getDate().getTime() / 1000L : 0L;
            File file = new File(dir, report.getUserId() + "-" + time + ".json");
            if (delete) {
                return !file.exists() || file.delete();
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                new Gson().toJson(report, writer);
            }
            return true;
        }
    }

    /**
     * Applies a profile fetched from VADB to the user: names, address, phones, preferred dealer and
     * garage (vehicles added, updated and removed). A vehicle is then selected if none is: the one
     * the user selected last, else the first. The listener hears what changed, and the caller's
     * callback gets success and complete while its request is still active.
     */
    class PelvizoUserManagerUpdater extends LocalTask<Void> {
        private final Context context;
        private final PelvizoUserManager.Request request;
        private final PelvizoUserManager user;
        private final VADBProfile profile;
        private final DataChangeListener listener;
        private final PelvizoAsyncCallback<Void, Exception> callback;

        public PelvizoUserManagerUpdater(Context context, PelvizoUserManager.Request request, PelvizoUserManager user,
                                         VADBProfile profile, DataChangeListener listener,
                                         PelvizoAsyncCallback<Void, Exception> callback) {
            super(null);
            this.context = context;
            this.request = request;
            this.user = user;
            this.profile = profile;
            this.listener = listener;
            this.callback = callback;
        }

        @Override
        protected Void doWork() {
            boolean userChanged = applyUserData();

            ArrayMap<String, PelvizoVehicleManager> garage = new ArrayMap<>();
            if (user.getGarage() != null) {
                garage.putAll((java.util.Map<String, PelvizoVehicleManager>) (ArrayMap<String, PelvizoVehicleManager>) user.getGarage());
            }
            VehicleManagerInterface oldCurrent = user.getCurrentVehicle();
            String oldCurrentVin = oldCurrent != null ? oldCurrent.getVIN() : null;

            boolean countChanged = false;
            boolean vehicleChanged = false;
            ArrayMap<String, PelvizoVehicleManager> newGarage = new ArrayMap<>();
            List<VADBVehicle> vehicles = profile.getVehicles();
            if (vehicles != null) {
                for (VADBVehicle vehicle : vehicles) {
                    PelvizoVehicleManager known = garage.get(vehicle.getVin());
                    if (known != null) {
                        vehicleChanged |= known.updateWithVADBVehicleData(vehicle, user);
                        newGarage.put(vehicle.getVin(), known);
                    } else {
                        newGarage.put(vehicle.getVin(), new PelvizoVehicleManager(vehicle, user));
                        countChanged = true;
                    }
                }
            }
            for (String vin : garage.keySet()) {
                if (!newGarage.containsKey(vin)) {
                    countChanged = true;
                }
            }
            user.setGarage(newGarage);
            keepMileageAndWarranty(vehicles);

            boolean currentLost = oldCurrentVin != null && !newGarage.containsKey(oldCurrentVin);
            VehicleManagerInterface newCurrent = user.getCurrentVehicle();
            if (newCurrent == null && !currentLost && !newGarage.isEmpty()) {
                String vin = SelectedVehicleDataTasks.readSelectedVin(context, user.getUserId());
                if (vin == null || !newGarage.containsKey(vin)) {
                    vin = newGarage.keyAt(0);
                }
                user.setCurrentlySelectedVehicle(vin);
                newCurrent = user.getCurrentVehicle();
            }

            if (listener != null) {
                if (userChanged) {
                    listener.onUserDataChanged();
                }
                if (countChanged || vehicleChanged) {
                    listener.onVehicleDataChanged(countChanged);
                }
                if (currentLost) {
                    listener.onCurrentVehicleLost();
                } else if (newCurrent != oldCurrent) {
                    listener.onCurrentVehicleSwitched(oldCurrent, newCurrent);
                }
                if (!userChanged && !countChanged && !vehicleChanged && !currentLost && newCurrent == oldCurrent) {
                    listener.onUserCredentialsChanged();
                }
            }

            if (callback != null && user.requestActive(request)) {
                callback.success(null);
                callback.complete();
            }
            user.removeRequest(request);
            return null;
        }

        /**
         * Hands the app the garage's last odometer readings and warranties by VIN, which the
         * dashboard's mileage and warranty cards read.
         */
        private void keepMileageAndWarranty(List<VADBVehicle> vehicles) {
            ArrayMap<String, Integer> mileage = new ArrayMap<>();
            ArrayMap<String, WarrantyResponse> warranty = new ArrayMap<>();
            if (vehicles != null) {
                for (VADBVehicle vehicle : vehicles) {
                    mileage.put(vehicle.getVin(), vehicle.getMileage());
                    if (vehicle.getWarranty() != null) {
                        warranty.put(vehicle.getVin(), vehicle.getWarranty());
                    }
                }
            }
            PelvizoApp.getInstance().onGetCurrentVehicleMileage(mileage);
            PelvizoApp.getInstance().onGetWarrantyInfo(warranty);
        }

        /**
         * The profile names the preferred dealer by code and location only: its details (name,
         * phones, hours, OSS id) come from the dealer lookup and replace the bare dealer while it
         * is still the preferred one.
         */
        private void fillPreferredDealer(final String dealerCode, final String sequence) {
            PelvizoApp app = PelvizoApp.getInstance();
            FCABrandClient.getDealerInfo(app.getFCAEnvironment(), app, "PelvizoUserManagerUpdater", dealerCode, sequence,
                    new FCAAsyncCallback<GetDealersData, FCAClientException>() {
                        @Override
                        public void start() {
                        }

                        @Override
                        public void success(GetDealersData data) {
                            PelvizoDealer dealer = data == null || data.getDealer() == null || data.getDealer().isEmpty()
                                    ? null : PelvizoDealer.makePelvizoDealer(data.getDealer().get(0));
                            PelvizoDealer preferred = user.getPreferredDealer();
                            if (dealer != null && preferred != null && dealerCode.equalsIgnoreCase(preferred.getDealerCode())) {
                                user.setPreferredDealerLocal(dealer);
                            }
                        }

                        @Override
                        public void failure(FCAClientException e) {
                        }

                        @Override
                        public void complete() {
                        }
                    });
        }

        /** Copies the profile's user data; true when anything differed. */
        private boolean applyUserData() {
            var data = profile.getUserData();
            if (data == null) {
                return false;
            }
            boolean changed = false;
            changed |= !TextUtils.equals(user.getUserFirstName(), data.getFirstName());
            changed |= !TextUtils.equals(user.getUserLastName(), data.getLastName());
            changed |= !TextUtils.equals(user.getUserEmail(), data.getEmail());
            changed |= !TextUtils.equals(user.getUserAddress(), data.getAddressLine1());
            changed |= !TextUtils.equals(user.getUserCity(), data.getCity());
            changed |= !TextUtils.equals(user.getUserState(), data.getState());
            changed |= !TextUtils.equals(user.getUserZip(), data.getZip());
            changed |= !TextUtils.equals(user.getUserHomePhoneNumber(), data.getHomePhone());
            changed |= !TextUtils.equals(user.getUserMobilePhoneNumber(), data.getMobilePhone());
            changed |= !TextUtils.equals(user.getUserWorkPhoneNumber(), data.getWorkPhone());
            user.setUserFirstName(data.getFirstName());
            user.setUserLastName(data.getLastName());
            if (!TextUtils.isEmpty(data.getEmail())) {
                user.setUserEmail(data.getEmail());
            }
            user.setUserAddress(data.getAddressLine1());
            user.setUserCity(data.getCity());
            user.setUserState(data.getState());
            user.setUserZip(data.getZip());
            user.setUserHomePhoneNumber(data.getHomePhone());
            user.setUserMobilePhoneNumber(data.getMobilePhone());
            user.setUserWorkPhoneNumber(data.getWorkPhone());

            String dealerCode = data.getDealerCode();
            String sequence = data.getDealerLocationSequence();
            PelvizoDealer dealer = user.getPreferredDealer();
            if (TextUtils.isEmpty(dealerCode)) {
                if (dealer != null) {
                    user.setPreferredDealerLocal(null);
                    changed = true;
                }
            } else if (dealer == null || !dealerCode.equalsIgnoreCase(dealer.getDealerCode())
                    || !TextUtils.equals(sequence, dealer.getDealerLocationSeq())) {
                user.setPreferredDealerLocal(new PelvizoDealer(dealerCode, sequence));
                fillPreferredDealer(dealerCode, sequence);
                changed = true;
            }
            return changed;
        }
    }
}
