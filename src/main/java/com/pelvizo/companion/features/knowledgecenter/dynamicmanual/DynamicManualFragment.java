/*
 * Shows one level of a manual's table of contents as a tappable list, optionally with an HTML
 * article above it and a search box. initForDisplay must run before the view is created, because
 * onViewCreated reads the fields it sets. With no ref the list is set up at once; otherwise the
 * article HTML is fetched, wrapped and loaded into the WebView, and the list is set up in the
 * request's complete callback. Tapping a row prepares a new instance for that node's children and
 * hands it to the Callback, so navigation goes down one level per fragment. Search swaps
 * currentManualStructure for results, clearing restores the original, and a JavaScript bridge
 * reports page height and image taps.
 */
package com.pelvizo.companion.features.knowledgecenter.dynamicmanual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.VelocityTrackerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.moparwebclient.data.TocDocument;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.URLPhotoFullScreenViewActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.CustomFontEditText;

import java.util.ArrayList;
import java.util.Arrays;

public class DynamicManualFragment extends MainActivityFragment {
    /**
     * Resolved in onViewCreated from the activity's tab at index 5; onClickExploreManual receives
     * the child fragment already initialised, and onVehicleChange is forwarded from the
     * vehicle-change event.
     */
    public interface Callback {
        void onClickExploreManual(DynamicManualFragment fragment);
        void onVehicleChange();
    }

    private static final String DYNAMIC_MANUAL_ARTICLE_VIEW_KEY = "dynamicManualArticleView";
    private static final String DYNAMIC_MANUAL_SEARCH_KEY = "dynamicManualSearch";

    /**
     * A page whose reported scrollHeight is at most this value is treated as empty and its web
     * view is hidden.
     */
    private static final int BLANK_WEB_VIEW_HEIGHT = 8;

    private Callback callback;

    /**
     * Shallow copy of the array passed to initForDisplay; the TocDocument objects themselves are
     * shared with the caller.
     */
    private TocDocument[] originalManualStructure;
    /**
     * The array the adapter reads directly: either the original structure, an empty array while a
     * search runs, or the search results.
     */
    private TocDocument[] currentManualStructure;
    private String publicationId;
    private String title;
    private DynamicManualAdapter adapter;
    private String ref;
    private CustomFontEditText searchEditText;
    private LinearLayout searchNoResultsFoundWrapper;
    private LinearLayout loadingView;
    /**
     * Remembers the last search so pressing Done again with the same text does not repeat the
     * request; set to "" when the search is cleared.
     */
    private String previousSearchTerms;
    private NestedScrollView scrollView;
    private WebView refWebView;
    /**
     * Child fragments created from list rows always pass false, so the search box only appears on
     * a level whose caller asked for it.
     */
    private boolean shouldShowSearch;
    private RecyclerView recyclerView;
    /**
     * Exists only from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, when it is recycled and set
     * back to null.
     */
    private VelocityTracker touchVelocityTracker;

    /**
     * A null documents array leaves the list with zero rows, since getItemCount treats null as
     * empty.
     */
    public void initForDisplay(TocDocument[] documents, String publicationId, String ref, String title, boolean shouldShowSearch) {
        this.originalManualStructure = documents != null ? Arrays.copyOf(documents, documents.length) : null;
        this.currentManualStructure = originalManualStructure;
        this.publicationId = publicationId;
        this.title = title;
        this.ref = ref;
        this.shouldShowSearch = shouldShowSearch;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dynamic_manual, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

        RelativeLayout searchLayout = view.findViewById(R.id.dynamic_manual_search_layout);
        searchLayout.setVisibility(shouldShowSearch ? View.VISIBLE : View.GONE);

        loadingView = view.findViewById(R.id.dynamic_manual_loading_layout);
        // Stays visible until the page finishes loading, the fetch fails, or the no-ref branch
        // finishes setup.
        loadingView.setVisibility(View.VISIBLE);

        searchNoResultsFoundWrapper = view.findViewById(R.id.dynamic_manual_search_no_results_found_wrapper);
        searchNoResultsFoundWrapper.setVisibility(View.GONE);

        // The cast assumes the tab at index 5 implements Callback; any other type there throws
        // ClassCastException.
        callback = (Callback) activity.getTabs().get(5);
        searchEditText = view.findViewById(R.id.dynamic_manual_search_edit_text);
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.places_ic_search, 0, 0, 0);
        searchEditText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.element_spacing_xs));
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Searches only when the text is non-empty and differs from the last search: pressing Done
        // twice on "brakes" sends one request. The keyboard is hidden for any editor action, and
        // returning true consumes the event.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String currentText = v.getText().toString();
                    if (!currentText.isEmpty() && !currentText.equals(previousSearchTerms)) {
                        kickOffSearch(currentText);
                    }
                }

                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                return true;
            }
        });
        // Clearing the box restores the full table of contents and hides the no-results message.
        searchEditText.setClearTextListener(new CustomFontEditText.ClearTextListener() {
            @Override
            public void onClear() {
                resetStructure();
            }
        });

        scrollView = view.findViewById(R.id.dynamic_manual_scroll_view);

        refWebView = view.findViewById(R.id.dynamic_manual_web_view);
        // The name "Android" must match both the injected selectImage script and the height query
        // run after the page loads.
        refWebView.addJavascriptInterface(new ManualContentWebInterface(), "Android");
        refWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refWebView.loadUrl("javascript:Android.getHeight(document.body.scrollHeight)");
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

        // Decides per move which view owns the gesture. Velocity is computed in pixels per second
        // for the moving pointer; if horizontal speed beats vertical, for example vX 300 against
        // vY 120, the scroll view is told not to intercept, so the WebView can pan sideways.
        // Returning false lets the WebView still handle every touch.
        refWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (touchVelocityTracker == null) {
                            touchVelocityTracker = VelocityTracker.obtain();
                        } else {
                            touchVelocityTracker.clear();
                        }
                        touchVelocityTracker.addMovement(motionEvent);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        touchVelocityTracker.recycle();
                        touchVelocityTracker = null;
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        touchVelocityTracker.addMovement(motionEvent);
                        touchVelocityTracker.computeCurrentVelocity(1000);
                        final int pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
                        final float vX = Math.abs(VelocityTrackerCompat.getXVelocity(touchVelocityTracker, pointerId));
                        final float vY = Math.abs(VelocityTrackerCompat.getYVelocity(touchVelocityTracker, pointerId));
                        scrollView.requestDisallowInterceptTouchEvent(vX > vY);
                        break;
                }

                return false;
            }
        });

        // Wide viewport with overview mode fits the page to the screen width; JavaScript must be
        // on for the bridge, the image script and the height query.
        WebSettings webSettings = refWebView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);

        // Without a ref there is no article to fetch, so only the list is shown.
        if (ref == null) {
            // We don't need to make any calls - just go with it.
            completeFragmentSetup(view);
            loadingView.setVisibility(View.GONE);
        } else {
            // The list is built in complete, not in success, so it is set up once the request ends
            // regardless of what success did.
            TweddleClient.getInstance().getAzureDynamicManualContent(getContext(), ref, getLoggingTag(), new TweddleAsyncCallback<String, Exception>() {
                @Override
                public void start() {

                }

                @Override
                public void success(String response) {
                    // Skips building the page if the fragment is no longer attached to an
                    // activity.
                    if (getActivity() != null) {
                        StringBuilder htmlBuilder = new StringBuilder();
                        htmlBuilder.append("<html><head>");
                        htmlBuilder.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />");
                        // The relative stylesheet path resolves against the asset base URL passed
                        // to loadDataWithBaseURL below.
                        htmlBuilder.append("<link href=\"DynamicManualStyle.css\" type=\"text/css\" rel=\"stylesheet\"/>");
                        htmlBuilder.append("</head>");

                        htmlBuilder.append("<body>");
                        htmlBuilder.append("<div class=\"dyn-man-viewer\">");

                        htmlBuilder.append("<script type=\"text/javascript\">");
                        // Defines the page-side function that the rewritten img tags call; it
                        // forwards the image URL to the bridge's selectedImage.
                        htmlBuilder.append(" function selectImage(url) {");
                        htmlBuilder.append(" Android.selectedImage(url); ");
                        htmlBuilder.append("} ");
                        htmlBuilder.append("</script>");

                        final String modifiedResponse = injectJSForImageClicks(response);
                        htmlBuilder.append(modifiedResponse);

                        htmlBuilder.append("</div>");
                        htmlBuilder.append("</body></html>");

                        final String mergedHTML = htmlBuilder.toString();
                        refWebView.loadDataWithBaseURL("file:///android_asset/", mergedHTML, "text/html", "UTF-8", null);
                    }
                }

                @Override
                public void complete() {
                    completeFragmentSetup(view);
                }

                @Override
                public void failure(Exception error) {
                    loadingView.setVisibility(View.GONE);
                }
            });
        }

    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        callback.onVehicleChange();
    }

    /**
     * Rewrites each "<img src" into "<img onClick=\"selectImage(this.src)\" src". The substring
     * after insertAt + 1 drops the space following "<img", and the inserted text supplies spaces
     * on both sides. A rewritten tag no longer contains "<img src", so searching again from the
     * start finds the next unrewritten one; "<img class=… src" and other spellings are not
     * matched.
     */
    private String injectJSForImageClicks(String response) {
        int indexImg = response.indexOf("<img src");
        while (indexImg != -1) {
            int insertAt = indexImg + "<img".length();
            response = response.substring(0, insertAt) + " onClick=\"selectImage(this.src)\" " + response.substring(insertAt + 1, response.length());
            indexImg = response.indexOf("<img src");
        }
        return response;
    }

    /**
     * Relies on adapter having been created by completeFragmentSetup; called from the clear
     * listener and from a failed search.
     */
    private void resetStructure() {
        previousSearchTerms = "";
        searchNoResultsFoundWrapper.setVisibility(View.GONE);
        currentManualStructure = originalManualStructure;
        adapter.notifyDataSetChanged();
    }

    /**
     * Empties the list immediately and shows the loading view so stale rows are not shown while
     * the request runs.
     */
    private void kickOffSearch(String searchTerms) {
        previousSearchTerms = searchTerms;
        currentManualStructure = new TocDocument[0];
        adapter.notifyDataSetChanged();
        loadingView.setVisibility(View.VISIBLE);
        TweddleClient.getInstance().getDynamicManualSearchResults(1, getContext(), publicationId, searchTerms, getLoggingTag(), new TweddleAsyncCallback<TocDocument, Exception>() {
            @Override
            public void start() {

            }

            @Override
            public void success(TocDocument response) {
                ArrayList<TocDocument> foundDocuments = new ArrayList<>();
                // Each search hit carries only a ref; getDocFromRef returns the full node so the
                // row can show its child count and open its children. Refs with no match are
                // logged and dropped.
                for (TocDocument doc : response.getDocuments()) {
                    TocDocument fullDoc = TocDocument.getDocFromRef(doc.getRef());
                    if (fullDoc != null) {
                        foundDocuments.add(fullDoc);
                    } else {
                        log("Couldn't find the doc ref: " + doc.getRef());
                    }
                }

                currentManualStructure = TocDocument.filterDocuments(foundDocuments);
                adapter.notifyDataSetChanged();

                // The no-results message shows only when the filtered list has zero rows.
                searchNoResultsFoundWrapper.setVisibility(currentManualStructure.length == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void complete() {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void failure(Exception error) {
                // A failed search falls back to the full structure rather than leaving the list
                // empty.
                resetStructure();
            }
        });
    }

    /**
     * Does nothing if the fragment is detached. The adapter is reused if one already exists, while
     * a new divider decoration is added to the view found each time this runs.
     */
    private void completeFragmentSetup(View view) {
        if (getActivity() != null) {
            pelvizoFragmentCallback.setToolbarTitle(title, title + getString(R.string.heading), true);

            pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.goBack();
                }
            });

            recyclerView = view.findViewById(R.id.refresher_dynamic_manual);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(llm);

            recyclerView.addItemDecoration(new SimpleListDecoration(DividerItemDecoration.VERTICAL, ContextCompat.getDrawable(getActivity(), R.drawable.list_item_horizontal_simple_divider)));

            if (adapter == null) {
                adapter = new DynamicManualAdapter();
            }
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Reads currentManualStructure directly, so every reassignment of that field is followed by
     * notifyDataSetChanged.
     */
    private class DynamicManualAdapter extends RecyclerView.Adapter<DynamicManualAdapter.ViewHolder> {

        @Override
        public DynamicManualAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dynamic_manual_child_node, parent, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.cellTitleView.setText(currentManualStructure[position].getTitle());

            TocDocument[] documents = currentManualStructure[position].getDocuments();
            // A null or empty children array hides the count; 1 child gives "1 article" and 3 give
            // "3 articles".
            int childDocCount = documents == null ? 0 : documents.length;
            if (childDocCount > 0) {
                holder.articleCountView.setText(childDocCount + " article" + (childDocCount > 1 ? "s" : ""));
                holder.articleCountView.setVisibility(View.VISIBLE);
            } else {
                holder.articleCountView.setVisibility(View.GONE);
            }

            // Opening a row builds a child fragment for that node with search turned off, records
            // an article-view analytics action, and hands the fragment to the callback.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DynamicManualFragment fragment = new DynamicManualFragment();
                    // Uses the position captured when the row was bound, indexing whatever array
                    // currentManualStructure holds when the tap happens.
                    TocDocument document = currentManualStructure[position];
                    fragment.initForDisplay(document.getDocuments(), publicationId, document.getRef(), document.getTitle(), false);

                    PropsAndEvars props = new PropsAndEvars();
                    props.addBothEvarAndProp(DYNAMIC_MANUAL_ARTICLE_VIEW_KEY, document.getTitle());
                    AnalyticsUtil.adobeTrackActionWithGlobals(DYNAMIC_MANUAL_ARTICLE_VIEW_KEY, props);

                    final PelvizoApp pelvizoApp = PelvizoApp.getInstance();
                    // The search action is recorded only when the box has text and a current user
                    // and vehicle exist; its value is the uppercased vehicle name, search text and
                    // article title joined by "|".
                    if (!TextUtils.isEmpty(searchEditText.getText().toString()) && pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().getCurrentVehicle() != null) {
                        PropsAndEvars searchProps = new PropsAndEvars();
                        searchProps.addBothEvarAndProp(DYNAMIC_MANUAL_SEARCH_KEY, pelvizoApp.getCurrentUser().getCurrentVehicle().getYMMDisplayName().toUpperCase() + "|" + searchEditText.getText().toString().toUpperCase() + "|" + document.getTitle().toUpperCase());
                        AnalyticsUtil.adobeTrackActionWithGlobals(DYNAMIC_MANUAL_SEARCH_KEY, searchProps);
                    }

                    callback.onClickExploreManual(fragment);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Null structure counts as zero rows.
            return currentManualStructure == null ? 0 : currentManualStructure.length;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Styling is applied once when the holder is created; the null checks let row layouts
         * without a given view still bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView cellTitleView;
            private TextView articleCountView;
            private ImageView nextArrow;

            public ViewHolder(View itemView) {
                super(itemView);

                cellTitleView = itemView.findViewById(R.id.dynamic_manual_cell_title);
                if (cellTitleView != null) {
                    cellTitleView.setTypeface(PelvizoApp.getTitlingGothicMediumNarrow());
                    cellTitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_1));
                }

                nextArrow = itemView.findViewById(R.id.dynamic_manual_cell_arrow);
                if (nextArrow != null) {
                    nextArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(PelvizoApp.getInstance().getCurrentBrand())));
                }

                articleCountView = itemView.findViewById(R.id.dynamic_manual_cell_article_count);
                if (articleCountView != null) {
                    articleCountView.setTypeface(PelvizoApp.getTitlingGothicLightNarrow());
                    articleCountView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_4));
                }
            }
        }
    }

    /**
     * Methods marked JavascriptInterface are called by WebView on a background thread, which is
     * why each one posts its view work to the UI thread.
     */
    private class ManualContentWebInterface {
        @JavascriptInterface
        public void selectedImage(String url) {
            // Opens the full-screen image viewer for the tapped image, passing its URL under the
            // "arg_url" extra.
            final Intent intent = new Intent(getActivity(), URLPhotoFullScreenViewActivity.class);
            intent.putExtra("arg_url", url);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void getHeight(final int height) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refWebView.setVisibility(height > BLANK_WEB_VIEW_HEIGHT ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }
    }
}
