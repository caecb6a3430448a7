/*
 * Stand-in for SmartRefreshLayout's RefreshLayout (com.scwang.smart.refresh.layout; the builds that
 * Maven Central serves are made on the old support library, which an AndroidX app cannot load):
 * the layout as its refresh listener sees it.
 */
package com.scwang.smart.refresh.layout.api;

public interface RefreshLayout {
    /** Ends the running refresh after {@code delayed} ms; the flags tell how it went. */
    RefreshLayout finishRefresh(int delayed, boolean success, Boolean noMoreData);
}
