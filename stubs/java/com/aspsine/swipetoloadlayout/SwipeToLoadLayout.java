// Stand-in for SwipeToLoadLayout (com.aspsine.swipetoloadlayout), which the registry does not serve: pull-to-refresh and pull-up-to-load-more around a list.
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Inflated from XML. The scrolling child has the id swipe_target; a child before it is the
 * refresh header, a child after it (or a SwipeLoadMoreFooterLayout) the load-more footer, both
 * optional and hidden until used. Pulling down at the top of the list starts a refresh, pulling
 * up at its end loads more (while load-more is enabled); setRefreshing(true) and
 * setLoadingMore(true) start them from code and call the listener, setRefreshing(false) and
 * setLoadingMore(false) end them.
 */
public class SwipeToLoadLayout extends ViewGroup {
    private static final float DRAG_RATE = 0.5f;
    private static final int DEFAULT_TRIGGER_DP = 64;

    private View target;
    private View header;
    private View footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;
    /** How far the header (down) or footer (up) is pulled out. */
    private int headerOffset;
    private int footerOffset;

    private final int touchSlop;
    private float lastDownY;
    private boolean dragging;
    private boolean draggingDown;

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    /**
     * The header jumps straight to its full height or back to zero, and it is never told of any
     * stage; the library scrolls it with an animation and passes each stage to a header that is a
     * SwipeTrigger.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing == this.refreshing) {
            return;
        }
        this.refreshing = refreshing;
        headerOffset = refreshing && header != null ? header.getMeasuredHeight() : 0;
        requestLayout();
        if (refreshing && refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * The footer jumps straight into or out of view, and on finishing it gets onComplete and
     * onReset back to back; the library scrolls it with an animation between those stages.
     */
    public void setLoadingMore(boolean loadingMore) {
        if (loadingMore == this.loadingMore || (loadingMore && !loadMoreEnabled)) {
            return;
        }
        this.loadingMore = loadingMore;
        footerOffset = loadingMore && footer != null ? footer.getMeasuredHeight() : 0;
        requestLayout();
        if (loadingMore) {
            if (footer instanceof SwipeLoadMoreTrigger) {
                ((SwipeLoadMoreTrigger) footer).onLoadMore();
            }
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
        } else if (footer instanceof SwipeTrigger) {
            ((SwipeTrigger) footer).onComplete();
            ((SwipeTrigger) footer).onReset();
        }
    }

    /**
     * Header and footer are chosen here by their position around swipe_target, keeping the first
     * child found of each kind; the library instead looks them up by the ids swipe_refresh_header
     * and swipe_load_more_footer.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int targetId = getResources().getIdentifier("swipe_target", "id", getContext().getPackageName());
        int targetIndex = -1;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == targetId) {
                target = getChildAt(i);
                targetIndex = i;
                break;
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == target) {
                continue;
            }
            if (child instanceof SwipeLoadMoreFooterLayout || (targetIndex >= 0 && i > targetIndex)) {
                if (footer == null) {
                    footer = child;
                }
            } else if (header == null) {
                header = child;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == target) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else {
                measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (target != null) {
            int top = headerOffset - footerOffset;
            target.layout(0, top, width, top + height);
        }
        if (header != null) {
            header.layout(0, headerOffset - header.getMeasuredHeight(), width, headerOffset);
        }
        if (footer != null) {
            footer.layout(0, height - footerOffset, width, height - footerOffset + footer.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || target == null || refreshing || loadingMore) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastDownY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || target == null || refreshing || loadingMore) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfPulled(ev.getY());
                } else {
                    int distance = Math.round((ev.getY() - lastDownY) * DRAG_RATE);
                    if (draggingDown) {
                        headerOffset = Math.max(0, distance);
                    } else {
                        footerOffset = Math.max(0, -distance);
                        // The two flags are always false here, while the library passes its real
                        // completion and automatic state.
                        if (footer instanceof SwipeTrigger) {
                            ((SwipeTrigger) footer).onMove(footerOffset, false, false);
                        }
                    }
                    requestLayout();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                }
                return true;
            default:
                return true;
        }
    }

    /** Starts a pull once the finger has moved past the touch slop where the list cannot scroll further. */
    private void startDragIfPulled(float y) {
        float dy = y - lastDownY;
        if (dy > touchSlop && refreshListener != null && !target.canScrollVertically(-1)) {
            draggingDown = true;
        } else if (dy < -touchSlop && loadMoreEnabled && loadMoreListener != null && !target.canScrollVertically(1)) {
            draggingDown = false;
            if (footer instanceof SwipeTrigger) {
                ((SwipeTrigger) footer).onPrepare();
            }
        } else {
            return;
        }
        dragging = true;
        lastDownY = y;
    }

    /**
     * Offsets snap back to zero at once on release; the library scrolls the header or footer back
     * with an animation.
     */
    private void release() {
        if (draggingDown) {
            boolean start = headerOffset >= triggerDistance(header);
            headerOffset = 0;
            if (start) {
                setRefreshing(true);
            } else {
                requestLayout();
            }
        } else {
            if (footer instanceof SwipeTrigger) {
                ((SwipeTrigger) footer).onRelease();
            }
            boolean start = footerOffset >= triggerDistance(footer);
            footerOffset = 0;
            if (start) {
                setLoadingMore(true);
            } else {
                requestLayout();
                if (footer instanceof SwipeTrigger) {
                    ((SwipeTrigger) footer).onReset();
                }
            }
        }
    }

    private int triggerDistance(View view) {
        if (view != null && view.getMeasuredHeight() > 0) {
            return view.getMeasuredHeight();
        }
        return Math.round(DEFAULT_TRIGGER_DP * getResources().getDisplayMetrics().density);
    }
}
