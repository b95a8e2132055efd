/*
 * Runs the accident-report flow. On first creation it shows the report list when the current user
 * has reports, and otherwise goes straight to the editor. The editor is always reached through a
 * location permission request with request code 1. onRequestPermissionsResult then pushes it, with
 * the date of the report being edited when editReportTime is set. The same callback handles the
 * collision-shop request code by starting YourDealerActivity with type 5 and the grant result.
 * createReportOnGoBack chooses between popping back to an existing list and placing a new list
 * when leaving the editor.
 */
package com.pelvizo.companion.navigation_drawer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fiat.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.features.more.accident.DocumentAccidentManager;
import com.pelvizo.companion.features.more.accident.InfoOverlayDialog;
import com.pelvizo.companion.features.more.accident.MoreFragmentAccidentCreateEditReportNew;
import com.pelvizo.companion.features.more.accident.MoreFragmentAccidentListReportsNew;
import com.pelvizo.companion.util.PermissionsManager;

import java.util.ArrayList;

public class DocumentAccidentActivity extends DocumentAccidentManager
        implements DocumentAccidentManager.Listener,
        MoreFragmentAccidentCreateEditReportNew.CreateReportCallback,
        MoreFragmentAccidentListReportsNew.EditReportCallback {

    /**
     * Holds the date in milliseconds of the report chosen for editing, and 0 when a new report is
     * being made. It is set in editReportOnClickReport and reset once handed to the editor.
     */
    long editReportTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has its pages back (pageStack), so the first page is added
        // only once.
        if (savedInstanceState != null) {
            return;
        }

        // The list may be null as well as empty, and both cases are treated alike.
        ArrayList<AccidentReport> reports = pelvizoApp.getCurrentUser().getAccidentReports();

        if (reports == null || reports.isEmpty()) {
            // With no reports there is nothing to list, so the editor itself becomes the first
            // page.
            goToCreateEditReport();
        } else {
            goForwardToPage(new MoreFragmentAccidentListReportsNew(), "fragment_tag_home", false);
        }
    }

    @Override
    public void onBackPressed() {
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
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public int getFragmentContainer() {
        return R.id.activity_toolbar_fragment_fragment_container;
    }

    @Override
    public String getHomeFragmentTag() {
        return "fragment_tag_home";
    }

    // Asks for location permission; the editor opens in onRequestPermissionsResult.
    private void goToCreateEditReport() {
        // Request code 1 must match the check in onRequestPermissionsResult, which is where the
        // editor is actually pushed. Both coarse and fine location are requested.
        PermissionsManager.getPermission(this, 1,
                R.string.AccidentEditor_Header_Title,
                R.string.App_Permission_Location_Body,
                new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For this code the editor opens whatever grantResults holds. The results are not read
        // here.
        if (requestCode == 1) {
            Bundle arguments = new Bundle();
            // For example, editing a report dated 1500000000000 ms puts that value under
            // arg_existing_report_date and sets the field back to 0, so a later add starts blank.
            if (editReportTime != 0) {
                arguments.putLong("arg_existing_report_date", editReportTime);
                editReportTime = 0;
            }
            PelvizoFragment cerf = new MoreFragmentAccidentCreateEditReportNew();
            cerf.setArguments(arguments);
            goForwardToPage(cerf, "tag_fragment_more_aa_create", true);
        } else if (requestCode == InfoOverlayDialog.REQUEST_PERMISSION_COLLISION_SHOP_LOCATION) {
            Intent intent = new Intent(this, YourDealerActivity.class);
            intent.putExtra("fragment_type", 5);
            // Only the first result is checked. An empty array, as in a cancelled request, counts
            // as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                intent.putExtra("location_search_arg_location_permissions_granted", true);
            } else {
                intent.putExtra("location_search_arg_location_permissions_granted", false);
            }
            startActivity(intent);
            this.overridePendingTransition(R.anim.page_transition_enter_from_right,
                    R.anim.page_transition_exit_to_left);
        }

    }

    @Override
    public void createReportOnGoBack() {
        ArrayList<AccidentReport> reports = pelvizoApp.getCurrentUser().getAccidentReports();
        // If no reports exist, there is no list to return to, so this simply pops the editor.
        if (reports == null || reports.isEmpty()) {
            goBack(false);
        } else {
            boolean containsFragment = false;
            // Looks through the current pages for one tagged as home, meaning a list already sits
            // below the editor.
            for (PelvizoFragment fragment : fragments) {
                if (fragment.getTag().equals("fragment_tag_home")) {
                    containsFragment = true;
                    break;
                }
            }
            if (containsFragment) {
                goBack(false);
            } else {
                // This covers the case where the editor was the first page because no reports
                // existed, and a report was saved since. For example, starting with 0 reports and
                // saving 1 puts a new list page under the home tag.
                switchToPage(new MoreFragmentAccidentListReportsNew(), "fragment_tag_home", false);
            }
        }
    }

    @Override
    public void editReportOnClickReport(AccidentReport report) {
        // The date is stored because the editor only opens later, in onRequestPermissionsResult.
        editReportTime = report.getDate().getTime();
        goToCreateEditReport();
    }

    @Override
    public void editReportOnAddReport() {
        goToCreateEditReport();
    }
}
