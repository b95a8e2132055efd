/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * One row of a vehicle's service history: a dealer record (item type 1) or one of the user's own
 * records (item type 2). Rows sort newest first.
 */
package com.obdaren.fcaclient.data.b2c.vehiclehistory;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Date;

public class CombinedHistoryItem implements Parcelable, Comparable<CombinedHistoryItem> {

    private int itemType;
    private Date date;
    private int odometer;
    private String serviceProvider;
    private String serviceProviderLocation;
    private String serviceDescription;
    private String nonChryslerId;
    private ArrayList<String> nonchryslerServicesPerformed;
    private ArrayMap<String, String> nonchryslerServiceCategoryMap;

    public CombinedHistoryItem() {
    }

    public CombinedHistoryItem(ChryslerHistoryItem item) {
        itemType = 1;
        date = item.getServiceDate();
        odometer = item.getOdometer();
        serviceProvider = item.getDealerName();
        if (item.getDealerCity() != null) {
            serviceProviderLocation = item.getDealerCity() + ", " + item.getDealerState();
        }
        serviceDescription = item.getDescription();
    }

    public CombinedHistoryItem(NonChryslerHistoryItem item) {
        itemType = 2;
        date = item.getService_date();
        odometer = item.getOdometer();
        serviceProvider = item.getService_provider();
        serviceProviderLocation = item.getService_provider_location();
        serviceDescription = item.getService_description();
        nonChryslerId = item.getId();
        nonchryslerServicesPerformed = item.getServices_performed() != null
                ? new ArrayList<>(item.getServices_performed()) : new ArrayList<String>();
    }

    /** The user's own record that this row holds, as the service takes it. */
    public NonChryslerHistoryItem createNonChryslerHistoryItem() {
        NonChryslerHistoryItem item = new NonChryslerHistoryItem();
        item.setId(nonChryslerId);
        item.setService_date(date);
        item.setOdometer(odometer);
        item.setService_provider(serviceProvider);
        item.setService_provider_location(serviceProviderLocation);
        item.setService_description(serviceDescription);
        item.setServices_performed(nonchryslerServicesPerformed != null
                ? new ArrayList<>(nonchryslerServicesPerformed) : new ArrayList<String>());
        return item;
    }

    @Override
    public int compareTo(CombinedHistoryItem other) {
        if (date == null || other.date == null) {
            return date == null ? (other.date == null ? 0 : 1) : -1;
        }
        return other.date.compareTo(date);
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getOdometer() {
        return odometer;
    }

    public void setOdometer(int odometer) {
        this.odometer = odometer;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public String getServiceProviderLocation() {
        return serviceProviderLocation;
    }

    public void setServiceProviderLocation(String serviceProviderLocation) {
        this.serviceProviderLocation = serviceProviderLocation;
    }

    public String getServiceDescription() {
        return serviceDescription;
    }

    public void setServiceDescription(String serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    public String getNonChryslerId() {
        return nonChryslerId;
    }

    public void setNonChryslerId(String nonChryslerId) {
        this.nonChryslerId = nonChryslerId;
    }

    public ArrayList<String> getNonchryslerServicesPerformed() {
        return nonchryslerServicesPerformed;
    }

    public void setNonchryslerServicesPerformed(ArrayList<String> nonchryslerServicesPerformed) {
        this.nonchryslerServicesPerformed = nonchryslerServicesPerformed;
    }

    public ArrayMap<String, String> getNonchryslerServiceCategoryMap() {
        return nonchryslerServiceCategoryMap;
    }

    public void setNonchryslerServiceCategoryMap(ArrayMap<String, String> nonchryslerServiceCategoryMap) {
        this.nonchryslerServiceCategoryMap = nonchryslerServiceCategoryMap;
    }

    //region Parcelable
    protected CombinedHistoryItem(Parcel in) {
        itemType = in.readInt();
        long time = in.readLong();
        date = time == Long.MIN_VALUE ? null : new Date(time);
        odometer = in.readInt();
        serviceProvider = in.readString();
        serviceProviderLocation = in.readString();
        serviceDescription = in.readString();
        nonChryslerId = in.readString();
        nonchryslerServicesPerformed = in.createStringArrayList();
        ArrayList<String> keys = in.createStringArrayList();
        ArrayList<String> values = in.createStringArrayList();
        if (keys != null) {
            nonchryslerServiceCategoryMap = new ArrayMap<>();
            for (int i = 0; i < keys.size(); i++) {
                nonchryslerServiceCategoryMap.put(keys.get(i), values.get(i));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(itemType);
        dest.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
        dest.writeInt(odometer);
        dest.writeString(serviceProvider);
        dest.writeString(serviceProviderLocation);
        dest.writeString(serviceDescription);
        dest.writeString(nonChryslerId);
        dest.writeStringList(nonchryslerServicesPerformed);
        if (nonchryslerServiceCategoryMap == null) {
            dest.writeStringList(null);
            dest.writeStringList(null);
        } else {
            dest.writeStringList(new ArrayList<>(nonchryslerServiceCategoryMap.keySet()));
            dest.writeStringList(new ArrayList<>(nonchryslerServiceCategoryMap.values()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CombinedHistoryItem> CREATOR = new Creator<CombinedHistoryItem>() {
        @Override
        public CombinedHistoryItem createFromParcel(Parcel in) {
            return new CombinedHistoryItem(in);
        }

        @Override
        public CombinedHistoryItem[] newArray(int size) {
            return new CombinedHistoryItem[size];
        }
    };
    //endregion
}
