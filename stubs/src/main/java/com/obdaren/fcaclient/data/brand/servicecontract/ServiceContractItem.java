/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * One service contract (vehicle protection plan) on a VIN. Amounts are plain numbers as text
 * ("100"); the expiry odometer is miles as text ("36000").
 */
package com.obdaren.fcaclient.data.brand.servicecontract;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;

public class ServiceContractItem {

    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    private String contractNumber;
    private String vin;
    private String customerLastName;
    private String planDescription;
    private Date contractEffectiveDate;
    private Date contractExpireDate;
    private String contractExpireDateString;
    private String expireOdometer;
    private String deductible;
    private String maximumTowingAllowance;
    private String firstDayRentalAmount;
    private String maximumRentalAmount;

    public ServiceContractItem(String contractNumber, String vin, String customerLastName, String planDescription,
                               Date contractEffectiveDate, Date contractExpireDate, String contractExpireDateString,
                               String expireOdometer, String deductible, String maximumTowingAllowance,
                               String firstDayRentalAmount, String maximumRentalAmount) {
        this.contractNumber = contractNumber;
        this.vin = vin;
        this.customerLastName = customerLastName;
        this.planDescription = planDescription;
        this.contractEffectiveDate = contractEffectiveDate;
        this.contractExpireDate = contractExpireDate;
        this.contractExpireDateString = contractExpireDateString;
        this.expireOdometer = expireOdometer;
        this.deductible = deductible;
        this.maximumTowingAllowance = maximumTowingAllowance;
        this.firstDayRentalAmount = firstDayRentalAmount;
        this.maximumRentalAmount = maximumRentalAmount;
    }

    public String getContractNumber() { return contractNumber; }
    public String getVin() { return vin; }
    public String getCustomerLastName() { return customerLastName; }
    public String getPlanDescription() { return planDescription; }
    public Date getContractEffectiveDate() { return contractEffectiveDate; }
    public Date getContractExpireDate() { return contractExpireDate; }
    public String getContractExpireDateString() { return contractExpireDateString; }
    public String getExpireOdometer() { return expireOdometer; }
    public String getDeductible() { return deductible; }
    public String getMaximumTowingAllowance() { return maximumTowingAllowance; }
    public String getFirstDayRentalAmount() { return firstDayRentalAmount; }
    public String getMaximumRentalAmount() { return maximumRentalAmount; }

    /** A list of contracts as text, for a fragment argument; read back with deserializeList. */
    public static String serializeList(ArrayList<ServiceContractItem> contracts) {
        return GSON.toJson(contracts);
    }

    public static ArrayList<ServiceContractItem> deserializeList(String json) {
        return GSON.fromJson(json, new TypeToken<ArrayList<ServiceContractItem>>() { }.getType());
    }
}
