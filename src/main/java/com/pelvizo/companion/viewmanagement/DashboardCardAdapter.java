/*
 * Shows dashboard cards in a RecyclerView and reports which card was tapped. The adapter keeps its
 * own list of card data, which setDashboardCardAdapterData replaces as a whole. Each bind fills a
 * recycled holder with that card's image and uppercased texts, and colours the intro text for the
 * brand the app currently has. A tap on a card's container is turned into an adapter position and
 * then into the card data at that position, which goes to the CardClickCallback given to the
 * constructor.
 */
package com.pelvizo.companion.viewmanagement;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.DashboardFragmentCardData;
import com.pelvizo.companion.util.BrandUtil;

import java.util.ArrayList;
import java.util.List;

public class DashboardCardAdapter extends RecyclerView.Adapter<DashboardCardAdapter.DashboardViewHolder> {
    /**
     * Belongs to the adapter and is never replaced, only cleared and refilled, so onClick and
     * getItemCount always read the same list that is bound.
     */
    private List<DashboardFragmentCardData> cardDataList;
    PelvizoApp pelvizoApp;

    // Touch feedback
    CardClickCallback cardClickCallback;

    /**
     * Dashboard Card ViewHolder
     */
    public class DashboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected LinearLayout footerLeftLine;
        protected LinearLayout footerRightLine;
        protected LinearLayout cardContainer;
        protected ImageView image;
        protected TextView introText;
        protected TextView mainText;
        protected TextView footerText;

        public DashboardViewHolder(View view) {
            super(view);
            footerLeftLine = view.findViewById(R.id.footer_left_line);
            footerRightLine = view.findViewById(R.id.footer_right_line);
            cardContainer = view.findViewById(R.id.card_individual_container);
            image = view.findViewById(R.id.basic_image_view);
            introText = view.findViewById(R.id.basic_intro_text);
            mainText = view.findViewById(R.id.basic_main_text);
            footerText = view.findViewById(R.id.basic_footer_text);

            // Touch feedback
            cardContainer.setClickable(true);
            cardContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives -1 (NO_POSITION) while the holder is being removed or a
            // data change is waiting for layout, so the range check below drops such taps instead
            // of throwing.
            int position = getAdapterPosition();

            // Pass the card data at this position to the callback
            if (position >= 0 && position < cardDataList.size()) {
                cardClickCallback.onDashboardCardClicked(cardDataList.get(position));
            }
        }
    }

    /**
     * Constructor
     * @param activity host
     */
    public DashboardCardAdapter(Activity activity, CardClickCallback callback) {
        // The activity argument is not stored; the app instance from PelvizoApp.getInstance()
        // supplies the context for colour lookups.
        cardClickCallback = callback;
        cardDataList = new ArrayList<>();
        pelvizoApp = PelvizoApp.getInstance();
    }

    /**
     * Set list of cards
     * @param dashboardCardAdapterData card data
     */
    public void setDashboardCardAdapterData(List<DashboardFragmentCardData> dashboardCardAdapterData) {
        // Copies the entries into the adapter's own list, so later changes to the caller's list do
        // not reach the adapter until this method is called again. A null argument leaves the
        // dashboard empty.
        cardDataList.clear();
        if (dashboardCardAdapterData != null) {
            cardDataList.addAll(dashboardCardAdapterData);
        }
        notifyDataSetChanged();
    }

    /**
     * Indicate whether the adapter has data loaded
     * @return true if has data
     */
    public boolean hasData() {
        return cardDataList != null && !cardDataList.isEmpty();
    }

    @Override
    public int getItemCount() {
        return cardDataList.size();
    }

    @Override
    public void onBindViewHolder(DashboardViewHolder holder, int position) {
        DashboardFragmentCardData individualDataRow = cardDataList.get(position);
        // Resets visibility on every bind, because a recycled holder may still carry state from
        // another card.
        holder.cardContainer.setVisibility(View.VISIBLE);
        holder.image.setImageResource(individualDataRow.getImageResource());

        // Intro Text
        holder.introText.setText(individualDataRow.getIntroText().toUpperCase());
        // The brand is read again on each bind, so cards bound after a brand change pick up the
        // new accent colour.
        int accentColor = BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand());
        holder.introText.setTextColor(ContextCompat.getColor(pelvizoApp, accentColor));

        // Main Text
        String mainText = individualDataRow.getMainText().toUpperCase();
        holder.mainText.setText(Html.fromHtml(mainText));
        holder.mainText.setTextColor(ContextCompat.getColor(pelvizoApp, R.color.black));

        // Footer Text
        if (!individualDataRow.isFooterHidden()) {

            // The footer is uppercased before its length is checked, so the 27-character limit
            // counts the text as it is shown. A 30-character footer hides both side lines, and a
            // footer of 27 characters or fewer shows them.
            String footerText = individualDataRow.getFooterText().toUpperCase();

            // Decide whether to show footer lines
            if (footerText.length() > 27) {
                // Long text
                holder.footerLeftLine.setVisibility(View.GONE);
                holder.footerRightLine.setVisibility(View.GONE);
            } else {
                // Short text
                holder.footerLeftLine.setVisibility(View.VISIBLE);
                holder.footerRightLine.setVisibility(View.VISIBLE);
            }

            // Footer Text
            holder.footerText.setText(footerText);
            holder.footerText.setVisibility(View.VISIBLE);
        } else {
            // Footer hidden - ignore footer and footer lines
            holder.footerLeftLine.setVisibility(View.GONE);
            holder.footerRightLine.setVisibility(View.GONE);
            holder.footerText.setVisibility(View.GONE);
        }
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View rowLayoutView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.view_dashboard_card, viewGroup, false);
        return new DashboardViewHolder(rowLayoutView);
    }

    /**
     * Interface to enable callbacks.
     */
    public interface CardClickCallback {
        /**
         * Receives the data object of the tapped card, not its position.
         */
        void onDashboardCardClicked(DashboardFragmentCardData dashboardFragmentCardData);
    }
}
