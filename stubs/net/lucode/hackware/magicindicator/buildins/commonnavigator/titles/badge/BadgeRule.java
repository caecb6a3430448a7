/*
 * Stand-in for MagicIndicator's BadgeRule (no registry serves the library): a badge's place, an
 * offset in pixels from an anchor of its tab.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge;

public class BadgeRule {
    private final BadgeAnchor mAnchor;
    private final int mOffset;

    public BadgeRule(BadgeAnchor anchor, int offset) {
        this.mAnchor = anchor;
        this.mOffset = offset;
    }

    public BadgeAnchor getAnchor() {
        return mAnchor;
    }

    public int getOffset() {
        return mOffset;
    }
}
