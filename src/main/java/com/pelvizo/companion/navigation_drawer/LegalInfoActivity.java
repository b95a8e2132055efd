/*
 * Shows the legal pages in one activity. On first creation, boolean intent extras choose between
 * the legal-info menu as the home page and the privacy text opened directly. If neither extra is
 * true, no page is added. The menu's About and Terms callbacks each push a
 * MoreFragmentLegalContainer that carries a content type and the path of the JSON file it shows.
 * Back and touch handling match the other pages hosted here: back is ignored during full-page
 * progress, and the keyboard hides on taps outside a focused EditText.
 */
package com.pelvizo.companion.navigation_drawer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fiat.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.legal.LegalInfoManager;
import com.pelvizo.companion.features.more.legal.MoreFragmentLegalContainer;
import com.pelvizo.companion.features.more.legal.MoreFragmentLegalInfo;

public class LegalInfoActivity extends LegalInfoManager
        implements LegalInfoManager.Listener,
        MoreFragmentLegalInfo.Callback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity has its pages back (pageStack), so the first page is added
		// only once.
		if (savedInstanceState != null) {
			return;
		}
		Intent intent = getIntent();
		// The legal-info flag is checked first, so if both extras are true only the menu opens.
		if (intent.getBooleanExtra("fragment_type_legal_info", false)) {
			goForwardToPage(new MoreFragmentLegalInfo(), "fragment_tag_home", false, R.anim.slide_in_up_fast, R.anim.stay);
		} else if (intent.getBooleanExtra("fragment_type_privacy", false)) {
			// The privacy content type is paired with the privacy JSON. About and terms each have
			// their own type and file.
			PelvizoFragment fragment = new MoreFragmentLegalContainer();
			Bundle bundle = new Bundle();
			bundle.putInt(MoreFragmentLegalContainer.ARG_CONTENT_TYPE, MoreFragmentLegalInfo.LegalInfoType.PRIVACY);
			bundle.putString("legal_container_arg_json_file", "json/privacy.json");
			fragment.setArguments(bundle);
			// The privacy page is pushed with both animation resources 0, under a tag different
			// from getHomeFragmentTag.
			goForwardToPage(fragment, "tag_fragment_legalinfo_terms", false, 0, 0);
		}
    }

	@Override
	public void onBackPressed() {
		// Back is swallowed while the full-page progress is visible. When goBackHardware returns
		// false, the activity finishes with an upward slide-out.
		if (fullPageProgressVisible()) {
			return;
		}
		// Back Stack
		if (!goBackHardware(false)) {
			if (fullPageProgressVisible()) {
				return;
			}
			finish();
			overridePendingTransition(R.anim.stay, R.anim.slide_out_up_fast);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// A down-press outside the focused EditText's on-screen rect hides the keyboard, and the
		// event is then dispatched as usual.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View view = getCurrentFocus();
			if (view instanceof EditText) {
				Rect outRect = new Rect();
				view.getGlobalVisibleRect(outRect);
				if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onLegalInfoAboutClicked() {
		PelvizoFragment fragment = new MoreFragmentLegalContainer();
		Bundle bundle = new Bundle();
		// About pairs the ABOUT content type with json/about.json.
		bundle.putInt(MoreFragmentLegalContainer.ARG_CONTENT_TYPE, MoreFragmentLegalInfo.LegalInfoType.ABOUT);
		bundle.putString("legal_container_arg_json_file", "json/about.json");
		fragment.setArguments(bundle);
		goForwardToPage(fragment, "tag_fragment_about", false);
	}

	@Override
	public void onLegalInfoTermsClicked() {
		PelvizoFragment fragment = new MoreFragmentLegalContainer();
		Bundle bundle = new Bundle();
		// Terms pairs the TERMS content type with json/terms_of_use.json. Its tag differs from the
		// one used for the privacy page.
		bundle.putInt(MoreFragmentLegalContainer.ARG_CONTENT_TYPE, MoreFragmentLegalInfo.LegalInfoType.TERMS);
		bundle.putString("legal_container_arg_json_file", "json/terms_of_use.json");
		fragment.setArguments(bundle);
		goForwardToPage(fragment, "tag_fragment_term_of_use", false);
	}

	@Override
	public int getFragmentContainer() {
		return R.id.activity_toolbar_fragment_fragment_container;
	}

	@Override
	public String getHomeFragmentTag() {
		return "fragment_tag_home";
	}
}
