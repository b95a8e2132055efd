/*
 * Builds an about, terms or privacy page from a JSON array stored in the app's assets. onCreate
 * reads the content type and asset path from the arguments, loads the file as UTF-8 text and
 * parses it with Gson into a list of LegalInfoDataObject. onViewCreated then adds one inflated
 * generic_json_item view per entry to legal_container, picking the builder by the entry's style.
 * It also sets the toolbar title and back action from contentType. The builders pass the text
 * through Html.fromHtml and give headers their own emphasis. The host must be a LegalInfoActivity,
 * or onAttach throws ClassCastException.
 */
package com.pelvizo.companion.features.more.legal;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.LegalInfoDataObject;
import com.pelvizo.companion.data.LegalInfoListItem;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.util.CharacterSetUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.TextSpan;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Display legal section that match with {@link MoreFragmentLegalInfo.LegalInfoType},
 * loaded from a json asset file.
 */
@SuppressWarnings({"unused"})
public class MoreFragmentLegalContainer extends PelvizoFragment {

    // Argument keys. ARG_CONTENT_TYPE holds a LegalInfoType value; ARG_JSON_FILE holds an asset
    // path such as one of the three constants below.
    public static final String ARG_CONTENT_TYPE = "legal_container_arg_content_type";
    public static final String ARG_JSON_FILE = "legal_container_arg_json_file";

    public static final String TERMS_JSON_FILE = "json/terms_of_use.json";
    public static final String PRIVACY_JSON_FILE = "json/privacy.json";
    public static final String ABOUT_JSON_FILE = "json/about.json";
    // Literal placeholder that createNormalView replaces in body text, only on the about page.
    private static final String EXTERNAL_DATA_TAG = "<external>";

    private View mRoot;

    private LinearLayout container;
    private List<LegalInfoDataObject> legalData;

    private LegalInfoActivity activity;

    // Stays 0 when the fragment has no arguments. When arguments lack the key, it becomes ABOUT.
    @MoreFragmentLegalInfo.LegalInfoType
    int contentType = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host is kept as a LegalInfoActivity because the privacy back button finishes it
            // and overrides its exit transition.
            this.activity = (LegalInfoActivity)context;
       } catch (Exception e) {
           throw new ClassCastException("Must be hosted by LegalInfoActivity");
       }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Gson gson = new GsonBuilder().create();
        // The TypeToken keeps the generic element type, so Gson builds LegalInfoDataObject
        // elements instead of plain maps.
        Type type = new TypeToken<ArrayList<LegalInfoDataObject>>(){}.getType();

        // Without arguments, the about file and contentType ABOUT are used.
        String file = ABOUT_JSON_FILE;
        if (getArguments() != null) {
            contentType = getArguments().getInt(ARG_CONTENT_TYPE, MoreFragmentLegalInfo.LegalInfoType.ABOUT);
            // A missing file key falls back to the about asset.
            file = getArguments().getString(ARG_JSON_FILE, ABOUT_JSON_FILE);
        }

        // If loadJson fails it returns null, Gson then returns null, and onViewCreated adds no
        // entries.
        legalData = gson.fromJson(loadJson(file), type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_legal_container, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        container = (LinearLayout)mRoot.findViewById(R.id.legal_container);

        // Styles are compared ignoring case. An entry whose style is not normal, subsection or
        // list adds no view.
        if (legalData != null) {
            for (LegalInfoDataObject object : legalData) {
                if ("normal".equalsIgnoreCase(object.style)) {
                    createNormalView(object);
                } else if ("subsection".equalsIgnoreCase(object.style)) {
                    createSubSectionView(object);
                } else if ("list".equalsIgnoreCase(object.style)) {
                    createListView(object);
                }
            }
        }

        // There is no default case, so any other contentType leaves the toolbar title as it was.
        switch (contentType) {
            case MoreFragmentLegalInfo.LegalInfoType.ABOUT:
                pelvizoFragmentCallback.setToolbarTitle(getString(R.string.LegalInfo_Layout_About_Title), getString(R.string.LegalInfo_Layout_About_Title_Heading), true);
                break;
            case MoreFragmentLegalInfo.LegalInfoType.TERMS:
                pelvizoFragmentCallback.setToolbarTitle(getString(R.string.LegalInfo_Layout_Terms_Title), getString(R.string.LegalInfo_Layout_Terms_Title_Heading), true);
                break;
            case MoreFragmentLegalInfo.LegalInfoType.PRIVACY:
                pelvizoFragmentCallback.setToolbarTitle(getString(R.string.LegalInfo_Layout_Privacy_Title), getString(R.string.LegalInfo_Layout_Privacy_Title_heading), true);
                break;
        }

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // for privacy policy case, close the activity directly;
                if(contentType == MoreFragmentLegalInfo.LegalInfoType.PRIVACY) {
                    // The privacy page closes the whole activity and slides it out upward. Other
                    // pages pop back through the fragment callback.
                    activity.finish();
                    activity.overridePendingTransition(R.anim.stay, R.anim.slide_out_up_fast);
                } else {
                    pelvizoFragmentCallback.goBack();
                }
            }
        });

        // Hides the toolbar's right button on every legal page.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
    }

    private String loadJson(String fileName) {
        try {
            AssetManager assetManager = getActivity().getAssets();
            InputStream inputStream = assetManager.open(fileName);
            // The buffer is sized by available() and filled by one read, then decoded as UTF-8.
            // Any IOException from open or read makes the method return null.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer, CharacterSetUtil.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private void createNormalView(LegalInfoDataObject curObject) {
        // Inflated with a null parent, so the view is attached only by the addView at the end.
        View listChild =
                 getActivity().getLayoutInflater().inflate(R.layout.generic_json_item, null);

        if(curObject.header != null) {
            CustomFontTextView t = (CustomFontTextView) listChild.findViewById(R.id.generic_json_item_header);
            t.setText(Html.fromHtml(curObject.header));
            t.setVisibility(View.VISIBLE);
        }

        if(curObject.body != null) {
            CustomFontTextView t = (CustomFontTextView) listChild.findViewById(R.id.generic_json_item_body);
            // The replacement is written back into the parsed object, so a later rebuild of the
            // view finds no placeholder left.
            if(contentType == MoreFragmentLegalInfo.LegalInfoType.ABOUT && curObject.body.contains(EXTERNAL_DATA_TAG)) {
                curObject.body = curObject.body.replace(EXTERNAL_DATA_TAG, "external data");
            }
            t.setText(Html.fromHtml(curObject.body));
            t.setVisibility(View.VISIBLE);
        }
        container.addView(listChild);
    }

    private void createSubSectionView(LegalInfoDataObject curObject) {
        View listChild = getActivity().getLayoutInflater().inflate(R.layout.generic_json_item, null);

        CustomFontTextView t = (CustomFontTextView) listChild.findViewById(R.id.generic_json_item_body);

        String header = curObject.header;
        String body = curObject.body;
        // A header longer than one character is joined in front of the body. For example, header
        // "Use" and body "Text" give "Use: Text", while a one-character header is dropped.
        if (header != null && header.length() > 1) {
            body = header + ": " + body;
        }

        if (body != null && body.length() > 0) {
            Spanned sp = Html.fromHtml(body);
            SpannableString spannableString = new SpannableString(sp);
            // Span ranges use the header length after it has been parsed as HTML, so they line up
            // with the header text shown.
            if (header != null && header.length() > 1) {
                // The span end comes from the header's parsed length. For example, "<b>Use</b>"
                // has 10 characters but parses to "Use", so the spans cover 0 to 3. min keeps the
                // end inside the text.
                int headerEnd = Math.min(Html.fromHtml(header).length(), spannableString.length());
                // Three spans over the header range: a typeface from Util, bold, and the grey_1
                // color.
                spannableString.setSpan(new TextSpan("", Util.getTypefaceForDefFont(3)), 0, headerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, headerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), R.color.grey_1)), 0, headerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            t.setText(spannableString);
            t.setVisibility(View.VISIBLE);
        }

        container.addView(listChild);
    }

    private void createListView(LegalInfoDataObject curObject) {
        // An entry with null or empty items adds no view at all, even if it has a header or body.
        if (curObject.items != null && curObject.items.size() > 0) {
            View listChild = getActivity().getLayoutInflater().inflate(R.layout.generic_json_item, null);
            CustomFontTextView t = (CustomFontTextView) listChild.findViewById(R.id.generic_json_item_body);

            if(curObject.header != null) {
                CustomFontTextView head = (CustomFontTextView) listChild.findViewById(R.id.generic_json_item_header);
                head.setText(Html.fromHtml(curObject.header));
                head.setVisibility(View.VISIBLE);
            }

            StringBuilder stringBuilder = new StringBuilder();

            if (curObject.body != null) {
                stringBuilder.append(curObject.body);
                stringBuilder.append("<br>");
            }
            // Each item is prefixed with "• " only when the entry's bullets flag is true.
            String bullet = curObject.bullets ? "\u2022 " : "";

            for (LegalInfoListItem ch : curObject.items) {
                String body = ch.body;

                if (ch.header != null && ch.header.length() > 1) {
                    // An item header longer than one character is joined as "Header - body".
                    body = ch.header + " - " + ch.body;
                }

                SpannableString spannableString = new SpannableString(body);
                if (ch.header != null && ch.header.length() > 1) {
                    spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ch.header.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Each item becomes one HTML line. With bullets and items "A" and "B" the builder
                // gets "• A<br>• B<br>", after any body plus "<br>".
                stringBuilder.append(bullet).append(spannableString).append("<br>");
            }

            // The footer follows the line break added after the last item, and it gets no bullet.
            // The text is read as HTML, where only <br> breaks a line.
            if (curObject.footer != null) {
                stringBuilder.append(curObject.footer);
            }

            // The whole builder is parsed as HTML once, so markup in the body, item or footer text
            // takes effect here.
            t.setText(Html.fromHtml(stringBuilder.toString()));

            t.setVisibility(View.VISIBLE);

            container.addView(listChild);
        }
    }
}
