/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * A vehicle's maintenance charts, worked out from its plan (backend/maintenance-charts.json): the
 * intervals (miles and months, counted up) and the services due at each, with the plan's tips. The
 * same charts in the two shapes the services answer with: the manuals service's tables
 * (TweddleMaintenanceChart) and the vehicle maintenance service's schedule (MSXIMaintenanceResponse).
 */
package com.obdaren.tweddleclient;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obdaren.backend.JsonStore;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.tweddleclient.data.Ancillary;
import com.obdaren.tweddleclient.data.Interval;
import com.obdaren.tweddleclient.data.MSXIMaintenanceResponse;
import com.obdaren.tweddleclient.data.Maintenance;
import com.obdaren.tweddleclient.data.Service;
import com.obdaren.tweddleclient.data.TweddleMaintSchedule;
import com.obdaren.tweddleclient.data.TweddleMaintSchedule.ItemBoundary;
import com.obdaren.tweddleclient.data.TweddleMaintSchedule.MaintenanceTask;
import com.obdaren.tweddleclient.data.TweddleMaintenanceChart;

import java.util.ArrayList;
import java.util.Locale;

final class MaintenanceCharts {

    private MaintenanceCharts() {
    }

    /** One chart worked out for one vehicle. */
    private static final class Chart {
        String title;
        int milesStep;
        int monthsStep;
        int count;
        /** The services that apply to the vehicle, in order. */
        ArrayList<JsonObject> services = new ArrayList<>();
        /** For each service, the intervals (1-based) it is due at; null for a heading. */
        ArrayList<ArrayList<Integer>> due = new ArrayList<>();
        JsonArray tips;
    }

    /** The charts of the plan for that vehicle; empty when no plan covers it. */
    private static ArrayList<Chart> charts(String brand, String model, String year) throws FCAClientException {
        JsonObject vehicle = TweddleContent.model(brand, model, year);
        String simpleBrand = vehicle.get("brand").getAsString();
        String modelName = vehicle.get("modelName").getAsString();
        int y = TweddleContent.year(year);
        ArrayList<Chart> charts = new ArrayList<>();
        for (JsonElement p : JsonStore.data("maintenance-charts").getAsJsonArray("plans")) {
            JsonObject plan = p.getAsJsonObject();
            if (!TweddleContent.covers(plan, y, simpleBrand, modelName)) {
                continue;
            }
            for (JsonElement c : plan.getAsJsonArray("charts")) {
                JsonObject data = c.getAsJsonObject();
                Chart chart = new Chart();
                chart.title = data.get("title").getAsString();
                chart.milesStep = data.get("miles").getAsInt();
                chart.monthsStep = data.get("months").getAsInt();
                chart.count = data.get("count").getAsInt();
                chart.tips = plan.getAsJsonArray("tips");
                for (JsonElement s : data.getAsJsonArray("services")) {
                    JsonObject service = s.getAsJsonObject();
                    if (!TweddleContent.covers(service, y, simpleBrand, modelName)) {
                        continue;
                    }
                    ArrayList<Integer> due = service.has("heading") ? null : due(service, chart.count);
                    if (due != null && due.isEmpty()) {
                        // Due only after the chart's last interval.
                        continue;
                    }
                    chart.services.add(service);
                    chart.due.add(due);
                }
                charts.add(chart);
            }
            break;
        }
        return charts;
    }

    private static ArrayList<Integer> due(JsonObject service, int count) {
        ArrayList<Integer> due = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            boolean at = false;
            if (service.has("at")) {
                for (JsonElement e : service.getAsJsonArray("at")) {
                    at |= e.getAsInt() == i;
                }
            }
            if (at || (service.has("every") && i % service.get("every").getAsInt() == 0)) {
                due.add(i);
            }
        }
        return due;
    }

    private static String text(JsonObject service) {
        return service.has("heading") ? service.get("heading").getAsString() : service.get("description").getAsString();
    }

    private static String miles(int miles) {
        return String.format(Locale.US, "%,d", miles);
    }

    /** The charts as the manuals service's tables: "maintenanceTable" and "ancillaryTable". */
    static ArrayList<TweddleMaintenanceChart> tables(String brand, String model, String year) throws FCAClientException {
        ArrayList<TweddleMaintenanceChart> result = new ArrayList<>();
        for (Chart chart : charts(brand, model, year)) {
            boolean inYears = chart.monthsStep % 12 == 0;
            ArrayList<ItemBoundary> miles = new ArrayList<>();
            ArrayList<ItemBoundary> time = new ArrayList<>();
            miles.add(new ItemBoundary("miles", "Miles"));
            time.add(new ItemBoundary(inYears ? "years" : "months", inYears ? "Years" : "Months"));
            for (int i = 1; i <= chart.count; i++) {
                miles.add(new ItemBoundary("miles", miles(i * chart.milesStep)));
                time.add(new ItemBoundary(inYears ? "years" : "months",
                        String.valueOf(inYears ? i * chart.monthsStep / 12 : i * chart.monthsStep)));
            }
            ArrayList<ArrayList<ItemBoundary>> columns = new ArrayList<>();
            columns.add(miles);
            columns.add(time);
            ArrayList<MaintenanceTask> tasks = new ArrayList<>();
            for (int s = 0; s < chart.services.size(); s++) {
                JsonObject service = chart.services.get(s);
                tasks.add(new MaintenanceTask(text(service),
                        service.has("footnote") ? service.get("footnote").getAsString() : null, chart.due.get(s)));
            }

            ArrayList<ArrayList<ItemBoundary>> tipColumns = new ArrayList<>();
            ArrayList<ItemBoundary> intro = new ArrayList<>();
            intro.add(new ItemBoundary("text", "Perform these checks between the scheduled services."));
            tipColumns.add(intro);
            ArrayList<MaintenanceTask> tips = new ArrayList<>();
            for (JsonElement g : chart.tips) {
                JsonObject group = g.getAsJsonObject();
                tips.add(new MaintenanceTask(group.get("title").getAsString(), null, null));
                for (JsonElement item : group.getAsJsonArray("services")) {
                    tips.add(new MaintenanceTask(item.getAsString(), null, new ArrayList<Integer>()));
                }
            }

            ArrayList<TweddleMaintSchedule> schedules = new ArrayList<>();
            schedules.add(new TweddleMaintSchedule("maintenanceTable", columns, tasks));
            schedules.add(new TweddleMaintSchedule("ancillaryTable", tipColumns, tips));
            result.add(new TweddleMaintenanceChart(chart.title, schedules));
        }
        return result;
    }

    /** The charts as the vehicle maintenance service's schedules: intervals, services and tips. */
    static ArrayList<MSXIMaintenanceResponse> schedules(String brand, String model, String year) throws FCAClientException {
        ArrayList<MSXIMaintenanceResponse> result = new ArrayList<>();
        for (Chart chart : charts(brand, model, year)) {
            boolean inYears = chart.monthsStep % 12 == 0;
            ArrayList<Interval> intervals = new ArrayList<>();
            for (int i = 1; i <= chart.count; i++) {
                ArrayList<Integer> dueServices = new ArrayList<>();
                for (int s = 0; s < chart.services.size(); s++) {
                    if (chart.due.get(s) != null && chart.due.get(s).contains(i)) {
                        dueServices.add(s);
                    }
                }
                String time = String.valueOf(inYears ? i * chart.monthsStep / 12 : i * chart.monthsStep);
                intervals.add(new Interval(miles(i * chart.milesStep), inYears ? time : null, inYears ? null : time, dueServices));
            }
            ArrayList<Service> services = new ArrayList<>();
            for (int s = 0; s < chart.services.size(); s++) {
                ArrayList<Integer> at = new ArrayList<>();
                if (chart.due.get(s) != null) {
                    for (int i : chart.due.get(s)) {
                        at.add(i - 1);
                    }
                }
                services.add(new Service(text(chart.services.get(s)), at));
            }
            ArrayList<Ancillary> ancillary = new ArrayList<>();
            for (JsonElement g : chart.tips) {
                JsonObject group = g.getAsJsonObject();
                ArrayList<String> items = new ArrayList<>();
                for (JsonElement item : group.getAsJsonArray("services")) {
                    items.add(item.getAsString());
                }
                ancillary.add(new Ancillary(group.get("title").getAsString(), items));
            }
            result.add(new MSXIMaintenanceResponse(chart.title, new Maintenance(intervals, services), ancillary));
        }
        return result;
    }
}
