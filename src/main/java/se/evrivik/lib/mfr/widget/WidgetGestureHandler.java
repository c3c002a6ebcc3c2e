package se.evrivik.lib.mfr.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Detects taps, double taps and drags on the edge regions of a {@link WidgetFrameLayout}
 * and asks the visibility handler to resize accordingly.
 */
public class WidgetGestureHandler extends GestureDetector.SimpleOnGestureListener {
    /**
     * Handles one frame; gesture state is per drag and reset in endSwipe, so one handler should
     * serve only that frame.
     */
    private final WidgetFrameLayout frameLayout;
    private final int edgeThreshold;
    /**
     * Last resize command that succeeded per edge region, keyed by region flag (1, 2, 4 or 8), so
     * a tap repeats the direction that last worked there.
     */
    private final SparseArray<WidgetLayoutFragment.ResizeCommand> lastSelections = new SparseArray<>();
    private WidgetLayoutFragment.VisibilityHandler swipeListener;
    private int activeRegion;
    private boolean scrolling;
    private int scrollOffset;
    private long lastScrollTime;
    private float scrollVelocity;

    WidgetGestureHandler(Context context, WidgetFrameLayout layoutView) {
        frameLayout = layoutView;
        // minimum fling velocity in pixels per second
        edgeThreshold = (int) (400 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the first edge region flag whose bounds contain the first pointer, checked in order
     * 1, 2, 4, 8, or 0 when none does.
     */
    private int regionAt(MotionEvent event) {
        Point p = toPoint(event);
        int[] regions = new int[]{1, 2, 4, 8};
        for (int curr : regions) {
            Rect region = frameLayout.getDirectionBounds(curr);
            if (region != null && region.contains(p.x, p.y)) {
                return curr;
            }
        }
        return 0;
    }

    private WidgetLayoutFragment.ResizeCommand swipeDirection(boolean increase) {
        // Regions 1 and 4 map to the "before" commands and 2 and 8 to the "after" ones.
        boolean before = activeRegion == 1 || activeRegion == 4;
        if (before) {
            return increase ? WidgetLayoutFragment.ResizeCommand.IncreaseBefore : WidgetLayoutFragment.ResizeCommand.DecreaseBefore;
        } else {
            return increase ? WidgetLayoutFragment.ResizeCommand.IncreaseAfter : WidgetLayoutFragment.ResizeCommand.DecreaseAfter;
        }
    }

    /**
     * Finishes a drag; returns false without touching state if no drag on an edge is in progress.
     * Offset, time and velocity are cleared so the next drag starts its smoothing fresh.
     */
    public boolean endSwipe(MotionEvent event) {
        if (activeRegion == 0 || swipeListener == null || !scrolling) {
            return false;
        }
        scrolling = false;
        boolean after = activeRegion == 2 || activeRegion == 8;
        // With a density of 2, the threshold is 800 px/s.
        if (Math.abs(scrollVelocity) >= edgeThreshold) {
            // fast release: step repeatedly in the direction of the fling
            swipeListener.stepRepeatedly(swipeDirection((scrollVelocity > 0) == after));
        } else {
            // settle at the dragged distance
            swipeListener.resize(scrollOffset, after, true);
        }
        scrollOffset = 0;
        lastScrollTime = 0;
        scrollVelocity = 0;
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (activeRegion != 0 && swipeListener != null) {
            WidgetLayoutFragment.ResizeCommand command = swipeDirection(true);
            WidgetLayoutFragment.ResizeCommand reverse = swipeDirection(false);
            // if it can't grow any further, shrink instead
            if (!swipeListener.stepRepeatedly(command)) {
                swipeListener.stepRepeatedly(reverse);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Region is picked once per gesture here; later callbacks reuse it even if the finger
        // leaves the region.
        activeRegion = regionAt(e);
        return (activeRegion != 0 && swipeListener != null);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (activeRegion == 0 || swipeListener == null) {
            return false;
        }
        scrolling = true;
        // Regions 1 and 2 track the vertical coordinate and 4 and 8 the horizontal one; raw screen
        // positions keep the distance stable while the frame resizes under the finger.
        boolean horizontal = activeRegion == 1 || activeRegion == 2;
        float startPos = horizontal ? e1.getRawY() : e1.getRawX();
        float endPos = horizontal ? e2.getRawY() : e2.getRawX();
        // Distance is measured from the gesture start, not from the previous event, so it is the
        // total drag so far.
        int distance = (int) (endPos - startPos);
        boolean after = activeRegion == 2 || activeRegion == 8;
        if (!after) {
            // reverse the direction
            distance = -distance;
        }
        // Elapsed time since the gesture start; equal to the previous value means no time passed,
        // and that event is skipped to avoid dividing by zero.
        long currTime = e2.getEventTime() - e1.getEventTime();
        if (currTime != lastScrollTime) {
            // record the current speed of the pan in pixels per second.
            float currSpeed = ((float) (distance - scrollOffset)) / (float) (currTime - lastScrollTime);
            float px_ps = currSpeed * 1000;
            if (!after) {
                // reverse the direction.
                px_ps = -px_ps;
            }

            // smooth out the velocity between frames using exponential smoothing, using the formula newV = α * currV + (1-α) * prevV
            // α is a value between 0 and 1 where an α close to 0 will cause less changes to happen as it means the multiplied
            // prevV factor is closer to 1.
            // α grows with the time since the previous scroll event, so a longer gap gives the current velocity more weight;
            // the first sample is taken as is.
            float α = lastScrollTime != 0 ?
                    Math.min(1, (currTime - lastScrollTime) / 100f) // at most 1
                    : 1;
            scrollVelocity = (α * px_ps) + ((1 - α) * scrollVelocity);
        }
        scrollOffset = distance;
        lastScrollTime = currTime;
        // Live resize while dragging; endSwipe sends the final one with the last flag true.
        swipeListener.resize(distance, after, false);
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (activeRegion == 0 || swipeListener == null) {
            return false;
        }
        WidgetLayoutFragment.ResizeCommand command = swipeDirection(true);
        WidgetLayoutFragment.ResizeCommand reverse = swipeDirection(false);
        // repeat the last direction used at this edge, or the opposite one if that isn't possible
        WidgetLayoutFragment.ResizeCommand selected = lastSelections.get(activeRegion, command);
        // If the remembered command is already the shrink one, the fallback is the grow one, and
        // the reverse otherwise.
        WidgetLayoutFragment.ResizeCommand alternative = selected != reverse ? reverse : command;
        // Only a step that succeeds is remembered; if neither works the tap is still consumed.
        if (swipeListener.step(selected)) {
            lastSelections.put(activeRegion, selected);
        } else if (swipeListener.step(alternative)) {
            lastSelections.put(activeRegion, alternative);
        }
        return true;
    }

    private Point toPoint(MotionEvent event) {
        return new Point(Math.round(event.getX(0)), Math.round(event.getY(0)));
    }

    void setSwipeListener(WidgetLayoutFragment.VisibilityHandler listener) {
        swipeListener = listener;
    }
}
