/*
 * The Gson target for the locator reply. getShopList never returns null: it gives an empty list
 * when "shops" was absent.
 */
package com.pelvizo.companion.networking.autobodylocator;

import java.util.ArrayList;

/**
 * The autobody locator's answer: {"shops": [ {AutobodyShop}, ... ]}.
 */
public class AutobodyLocatorResponse {
    private ArrayList<AutobodyShop> shops;

    public ArrayList<AutobodyShop> getShopList() {
        return shops == null ? new ArrayList<AutobodyShop>() : shops;
    }
}
