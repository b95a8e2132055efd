/*
 * Holds the display content for one dashboard card: three text slots, a drawable resource id, a
 * card type code and a footer visibility flag. Each is read and written through plain getters and
 * setters, with no validation and no coupling between fields.
 */
package com.pelvizo.companion.data;

import com.fiat.companion.R;

public class DashboardFragmentCardData {

    /**
     * Each text field starts as the literal "null text" rather than null. A card whose setter was
     * never called shows that placeholder instead of failing on a null reference.
     */
    private String introText = "null text";
    private String mainText = "null text";
    private String footerText = "null text";
    /**
     * The default image is the maintenance icon for every card, whatever cardType is set to later.
     */
    private int imageResource = R.drawable.dashboard_icon_maintenance;
    /**
     * The default of 0 equals DASHBOARD_CARD_RECALLS, so a card whose type was never set reads as
     * a recalls card.
     */
    private int cardType = 0;
    private boolean footerHidden = false;

    /**
     * The card type codes run from 0 to 15 without gaps. setCardType accepts any int, so nothing
     * limits the field to these values.
     */
    public static final int DASHBOARD_CARD_RECALLS = 0;
    public static final int DASHBOARD_CARD_UEM = 1;
    public static final int DASHBOARD_CARD_MAINTENANCE_SCHED = 2;
    public static final int DASHBOARD_CARD_SCHEDULE_SERVICE_APPOINTMENT = 3;
    public static final int DASHBOARD_CARD_PICKUP_DROPOFF = 4;
    public static final int DASHBOARD_CARD_UCONNECT = 5;
    public static final int DASHBOARD_CARD_PROMO = 6;
    public static final int DASHBOARD_CARD_JEEP_WAVE = 7;
    public static final int DASHBOARD_CARD_WARRANTY = 8;
    public static final int DASHBOARD_CARD_MVP_EXPIRY = 9;
    public static final int DASHBOARD_CARD_VEHICLE_SPECS = 10;
    public static final int DASHBOARD_CARD_ADD_VIN_VEHICLE = 11;
    public static final int DASHBOARD_CARD_SIGN_IN = 12;
    public static final int DASHBOARD_CARD_GARAGE = 13;
    public static final int DASHBOARD_CARD_BLUETOOTH = 14;
    public static final int DASHBOARD_CARD_COMPANY_CAR = 15;

    public String getIntroText() {
        return introText;
    }

    public void setIntroText(String introText) {
        this.introText = introText;
    }

    public String getMainText() {
        return mainText;
    }

    public void setMainText(String mainText) {
        this.mainText = mainText;
    }

    public String getFooterText() {
        return footerText;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public boolean isFooterHidden() {
        return footerHidden;
    }

    public void setFooterHidden(boolean footerHidden) {
        this.footerHidden = footerHidden;
    }
}
