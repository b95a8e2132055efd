/*
 * Shows a company-car tire repair screen where the user picks a state, then a city, then a dealer
 * from a bundled JSON asset, and then shows live details for that dealer. onViewCreated loads the
 * asset into a nested state-to-city-to-dealers map, styles two fixed texts and wires the three
 * pickers to a shared list-dialog helper. Each picker's dialog lists its entries in some order,
 * and its listener maps the tapped index back through the same order, so display order and lookup
 * order must stay identical. A state or city with a single option cascades straight to the next
 * step. Picking a dealer fetches its record through the brand client behind a full-page progress,
 * then fills the details card or shows a no-info dialog.
 */
package com.pelvizo.companion.features.more.companycar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.data.brand.dealer.GetDealersData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.data.ClickableSpanData;
import com.pelvizo.companion.data.CompanyCarDealer;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.CharacterSetUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class MoreFragmentCompanyCarTireRepair extends PelvizoFragment {

  /**
   * Asset path read by getChoicesFromJson. The file is a JSON array of dealers that Gson maps to
   * CompanyCarDealer.
   */
  private static final String TIRE_JSON_FILE_NAME = "json/tire_dealers.json";

  private CustomFontTextView tireReplacementNotAuthorized;

  private CustomFontTextView byAppointmentOnly;

  private LinearLayout selectedDealerWrapper;
  private CustomFontTextView selectedDealerName;
  private CustomFontTextView selectedDealerAddress;
  private CustomFontTextView selectedDealerCityZip;
  private CustomFontTextView selectedDealerPhone;
  private CustomFontTextView selectedDealerWeb;
  private LinearLayout detailsDirectionsButton;
  private ImageView detailsDirectionsIcon;
  private CustomFontTextView detailsDirectionText;

  private CustomFontEditText statePicker;
  private CustomFontEditText cityPicker;
  private CustomFontEditText dealerPicker;

  private CompanyCarActivity activity;

  /**
   * Dealers grouped by state, then by city, built when the view is created and read by all three
   * pickers and their listeners. Keys are the exact state and city strings from the JSON, and
   * lookups use the picker text, so the text fields must hold those keys verbatim.
   */
  private ArrayMap<String, ArrayMap<String, ArrayList<CompanyCarDealer>>> dealerInfo;

  /**
   * Most recently shown list dialog. The picker listeners and the Done button dismiss it through
   * this field, so showDialog must have set it before any of them runs.
   */
  private AlertDialog alertDialog;

  /**
   * Click handler for the linked part of the by-appointment text; it dials a fixed number through
   * the shared phone-call helper.
   */
  private NoUnderlineClickableSpan appointmentOnlyListener = new NoUnderlineClickableSpan() {
    @Override
    public void onClick(View widget) {
      Util.makePhoneCallIntent("1-555-555-0100", getActivity(),
          getString(R.string.company_car_accident_reporting_header), null);
    }
  };

  /**
   * The cast fails fast when the host is any other activity type, so the error surfaces on attach
   * as a ClassCastException with a clear message rather than later.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      activity = (CompanyCarActivity) context;
    }
    catch (Exception e) {
      throw new ClassCastException("Must be hosted by CompanyCarActivity");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Reports the subsection view to analytics each time the view is created, before inflating the
    // layout.
    ArrayMap<String, String> properties = new ArrayMap<>();
    properties.put("section", "subSectionCompanyCar");
    properties.put("subsection", "subSectionTireRepairReplacement");
    AnalyticsUtil.adobeTrackAction("subsection", properties);
    return inflater.inflate(R.layout.fragment_company_car_tire_repair, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    pelvizoFragmentCallback.setToolbarTitle(getString(R.string.company_car_tire_repair_title),
                                          getString(R.string.company_car_tire_repair_title_Heading), true);
    pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pelvizoFragmentCallback.goBack();
      }
    });


    // Must run before the pickers are wired, because their click handlers read dealerInfo.
    getChoicesFromJson();

    tireReplacementNotAuthorized = (CustomFontTextView) view.findViewById(R.id.company_car_tire_replacement_not_authorized);
    Spannable spannable = new SpannableString(getString(R.string.company_car_tire_replacement_not_authorized));
    // Both bold spans use fixed character offsets into the string resource. The resource text must
    // therefore be at least 114 characters long, and the words to bold must sit at these positions
    // in every translation; setSpan throws if an end exceeds the text length.
    spannable.setSpan(new StyleSpan(Typeface.BOLD), 85, 89, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new StyleSpan(Typeface.BOLD), 106, 114, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    tireReplacementNotAuthorized.setText(spannable);

    byAppointmentOnly = (CustomFontTextView) view.findViewById(R.id.company_car_by_appointment_only);
    // Characters 20 to 34 of the resource become a link handled by appointmentOnlyListener. The
    // LinkMovementMethod on the next line is what lets taps reach that span.
    Spanned colorString = appointmentOnly(getString(R.string.company_car_pqrc_by_appointment_only), 20, 34);
    byAppointmentOnly.setMovementMethod(LinkMovementMethod.getInstance());
    byAppointmentOnly.setText(colorString);

    statePicker = (CustomFontEditText) view.findViewById(R.id.company_car_tire_replacement_dealer_state_picker);
    statePicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // States are listed in dealerInfo's key-set order, unsorted. stateListener reads the same
        // key-set order to turn the tapped index back into a state, so neither side may sort on
        // its own.
        showDialog(R.string.UpdateAccount_AccountInformation_SelectState_Title,
                   dealerInfo.keySet().toArray(new String[dealerInfo.keySet().size()]), stateListener);
      }
    });

    cityPicker = (CustomFontEditText) view.findViewById(R.id.company_car_tire_replacement_dealer_city_picker);
    cityPicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Cities are sorted here and again in pickedCityAtIndex, so the tapped index lands on the
        // same city. The lookup assumes the state field already holds a key of dealerInfo.
        ArrayList<String> keys = new ArrayList<>();
        keys.addAll(dealerInfo.get(statePicker.getText().toString()).keySet());
        Collections.sort(keys);
        showDialog(R.string.company_car_city_hint, keys.toArray(new String[keys.size()]), cityListener);
      }
    });

    dealerPicker = (CustomFontEditText) view.findViewById(R.id.company_car_tire_replacement_dealer_dealer_picker);
    dealerPicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Names are sorted for display, and pickedDealerAtIndex sorts the stored list by name with
        // the same String ordering, so index i here is dealer i there.
        ArrayList<CompanyCarDealer> dealers = dealerInfo.get(statePicker.getText().toString()).get(cityPicker.getText().toString());
        ArrayList<String> names = new ArrayList<>();
        for (CompanyCarDealer dealerName : dealers) {
          names.add(dealerName.getName());
        }
        Collections.sort(names);
        showDialog(R.string.company_car_dealer_hint, names.toArray(new String[names.size()]), dealerListener);
      }
    });

    this.selectedDealerWrapper = (LinearLayout) view.findViewById(R.id.company_car_chosen_dealer_wrapper);
    this.selectedDealerName = (CustomFontTextView) view.findViewById(R.id.company_car_tire_selected_dealer_name);
    this.selectedDealerAddress = (CustomFontTextView) view.findViewById(R.id.company_car_tire_selected_dealer_street_address);
    this.selectedDealerCityZip = (CustomFontTextView) view.findViewById(R.id.company_car_tire_selected_dealer_city_zip);
    this.selectedDealerPhone = (CustomFontTextView) view.findViewById(R.id.company_car_tire_selected_dealer_phone);
    this.selectedDealerWeb = (CustomFontTextView) view.findViewById(R.id.company_car_tire_selected_dealer_web);
    // The brand id picks the directions icon and text color so the card matches the current brand.
    int brandId = PelvizoApp.getInstance().getCurrentBrand();
    this.detailsDirectionsButton = (LinearLayout) view.findViewById(R.id.company_car_tire_selected_dealer_directions_wrapper);
    this.detailsDirectionsIcon = (ImageView) view.findViewById(R.id.company_car_tire_selected_dealer_directions_icon);
    detailsDirectionsIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), BrandUtil.getBrandShareIcon(brandId)));
    this.detailsDirectionText = (CustomFontTextView) view.findViewById(R.id.company_car_tire_selected_dealer_directions_text);
    detailsDirectionText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(brandId)));
  }

  /**
   * Reads the whole asset as UTF-8 line by line, parses it with Gson, then groups the dealers.
   * Example: dealers A (X, Y), B (X, Y) and C (X, Z) give {X: {Y: [A, B], Z: [C]}}, with each city
   * list in file order. On any read failure the exception is logged and dealerInfo stays an empty
   * map, so the state dialog shows no entries.
   */
  private void getChoicesFromJson() {
    // Reset first so a re-created view never keeps groups from an earlier load.
    dealerInfo = new ArrayMap<>();

    String json;
    try {
      InputStream input = getActivity().getAssets().open(TIRE_JSON_FILE_NAME);
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input, CharacterSetUtil.UTF_8));
      StringBuilder builder = new StringBuilder();
      String line;
      while ( (line = bufferedReader.readLine()) != null) {
        // readLine drops line terminators, so a newline is added back; Gson ignores the extra
        // whitespace.
        builder.append(line).append('\n');
      }
      json = builder.toString();
      bufferedReader.close();
    }
    catch (Exception e) {
      this.stacktrace(e);
      return;
    }

    Gson gson = new GsonBuilder().create();
    CompanyCarDealer[] dealers = gson.fromJson(json, CompanyCarDealer[].class);

    for (CompanyCarDealer dealer : dealers) {
      // For a known state the dealer is appended to its city list, or starts a new one. For a new
      // state both map levels are created with this dealer as the first entry.
      ArrayMap<String, ArrayList<CompanyCarDealer>> statesDealers = dealerInfo.get(dealer.getState());
      if (statesDealers != null) {
        ArrayList<CompanyCarDealer> stateDealers = statesDealers.get(dealer.getCity());
        if (stateDealers != null) {
          stateDealers.add(dealer);
        }
        else {
          ArrayList<CompanyCarDealer> dealers1 = new ArrayList<>();
          dealers1.add(dealer);
          statesDealers.put(dealer.getCity(), dealers1);
        }
      }
      else {
        ArrayMap<String, ArrayList<CompanyCarDealer>> states = new ArrayMap<>();
        ArrayList<CompanyCarDealer> temp = new ArrayList<>();
        temp.add(dealer);
        states.put(dealer.getCity(), temp);
        dealerInfo.put(dealer.getState(), states);
      }
    }
  }

  /**
   * Shows a titled list dialog whose cancel button only dismisses it, and stores the dialog in
   * alertDialog so the item listeners can close it later.
   */
  private void showDialog(int title, String[] array, DialogInterface.OnClickListener listener) {
    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_years_selector, null);

    Button bottomDoneButton = (Button) view.findViewById(R.id.dialog_frag_dismiss_btn);
    bottomDoneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        alertDialog.dismiss();
      }
    });

    // The item listener receives the tapped index into array, so each caller must build array in
    // the order its listener expects.
    alertDialog = AlertDialogUtil.showListDialog(getActivity(), title, array, R.string.App_Button_Cancel, listener,
                                                 new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                     dialog.dismiss();
                                                   }
                                                 });
  }

  /**
   * Builds the by-appointment text with one clickable span from start to end, styled for the
   * current brand by the shared span helper.
   */
  private Spanned appointmentOnly(String text, int start, int end) {
    ArrayList<ClickableSpanData> spanDatas = new ArrayList<>();
    spanDatas.add(new ClickableSpanData(start, end, appointmentOnlyListener));
    return Util.createSpannableString(getActivity(), text, spanDatas, PelvizoApp.getInstance().getCurrentBrand());
  }

  /**
   * The whole formatted number becomes one clickable span. Tapping it dials that same number,
   * labeled with the accident reporting header string.
   */
  private Spanned selectedDealerPhoneNumber(final String number) {
    ArrayList<ClickableSpanData> spanDatas = new ArrayList<>();
    spanDatas.add(new ClickableSpanData(0, number.length(), new NoUnderlineClickableSpan() {
      @Override
      public void onClick(View widget) {
        Util.makePhoneCallIntent(number, getActivity(), getString(R.string.company_car_accident_reporting_header), null);
      }
    }));
    return Util.createSpannableString(getActivity(), number, spanDatas, PelvizoApp.getInstance().getCurrentBrand());
  }

  /**
   * The whole URL becomes one link that opens it in the app's web activity.
   */
  private Spanned selectedDealerURL(final String url, final String dealerName) {
    ArrayList<ClickableSpanData> spanDatas = new ArrayList<>();
    spanDatas.add(new ClickableSpanData(0, url.length(), new NoUnderlineClickableSpan() {
      @Override
      public void onClick(View view) {
        Util.startWebActivity(getActivity(), url);
      }
    }));
    return Util.createSpannableString(getActivity(), url, spanDatas, PelvizoApp.getInstance().getCurrentBrand());
  }

  /**
   * Sets the state text from the tapped index, disables the dealer picker and enables the city
   * picker. With exactly one city it selects that city at once, which may in turn select a dealer.
   * Otherwise it clears the city and dealer fields so no choice from the old state remains, then
   * closes the dialog.
   */
  private DialogInterface.OnClickListener stateListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Indexes the key set in the same unsorted order the state dialog was built from.
      statePicker.setText(dealerInfo.keySet().toArray()[which].toString());
      Set<String> keySet = dealerInfo.get(statePicker.getText().toString()).keySet();

      dealerPicker.setEnabled(false);
      cityPicker.setEnabled(true);

      if (keySet.size() == 1) {
        pickedCityAtIndex(0);
      }
      else {
        cityPicker.setText("");
        dealerPicker.setText("");
        alertDialog.dismiss();
      }
    }
  };

  /**
   * The index is into the sorted city list built by the city picker's click handler.
   */
  private DialogInterface.OnClickListener cityListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      pickedCityAtIndex(which);
    }
  };

  private DialogInterface.OnClickListener dealerListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      pickedDealerAtIndex(which);
    }
  };

  /**
   * Rebuilds and sorts the current state's cities to map the index. For example, cities {Zeta,
   * Alpha} sort to [Alpha, Zeta], so index 1 is Zeta. It then enables the dealer picker and, with
   * a single dealer, selects it directly; otherwise it clears the dealer field.
   */
  private void pickedCityAtIndex(int which) {
    ArrayList<String> cities = new ArrayList<>();
    cities.addAll(dealerInfo.get(statePicker.getText().toString()).keySet());
    Collections.sort(cities);
    String key = cities.get(which);
    cityPicker.setText(key);
    ArrayList<CompanyCarDealer> dealers = dealerInfo.get(statePicker.getText().toString()).get(key);

    dealerPicker.setEnabled(true);

    // Every path closes the open dialog: here directly, or in pickedDealerAtIndex when there is
    // one dealer. This also closes the state dialog when stateListener cascades into this method.
    if (dealers.size() == 1) {
      pickedDealerAtIndex(0);
    }
    else {
      alertDialog.dismiss();
      dealerPicker.setText("");
    }
  }

  /**
   * Sorts the city's stored dealer list in place by name so the index matches the sorted names
   * shown in the dialog. It then requests live details for that dealer by its code and location
   * sequence.
   */
  private void pickedDealerAtIndex(int index) {
    ArrayList<CompanyCarDealer> dealers = dealerInfo.get(statePicker.getText().toString()).get(cityPicker.getText().toString());
    Collections.sort(dealers, new Comparator<CompanyCarDealer>() {
      @Override
      public int compare(final CompanyCarDealer object1, final CompanyCarDealer object2) {
        return object1.getName().compareTo(object2.getName());
      }
    });
    final CompanyCarDealer staticDealer = dealers.get(index);

    dealerPicker.setText(staticDealer.getName());
    alertDialog.dismiss();
    // Hides the previous dealer's card before the request, so old details don't show while loading
    // or after a failure.
    selectedDealerWrapper.setVisibility(View.GONE);

    FCABrandClient.getDealerInfo(PelvizoApp.getInstance().getEnvironment(), getContext(), getLoggingTag(),
                                 staticDealer.getDealerCode(), staticDealer.getLocationSeq(),
                                 new FCAAsyncCallback<GetDealersData, FCAClientException>() {
                                   @Override
                                   public void start() {
                                     // start shows the full-page progress. Each success and
                                     // failure path hides it and only then updates the UI through
                                     // the hide listener.
                                     pelvizoFragmentCallback.showFullPageProgress();
                                   }

                                   @Override
                                   public void success(GetDealersData getDealersData) {
                                     // A null response or an empty dealer list leads to the
                                     // no-info dialog once the progress is hidden.
                                     if (getDealersData == null || getDealersData.getDealer().isEmpty()) {
                                       pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                         @Override
                                         public void onTryHideSuccessful() {
                                           showDealerNotFoundDialog();
                                         }
                                       });
                                       return;
                                     }

                                     // Only the first returned dealer is used.
                                     final PelvizoDealer dealer = PelvizoDealer.makePelvizoDealer(getDealersData.getDealer().get(0));

                                     pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                       @Override
                                       public void onTryHideSuccessful() {
                                         // makePelvizoDealer's result is null-checked here, and a
                                         // null result gets the same "no info" dialog.
                                         if (dealer != null) {
                                           // The phone falls back in this order: main, sales,
                                           // service, parts, body shop. The first non-empty one is
                                           // formatted; if none is set, the phone row is hidden.
                                           String phone = null;
                                           if (!TextUtils.isEmpty(dealer.getPhone())) {
                                             phone = dealer.getPhone();
                                           }
                                           else if (!TextUtils.isEmpty(dealer.getSalesPhone())) {
                                             phone = dealer.getSalesPhone();
                                           }
                                           else if (!TextUtils.isEmpty(dealer.getServicePhone())) {
                                             phone = dealer.getServicePhone();
                                           }
                                           else if (!TextUtils.isEmpty(dealer.getPartsPhone())) {
                                             phone = dealer.getPartsPhone();
                                           }
                                           else if (!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
                                             phone = dealer.getBodyShopPhone();
                                           }
                                           if (phone != null) {
                                             phone = Util.formatPhoneNumber(phone);
                                           }
                                           // Prefers the live address but falls back to the
                                           // bundled JSON address when the response has none.
                                           selectedDealerAddress.setText(
                                               !TextUtils.isEmpty(dealer.getAddress()) ? dealer.getAddress() : staticDealer.getAddress());
                                           selectedDealerName.setText(dealer.getName());
                                           // The city, state and zip line appears only when all
                                           // three are present.
                                           if (!TextUtils.isEmpty(dealer.getCity()) && !TextUtils.isEmpty(dealer.getState()) &&
                                               !TextUtils.isEmpty(dealer.getZipCode())) {
                                             selectedDealerCityZip.setVisibility(View.VISIBLE);
                                             selectedDealerCityZip.setText(dealer.getCityStateString() + " " + dealer.getZipCode());
                                           }
                                           else {
                                             selectedDealerCityZip.setVisibility(View.GONE);
                                           }
                                           selectedDealerPhone.setVisibility(phone == null ? View.GONE : View.VISIBLE);
                                           // The movement method is needed for taps to reach the
                                           // clickable span. With no phone an empty string is set,
                                           // so no link from an earlier dealer remains.
                                           selectedDealerPhone.setMovementMethod(LinkMovementMethod.getInstance());
                                           selectedDealerPhone.setText(phone == null ? "" : selectedDealerPhoneNumber(phone));
                                           selectedDealerWeb.setVisibility(TextUtils.isEmpty(dealer.getUrl()) ? View.GONE : View.VISIBLE);
                                           selectedDealerWeb.setMovementMethod(LinkMovementMethod.getInstance());
                                           selectedDealerWeb.setText(
                                               TextUtils.isEmpty(dealer.getUrl()) ? "" : selectedDealerURL(dealer.getUrl(), dealer.getName()));
                                           // Directions launch maps with the live dealer record,
                                           // not the bundled one.
                                           detailsDirectionsButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                               Util.launchGoogleMaps(dealer, getActivity());
                                             }
                                           });

                                           selectedDealerWrapper.setVisibility(View.VISIBLE);
                                         }
                                         else {
                                           showDealerNotFoundDialog();
                                         }
                                       }
                                     });
                                   }

                                   @Override
                                   public void failure(FCAClientException fcaClientException) {
                                     // A client failure is handled the same way as an empty
                                     // result.
                                     pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                       @Override
                                       public void onTryHideSuccessful() {
                                         showDealerNotFoundDialog();
                                       }
                                     });
                                   }

                                   @Override
                                   public void complete() {

                                   }
                                 });
  }

  /**
   * Shows the no-info message with an OK button that only dismisses the dialog.
   */
  private void showDealerNotFoundDialog() {
    AlertDialogUtil.showDefaultDialog(getActivity(), 0, R.string.company_car_there_is_no_info_body, R.string.App_Button_Ok, 0,
                                      new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                          dialog.dismiss();
                                        }
                                      }, null);
  }
}
