/*
 * Holds the fixed text that one tab of a SegmentedControlView shows.
 */
package com.dld.view;

public class SegmentedControlItem {

    private final String name;

    public SegmentedControlItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
