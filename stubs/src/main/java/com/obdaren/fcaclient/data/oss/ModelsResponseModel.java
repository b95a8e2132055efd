/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The models of one make and year.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.List;

public class ModelsResponseModel {
    public List<Model> models;

    public ModelsResponseModel(List<Model> models) {
        this.models = models;
    }
}
