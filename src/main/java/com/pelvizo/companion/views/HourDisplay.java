/*
 * Inflates a layout with seven weekday rows and fills each row from a map keyed by lowercase
 * weekday names. The map must be passed to init(HashMap) after construction.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.obdaren.fcaclient.data.brand.dealer.DealerDepartmentDay;
import com.fiat.companion.R;

import java.util.HashMap;

public class HourDisplay extends LinearLayout{

    private CustomFontTextView mondayHours;
    private CustomFontTextView tuesdayHours;
    private CustomFontTextView wednesdayHours;
    private CustomFontTextView thursdayHours;
    private CustomFontTextView fridayHours;
    private CustomFontTextView saturdayHours;
    private CustomFontTextView sundayHours;

    public HourDisplay(Context context) {
        super(context);
        init();
    }

    private void init(){
        inflate(getContext(), R.layout.item_dealer_hours_view, this);

        mondayHours     = findViewById(R.id.dealer_hours_monday);
        tuesdayHours    = findViewById(R.id.dealer_hours_tuesday);
        wednesdayHours  = findViewById(R.id.dealer_hours_wednesday);
        thursdayHours   = findViewById(R.id.dealer_hours_thursday);
        fridayHours     = findViewById(R.id.dealer_hours_friday);
        saturdayHours   = findViewById(R.id.dealer_hours_saturday);
        sundayHours     = findViewById(R.id.dealer_hours_sunday);
    }

    public void init(HashMap<String, DealerDepartmentDay> hours){
        setDay(mondayHours, hours, "monday");
        setDay(tuesdayHours, hours, "tuesday");
        setDay(wednesdayHours, hours, "wednesday");
        setDay(thursdayHours, hours, "thursday");
        setDay(fridayHours, hours, "friday");
        setDay(saturdayHours, hours, "saturday");
        setDay(sundayHours, hours, "sunday");
    }

    /**
     * A missing key leaves that row's text unchanged. A closed day shows "Closed". Otherwise time
     * and am/pm are joined without a space, for example "9:00AM - 5:00PM".
     */
    private void setDay(CustomFontTextView view, HashMap<String, DealerDepartmentDay> hours, String day){
        if(hours.containsKey(day)) {
            DealerDepartmentDay departmentDay = hours.get(day);
            if(departmentDay.isClosed()){
                view.setText("Closed");
            }else{
                view.setText(departmentDay.getOpen().getTime() + departmentDay.getOpen().getAmpm() + " - " + departmentDay.getClose().getTime() + departmentDay.getClose().getAmpm());
            }
        }
    }
}
