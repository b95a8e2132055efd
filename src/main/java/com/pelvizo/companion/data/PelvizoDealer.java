/*
 * Adapts fetched dealer data into a location object for lists, filters and detail screens.
 * makePelvizoDealer copies the first DealerObject of a DealerData into the full constructor.
 * Display helpers then build address, phone, distance and opening-hours strings from the inherited
 * fields. Service availability is read through inherited getHas* methods keyed by the dealer brand
 * code current at call time. Lazily built static caches map service ids to localized titles.
 * getCheckDetails can fetch upcoming online-scheduling appointments and then hands off to
 * getCheckDetailsFinish, sharing completion flags with it.
 */
package com.pelvizo.companion.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.brand.dealer.Dealer;
import com.obdaren.fcaclient.data.brand.dealer.DealerData;
import com.obdaren.fcaclient.data.brand.dealer.DealerDepartmentDay;
import com.obdaren.fcaclient.data.brand.dealer.DealerObject;
import com.obdaren.fcaclient.data.brand.dealer.DealerServices;
import com.obdaren.fcaclient.data.mxm.Coupon;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.fiat.companion.R;
import com.google.gson.annotations.Expose;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.Util;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class PelvizoDealer extends Dealer implements PelvizoLocationInterface, Serializable {

    public static final String YES = "Y";
    public static final String NO = "N";

    /**
     * The service ids 0 to 11 are contiguous, and getDefServiceForInt maps each of them to itself.
     * NO_MATCH (-1) marks any other integer.
     */
    public static final int NO_MATCH = -1;
    public static final int PUDO = 0;
    public static final int OLSS = 1;
    public static final int BUSINESS_LINK = 2;
    public static final int SHUTTLE = 3;
    public static final int CPOV = 4;
    public static final int LUBE = 5;
    public static final int PROTECTION = 6;
    public static final int ACCESSORIES = 7;
    public static final int SAT = 8;
    public static final int RENTAL = 9;
    public static final int SPANISH = 10;
    public static final int CUSTOMER_FIRST = 11;

    /**
     * These caches are built on first use and shared by all instances, guarded by the static
     * synchronized accessors. The titles stay as resolved the first time, even if resources change
     * afterwards.
     */
    private static SparseArray<String> mAllServices;
    private static LinkedHashMap<String, Integer> mSortedServices;

    public static final String OSS_NOT_SUPPORTED = "oss_not_supported";


    @Expose
    HashMap<String, DealerDepartmentDay> salesHours;
    @Expose
    HashMap<String, DealerDepartmentDay> serviceHours;
    /**
     * getCheckDetailsFinish sets this to true. Nothing in this class sets it back to false, so it
     * records that at least one check run has finished.
     */
    boolean getCheckDetailsInitialComplete;
    ArrayList<Coupon> dieselCoupons;
    ArrayList<Coupon> gasolineCoupons;
    /**
     * Stays null until a getCheckDetails fetch succeeds or fails. Either outcome replaces it with
     * a new list.
     */
    ArrayList<OSSApptInfo> apptInfo;
    boolean dieselCouponChecksComplete;
    boolean gasolineCouponChecksComplete;
    /**
     * Cleared at the start of each getCheckDetails call and set just before the finish step.
     */
    boolean appointmentChecksComplete;

    public boolean supportsOSS() {
        // True only when the OSS id is non-empty and not the sentinel, the dealer offers OLSS for
        // the current dealer brand code, and the current brand is not Alfa Romeo.
        return mOssDealerId != null && (!TextUtils.isEmpty(mOssDealerId) && !mOssDealerId.equals(OSS_NOT_SUPPORTED)) && hasOLSS() && PelvizoApp.getInstance().getCurrentBrand() != FCABrandTools.BRAND_ALFA_ROMEO;
    }

    /**
     * A minimal constructor that sets only the two identity keys and empty hour maps. Every other
     * inherited field keeps its default.
     */
    public PelvizoDealer(String dealerCode, String dealerLocationSequence) {
        this.dealerCode = dealerCode;
        this.dealerLocationSequence = dealerLocationSequence;
        salesHours = new HashMap<>();
        serviceHours = new HashMap<>();
    }

    /**
     * Assigns each argument directly, so the lists and maps are stored by reference. The hour maps
     * may arrive null; the hour getters later replace a null map with an empty one.
     */
    public PelvizoDealer(String address, String city, String dealerCode, String dealerLocationSequence, String distance,
                       String latitude, String longitude, String name, String state, String zip, String eSchedulingURL,
                       ArrayList<DealerServices> dealerServices, String phone, String servicePhone, String bodyShopPhone,
                       String salesPhone, String usedPhone, String partsPhone, String url, String email,
                       HashMap<String, DealerDepartmentDay> salesHours,
                       HashMap<String, DealerDepartmentDay> serviceHours, String ossDealerId, String ossPilotFlag) {

        this.address=address;
        this.city=city;
        this.dealerCode=dealerCode;
        this.distance=distance;
        this.dealerLocationSequence=dealerLocationSequence;
        this.latitude=latitude;
        this.longitude=longitude;
        this.name=name;
        this.state=state;
        this.zipCode=zip;
        this.eSchedulingURL=eSchedulingURL;
        this.dealerServices=dealerServices;
        this.phone=phone;
        this.servicePhone=servicePhone;
        this.bodyShopPhone=bodyShopPhone;
        this.salesPhone=salesPhone;
        this.usedPhone=usedPhone;
        this.partsPhone = partsPhone;
        this.url=url;
        this.email=email;
        this.salesHours=salesHours;
        this.serviceHours=serviceHours;
        this.mOssDealerId=ossDealerId;
        this.mOssPilotFlag=ossPilotFlag;

    }

    /**
     * Returns null when dealerData is null or has no dealer objects. Otherwise only the first
     * DealerObject is used, while the dealer code and location sequence come from dealerData
     * itself.
     */
    public static PelvizoDealer makePelvizoDealer(DealerData dealerData) {
        PelvizoDealer dealer = null;
        if (dealerData != null && !dealerData.getDealerObjects().isEmpty()) {
            DealerObject dealerObject = dealerData.getDealerObjects().get(0);
            dealer = new PelvizoDealer(dealerObject.getDealerAddress1(), dealerObject.getDealerCity(), dealerData.getDealerCode(), dealerData.getLocationSeq(),
                    dealerObject.getDistance(), dealerObject.getDealerShowroomLatitude(), dealerObject.getDealerShowroomLongitude(), dealerObject.getDealerName(),
                    dealerObject.getDealerState(), dealerObject.getDealerZipCode(), dealerObject.getOnlineServiceSchedulingURL(), dealerObject.getDealerServices(),
                    dealerObject.getPhoneNumber(), dealerObject.getServicesPhone(),dealerObject.getBodyShopPhone(), dealerObject.getSalesPhone(), dealerObject.getUsedPhone(),
                    dealerObject.getPartsPhone(), dealerObject.getWebsite(), dealerObject.getDemail(), dealerObject.getSalesHours(), dealerObject.getServiceHours(),
                    dealerObject.getOssDealerId(), dealerObject.getOssPilotFlag());
        }
        return dealer;
    }

    public String getLocationTitle() {
        return name;
    }

    @Override
    public String getCityStateString() {
        return city + ", " + state;
    }

    @Override
    public String getDealerPhoneNumber() {
        // Returns the first non-empty number in the order main, sales, service, parts, body shop,
        // and null when all of them are empty. The used-car phone is never considered. Example:
        // phone "" and salesPhone "555-0100" gives "555-0100".
        return !TextUtils.isEmpty(getPhone()) ? this.getPhone()
                : !TextUtils.isEmpty(getSalesPhone()) ? this.getSalesPhone()
                : !TextUtils.isEmpty(getServicePhone()) ? this.getServicePhone()
                : !TextUtils.isEmpty(getPartsPhone()) ? this.getPartsPhone()
                : !TextUtils.isEmpty(getBodyShopPhone()) ? this.getBodyShopPhone()
                : null;
    }

    public String getDealerWebsite() {
        // Lower-cases the whole URL, path included. A null url makes this call throw.
        return this.getUrl().toLowerCase();
    }

    public String getDealerAddress() {
        // Picks the format by which parts are present. All four gives "address | city, state zip".
        // No address gives "city, state zip". Neither address nor city gives "state zip". Any
        // other mix, such as an address without a state, falls to the zip alone. The zip always
        // passes through Util.formatZipCode.
        if (!TextUtils.isEmpty(this.getAddress()) && !TextUtils.isEmpty(this.getCity()) && !TextUtils.isEmpty(this.getState()) && !TextUtils.isEmpty(this.getZipCode())) {
            return this.getAddress() + " | " + this.getCity() + ", " + this.getState() + " " + Util.formatZipCode(this.getZipCode());
        } else if (TextUtils.isEmpty(this.getAddress()) && !TextUtils.isEmpty(this.getCity()) && !TextUtils.isEmpty(this.getState()) && !TextUtils.isEmpty(this.getZipCode())) {
            return this.getCity() + ", " + this.getState() + " " + Util.formatZipCode(this.getZipCode());
        } else if (TextUtils.isEmpty(this.getAddress()) && TextUtils.isEmpty(this.getCity()) && !TextUtils.isEmpty(this.getState()) && !TextUtils.isEmpty(this.getZipCode())) {
            return this.getState() + " " + Util.formatZipCode(this.getZipCode());
        } else {
            return Util.formatZipCode(this.getZipCode());
        }
    }

    public String getServiceTiming() {
        // Matches the map key to Util.getWeekDay() ignoring case, so the keys must use the same
        // day naming. Time and am/pm are joined without a space: open "9:00"/"AM" and close
        // "6:00"/"PM" give "Open Today: 9:00AM - 6:00PM". An empty map or no matching key returns
        // null.
        for (Map.Entry<String, DealerDepartmentDay> entry : getServiceHours().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(Util.getWeekDay())) {
                if (!entry.getValue().isClosed()) {
                    return "Open Today: " + entry.getValue().getOpen().getTime() + entry.getValue().getOpen().getAmpm()
                            + " - " + entry.getValue().getClose().getTime() + entry.getValue().getClose().getAmpm();
                } else {
                    return "Close Today";
                }
            }
        }

        return null;
    }

    public String getDealershipCityLine() {
        // Uses getDisplayZip, unlike getDealerAddress, which formats the zip through
        // Util.formatZipCode.
        return city + ", " + state + " " + getDisplayZip();
    }

    @Override
    public String getLocationDistanceMiles(final double latitude, final double longitude) {
        // A distance is computed only when the dealer has coordinates, no stored distance, and
        // both caller coordinates are non-zero. A zero in either caller coordinate is treated as
        // an unknown position. The result is formatted to one decimal in US locale, for example
        // 12.37 becomes "12.4".
        if (!TextUtils.isEmpty(this.latitude) && !TextUtils.isEmpty(this.longitude)) {
            if (TextUtils.isEmpty(this.distance) && latitude != 0 && longitude != 0) {
                // Double.parseDouble throws NumberFormatException if a stored coordinate string is
                // not numeric.
                float dist = Util.getDistanceFrom(latitude, longitude, Double.parseDouble(this.latitude), Double.parseDouble(this.longitude));
                return String.format(Locale.US, "%.1f", dist);
            }
            // With coordinates present, the stored distance is returned as is. It can be empty or
            // null when the caller position was zero.
            return this.distance;
        }
        // Without coordinates, an empty or null stored distance becomes "0".
        return TextUtils.isEmpty(this.distance) ? "0" : this.distance;
    }

    @Override
    public Drawable getLocationIcon(Context context, int targetBrand) {
        // Shows the brand star only when this dealer matches the user's preferred dealer on both
        // code and location sequence, ignoring case. Any other dealer gets null, meaning no icon.
        Dealer dealer = PelvizoApp.getInstance().getCurrentUser().getPreferredDealer();
        if (dealer != null && dealer.getDealerCode().equalsIgnoreCase(this.dealerCode) && dealer.getDealerLocationSeq().equalsIgnoreCase(this.dealerLocationSequence)) {
            return ContextCompat.getDrawable(context, BrandUtil.getBrandStarSmall(targetBrand));
        } else {
            return null;
        }
    }

    public String getLocationSubtitle() {
        return city + ", " + state;
    }

    public double getLocationLatitude() {
        return Util.getDoubleCoordinateFromString(this.latitude);
    }

    public double getLocationLongitude() {
        return Util.getDoubleCoordinateFromString(this.longitude);
    }

    public String getLocationId() {
        return dealerCode;
    }

    @Override
    public String getDealerLocationSequence() {
        return dealerLocationSequence;
    }

    public String getSchedulingURL() {

        return eSchedulingURL;
    }


    @Override
    public boolean meetsFilterRequirement(Object filterParameter) {
        try {
            // Unboxing an Integer works. Any other type throws ClassCastException, which is caught
            // below. A null argument throws NullPointerException, which that catch does not cover.
            int service = (int) filterParameter;

            // Because getDefServiceForInt is the identity on 0 to 11, this step only checks the
            // range. For example, 12 becomes NO_MATCH and the filter rejects the dealer.
            int serviceId = getDefServiceForInt(service);

            if (serviceId == NO_MATCH) {
                if (PelvizoApp.getInstance() != null) {
                    PelvizoApp.getInstance().log(PelvizoDealer.class.getName(), "filterParameter must be a @Dealer.Service integer");
                }

                return false;
            } else {
                return hasService(serviceId);
            }
        } catch (ClassCastException cce) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(PelvizoDealer.class.getName(), "filterParameter must be a @Dealer.Service integer");
            }

            return false;
        }
    }

    //region services/amenities
    private static synchronized SparseArray<String> getAllServices(Context context) {
        // Keys are the service ids and values are titles read from the application context's
        // resources. The array is created once and then reused for every caller.
        if (mAllServices == null) {
            Resources res = context.getApplicationContext().getResources();

            mAllServices = new SparseArray<String>();
            mAllServices.put(PUDO, res.getString(R.string.DealerServices_Pick_up_drop_Title));
            mAllServices.put(OLSS, res.getString(R.string.DealerServices_Olss_Title));
            mAllServices.put(BUSINESS_LINK, res.getString(R.string.DealerServices_BusinessLink_Title));
            mAllServices.put(SHUTTLE, res.getString(R.string.DealerServices_Shuttle_Title));
            mAllServices.put(CPOV, res.getString(R.string.DealerServices_CertifiedPreOwnedVehicles_Title));
            mAllServices.put(LUBE, res.getString(R.string.DealerServices_ExpressLube_Title));
            mAllServices.put(PROTECTION, res.getString(R.string.DealerServices_ServiceContract_Title));
            mAllServices.put(ACCESSORIES, res.getString(R.string.DealerServices_PelvizoAccessories_Title));
            mAllServices.put(SAT, res.getString(R.string.DealerServices_SaturdayService_Title));
            mAllServices.put(RENTAL, res.getString(R.string.DealerServices_RentalService_Title));
            mAllServices.put(SPANISH, res.getString(R.string.DealerServices_SpanishPersonnel_Title));
            mAllServices.put(CUSTOMER_FIRST, res.getString(R.string.DealerServices_CustomerFirst_Title));
        }

        return mAllServices;
    }

    public static synchronized Map<String, Integer> getSortedServices(final Context context) {
        // Inverts the id-to-title cache into title-to-id. SparseArray iterates keys in ascending
        // order, so the map is ordered by id, not by title. If two services shared a title, the
        // later id would overwrite the value but keep the first entry's position.
        if (mSortedServices == null) {
            SparseArray<String> services = getAllServices(context);
            Integer serviceId;
            String title;
            mSortedServices = new LinkedHashMap<>();

            for (int i = 0; i < services.size(); ++i) {
                serviceId = services.keyAt(i);
                title = services.get(serviceId);
                mSortedServices.put(title, serviceId);
            }
        }
        // Returns a shallow clone, so callers can change their map without touching the shared
        // cache. The cast is unchecked because clone returns Object.
        return ((Map<String, Integer>)mSortedServices.clone());
    }

    public ArrayList<String> getDisplayListOfSupportedServices(Context context) {
        // Collects the title of each service whose brand-keyed flag is true, in id order, before
        // sorting.
        SparseArray<String> allServices = getAllServices(context);
        ArrayList<String> returnList = new ArrayList<>();

        if (hasPUDO()) {
            returnList.add(allServices.get(PUDO));
        }

        if (hasOLSS()) {
            returnList.add(allServices.get(OLSS));
        }

        if (hasBusinessLink()) {
            returnList.add(allServices.get(BUSINESS_LINK));
        }

        if (hasShuttle()) {
            returnList.add(allServices.get(SHUTTLE));
        }

        if (hasCPOV()) {
            returnList.add(allServices.get(CPOV));
        }

        if (hasExpressLube()) {
            returnList.add(allServices.get(LUBE));
        }

        if (hasServiceContract()) {
            returnList.add(allServices.get(PROTECTION));
        }

        if (hasPelvizo()) {
            returnList.add(allServices.get(ACCESSORIES));
        }

        if (hasSatService()) {
            returnList.add(allServices.get(SAT));
        }

        if (hasRentalService()) {
            returnList.add(allServices.get(RENTAL));
        }

        if (hasSpanishPersonnel()) {
            returnList.add(allServices.get(SPANISH));
        }

        if (isCustomerFirst()) {
            returnList.add(allServices.get(CUSTOMER_FIRST));
        }

        // Sorts by String.compareTo, so the list is ordered by title text and upper-case letters
        // sort before lower-case ones.
        Collections.sort(returnList);

        return returnList;
    }

    /**
     * Reads the title fresh from the given context on every call instead of using the cached
     * array. Any id outside 0 to 11 gives an empty string.
     */
    public static synchronized String getService(@Service int service, Context context) {
        switch (service) {
            case PUDO:
                return context.getResources().getString(R.string.DealerServices_Pick_up_drop_Title);
            case OLSS:
                return context.getResources().getString(R.string.DealerServices_Olss_Title);
            case BUSINESS_LINK:
                return context.getResources().getString(R.string.DealerServices_BusinessLink_Title);
            case SHUTTLE:
                return context.getResources().getString(R.string.DealerServices_Shuttle_Title);
            case CPOV:
                return context.getResources().getString(R.string.DealerServices_CertifiedPreOwnedVehicles_Title);
            case LUBE:
                return context.getResources().getString(R.string.DealerServices_ExpressLube_Title);
            case PROTECTION:
                return context.getResources().getString(R.string.DealerServices_ServiceContract_Title);
            case ACCESSORIES:
                return context.getResources().getString(R.string.DealerServices_PelvizoAccessories_Title);
            case SAT:
                return context.getResources().getString(R.string.DealerServices_SaturdayService_Title);
            case RENTAL:
                return context.getResources().getString(R.string.DealerServices_RentalService_Title);
            case SPANISH:
                return context.getResources().getString(R.string.DealerServices_SpanishPersonnel_Title);
            case CUSTOMER_FIRST:
                return context.getResources().getString(R.string.DealerServices_CustomerFirst_Title);
            default:
                return "";
        }
    }

    /**
     * Sends each id to its brand-keyed check. Note that ACCESSORIES maps to hasPelvizo and
     * PROTECTION to hasServiceContract. Unknown ids return false.
     */
    public boolean hasService(@Service int service) {
        switch (service) {
            case PUDO:
                return hasPUDO();
            case OLSS:
                return hasOLSS();
            case BUSINESS_LINK:
                return hasBusinessLink();
            case SHUTTLE:
                return hasShuttle();
            case CPOV:
                return hasCPOV();
            case LUBE:
                return hasExpressLube();
            case PROTECTION:
                return hasServiceContract();
            case ACCESSORIES:
                return hasPelvizo();
            case SAT:
                return hasSatService();
            case RENTAL:
                return hasRentalService();
            case SPANISH:
                return hasSpanishPersonnel();
            case CUSTOMER_FIRST:
                return isCustomerFirst();
            default:
                return false;
        }
    }

    /**
     * Each has* method passes BrandUtil.getDealerBrandCode() to an inherited getter. Results
     * therefore follow the brand current at call time, not the brand at load time.
     */
    public boolean hasOLSS() {
        return getHasOLSS(BrandUtil.getDealerBrandCode());
    }

    public boolean hasPUDO() {
        return getHasPickUpNDropService(BrandUtil.getDealerBrandCode());
    }

    public boolean hasBusinessLink() {
        return getHasBusinessLink(BrandUtil.getDealerBrandCode());
    }

    public boolean hasServiceContract() {
        return getHasPelvizoProtection(BrandUtil.getDealerBrandCode());
    }

    public boolean isCustomerFirst() {
        return getIsCustomerFirst(BrandUtil.getDealerBrandCode());
    }

    public boolean hasShuttle() {
        return getHasShuttle(BrandUtil.getDealerBrandCode());
    }

    public boolean hasSpanishPersonnel() {
        return getHasSpanishPersonnel(BrandUtil.getDealerBrandCode());
    }

    public boolean hasExpressLube() {
        return getHasExpressLube(BrandUtil.getDealerBrandCode());
    }

    public boolean hasCPOV() {
        return getHasCPOV(BrandUtil.getDealerBrandCode());
    }

    public boolean hasPelvizo() {
        // The accessories flag is read through getHasAccessories.
        return getHasAccessories(BrandUtil.getDealerBrandCode());
    }

    public boolean hasRentalService() {
        return getHasRentalService(BrandUtil.getDealerBrandCode());
    }

    public boolean hasSatService() {
        return getHasSatService(BrandUtil.getDealerBrandCode());
    }
    //endregion

    public boolean isGetCheckDetailsInitialComplete() {
        return getCheckDetailsInitialComplete;
    }

    public ArrayList<Coupon> getDieselCoupons() {
        return dieselCoupons;
    }

    public ArrayList<Coupon> getGasolineCoupons() {
        return gasolineCoupons;
    }

    public ArrayList<OSSApptInfo> getApptInfo() {
        return apptInfo;
    }

    public HashMap<String, DealerDepartmentDay> getSalesHours() {
        // The full constructor can store a null map. This getter stores and returns an empty map
        // instead, so later calls share that same instance.
        if (salesHours == null) {
            salesHours = new HashMap<String, DealerDepartmentDay>();
        }
        return salesHours;
    }

    public HashMap<String, DealerDepartmentDay> getServiceHours() {
        if (serviceHours == null) {
            serviceHours = new HashMap<String, DealerDepartmentDay>();
        }
        return serviceHours;
    }

    /**
     * Loads the upcoming appointments for the given VIN at this dealer when requested
     * and the dealer supports online scheduling, then signals the callback.
     *
     * @param context
     * @param getAppointments whether to load appointments
     * @param vin
     * @param token
     * @param finishedCallback notified when the checks are done, may be null
     */
    public void getCheckDetails(Context context,
                                boolean getAppointments,
                                String vin,
                                String token,
                                final PelvizoAsyncCallback<Void, Exception> finishedCallback) {

        // Reset before any work, so a read of this flag while a fetch is in progress sees the run
        // as unfinished.
        appointmentChecksComplete = false;

        // start is invoked synchronously, before any fetch begins.
        if (finishedCallback != null) {
            finishedCallback.start();
        }

        // The fetch runs only when requested and the OSS id is non-null, non-empty and not the
        // sentinel. This gate does not check hasOLSS or the current brand, as supportsOSS does.
        if (getAppointments && getOSSDealerId() != null && (!TextUtils.isEmpty(getOSSDealerId()) && !OSS_NOT_SUPPORTED.equals(getOSSDealerId()))) {
            FCAOSSClient.getInstance().getAllAppointmentsForVIN(PelvizoApp.getInstance().getFCAEnvironment(), context, vin, getOSSDealerId(), getOssPilotFlag(), token, new FCAAsyncCallback<ArrayList<OSSApptInfo>, FCAClientException>() {
                @Override
                public void start() {

                }

                @Override
                public void success(ArrayList<OSSApptInfo> result) {

                    // Replaces apptInfo with a new list of appointments scheduled at or after the
                    // current time. An appointment exactly at the current millisecond is kept; one
                    // a millisecond earlier is dropped.
                    apptInfo = new ArrayList<>();
                    long currentDate = new Date().getTime();
                    // keep only appointments that are not in the past
                    for(int i = 0; i < result.size(); i++) {
                        OSSApptInfo appt = result.get(i);

                        if (appt.getScheduledTime().getTime() >= currentDate) {
                            apptInfo.add(appt);
                        }
                    }
                }

                @Override
                public void failure(FCAClientException e) {
                    // A failed request leaves an empty list, so apptInfo alone does not tell a
                    // failure apart from having no upcoming appointments.
                    apptInfo = new ArrayList<>();
                }

                @Override
                public void complete() {
                    // The finish step runs from complete, so the outer callback is told success
                    // after either inner outcome, provided the client calls complete.
                    appointmentChecksComplete = true;
                    getCheckDetailsFinish(finishedCallback);
                }
            });
        } else {
            // With no fetch, the finish step runs synchronously. The callback therefore fires
            // before getCheckDetails returns.
            appointmentChecksComplete = true;
            getCheckDetailsFinish(finishedCallback);
        }
    }

    /**
     * Marks the initial checks as complete and invokes the callback's
     * {@link PelvizoAsyncCallback#success(Object) success} and {@link PelvizoAsyncCallback#complete() complete}
     * methods.
     *
     * @param finishedCallback may be null
     */
    private void getCheckDetailsFinish(PelvizoAsyncCallback<Void, Exception> finishedCallback) {
        // Nothing in this class calls the callback's failure method, so a failed appointment fetch
        // still reaches success here.
        getCheckDetailsInitialComplete = true;

        if (finishedCallback != null) {
            finishedCallback.success(null);
            finishedCallback.complete();
        }
    }

    /**
     * Has no members and no value constraint and is dropped after compilation. It marks service id
     * parameters but does not restrict their values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Service {
    }

    /**
     * Maps each of 0 to 11 to the constant of the same value and anything else to NO_MATCH. For
     * example, 7 gives ACCESSORIES (7) and 12 gives -1.
     */
    public static int getDefServiceForInt(int service) {
        switch (service) {
            case 0:
                return PUDO;

            case 1:
                return OLSS;

            case 2:
                return BUSINESS_LINK;

            case 3:
                return SHUTTLE;

            case 4:
                return CPOV;

            case 5:
                return LUBE;

            case 6:
                return PROTECTION;

            case 7:
                return ACCESSORIES;

            case 8:
                return SAT;

            case 9:
                return RENTAL;

            case 10:
                return SPANISH;

            case 11:
                return CUSTOMER_FIRST;

            default:
                return NO_MATCH;
        }
    }
}
