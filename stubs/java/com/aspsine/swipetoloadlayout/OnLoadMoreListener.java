// Stand-in for SwipeToLoadLayout (com.aspsine.swipetoloadlayout), which the registry does not serve: called when loading more starts.
package com.aspsine.swipetoloadlayout;

public interface OnLoadMoreListener {
    void onLoadMore();
}
