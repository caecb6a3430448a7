/*
 * Stand-in for SwipeBackLayout's SwipeBackActivityBase (me.imid.swipebacklayout.lib.app; no
 * registry serves the library): what an activity with swipe-back offers.
 */
package me.imid.swipebacklayout.lib.app;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public interface SwipeBackActivityBase {
    SwipeBackLayout getSwipeBackLayout();

    void setSwipeBackEnable(boolean enable);

    void scrollToFinishActivity();
}
