/*
 * Stand-in for com.google.android.libraries.places.compat.AutocompleteFilter (the Places SDK compat
 * library, which no registry serves). Every place in the stand-in's table is a US postal area,
 * which both type filters the app uses (geocode, regions) admit; the country restricts the table.
 */
package com.google.android.libraries.places.compat;

public final class AutocompleteFilter {

    public static final int TYPE_FILTER_GEOCODE = 1007;

    public static final class Builder {
        private String country;

        /** Every place in the table is a postal area, which each type filter admits. */
        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }

    private final String country;

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }
}
