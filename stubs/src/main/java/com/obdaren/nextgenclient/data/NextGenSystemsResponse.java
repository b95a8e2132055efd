/*
 * Stand-in for the maker's backend client library (com.obdaren.nextgenclient), which no registry serves.
 * The head units of one vehicle, and the id of its rear seat entertainment unit ("0" when it has none).
 */
package com.obdaren.nextgenclient.data;

public class NextGenSystemsResponse {

    private final NextGenSystem[] systems;
    private final String rseSystemId;

    public NextGenSystemsResponse(NextGenSystem[] systems, String rseSystemId) {
        this.systems = systems;
        this.rseSystemId = rseSystemId;
    }

    public NextGenSystem[] getSystems() {
        return systems;
    }

    public String getRseSystemId() {
        return rseSystemId;
    }
}
