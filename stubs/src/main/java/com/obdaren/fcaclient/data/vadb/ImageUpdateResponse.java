/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * Answer to adding or deleting a vehicle's own photo.
 */
package com.obdaren.fcaclient.data.vadb;

public class ImageUpdateResponse {

    private String imageToken;
    private String imageId;
    private String imageURL;

    public ImageUpdateResponse(String imageToken, String imageId, String imageURL) {
        this.imageToken = imageToken;
        this.imageId = imageId;
        this.imageURL = imageURL;
    }

    public String getImageToken() {
        return imageToken;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImageURL() {
        return imageURL;
    }
}
