/*
 * Shows a recall FAQ screen built from a JSON array embedded in onCreate, which Gson parses into a
 * list of entries. onCreate parses that list and reads a scroll flag from the fragment arguments.
 * onViewCreated then inflates one row per entry: the first two entries go into the safety
 * container and the rest into the campaigns container, and each entry's style picks either a
 * question/answer row or an underlined bullet row. It then binds the back callback to the
 * activity's third tab, sets the toolbar, and can scroll to the campaigns section. Going back,
 * whether by the button or on a vehicle change, is handed to that callback.
 */
package com.pelvizo.companion.features.maintenance.recalls;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fiat.companion.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.RecallFAQDataObject;
import com.pelvizo.companion.views.CustomFontTextView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MaintenanceRecallsFragmentFAQ extends MainActivityFragment {

    private List<RecallFAQDataObject> recallData;
    private String recallFAQString;
    private View mRoot;
    private Callback callback;
    private LinearLayout safetyWrapper;
    private LinearLayout campaignsWrapper;
    /**
     * Only compared with zero, so any positive value scrolls to the top of the campaigns section.
     * The number itself is never used as an offset.
     */
    private int scrollPosition;

    /**
     * Relies on callback having been assigned in onViewCreated. Passing true lets the receiver
     * tell a vehicle change apart from a toolbar back press, which passes false.
     */
    @Override protected void onReceiveCurrentVehicleChangeEvent() {
        callback.onRecallFAQGoBack(true);
    }

    /**
     * Implemented by whatever object sits at index 2 of the activity's tabs, which onViewCreated
     * casts to this type.
     */
    public interface Callback {
        void onRecallFAQGoBack(final boolean onCurrentVehicleChanged);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Entry order matters, because onViewCreated sends indexes 0 and 1 to the safety container
        // and every later index to the campaigns container. The entry with an empty header renders
        // as body text only in createSubSectionView.
        recallFAQString = "[{\n" +
                "\t\t\"tag\": \"recall_more_information\",\n" +
                "\t\t\"header\": \"Where can I find information pertaining to safety recalls or campaigns on my vehicle?\",\n" +
                "\t\t\"body\": \"FCA US LLC regards safety as paramount and does not compromise on the safety of our customers and their families. Your confidence in our products and our services is of utmost importance to us. As a result of our commitment to you, we will periodically recall a vehicle to correct a problem or improve overall performance.\",\n" +
                "\t\t\"style\": \"normal\"\n" +
                "\t}, {\n" +
                "\t\t\"tag\": \"safety_recall\",\n" +
                "\t\t\"header\": \"What is a safety recall?\",\n" +
                "\t\t\"body\": \"A Safety Recall includes any problem encountered with an FCA US product related to the safe operation of the vehicle or the safety of the occupants. FCA US will correct the problem, at no charge, even if the vehicle is out of warranty and you are not the original owner.\",\n" +
                "\t\t\"style\": \"normal\"\n" +
                "\t}, {\n" +
                "\t\t\"tag\": \"campaigns\",\n" +
                "\t\t\"header\": \"What is a campaign?\",\n" +
                "\t\t\"body\": \"A campaign is a vehicle problem that is not a safety concern. There are two types:\",\n" +
                "\t\t\"style\": \"normal\"\n" +
                "\t},\n" +
                "\n" +
                "\t{\n" +
                "\t\t\"tag\": \"emissions_recall\",\n" +
                "\t\t\"header\": \"Emissions Recall\",\n" +
                "\t\t\"body\": \"Emissions are problems related to the Federal emissions warranty standards. FCA US will correct the problem, at no charge, even if the vehicle is out of warranty and you are not the original owner.\",\n" +
                "\t\t\"style\": \"subsection\"\n" +
                "\t},\n" +
                "\n" +
                "\t{\n" +
                "\t\t\"tag\": \"customer_satisfaction_recall\",\n" +
                "\t\t\"header\": \"Customer Satisfaction Notification\",\n" +
                "\t\t\"body\": \"A Customer Satisfaction Notification (CSN) is preventive in nature and involves warranty or customer satisfaction issues that are non-safety related. FCA US will correct the problem, at no charge, even if the vehicle is out of warranty and you are not the original owner.\",\n" +
                "\t\t\"style\": \"subsection\"\n" +
                "\t},\n" +
                "\n" +
                "\t{\n" +
                "\t\t\"tag\": \"extended_warranty\",\n" +
                "\t\t\"header\": \"What is an Extended Warranty?\",\n" +
                "\t\t\"body\": \"Extended Warranties are occasionally issued in the interest of customer satisfaction due to a quality issue that is found. Typically these actions will extend the warranty beyond the original factory terms for a specific vehicle component for a specified period of time. These actions are non-safety related and non-regulatory in nature. The extended component coverage provided by FCA US, once applied, will transfer with the vehicle, regardless of ownership.\",\n" +
                "\t\t\"style\": \"normal\"\n" +
                "\t}, {\n" +
                "\t\t\"tag\": \"recall_notification_info\",\n" +
                "\t\t\"header\": \"How do I know if my vehicle is involved in a recall or campaign?\",\n" +
                "\t\t\"body\": \"Vehicle owners are notified by direct mail for both safety recalls and campaigns.  Information about safety recalls is also typically available through the print and/or broadcast media. The notices sent through the mail will give owners the direction they need to have the recall or campaign properly addressed.\",\n" +
                "\t\t\"style\": \"normal\"\n" +
                "\t},\n" +
                "\n" +
                "\t{\n" +
                "\t\t\"header\": \"\",\n" +
                "\t\t\"body\": \"Visit Recall VIN Lookup to view both recall and CSN notifications not yet performed on your vehicle. The vehicle identification number (VIN) is located on the VIN plate on the dashboard of your vehicle. You can also find the VIN on your sales agreement, insurance documents, vehicle registration, or title.\",\n" +
                "\t\t\"style\": \"subsection\"\n" +
                "\t}, {\n" +
                "\t\t\"tag\": \"documentation_needed\",\n" +
                "\t\t\"header\": \"My vehicle is involved in a recall. Do I need a recall notification to get my car repaired?\",\n" +
                "\t\t\"body\": \"If your recall letter tells you to schedule the needed repair with the dealer, just make the appointment at any authorized dealer to have the repair completed. You do not need to bring any documentation with you.\",\n" +
                "\t\t\"style\": \"normal\"\n" +
                "\t}\n" +
                "]";

        Gson gson = new GsonBuilder() .create();
        Type listType = new TypeToken<ArrayList<RecallFAQDataObject>>(){}.getType();
        // Gson fills header, body and style by field name. A field absent from the JSON, such as
        // the missing tag on the entry with the empty header, keeps its default value.
        recallData = gson.fromJson(recallFAQString, listType);
        // getArguments() must be non-null here. Bundle.getInt returns 0 when the key is absent,
        // which leaves the screen unscrolled.
        scrollPosition = getArguments().getInt("scroll_position"); //sets scroll position from bundle arguments passed in to fragment.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        mRoot = inflater.inflate(R.layout.fragment_maint_recalls_faq, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        safetyWrapper = (LinearLayout) mRoot.findViewById(R.id.recall_safety_faq_wrapper);
        campaignsWrapper = (LinearLayout) mRoot.findViewById(R.id.recall_emissions_faq_wrapper);

        // Rows are appended in list order, so within each container the on-screen order follows
        // the JSON order.
        for (int position = 0; position < recallData.size(); position++) {
            boolean thisIsSafetyRecall = (position < 2); //true for first 2 indexes, which are main recall categories, else false

            // equalsIgnoreCase returns false for a null style, so an entry without a style falls
            // through to the subsection layout.
            if("normal".equalsIgnoreCase(recallData.get(position).style)) {
                createNormalView(thisIsSafetyRecall, recallData.get(position));
            }
            else {
                createSubSectionView(thisIsSafetyRecall, recallData.get(position));
            }
        }
        //bind callback and set toolbar title / back button
        callback = (MaintenanceRecallsFragmentFAQ.Callback) activity.getTabs().get(2);

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onRecallFAQGoBack(false);
            }
        });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.about_recall), getString(R.string.about_recall_heading), true);

        // Even the scroll view lookup is skipped when no scroll was requested.
        if( scrollPosition > 0 ) {
            final ScrollView scrollView = (ScrollView) mRoot.findViewById(R.id.recall_faq_scrollview);
            // post defers the scroll until after the pending layout pass. Before layout,
            // campaignsWrapper.getTop() would still be 0 and the scroll would have no effect.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, campaignsWrapper.getTop());
                }
            });
        }
    }

    /**
     * Fills the question and answer text views from header and body unchanged. isWrapperA true
     * appends the row to the safety container, otherwise to the campaigns container.
     */
    private void createNormalView(boolean isWrapperA, RecallFAQDataObject recallFAQDataObject){
        // Inflated without a parent; the row is attached to a container by addView at the end of
        // this method.
        final View bulletView = getActivity().getLayoutInflater().inflate(R.layout.recall_faq_standard_item, null);
        CustomFontTextView headerItem = (CustomFontTextView) bulletView.findViewById(R.id.recall_faq_item_question); //header
        CustomFontTextView bodyItem = (CustomFontTextView) bulletView.findViewById(R.id.recall_faq_item_answer); //body
        headerItem.setText(recallFAQDataObject.header);
        bodyItem.setText(recallFAQDataObject.body);
        if( isWrapperA ){
            safetyWrapper.addView(bulletView);
        }else{
            campaignsWrapper.addView(bulletView);
        }

    }

    /**
     * Builds a single text line for a bullet row. Example: header "Emissions Recall" (16
     * characters) gives "Emissions Recall - Emissions are problems..." with characters 0 to 16
     * underlined. An empty header gives the body alone with no underline.
     */
    private void createSubSectionView(boolean isWrapperA, RecallFAQDataObject recallFAQDataObject){
        final View bulletView = getActivity().getLayoutInflater().inflate(R.layout.recall_faq_bullet_item, null);
        CustomFontTextView bodyItem = (CustomFontTextView) bulletView.findViewById(R.id.recall_faq_item_header);
        String textToSet = recallFAQDataObject.header;
        String headerItem = recallFAQDataObject.header;
        String bodyText = recallFAQDataObject.body;
        // The threshold is greater than 1, so a one-character header is handled like an empty one
        // and dropped from the text.
        if(headerItem.length() > 1)
        {
            textToSet = textToSet + " - " + bodyText;
        }
        else
        {
            textToSet = bodyText;
        }


        SpannableString spanString= new SpannableString(textToSet);
        // Repeats the same test so the underline is applied only when the header was actually put
        // in front of the body.
        if(headerItem.length() > 1)
        {
            // The span ends at the header's length, so only the header is underlined, not the " -
            // " separator or the body. EXCLUSIVE_EXCLUSIVE keeps the span from growing over text
            // inserted at its edges.
            spanString.setSpan(new UnderlineSpan(),0,headerItem.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        bodyItem.setText(spanString);
        if( isWrapperA ){
            safetyWrapper.addView(bulletView);
        }else{
            campaignsWrapper.addView(bulletView);
        }
    }
}
