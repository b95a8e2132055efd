/*
 * Stand-in for the maker's backend client library (com.obdaren.nextgenclient), which no registry serves.
 * A head unit (radio) a vehicle can have: its sales code, name, description and picture.
 */
package com.obdaren.nextgenclient.data;

public class NextGenSystem {

    private final int id;
    private final String salesCode;
    private final String displayName;
    private final String description;
    private final String image;

    public NextGenSystem(int id, String salesCode, String displayName, String description, String image) {
        this.id = id;
        this.salesCode = salesCode;
        this.displayName = displayName;
        this.description = description;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public String getSalesCode() {
        return salesCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }
}
