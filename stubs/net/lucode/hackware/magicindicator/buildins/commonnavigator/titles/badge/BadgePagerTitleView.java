/*
 * Stand-in for MagicIndicator's BadgePagerTitleView (no registry serves the library): wraps a tab
 * and lays a badge view over it at the place its rules give; with auto cancel the badge goes when
 * the tab is selected.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class BadgePagerTitleView extends FrameLayout implements IPagerTitleView {
    private IPagerTitleView mInnerPagerTitleView;
    private View mBadgeView;
    private BadgeRule mXBadgeRule;
    private BadgeRule mYBadgeRule;
    private boolean mAutoCancelBadge = true;

    public BadgePagerTitleView(Context context) {
        super(context);
    }

    public void setInnerPagerTitleView(IPagerTitleView innerPagerTitleView) {
        if (mInnerPagerTitleView != null) {
            removeView((View) mInnerPagerTitleView);
        }
        mInnerPagerTitleView = innerPagerTitleView;
        addView((View) innerPagerTitleView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBadgeView(View badgeView) {
        if (mBadgeView != null) {
            removeView(mBadgeView);
        }
        mBadgeView = badgeView;
        if (badgeView != null) {
            addView(badgeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setXBadgeRule(BadgeRule xBadgeRule) {
        mXBadgeRule = xBadgeRule;
        requestLayout();
    }

    public void setYBadgeRule(BadgeRule yBadgeRule) {
        mYBadgeRule = yBadgeRule;
        requestLayout();
    }

    public void setAutoCancelBadge(boolean autoCancelBadge) {
        mAutoCancelBadge = autoCancelBadge;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mBadgeView == null || mInnerPagerTitleView == null) {
            return;
        }
        View inner = (View) mInnerPagerTitleView;
        int x = mBadgeView.getLeft();
        int y = mBadgeView.getTop();
        // Only CENTER_X is honoured for x and only CONTENT_TOP for y; any other rule leaves the
        // badge where FrameLayout put it, unlike MagicIndicator's BadgePagerTitleView, which
        // places the badge from each of its anchors.
        if (mXBadgeRule != null && mXBadgeRule.getAnchor() == BadgeAnchor.CENTER_X) {
            x = inner.getLeft() + inner.getWidth() / 2 + mXBadgeRule.getOffset();
        }
        if (mYBadgeRule != null && mYBadgeRule.getAnchor() == BadgeAnchor.CONTENT_TOP) {
            y = contentTop(inner) + mYBadgeRule.getOffset();
        }
        mBadgeView.layout(x, y, x + mBadgeView.getMeasuredWidth(), y + mBadgeView.getMeasuredHeight());
    }

    /** Top of the tab's content: its first child's top for a layout, its top padding otherwise. */
    private static int contentTop(View inner) {
        if (inner instanceof ViewGroup && ((ViewGroup) inner).getChildCount() > 0) {
            return inner.getTop() + ((ViewGroup) inner).getChildAt(0).getTop();
        }
        return inner.getTop() + inner.getPaddingTop();
    }

    @Override
    public void onSelected(int index, int totalCount) {
        mInnerPagerTitleView.onSelected(index, totalCount);
        if (mAutoCancelBadge) {
            setBadgeView(null);
        }
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        mInnerPagerTitleView.onDeselected(index, totalCount);
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        mInnerPagerTitleView.onLeave(index, totalCount, leavePercent, leftToRight);
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        mInnerPagerTitleView.onEnter(index, totalCount, enterPercent, leftToRight);
    }
}
