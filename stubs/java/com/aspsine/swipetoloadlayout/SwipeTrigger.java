// Stand-in for SwipeToLoadLayout (com.aspsine.swipetoloadlayout), which the registry does not serve: the stages a header or footer is told about.
package com.aspsine.swipetoloadlayout;

public interface SwipeTrigger {
    /** A pull starts. */
    void onPrepare();

    /** The view is pulled out y pixels; isComplete once loading has finished; automatic when set from code. */
    void onMove(int y, boolean isComplete, boolean automatic);

    /** The finger lets go. */
    void onRelease();

    /** Loading finished. */
    void onComplete();

    /** The view is hidden again. */
    void onReset();
}
