/*
 * Stand-in for the maker's backend client library (com.obdaren.nextgenclient), which no registry serves.
 * The client of the phone pairing service: vehicles, their head units, the phones tested with a head
 * unit (by network and maker), pairing steps and feature support for a phone on a head unit. The work is
 * done in-process from backend/nextgen.json; each call answers on the main looper, start → success or
 * failure → complete, unless its tag's requests were cancelled first. A test instance id encodes its
 * head unit, phone and software version: system id * 100000 + phone id * 100 + version number (from 1).
 * The environment argument picks the service's server; every environment answers alike here.
 */
package com.obdaren.nextgenclient;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obdaren.backend.Backend;
import com.obdaren.backend.JsonStore;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.nextgenclient.data.NextGenFeatureSection;
import com.obdaren.nextgenclient.data.NextGenNetwork;
import com.obdaren.nextgenclient.data.NextGenQuickGuideSection;
import com.obdaren.nextgenclient.data.NextGenSystem;
import com.obdaren.nextgenclient.data.NextGenSystemsResponse;
import com.obdaren.nextgenclient.data.NextGenVehicleBrand;
import com.obdaren.tweddleclient.TweddleContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public final class NextGenClient {

    /** Per request tag, how many times its requests were cancelled; a request answers only if unchanged. */
    private static final Map<String, Integer> CANCEL_ROUNDS = new HashMap<>();

    private NextGenClient() {
    }

    private static synchronized int round(String tag) {
        Integer round = CANCEL_ROUNDS.get(tag);
        return round == null ? 0 : round;
    }

    /** Drops the answers of every request sent with that tag and not answered yet. */
    public static synchronized void cancelAllRequests(Context context, String tag) {
        CANCEL_ROUNDS.put(tag, round(tag) + 1);
    }

    private static <T> void call(final String tag, final NextGenAsyncCallback<T, Exception> callback, Backend.Work<T> work) {
        final int round = round(tag);
        Backend.call(new Backend.Steps<T>() {
            private boolean live() {
                return round == round(tag);
            }

            public void start() {
                if (live()) callback.start();
            }

            public void success(T result) {
                if (live()) callback.success(result);
            }

            public void failure(FCAClientException error) {
                if (live()) callback.failure(error);
            }

            public void complete() {
                if (live()) callback.complete();
            }
        }, work);
    }

    // ---- data ----

    private static JsonObject data() {
        return JsonStore.data("nextgen");
    }

    private static JsonObject byField(String list, String field, String value, String what) throws FCAClientException {
        for (JsonElement e : data().getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(String.valueOf(value).trim())) {
                return e.getAsJsonObject();
            }
        }
        throw TweddleContent.notFound(what + " " + value);
    }

    private static JsonObject system(int id) throws FCAClientException {
        return byField("systems", "id", String.valueOf(id), "Head unit");
    }

    private static JsonObject phone(int id) throws FCAClientException {
        return byField("phones", "id", String.valueOf(id), "Phone");
    }

    private static int number(String id, String what) throws FCAClientException {
        try {
            return Integer.parseInt(id.trim());
        } catch (RuntimeException e) {
            throw TweddleContent.notFound(what + " " + id);
        }
    }

    private static boolean lists(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** The fitment of that vehicle (brand as shown or simple, model as shown, model year). */
    private static JsonObject fitment(String brand, String year, String model) throws FCAClientException {
        int y = number(year, "Model year");
        for (JsonElement e : data().getAsJsonArray("fitments")) {
            JsonObject fitment = e.getAsJsonObject();
            if (fitment.get("brand").getAsString().equals(TweddleContent.key(brand))
                    && TweddleContent.key(fitment.get("model").getAsString()).equals(TweddleContent.key(model))
                    && y >= fitment.get("from").getAsInt() && y <= fitment.get("to").getAsInt()) {
                return fitment;
            }
        }
        throw TweddleContent.notFound("Vehicle " + year + " " + brand + " " + model);
    }

    private static String fill(String text, JsonObject system, JsonObject phone) {
        return text.replace("{system}", system != null ? system.get("name").getAsString() : "")
                .replace("{phone}", phone != null ? phone.get("brand").getAsString() + " " + phone.get("name").getAsString() : "");
    }

    /** The major number of a software version ("16.6" → 16). */
    private static int major(String version) {
        String digits = version.replaceAll("^\\D*(\\d+).*$", "$1");
        return digits.matches("\\d+") ? Integer.parseInt(digits) : 0;
    }

    // ---- calls ----

    /** Every vehicle the service knows, by brand (as shown, "Alfa Romeo") and model year. */
    public static void getVehicles(int environment, Context context, String tag,
                                   NextGenAsyncCallback<NextGenVehicleBrand[], Exception> callback) {
        call(tag, callback, new Backend.Work<NextGenVehicleBrand[]>() {
            public NextGenVehicleBrand[] run() {
                Map<String, TreeMap<Integer, ArrayList<NextGenVehicleBrand.NextGenBrandVehicle>>> brands = new LinkedHashMap<>();
                String images = data().get("images").getAsString();
                for (JsonElement e : data().getAsJsonArray("fitments")) {
                    JsonObject fitment = e.getAsJsonObject();
                    String brand = fitment.get("brand").getAsString();
                    String model = fitment.get("model").getAsString();
                    if (!brands.containsKey(brand)) {
                        brands.put(brand, new TreeMap<Integer, ArrayList<NextGenVehicleBrand.NextGenBrandVehicle>>());
                    }
                    for (int year = fitment.get("from").getAsInt(); year <= fitment.get("to").getAsInt(); year++) {
                        if (!brands.get(brand).containsKey(year)) {
                            brands.get(brand).put(year, new ArrayList<NextGenVehicleBrand.NextGenBrandVehicle>());
                        }
                        brands.get(brand).get(year).add(new NextGenVehicleBrand.NextGenBrandVehicle(model,
                                images + "vehicles/" + brand + "/" + TweddleContent.key(model) + ".png"));
                    }
                }
                ArrayList<NextGenVehicleBrand> result = new ArrayList<>();
                for (Map.Entry<String, TreeMap<Integer, ArrayList<NextGenVehicleBrand.NextGenBrandVehicle>>> brand : brands.entrySet()) {
                    ArrayList<NextGenVehicleBrand.NextGenBrandYear> years = new ArrayList<>();
                    for (Map.Entry<Integer, ArrayList<NextGenVehicleBrand.NextGenBrandVehicle>> year : brand.getValue().descendingMap().entrySet()) {
                        years.add(new NextGenVehicleBrand.NextGenBrandYear(year.getKey(), year.getValue()));
                    }
                    result.add(new NextGenVehicleBrand(TweddleContent.brandName(brand.getKey()), years));
                }
                return result.toArray(new NextGenVehicleBrand[0]);
            }
        });
    }

    /** The head units the vehicle can have, and its rear seat unit's id ("0" when none). */
    public static void getSystems(int environment, Context context, String tag, final String brand, final String year,
                                  final String model, NextGenAsyncCallback<NextGenSystemsResponse, Exception> callback) {
        call(tag, callback, new Backend.Work<NextGenSystemsResponse>() {
            public NextGenSystemsResponse run() throws FCAClientException {
                JsonObject fitment = fitment(brand, year, model);
                String images = data().get("images").getAsString();
                ArrayList<NextGenSystem> systems = new ArrayList<>();
                for (JsonElement code : fitment.getAsJsonArray("systems")) {
                    JsonObject system = byField("systems", "salesCode", code.getAsString(), "Head unit");
                    systems.add(new NextGenSystem(system.get("id").getAsInt(), system.get("salesCode").getAsString(),
                            system.get("name").getAsString(), system.get("description").getAsString(),
                            images + "systems/" + system.get("salesCode").getAsString() + ".png"));
                }
                String rse = fitment.has("rse")
                        ? byField("systems", "salesCode", fitment.get("rse").getAsString(), "Head unit").get("id").getAsString() : "0";
                return new NextGenSystemsResponse(systems.toArray(new NextGenSystem[0]), rse);
            }
        });
    }

    /**
     * The phones tested with the vehicle's head unit of that sales code: one network per carrier that
     * sells one of them, then "All" with every one; in each, by maker, each phone with one test
     * instance per software version.
     */
    public static void getDevices(int environment, Context context, String tag, final String brand, final String year,
                                  final String model, final String salesCode,
                                  NextGenAsyncCallback<NextGenNetwork[], Exception> callback) {
        call(tag, callback, new Backend.Work<NextGenNetwork[]>() {
            public NextGenNetwork[] run() throws FCAClientException {
                JsonObject fitment = fitment(brand, year, model);
                if (!lists(fitment.getAsJsonArray("systems"), String.valueOf(salesCode))) {
                    throw TweddleContent.notFound("Head unit " + salesCode + " in " + year + " " + brand + " " + model);
                }
                JsonObject system = byField("systems", "salesCode", salesCode, "Head unit");
                ArrayList<String> names = new ArrayList<>();
                for (JsonElement e : data().getAsJsonArray("networks")) {
                    names.add(e.getAsString());
                }
                names.add("All");
                ArrayList<NextGenNetwork> networks = new ArrayList<>();
                for (String name : names) {
                    NextGenNetwork network = new NextGenNetwork(name);
                    for (JsonElement e : data().getAsJsonArray("phones")) {
                        JsonObject phone = e.getAsJsonObject();
                        boolean sold = name.equals("All") || lists(phone.getAsJsonArray("networks"), name);
                        if (sold && lists(phone.getAsJsonArray("platforms"), system.get("platform").getAsString())) {
                            add(network, phone, system.get("id").getAsInt());
                        }
                    }
                    if (!network.getBrands().isEmpty()) {
                        networks.add(network);
                    }
                }
                return networks.toArray(new NextGenNetwork[0]);
            }
        });
    }

    private static void add(NextGenNetwork network, JsonObject phone, int systemId) {
        NextGenNetwork.NextGenNetworkBrand maker = null;
        for (NextGenNetwork.NextGenNetworkBrand b : network.getBrands()) {
            if (b.getName().equals(phone.get("brand").getAsString())) {
                maker = b;
            }
        }
        if (maker == null) {
            maker = new NextGenNetwork.NextGenNetworkBrand(phone.get("brand").getAsString());
            network.getBrands().add(maker);
        }
        int phoneId = phone.get("id").getAsInt();
        NextGenNetwork.NextGenBrandDevice device = new NextGenNetwork.NextGenBrandDevice(phoneId, phone.get("name").getAsString());
        JsonArray software = phone.getAsJsonArray("software");
        for (int i = 0; i < software.size(); i++) {
            device.getTestInstances().add(new NextGenNetwork.NextGenDeviceTestInstance(
                    systemId * 100000 + phoneId * 100 + i + 1, software.get(i).getAsString(), systemId));
        }
        maker.getDevices().add(device);
    }

    /** How to find the software version on that phone, step by step. */
    public static void getSoftwareDetails(int environment, Context context, String tag, final String deviceId,
                                          NextGenAsyncCallback<String[], Exception> callback) {
        call(tag, callback, new Backend.Work<String[]>() {
            public String[] run() throws FCAClientException {
                JsonObject phone = phone(number(deviceId, "Phone"));
                JsonArray steps = data().getAsJsonObject("findOs").getAsJsonArray(phone.get("os").getAsString());
                String[] result = new String[steps.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = fill(steps.get(i).getAsString(), null, phone);
                }
                return result;
            }
        });
    }

    /**
     * The quick pairing guide of that phone on that head unit: one section named after the head unit,
     * with the head unit's steps and the phone's; no guides (and an error text) when the phone wasn't
     * tested with it.
     */
    public static void getQuickPairingGuide(int environment, Context context, String tag, final String systemId,
                                            final String deviceId, NextGenAsyncCallback<NextGenQuickGuideSection[], Exception> callback) {
        call(tag, callback, new Backend.Work<NextGenQuickGuideSection[]>() {
            public NextGenQuickGuideSection[] run() throws FCAClientException {
                JsonObject system = system(number(systemId, "Head unit"));
                JsonObject phone = phone(number(deviceId, "Phone"));
                String platform = system.get("platform").getAsString();
                ArrayList<NextGenQuickGuideSection.NextGenQuickGuide> guides = new ArrayList<>();
                String error = null;
                if (lists(phone.getAsJsonArray("platforms"), platform)) {
                    JsonObject pairing = data().getAsJsonObject("pairing");
                    guides.add(guide("system", pairing.getAsJsonObject("system").getAsJsonArray(platform), system, phone));
                    guides.add(guide("phone", pairing.getAsJsonObject("phone").getAsJsonArray(phone.get("os").getAsString()), system, phone));
                } else {
                    error = fill("The {phone} hasn't been tested with the {system}.", system, phone);
                }
                return new NextGenQuickGuideSection[]{new NextGenQuickGuideSection(system.get("name").getAsString(), error, guides)};
            }
        });
    }

    private static NextGenQuickGuideSection.NextGenQuickGuide guide(String type, JsonArray steps, JsonObject system, JsonObject phone) {
        ArrayList<NextGenQuickGuideSection.NextGenQuickGuideStep> list = new ArrayList<>();
        for (JsonElement step : steps) {
            list.add(new NextGenQuickGuideSection.NextGenQuickGuideStep(fill(step.getAsString(), system, phone)));
        }
        return new NextGenQuickGuideSection.NextGenQuickGuide(type, list);
    }

    /** What works with the phone and software version of that test instance on its head unit. */
    public static void getFeatures(int environment, Context context, String tag, final String testInstanceId,
                                   NextGenAsyncCallback<NextGenFeatureSection[], Exception> callback) {
        call(tag, callback, new Backend.Work<NextGenFeatureSection[]>() {
            public NextGenFeatureSection[] run() throws FCAClientException {
                int id = number(testInstanceId, "Test");
                JsonObject system = system(id / 100000);
                JsonObject phone = phone(id / 100 % 1000);
                JsonArray software = phone.getAsJsonArray("software");
                int version = id % 100 - 1;
                if (version < 0 || version >= software.size()) {
                    throw TweddleContent.notFound("Test " + testInstanceId);
                }
                return features("features", system, phone, software.get(version).getAsString());
            }
        });
    }

    /** What works with the phone on the rear seat unit; none when the vehicle has none (id 0). */
    public static void getRSEFeatures(int environment, Context context, String tag, final String deviceId, final String rseId,
                                      NextGenAsyncCallback<NextGenFeatureSection[], Exception> callback) {
        call(tag, callback, new Backend.Work<NextGenFeatureSection[]>() {
            public NextGenFeatureSection[] run() throws FCAClientException {
                int rse = number(rseId, "Rear seat unit");
                if (rse <= 0) {
                    return new NextGenFeatureSection[0];
                }
                JsonObject phone = phone(number(deviceId, "Phone"));
                JsonArray software = phone.getAsJsonArray("software");
                return features("rseFeatures", system(rse), phone, software.get(software.size() - 1).getAsString());
            }
        });
    }

    /** The features of that list, by section; "yes" when the phone was tested on the unit's platform and meets the feature's needs. */
    private static NextGenFeatureSection[] features(String list, JsonObject system, JsonObject phone, String software) {
        String platform = system.get("platform").getAsString();
        boolean tested = lists(phone.getAsJsonArray("platforms"), platform);
        Map<String, NextGenFeatureSection> sections = new LinkedHashMap<>();
        for (JsonElement e : data().getAsJsonArray(list)) {
            JsonObject feature = e.getAsJsonObject();
            String name = feature.get("section").getAsString();
            if (!sections.containsKey(name)) {
                sections.put(name, new NextGenFeatureSection(name));
            }
            boolean works = tested && lists(feature.getAsJsonArray("platforms"), platform)
                    && (!feature.has("os") || lists(feature.getAsJsonArray("os"), phone.get("os").getAsString()))
                    && (!feature.has("minSoftware") || major(software) >= major(feature.get("minSoftware").getAsString()));
            sections.get(name).getFeatures().add(new NextGenFeatureSection.NextGenFeature(feature.get("feature").getAsString(), works ? "yes" : "no"));
        }
        return sections.values().toArray(new NextGenFeatureSection[0]);
    }
}
