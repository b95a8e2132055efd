/*
 * Shows the FAQ screen: it reads a bundled JSON file of FAQs, fills brand placeholders in the raw
 * text, parses it with Gson and hands the result to FAQAdapter in a vertical RecyclerView. It also
 * sets up the toolbar and wires a search field so that every text change reruns the adapter's
 * search. A back-to-top bar slides in when the user scrolls up past the table of contents and
 * slides out otherwise. The host must be an FAQActivity, which onAttach checks before
 * onViewCreated uses it for the adapter, layout manager and keyboard hiding.
 */
package com.pelvizo.companion.features.more.faqs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.faqs.data.FAQS;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.CharacterSetUtil;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MoreFragmentFAQ extends PelvizoFragment {

    /**
     * Tokens in the raw FAQ text that removePlaceholders replaces before parsing.
     */
    private static final String APP_NAME_PLACEHOLDER = "<app-name>";
    private static final String BRAND_CARE_PHONE_PLACEHOLDER = "<brand-care-number>";
    private static final String BRAND_NAME_PLACEHOLDER = "<app-brand-name>";

    /**
     * Slide duration in milliseconds for showing and hiding the back-to-top bar.
     */
    private final static int ANIMATION_DURATION = 250;

    /**
     * Tracks whether the bar is shown or sliding in, so the scroll listener starts each animation
     * once rather than on every scroll event.
     */
    private boolean showingBackToTop;
    private FAQActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Any cast failure is rethrown as a ClassCastException carrying a clearer message.
            activity = (FAQActivity) context;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by FAQActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_faqs, container, Boolean.FALSE);
    }

    private String removePlaceholders(String fileText) {
        PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        // Replacement runs on the raw text before Gson sees it, so tokens anywhere in questions or
        // answers get filled; every occurrence is replaced, e.g. "Open <app-name>" becomes "Open "
        // followed by the branded app name.
        fileText = fileText.replace(APP_NAME_PLACEHOLDER, BrandUtil.getBrandedAppName());
        fileText = fileText.replace(BRAND_CARE_PHONE_PLACEHOLDER, BrandUtil.getCustomerCareBrandNumber());
        fileText = fileText.replace(BRAND_NAME_PLACEHOLDER, BrandUtil.getBrandName(pelvizoApp.getAppFlavorBrand()));
        return fileText;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset for each new view, to match the bar that resetBackToTop hides below.
        showingBackToTop = false;

        //get FAQ data
        PelvizoApp pelvizoApp = PelvizoApp.getInstance();
        String fileJson;

        try {
            InputStream inputStream = pelvizoApp.getAssets().open("json/faq.json");
            BufferedReader jsonReader = new BufferedReader(new InputStreamReader(inputStream, CharacterSetUtil.UTF_8));

            StringBuilder jsonBuilder = new StringBuilder();
            String inputJsonTextString;

            // readLine strips line breaks, so one newline is appended per line to keep the text's
            // line structure.
            while ((inputJsonTextString = jsonReader.readLine()) != null) {
                jsonBuilder.append(inputJsonTextString);
                jsonBuilder.append('\n');
            }

            fileJson = jsonBuilder.toString();
            fileJson = removePlaceholders(fileJson);

            jsonReader.close();
        } catch (IOException ioException) {
            // A read failure is logged and setup stops, leaving the screen without a list.
            stacktrace(ioException);
            return;
        }

        FAQS faqs;

        try {
            Gson gson = new Gson();
            // Gson maps the JSON onto FAQS; a malformed file is logged and ends setup the same
            // way.
            faqs = gson.fromJson(fileJson, FAQS.class);
        } catch (JsonSyntaxException syntaxException) {
            stacktrace(syntaxException);
            return;
        }

        //create data model
        final FAQAdapter adapter = new FAQAdapter(activity, faqs);

        //setup toolbar
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.faq_header_title), getString(R.string.faq_header_title_heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        //setup search
        final CustomFontEditText searchField = view.findViewById(R.id.faq_search_edit_text);
        // Index 0 is the left drawable.
        Drawable[] textViewDrawables = searchField.getCompoundDrawables();

        // This block runs only when the field has no left drawable yet; because the block sets one
        // itself, its listeners are attached at most once to a given field.
        if (!(textViewDrawables.length != 0 && textViewDrawables[0] != null)) {
            // Clearing through the field's own control restores browse mode directly.
            searchField.setClearTextListener(new CustomFontEditText.ClearTextListener() {
                @Override
                public void onClear() {
                    adapter.clearSearch();
                }
            });

            searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.places_ic_search, 0, 0, 0);
            searchField.setCompoundDrawablePadding(getContext().getResources().getDimensionPixelSize(R.dimen.element_spacing_xs));
            searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Any editor action just hides the keyboard; returning true marks the action
                    // as handled.
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
                    return true;
                }
            });

            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //no-op
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //no-op
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every edit, so results update on each keystroke; an empty field
                    // makes the adapter clear the search.
                    adapter.search(searchField.getText().toString());
                }
            });
        }

        //setup recycler view
        RecyclerView recyclerView = view.findViewById(R.id.faq_recycler);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The layout manager is set first so that onAttachedToRecyclerView, triggered by
        // setAdapter, picks up this LinearLayoutManager.
        recyclerView.setAdapter(adapter);

        //setup return to top
        CustomFontTextView textView = view.findViewById(R.id.faq_back_top_text);
        textView.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));

        ImageView arrowImageView = view.findViewById(R.id.faq_back_to_top_arrow);
        arrowImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandUpArrowDrawable(pelvizoApp.getCurrentBrand())));

        final RelativeLayout backToTop = view.findViewById(R.id.faq_back_top_view);
        // The bar starts hidden.
        resetBackToTop(backToTop);

        backToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the bar and jumps to position 0, which is the table of contents in browse
                // mode or the first match while searching.
                resetBackToTop(backToTop);
                linearLayoutManager.scrollToPositionWithOffset(0, 0);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Shows the bar on an upward scroll (dy < 0) once the list is past the table of
                // contents, sliding it up from one bar-height below to its resting place.
                if ((adapter.beyondTableOfContents() && dy < 0) && !showingBackToTop) {
                    showingBackToTop = true;
                    backToTop.setVisibility(View.VISIBLE);

                    ObjectAnimator animator = ObjectAnimator.ofFloat(backToTop, View.TRANSLATION_Y, backToTop.getHeight(), 0);
                    animator.setDuration(ANIMATION_DURATION);
                    animator.start();
                } else if (((adapter.beyondTableOfContents() && dy > 0) && showingBackToTop) || (!adapter.beyondTableOfContents() && showingBackToTop)) {
                    showingBackToTop = false;

                    ObjectAnimator animator = ObjectAnimator.ofFloat(backToTop, View.TRANSLATION_Y, 0, backToTop.getHeight());
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            //no-op
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Visibility is dropped only after the slide finishes, so the exit
                            // motion stays visible.
                            backToTop.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            //no-op
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            //no-op
                        }
                    });

                    animator.setDuration(ANIMATION_DURATION);
                    animator.start();
                }
            }
        });
    }

    private void resetBackToTop(final View view) {
        // Slides the view down by its own height and hides it at the end; the one-millisecond
        // duration makes this an almost immediate hide that leaves the view offset for the next
        // slide-in.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, view.getHeight());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                //no-op
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                //no-op
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                //no-op
            }
        });

        animator.setDuration(1);
        animator.start();
    }
}
