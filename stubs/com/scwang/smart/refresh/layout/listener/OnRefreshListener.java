/*
 * Stand-in for SmartRefreshLayout's OnRefreshListener (com.scwang.smart.refresh.layout; see
 * RefreshLayout): told when a pull has started a refresh.
 */
package com.scwang.smart.refresh.layout.listener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
