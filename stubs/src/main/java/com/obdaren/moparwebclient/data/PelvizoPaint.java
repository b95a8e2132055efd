/*
 * Stand-in for the maker's backend client library (com.obdaren.moparwebclient), which no registry serves.
 * A factory paint by its code: colour name, finish, colour value and touch-up part number, with the
 * rows the vehicle specs page shows. Travels between screens as JSON (serialize / deserialize).
 */
package com.obdaren.moparwebclient.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;

public class PelvizoPaint {

    private static final Gson GSON = new Gson();

    /** One row of the paint section: a title and a body. */
    public static class DisplayItem {
        private final String title;
        private final String body;

        public DisplayItem(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private String code;
    private String name;
    private String finish;
    private String hex;
    private String touchUpPartNumber;

    public PelvizoPaint(String code, String name, String finish, String hex, String touchUpPartNumber) {
        this.code = code;
        this.name = name;
        this.finish = finish;
        this.hex = hex;
        this.touchUpPartNumber = touchUpPartNumber;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getFinish() {
        return finish;
    }

    public String getHex() {
        return hex;
    }

    public String getTouchUpPartNumber() {
        return touchUpPartNumber;
    }

    /** The rows to show: the colour, then code, finish and touch-up paint where known. */
    public ArrayList<DisplayItem> getDisplayItems(Context context) {
        ArrayList<DisplayItem> items = new ArrayList<>();
        if (!TextUtils.isEmpty(name)) {
            items.add(new DisplayItem("Exterior Color", name));
        }
        if (!TextUtils.isEmpty(code)) {
            items.add(new DisplayItem("Paint Code", code));
        }
        if (!TextUtils.isEmpty(finish)) {
            items.add(new DisplayItem("Finish", finish));
        }
        if (!TextUtils.isEmpty(touchUpPartNumber)) {
            items.add(new DisplayItem("Touch-Up Paint", "Part No. " + touchUpPartNumber));
        }
        return items;
    }

    public static String serialize(PelvizoPaint paint) {
        return GSON.toJson(paint);
    }

    /** Throws JsonParseException (unchecked) for text that isn't a paint. */
    public static PelvizoPaint deserialize(String json) {
        return GSON.fromJson(json, PelvizoPaint.class);
    }
}
