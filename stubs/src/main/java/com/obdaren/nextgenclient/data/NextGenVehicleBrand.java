/*
 * Stand-in for the maker's backend client library (com.obdaren.nextgenclient), which no registry serves.
 * A brand of the pairing service's vehicle list ("Jeep", "Alfa Romeo"): its model years, each with
 * its vehicles (name and picture). Parcelable, to pass the whole list to the vehicle chooser.
 */
package com.obdaren.nextgenclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class NextGenVehicleBrand implements Parcelable {

    /** One model year of a brand and its vehicles. */
    public static class NextGenBrandYear implements Parcelable {
        private final int year;
        private final ArrayList<NextGenBrandVehicle> vehicles;

        public NextGenBrandYear(int year, ArrayList<NextGenBrandVehicle> vehicles) {
            this.year = year;
            this.vehicles = vehicles;
        }

        protected NextGenBrandYear(Parcel in) {
            year = in.readInt();
            vehicles = in.createTypedArrayList(NextGenBrandVehicle.CREATOR);
        }

        public int getYear() {
            return year;
        }

        public List<NextGenBrandVehicle> getVehicles() {
            return vehicles;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(year);
            dest.writeTypedList(vehicles);
        }

        public static final Creator<NextGenBrandYear> CREATOR = new Creator<NextGenBrandYear>() {
            @Override
            public NextGenBrandYear createFromParcel(Parcel in) {
                return new NextGenBrandYear(in);
            }

            @Override
            public NextGenBrandYear[] newArray(int size) {
                return new NextGenBrandYear[size];
            }
        };
    }

    /** A vehicle of one model year: its name and the address of its picture. */
    public static class NextGenBrandVehicle implements Parcelable {
        private final String name;
        private final String image;

        public NextGenBrandVehicle(String name, String image) {
            this.name = name;
            this.image = image;
        }

        protected NextGenBrandVehicle(Parcel in) {
            name = in.readString();
            image = in.readString();
        }

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(image);
        }

        public static final Creator<NextGenBrandVehicle> CREATOR = new Creator<NextGenBrandVehicle>() {
            @Override
            public NextGenBrandVehicle createFromParcel(Parcel in) {
                return new NextGenBrandVehicle(in);
            }

            @Override
            public NextGenBrandVehicle[] newArray(int size) {
                return new NextGenBrandVehicle[size];
            }
        };
    }

    private final String name;
    private final ArrayList<NextGenBrandYear> years;

    public NextGenVehicleBrand(String name, ArrayList<NextGenBrandYear> years) {
        this.name = name;
        this.years = years;
    }

    protected NextGenVehicleBrand(Parcel in) {
        name = in.readString();
        years = in.createTypedArrayList(NextGenBrandYear.CREATOR);
    }

    public String getName() {
        return name;
    }

    public List<NextGenBrandYear> getYears() {
        return years;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(years);
    }

    public static final Creator<NextGenVehicleBrand> CREATOR = new Creator<NextGenVehicleBrand>() {
        @Override
        public NextGenVehicleBrand createFromParcel(Parcel in) {
            return new NextGenVehicleBrand(in);
        }

        @Override
        public NextGenVehicleBrand[] newArray(int size) {
            return new NextGenVehicleBrand[size];
        }
    };
}
