/*
 * Screen for adding a user-entered service record for the current vehicle, or for editing one
 * passed in as an argument, and saving it through FCAVADBClient. onCreate builds newOrEditedItem
 * as a working copy, either from the argument item or from defaults such as today's date, the
 * preferred dealer and the known mileage. onViewCreated binds the form and calls fillViews, which
 * fetches the service category map when the item has none. Text fields are copied into
 * newOrEditedItem only when leaving or saving, while date and category choices write into it at
 * once. Leaving compares it with originalItem to decide whether to prompt, and saving validates,
 * adds or updates by whether the item has an id, and reports through Callback.
 */
package com.pelvizo.companion.features.maintenance.records;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.CombinedHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryStatusData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.google.android.material.textfield.TextInputEditText;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.BrandedEditTextSelector;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class MaintenanceRecordsFragmentAddEditItem extends MainActivityFragment {
  public static final String ARG_CURRENT_VEHICLE_MILEAGE = "arg_maintenance_history_add_edit_item_current_mileage";
  public static final String ARG_HISTORY_ITEM = "arg_maintenance_history_add_edit_item_history_item";
  private static final int DESCRIPTION_MAXIMUM_INPUT_LENGTH = 100;
  private static final int LOCATION_MAXIMUM_INPUT_LENGTH = 60;
  private static final int ODOMETER_MAXIMUM_INPUT_LENGTH = 7;

  /**
   * Input caps for the text fields, applied as LengthFilters in onViewCreated; seven odometer
   * digits keep Integer.parseInt in range, since 9,999,999 is far below 2,147,483,647.
   */
  private static final int PROVIDER_MAXIMUM_INPUT_LENGTH = 30;
  Callback callback;
  UserManagerInterface currentUser;
  PelvizoDealer preferredDealer;
  VehicleManagerInterface currentVehicle;
  PelvizoApp pelvizoApp;
  int environment;

  /**
   * Null in add mode; several methods branch on this null check rather than on inEditMode.
   */
  CombinedHistoryItem originalItem;
  /**
   * Working copy that every edit lands in; it is created fresh in onCreate, so originalItem is
   * left as received and can serve as the baseline for isItemChangesFound.
   */
  CombinedHistoryItem newOrEditedItem;
  boolean inEditMode;
  int currentVehicleMileage;

  /**
   * Set to true before every exit path hands control back through the callback.
   */
  boolean isExiting;
  /**
   * Recomputed on each save attempt and read by setErrorState to switch the error indicators on or
   * off.
   */
  boolean inErrorState;
  /**
   * 1 routes goBack to historyAddEditItemOnBack and 0 to historyAddEditItemOnHome; it is reset to
   * 1 in onViewCreated and overwritten by preventFragmentPop.
   */
  int backType;

  ScrollView scrollView;
  FullPageBrandedProgress progress;
  CustomFontTextView pageDescription;
  View pageErrorLayout;
  BrandedEditTextSelector date;
  CustomFontTextView dateError;
  CustomFontEditText odometer;
  TextInputEditText description;
  CustomFontEditText provider;
  CustomFontEditText location;
  CustomFontTextView categoriesRequirementError;
  LinearLayout categoriesContainer;
  BrandedProgressGif categoriesProgress;
  CallToActionButton removeButton;

  public boolean isExiting() {
    return isExiting;
  }

  @Override
  protected void onReceiveCurrentVehicleChangeEvent() {
    // A vehicle change exits at once with vehicleChanged true, with no discard prompt and no item,
    // so any unsaved edits are dropped.
    isExiting = true;
    callback.historyAddEditItemOnBack(null, false, true, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // setup
    this.pelvizoApp = PelvizoApp.getInstance();
    this.environment = pelvizoApp.getFCAEnvironment();
    this.currentUser = pelvizoApp.getCurrentUser();
    this.currentVehicle = currentUser.getCurrentVehicle();
    this.preferredDealer = currentUser.getPreferredDealer();
    this.isExiting = false;
    this.inErrorState = false;
    // Fields are filled below before any view exists; fillViews later reads them to populate the
    // form.
    this.newOrEditedItem = new CombinedHistoryItem();

    // get arguments
    if (getArguments() != null && getArguments().containsKey(ARG_CURRENT_VEHICLE_MILEAGE)) {
      this.currentVehicleMileage = getArguments().getInt(ARG_CURRENT_VEHICLE_MILEAGE);
    }
    // The presence of the history-item argument alone selects edit mode; the mileage argument is
    // only used for new items.
    if (getArguments() != null && getArguments().containsKey(ARG_HISTORY_ITEM)) {
      this.inEditMode = true;
      this.originalItem = getArguments().getParcelable(ARG_HISTORY_ITEM);

      // Each field is copied one by one so that edits never touch originalItem.
      newOrEditedItem.setItemType(originalItem.getItemType());
      newOrEditedItem.setDate(originalItem.getDate());
      newOrEditedItem.setOdometer(originalItem.getOdometer());
      newOrEditedItem.setServiceProvider(originalItem.getServiceProvider());
      newOrEditedItem.setServiceProviderLocation(originalItem.getServiceProviderLocation());
      newOrEditedItem.setServiceDescription(originalItem.getServiceDescription());
      newOrEditedItem.setNonChryslerId(originalItem.getNonChryslerId());
      // A new ArrayList is set and then filled, so category toggles change this list and not the
      // one read from originalItem, which keeps the set comparison in isItemChangesFound
      // meaningful.
      newOrEditedItem.setNonchryslerServicesPerformed(new ArrayList<String>());
      if (originalItem.getNonchryslerServicesPerformed() != null) {
        newOrEditedItem
            .getNonchryslerServicesPerformed()
            .addAll(originalItem.getNonchryslerServicesPerformed());
      }
      newOrEditedItem.setNonchryslerServiceCategoryMap(
          originalItem.getNonchryslerServiceCategoryMap());

    } else {
      this.inEditMode = false;
      // New items start dated now; the date picker caps later choices at the current time.
      newOrEditedItem.setItemType(2);
      newOrEditedItem.setDate(new Date());

      // Provider and location default to the preferred dealer, with location built as city, a
      // comma and a space, then state.
      if (preferredDealer != null) {
        newOrEditedItem.setServiceProvider(preferredDealer.getName());
        newOrEditedItem.setServiceProviderLocation(
            preferredDealer.getCity() + ", " + preferredDealer.getState());
      }

      // When the argument is absent the int stays 0, so no odometer value is prefilled and the
      // field shows empty.
      if (currentVehicleMileage > 0) {
        // new item if it is greater than zero
        newOrEditedItem.setOdometer(currentVehicleMileage);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_maint_history_add_edit_item, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // After the super call the callback is taken from the activity's tab at index 2; the cast
    // throws ClassCastException if that tab does not implement Callback.
    super.onViewCreated(view, savedInstanceState);

    // get callback interface
    this.callback = (Callback) activity.getTabs().get(2);

    // Toolbar back and Done both exit through historyAddEditItemOnBack unless preventFragmentPop
    // later changes this.
    this.backType = 1;

    // header
    if (inEditMode) {
      pelvizoFragmentCallback.setToolbarTitle(
          getString(R.string.History_Edit_Header_Title),
          getString(R.string.History_Edit_Header_Title_Heading),
          true);
    } else {
      pelvizoFragmentCallback.setToolbarTitle(
          getString(R.string.History_Add_Header_Title),
          getString(R.string.History_Add_Header_Title_Heading),
          true);
    }

    pelvizoFragmentCallback.showToolbarBackButton(
        true,
        getString(R.string.back),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
            tryGoBack();
          }
        });

    pelvizoFragmentCallback.showToolbarRightButtonText(
        true,
        getString(R.string.App_NavButton_Done),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
            trySaveAndExit();
            if (!inEditMode) {
              // Tracking runs after trySaveAndExit returns, so an add attempt is counted even when
              // validation fails or the request is still pending.
              AnalyticsUtil.adobeTrackAction("maintenanceAdd", "maintenanceAdd", "default", null);
            }
          }
        });

    // views
    this.scrollView = view.findViewById(R.id.fragment_maint_history_add_edit_scrollview);
    this.progress = view.findViewById(R.id.fragment_maint_history_add_edit_progress);
    this.pageDescription = view.findViewById(R.id.fragment_maint_history_add_edit_page_description);
    this.pageErrorLayout = view.findViewById(R.id.fragment_maint_history_add_edit_error_container);
    this.date = view.findViewById(R.id.fragment_maint_history_add_edit_date);
    this.dateError = view.findViewById(R.id.fragment_maint_history_add_edit_date_error);
    this.odometer = view.findViewById(R.id.fragment_maint_history_add_edit_odometer);
    // odometer is a numeric field; updateNewOrEditedItem and trySaveAndExit parse its text with
    // Integer.parseInt.
    this.odometer.addInputToNoSuggestions(InputType.TYPE_CLASS_NUMBER);
    this.odometer.setFilters(new InputFilter[] {new InputFilter.LengthFilter(ODOMETER_MAXIMUM_INPUT_LENGTH)});
    this.description = view.findViewById(R.id.fragment_maint_history_add_edit_description);
    this.description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DESCRIPTION_MAXIMUM_INPUT_LENGTH)});
    this.provider = view.findViewById(R.id.fragment_maint_history_add_edit_provider);
    this.provider.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PROVIDER_MAXIMUM_INPUT_LENGTH)});
    this.location = view.findViewById(R.id.fragment_maint_history_add_edit_location);
    this.location.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LOCATION_MAXIMUM_INPUT_LENGTH)});
    this.categoriesRequirementError =
        view.findViewById(R.id.fragment_maint_history_add_edit_categories_warning);
    this.categoriesContainer =
        view.findViewById(R.id.fragment_maint_history_add_edit_categories_container);
    this.categoriesProgress =
        view.findViewById(R.id.fragment_maint_history_add_edit_categories_progress);
    this.removeButton = view.findViewById(R.id.fragment_maint_history_add_edit_delete);

    // All views must be bound before this call, since fillViews writes into each of them.
    fillViews();
  }

  /**
   * Cancels client requests issued under this fragment's logging tag, which every FCAVADBClient
   * call here passes.
   */
  public void onStop() {
    FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());
    super.onStop();
  }

  /**
   * Populates the form from newOrEditedItem; empty strings and an odometer of 0 leave their fields
   * blank instead of showing empty or zero values.
   */
  private void fillViews() {
    if (inEditMode) {
      pageDescription.setText(R.string.History_Edit_Section_Intro_Body);
      removeButton.setVisibility(View.VISIBLE);
      removeButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              deleteCurrentItem();
            }
          });
    } else {
      pageDescription.setText(R.string.History_Add_Section_Intro_Body);
      removeButton.setVisibility(View.GONE);
    }

    // inErrorState is still false on first fill, so this hides every error indicator.
    setErrorState();

    if (!TextUtils.isEmpty(newOrEditedItem.getServiceProvider())) {
      provider.setText(newOrEditedItem.getServiceProvider());
    }
    if (!TextUtils.isEmpty(newOrEditedItem.getServiceProviderLocation())) {
      location.setText(newOrEditedItem.getServiceProviderLocation());
    }

    date.getEditText()
        .setText(Util.getHistoryItemDateFormat().format(newOrEditedItem.getDate()));
    date.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The picker opens on the item's current date; the returned dialog may be null, hence
            // the check before limiting it.
            DatePickerDialog datePicker =
                AlertDialogUtil.showCalenderDatePicker(
                    getActivity(),
                    newOrEditedItem.getDate(),
                    new DatePickerDialog.OnDateSetListener() {
                      @Override
                      public void onDateSet(
                          DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                        // DatePicker months are zero-based like Calendar.MONTH, so they pass
                        // through unchanged; hour, minute and second come from now, and
                        // isItemChangesFound compares the full timestamp.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, selectedYear);
                        calendar.set(Calendar.MONTH, selectedMonth);
                        calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
                        Date setDate = calendar.getTime();
                        newOrEditedItem.setDate(setDate);
                        date.getEditText()
                            .setText(Util.getHistoryItemDateFormat().format(setDate));
                      }
                    });

            if (datePicker != null) {
              // Dates after the present moment cannot be picked.
              datePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
            }
          }
        });

    if (newOrEditedItem.getOdometer() > 0) {
      odometer.setText(String.format(Locale.US, "%d", newOrEditedItem.getOdometer()));
    }

    if (!TextUtils.isEmpty(newOrEditedItem.getServiceDescription())) {
      description.setText(newOrEditedItem.getServiceDescription());
    }

    // An item that already carries a category map, as an edited one may, is rendered without a
    // network call.
    if (newOrEditedItem.getNonchryslerServiceCategoryMap() != null
        && !newOrEditedItem.getNonchryslerServiceCategoryMap().isEmpty()) {
      fillCategoriesList();
    } else {
      // Social sign-in state picks which credentials the client sends; the same flag is computed
      // again in trySaveAndExit.
      boolean useSocial = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
      FCAVADBClient.getNonChryslerVehicleServiceHistory(
          environment,
          getActivity(),
          getLoggingTag(),
          currentVehicle.getVIN(),
          currentUser.getUserId(),
          currentUser.getVADBOauthCredentials(),
          useSocial,
          SignInUtil.getEncodedGigyaToken(),
          SignInUtil.getEncodedGigyaSecret(),
          new FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException>() {
            @Override
            public void start() {
              categoriesProgress.setVisibility(View.VISIBLE);
              categoriesContainer.setVisibility(View.GONE);
            }

            @Override
            public void success(NonChryslerHistoryStatusData result) {
              categoriesProgress.setVisibility(View.GONE);
              categoriesContainer.setVisibility(View.VISIBLE);

              // The fetched map is stored on the item so that fillCategoriesList and later saves
              // use it.
              ArrayMap<String, String> map =
                  result.getServiceCategoryList().getServiceCategoryMap();

              // With no map the container is shown empty and no category rows are built.
              if (map == null) {
                return;
              }

              newOrEditedItem.setNonchryslerServiceCategoryMap(map);

              // fill categories
              fillCategoriesList();
            }

            @Override
            public void failure(FCAClientException e) {
              // A failed fetch leaves the container visible and empty, with no message shown.
              categoriesProgress.setVisibility(View.GONE);
              categoriesContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void complete() {
              // not used
            }
          });
    }
  }

  /**
   * Skipped when the fragment is detached, as the color lookups below need an activity.
   */
  private void setErrorState() {
    if (getContext() == null) {
      return;
    }

    // In the error branch indicators are only switched on; dateError is hidden only by the else
    // branch, after a later save attempt passes validation.
    if (inErrorState) {
      pageErrorLayout.setVisibility(View.VISIBLE);
      if (newOrEditedItem.getDate() == null) {
        dateError.setVisibility(View.VISIBLE);
      }
      if (newOrEditedItem.getNonchryslerServicesPerformed() == null
          || newOrEditedItem.getNonchryslerServicesPerformed().isEmpty()) {
        categoriesRequirementError.setTextColor(ContextCompat.getColor(getActivity(), R.color.error_action));
      }
    } else {
      // Clearing resets the categories hint to its normal grey after an earlier failed attempt.
      pageErrorLayout.setVisibility(View.GONE);
      dateError.setVisibility(View.GONE);
      categoriesRequirementError.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_4));
    }
  }

  /**
   * Builds one checkbox row per category key and appends it to the container; the row text is the
   * map value while the key is what goes into the services list.
   */
  private void fillCategoriesList() {
    categoriesProgress.setVisibility(View.GONE);
    categoriesContainer.setVisibility(View.VISIBLE);

    // Ensures the list exists so that the contains check and the toggle handlers below can use it
    // without null checks.
    if (newOrEditedItem.getNonchryslerServicesPerformed() == null) {
      newOrEditedItem.setNonchryslerServicesPerformed(new ArrayList<String>());
    }

    for (final String category : newOrEditedItem.getNonchryslerServiceCategoryMap().keySet()) {

      LinearLayout entryLayout =
          (LinearLayout)
              getActivity()
                  .getLayoutInflater()
                  .inflate(R.layout.list_item_multiple_selection, categoriesContainer, false);
      entryLayout.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.element_spacing_m));
      final ImageView check =
          entryLayout.findViewById(R.id.list_item_multiple_selection_check);
      check.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.checkbox));

      // The initial check mark uses a case-sensitive contains on the key.
      if (newOrEditedItem.getNonchryslerServicesPerformed().contains(category)) {
        check.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_check_small));
      } else {
        check.setImageDrawable(null);
      }

      TextView categoryText =
          entryLayout.findViewById(R.id.list_item_multiple_selection_text);
      categoryText.setText(newOrEditedItem.getNonchryslerServiceCategoryMap().get(category));
      entryLayout.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // The toggle scans the whole list with equalsIgnoreCase and keeps the last matching
              // index; for example, with list A, B and key b, match ends at 1 and that entry is
              // removed, leaving A.
              int match = -1;

              for (int i = 0;
                  i < newOrEditedItem.getNonchryslerServicesPerformed().size();
                  i++) {
                if (category.equalsIgnoreCase(
                    newOrEditedItem.getNonchryslerServicesPerformed().get(i))) {
                  match = i;
                }
              }

              // match is an int, so remove takes it as an index and deletes exactly that one
              // entry; with no match the key is appended and the check mark shown.
              if (match != -1) {
                // in current categories. remove it
                newOrEditedItem.getNonchryslerServicesPerformed().remove(match);
                check.setImageDrawable(null);
              } else {
                // not in current categories. add it
                newOrEditedItem.getNonchryslerServicesPerformed().add(category);
                check.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_check_small));
              }
            }
          });
      entryLayout.setClickable(true);

      categoriesContainer.addView(entryLayout);
    }
  }

  /**
   * Always reports the pop as handled; leaving then happens only through tryGoBack, which may stop
   * to ask about discarding.
   */
  public boolean preventFragmentPop(int type) {
    this.backType = type;
    tryGoBack();
    return true;
  }

  /**
   * Text fields are synced first so that unsaved typing counts as a change.
   */
  public void tryGoBack() {
    updateNewOrEditedItem();

    // For a new item isItemChangesFound is always true, so leaving add mode always asks before
    // discarding.
    if (!isItemChangesFound()) {
      // exit without saving
      goBack(false);
    } else {
      // Discard leaves without saving, while Cancel only closes the dialog and stays on the form.
      AlertDialogUtil.showDefaultDialog(
          getActivity(),
          R.string.History_Add_Save_Dialog_Title,
          R.string.History_Add_Save_Dialog_Body,
          R.string.App_Button_Discard,
          R.string.App_Button_Cancel,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
              dialog.dismiss();
              isExiting = true;
              goBack(false);
            }
          },
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
              dialog.dismiss();
            }
          });
    }
  }

  /**
   * Any backType other than 0 or 1 calls neither callback method, although isExiting is still set.
   */
  private void goBack(boolean saved) {
    isExiting = true;
    if (backType == 1) {

      // In add mode exit is reported as a cancelled add with no item; this branch is also taken
      // after a successful add, since originalItem stays null in add mode.
      if (originalItem == null) {
        // exit back to activity
        callback.historyAddEditItemOnBack(null, false, false, true);
      } else {
        // return the new item
        callback.historyAddEditItemOnBack(newOrEditedItem, saved, false, false);
      }
    } else if (backType == 0) {
      // exit back to home
      callback.historyAddEditItemOnHome();
    }
  }

  /**
   * Returns true on the first differing field, checked in order: date, odometer, description,
   * provider, location, then performed services.
   */
  private boolean isItemChangesFound() {
    if (originalItem == null) {
      // still adding item
      return true;
    }

    // compareTo is exact to the millisecond, so any change in time of day also counts as a change.
    if (newOrEditedItem.getDate().compareTo(originalItem.getDate()) != 0) {
      return true;
    }
    if (newOrEditedItem.getOdometer() != originalItem.getOdometer()) {
      return true;
    }
    // Strings are compared with equals, so a change of case alone counts as a change.
    if (!newOrEditedItem.getServiceDescription().equals(originalItem.getServiceDescription())) {
      return true;
    } else if (!newOrEditedItem.getServiceProvider().equals(originalItem.getServiceProvider())) {
      return true;
    } else if (!newOrEditedItem
        .getServiceProviderLocation()
        .equals(originalItem.getServiceProviderLocation())) {
      return true;
    } else {
      // Services are compared as sets, ignoring order and duplicates; for example, A, B against B,
      // A, A finds no change, while A against A, C returns true.
      HashSet<String> currentServices = new HashSet<>();

      if (newOrEditedItem.getNonchryslerServicesPerformed() != null) {
        currentServices.addAll(newOrEditedItem.getNonchryslerServicesPerformed());
      }

      HashSet<String> originalServices = new HashSet<>();

      if (originalItem.getNonchryslerServicesPerformed() != null) {
        originalServices.addAll(originalItem.getNonchryslerServicesPerformed());
      }

      for (String s : currentServices) {
        if (!originalServices.contains(s)) {
          return true;
        }
      }

      for (String s : originalServices) {
        if (!currentServices.contains(s)) {
          return true;
        }
      }

      // no changes found
      return false;
    }
  }

  /**
   * Copies the text fields like updateNewOrEditedItem, then validates and sends an add or update
   * request depending on whether the item has an id.
   */
  private void trySaveAndExit() {
    SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());

    // An empty odometer is stored as 0, which fillViews later shows as a blank field.
    int mileage =
        (!TextUtils.isEmpty(odometer.getText().toString()))
            ? Integer.parseInt(odometer.getText().toString())
            : 0;
    newOrEditedItem.setOdometer(mileage);
    newOrEditedItem.setServiceDescription(Util.removeNewLineCharacter(description.getText().toString()));
    newOrEditedItem.setServiceProvider(provider.getText().toString());
    newOrEditedItem.setServiceProviderLocation(location.getText().toString());

    // An edit with nothing changed leaves without a network call; adds never take this path, since
    // originalItem is null.
    if (!isItemChangesFound()) {
      goBack(false);
      return;
    }

    // Reset before validating so that an error from an earlier attempt does not persist.
    inErrorState = false;

    // test complete fields
    if (newOrEditedItem.getDate() == null) {
      inErrorState = true;
    }

    if (newOrEditedItem.getNonchryslerServicesPerformed() == null
        || newOrEditedItem.getNonchryslerServicesPerformed().isEmpty()) {
      inErrorState = true;
    }

    // check required field to throw errors
    if (environment == 3) {
      // When environment equals 3, provider, location, description and odometer are all required
      // as well, and a toast is shown along with the dialog.
      if (TextUtils.isEmpty(newOrEditedItem.getServiceProvider())
          || TextUtils.isEmpty(newOrEditedItem.getServiceProviderLocation())
          || TextUtils.isEmpty(newOrEditedItem.getServiceDescription())
          || odometer.getText().length() == 0){
        inErrorState = true;
        Toast.makeText(getActivity(), "In DEV_TEST/TEST all fields must be filled", Toast.LENGTH_SHORT).show();
      }
    }

    // Applied before the dialog so that the marked fields are visible behind it.
    setErrorState();

    if (inErrorState) {
      // show error message
      AlertDialogUtil.showDefaultDialog(
          getActivity(),
          R.string.History_Add_Save_Alert_Title,
          R.string.History_Add_Save_Alert_Body,
          R.string.App_Button_Ok,
          0,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
              // OK scrolls to the top, where the page error container sits.
              scrollView.smoothScrollTo(0, 0);
              dialog.dismiss();
            }
          },
          null);

      return;
    }

    boolean useSocial = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
    // The request item is built from the validated state before the add or update branch is
    // chosen.
    NonChryslerHistoryItem togo = newOrEditedItem.createNonChryslerHistoryItem();

    // An empty id marks a record not yet on the server, so it is added; otherwise the existing
    // record is updated.
    if (TextUtils.isEmpty(newOrEditedItem.getNonChryslerId())) {
      FCAVADBClient.addNonChryslerVehicleServiceHistoryItem(
          environment,
          getActivity(),
          getLoggingTag(),
          currentVehicle.getVIN(),
          currentUser.getUserId(),
          togo,
          currentUser.getVADBOauthCredentials(),
          useSocial,
          SignInUtil.getEncodedGigyaToken(),
          SignInUtil.getEncodedGigyaSecret(),
          new FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException>() {
            @Override
            public void start() {
              progress.show();
            }

            @Override
            public void success(NonChryslerHistoryStatusData result) {
              // Navigation waits for the progress overlay's hide callback, so it runs after the
              // overlay is gone.
              progress.hide(
                  new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                      goBack(false);
                    }
                  });
            }

            @Override
            public void failure(FCAClientException e) {
              // A failed add shows an OK-only error and keeps the form and its values.
              progress.hide(
                  new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                      AlertDialogUtil.showDefaultDialog(
                          getActivity(),
                          getString(R.string.App_Error_Title),
                          getString(R.string.App_Error_TryingToSaveData_Body),
                          getString(R.string.App_Button_Ok),
                          null,
                          new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                              dialog.dismiss();
                            }
                          },
                          null);
                    }
                  });
            }

            @Override
            public void complete() {
              // not used
            }
          });
    } else {

      FCAVADBClient.updateNonChryslerVehicleServiceHistoryItem(
          environment,
          getActivity(),
          getLoggingTag(),
          currentVehicle.getVIN(),
          currentUser.getUserId(),
          togo,
          currentUser.getVADBOauthCredentials(),
          useSocial,
          SignInUtil.getEncodedGigyaToken(),
          SignInUtil.getEncodedGigyaSecret(),
          new FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException>() {
            @Override
            public void start() {
              progress.show();
            }

            @Override
            public void success(NonChryslerHistoryStatusData result) {
              progress.hide(
                  new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                      goBack(false);
                    }
                  });
            }

            @Override
            public void failure(FCAClientException e) {
              progress.hide(
                  new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                      // A failed update offers Retry, which runs trySaveAndExit again, re-reading
                      // the fields and re-validating before sending.
                      AlertDialogUtil.showDefaultDialog(
                          getActivity(),
                          R.string.App_Error_Title,
                          R.string.App_Error_CantSaveFile_Body,
                          R.string.App_Button_Retry,
                          R.string.App_Button_Cancel,
                          new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              dialog.dismiss();
                              trySaveAndExit();
                            }
                          },
                          new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              dialog.dismiss();
                            }
                          });
                    }
                  });
            }

            @Override
            public void complete() {
              // not used
            }
          });
    }
  }

  /**
   * Syncs only the text-backed fields, since date and categories are written directly by their
   * listeners.
   */
  private void updateNewOrEditedItem() {
    // odometer is assigned in onViewCreated; before that the item is left untouched.
    if (odometer != null) {
      String s = odometer.getText().toString();
      int mileage = (TextUtils.isEmpty(s)) ? 0 : Integer.parseInt(s);
      newOrEditedItem.setOdometer(mileage);
      newOrEditedItem.setServiceDescription(Util.removeNewLineCharacter(description.getText().toString()));
      newOrEditedItem.setServiceProvider(provider.getText().toString());
      newOrEditedItem.setServiceProviderLocation(location.getText().toString());
    }
  }

  /**
   * Only records with a server id can be removed; otherwise the tap is logged and ignored.
   */
  private void deleteCurrentItem() {
    if (TextUtils.isEmpty(newOrEditedItem.getNonChryslerId())) {
      log("Cannot delete an item without a service id.");
      return;
    }

    // Removal is confirmed and performed in a separate activity, whose result arrives in
    // onActivityResult.
    Intent i = new Intent(getActivity(), MaintenanceRecordsActivityRemoveItem.class);
    i.putExtra("activity_maint_history_remove_item", newOrEditedItem);
    startActivityForResult(i, MaintenanceRecordsActivityRemoveItem.REQUEST_CODE_REMOVE_HISTORY_ITEM);
  }

  /**
   * Only RESULT_OK for the remove request exits; a cancelled removal keeps the user on the form.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == MaintenanceRecordsActivityRemoveItem.REQUEST_CODE_REMOVE_HISTORY_ITEM
        && resultCode == Activity.RESULT_OK) {
      // saved is true here, so an edited item reaches the callback flagged as saved after removal.
      goBack(true);
    }
  }

  public interface Callback {
    /**
     * Calls made here are (null, false, true, false) on a vehicle change, (null, false, false,
     * true) when leaving add mode, and (item, saved, false, false) when leaving edit mode.
     */
    void historyAddEditItemOnBack(CombinedHistoryItem item, boolean saved, boolean vehicleChanged, boolean addCancelled);
    void historyAddEditItemOnHome();
  }
}
