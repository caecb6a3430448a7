/*
 * Stand-in for MPAndroidChart's Description (com.github.mikephil.charting; no registry serves the library):
 * a text written in the chart's bottom right corner.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    /**
     * Empty by default, unlike MPAndroidChart's "Description Label".
     */
    private String mText = "";

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
