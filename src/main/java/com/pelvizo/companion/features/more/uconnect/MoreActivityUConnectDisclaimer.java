/*
 * Full-screen disclaimer screen whose body text is joined from four string resources. The second
 * piece is styled as bold grey clickable text that opens a web page. onCreate inflates the layout,
 * enables link taps on the text view and builds the styled text. It also wires the close image so
 * that the caller receives result code 1 before the screen goes back.
 */
package com.pelvizo.companion.features.more.uconnect;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

public class MoreActivityUConnectDisclaimer extends AppCompatActivity
{
    private CustomFontTextView uconnectExtraText;

    /**
     * Click target for the styled span. It passes the text of part two itself to startWebActivity,
     * so that one resource serves as both the visible link label and the page that is opened.
     */
    private NoUnderlineClickableSpan onClickUconnectExtraContentLink = new NoUnderlineClickableSpan()
    {

        @Override
        public void onClick(View widget)
        {
            Util.startWebActivity(MoreActivityUConnectDisclaimer.this, getResources().getString(R.string.Uconnect_Extra_Text_Part_Two));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_uconnect_disclaimer);

        uconnectExtraText = findViewById(R.id.uconnect_extra_text);

        // Without LinkMovementMethod the ClickableSpan would still be drawn, but taps on it would
        // never reach onClick.
        uconnectExtraText.setMovementMethod(LinkMovementMethod.getInstance());

        setUconnectExtraText();

        ImageView closeButton = findViewById(R.id.img_act_more_uconnect_disclaimer_close);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // setResult must run before onBackPressed finishes the activity; the caller then
                // receives result code 1.
                setResult(1);
                MoreActivityUConnectDisclaimer.this.onBackPressed();
            }
        });
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
    {
        return super.onCreateView(parent, name, context, attrs);
    }

    private void setUconnectExtraText()
    {
        // The trailing space separates part one from the link. Part three and the header are
        // appended directly with no separator added.
        String partOneOfUconnectExtraContent = getResources().getString(R.string.Uconnect_Extra_Text_Part_One) + " ";
        String partTwoOfUconnectExtraContent = getResources().getString(R.string.Uconnect_Extra_Text_Part_Two);
        String partThreeOfUconnectExtraContent = getResources().getString(R.string.Uconnect_Extra_Text_Part_Three);
        String uConnectMessage = getResources().getString(R.string.Uconnect_remote_vehicle_Header);

        int availableForRemoteVehicleSpecificCommandsCopyColor = ContextCompat.getColor(this, R.color.grey_1);


        String uconnectAccessDisclaimer = partOneOfUconnectExtraContent + partTwoOfUconnectExtraContent + partThreeOfUconnectExtraContent + uConnectMessage;

        SpannableString styledString;

        styledString = new SpannableString(uconnectAccessDisclaimer);



        // Every span covers exactly part two. For example, part one "Read" becomes "Read " (5
        // chars), and a 12-char part two gives the range 5 to 17. SPAN_EXCLUSIVE_EXCLUSIVE keeps
        // text inserted at either edge unstyled.
        styledString.setSpan(onClickUconnectExtraContentLink, partOneOfUconnectExtraContent.length(), partOneOfUconnectExtraContent.length() + partTwoOfUconnectExtraContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledString.setSpan(new ForegroundColorSpan(availableForRemoteVehicleSpecificCommandsCopyColor), partOneOfUconnectExtraContent.length(), partOneOfUconnectExtraContent.length() + partTwoOfUconnectExtraContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledString.setSpan(new StyleSpan(Typeface.BOLD), partOneOfUconnectExtraContent.length(), partOneOfUconnectExtraContent.length() + partTwoOfUconnectExtraContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        uconnectExtraText.setText(styledString);
    }
}
