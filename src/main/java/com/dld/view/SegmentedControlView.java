/*
 * Builds a horizontal row of equal-width text tabs from a list of items and keeps one index marked
 * as selected. addItems makes one TextView per item and wires its tap to setSelectedItem and then
 * to the optional listener. setSelectedItem repaints the background of every child, so only the
 * child at the stored index gets the selected border. The index lives in selectedItem, starts at 0
 * and outlasts later addItems calls, which reapply it to the new children.
 */
package com.dld.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leddmx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of items of which one is selected. A tap selects the item and tells the listener.
 */
public class SegmentedControlView extends LinearLayout {

    public interface OnSegItemClickListener {
        void onItemClick(SegmentedControlItem item, int position);
    }

    private final List<SegmentedControlItem> items = new ArrayList<SegmentedControlItem>();
    private int selectedItem;
    private OnSegItemClickListener listener;

    public SegmentedControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItems(List<SegmentedControlItem> newItems) {
        for (SegmentedControlItem item : newItems) {
            // Read before the add, so each click handler keeps its own index: on an empty view the
            // first item gets 0 and the next gets 1.
            final int position = items.size();
            items.add(item);
            TextView view = new TextView(getContext());
            view.setText(item.getName());
            view.setGravity(Gravity.CENTER);
            view.setPadding(0, 24, 0, 24);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedItem(position);
                    if (listener != null) {
                        listener.onItemClick(items.get(position), position);
                    }
                }
            });
            // A width of 0 with weight 1 splits the row evenly among all tabs.
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Reapplies the stored selection so that new tabs get the right background; before any tap
        // this is index 0.
        setSelectedItem(selectedItem);
    }

    public void setSelectedItem(int position) {
        selectedItem = position;
        // A position outside the range of children is still stored, but it leaves every tab drawn
        // as unselected.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundResource(i == position
                    ? R.drawable.wifi_bottom_border : R.drawable.wifi_bottom_border_unselected);
        }
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setOnSegItemClickListener(OnSegItemClickListener listener) {
        this.listener = listener;
    }
}
