/*
 * Holds two ints read and written through plain getters and setters. A new instance has both at 0,
 * which is none of the environment values listed for this class.
 */
package com.pelvizo.companion.data;

import com.google.gson.annotations.Expose;

/**
 * The app's build configuration: the flavor brand and the backend environment (1 prod, 2 uat,
 * 3 dev). PelvizoApp keeps it in shared preferences as JSON, so every field carries @Expose.
 */
public class AppConfig {

    @Expose
    int appFlavorBrand;

    @Expose
    int appEnvironment;

    public int getAppFlavorBrand() {
        return appFlavorBrand;
    }

    public void setAppFlavorBrand(int appFlavorBrand) {
        this.appFlavorBrand = appFlavorBrand;
    }

    public int getAppEnvironment() {
        return appEnvironment;
    }

    public void setAppEnvironment(int appEnvironment) {
        this.appEnvironment = appEnvironment;
    }
}
