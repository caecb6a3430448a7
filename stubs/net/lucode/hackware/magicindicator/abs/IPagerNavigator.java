/*
 * Stand-in for MagicIndicator's IPagerNavigator (no registry serves the library): what a
 * MagicIndicator hands the pager's moves to.
 */
package net.lucode.hackware.magicindicator.abs;

/**
 * Lacks the library's onDetachFromMagicIndicator and notifyDataSetChanged.
 */
public interface IPagerNavigator {
    void onAttachToMagicIndicator();

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
