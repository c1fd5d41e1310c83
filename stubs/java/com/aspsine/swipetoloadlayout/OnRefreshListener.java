// Stand-in for SwipeToLoadLayout (com.aspsine.swipetoloadlayout), which the registry does not serve: called when a refresh starts.
package com.aspsine.swipetoloadlayout;

public interface OnRefreshListener {
    void onRefresh();
}
