/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * The details of one dealer location as the dealer service answers them.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import java.util.ArrayList;
import java.util.HashMap;

public class DealerObject {

    String dealerAddress1;
    String dealerCity;
    String dealerState;
    String dealerZipCode;
    String distance;
    String dealerShowroomLatitude;
    String dealerShowroomLongitude;
    String dealerName;
    String onlineServiceSchedulingURL;
    ArrayList<DealerServices> dealerServices;
    String phoneNumber;
    String servicesPhone;
    String bodyShopPhone;
    String salesPhone;
    String usedPhone;
    String partsPhone;
    String website;
    String demail;
    HashMap<String, DealerDepartmentDay> salesHours;
    HashMap<String, DealerDepartmentDay> serviceHours;
    HashMap<String, DealerDepartmentDay> partsHours;
    String ossDealerId;
    String ossPilotFlag;

    public String getDealerAddress1() { return dealerAddress1; }
    public String getDealerCity() { return dealerCity; }
    public String getDealerState() { return dealerState; }
    public String getDealerZipCode() { return dealerZipCode; }
    public String getDistance() { return distance; }
    public String getDealerShowroomLatitude() { return dealerShowroomLatitude; }
    public String getDealerShowroomLongitude() { return dealerShowroomLongitude; }
    public String getDealerName() { return dealerName; }
    public String getOnlineServiceSchedulingURL() { return onlineServiceSchedulingURL; }
    public ArrayList<DealerServices> getDealerServices() { return dealerServices; }
    public String getPhoneNumber() { return phoneNumber; }
    public String getServicesPhone() { return servicesPhone; }
    public String getBodyShopPhone() { return bodyShopPhone; }
    public String getSalesPhone() { return salesPhone; }
    public String getUsedPhone() { return usedPhone; }
    public String getPartsPhone() { return partsPhone; }
    public String getWebsite() { return website; }
    public String getDemail() { return demail; }
    public HashMap<String, DealerDepartmentDay> getSalesHours() { return salesHours; }
    public HashMap<String, DealerDepartmentDay> getServiceHours() { return serviceHours; }
    public HashMap<String, DealerDepartmentDay> getPartsHours() { return partsHours; }
    public String getOssDealerId() { return ossDealerId; }
    public String getOssPilotFlag() { return ossPilotFlag; }
}
