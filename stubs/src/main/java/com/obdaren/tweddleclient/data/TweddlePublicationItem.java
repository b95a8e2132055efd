/*
 * Stand-in for the maker's backend client library (com.obdaren.tweddleclient), which no registry serves.
 * A publication of the manuals service for one vehicle: an owner's manual or supplement (item type
 * "OM") or the warranty booklet ("WT"). Its payload is the address of its PDF.
 */
package com.obdaren.tweddleclient.data;

public class TweddlePublicationItem {

    private final String id;
    private final String itemtype;
    private final String title;
    private final String payload;
    private final String year;
    private final String brand;
    private final String model;

    public TweddlePublicationItem(String id, String itemtype, String title, String payload, String year, String brand, String model) {
        this.id = id;
        this.itemtype = itemtype;
        this.title = title;
        this.payload = payload;
        this.year = year;
        this.brand = brand;
        this.model = model;
    }

    public String getId() {
        return id;
    }

    public String getItemtype() {
        return itemtype;
    }

    public String getTitle() {
        return title;
    }

    public String getPayload() {
        return payload;
    }

    public String getYear() {
        return year;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }
}
