/*
 * Stand-in for SwipeBackLayout's SwipeBackActivityHelper (me.imid.swipebacklayout.lib.app; no
 * registry serves the library): makes an activity's SwipeBackLayout in onCreate and puts it around
 * the content in onPostCreate.
 */
package me.imid.swipebacklayout.lib.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class SwipeBackActivityHelper {
    private final Activity mActivity;
    private SwipeBackLayout mSwipeBackLayout;

    public SwipeBackActivityHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Unlike the library's helper, this adds no swipe listener that makes the activity translucent
     * when an edge is touched.
     */
    public void onActivityCreate() {
        // The content takes the window background once wrapped, so the window shows through only
        // where the content has been dragged away.
        mActivity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mActivity.getWindow().getDecorView().setBackground(null);
        mSwipeBackLayout = new SwipeBackLayout(mActivity);
    }

    public void onPostCreate() {
        mSwipeBackLayout.attachToActivity(mActivity);
    }

    public View findViewById(int id) {
        return mSwipeBackLayout != null ? mSwipeBackLayout.findViewById(id) : null;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }
}
