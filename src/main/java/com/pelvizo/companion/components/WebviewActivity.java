/*
 * Hosts a single in-app browser screen: the activity reads a title and URL from its intent, passes
 * them as arguments to a WebviewFragment, and after recreation finds that fragment again by the
 * tag it saved. The fragment loads the URL into a WebView, sets the toolbar title and a close
 * button, and drives a bar of back, forward, refresh-or-stop and export buttons. Page-load
 * callbacks share isLoading and webviewLoadIsRedirect to decide when the progress strip and stop
 * icon give way to the refresh icon. Progress is drawn by resizing a strip to a percentage of the
 * screen width.
 */
package com.pelvizo.companion.components;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;

public class WebviewActivity extends ToolbarFragmentActivity {

    /**
     * Either the newly added fragment or the one found again after recreation.
     */
    Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager has already re-added the fragment, so only the
        // reference is recovered here; adding a new one would stack a duplicate.
        if(savedInstanceState != null) {
            fragment = getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString(KEY_FRAGMENT_TAG));

        } else {
            String fragmentTitle = null, fragmentUrl = null;
            if(getIntent().getExtras() != null) {
                fragmentTitle = getIntent().getStringExtra(ARG_TITLE);
                fragmentUrl = getIntent().getStringExtra(ARG_URL);
            }

            // Empty title or URL logs and asks the activity to finish.
            if(TextUtils.isEmpty(fragmentTitle) || TextUtils.isEmpty(fragmentUrl)) {
                log("Missing title and/or URL");
                finish();
            }

            fragment = new WebviewFragment();

            Bundle args = new Bundle();
            args.putString(WebviewActivity.ARG_TITLE, fragmentTitle);
            args.putString(WebviewActivity.ARG_URL, fragmentUrl);
            fragment.setArguments(args);

            // Added under FRAGMENT_HOME_TAG, the same tag onSaveInstanceState stores for the
            // lookup above.
            getSupportFragmentManager().beginTransaction().add(R.id.activity_toolbar_fragment_fragment_container, fragment, FRAGMENT_HOME_TAG).commit();
        }
    }

    @Override
    public void goBack() {
        // Back closes the whole screen; page history is walked only with the fragment's own back
        // button.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The tag is fixed, so restoration always looks up the single fragment added in onCreate.
        outState.putString(KEY_FRAGMENT_TAG, FRAGMENT_HOME_TAG);
    }

    private static final String KEY_FRAGMENT_TAG = "webview_activity_key_fragment_tag";
    private static final String FRAGMENT_HOME_TAG = "webview_activity_fragment_home_tag";

    /* Intent arguments. */
    public static final String ARG_TITLE = "webview_activity_arg_title";
    public static final String ARG_URL = "webview_activity_arg_url";

    /**
     * The browser page itself; it needs ARG_TITLE and ARG_URL in its arguments before onCreate
     * runs.
     */
    public static class WebviewFragment extends PelvizoFragment {
        PelvizoApp pelvizoApp;
        String title, fragmentUrl;
        View progress;
        WebView webView;
        ImageView back, forward, refresh, export;
        /**
         * Alpha values applied to the back and forward buttons, read from float dimen resources.
         */
        float disabledOpacity, enabledOpacity;
        /**
         * Integer pixels per percent of screen width; on a 1080 px screen this is 10, so 100
         * percent gives 1000 px because of truncation.
         */
        int onePercentScreenWidth;
        Drawable refreshDrawable, stopDrawable;
        /**
         * True from the start of a load until onPageFinished decides the load is really over, or
         * until the user presses stop.
         */
        boolean isLoading;
        /**
         * Set when a new URL load begins while one is still running, so the next onPageFinished is
         * read as the end of a redirect hop rather than of the whole load.
         */
        boolean webviewLoadIsRedirect;
        /**
         * Created on the first SSL error and then reused, so repeated errors never stack several
         * dialogs.
         */
        AlertDialog sslErrorDialog;
        @Override
        protected String getLoggingTag() {
            return buildLoggingTag(this);
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            pelvizoApp = PelvizoApp.getInstance();

            title = getArguments().getString(ARG_TITLE);
            fragmentUrl = getArguments().getString(ARG_URL);

            // The dimen resources must be float-typed for getFloat to return the intended opacity.
            TypedValue value = new TypedValue();
            getActivity().getResources().getValue(R.dimen.half_opacity, value, true);
            disabledOpacity = value.getFloat();
            value = new TypedValue();
            getActivity().getResources().getValue(R.dimen.full_opacity, value, true);
            enabledOpacity = value.getFloat();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            onePercentScreenWidth = (int)(dm.widthPixels * 0.01F);

            refreshDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.browser_refresh);
            stopDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_close_black);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_webview, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            pelvizoFragmentCallback.setToolbarTitle(title, title + getString(R.string.heading), true);
            pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.accessibility_close), ContextCompat.getDrawable(getActivity(), R.drawable.icon_close_white), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pelvizoFragmentCallback.goBack();
                }
            });

            webView = (WebView) view.findViewById(R.id.fragment_webview);
            progress = view.findViewById(R.id.fragment_webview_progress_bar);
            progress.setBackgroundColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(pelvizoApp.getCurrentBrand())));

            back = (ImageView) view.findViewById(R.id.fragment_webview_navbar_back);
            forward = (ImageView) view.findViewById(R.id.fragment_webview_navbar_forward);
            refresh = (ImageView) view.findViewById(R.id.fragment_webview_navbar_refresh);
            export = (ImageView) view.findViewById(R.id.fragment_webview_navbar_export);

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebviewFragment.this.webView.goBack();
                }
            });
            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebviewFragment.this.webView.goForward();
                }
            });
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While loading, the button acts as stop: it clears both flags and restores
                    // the refresh icon and hidden progress itself.
                    if(isLoading) {
                        WebviewFragment.this.webView.stopLoading();
                        webviewLoadIsRedirect = false;
                        isLoading = false;
                        WebviewFragment.this.refresh.setImageDrawable(refreshDrawable);
                        progress.setVisibility(View.GONE);

                    } else {
                        // Reloads the page currently shown, which may differ from fragmentUrl
                        // after navigation.
                        WebviewFragment.this.webView.loadUrl(webView.getUrl());
                    }
                }
            });
            export.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Export always opens the starting fragmentUrl, not the page currently shown.
                    Util.startWebActivity(getActivity(), fragmentUrl);
                }
            });

            setupWebview();
            // A saved state restores the WebView's history and page; otherwise the starting URL is
            // loaded once.
            if(savedInstanceState != null) {
                webView.restoreState(savedInstanceState);

            } else {
                //First time loading
                webView.loadUrl(fragmentUrl);
            }

            // Sets the initial button state; a fresh WebView has no history, so both buttons start
            // disabled.
            setBackForwardButtons();
        }
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stores the WebView history in the fragment's bundle for restoreState in
            // onViewCreated.
            webView.saveState(outState);
        }
        private void setupWebview() {
            webView.setWebViewClient(
                    new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Button state is refreshed for any URL other than the starting one,
                            // compared ignoring case.
                            if(!url.equalsIgnoreCase(fragmentUrl)) {
                                setBackForwardButtons();
                            }
                            // A new URL while a load is still running is treated as a redirect.
                            if(isLoading) {
                                webviewLoadIsRedirect = true;
                            }
                            isLoading = true;
                            setProgressWidth(1);
                            progress.setVisibility(View.VISIBLE);

                            // Defers to the default handling, so the WebView loads the URL itself.
                            return super.shouldOverrideUrlLoading(view, url);
                        }

                        @Override
                        public void onLoadResource (WebView view, String url) {
                            if(!url.equalsIgnoreCase(fragmentUrl)) {
                                setBackForwardButtons();
                            }
                            super.onLoadResource(view, url);
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            // Resets the strip to 1 percent and swaps refresh for the stop icon.
                            setProgressWidth(1);
                            progress.setVisibility(View.VISIBLE);
                            refresh.setImageDrawable(stopDrawable);
                            isLoading = true;
                        }
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Redirect does onPageStarted() then onPageFinished() immediately after.
                            if(!webviewLoadIsRedirect) {
                                isLoading = false;
                            }
                            // After the step above, isLoading is false whenever no redirect is
                            // flagged, so this branch depends only on webviewLoadIsRedirect.
                            if((!isLoading) && (!webviewLoadIsRedirect)) {
                                progress.setVisibility(View.GONE);
                                refresh.setImageDrawable(refreshDrawable);
                            } else {
                                webviewLoadIsRedirect = false;
                            }
                        }
                        @Override
                        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                            // The first error builds the dialog only while the activity exists and
                            // is not finishing; later errors re-show the same dialog if it was
                            // dismissed.
                            if(sslErrorDialog == null && getActivity() != null && !getActivity().isFinishing()) {
                                sslErrorDialog = AlertDialogUtil.showDefaultDialog(getActivity(),
                                        getString(R.string.WebView_SSLError_Title),
                                        getString(R.string.WebView_SSLError_Body), "", "OK", null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                // Cancelling the handler refuses the certificate so
                                                // the page is not loaded; goBack then returns to the
                                                // previous page.
                                                handler.cancel();
                                                webView.goBack();
                                            }
                                        }, pelvizoApp.getCurrentBrand(), false);

                            } else if(sslErrorDialog != null && !sslErrorDialog.isShowing()) {
                                sslErrorDialog.show();
                            }
                        }
                    });
            webView.setWebChromeClient(
                    new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            // Only values between 0 and 100 force the strip visible; hiding it is
                            // left to onPageFinished or the stop button.
                            if((newProgress != 0) && (newProgress != 100)) {
                                progress.setVisibility(View.VISIBLE);
                            }
                            setProgressWidth(newProgress);
                        }
                    }
            );
        }
        /**
         * Width is percent times onePercentScreenWidth, e.g. 50 on a 1080 px screen gives 500 px;
         * the strip's parent must use RelativeLayout params for the cast to succeed.
         */
        private void setProgressWidth(int percent) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progress.getLayoutParams();
            layoutParams.width = onePercentScreenWidth * percent;
            progress.setLayoutParams(layoutParams);
        }
        /**
         * Each button is enabled and fully opaque only when the WebView has history in that
         * direction, otherwise disabled and dimmed.
         */
        private void setBackForwardButtons() {
            if(webView.canGoBack()) {
                back.setAlpha(enabledOpacity);
                back.setEnabled(true);
            } else {
                back.setAlpha(disabledOpacity);
                back.setEnabled(false);
            }
            if(webView.canGoForward()) {
                forward.setAlpha(enabledOpacity);
                forward.setEnabled(true);
            } else {
                forward.setAlpha(disabledOpacity);
                forward.setEnabled(false);
            }
        }
    }
}
