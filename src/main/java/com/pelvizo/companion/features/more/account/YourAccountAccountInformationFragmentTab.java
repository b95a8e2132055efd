/*
 * Fills the account-information tab inside the account tab host. Once the base class has created
 * the view, it shows the toolbar back and Save buttons, wired to the base class's backListener and
 * saveListener. It then sets the header and save-button text. Each view is changed only if the
 * layout contains it, so a layout without one of them does not fail.
 */
package com.pelvizo.companion.features.more.account;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.fiat.companion.R;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class YourAccountAccountInformationFragmentTab extends UpdateAccountInformationBaseFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), backListener);
        pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.App_Button_Save), saveListener);

        CustomFontTextView headerText = (CustomFontTextView) view.findViewById(R.id.update_account_information_header_textview);
        if (headerText != null) {
            headerText.setText(getString(R.string.YourAccount_AccountInformation_Header_Body));
        }

        CallToActionButton button = (CallToActionButton) view.findViewById(R.id.update_account_information_save_button);
        if (button != null) {
            button.setButtonText(getString(R.string.App_Button_Save));
        }
    }
}
