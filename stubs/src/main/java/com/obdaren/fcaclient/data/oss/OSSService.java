/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A service or repair a dealer offers for a vehicle, with its price and the customer's comment.
 * Its kinds: repairs, services the maker requires at the mileage, services the dealer recommends.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;

public class OSSService implements Serializable {
    private String id;
    private String name;
    private float price;
    private String comment;

    public OSSService(String id, String name, float price) {
        this.id = id;
        this.name = name;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public static class Repair extends OSSService {
        public Repair(String id, String name, float price) {
            super(id, name, price);
        }
    }

    public static class FactoryRequired extends OSSService {
        public FactoryRequired(String id, String name, float price) {
            super(id, name, price);
        }
    }

    public static class DealerRecommended extends OSSService {
        public DealerRecommended(String id, String name, float price) {
            super(id, name, price);
        }
    }
}
