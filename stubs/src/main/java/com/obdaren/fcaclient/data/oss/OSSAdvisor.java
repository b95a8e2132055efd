/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A service advisor of a dealer department, with the link to the advisor's free times.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;

public class OSSAdvisor implements Serializable {
    private int id;
    private String name;
    private OSSLink timeSegmentsLink;

    public OSSAdvisor(int id, String name, OSSLink timeSegmentsLink) {
        this.id = id;
        this.name = name;
        this.timeSegmentsLink = timeSegmentsLink;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public OSSLink getTimeSegmentsLink() {
        return timeSegmentsLink;
    }
}
