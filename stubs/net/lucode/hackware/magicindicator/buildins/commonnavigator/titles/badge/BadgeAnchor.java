/*
 * Stand-in for MagicIndicator's BadgeAnchor (no registry serves the library): what a badge's place
 * is measured from: the tab's horizontal centre, or the top of the tab's content.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge;

/**
 * Two of the library's anchors.
 */
public enum BadgeAnchor {
    CENTER_X,
    CONTENT_TOP
}
