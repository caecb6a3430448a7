/*
 * Stand-in for MagicIndicator's IPagerIndicator (no registry serves the library): the mark under
 * the tabs of a CommonNavigator, given where the tabs are and how the pager moves.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

import java.util.List;

/**
 * Gets tab views, not the library's PositionData list.
 */
public interface IPagerIndicator {
    /** The tab views, laid out side by side from the indicator's left edge. */
    void onPositionDataProvide(List<View> titleViews);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
}
