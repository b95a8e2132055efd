/*
 * Builds a fixed help page of Bluetooth performance tips when the activity is created. It sets the
 * toolbar title, turns the toolbar's right icon into a close button that finishes the activity,
 * and then fills a vertical container. The container gets a top header, then seven sections, and
 * ends with a grey note. Each section is a bold header followed by one bulleted row for each entry
 * of its string-array resource. All text comes from resources read once in onCreate, and the
 * activity keeps no fields, so nothing outlives the views it builds.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.views.CustomFontTextView;

public class BluetoothPairingPerformanceActivity extends DebugLoggingActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, because they only search the
        // view hierarchy inflated here.
        setContentView(R.layout.activity_bt_pairing_performance);

        CustomFontTextView toolbarTitle = (CustomFontTextView) findViewById(R.id.pelvizo_toolbar_title);
        // Each toolbar lookup is null-checked, so a layout without the shared toolbar still opens,
        // just without a title or close button.
        if (toolbarTitle != null)
        {
            toolbarTitle.setText(R.string.Uconnect_Pair_Help_PerformanceGuide);
        }

        ImageView rightButton = (ImageView) findViewById(R.id.pelvizo_toolbar_right_button_icon);
        if (rightButton != null)
        {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_close_white));
            // Closing only finishes this activity, which returns the user to whatever screen
            // started it.
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    BluetoothPairingPerformanceActivity.this.finish();
                }
            });
        }

        // One LayoutParams instance is attached to every section header below, so changing it
        // after the headers are added alters the spacing of all of them at once. The margins are
        // raw pixels, not dp: 16 above and 32 below.
        LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lineParam.setMargins(0, 16, 0, 32);

        // The same bullet string is reused as the mark on every row of every section.
        String bullet = getString(R.string.App_BulletPoint);

        // The arrays are read before the container check, and their lengths alone decide how many
        // rows each section gets. An empty array leaves a header with no rows under it.
        String[] cannotPairArray = getResources().getStringArray(R.array.Uconnect_Pair_Help_PerformanceGuide_WontPair_Array);
        String[] reconnectArray = getResources().getStringArray(R.array.Uconnect_Pair_Help_PerformanceGuide_Reconnect_Array);
        String[] phoneArray = getResources().getStringArray(R.array.Uconnect_Pair_Help_PerformanceGuide_PhoneBook_Array);
        String[] textArray = getResources().getStringArray(R.array.Uconnect_Pair_Help_PerformanceGuide_Texting_Array);
        String[] conferenceArray = getResources().getStringArray(R.array.Uconnect_Pair_Help_PerformanceGuide_Conference_Array);
        String[] auxArray = getResources().getStringArray(R.array.Uconnect_Pair_Help_PerformanceGuide_Aux_Array);
        String[] streamingArray = getResources().getStringArray(R.array.Uconnect_Pair_Help_PerformanceGuide_Streaming_Array);

        // dynamically create the headers and bulleted lines for each section
        LinearLayout container = (LinearLayout) findViewById(R.id.activity_bt_pairing_performance_container);
        // When the container is missing, none of the sections or the closing note are added, and
        // the page shows only the toolbar.
        if (container != null)
        {
            LinearLayout.LayoutParams headerParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // These params are used only by the first, introductory header: 8 px above and 45 px
            // below, which is wider spacing than the section headers get.
            headerParam.setMargins(0, 8, 0, 45);

            // A view built in code has no XML attributes (attrs is null), so the text style is
            // supplied by wrapping the activity context in the Body_1_Bold theme instead.
            CustomFontTextView header = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Body_1_Bold), null, 0);
            header.setText(getString(R.string.Uconnect_Pair_Help_PerformanceGuide_Tips_Header));
            header.setLayoutParams(headerParam);
            container.addView(header);

            // The variable is reassigned to a brand-new view because a view can have only one
            // parent, and adding the same instance to the container twice would throw.
            header = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Body_1_Bold), null, 0);
            header.setText(getString(R.string.Uconnect_Pair_Help_PerformanceGuide_WontPair_Header));
            header.setLayoutParams(lineParam);
            container.addView(header);

            for (int i = 0; i < cannotPairArray.length; i++)
            {
                // Inflating with attachToRoot false returns the row itself, with layout params
                // generated for the container, and addView attaches it later. Passing true would
                // return the container instead, so the lookups and the cast below would act on the
                // wrong view.
                LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_generic_with_text, container, false);
                CustomFontTextView mark = (CustomFontTextView) line.findViewById(R.id.list_item_generic_mark_text);
                CustomFontTextView text = (CustomFontTextView) line.findViewById(R.id.list_item_generic_content_text);
                // The mark is made visible explicitly, so every row shows the bullet whatever
                // visibility the row layout gives it by default.
                mark.setVisibility(View.VISIBLE);
                mark.setText(bullet);
                text.setText(cannotPairArray[i]);

                container.addView(line);
            }

            // Each remaining section repeats the header-then-rows pattern with its own header
            // string and array. The order of these blocks is the order in which the sections
            // appear on screen.
            header = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Body_1_Bold), null, 0);
            header.setText(getString(R.string.Uconnect_Pair_Help_PerformanceGuide_Reconnect_Header));
            header.setLayoutParams(lineParam);
            container.addView(header);

            for (int i = 0; i < reconnectArray.length; i++)
            {
                LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_generic_with_text, container, false);
                CustomFontTextView mark = (CustomFontTextView) line.findViewById(R.id.list_item_generic_mark_text);
                CustomFontTextView text = (CustomFontTextView) line.findViewById(R.id.list_item_generic_content_text);
                mark.setVisibility(View.VISIBLE);
                mark.setText(bullet);
                text.setText(reconnectArray[i]);
                container.addView(line);
            }

            header = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Body_1_Bold), null, 0);
            header.setText(getString(R.string.Uconnect_Pair_Help_PerformanceGuide_PhoneBook_Header));
            header.setLayoutParams(lineParam);
            container.addView(header);

            for (int i = 0; i < phoneArray.length; i++)
            {
                LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_generic_with_text, container, false);
                CustomFontTextView mark = (CustomFontTextView) line.findViewById(R.id.list_item_generic_mark_text);
                CustomFontTextView text = (CustomFontTextView) line.findViewById(R.id.list_item_generic_content_text);
                mark.setVisibility(View.VISIBLE);
                mark.setText(bullet);
                text.setText(phoneArray[i]);
                container.addView(line);
            }

            header = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Body_1_Bold), null, 0);
            header.setText(getString(R.string.Uconnect_Pair_Help_PerformanceGuide_Texting_Header));
            header.setLayoutParams(lineParam);
            container.addView(header);

            for (int i = 0; i < textArray.length; i++)
            {
                LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_generic_with_text, container, false);
                CustomFontTextView mark = (CustomFontTextView) line.findViewById(R.id.list_item_generic_mark_text);
                CustomFontTextView text = (CustomFontTextView) line.findViewById(R.id.list_item_generic_content_text);
                mark.setVisibility(View.VISIBLE);
                mark.setText(bullet);
                text.setText(textArray[i]);
                container.addView(line);
            }

            header = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Body_1_Bold), null, 0);
            header.setText(getString(R.string.Uconnect_Pair_Help_PerformanceGuide_Conference_Header));
            header.setLayoutParams(lineParam);
            container.addView(header);

            for (int i = 0; i < conferenceArray.length; i++)
            {
                LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_generic_with_text, container, false);
                CustomFontTextView mark = (CustomFontTextView) line.findViewById(R.id.list_item_generic_mark_text);
                CustomFontTextView text = (CustomFontTextView) line.findViewById(R.id.list_item_generic_content_text);
                mark.setVisibility(View.VISIBLE);
                mark.setText(bullet);
                text.setText(conferenceArray[i]);
                container.addView(line);
            }

            header = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Body_1_Bold), null, 0);
            header.setText(getString(R.string.Uconnect_Pair_Help_PerformanceGuide_Aux_Header));
            header.setLayoutParams(lineParam);
            container.addView(header);

            for (int i = 0; i < auxArray.length; i++)
            {
                LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_generic_with_text, container, false);
                CustomFontTextView mark = (CustomFontTextView) line.findViewById(R.id.list_item_generic_mark_text);
                CustomFontTextView text = (CustomFontTextView) line.findViewById(R.id.list_item_generic_content_text);
                mark.setVisibility(View.VISIBLE);
                mark.setText(bullet);
                text.setText(auxArray[i]);
                container.addView(line);
            }

            header = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Body_1_Bold), null, 0);
            header.setText(getString(R.string.Uconnect_Pair_Help_PerformanceGuide_Streaming_Header));
            header.setLayoutParams(lineParam);
            container.addView(header);

            for (int i = 0; i < streamingArray.length; i++)
            {
                LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_generic_with_text, container, false);
                CustomFontTextView mark = (CustomFontTextView) line.findViewById(R.id.list_item_generic_mark_text);
                CustomFontTextView text = (CustomFontTextView) line.findViewById(R.id.list_item_generic_content_text);
                mark.setVisibility(View.VISIBLE);
                mark.setText(bullet);
                text.setText(streamingArray[i]);
                container.addView(line);
            }

            // The closing note gets its own params: 45 px above to separate it from the last
            // bulleted row, and 32 px below.
            LinearLayout.LayoutParams bodyParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bodyParam.setMargins(0, 45, 0, 32);

            CustomFontTextView body = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Body_2), null, 0);
            body.setText(getString(R.string.Uconnect_Pair_Help_PerformanceGuide_NotAvailable_Body));
            // The colour is set after the themed construction, so it overrides any text colour the
            // Body_2 style supplies.
            body.setTextColor(ContextCompat.getColor(this, R.color.grey_4));
            body.setLayoutParams(bodyParam);
            container.addView(body);
        }
    }
}
