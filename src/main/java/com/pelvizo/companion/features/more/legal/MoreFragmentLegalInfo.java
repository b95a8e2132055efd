/*
 * Shows a vertical list of legal-information entries inside the hosting LegalInfoActivity and
 * passes taps on them back to that activity. onCreate builds the item list, where each item pairs
 * a localized title with a click listener. onViewCreated then sets up the toolbar and the
 * RecyclerView, whose inner adapter reads that same list. The listeners call the Callback field
 * only at tap time, and that field is set in onViewCreated, so the items can be built before the
 * view exists. An item whose title equals the divider marker is drawn as a plain grey spacer row
 * instead of a tappable entry.
 */
package com.pelvizo.companion.features.more.legal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;

public class MoreFragmentLegalInfo extends PelvizoFragment

{

    /**
     * Marker title: onBindViewHolder and getItemViewType compare each item's title to this exact
     * string to decide whether the row is a divider.
     */
    private static final String DIVIDIER_TITLE = "DIVIDER";
    private LegalInfoActivity activity;
    private RecyclerView recycler;
    private LegalInfoAdapter adapter;
    /**
     * Filled in onCreate and read by the adapter for its count, view types and binding; the list's
     * order is the order shown on screen.
     */
    ArrayList<LegalInfoMenuItem> menuItems;
    private PelvizoApp pelvizoApp;
    private View rootview;

    private Callback callback;

    @Override
    public void onAttach(Context context)
    {

        super.onAttach(context);

        // Casting here makes a wrong host fail at attach with a clear message, so later code can
        // use activity without checks.
        try
        {
            activity = (LegalInfoActivity) context;

        }
        catch (Exception e)
        {

            throw new ClassCastException("Must be hosted by LegalInfoActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // This analytics event is sent each time onCreateView runs, not once per fragment
        // instance.
        ArrayMap<String,String> onClickSection = new ArrayMap<>();
        onClickSection.put("section", "sectionOptions");
        onClickSection.put("subsection", "subSectionLegal");
        AnalyticsUtil.adobeTrackAction("subsection", onClickSection);

        rootview = inflater.inflate(R.layout.fragment_legal_info, container, false);

        return rootview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);


        // The host activity also serves as the Callback; it is assigned here, after onAttach has
        // set activity, and read only when an item is tapped.
        callback = activity;

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.LegalInfo_Layout_Title), getString(R.string.LegalInfo_Layout_Title_Heading), true);

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back goes through the activity's own back handling rather than through the base
                // fragment callback.
                activity.onBackPressed();
            }
        });

        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

        recycler = view.findViewById(R.id.fragment_legal_info_recycler);


        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(manager);
        // Adds the divider drawable as an item decoration between rows, separate from the optional
        // divider items in the list.
        recycler.addItemDecoration(new SimpleListDecoration(1, ContextCompat.getDrawable(activity, R.drawable.list_item_horizontal_simple_divider)));


        adapter = new LegalInfoAdapter();
        recycler.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();

        menuItems = new ArrayList<>();




        // The listener reaches callback only when clicked, so it works even though callback is
        // still null while onCreate runs.
        menuItems.add(new LegalInfoMenuItem(getString(R.string.LegalInfo_Item_About_Title),new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callback.onLegalInfoAboutClicked();
            }
        }));



        menuItems.add(new LegalInfoMenuItem(getString(R.string.LegalInfo_Item_Terms_Title),new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callback.onLegalInfoTermsClicked();
            }
        }));

    }

    /**
     * Pairs a row's visible title with the action run when that row is tapped.
     */
    private class LegalInfoMenuItem
    {
        String title;

        View.OnClickListener onClickListener;

        LegalInfoMenuItem(String title, View.OnClickListener onClickListener)
        {
            this.title = title;
            this.onClickListener = onClickListener;
        }

        public String getTitle()
        {
            return title;
        }

        public View.OnClickListener getOnClickListener()
        {
            return onClickListener;
        }
    }

    private class LegalInfoAdapter extends RecyclerView.Adapter<LegalInfoAdapter.ViewHolder>
    {
        /**
         * Chosen so that it differs from the default view type 0 that super.getItemViewType
         * returns for ordinary rows.
         */
        private static final int DIVIDER = 1;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if(viewType == DIVIDER)
            {
                // Divider rows are built in code as an empty FrameLayout with a fixed height and a
                // grey background, so no layout is inflated for them.
                ViewGroup view = new FrameLayout(activity);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,getResources().getDimensionPixelSize(R.dimen.legal_info_menu_section_divider_height)));
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_5));
                // The ViewHolder constructor's findViewById finds nothing in this empty view, so
                // title and listItemArrow stay null for dividers.
                return new ViewHolder(view);
            }


            View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_legal_info_menu, parent, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            LegalInfoMenuItem legalInfoMenuItem = menuItems.get(position);

            // Returns early for divider rows because their holder has null title and arrow views.
            if(DIVIDIER_TITLE.equals(legalInfoMenuItem.getTitle()))
            {
                return;
            }

            holder.title.setText(legalInfoMenuItem.getTitle());

            // The arrow drawable is looked up from the current brand on every bind, so a rebind
            // picks up a brand change.
            holder.listItemArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));

            // The listener is reassigned on every bind because recycled holders move between
            // positions.
            holder.itemView.setOnClickListener(legalInfoMenuItem.getOnClickListener());
        }

        @Override
        public int getItemCount()
        {
            return menuItems.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // The view type comes from the title. For example, a title of "DIVIDER" gives type 1
            // and "About" gives type 0.
            String ItemTitle = menuItems.get(position).getTitle();
            if(DIVIDIER_TITLE.equals(ItemTitle))
            {
                return DIVIDER;
            }

            return super.getItemViewType(position);
        }

        class ViewHolder extends RecyclerView.ViewHolder
        {
            public CustomFontTextView title;
            public ImageView listItemArrow;

            public ViewHolder(View itemView)
            {
                super(itemView);
               title = itemView.findViewById(R.id.list_item_legal_info_title);
               listItemArrow = itemView.findViewById(R.id.list_item_legal_info_arrow);
            }
        }
    }


    public @interface LegalInfoType
    {
        int ABOUT = 0;
        int TERMS = 1;
        int PRIVACY = 2;
    }

    /**
     * Implemented by the hosting LegalInfoActivity, with one method for each entry added in
     * onCreate.
     */
    public interface Callback
    {
        void onLegalInfoAboutClicked();

        void onLegalInfoTermsClicked();
    }
}
