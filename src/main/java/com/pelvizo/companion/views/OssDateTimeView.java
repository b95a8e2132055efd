/*
 * A row with a heading, a tick icon and an underlined edit label; a tap on the label is passed to
 * a DateTimeListener. The caller sets the heading color and the visibility through the setters.
 * The listener must be registered before the label can be tapped, because onClick calls it without
 * a null check.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fiat.companion.R;

public class OssDateTimeView extends LinearLayout implements View.OnClickListener {

    private CustomFontTextView mTxvHeading;
    private CustomFontTextView mTxvEdit;
    private ImageView mImgTickIcon;
    private DateTimeListener mDateTimeListener;

    public OssDateTimeView(Context context) {
        super(context, null);
        initView(context, null);
    }

    public OssDateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context, attrs);
    }

    public OssDateTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.vw_oss_date_time, this);

        mTxvHeading = rootView.findViewById(R.id.txv_oss_date_time_heading);
        mTxvEdit = rootView.findViewById(R.id.txv_oss_date_time_edit);

        // Wraps the label text from the layout in a span covering its whole length, so it renders
        // underlined. The span is applied only here at construction.
        SpannableString spanString = new SpannableString(mTxvEdit.getText().toString());
        spanString.setSpan(new UnderlineSpan(), 0, mTxvEdit.getText().toString().length(), 0);
        mTxvEdit.setText(spanString);

        mImgTickIcon = rootView.findViewById(R.id.img_vw_oss_date_time_tick_icon);

        mTxvEdit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the edit label's id triggers the callback.
        if (view.getId() == R.id.txv_oss_date_time_edit) {
            mDateTimeListener.onDateTimeEditBtnClick();
        }
    }

    public void setHeadingColor(int color) {
        mTxvHeading.setTextColor(color);
    }

    /**
     * Takes a View visibility constant, such as VISIBLE or GONE, and passes it straight through.
     */
    public void showTickIcon(int inVisibility) {
        mImgTickIcon.setVisibility(inVisibility);
    }

    public void showEditButton(int inVisibility) {
        mTxvEdit.setVisibility(inVisibility);
    }

    public interface DateTimeListener {
        void onDateTimeEditBtnClick();
    }

    /**
     * A null argument is ignored, so once set, the listener stays until another non-null one
     * replaces it.
     */
    public void setDateTimeListener(DateTimeListener dateTimeListener) {
        if (dateTimeListener != null) {
            mDateTimeListener = dateTimeListener;
        }
    }
}
