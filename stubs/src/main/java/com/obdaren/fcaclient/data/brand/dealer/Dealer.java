/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * A dealer as the app keeps it: address, phones, links, and the services it offers per brand.
 * Fields carry @Expose because the app saves its preferred dealer with an expose-only Gson.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class Dealer {

    @Expose protected String address;
    /** Second and third address lines (suite, building); usually none. */
    @Expose protected String address1;
    @Expose protected String address2;
    @Expose protected String city;
    @Expose protected String dealerCode;
    @Expose protected String dealerLocationSequence;
    @Expose protected String distance;
    @Expose protected String latitude;
    @Expose protected String longitude;
    @Expose protected String name;
    @Expose protected String state;
    @Expose protected String zipCode;
    @Expose protected String eSchedulingURL;
    @Expose protected ArrayList<DealerServices> dealerServices;
    @Expose protected String phone;
    @Expose protected String servicePhone;
    @Expose protected String bodyShopPhone;
    @Expose protected String salesPhone;
    @Expose protected String usedPhone;
    @Expose protected String partsPhone;
    @Expose protected String url;
    @Expose protected String email;
    @Expose protected String mOssDealerId;
    @Expose protected String mOssPilotFlag;

    public String getAddress() { return address; }
    public String getAddress1() { return address1; }
    public String getAddress2() { return address2; }
    public String getCity() { return city; }
    public String getDealerCode() { return dealerCode; }
    public String getDealerLocationSeq() { return dealerLocationSequence; }
    public String getDistance() { return distance; }
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }
    public String getName() { return name; }
    public String getState() { return state; }
    public String getZipCode() { return zipCode; }
    public String getESchedulingURL() { return eSchedulingURL; }
    public ArrayList<DealerServices> getDealerServices() { return dealerServices; }
    public String getPhone() { return phone; }
    public String getServicePhone() { return servicePhone; }
    public String getBodyShopPhone() { return bodyShopPhone; }
    public String getSalesPhone() { return salesPhone; }
    public String getUsedPhone() { return usedPhone; }
    public String getPartsPhone() { return partsPhone; }
    public String getUrl() { return url; }

    /** The number shown for service matters: the service phone, else the main one. */
    public String getDisplayPhone() {
        return servicePhone != null && !servicePhone.isEmpty() ? servicePhone : phone;
    }

    public String getEmail() { return email; }
    public String getOSSDealerId() { return mOssDealerId; }
    public void setOSSDealerId(String ossDealerId) { this.mOssDealerId = ossDealerId; }
    public String getOssPilotFlag() { return mOssPilotFlag; }

    /** The zip as shown: the first five digits of a nine-digit zip. */
    public String getDisplayZip() {
        return zipCode != null && zipCode.length() > 5 ? zipCode.substring(0, 5) : zipCode;
    }

    /** The services this dealer offers for a brand code ("J", "C", ...); any brand when none is given. */
    private boolean has(String brandCode, String service) {
        if (dealerServices == null) {
            return false;
        }
        for (DealerServices s : dealerServices) {
            if ((brandCode == null || brandCode.isEmpty() || brandCode.equalsIgnoreCase(s.getBrandCode())) && s.has(service)) {
                return true;
            }
        }
        return false;
    }

    public boolean getHasOLSS(String brandCode) { return has(brandCode, DealerServices.OLSS); }
    public boolean getHasPickUpNDropService(String brandCode) { return has(brandCode, DealerServices.PUDO); }
    public boolean getHasBusinessLink(String brandCode) { return has(brandCode, DealerServices.BUSINESS_LINK); }
    public boolean getHasPelvizoProtection(String brandCode) { return has(brandCode, DealerServices.PROTECTION); }
    public boolean getIsCustomerFirst(String brandCode) { return has(brandCode, DealerServices.CUSTOMER_FIRST); }
    public boolean getHasShuttle(String brandCode) { return has(brandCode, DealerServices.SHUTTLE); }
    public boolean getHasSpanishPersonnel(String brandCode) { return has(brandCode, DealerServices.SPANISH); }
    public boolean getHasExpressLube(String brandCode) { return has(brandCode, DealerServices.LUBE); }
    public boolean getHasCPOV(String brandCode) { return has(brandCode, DealerServices.CPOV); }
    public boolean getHasAccessories(String brandCode) { return has(brandCode, DealerServices.ACCESSORIES); }
    public boolean getHasRentalService(String brandCode) { return has(brandCode, DealerServices.RENTAL); }
    public boolean getHasSatService(String brandCode) { return has(brandCode, DealerServices.SAT); }
}
