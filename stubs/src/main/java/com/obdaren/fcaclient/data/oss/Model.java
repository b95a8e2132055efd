/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A model of one make and year; its id is the model name.
 */
package com.obdaren.fcaclient.data.oss;

public class Model {
    public String id;

    public Model(String id) {
        this.id = id;
    }
}
