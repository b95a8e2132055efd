/*
 * Feeds a vertical RecyclerView of FAQ content in two modes. Browsing shows a table of contents at
 * position 0, then for each section a header row followed by its questions. The constructor
 * precomputes every header position, so getItemViewType can tell headers from questions and the
 * table-of-contents links can jump to them. Searching shows only the FAQs whose question or answer
 * matches the query, one row per match with no headers. The searching flag chooses which list
 * every position lookup uses, and search and clearSearch flip it and tell the RecyclerView that
 * all rows were replaced.
 */
package com.pelvizo.companion.features.more.faqs;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.features.more.faqs.data.FAQ;
import com.pelvizo.companion.features.more.faqs.data.FAQS;
import com.pelvizo.companion.features.more.faqs.data.FAQSection;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.SectionHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FAQAdapter extends RecyclerView.Adapter<FAQAdapter.FAQViewHolder> {

    /**
     * View type ids; the table of contents and section headers share one layout and differ only in
     * how they are bound.
     */
    private static final int TABLE_OF_CONTENTS_TYPE = 2;
    private static final int TABLE_OF_CONTENTS_POSITION = 0;
    private static final int SECTION_HEADER_TYPE = 3;
    private static final int QUESTION_ANSWER_TYPE = 4;

    /**
     * Used both as the action name and as the prop/eVar key when an opened question is reported to
     * analytics.
     */
    private static final String FAQ_SELECT = "faqOpen";

    private HashMap<String, ArrayList<FAQ>> sections;
    /**
     * Section name mapped to the adapter position of its header row in browse mode; it is read for
     * view types, header titles and table-of-contents jumps.
     */
    private HashMap<String, Integer> sectionHeaderPositions;

    private PelvizoApp pelvizoApp;
    private Activity context;
    private LayoutInflater inflater;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;

    /**
     * Every FAQ in section order, never filtered; currentFAQList holds the matches of the last
     * search and is what positions index while searching.
     */
    private ArrayList<FAQ> originalFAQList;
    private ArrayList<FAQ> currentFAQList;
    private boolean searching;
    FAQS faqs;

    public FAQAdapter(Activity context, FAQS faqs) {
        this.context = context;
        this.faqs = faqs;
        this.searching = false;
        this.inflater = LayoutInflater.from(context);
        this.pelvizoApp = PelvizoApp.getInstance();
        sections = new HashMap<>();
        sectionHeaderPositions = new HashMap<>();
        originalFAQList = new ArrayList<>();
        currentFAQList = new ArrayList<>();
        currentFAQList = new ArrayList<>();

        //build searching lists and pre-process all the item positions
        if (faqs.getSections() != null && !faqs.getSections().isEmpty()) {
            // Position 0 is the table of contents, so each header sits one past the previous
            // section's last question. With sections A (2 FAQs) and B (3 FAQs), A's header is at 1
            // and its questions at 2 and 3, while B's header is at 4 and its questions at 5 to 7.
            int position = 0;
            for (FAQSection faqSection : faqs.getSections()) {
                position++;
                sectionHeaderPositions.put(faqSection.getName(), position);
                position += faqSection.getFaqs().size();

                sections.put(faqSection.getName(), faqSection.getFaqs());
                originalFAQList.addAll(faqSection.getFaqs());
            }

            // A separate copy, so search can clear and refill it without emptying originalFAQList.
            currentFAQList = new ArrayList<>(originalFAQList);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // The cast expects a LinearLayoutManager; the table-of-contents jumps and
        // beyondTableOfContents both use this field, so they need attachment to have happened
        // first.
        linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    /**
     * @param position the position this FAQ object is at in its list
     * @return the correct FAQ object
     */
    private FAQ faqFromPosition(int position) {
        // Search rows carry no headers or table of contents, so the position indexes the match
        // list directly.
        if (searching) {
            return currentFAQList.get(position);
        } else {
            int currentPos = 0;

            for (FAQSection faqSection : faqs.getSections()) {
                currentPos++;

                // Skips a whole section when the target lies past its last question; otherwise it
                // walks that section's questions one at a time. Tracing position 5 with sections
                // of 2 and 3 FAQs: A is skipped since 1 + 2 < 5, B's header brings currentPos to
                // 4, and B's first question lands on 5.
                if (currentPos + faqSection.getFaqs().size() < position) {
                    currentPos += faqSection.getFaqs().size();
                } else {
                    for (FAQ faq : faqSection.getFaqs()) {
                        currentPos++;

                        if (currentPos == position) {
                            return faq;
                        }
                    }
                }
            }
        }

        // Reached for a header or table-of-contents position or one past the last row;
        // onBindViewHolder binds nothing when it gets null.
        return null;
    }

    /**
     * @param faq the FAQ object to find the position of
     * @return the position of the given FAQ object
     */
    private Integer positionFromFaq(FAQ faq) {
        // Inverse of faqFromPosition, matching with equals; it returns null when the FAQ is not
        // found in the active layout.
        if (searching) {
            for (int x = 0; x < currentFAQList.size(); x++) {
                FAQ searchFAQ = currentFAQList.get(x);

                if (searchFAQ.equals(faq)) {
                    return x;
                }
            }
        } else {
            // Counts each header and each question up to the match, so the first FAQ of the first
            // section returns 2.
            int currentPos = 0;

            for (FAQSection faqSection : faqs.getSections()) {
                currentPos++;

                for (int x = 0; x < faqSection.getFaqs().size(); x++) {
                    currentPos++;

                    FAQ searchFAQ = faqSection.getFaqs().get(x);
                    if (searchFAQ.equals(faq)) {
                        return currentPos;
                    }
                }
            }
        }

        return null;
    }

    /**
     * @param position position of the FAQ
     * @return the type of list item this is at
     */
    private int getTypeFromFAQPosition(int position) {
        // Any browse position that is not a recorded header is treated as a question row; position
        // 0 never reaches here because getItemViewType handles it first.
        if (sectionHeaderPositions.values().contains(position)) {
            return SECTION_HEADER_TYPE;
        }

        return QUESTION_ANSWER_TYPE;
    }

    @NonNull
    @Override
    public FAQViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View newView;

        // Table-of-contents and header rows both use the section-header layout.
        if (viewType == TABLE_OF_CONTENTS_TYPE || viewType == SECTION_HEADER_TYPE) {
            newView = inflater.inflate(R.layout.list_item_faq_section_header, parent, Boolean.FALSE);
        } else {
            newView = inflater.inflate(R.layout.list_item_faq, parent, Boolean.FALSE);
        }

        return new FAQViewHolder(newView);
    }

    @Override
    public void onBindViewHolder(@NonNull FAQViewHolder holder, int position) {
        int type = getItemViewType(position);

        if (type == TABLE_OF_CONTENTS_TYPE) {
            holder.sectionName.setText(context.getString(R.string.faq_table_of_contents));

            // Links are added only while the parent holds fewer than two children, so rebinding
            // this holder does not append a second set of links.
            if (faqs.getSections() != null && holder.sectionParent.getChildCount() < 2) {
                for (FAQSection faqSection : faqs.getSections()) {
                    String sectionName = faqSection.getName();

                    // Inflated with no parent because addView attaches it below.
                    View newView = inflater.inflate(R.layout.faq_toc_section_item, null, Boolean.FALSE);
                    CustomFontTextView section = newView.findViewById(R.id.faq_toc_section_link);
                    section.setText(sectionName);
                    section.setTextColor(ContextCompat.getColor(context, BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));

                    newView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Jumps so that the section's header sits at the top edge, using the
                            // position recorded in the constructor.
                            linearLayoutManager.scrollToPositionWithOffset(sectionHeaderPositions.get(sectionName), 0);
                        }
                    });
                    holder.sectionParent.addView(newView);
                }
            }
        } else if (type == SECTION_HEADER_TYPE) {
            //iterate, get the appropriate position/section name

            String sectionName = "";
            // Reverse lookup of the header map: the entry whose position equals this row supplies
            // the title, and an unmatched row keeps the empty title.
            for (Map.Entry<String, Integer> entry : sectionHeaderPositions.entrySet()) {
                if (position == entry.getValue()) {
                    sectionName = entry.getKey();
                    break;
                }
            }

            holder.sectionName.setText(sectionName);
            // The spoken description is the section name followed by the heading string.
            holder.sectionName.setContentDescription(sectionName + context.getString(R.string.heading));
        } else if (type == QUESTION_ANSWER_TYPE) {
            FAQ faq = faqFromPosition(position);

            if (faq != null) {
                int textColor = ContextCompat.getColor(context, BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand()));

                holder.questionText.setText(faq.getDisplayableQuestion());
                holder.questionText.setTextColor(textColor);

                // Holders are recycled, so the previous FAQ's answer view is removed before the
                // new one is added.
                if (holder.answerContainer.getChildCount() > 0) {
                    holder.answerContainer.removeAllViews();
                }

                holder.answerContainer.addView(faq.getAnswerUI(context, inflater));

                // The open flag lives on the FAQ rather than on the holder, so a recycled row
                // shows the state of whichever FAQ it is bound to.
                int answerWrapperVisibility = faq.isOpened() ? View.VISIBLE : View.GONE;
                holder.answerWrapper.setVisibility(answerWrapperVisibility);

                float chevronRotation = faq.isOpened() ? 180 : 0;
                holder.questionChevron.setRotation(chevronRotation);
                holder.questionChevron.setColorFilter(ContextCompat.getColor(context, BrandUtil.getBrandColorMain(pelvizoApp.getCurrentBrand())), android.graphics.PorterDuff.Mode.SRC_ATOP);

                holder.questionWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the stored flag and rebinds this row, which applies the new
                        // answer visibility and chevron angle; analytics and the scroll run only
                        // when the row has just been opened.
                        faq.setOpened(!faq.isOpened());
                        notifyItemChanged(position);

                        if (faq.isOpened()) {
                            AnalyticsUtil.adobeTrackAction(FAQ_SELECT, FAQ_SELECT, "default", null);
                            PropsAndEvars propsAndEvars = new PropsAndEvars();

                            propsAndEvars.addBothEvarAndProp(FAQ_SELECT, faq.getDisplayableQuestion().toString());
                            AnalyticsUtil.adobeTrackActionWithGlobals(FAQ_SELECT, propsAndEvars);

                            recyclerView.smoothScrollToPosition(position);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the table of contents only while browsing; in search mode every row is a
        // question.
        if (position == TABLE_OF_CONTENTS_POSITION && !searching) {
            return TABLE_OF_CONTENTS_TYPE;
        } else if (!searching) {
            return getTypeFromFAQPosition(position);
        } else {
            return QUESTION_ANSWER_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        // In browse mode the count is one table of contents, one header per recorded section name
        // and every FAQ, so sections of 2 and 3 FAQs give 1 + 2 + 5 = 8. In search mode it is just
        // the number of matches.
        return searching ? currentFAQList.size() : Integer.valueOf(sectionHeaderPositions.keySet().size() + 1 + originalFAQList.size());
    }

    public void search(String searchText) {
        // Empty or null text restores browse mode instead of matching everything.
        if (TextUtils.isEmpty(searchText)) {
            clearSearch();
        } else {
            // Taken before the mode changes, because the removal notice below must describe the
            // rows that were showing.
            int currentItemCount = getItemCount();

            searching = true;
            currentFAQList.clear();

            for (FAQ faq : originalFAQList) {
                // Both sides are lowercased, so matching ignores case.
                String text = searchText.toLowerCase();
                String question = faq.getQuestion().toLowerCase();
                String answerText = faq.getAnswerText(context);
                // When the answer text is null, only the question is compared.
                String answer = answerText != null ? answerText.toLowerCase() : null;

                //search from the text
                if (text.contains(question) || question.contains(text) ||
                        (answer != null && (text.contains(answer) || answer.contains(text)))) {
                    // A FAQ matches when the query contains, or is contained in, its question or
                    // answer; the query "reset" matches a question containing "reset", and the
                    // query "how to reset pin" matches a question that is just "reset pin".
                    currentFAQList.add(faq);
                }
            }

            // Reporting every old row as removed and every new row as inserted makes the
            // RecyclerView drop all positions, since rows mean different things in each mode.
            notifyItemRangeRemoved(0, currentItemCount);
            notifyItemRangeInserted(0, getItemCount());
        }
    }

    /**
     * @return true if not searching and the first visible item is past the table of contents
     */
    public boolean beyondTableOfContents() {
        // Position 0 is the table of contents, so a first visible position above 0 means that row
        // is off screen; an empty list returns a negative position and gives false.
        int currentPosition = linearLayoutManager.findFirstVisibleItemPosition();
        return !searching && currentPosition > 0;
    }

    public void clearSearch() {
        int currentItemCount = getItemCount();

        searching = false;
        // A fresh copy, so the next search can clear it without touching the original list.
        currentFAQList = new ArrayList<>(originalFAQList);

        notifyItemRangeRemoved(0, currentItemCount);
        notifyItemRangeInserted(0, getItemCount());
    }

    /**
     * One holder type serves all rows; views missing from the inflated layout stay null, so each
     * bind branch touches only the views of its own layout.
     */
    class FAQViewHolder extends RecyclerView.ViewHolder {
        LinearLayout sectionParent;
        RelativeLayout answerWrapper;
        RelativeLayout questionWrapper;
        RelativeLayout answerContainer;
        SectionHeader sectionName;
        CustomFontTextView questionText;

        ImageView questionChevron;

        FAQViewHolder(View itemView) {
            super(itemView);
            sectionParent = itemView.findViewById(R.id.faq_section_header_parent);
            sectionName = itemView.findViewById(R.id.faq_section_name);
            questionText = itemView.findViewById(R.id.faq_question_text);
            questionChevron = itemView.findViewById(R.id.faq_question_chevron);
            answerWrapper = itemView.findViewById(R.id.faq_answer_wrapper);
            questionWrapper = itemView.findViewById(R.id.faq_question_wrapper);
            answerContainer = itemView.findViewById(R.id.faq_answer_content);
        }
    }
}
