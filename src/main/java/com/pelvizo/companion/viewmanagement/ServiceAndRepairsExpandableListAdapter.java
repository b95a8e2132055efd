/*
 * Presents up to three service lists (repairs, factory required, dealer recommended) as an
 * expandable list. Each non-empty list becomes a group, and each of its items becomes a child row
 * with a check mark, a name and a currency price. The constructor replaces null lists with empty
 * ones, sizes one boolean array per list and seeds the arrays from the given id set. It also
 * assigns group positions so that empty lists take no slot. Most accessors turn a group position
 * into a service type through getServiceTypeForGroupPosition, then index the matching list or
 * array by child position. Tapping a check box flips its flag, reports all three arrays to the
 * callback and refreshes the list, so the group headers recount their selections.
 */
package com.pelvizo.companion.viewmanagement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.more.dealer.oss.OSSActivityServices;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ServiceAndRepairsExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private OSSVehicle currentVehicle;
    private List<OSSService.Repair> repairList;
    private List<OSSService.FactoryRequired> factoryRequiredList;
    private List<OSSService.DealerRecommended> dealerRecommendedList;
    /**
     * Each array runs parallel to its list: index i holds whether item i of that list is selected.
     * The lengths are fixed in the constructor from the list sizes, and child lookups index the
     * list and the array by the same position.
     */
    private boolean[] repairCheckMarks;
    private boolean[] factoryCheckMarks;
    private boolean[] dealerCheckMarks;
    /**
     * Receives all three live arrays once when the defaults are seeded during construction and
     * again after every toggle in updateCheckmarks.
     */
    private OSSActivityServices.CheckMarkCallback callback;

    /**
     * Visible group index of each category, or -1 when that category has no items and so has no
     * group.
     */
    int repairsGroupPos;
    int factoryGroupPos;
    int dealerGroupPos;

    public ServiceAndRepairsExpandableListAdapter(Context context,
                                                  OSSVehicle currentVehicle,
                                                  List<OSSService.Repair> repair,
                                                  List<OSSService.FactoryRequired> factoryRequired,
                                                  List<OSSService.DealerRecommended> dealerRecommended,
                                                  HashSet<String> serviceIds,
                                                  OSSActivityServices.CheckMarkCallback callback) {

        this.callback = callback;
        this.context = context;
        repairList = repair;
        factoryRequiredList = factoryRequired;
        dealerRecommendedList = dealerRecommended;
        this.currentVehicle = currentVehicle;

        // A null list is swapped for an empty list with a zero-length array, so later size() calls
        // and loops never see null. The null or non-null argument, not the replaced field, still
        // decides the group positions below.
        if (repair != null) {
            repairCheckMarks = new boolean[repair.size()];
        } else {
            repairList = new ArrayList<>();
            repairCheckMarks = new boolean[0];
        }

        if (factoryRequired != null) {
            factoryCheckMarks = new boolean[factoryRequired.size()];
        } else {
            factoryRequiredList = new ArrayList<>();
            factoryCheckMarks = new boolean[0];
        }

        if (dealerRecommended != null) {
            dealerCheckMarks = new boolean[dealerRecommended.size()];
        } else {
            dealerRecommendedList = new ArrayList<>();
            dealerCheckMarks = new boolean[0];
        }

        // Must run after all three arrays and lists are set, because it indexes them. It also
        // calls the callback, so the callback must already be usable during construction.
        setCheckMarksToDefault(serviceIds);

        // logic for making sure that the repairs, factory required and dealer recommended groups
        // do not overlap.
        repairsGroupPos = -1;
        factoryGroupPos = -1;
        dealerGroupPos = -1;

        // Positions are handed out in the fixed order repairs, factory, dealer, skipping empty
        // lists. For example, with no repairs, two factory items and three dealer items, the
        // result is repairsGroupPos -1, factoryGroupPos 0 and dealerGroupPos 1.
        if (repair != null && repair.isEmpty() == false) {
            repairsGroupPos = 0;
        }

        if (factoryRequired != null && factoryRequired.isEmpty() == false) {
            if (repairsGroupPos == 0) {
                factoryGroupPos = 1;
            } else {
                factoryGroupPos = 0;
            }
        }

        if (dealerRecommended != null && dealerRecommended.isEmpty() == false) {
            if (repairsGroupPos == 0) {
                if (factoryGroupPos == 1) {
                    dealerGroupPos = 2;
                } else {
                    dealerGroupPos = 1;
                }
            } else {
                if (factoryGroupPos == 0) {
                    dealerGroupPos = 1;
                } else {
                    dealerGroupPos = 0;
                }
            }
        }
    }

    // 0: repairs, 1: factory required, 2: dealer recommended, -1: none
    int getServiceTypeForGroupPosition(int groupPos) {
        // Absent groups hold -1 and real positions are 0 or more, so a real position can only
        // match a category that exists. With the example above, position 1 fails the repairs and
        // factory checks and returns 2 for dealer. An out-of-range position returns -1.
        if (groupPos == repairsGroupPos) {
            return 0;
        } else if (groupPos == factoryGroupPos) {
            return 1;
        } else if (groupPos == dealerGroupPos) {
            return 2;
        }

        return -1;
    }

    /**
     * Returns a copy, so editing the returned array does not change the adapter's check state.
     */
    public boolean[] getRepairCheckMarks() {
        if (repairCheckMarks != null) {
            return Arrays.copyOf(repairCheckMarks, repairCheckMarks.length);
        } else {
            return null;
        }
    }

    public boolean[] getFactoryCheckMarks() {
        if (factoryCheckMarks != null) {
            return Arrays.copyOf(factoryCheckMarks, factoryCheckMarks.length);
        } else {
            return null;
        }
    }

    public boolean[] getDealerCheckMarks() {
        if (dealerCheckMarks != null) {
            return Arrays.copyOf(dealerCheckMarks, dealerCheckMarks.length);
        } else {
            return null;
        }
    }

    /**
     * An item starts checked when its id is in serviceIds. If two items in the same or different
     * lists share an id, all of them start checked. serviceIds is read without a null check.
     */
    private void setCheckMarksToDefault(HashSet<String> serviceIds) {
        // set the repair defaults
        for (int repairIndex = 0; repairIndex < repairCheckMarks.length; repairIndex++) {
            OSSService.Repair repair = repairList.get(repairIndex);
            repairCheckMarks[repairIndex] = serviceIds.contains(repair.getId());
        }

        // set factory defaults
        for (int factoryIndex = 0; factoryIndex < factoryCheckMarks.length; factoryIndex++) {
            OSSService.FactoryRequired factoryRequired = factoryRequiredList.get(factoryIndex);
            factoryCheckMarks[factoryIndex] = serviceIds.contains(factoryRequired.getId());
        }

        // set dealer defaults
        for (int dealerIndex = 0; dealerIndex < dealerCheckMarks.length; dealerIndex++) {
            OSSService.DealerRecommended dealerRecommended = dealerRecommendedList.get(dealerIndex);
            dealerCheckMarks[dealerIndex] = serviceIds.contains(dealerRecommended.getId());
        }

        // Passes the adapter's own arrays rather than copies, so the callback sees later toggles
        // in the same arrays.
        callback.checkMarkTotals(repairCheckMarks, factoryCheckMarks, dealerCheckMarks);
    }

    /**
     * Group views.
     */

    public static class ParentViewHolder {
        public CustomFontTextView header;
        public CustomFontTextView body;
        public ImageView indicator;
        public View divider;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        ParentViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The tint and the holder are set only when a row is freshly inflated. Recycled rows
            // keep both, and setTag/getTag carries the holder between binds.
            convertView = inflater.inflate(R.layout.activity_oss_list_group, null);
            holder = new ParentViewHolder();
            holder.header = (CustomFontTextView) convertView
                    .findViewById(R.id.activity_oss_header);
            holder.body = (CustomFontTextView) convertView
                    .findViewById(R.id.activity_oss_body);
            holder.indicator = (ImageView) convertView
                    .findViewById(R.id.activity_oss_expandable_indicator);
            holder.divider = convertView.findViewById(R.id.activity_oss_group_divider);

            // Tints the expand arrow with the main color of the current brand reported by the app
            // instance.
            int color = ContextCompat.getColor(context, BrandUtil.getBrandColorMain(PelvizoApp.getInstance().getCurrentBrand()));
            holder.indicator.setColorFilter(color);

            convertView.setTag(holder);
        } else {
            holder = (ParentViewHolder) convertView.getTag();
        }

        // These defaults remain only when the position maps to no category.
        int headerText = 0;
        String bodyText = "";
        if (getServiceTypeForGroupPosition(groupPosition) == 0) {
            headerText = R.string.OSS_Services_Category_Repairs_Title;
            // The count is recomputed from the flags on each bind. For example, three true flags
            // out of five give "3 Items Selected". Toggles call notifyDataSetChanged, which
            // rebinds this header.
            bodyText = getItemsCount(repairCheckMarks) + " Items Selected";
        } else if (getServiceTypeForGroupPosition(groupPosition) == 1) {
            headerText = R.string.OSS_Services_Category_Factory_Title;
            bodyText = getItemsCount(factoryCheckMarks) + " Items Selected";
        } else if (getServiceTypeForGroupPosition(groupPosition) == 2) {
            headerText = R.string.OSS_Services_Category_Dealer_Title;
            bodyText = getItemsCount(dealerCheckMarks) + " Items Selected";
        }

        // An expanded group flips the arrow by 180 degrees and hides its divider. INVISIBLE keeps
        // the divider's space, so the row height does not change.
        if (isExpanded) {
            holder.indicator.setRotation(180f);
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
            holder.indicator.setRotation(0f);
        }

        holder.header.setText(headerText);
        holder.body.setText(bodyText);
        return convertView;
     }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Returns the item object from the matching list, or null when the group maps to no category.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (getServiceTypeForGroupPosition(groupPosition) == 0) {
            return repairList.get(childPosition);
        } else if (getServiceTypeForGroupPosition(groupPosition) == 1) {
            return factoryRequiredList.get(childPosition);
        } else if (getServiceTypeForGroupPosition(groupPosition) == 2) {
            return dealerRecommendedList.get(childPosition);
        } else {
            return null;
        }
    }

    /**
     * Ids are plain positions (see getGroupId and getChildId), not values tied to items, so they
     * are reported as unstable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Child views.
     */
    public static class ChildViewHolder {
        public ImageView checkBox;
        public CustomFontTextView bodyText;
        public CustomFontTextView priceText;
        public View divider;
    }

    /**
     * Sets the flag for the category behind groupPos, then reports the totals. For a position that
     * maps to no category, no flag changes, but the callback still fires.
     */
    public void updateCheckmarks(int groupPos, int childPos, boolean isChecked) {
        if (getServiceTypeForGroupPosition(groupPos) == 0) {
            repairCheckMarks[childPos] = isChecked;
        } else if (getServiceTypeForGroupPosition(groupPos) == 1) {
            factoryCheckMarks[childPos] = isChecked;
        } else if (getServiceTypeForGroupPosition(groupPos) == 2) {
            dealerCheckMarks[childPos] = isChecked;
        }
        callback.checkMarkTotals(repairCheckMarks, factoryCheckMarks, dealerCheckMarks);
    }

    /**
     * Reads the flag for the category behind groupPos; returns false when the group maps to no
     * category.
     */
    private boolean isChecked(int groupPos, int childPos) {
        if (getServiceTypeForGroupPosition(groupPos) == 0) {
            return repairCheckMarks[childPos];
        } else if (getServiceTypeForGroupPosition(groupPos) == 1) {
            return factoryCheckMarks[childPos];
        } else if (getServiceTypeForGroupPosition(groupPos) == 2) {
            return dealerCheckMarks[childPos];
        }

        return false;
    }

    /**
     * Derives "last" from the list size instead of using the framework's isLastChild argument.
     * With four items, only childPos 3 returns true. An empty list never has a group, so the
     * size-1 value of -1 never meets a real child.
     */
    private boolean isLastChild(int groupPos, int childPos) {
        if (getServiceTypeForGroupPosition(groupPos) == 0) {
            return childPos == repairList.size()-1 ? true : false;
        } else if (getServiceTypeForGroupPosition(groupPos) == 1) {
            return childPos == factoryRequiredList.size()-1 ? true : false;
        } else if (getServiceTypeForGroupPosition(groupPos) == 2) {
            return childPos == dealerRecommendedList.size()-1 ? true : false;
        }
        return false;
    }

    /**
     * Returns the item's name from the matching list, or null when the group maps to no category.
     */
    private String getBodyText(int groupPos, int childPos) {
        if (getServiceTypeForGroupPosition(groupPos) == 0) {
            return repairList.get(childPos).getName();
        } else if (getServiceTypeForGroupPosition(groupPos) == 1) {
            return factoryRequiredList.get(childPos).getName();
        } else if (getServiceTypeForGroupPosition(groupPos) == 2) {
            return dealerRecommendedList.get(childPos).getName();
        }
        return null;
    }

    /**
     * Returns the item's price from the matching list, or 0 when the group maps to no category.
     */
    private float getPrice(int groupPos, int childPos) {
        if (getServiceTypeForGroupPosition(groupPos) == 0) {
            return repairList.get(childPos).getPrice();
        } else if (getServiceTypeForGroupPosition(groupPos) == 1) {
            return factoryRequiredList.get(childPos).getPrice();
        } else if (getServiceTypeForGroupPosition(groupPos) == 2) {
            return dealerRecommendedList.get(childPos).getPrice();
        }
        return 0f;
    }

    /**
     * Counts the true entries. A zero-length array gives 0.
     */
    private int getItemsCount(boolean[] array) {
        int count = 0;
        for (int i = 0; i < array.length; i ++) {
            if (array[i]) count += 1;
        }
        return count;
    }

    /**
     * Uses the currency format of the default locale. In a US locale, 49.5 becomes "$49.50".
     */
    private String formatNumber(float num) {
        return NumberFormat.getCurrencyInstance().format(num);
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        // Stored in a final local so that the anonymous click listener below can capture it;
        // childPosition is declared final for the same reason.
        final int groupPos = groupPosition;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.activity_oss_list_item_layout, null);

            holder = new ChildViewHolder();
            holder.checkBox = (ImageView) convertView
                    .findViewById(R.id.activity_oss_list_item_checkbox);
            holder.bodyText = (CustomFontTextView) convertView
                    .findViewById(R.id.activity_oss_list_item_description_tv);
            holder.priceText = (CustomFontTextView) convertView
                    .findViewById(R.id.activity_oss_list_item_price_tv);
            holder.divider = convertView.findViewById(R.id.activity_oss_child_divider);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        final ChildViewHolder viewHolder = holder;

        // A new listener replaces the old one on every bind. A recycled row's check box therefore
        // acts on this row's group and child, not on the row it showed before.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag first, then updates the image at once.
                // notifyDataSetChanged rebinds the rows, so the group header's selected count also
                // changes.
                if (isChecked(groupPos, childPosition)) {
                    updateCheckmarks(groupPos, childPosition, false);
                    viewHolder.checkBox.setImageDrawable(null);
                } else {
                    updateCheckmarks(groupPos, childPosition, true);
                    viewHolder.checkBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_check_small));
                }
                notifyDataSetChanged();
            }
        });

        // The image is always reset from the arrays, because a recycled row may still show the
        // check state of another item.
        if (isChecked(groupPos, childPosition)) {
            holder.checkBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_check_small));
        } else {
            holder.checkBox.setImageDrawable(null);
        }

        holder.bodyText.setText(getBodyText(groupPos, childPosition));
        // For a company car every row shows zero formatted as currency, such as "$0.00" in a US
        // locale. Otherwise it shows the item's own price.
        holder.priceText.setText(formatNumber(currentVehicle.isCompanyCar ? 0 : getPrice(groupPos, childPosition)));
        // Only the last child of a group shows its divider, which marks the end of the expanded
        // block.
        if (isLastChild(groupPos, childPosition)) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * The child id is its position within the group, so ids repeat across groups.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (getServiceTypeForGroupPosition(groupPosition) == 0) {
            return repairList.size();
        } else if (getServiceTypeForGroupPosition(groupPosition) == 1) {
            return factoryRequiredList.size();
        } else if (getServiceTypeForGroupPosition(groupPosition) == 2) {
            return dealerRecommendedList.size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (getServiceTypeForGroupPosition(groupPosition) == 0) {
            return repairList;
        } else if (getServiceTypeForGroupPosition(groupPosition) == 1) {
            return factoryRequiredList;
        } else if (getServiceTypeForGroupPosition(groupPosition) == 2) {
            return dealerRecommendedList;
        } else {
            return null;
        }
    }

    @Override
    public int getGroupCount() {
        int numGroups = 0;

        if (repairList != null && repairList.isEmpty() == false) {
            numGroups += 1;
        }

        if (factoryRequiredList != null && factoryRequiredList.isEmpty() == false) {
            numGroups += 1;
        }

        if (dealerRecommendedList != null && dealerRecommendedList.isEmpty() == false) {
            numGroups += 1;
        }

        return numGroups;
    }

    /**
     * The group id is its position, which shifts when a category before it is empty.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
}
