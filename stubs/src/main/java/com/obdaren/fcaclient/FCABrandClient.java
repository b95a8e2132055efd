/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The brand services: dealers (search, details, coupons), recalls and recall PDFs, vehicle class
 * equipment, service contracts, the app update notice and the e-store banner. The work is done
 * in-process from the data in backend/ (dealers.json, places.json, coupons.json, recalls.json,
 * equipment.json, contracts.json, app_update.json, estore_banner.json).
 */
package com.obdaren.fcaclient;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obdaren.backend.Backend;
import com.obdaren.backend.JsonStore;
import com.obdaren.backend.Vins;
import com.obdaren.fcaclient.data.app_update.AppUpdateResponseModel;
import com.obdaren.fcaclient.data.brand.dealer.DealerData;
import com.obdaren.fcaclient.data.brand.dealer.DealerDepartmentDay;
import com.obdaren.fcaclient.data.brand.dealer.DealerObject;
import com.obdaren.fcaclient.data.brand.dealer.DealerServices;
import com.obdaren.fcaclient.data.brand.dealer.GetDealersData;
import com.obdaren.fcaclient.data.brand.recall.Recall;
import com.obdaren.fcaclient.data.brand.recall.RecallDetails;
import com.obdaren.fcaclient.data.brand.recall.RecallStatusDataNew;
import com.obdaren.fcaclient.data.brand.recall.VinRecall;
import com.obdaren.fcaclient.data.brand.servicecontract.ServiceContractItem;
import com.obdaren.fcaclient.data.brand.servicecontract.ServiceContractStatusData;
import com.obdaren.fcaclient.data.brand.vehicleequipment.VehicleClassEquipmentDetails;
import com.obdaren.fcaclient.data.brand.vehicleequipment.VehicleClassEquipmentStatusData;
import com.obdaren.fcaclient.data.dealer_coupon.DealerCouponResponse;
import com.obdaren.fcaclient.data.dealer_coupon.ListOfCouponResponse;
import com.obdaren.fcaclient.data.eStore_banner.EstoreResponseModel;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FCABrandClient {

    /** Dealer brand codes by brand int (0, the maker's own brand, is sold by every dealer). */
    private static final String[] DEALER_BRAND_CODES = {"", "C", "Y", "X", "J", "R", "D"};

    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    /** Generation of each request tag; a call whose tag was cancelled after it was made reports nothing. */
    private static final Map<String, Integer> TAG_GENERATIONS = new HashMap<>();

    private FCABrandClient() {
    }

    //region requests

    /** Drops the answers of every call made with this tag that hasn't answered yet. */
    public static void cancelAllRequests(Context context, String tag) {
        cancel(tag);
    }

    static synchronized void cancel(String tag) {
        Integer generation = TAG_GENERATIONS.get(tag);
        TAG_GENERATIONS.put(tag, generation == null ? 1 : generation + 1);
    }

    private static synchronized int generation(String tag) {
        Integer generation = TAG_GENERATIONS.get(tag);
        return generation == null ? 0 : generation;
    }

    /** The callback, muted once its tag is cancelled. */
    static <T> FCAAsyncCallback<T, FCAClientException> tagged(final String tag, final FCAAsyncCallback<T, FCAClientException> callback) {
        final int made = generation(tag);
        return new FCAAsyncCallback<T, FCAClientException>() {
            private boolean live() {
                return callback != null && generation(tag) == made;
            }

            public void start() { if (live()) callback.start(); }

            public void success(T result) { if (live()) callback.success(result); }

            public void failure(FCAClientException error) { if (live()) callback.failure(error); }

            public void complete() { if (live()) callback.complete(); }
        };
    }
    //endregion

    //region dealers

    /**
     * Dealers within radius miles of a place (a zip, a place name such as "Auburn Hills, MI", a
     * place id, or "lat,lng"), nearest first, selling the brand (brand 0: every dealer). A place
     * that isn't known answers no centre and no dealers.
     */
    public static void getDealers(int environment, Context context, String tag, final String query, final int radius,
                                  final int brand, FCAAsyncCallback<GetDealersData, FCAClientException> callback) {
        Backend.call(tagged(tag, callback), new Backend.Work<GetDealersData>() {
            @Override
            public GetDealersData run() {
                double[] centre = resolvePlace(query);
                if (centre == null) {
                    return new GetDealersData(null, null, new ArrayList<DealerData>());
                }
                return new GetDealersData(String.valueOf(centre[0]), String.valueOf(centre[1]),
                        dealersNear(centre[0], centre[1], radius, dealerBrandCode(brand), Integer.MAX_VALUE));
            }
        });
    }

    /** One dealer by its code and location sequence; an unknown dealer answers an empty list. */
    public static void getDealerInfo(int environment, Context context, String tag, final String dealerCode,
                                     final String locationSeq, FCAAsyncCallback<GetDealersData, FCAClientException> callback) {
        Backend.call(tagged(tag, callback), new Backend.Work<GetDealersData>() {
            @Override
            public GetDealersData run() {
                ArrayList<DealerData> found = new ArrayList<>();
                for (JsonElement e : dealers()) {
                    JsonObject d = e.getAsJsonObject();
                    if (str(d, "code").equalsIgnoreCase(dealerCode) && str(d, "locationSeq").equalsIgnoreCase(locationSeq)) {
                        found.add(dealerData(d, null));
                    }
                }
                return new GetDealersData(found.isEmpty() ? null : found.get(0).getDealerObjects().get(0).getDealerShowroomLatitude(),
                        found.isEmpty() ? null : found.get(0).getDealerObjects().get(0).getDealerShowroomLongitude(), found);
            }
        });
    }

    /** The dealer's coupons that haven't expired (coupons.json). */
    public static void getDealerCoupons(Context context, int environment, String tag, final String dealerCode,
                                        FCAAsyncCallback<DealerCouponResponse, FCAClientException> callback) {
        Backend.call(tagged(tag, callback), new Backend.Work<DealerCouponResponse>() {
            @Override
            public DealerCouponResponse run() {
                DealerCouponResponse response = new DealerCouponResponse();
                response.dealerCode = dealerCode;
                Date today = startOfToday();
                for (JsonElement e : JsonStore.data("coupons").getAsJsonArray("coupons")) {
                    JsonObject c = e.getAsJsonObject();
                    boolean atDealer = false;
                    for (JsonElement code : c.getAsJsonArray("dealers")) {
                        atDealer |= code.getAsString().equalsIgnoreCase(dealerCode);
                    }
                    Date expires = parse("MM/dd/yyyy", str(c, "expires"));
                    if (atDealer && (expires == null || !expires.before(today))) {
                        ListOfCouponResponse coupon = JsonStore.GSON.fromJson(c, ListOfCouponResponse.class);
                        response.couponResponses.listOfCouponResponse.add(coupon);
                    }
                }
                return response;
            }
        });
    }

    static String dealerBrandCode(int brand) {
        return brand >= 0 && brand < DEALER_BRAND_CODES.length ? DEALER_BRAND_CODES[brand] : "";
    }

    static JsonArray dealers() {
        return JsonStore.data("dealers").getAsJsonArray("dealers");
    }

    /**
     * The dealers selling the brand code ("" any) within radius miles of the point, nearest first,
     * at most limit of them.
     */
    static ArrayList<DealerData> dealersNear(double lat, double lng, double radius, String brandCode, int limit) {
        List<Object[]> near = new ArrayList<>();
        for (JsonElement e : dealers()) {
            JsonObject d = e.getAsJsonObject();
            double miles = miles(lat, lng, d.get("lat").getAsDouble(), d.get("lng").getAsDouble());
            if (miles <= radius && (brandCode == null || brandCode.isEmpty() || sells(d, brandCode))) {
                near.add(new Object[]{miles, d});
            }
        }
        Collections.sort(near, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Double.compare((Double) a[0], (Double) b[0]);
            }
        });
        ArrayList<DealerData> result = new ArrayList<>();
        for (Object[] n : near) {
            if (result.size() < limit) {
                result.add(dealerData((JsonObject) n[1], (Double) n[0]));
            }
        }
        return result;
    }

    private static boolean sells(JsonObject dealer, String brandCode) {
        for (JsonElement b : dealer.getAsJsonArray("brands")) {
            if (b.getAsString().equalsIgnoreCase(brandCode)) {
                return true;
            }
        }
        return false;
    }

    /** The place's latitude and longitude, from places.json or a "lat,lng" text; null if unknown. */
    private static double[] resolvePlace(String query) {
        if (query == null || query.trim().isEmpty()) {
            return null;
        }
        String q = query.trim();
        String[] parts = q.split(",");
        if (parts.length == 2) {
            try {
                return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            } catch (NumberFormatException ignored) {
                // a place name such as "Troy, MI"
            }
        }
        String bare = q.replaceAll("\\s+", " ");
        for (JsonElement e : JsonStore.data("places").getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            String cityState = str(p, "city") + ", " + str(p, "state");
            if (bare.equalsIgnoreCase(str(p, "zip")) || bare.equalsIgnoreCase(str(p, "placeId"))
                    || bare.equalsIgnoreCase(str(p, "name")) || bare.equalsIgnoreCase(cityState)
                    || bare.equalsIgnoreCase(cityState + " " + str(p, "zip")) || bare.equalsIgnoreCase(str(p, "city"))
                    || (bare.length() > 5 && bare.startsWith(str(p, "zip") + "-"))) {
                return new double[]{p.get("lat").getAsDouble(), p.get("lng").getAsDouble()};
            }
        }
        return null;
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A dealer of dealers.json as the dealer service answers it; distance in miles or null. */
    static DealerData dealerData(JsonObject d, Double miles) {
        JsonObject o = new JsonObject();
        JsonObject phones = d.getAsJsonObject("phones");
        o.addProperty("dealerAddress1", str(d, "address"));
        o.addProperty("dealerCity", str(d, "city"));
        o.addProperty("dealerState", str(d, "state"));
        o.addProperty("dealerZipCode", str(d, "zip"));
        o.addProperty("distance", miles == null ? null : String.format(Locale.US, "%.1f", miles));
        o.addProperty("dealerShowroomLatitude", d.get("lat").getAsString());
        o.addProperty("dealerShowroomLongitude", d.get("lng").getAsString());
        o.addProperty("dealerName", str(d, "name"));
        o.addProperty("onlineServiceSchedulingURL", str(d, "schedulingUrl"));
        o.addProperty("phoneNumber", str(phones, "main"));
        o.addProperty("servicesPhone", str(phones, "service"));
        o.addProperty("bodyShopPhone", str(phones, "bodyShop"));
        o.addProperty("salesPhone", str(phones, "sales"));
        o.addProperty("usedPhone", str(phones, "used"));
        o.addProperty("partsPhone", str(phones, "parts"));
        o.addProperty("website", str(d, "website"));
        o.addProperty("demail", str(d, "email"));
        o.addProperty("ossDealerId", str(d, "ossDealerId"));
        o.addProperty("ossPilotFlag", str(d, "ossPilotFlag"));
        List<String> services = new ArrayList<>();
        for (JsonElement s : d.getAsJsonArray("services")) {
            services.add(s.getAsString());
        }
        if (d.has("pickUpDropOff") && d.get("pickUpDropOff").getAsBoolean()) {
            services.add(DealerServices.PUDO);
        }
        ArrayList<DealerServices> perBrand = new ArrayList<>();
        for (JsonElement b : d.getAsJsonArray("brands")) {
            perBrand.add(new DealerServices(b.getAsString(), services));
        }
        JsonObject hours = d.getAsJsonObject("hours");
        o.add("dealerServices", JsonStore.GSON.toJsonTree(perBrand));
        o.add("salesHours", JsonStore.GSON.toJsonTree(hours(hours, "sales")));
        o.add("serviceHours", JsonStore.GSON.toJsonTree(hours(hours, "service")));
        o.add("partsHours", JsonStore.GSON.toJsonTree(hours(hours, "parts")));
        DealerObject object = JsonStore.GSON.fromJson(o, DealerObject.class);

        ArrayList<DealerObject> objects = new ArrayList<>();
        objects.add(object);
        return new DealerData(str(d, "code"), str(d, "locationSeq"), objects);
    }

    /** A department's week: each day "closed" or "9:00 AM-6:00 PM". */
    private static HashMap<String, DealerDepartmentDay> hours(JsonObject hours, String department) {
        HashMap<String, DealerDepartmentDay> week = new HashMap<>();
        if (hours == null || !hours.has(department)) {
            return week;
        }
        JsonObject days = hours.getAsJsonObject(department);
        for (String day : DAYS) {
            String text = str(days, day);
            if (text.isEmpty()) {
                continue;
            }
            if (text.equalsIgnoreCase("closed")) {
                week.put(day, new DealerDepartmentDay(true, null, null));
            } else {
                String[] span = text.split("-");
                String[] open = span[0].trim().split(" ");
                String[] close = span[1].trim().split(" ");
                week.put(day, new DealerDepartmentDay(false, new DealerDepartmentDay.Time(open[0], open[1]),
                        new DealerDepartmentDay.Time(close[0], close[1])));
            }
        }
        return week;
    }

    //endregion

    //region recalls

    /**
     * The recalls of a VIN: those of recalls.json whose make, model and year range take in the
     * vehicle the VIN decodes to, each marked complete when the VIN is listed as repaired. A VIN
     * that doesn't decode is refused.
     */
    public static void getRecallsForVIN(Context context, String tag, final String vin, int environment,
                                        FCAAsyncCallback<RecallStatusDataNew, FCAClientException> callback) {
        Backend.call(tagged(tag, callback), new Backend.Work<RecallStatusDataNew>() {
            @Override
            public RecallStatusDataNew run() throws FCAClientException {
                Vins.Vehicle vehicle = decode(vin);
                JsonObject data = JsonStore.data("recalls");
                List<String> repaired = new ArrayList<>();
                JsonObject completed = data.getAsJsonObject("completed");
                if (completed != null && completed.has(vin.toUpperCase(Locale.US))) {
                    for (JsonElement n : completed.getAsJsonArray(vin.toUpperCase(Locale.US))) {
                        repaired.add(n.getAsString());
                    }
                }
                ArrayList<Recall> recalls = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("recalls")) {
                    JsonObject r = e.getAsJsonObject();
                    if (!applies(r, vehicle)) {
                        continue;
                    }
                    boolean complete = repaired.contains(str(r, "fcaNumber"));
                    String status = complete ? "COMPLETE"
                            : r.get("remedyAvailable").getAsBoolean() ? "INCOMPLETE" : "INCOMPLETE - REMEDY NOT YET AVAILABLE";
                    recalls.add(new Recall(str(r, "fcaNumber"), str(r, "agencyNumber"), str(r, "description"),
                            str(r, "defect"), str(r, "repair"), str(r, "defectReportDate"), str(r, "issueDate"), status, complete));
                }
                Collections.sort(recalls);
                ArrayList<VinRecall> vinRecalls = new ArrayList<>();
                vinRecalls.add(new VinRecall(vin, String.valueOf(vehicle.year), vehicle.make, vehicle.model,
                        recalls.isEmpty() ? null : new RecallDetails(recalls)));
                return new RecallStatusDataNew(vinRecalls);
            }
        });
    }

    /**
     * A recall's notice as a PDF, made from the recall's own text; an unknown recall number is
     * refused.
     */
    public static void getRecallPdfInputStream(Context context, String tag, final String recallNumber,
                                               FCAAsyncCallback<InputStream, FCAClientException> callback) {
        Backend.call(tagged(tag, callback), new Backend.Work<InputStream>() {
            @Override
            public InputStream run() throws FCAClientException {
                for (JsonElement e : JsonStore.data("recalls").getAsJsonArray("recalls")) {
                    JsonObject r = e.getAsJsonObject();
                    if (str(r, "fcaNumber").equalsIgnoreCase(recallNumber)) {
                        List<String> lines = new ArrayList<>();
                        lines.add("Recall " + str(r, "fcaNumber")
                                + (str(r, "agencyNumber").isEmpty() ? "" : " / NHTSA " + str(r, "agencyNumber")));
                        lines.add(str(r, "description"));
                        lines.add("Applies to: " + str(r, "make") + " " + join(r.getAsJsonArray("models")) + " "
                                + r.get("yearFrom").getAsInt() + "-" + r.get("yearTo").getAsInt());
                        lines.add("Issued: " + str(r, "issueDate"));
                        lines.add("");
                        lines.add("Defect:");
                        lines.add(str(r, "defect"));
                        lines.add("");
                        lines.add("Repair:");
                        lines.add(str(r, "repair"));
                        return new ByteArrayInputStream(Pdf.of(lines));
                    }
                }
                throw FCAClientException.APIError("404", "No recall " + recallNumber);
            }
        });
    }

    private static boolean applies(JsonObject recall, Vins.Vehicle vehicle) {
        if (!str(recall, "make").equalsIgnoreCase(vehicle.make)
                || vehicle.year < recall.get("yearFrom").getAsInt() || vehicle.year > recall.get("yearTo").getAsInt()) {
            return false;
        }
        for (JsonElement m : recall.getAsJsonArray("models")) {
            if (m.getAsString().equalsIgnoreCase(vehicle.model)) {
                return true;
            }
        }
        return false;
    }

    private static Vins.Vehicle decode(String vin) throws FCAClientException {
        Vins.Vehicle vehicle = vin == null ? null : Vins.decode(vin);
        if (vehicle == null) {
            throw FCAClientException.APIError("400", "Invalid VIN " + vin);
        }
        return vehicle;
    }

    /** A one-page PDF of text lines, long lines wrapped, in Helvetica. */
    private static final class Pdf {
        static byte[] of(List<String> paragraphs) {
            StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 56 760 Td\n");
            for (String paragraph : paragraphs) {
                for (String line : wrap(paragraph, 88)) {
                    text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                            .append(") Tj T*\n");
                }
            }
            text.append("ET\n");
            byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);
            String[] objects = {
                    "<< /Type /Catalog /Pages 2 0 R >>",
                    "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                    "<< /Length " + content.length + " >>\nstream\n" + new String(content, StandardCharsets.ISO_8859_1) + "endstream",
                    "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            int[] offsets = new int[objects.length];
            for (int i = 0; i < objects.length; i++) {
                offsets[i] = pdf.length();
                pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
            }
            int xref = pdf.length();
            pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
            for (int offset : offsets) {
                pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
            }
            pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(xref).append("\n%%EOF\n");
            return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
        }

        private static List<String> wrap(String paragraph, int width) {
            List<String> lines = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(line.toString());
            return lines;
        }
    }
    //endregion

    //region vehicle

    /**
     * The equipment of the VIN's vehicle class (equipment.json, by make, model and year); the
     * vehicle's paint, picked from the class's paints by the VIN's serial number, is optional list
     * "P2". A vehicle of no known class is refused.
     */
    public static void getVehicleClassEquipment(Context context, String tag, final String vin,
                                                FCAAsyncCallback<VehicleClassEquipmentStatusData, FCAClientException> callback) {
        Backend.call(tagged(tag, callback), new Backend.Work<VehicleClassEquipmentStatusData>() {
            @Override
            public VehicleClassEquipmentStatusData run() throws FCAClientException {
                Vins.Vehicle vehicle = decode(vin);
                for (JsonElement e : JsonStore.data("equipment").getAsJsonArray("classes")) {
                    JsonObject c = e.getAsJsonObject();
                    if (str(c, "make").equalsIgnoreCase(vehicle.make) && str(c, "model").equalsIgnoreCase(vehicle.model)
                            && vehicle.year >= c.get("yearFrom").getAsInt() && vehicle.year <= c.get("yearTo").getAsInt()) {
                        ArrayList<VehicleClassEquipmentDetails.EquipmentListItem> optional = new ArrayList<>();
                        JsonArray paints = c.getAsJsonArray("paints");
                        ArrayList<VehicleClassEquipmentDetails.Equipment> paint = new ArrayList<>();
                        paint.add(equipment(paints).get((int) (serial(vin) % paints.size())));
                        optional.add(new VehicleClassEquipmentDetails.EquipmentListItem("P2", "Paint", paint));
                        for (JsonElement o : c.getAsJsonArray("optional")) {
                            JsonObject list = o.getAsJsonObject();
                            optional.add(new VehicleClassEquipmentDetails.EquipmentListItem(str(list, "id"), str(list, "desc"),
                                    equipment(list.getAsJsonArray("equipment"))));
                        }
                        return new VehicleClassEquipmentStatusData(new VehicleClassEquipmentDetails(String.valueOf(vehicle.year),
                                vehicle.model, equipment(c.getAsJsonArray("standard")), equipment(c.getAsJsonArray("special")),
                                equipment(c.getAsJsonArray("dealerInstalled")), optional));
                    }
                }
                throw FCAClientException.APIError("404", "No equipment for " + vehicle.year + " " + vehicle.make + " " + vehicle.model);
            }
        });
    }

    private static ArrayList<VehicleClassEquipmentDetails.Equipment> equipment(JsonArray items) {
        ArrayList<VehicleClassEquipmentDetails.Equipment> list = new ArrayList<>();
        if (items != null) {
            for (JsonElement e : items) {
                list.add(new VehicleClassEquipmentDetails.Equipment(str(e.getAsJsonObject(), "code"), str(e.getAsJsonObject(), "desc")));
            }
        }
        return list;
    }

    /** The VIN's serial number: its last six characters, digits counted. */
    private static long serial(String vin) {
        long serial = 0;
        for (char ch : vin.substring(Math.max(0, vin.length() - 6)).toCharArray()) {
            serial = serial * 10 + (Character.isDigit(ch) ? ch - '0' : ch % 10);
        }
        return serial;
    }

    /** The service contracts on the VIN whose owner has this last name (contracts.json). */
    public static void getServiceContract(int environment, Context context, String tag, final String vin,
                                          final String lastName,
                                          FCAAsyncCallback<ServiceContractStatusData, FCAClientException> callback) {
        Backend.call(tagged(tag, callback), new Backend.Work<ServiceContractStatusData>() {
            @Override
            public ServiceContractStatusData run() {
                ArrayList<ServiceContractItem> contracts = new ArrayList<>();
                for (JsonElement e : JsonStore.data("contracts").getAsJsonArray("contracts")) {
                    JsonObject c = e.getAsJsonObject();
                    if (str(c, "vin").equalsIgnoreCase(vin) && str(c, "lastName").equalsIgnoreCase(lastName == null ? "" : lastName.trim())) {
                        Date expires = parse("yyyy-MM-dd", str(c, "expires"));
                        contracts.add(new ServiceContractItem(str(c, "contractNumber"), str(c, "vin"), str(c, "lastName"),
                                str(c, "plan"), parse("yyyy-MM-dd", str(c, "effective")), expires,
                                expires == null ? null : new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(expires),
                                str(c, "expireOdometer"), str(c, "deductible"), str(c, "towing"),
                                str(c, "firstDayRental"), str(c, "maxRental")));
                    }
                }
                return new ServiceContractStatusData(contracts);
            }
        });
    }
    //endregion

    //region notices

    /**
     * The app update notice (app_update.json): shown when the latest Android version is newer than
     * the installed one.
     */
    public static void hitAppUpdatedRequest(final Context context, String tag,
                                            FCAAsyncCallback<AppUpdateResponseModel, FCAClientException> callback) {
        Backend.call(tagged(tag, callback), new Backend.Work<AppUpdateResponseModel>() {
            @Override
            public AppUpdateResponseModel run() {
                AppUpdateResponseModel model = JsonStore.GSON.fromJson(JsonStore.data("app_update"), AppUpdateResponseModel.class);
                String installed = "";
                try {
                    installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ignored) {
                    // unknown: any release is newer
                }
                model.android.showNotification &= newer(model.android.latestVersion, installed);
                return model;
            }
        });
    }

    /** Whether dotted version a is above b ("3.10.0" > "3.9.2"). */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }

    private static int number(String s) {
        String digits = s.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * The e-store banner by its name (estore_banner.json): shown while today is within its dates;
     * an unknown banner answers status "failure".
     */
    public static void hitEstoreBannerRequest(Context context, final String banner,
                                              FCAAsyncCallback<EstoreResponseModel, FCAClientException> callback) {
        Backend.call(tagged(banner, callback), new Backend.Work<EstoreResponseModel>() {
            @Override
            public EstoreResponseModel run() {
                JsonObject banners = JsonStore.data("estore_banner").getAsJsonObject("banners");
                EstoreResponseModel model = new EstoreResponseModel();
                if (banner == null || banners == null || !banners.has(banner)) {
                    model.status = "failure";
                    return model;
                }
                JsonObject b = banners.getAsJsonObject(banner);
                model = JsonStore.GSON.fromJson(b, EstoreResponseModel.class);
                model.status = "success";
                Date today = startOfToday();
                Date from = parse("yyyy-MM-dd", str(b, "startDate"));
                Date to = parse("yyyy-MM-dd", str(b, "endDate"));
                model.showBanner = (from == null || !today.before(from)) && (to == null || !today.after(to));
                return model;
            }
        });
    }
    //endregion

    //region helpers
    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String join(JsonArray items) {
        StringBuilder s = new StringBuilder();
        for (JsonElement e : items) {
            s.append(s.length() > 0 ? "/" : "").append(e.getAsString());
        }
        return s.toString();
    }

    private static Date parse(String format, String text) {
        try {
            return text.isEmpty() ? null : new SimpleDateFormat(format, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Date startOfToday() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }
    //endregion
}
