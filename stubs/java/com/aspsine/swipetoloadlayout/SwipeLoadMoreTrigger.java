// Stand-in for SwipeToLoadLayout (com.aspsine.swipetoloadlayout), which the registry does not serve: a footer told that loading more starts.
package com.aspsine.swipetoloadlayout;

public interface SwipeLoadMoreTrigger {
    void onLoadMore();
}
