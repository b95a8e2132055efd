package com.pelvizo.companion.features.more;

import com.pelvizo.companion.data.PelvizoDealer;

/**
 * Implemented by the host of the dealer pick and pick-up &amp; drop-off pages (OssManager): they
 * hand the chosen dealer on to the booking flow, or ask for the dealer search.
 */
public interface SelectDealerNPickUpDropOffListener {

    /**
     * Opens the dealer search. The callers pass whether location permission is granted; the host
     * uses it as the "start searching" flag of the search page. locationPermissionRequest is 0
     * from the dealer pick page and 1 from pick-up &amp; drop-off, which filters the search.
     */
    void onClickFindAnotherDealer(boolean searchForDealer, int locationPermissionRequest);

    /**
     * Starts booking an appointment at the given dealer, beginning with the vehicle page.
     */
    void onOpenSelectVehicleFragment(PelvizoDealer selectedDealer);
}
