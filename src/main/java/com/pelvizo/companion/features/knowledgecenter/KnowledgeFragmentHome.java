/*
 * Drives the knowledge center home tab: on each resume it looks up owner's manual publications for
 * the current vehicle, fetches a table of contents for each manual, then fetches how-to videos,
 * and finally shows either the supported layout or the not-supported layout. The network steps are
 * chained: the publication callback starts the ToC requests, the last ToC completion starts the
 * video request, and the video completion shows the page. The fields ownersManualItems,
 * selectedManualIndex, howToVideos and manualFilenameMap are shared between the loading chain, the
 * manual picker dialog and the PDF flow. The PDF flow asks for storage permission first, and the
 * permission result triggers the file check and the launch of PdfDownloadActivity.
 */
package com.pelvizo.companion.features.knowledgecenter;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.moparwebclient.PelvizoWebAsyncCallback;
import com.obdaren.moparwebclient.PelvizoWebClient;
import com.obdaren.moparwebclient.data.TocDocument;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.HowToVideoMSXIYoutubeResponse;
import com.obdaren.tweddleclient.data.TweddlePublicationItem;
import com.obdaren.tweddleclient.data.Videos;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.EnvironmentSwitcher;
import com.pelvizo.companion.features.knowledgecenter.dynamicmanual.DynamicManualFragment;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.FingerprintAuthenticationActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.UnbrandedEditTextSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * KnowledgeFragmentHome
 *
 * Use this fragment to mimic the behavior of the Knowledge Center Home Tab screen
 */

public class KnowledgeFragmentHome extends MainActivityFragment
        implements View.OnClickListener, MainActivityFragment.MainActivityTabHomeFragmentInterface, MainActivity.NavigationDrawerListener{

    /**
     * Request code handed to PermissionsManager in prepareToGetPdf and matched again in
     * onRequestPermissionsResult, so both places must use this same value.
     */
    public static final int STORAGE_PERMISSIONS_REQUEST = 3;

    /**
     * Kept from onCreateView so showCarNotSupportedView can find the link button after the view
     * exists.
     */
    private View rootView;

    // Interfaces
    private KnowledgeHomeCallbacks callback;

    // State Data
    private AlertDialog alertDialog;
    /**
     * Application singleton, read in onCreate and used for brand, environment and client calls
     * throughout.
     */
    private PelvizoApp pelvizoApp;
    private UserManagerInterface currentUser;
    /**
     * Refreshed from currentUser on every resume; every vehicle-dependent step checks it for null
     * first.
     */
    private VehicleManagerInterface currentVehicle;
    /**
     * Cleared in onResume and set to true by either showCarSupportedView or
     * showCarNotSupportedView once a final page state is reached.
     */
    private boolean dataLoaded;

    // Data
    private boolean carSupported;
    /**
     * One pair per owner's manual, in the order the publication list returned them; the second
     * element stays null until its ToC request succeeds, and it stays null if that request fails.
     */
    private List<Pair<TweddlePublicationItem, TocDocument[]>> ownersManualItems;
    /**
     * Null when the video response is null or empty; otherwise a copy of the returned list that is
     * passed to the callback unchanged.
     */
    private ArrayList<Videos> howToVideos;
    /**
     * Number of ToC requests started; loading moves on to videos only when ownersManualsChecked
     * reaches this count.
     */
    private int ownersManualsToCheck = 0;
    /**
     * Both flags are reset in onResume and set by the completion callbacks of the manual and video
     * requests.
     */
    private boolean gotHowToVideos;
    private boolean gotManuals;
    private int ownersManualsChecked = 0;
    /**
     * Index into ownersManualItems for the manual that the explore, PDF and selector views act on;
     * reset to 0 on every supported-view render and changed by the picker dialog.
     */
    private int selectedManualIndex;
    /**
     * Maps each publication item to the PDF file name that is checked on storage and passed to
     * PdfDownloadActivity as the asset name.
     */
    private Map<TweddlePublicationItem, String> manualFilenameMap;

    // Views
    private LinearLayout carSupportedView;
    private LinearLayout carNotSupportedView;
    /**
     * Also used as the brand-colored loading indicator, so it gets the vehicle brand before being
     * shown.
     */
    private BrandedProgressGif loadingView;
    /**
     * Shown only when there are two or more manuals to choose between; tapping it opens the picker
     * dialog.
     */
    private UnbrandedEditTextSelector ownersManualTextSelector;
    private RelativeLayout ownersManualExplore;
    private ImageView ownersManualExploreIcon;
    private TextView ownersManualExploreTitle;
    private ImageView ownersManualExploreArrow;
    private RelativeLayout howToVideosView;
    private ImageView howToVideosViewIcon;
    private TextView howToVideosViewTitle;
    private ImageView howToVideosArrow;
    private ImageView ownersManualViewPDFIcon;
    private TextView ownersManualViewPDFTitle;
    private ImageView ownersManualViewPDFArrow;


    /**
     * Interface
     */
    public interface KnowledgeHomeCallbacks {
        /**
         * Implemented by the fragment found at tab index 5; receives a prepared
         * DynamicManualFragment to display.
         */
        void onClickExploreManual(DynamicManualFragment manualFragment);
        /**
         * May receive null when no videos were found, although the videos row is hidden in that
         * case.
         */
        void onClickHowToVideos(ArrayList<Videos> videos);
    }

    /**
     * Base Lifecycle Override Methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user is read once here; the vehicle is read again on each resume so a vehicle switch
        // is picked up.
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Analytics
        ArrayMap<String, String> dataMap = new ArrayMap<>();
        // Records a knowledge center visit each time the view is created, not on each resume.
        dataMap.put("section", "sectionKnowledgeCenter");
        dataMap.put("subsection", "subSectionKnowledgeCenter");

        AnalyticsUtil.adobeTrackAction("subsection", dataMap);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_knowledge_home, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The hosting activity's tab at index 5 must implement KnowledgeHomeCallbacks, or this
        // cast throws ClassCastException.
        callback = (KnowledgeHomeCallbacks) this.activity.getTabs().get(5);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.KnowledgeCenter_Header_Title),
                getString(R.string.KnowledgeCenter_Header_Title_Heading), true);
        // No hamburger listener is passed here; drawer clicks reach this fragment through
        // getClickedNavigationDrawerItem.
        pelvizoFragmentCallback.showToolbarHamburgerIcon(true, getString(R.string.hamburger_icon), null);

        carSupportedView            = view.findViewById(R.id.knowledge_center_supported_layout);
        carNotSupportedView         = view.findViewById(R.id.knowledge_center_not_supported_layout);
        loadingView                 = view.findViewById(R.id.knowledge_center_loading_layout);
        ownersManualTextSelector    = view.findViewById(R.id.knowledge_center_manual_selector);
        // The selector is styled as a dropdown, but it is only a trigger for the list dialog, not
        // a text input.
        ownersManualTextSelector.setIconButtonDrawable(R.drawable.arrow_down);
        ownersManualTextSelector.getEditText().setTextColor(ContextCompat.getColor(getContext(), R.color.grey_4));
        // All clickable rows share this fragment's onClick, which dispatches on the view id.
        ownersManualTextSelector.setOnClickListener(this);

        ownersManualExplore = view.findViewById(R.id.knowledge_center_owners_manual_explore);
        ownersManualExplore.setOnClickListener(this);
        ownersManualExploreIcon = view.findViewById(R.id.list_item_owners_manual_explore_icon);
        ownersManualExploreTitle = view.findViewById(R.id.list_item_owners_manual_explore_vehicle);
        ownersManualExploreArrow = view.findViewById(R.id.list_item_owners_manual_explore_arrow);

        howToVideosView = view.findViewById(R.id.knowledge_center_view_how_to_videos);
        howToVideosView.setOnClickListener(this);
        howToVideosViewIcon = view.findViewById(R.id.list_item_view_how_to_videos_icon);
        howToVideosViewTitle = view.findViewById(R.id.list_item_view_how_to_videos_vehicle);
        howToVideosArrow = view.findViewById(R.id.list_item_view_how_to_videos_arrow);

        // Kept local because only its click listener is needed; its icon, title and arrow are held
        // as fields for branding.
        RelativeLayout ownersManualViewPDF = view.findViewById(R.id.knowledge_center_owners_manual_view_pdf);
        ownersManualViewPDF.setOnClickListener(this);
        ownersManualViewPDFIcon = view.findViewById(R.id.list_item_owners_manual_view_pdf_icon);
        ownersManualViewPDFTitle = view.findViewById(R.id.list_item_owners_manual_view_pdf_vehicle);
        ownersManualViewPDFArrow = view.findViewById(R.id.list_item_owners_manual_view_pdf_arrow);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing these flags makes setPageData always take the fetch branch on resume, so the
        // page reloads for the current vehicle.
        gotHowToVideos = false;
        gotManuals = false;
        dataLoaded = false;
        if(currentUser != null) {
            currentVehicle = currentUser.getCurrentVehicle();
        }

        // Cancel any in-flight requests before loading the page data again.
        cancelAllDataRequests();

        // Runs after the cancel so responses from an earlier load can't mix with this load's
        // counters and lists.
        setPageData();
    }

    @Override
    public void onStop() {
        // Cancels by logging tag so only this fragment's requests are dropped before the fragment
        // stops.
        TweddleClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());
        PelvizoWebClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // The not-supported link button registers this listener only inside
        // showCarNotSupportedView, so its case fires only after that view has been shown.
        switch (v.getId()) {
            case R.id.knowledge_center_not_supported_link_button:
                onNotSupportedLinkClicked();
                break;
            case R.id.knowledge_center_manual_selector:
                onOwnersManualTextSelectorClicked();
                break;
            case R.id.knowledge_center_owners_manual_explore:
                onOwnersManualExploreClicked();
                break;
            case R.id.knowledge_center_view_how_to_videos:
                onHowToVideosClicked();
                break;
            case R.id.knowledge_center_owners_manual_view_pdf:
                onOwnersManualViewPDFClicked();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("On Request Permissions Result!");
        switch (requestCode) {
            case STORAGE_PERMISSIONS_REQUEST:
                log("Storage Permissions request");
                // Only the first result is checked, although two storage permissions are
                // requested; if it is denied nothing happens and no message is shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    log("Get PDF");
                    getPdf();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fragment transaction overrides
     */
    @Override
    protected void onFragmentTransactionStart(Animation animation, boolean enter) {
        View view = getView();
        if(view != null) {
            // The view stays fully transparent for the whole transaction and is restored in
            // onFragmentTransactionEnd.
            view.setAlpha(0f);
        }
    }

    @Override
    protected void onFragmentTransactionEnd(Animation animation, boolean enter) {
        View view = getView();
        if(view != null) {
            view.setAlpha(1f);
        }
    }

    /**
     * Private Methods
     */
    private void cancelAllDataRequests() {
        // Uses the activity field while onStop uses getActivity(); both cancel under this
        // fragment's logging tag.
        TweddleClient.getInstance().cancelAllRequests(activity, getLoggingTag());
        PelvizoWebClient.cancelAllRequests(activity, getLoggingTag());
    }

    private void onOwnersManualTextSelectorClicked() {
        showManualDialog();
    }

    private void onOwnersManualExploreClicked() {
        if(currentVehicle != null) {
            // Uses the manual chosen in the picker; the explore row is visible only when this
            // manual's ToC array is non-empty.
            Pair<TweddlePublicationItem, TocDocument[]> item = ownersManualItems.get(selectedManualIndex);
            DynamicManualFragment manualFragment = new DynamicManualFragment();
            // Passes the filtered ToC documents, the publication id and the vehicle's
            // year-make-model name; the null and false arguments are passed through as given.
            manualFragment.initForDisplay(item.second, item.first.getId(), null, currentVehicle.getYMMDisplayName(), false);
            this.callback.onClickExploreManual(manualFragment);
        }
    }

    private void onHowToVideosClicked() {
        // Hands over the list captured during loading; the host decides how to show it.
        this.callback.onClickHowToVideos(this.howToVideos);
    }

    private void onOwnersManualViewPDFClicked(){
        if(currentVehicle != null) {
            ArrayMap<String, String> data = new ArrayMap<>();
            data.put("section", "sectionKnowledgeCenter");
            data.put("subsection", "subSectionManual");
            String prop = "subsection";
            // Two events are sent: a section/subsection action, then a global event whose value
            // names the vehicle, for example "Owner's Manual | PDF | " followed by the display
            // name.
            AnalyticsUtil.adobeTrackAction(prop, data);

            PropsAndEvars propsAndEvars = new PropsAndEvars();
            propsAndEvars.addBothEvarAndProp("staticManual", "Owner's Manual | PDF | " + currentVehicle.getYMMDisplayName());
            AnalyticsUtil.adobeTrackActionWithGlobals("staticManual", propsAndEvars);

            // The PDF is not opened here; it opens from onRequestPermissionsResult once storage
            // permission is granted.
            prepareToGetPdf();
        }
    }

    private void onNotSupportedLinkClicked() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.manuals-portal.example/"));
        // Starts the browser only if some activity can handle the view intent, so a device with no
        // browser just ignores the tap.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void setPageData() {
        // Only vehicles with a model year above 2003 are looked up; 2003 itself and anything older
        // go straight to the not-supported view, as does a missing vehicle.
        if(currentVehicle != null && (Integer.parseInt(currentVehicle.getYear()) > 2003)) {
            // When data is already loaded, the branch below re-shows the view that was chosen last
            // time instead of fetching again.
            if(!this.dataLoaded) {
                // Show the loading view and get the data
                showLoading(currentVehicle.getBrand());
                // Asks for "OM" publications for the vehicle's year, brand name and model; the
                // success callback filters again by item type.
                TweddleClient.getInstance().getMSMPublication(pelvizoApp.getTweddleEnvironment(), getContext(), getLoggingTag(), "OM",
                        currentVehicle.getYear(), FCABrandTools.getBrandCappedTweddleName(pelvizoApp, currentVehicle.getBrand()), currentVehicle.getModelTweddle(),
                new TweddleAsyncCallback<ArrayList<TweddlePublicationItem>, Exception> (){

                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(ArrayList<TweddlePublicationItem> response) {
                        // Only items whose type is exactly "OM" are kept; a null or empty
                        // response, or a response with no "OM" items, counts as not supported.
                        if (response != null && !response.isEmpty()) {
                            List<TweddlePublicationItem> manuals = new ArrayList<>();
                            for (TweddlePublicationItem item: response) {
                                // equals is called on getItemtype(), so an item with a null type
                                // would throw here.
                                if (item.getItemtype().equals("OM")) {
                                    manuals.add(item);
                                }
                            }
                            if(manuals.isEmpty()) {
                                showCarNotSupportedView();
                            } else {
                                getDynamicManualTocs(manuals);
                            }

                        } else {
                            showCarNotSupportedView();
                        }
                    }

                    @Override
                    public void failure(Exception error) {
                        // Any failure of the publication lookup shows the not-supported view; no
                        // retry is attempted.
                        showCarNotSupportedView();
                    }

                    @Override
                    public void complete() {
                    }
                });
            } else {
                // carSupported keeps the last decision so the same layout can be restored without
                // new requests.
                if(this.carSupported) {
                    showCarSupportedView();
                } else {
                    showCarNotSupportedView();
                }
            }
        } else {
            showCarNotSupportedView();
        }
    }

    private void getDynamicManualTocs(final List<TweddlePublicationItem> items) {
        // The list is filled with null-ToC placeholders first, so its order matches the
        // publication order no matter which ToC request returns first.
        ownersManualItems = new ArrayList<>();
        for (TweddlePublicationItem item : items) {
            final Pair<TweddlePublicationItem, TocDocument[]> pair = new Pair<>(item, null);
            ownersManualItems.add(pair);
        }
        // For example, with two manuals, toCheck is 2 and each completion adds one; the second
        // completion sets gotManuals and starts the video request.
        ownersManualsToCheck = ownersManualItems.size();
        ownersManualsChecked = 0;
        for (final TweddlePublicationItem manual : items) {
            // One ToC request per manual, all started at once; responses are matched back to their
            // slot by publication id.
            PelvizoWebClient.getDynamicToC(getContext(), getLoggingTag(), manual.getId(), new PelvizoWebAsyncCallback<TocDocument[], Exception>() {
                @Override
                public void success(TocDocument[] response) {
                    // find correct Owner's Manual in list, set response
                    for (int i = 0; i < ownersManualItems.size(); i++) {
                        // The first entry with a matching id is replaced, so if the list holds
                        // duplicate ids only the earliest entry gets the ToC.
                        if (manual.getId().equals(ownersManualItems.get(i).first.getId())) {
                            // The response is copied into a list and filtered before storing; the
                            // pair is replaced rather than edited, since Pair fields are final.
                            ownersManualItems.set(i,
                                    new Pair<TweddlePublicationItem, TocDocument[]>(manual, TocDocument.filterDocuments(new ArrayList<>(Arrays.asList(response)))));
                            break;
                        }
                    }
                }

                @Override
                public void failure(Exception error) {
                }

                @Override
                public void start() {
                }

                @Override
                public void complete() {
                    // Counting happens in complete rather than success, so failed ToC requests
                    // still count and one failure can't stall loading.
                    ownersManualsChecked++;
                    // Uses ==, so the video request is started only once, when the last expected
                    // completion arrives.
                    if (ownersManualsChecked == ownersManualsToCheck) {
                        gotManuals = true;
                        KnowledgeFragmentHome.this.getHowToVideos();
                    }
                }
            });
        }
    }

    private void getHowToVideos() {
        // With no vehicle the chain stops here, so the loading view stays up.
        if (currentVehicle == null) {
            return;
        }

        TweddleClient.getInstance().getMSXIVideos(pelvizoApp, getLoggingTag(), currentVehicle.getYear(),
                FCABrandTools.getBrandCappedTweddleName(pelvizoApp, currentVehicle.getBrand()), currentVehicle.getModelTweddle(),
                new TweddleAsyncCallback<HowToVideoMSXIYoutubeResponse, Exception>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(HowToVideoMSXIYoutubeResponse videos) {
                        // A null response or an empty video list both leave howToVideos null,
                        // which later hides the videos row.
                        if (videos != null && videos.getVideos().size() > 0) {
                            KnowledgeFragmentHome.this.howToVideos = new ArrayList<>(videos.getVideos());
                        } else {
                            KnowledgeFragmentHome.this.howToVideos = null;
                        }
                    }

                    @Override
                    public void failure(Exception error) {

                    }

                    @Override
                    public void complete() {
                        // Set in complete so the page is shown whether the video request succeeded
                        // or failed.
                        KnowledgeFragmentHome.this.gotHowToVideos = true;
                        KnowledgeFragmentHome.this.finishedGettingData();
                    }
        });
    }

    private void finishedGettingData() {
        // Because gotManuals is already true by the time videos are fetched, this condition holds
        // whenever it is reached, and the supported view is shown.
        if (this.gotHowToVideos || this.gotManuals) {
            showCarSupportedView();
        }
    }

    private void showLoading(int brand) {
        // Hides both result layouts so only the branded loading indicator is visible during the
        // fetch chain.
        this.loadingView.setBrand(brand);
        this.loadingView.setVisibility(View.VISIBLE);
        this.carSupportedView.setVisibility(View.GONE);
        this.carNotSupportedView.setVisibility(View.GONE);
    }

    private void setVisibilityForDynamicTocView() {
        // The explore row is shown only when the selected manual has at least one ToC document; a
        // null array, from a failed request, is treated like an empty one.
        this.ownersManualExplore.setVisibility(
                (this.ownersManualItems.get(selectedManualIndex).second == null ||
                        this.ownersManualItems.get(selectedManualIndex).second.length == 0) ? View.GONE : View.VISIBLE);
    }

    private void showCarSupportedView() {
        // Records the outcome for the cached branch of setPageData and resets the selection to the
        // first manual.
        this.carSupported = true;
        this.dataLoaded = true;
        this.selectedManualIndex = 0;

        // Create manual file map data
        if(this.manualFilenameMap != null) {
            this.manualFilenameMap.clear();
        } else {
            this.manualFilenameMap = new HashMap<>();
        }
        if(currentVehicle != null) {
            for (Pair<TweddlePublicationItem, TocDocument[]> item : ownersManualItems) {
                // The name is the vehicle display name, a dash, the manual title and ".pdf", with
                // every space turned into a dash; for example "2015 Model X" and "Owner Manual"
                // give "2015-Model-X-Owner-Manual.pdf".
                manualFilenameMap.put(item.first, (currentVehicle.getYMMDisplayName() + "-" + item.first.getTitle() + ".pdf").replace(" ", "-"));
            }
        }

        // Branded icons need a context; if the fragment is detached the icons are skipped but the
        // visibility changes below still run.
        if(getContext() != null) {
            ownersManualViewPDFIcon.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    BrandUtil.getBrandPdfIcon(pelvizoApp.getCurrentBrand())));
            howToVideosViewIcon.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    BrandUtil.getBrandHowToVideosIcon(pelvizoApp.getCurrentBrand())));
            ownersManualExploreIcon.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    BrandUtil.getBrandOwnersManual(pelvizoApp.getCurrentBrand())));
            ownersManualExploreArrow.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
            howToVideosArrow.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
            ownersManualViewPDFArrow.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
        }

        // The title text and explore visibility must follow the selectedManualIndex reset above so
        // they describe manual 0.
        setOwnerManualText();
        setVisibilityForDynamicTocView();

        //Set HowToVideosView visibility
        if (this.howToVideos == null || this.howToVideos.isEmpty()) {
            // Rows are hidden rather than disabled, so a vehicle with manuals but no videos shows
            // only the manual rows.
            this.howToVideosView.setVisibility(View.GONE);
        } else {
            this.howToVideosView.setVisibility(View.VISIBLE);
        }

        //Set ownersManualTextSelector visibility and text
        if(this.ownersManualItems.size() < 2) {
            // With one manual there is nothing to choose, so the selector is hidden; with two or
            // more it shows the title of the selected manual.
            this.ownersManualTextSelector.setVisibility(View.GONE);
        } else {
            this.ownersManualTextSelector.getEditText().setText(this.ownersManualItems.get(selectedManualIndex).first.getTitle());
            this.ownersManualTextSelector.setVisibility(View.VISIBLE);
        }

        //Set Views
        this.loadingView.setVisibility(View.GONE);
        // Hiding loading and not-supported before showing supported leaves exactly one of the
        // three layouts visible.
        this.carNotSupportedView.setVisibility(View.GONE);
        this.carSupportedView.setVisibility(View.VISIBLE);
    }

    private void showCarNotSupportedView() {
        // Sets dataLoaded too, so a failed or empty lookup also counts as a final state.
        this.carSupported = false;
        this.dataLoaded = true;

        if(getContext() != null) {
            // The link button is set up here rather than in onViewCreated, so its listener and
            // branding exist only once this view has been chosen.
            CallToActionButton link = rootView.findViewById(R.id.knowledge_center_not_supported_link_button);
            link.setBrand(pelvizoApp.getCurrentBrand());
            link.setButtonText(getString(R.string.KnowledgeCenter_NotSupported_ButtonText));
            link.setOnClickListener(this);

            if (currentVehicle != null) {
                // The loading view is given the vehicle brand even though it is hidden right
                // after.
                this.loadingView.setBrand(currentVehicle.getBrand());
            }
            this.loadingView.setVisibility(View.GONE);
            this.carSupportedView.setVisibility(View.GONE);
            this.carNotSupportedView.setVisibility(View.VISIBLE);
        }
    }

    private void setOwnerManualText() {
        if(currentVehicle != null) {
            // All three rows show the same vehicle name, whichever manual is selected.
            String vehicleName = currentVehicle.getYMMDisplayName();
            ownersManualViewPDFTitle.setText(vehicleName);
            howToVideosViewTitle.setText(vehicleName);
            ownersManualExploreTitle.setText(vehicleName);
        }
    }

    private void showManualDialog() {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The dismiss button belongs to this inflated layout; it closes the alertDialog field,
        // which is assigned below.
        View alertDialogLayout = inflater.inflate(R.layout.dialog_fragment_years_selector, null);
        Button dismissBtn = alertDialogLayout.findViewById(R.id.dialog_frag_dismiss_btn);
        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refers to the field, which holds the dialog returned by showListDialog by the
                // time the button can be tapped.
                alertDialog.dismiss();
            }
        });

        // Get Pub titles
        List<String> titles = new ArrayList<>();
        // Titles are listed in ownersManualItems order, so the tapped position maps directly to
        // selectedManualIndex.
        for(Pair<TweddlePublicationItem, TocDocument[]> item: ownersManualItems) {
            titles.add(item.first.getTitle());
        }

        // The title list is converted to a String array for the dialog; a choice sets the index,
        // and cancel just dismisses.
        this.alertDialog = AlertDialogUtil.showListDialog(getActivity(),
                R.string.KnowledgeCenter_Manual_SelectorTitle, Arrays.copyOf(titles.toArray(), titles.size(), String[].class),
                R.string.App_Button_Cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the selector text, the explore row and the titles are refreshed;
                        // manualFilenameMap already holds names for every manual.
                        selectedManualIndex = which;
                        ownersManualTextSelector.getEditText().setText(
                                ownersManualItems.get(selectedManualIndex).first.getTitle());
                        setVisibilityForDynamicTocView();
                        setOwnerManualText();
                        alertDialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void getPdf() {
        // The path is built only when the name map exists; otherwise the code goes straight to the
        // download branch.
        File filename = null;
        if (manualFilenameMap != null) {
            // Files live under the public Pictures directory in a "PELVIZO" folder, named by
            // manualFilenameMap for the selected manual.
            filename = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PELVIZO/"
                    + manualFilenameMap.get(ownersManualItems.get(selectedManualIndex).first));
        }
        // Both branches end in startPdfActivity; the existence check only changes the log line and
        // whether the payload check and toast run.
        if (filename != null && filename.exists()) {
            log("PDF already exists on storage. Opening from existing file.");
            startPdfActivity();
        } else {
            log("PDF doesn't exist on storage yet. Creating new file.");
            downloadAndOpenPdf();
        }
    }

    private void downloadAndOpenPdf() {
        // The publication payload is used as the download URL; an empty or null payload shows a
        // "No manual" toast instead.
        if (ownersManualItems != null && !TextUtils.isEmpty(ownersManualItems.get(selectedManualIndex).first.getPayload())) {
            log("Fetching PDF file.");
            // The toast only informs the user; the actual fetch is done by PdfDownloadActivity.
            Toast.makeText(getContext(), "Fetching PDF File...", Toast.LENGTH_SHORT).show();
            startPdfActivity();
        } else {
            Toast.makeText(getContext(), "No manual for this vehicle.", Toast.LENGTH_SHORT).show();
        }
    }

    private void prepareToGetPdf() {
        log("Prepare to get PDF");
        // Requests write and read storage access with title and body strings for the permission
        // dialog; the result comes back through onRequestPermissionsResult with request code 3.
        PermissionsManager.getPermission(activity,
                STORAGE_PERMISSIONS_REQUEST, R.string.App_Permission_AndroidStorage_Title, R.string.App_Permission_AndroidStorage_Body,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
    }

    private void startPdfActivity() {
        // Free heap is the maximum heap minus what is in use; for example max 256 MB, total 64 MB
        // and free 16 MB give 48 MB used and 208 MB available, so the viewer opens.
        Runtime info = Runtime.getRuntime();
        long freeSize = info.freeMemory();
        long totalSize = info.totalMemory();
        long usedSize = totalSize - freeSize;
        long maxSize = info.maxMemory();
        long memAvailable = maxSize - usedSize;
        // Below 1,000,000 bytes of available heap an error dialog is shown and the viewer is not
        // started.
        if ( memAvailable < 1000000) {
            showErrorMessage(getString(R.string.pdf_memory_error_message), getString(R.string.pdf_memory_error_title));
        } else {
            Intent intent = new Intent(getActivity(), PdfDownloadActivity.class);
            // The viewer gets the download URL, the target folder and the file name from
            // manualFilenameMap, the same folder and name getPdf checks for an existing file.
            intent.putExtra("url", ownersManualItems.get(selectedManualIndex).first.getPayload());
            intent.putExtra("file_path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PELVIZO/");
            intent.putExtra("asset_name", manualFilenameMap.get(ownersManualItems.get(selectedManualIndex).first));
            startActivity(intent);
        }
    }

    private void showErrorMessage(String errorMessage, String titleMessage) {
        // The OK button's listener does nothing extra, so pressing it only closes the dialog.
        AlertDialogUtil.showDefaultDialog(getActivity(), titleMessage, errorMessage, getString(R.string.App_Button_Ok), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, null);

    }

    //region Nav Drawer methods
    @Override
    public void getClickedNavigationDrawerItem(int itemNumber) {
        // Each drawer position posts its action with a 300 ms delay on a Handler tied to the
        // calling thread's Looper; positions 0 and 2 to 10 open an activity, most with a slide-up
        // transition.
        switch (itemNumber) {
            case 0:
                // Your Garage
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, YourGarageActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 1:
                // Location permission prompt
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Position 1 opens no screen; it asks the activity to prompt for location
                        // permission with argument 0.
                        activity.askForLocationPermission(0);
                    }
                }, 300);
                break;
            case 2:
                // Your Account
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, YourAccountActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 3:
                // Company Car
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, CompanyCarActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 4:
                // Fingerprint Login
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, FingerprintAuthenticationActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 5:
                // FAQ
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, FAQActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 6:
                // Customer Care
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, CustomerCareActivity.class);
                        // The launch type tells CustomerCareActivity which screen to open.
                        intent.putExtra(CustomerCareActivity.ARG_LAUNCH_TYPE, CustomerCareActivity.LAUNCH_TYPE_HOME);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 7:
                // Document an Accident
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, DocumentAccidentActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 8:
                // Uconnect
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, UConnectActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 9:
                // Legal Info
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, LegalInfoActivity.class);
                        // Legal info and privacy, positions 9 and 10, open the same activity and
                        // differ only in the boolean extra set.
                        intent.putExtra("fragment_type_legal_info", true);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 10:
                // Privacy
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, LegalInfoActivity.class);
                        intent.putExtra("fragment_type_privacy", true);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 11:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 300);
                break;
            case 12:
                // Sign Out
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Signed-in users get a confirmation dialog first; guest users are signed
                        // out at once with no prompt.
                        if(!pelvizoApp.getCurrentUser().isGuestUser()) {
                            AlertDialogUtil.showDefaultDialog(getActivity(), R.string.SignOut_Title, R.string.SignOut_Body,
                                    R.string.SignOut_Title,
                                    R.string.App_Button_Cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            ArrayMap<String, String> data = new ArrayMap<>();
                                            data.put("section", "sectionOptions");
                                            data.put("subsection", "subSectionSignOut");
                                            // The sign-out event is recorded only after the user
                                            // confirms, just before returning to the landing
                                            // screen.
                                            AnalyticsUtil.adobeTrackAction("subsection", data);
                                            NavigationUtil.signOutToLanding(getActivity());
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            NavigationUtil.signOutToLanding(getActivity());
                        }

                    }
                }, 300);
                break;
            case 13:
                // Environment Switcher
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the other entries, this one starts the activity without a
                        // transition override.
                        Intent intent = new Intent(getActivity(), EnvironmentSwitcher.class);
                        startActivity(intent);
                    }
                }, 300);
                break;
            default:
                break;
        }
    }
    //endregion
}
