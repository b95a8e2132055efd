/*
 * Shows the current user's saved accident reports in a RecyclerView, with an add-report header
 * above them and informational footers below, and lets the user delete reports while in an edit
 * mode. The host DocumentAccidentActivity supplies the back action and acts as the
 * EditReportCallback, so taps on the header or on a report row are handed to it. Reports are read
 * from the user manager in onViewCreated. The adapter maps position 0 to the header, the next
 * positions to reports, and the rest to footer groups of title, body and button: one company-car
 * group, or two general groups. The inEditMode flag, toggled from the toolbar's right button,
 * decides whether rows show a delete button, and a deletion goes through the user manager before
 * the local list drops the report.
 */
package com.pelvizo.companion.features.more.accident;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.BrandedIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.SectionHeaderV2;

import java.util.ArrayList;

public class MoreFragmentAccidentListReportsNew extends PelvizoFragment
{
  /**
   * Receives list taps: a report row passes its report, and the header's add button calls
   * editReportOnAddReport. The host activity is assigned as this callback in onViewCreated.
   */
  public interface EditReportCallback
  {
    void editReportOnClickReport(AccidentReport report);
    void editReportOnAddReport();
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    // Any failure of the cast is rethrown as a ClassCastException naming the required host, so a
    // wrong host fails at attach time rather than later when activity is used.
    try
    {
      activity = (DocumentAccidentActivity)context;
    }
    catch (Exception e)
    {
      throw new ClassCastException("Must be hosted by DocumentAccidentActivity");
    }
  }

  @Override
  public void onCreate(Bundle saveInstanceState)
  {
    super.onCreate(saveInstanceState);

    // Cached because onViewCreated reads the reports from userManager and the adapter uses
    // pelvizoApp to pick the brand arrow.
    pelvizoApp = PelvizoApp.getInstance();
    userManager = pelvizoApp.getCurrentUser();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.fragment_more_accident_list, container, false);

    // One footer group of title, body and button for company cars, two groups otherwise. It must
    // be set before the adapter is asked for getItemCount, and isCompanyCar needs a current user
    // with a current vehicle at this point.
    footerItems = isCompanyCar() ? 3 : 6;

    accidentList = (RecyclerView)v.findViewById(R.id.accident_list_recycler);
    LinearLayoutManager llm = new LinearLayoutManager(this.getActivity());
    llm.setOrientation(LinearLayoutManager.VERTICAL);
    accidentList.setLayoutManager(llm);

    accidentList.addItemDecoration(new SimpleListDecoration(
        LinearLayoutManager.VERTICAL,
        activity.getResources().getDimensionPixelSize(R.dimen.element_spacing_s)));

    progress = v.findViewById(R.id.accident_list_progress);
    // Progress is shown through pelvizoFragmentCallback's full-page progress instead of this view.
    progress.setVisibility(View.GONE); // always hidden

    return v;
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState)
  {
    super.onViewCreated(v, savedInstanceState);

    // Compiles only because DocumentAccidentActivity implements EditReportCallback; it is set here
    // so the click handlers bound in onBindViewHolder have a target.
    this.callback = activity;

    pelvizoFragmentCallback.setToolbarTitle(getString(R.string.AccidentPicker_Header_Title), getString(R.string.AccidentPicker_Header_Title_Heading), true);
    pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        activity.onBackPressed();
      }
    });

    // Re-applies whichever mode the field holds; because onStop resets it to false, a view created
    // after a stop starts with the Edit button.
    setToEditingMode(inEditMode); // set initial toolbar

    accidents = userManager.getAccidentReports();
    // A null list is replaced by an empty one so the adapter's size arithmetic works, and then
    // only the header and footers show.
    if (accidents == null)
    {
      accidents = new ArrayList<>();
    }
    populateAccidents();
  }

  @Override
  public void onStop()
  {
    // Leaving edit mode on stop means the list comes back in view mode with delete buttons hidden.
    setToEditingMode(false);
    super.onStop();
  }

  /**
   * Sets the flag and puts a toolbar right button labelled Done in edit mode or Edit otherwise,
   * and each button's handler switches to the other mode. Entering edit mode hides the back button
   * and pressing Done restores it, so back navigation is unavailable during an edit. The final
   * rebind makes the delete buttons appear or disappear.
   */
  private void setToEditingMode(boolean inEditMode)
  {
    if (inEditMode)
    {
      this.inEditMode = true;
      pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.App_Button_Done), new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          MoreFragmentAccidentListReportsNew.this.inEditMode = false;
          MoreFragmentAccidentListReportsNew.this.setToEditingMode(false);
          pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              MoreFragmentAccidentListReportsNew.this.activity.onBackPressed();
            }
          });
        }
      });
    }
    else
    {
      this.inEditMode = false;
      pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.App_NavButton_Edit), new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          MoreFragmentAccidentListReportsNew.this.inEditMode = true;
          MoreFragmentAccidentListReportsNew.this.setToEditingMode(true);
          pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
        }
      });
    }
    // Null on the first call from onViewCreated, because populateAccidents has not yet created the
    // adapter.
    if (accidentAdapter != null)
    {
      accidentAdapter.notifyDataSetChanged();
    }
  }

  private void populateAccidents()
  {
    // The adapter reads the fragment's fields directly, so one instance is reused across view
    // recreation even when accidents is replaced.
    if (accidentAdapter == null)
    {
      accidentAdapter = new AccidentListAdapter();
    }

    accidentList.setAdapter(accidentAdapter);
    accidentAdapter.notifyDataSetChanged();
  }

  private void setupClaimsSpannable(TextView footerText)
  {
    final int hyperlinkColor = ContextCompat.getColor(activity, R.color.chrysler_main);

    String phoneNumber = getString(R.string.AccidentPicker_FooterCompanyCar_Body);
    SpannableString phoneLinkString = new SpannableString(phoneNumber);

    // Without call capability the text is set with no spans, so nothing in it is clickable.
    if (DeviceFeatureUtil.hasCallCapacity(getActivity()))
    {
      ClickableSpan phoneClickSpan = new NoUnderlineClickableSpan()
      {
        @Override
        public void onClick(View widget)
        {
          // Dials a fixed number. The third argument is a message formatted with that same number,
          // so the two literals must be changed together.
          Util.makePhoneCallIntent("1-800-555-0199",
                                   activity,
                                   String.format(getString(R.string.PhoneCall_NotSupported_RoadsideAssistance_Body),
                                                 "1-800-555-0199"),
                                   null);
        }
      };

      // the phone number in the text is 14 characters long, starting at its prefix
      int phoneStartIndex = phoneNumber.indexOf(PHONE_PREFIX);
      int phoneEndIndex = phoneStartIndex + 14;
      // indexOf returns -1 when the prefix is absent; then no span is set and the plain text is
      // shown.
      if (phoneStartIndex >= 0)
      {
        // All three spans share one range, which must lie inside the string. The resource text
        // therefore needs at least 14 characters from the prefix onward, or setSpan throws.
        phoneLinkString.setSpan(phoneClickSpan, phoneStartIndex, phoneEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        phoneLinkString.setSpan(new ForegroundColorSpan(hyperlinkColor), phoneStartIndex, phoneEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        phoneLinkString.setSpan(new StyleSpan(Typeface.BOLD), phoneStartIndex, phoneEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Set only when a span was added, since a plain footer needs no link handling.
        footerText.setMovementMethod(LinkMovementMethod.getInstance()); // if you follow the pattern used above to make the clickable span, you NEED this
      }
    }

    footerText.setText(phoneLinkString);
  }

  /**
   * @return true if the vehicle has company car enabled
   */
  private boolean isCompanyCar()
  {
    // Reads the current vehicle on every call, so each footer binding reflects whichever vehicle
    // is current when it is bound.
    return PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().isCompanyCar();
  }

  //===========================================================================================
  // AccidentListAdapter
  //===========================================================================================
  public class AccidentListAdapter extends RecyclerView.Adapter<AccidentListAdapter.ViewHolder>
  {
    /**
     * View types start at 1 because report rows use the superclass's default type 0, which
     * onCreateViewHolder's final else inflates as a report row.
     */
    private final static int HEADER           = 1;
    private final static int FOOTER_TITLE = 2;
    private final static int FOOTER_BODY      = 3;
    private final static int FOOTER_BUTTON    = 4;


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View v;
      if (viewType == HEADER)
      {
        v = LayoutInflater.from(getActivity()).inflate(R.layout.list_accident_list_type_header, parent, false);
      }
      else if (viewType == FOOTER_TITLE)
      {
        v = LayoutInflater.from(getActivity()).inflate(R.layout.list_accident_list_trailer_title, parent, false);
      }
      else if (viewType == FOOTER_BODY)
      {
        v = LayoutInflater.from(getActivity()).inflate(R.layout.list_accident_list_trailer_body, parent, false);
      }
      else if (viewType == FOOTER_BUTTON)
      {
        v = LayoutInflater.from(getActivity()).inflate(R.layout.list_accident_list_trailer_button, parent, false);
      }
      else
      {
        v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_accident_list, parent, false);
      }
      return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
      if (getItemViewType(position) == HEADER)
      {
        // The header's add button hands control to the host through the callback.
        holder.add.setOnClickListener(new OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            callback.editReportOnAddReport();
          }
        });
      }
      else if (getItemViewType(position) == FOOTER_TITLE)
      {
        // Company cars have a single footer group. Otherwise, positions past size + 3 belong to
        // the second group: with 2 reports, the first group sits at 3 to 5 and the second at 6 to
        // 8, so position 6 exceeds 5 and gets the value texts. The same test chooses the body and
        // the button below.
        if (isCompanyCar())
        {
          holder.footerTitle.setText(activity.getString(R.string.AccidentPicker_FooterCompanyCar_Title));
        }
        else if (position > accidents.size() + HEADER_ITEMS + 2)
        {
          holder.footerTitle.setText(activity.getString(R.string.AccidentPicker_FooterValue_Title));
        }
        else
        {
          holder.footerTitle.setText(activity.getString(R.string.AccidentPicker_FooterPrepared_Title));
        }
      }
      else if (getItemViewType(position) == FOOTER_BODY)
      {
        if (isCompanyCar())
        {
          setupClaimsSpannable(holder.footerText);
        }
        else if (position > accidents.size() + HEADER_ITEMS + 2)
        {
          holder.footerText.setText(activity.getString(R.string.AccidentPicker_FooterValue_Body));
        }
        else
        {
          holder.footerText.setText(activity.getString(R.string.AccidentPicker_FooterPrepared_Body));
        }
      }
      else if (getItemViewType(position) == FOOTER_BUTTON)
      {
        if (isCompanyCar())
        {
          holder.footerBtn.setButtonText(activity.getString(R.string.AccidentPicker_FooterCompanyCar_Button));
          holder.footerBtn.setOnClickListener(new OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              // Opens a navigation tab chosen by index and fragment tag.
              NavigationUtil.goToNavigationTab(6, "tag_fragment_company_car", activity, false);
            }
          });
        }
        else if (position > accidents.size() + HEADER_ITEMS + 2)
        {
          holder.footerBtn.setButtonText(activity.getString(R.string.AccidentPicker_FooterValue_Button));
          // Only this branch sets an icon on the footer button.
          holder.footerBtn.setButtonIcon(ContextCompat.getDrawable(activity, R.drawable.icon_watch_video_small));
          holder.footerBtn.setOnClickListener(new OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              Util.startWebActivity(activity, "https://www.youtube.com/watch?v=aHnTX2eIcgE&feature=youtu.be");
            }
          });
        }
        else
        {
          holder.footerBtn.setButtonText(activity.getString(R.string.AccidentPicker_FooterPrepared_Button));
          holder.footerBtn.setOnClickListener(new OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              Util.startWebActivity(activity, "https://www.vehicle-brand.example/en-us/services/collision-assistance.html?banner=false");
            }
          });
        }
      }
      else
      {
        // Report rows start after the header, so position 1 maps to index 0.
        final AccidentReport report = accidents.get(position - HEADER_ITEMS);
        // A rebind after a mode change shows or hides this button. In view mode no listener is
        // set; the button is only hidden.
        if (inEditMode)
        {
          holder.delete.setVisibility(View.VISIBLE);
          holder.delete.setOnClickListener(new OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              deleteReport(report);
            }
          });
        }
        else
        {
          holder.delete.setVisibility(View.GONE);
        }

        holder.date.setText(Util.getAccidentReportDateFormat().format(report.getDate()));

        holder.arrow.setImageDrawable(ContextCompat.getDrawable(getContext(),
          BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));

        // A row tap records an analytics action and then passes the report to the host for
        // editing.
        holder.itemView.setOnClickListener(new OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            //analytics
            AnalyticsUtil.adobeTrackAction("AccAssistSaved", "AccAssistSaved", "default", null);

            callback.editReportOnClickReport(report);
          }
        });
      }
    }

    @Override
    public int getItemCount()
    {
      // The count is 1 header plus the reports plus 3 or 6 footers. For example, 2 reports with
      // two footer groups give 9 rows, at positions 0 to 8.
      if (accidents == null)
      {
        return HEADER_ITEMS + (MoreFragmentAccidentListReportsNew.this.footerItems);
      }

      return HEADER_ITEMS + accidents.size() + MoreFragmentAccidentListReportsNew.this.footerItems;
    }

    @Override
    public int getItemViewType(int position)
    {
      if (position == 0)
      {
        return HEADER;
      }
      // Positions 1 through accidents.size() are reports. From size + 1 onward the offset modulo 3
      // cycles through title, body and button: with 2 reports, positions 3, 4 and 5 give offsets
      // 0, 1 and 2, and positions 6, 7 and 8 give 3, 4 and 5, which wrap to the same types.
      if (position > accidents.size())
      {
        // footers come in groups of title, body and button
        int footerIdx = (position - accidents.size() - 1) % 3;
        if (footerIdx == 0)
        {
          return FOOTER_TITLE;
        }
        if (footerIdx == 1)
        {
          return FOOTER_BODY;
        }
        return FOOTER_BUTTON;
      }

      return super.getItemViewType(position);
    }

    /**
     * Passes the report with true to userManager.addAccidentReport and changes the list only from
     * inside the callbacks. Each callback first checks that the activity isn't finishing and the
     * fragment is still added, so a result that arrives after the user has left touches neither
     * the progress overlay nor the list.
     */
    private void deleteReport(final AccidentReport report)
    {
      userManager.addAccidentReport(report, true, new PelvizoAsyncCallback<Boolean, Exception>()
      {
        @Override
        public void start()
        {
          if (!activity.isFinishing() && isAdded())
          {
            pelvizoFragmentCallback.showFullPageProgress();
          }
        }

        @Override
        public void success(Boolean response)
        {
          if (!activity.isFinishing() && isAdded())
          {
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener()
            {
              @Override
              public void onTryHideSuccessful()
              {
                // Removal waits until the progress overlay has hidden. ArrayList.remove matches
                // the report by equals, and the full rebind moves the footer groups up by one
                // position.
                accidents.remove(report);
                notifyDataSetChanged();
              }
            });
          }
        }

        @Override
        public void failure(Exception e)
        {
          if (!activity.isFinishing() && isAdded())
          {
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener()
            {
              @Override
              public void onTryHideSuccessful()
              {
                // On failure the local list stays unchanged and an error dialog is shown; its OK
                // button only dismisses it.
                AlertDialogUtil.showDefaultDialog(activity,
                                                  R.string.AccidentReport_Error_Title, R.string.App_Error_CantDeleteFile_Body,
                                                  R.string.App_Button_Ok, 0, new DialogInterface.OnClickListener()
                                                  {
                                                    public void onClick(DialogInterface dialog, int whichButton)
                                                    {
                                                      dialog.dismiss();
                                                    }
                                                  }, null
                );
              }
            });
          }
        }

        // Left empty because success and failure each hide the progress themselves.
        @Override
        public void complete()
        {
        }
      });
    }


    //===========================================================================================
    // ViewHolder
    //===========================================================================================
    public class ViewHolder extends RecyclerView.ViewHolder
    {
      CallToActionButton add;
      BrandedIconButton delete;
      TextView date;
      ImageView arrow;
      SectionHeaderV2 footerTitle;
      TextView footerText;
      CallToActionButton footerBtn;

      public ViewHolder(View v)
      {
        super(v);

        // Each holder looks up all seven views, but each layout contains only some of them.
        // findViewById returns null for the rest, so callers use only the fields that match the
        // holder's view type.
        add = (CallToActionButton) v.findViewById(R.id.list_header_accident_new);
        delete = (BrandedIconButton) v.findViewById(R.id.list_item_accident_delete);
        date = (TextView) v.findViewById(R.id.list_item_accident_date);
        arrow = (ImageView) v.findViewById(R.id.list_item_accident_arrow);

        footerTitle = (SectionHeaderV2) v.findViewById(R.id.list_trailer_title);
        footerText = (TextView) v.findViewById(R.id.list_trailer_text);
        footerBtn = (CallToActionButton) v.findViewById(R.id.list_trailer_btn);
      }
    }
  }

  /**
   * Marks where the phone number starts in the company-car footer body text.
   */
  private static final String PHONE_PREFIX = "(800)";

  private DocumentAccidentActivity activity;

  PelvizoApp pelvizoApp;

  UserManagerInterface userManager;
  /**
   * Shared by the fragment and the adapter: adapter positions are derived from its size, and
   * deleteReport removes entries from it.
   */
  ArrayList<AccidentReport> accidents;

  EditReportCallback callback;

  RecyclerView accidentList;
  View progress;
  AccidentListAdapter accidentAdapter;

  /**
   * Read by onBindViewHolder to decide whether report rows show a delete button.
   */
  boolean inEditMode;

  /**
   * Matches the single header at position 0. getItemViewType hard-codes the same offset of 1, so
   * the two must change together.
   */
  final int HEADER_ITEMS = 1;
  /**
   * Overwritten in onCreateView with 3 or 6 before the list is bound.
   */
  int footerItems = 6;
}
