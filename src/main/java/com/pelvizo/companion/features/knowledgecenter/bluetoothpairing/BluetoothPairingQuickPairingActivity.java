/*
 * Builds a fixed quick-pairing help page when the activity is created. The toolbar gets a title
 * and a close icon that finishes the activity. Then a vertical container is filled with three
 * steps, each a bold header followed by numbered rows taken from a string-array resource.
 * Numbering restarts at 1 under each header.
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

import java.util.Locale;

public class BluetoothPairingQuickPairingActivity extends DebugLoggingActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_pairing_quick_pairing);

        CustomFontTextView toolbarTitle = (CustomFontTextView) findViewById(R.id.pelvizo_toolbar_title);
        if (toolbarTitle != null)
        {
            toolbarTitle.setText(R.string.Uconnect_Pair_Help_QuickPairing);
        }

        ImageView rightButton = (ImageView) findViewById(R.id.pelvizo_toolbar_right_button_icon);
        if (rightButton != null)
        {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_close_white));
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    BluetoothPairingQuickPairingActivity.this.finish();
                }
            });
        }

        // Every step header shares this one LayoutParams instance, so an edit made after the
        // headers are added moves all three. The margins are 16 px above and 32 px below, in raw
        // pixels.
        LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lineParam.setMargins(0, 16, 0, 32);

        String[] stepOneArray = getResources().getStringArray(R.array.Uconnect_Pair_Help_QuickPairing_Step1_Array);
        String[] stepTwoArray = getResources().getStringArray(R.array.Uconnect_Pair_Help_QuickPairing_Step2_Array);
        String[] stepThreeArray = getResources().getStringArray(R.array.Uconnect_Pair_Help_QuickPairing_Step3_Array);

        // dynamically create the headers and numbered lines for each step
        LinearLayout container = (LinearLayout) findViewById(R.id.activity_bt_pairing_quick_pairing_container);
        // Without the container nothing below is added, and only the toolbar shows.
        if (container != null)
        {
            // Each header is a new view, styled through a themed context because code-built views
            // carry no XML attributes.
            CustomFontTextView header = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Body_1_Bold), null, 0);
            header.setText(getString(R.string.Uconnect_Pair_Help_QuickPairing_Step1_Header));
            header.setLayoutParams(lineParam);
            container.addView(header);

            for (int i = 0; i < stepOneArray.length; i++)
            {
                // attachToRoot false makes inflate return the row with the container's params but
                // without attaching it; addView attaches it afterwards.
                LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_generic_with_text, container, false);
                CustomFontTextView mark = (CustomFontTextView) line.findViewById(R.id.list_item_generic_mark_text);
                CustomFontTextView text = (CustomFontTextView) line.findViewById(R.id.list_item_generic_content_text);
                mark.setVisibility(View.VISIBLE);
                // The label is derived from the loop index: i = 0 gives "1." and i = 2 gives "3.".
                // Locale.US keeps the digits ASCII on any device locale, and because i starts
                // again at 0 in each loop, every step counts from 1.
                mark.setText(String.format(Locale.US, "%d.", (i + 1)));
                text.setText(stepOneArray[i]);

                container.addView(line);
            }

            // Step two repeats the pattern with its own header and array, and its numbering starts
            // again at "1.".
            header = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Body_1_Bold), null, 0);
            header.setText(getString(R.string.Uconnect_Pair_Help_QuickPairing_Step2_Header));
            header.setLayoutParams(lineParam);
            container.addView(header);

            for (int i = 0; i < stepTwoArray.length; i++)
            {
                LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_generic_with_text, container, false);
                CustomFontTextView mark = (CustomFontTextView) line.findViewById(R.id.list_item_generic_mark_text);
                CustomFontTextView text = (CustomFontTextView) line.findViewById(R.id.list_item_generic_content_text);
                mark.setVisibility(View.VISIBLE);
                mark.setText(String.format(Locale.US, "%d.", (i + 1)));
                text.setText(stepTwoArray[i]);
                container.addView(line);
            }

            // Step three is the last block added, so its rows end the page.
            header = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Body_1_Bold), null, 0);
            header.setText(getString(R.string.Uconnect_Pair_Help_QuickPairing_Step3_Header));
            header.setLayoutParams(lineParam);
            container.addView(header);

            for (int i = 0; i < stepThreeArray.length; i++)
            {
                LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_generic_with_text, container, false);
                CustomFontTextView mark = (CustomFontTextView) line.findViewById(R.id.list_item_generic_mark_text);
                CustomFontTextView text = (CustomFontTextView) line.findViewById(R.id.list_item_generic_content_text);
                mark.setVisibility(View.VISIBLE);
                mark.setText(String.format(Locale.US, "%d.", (i + 1)));
                text.setText(stepThreeArray[i]);
                container.addView(line);
            }
        }
    }
}
