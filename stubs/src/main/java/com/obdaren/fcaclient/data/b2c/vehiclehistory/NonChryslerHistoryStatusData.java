/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The user's own service records of one vehicle, with the list of service categories.
 */
package com.obdaren.fcaclient.data.b2c.vehiclehistory;

import androidx.collection.ArrayMap;

import java.util.ArrayList;

public class NonChryslerHistoryStatusData {

    private ServiceHistoryList serviceHistoryList = new ServiceHistoryList();
    private ServiceCategoryList serviceCategoryList = new ServiceCategoryList();

    public NonChryslerHistoryStatusData(ArrayList<NonChryslerHistoryItem> items,
                                        ArrayList<NonChryslerHistoryServiceCategory> categories) {
        serviceHistoryList.list = items;
        serviceCategoryList.list = categories;
    }

    public ServiceHistoryList getServiceHistoryList() {
        return serviceHistoryList;
    }

    public ServiceCategoryList getServiceCategoryList() {
        return serviceCategoryList;
    }

    public static class ServiceHistoryList {
        private ArrayList<NonChryslerHistoryItem> list;

        public ArrayList<NonChryslerHistoryItem> getList() {
            return list;
        }
    }

    public static class ServiceCategoryList {
        private ArrayList<NonChryslerHistoryServiceCategory> list;

        public ArrayList<NonChryslerHistoryServiceCategory> getList() {
            return list;
        }

        /** Category code to label, in list order. */
        public ArrayMap<String, String> getServiceCategoryMap() {
            ArrayMap<String, String> map = new ArrayMap<>();
            if (list != null) {
                for (NonChryslerHistoryServiceCategory category : list) {
                    map.put(category.getCode(), category.getDescription());
                }
            }
            return map;
        }
    }
}
