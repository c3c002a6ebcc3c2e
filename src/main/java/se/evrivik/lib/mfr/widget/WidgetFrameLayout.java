/*
 * A RelativeLayout that wraps one plugin widget, sizes itself inside a LinearLayout from its
 * WidgetConfig, and marks with edge views the directions in which it can expand. onFinishInflate
 * gathers the four edge views and the widget view, which is either a tagged child or the layout
 * itself. applyLayout stores the config, axis and fill flag, and getLayoutParams and onMeasure
 * read them to work out size, weight and margins unless a dynamic-resize override is set.
 * setExpandableDirectionsMask shows or hides the edge views and limits which directions
 * getDirectionBounds reports. Touch events go to a gesture detector and a swipe handler once
 * setVisibilityOperationHandler has installed them.
 */
package se.evrivik.lib.mfr.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import android.view.GestureDetector;
import app.support.Edges;
import se.evrivik.lib.menu.DimenIds2;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;

/**
 * Container element for plugin widget.
 */
public class WidgetFrameLayout
        extends RelativeLayout
{
    /**
     * Filled in onFinishInflate. setExpandableDirectionsMask dereferences this field, so it can
     * only be called after inflation.
     */
    private Edges<View>     directionViews;
    /**
     * Uses the same bits as getDirectionView. At its default of 0, getDirectionBounds returns null
     * for every id.
     */
    private int             expandableDirections;
    private WidgetGestureHandler   touchHandler;
    private GestureDetector gestureDetector;
    private View widgetView;
    private boolean fillSpace;
    private WidgetPlugin.LayoutConfig.Axis axis;
    private View                      headerView;
    private ViewGroup.LayoutParams    layoutParamsOverride;
    /**
     * Stays null until applyLayout runs, and while it is null both getLayoutParams and onMeasure
     * use the superclass behaviour.
     */
    private WidgetConfig widgetLayout;

    public WidgetFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private View getDirectionView(int directionMask)
    {
        // Direction bits: 1 top, 2 bottom, 4 left, 8 right.
        switch (directionMask)
        {
            // Only single bits match, so a combined mask such as 3 (top and bottom) returns null.
            case 1:
                return directionViews.top;
            case 2:
                return directionViews.bottom;
            case 4:
                return directionViews.left;
            case 8:
                return directionViews.right;
        }
        return null;
    }

    private View getWidgetHeaderView()
    {
        // The header is cached only once it is found, so a null result triggers a new search on
        // the next call.
        if (headerView == null)
        {
            headerView = widgetView.findViewById(ViewIds.widgetHeader);
        }
        return headerView;
    }

    void applyLayout(WidgetConfig config, WidgetPlugin.LayoutConfig.Axis axis, boolean fillSpace)
    {
        this.widgetLayout = config;
        this.axis = axis;
        this.fillSpace = fillSpace;

        // When the config asks for no background, any existing background is left as it is. The
        // stored values take effect only when params or measurement are next read, because this
        // method doesn't request a layout itself.
        if (config.isBackground()) // If should draw solid background behind widget.
        {
            if (fillSpace)
            {
                if (axis == WidgetPlugin.LayoutConfig.Axis.Horizontal)
                {
                    setBackgroundResource(DimenIds2.widgetBackgroundHorizontal);
                }
                else
                {
                    setBackgroundResource(DimenIds2.widgetBackgroundVertical);
                }
            }
            else
            {
                setBackgroundResource(DimenIds2.widgetBackground);
            }
        }
    }

    Rect getDirectionBounds(int directionId)
    {
        // Every bit of directionId has to be set in the expandable mask.
        if ((expandableDirections & directionId) != directionId)
        {
            return null;
        }

        View dView = getDirectionView(directionId);
        if (dView == null)
        {
            return null;
        }

        View headerSpacer = getWidgetHeaderView();
        int  padding      = 0;
        // For the top edge, the rectangle is stretched downward by the header's height. For
        // example, a 300×40 top view at (0,0) with a 56-pixel header gives Rect(0,0,300,96).
        if (directionId == 1 && headerSpacer != null)
        {
            padding = headerSpacer.getHeight();
        }

        // The coordinates are the edge view's own position relative to its parent.
        return new Rect(dView.getLeft(), dView.getTop(), dView.getLeft() + dView.getWidth(),
                        dView.getTop() + dView.getHeight() + padding);
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams()
    {
        // A dynamic-resize override takes precedence over every value the config would produce.
        if (layoutParamsOverride != null)
        {
            return (layoutParamsOverride);
        }

        ViewGroup.LayoutParams baseParams = super.getLayoutParams();

        if (widgetLayout == null)
        {
            return (baseParams);
        }

        // Horizontal gives width = configured pixels when weighted (otherwise WRAP_CONTENT) and
        // height MATCH_PARENT. Vertical gives width MATCH_PARENT and height = configured pixels
        // when weighted (otherwise WRAP_CONTENT). For example, horizontal with weight 1 and a
        // 120-pixel size gives a width of 120, height MATCH_PARENT and weight 1.
        float weight              = widgetLayout.getWeight();
        int   dimensionWidthOther = LinearLayout.LayoutParams.WRAP_CONTENT;
        int   dimensionHeightOther = LinearLayout.LayoutParams.MATCH_PARENT;
        if (axis == WidgetPlugin.LayoutConfig.Axis.Horizontal)
        {
            if (weight != 0)
            {
                dimensionWidthOther = widgetLayout.getSizePx(getResources());
            }
        }
        else
        {
            dimensionWidthOther = LinearLayout.LayoutParams.MATCH_PARENT;
            if (weight != 0)
            {
                dimensionHeightOther = widgetLayout.getSizePx(getResources());
            }
            else
            {
                dimensionHeightOther = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
        }

        LinearLayout.LayoutParams l;
        if (baseParams instanceof LinearLayout.LayoutParams)
        {
            // Existing LinearLayout params are changed in place and returned, so each call
            // rewrites the same object.
            l = (LinearLayout.LayoutParams) baseParams;
        }
        else
        {
            // Other param types are converted, carrying over only their width and height, which
            // are overwritten below anyway.
            l = new LinearLayout.LayoutParams(baseParams);
        }

        l.width = dimensionWidthOther;
        l.height = dimensionHeightOther;
        l.weight = weight;
        // When filling space the margins are dropped. Otherwise the margin goes on the two sides
        // across the axis: top and bottom in a row, left and right in a column.
        if (fillSpace)
        {
            l.setMargins(0, 0, 0, 0);
        }
        else
        {
            int margin = widgetLayout.getMarginPx(getResources());
            if (axis == WidgetPlugin.LayoutConfig.Axis.Horizontal)
            {
                l.setMargins(0, margin, 0, margin);
            }
            else
            {
                l.setMargins(margin, 0, margin, 0);
            }
        }
        return l;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        directionViews = new Edges<>();
        directionViews.top = findViewById(ViewIds.expandTop);
        directionViews.left = findViewById(ViewIds.expandLeft);
        directionViews.bottom = findViewById(ViewIds.expandBottom);
        directionViews.right = findViewById(ViewIds.expandRight);

        this.widgetView = findViewWithTag(getResources().getString(StringIds.widgetViewTag));

        if (this.widgetView == null)
        {
            this.widgetView = this;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The length is forced only when a config with a non-zero size is set and no override
        // exists.
        if (layoutParamsOverride == null &&
            widgetLayout != null &&
            widgetLayout.getSize() != 0)
        {
            // Force the configured length along the layout axis.
            int width              = MeasureSpec.getSize(widthMeasureSpec);
            int height             = MeasureSpec.getSize(heightMeasureSpec);
            int desiredLength;
            int newWidthMeasureSpec;
            int newHeightMeasureSpec;

            desiredLength = widgetLayout.getSizePx(getResources());
            if (axis == WidgetPlugin.LayoutConfig.Axis.Horizontal)
            {
                if (widgetLayout.getWeight() != 0)
                {
                    // With a weight, the widget takes the larger of the offered width and the
                    // configured one. For example, 400 offered and 120 configured gives 400, while
                    // without a weight the width is exactly 120.
                    desiredLength = Math.max(width, desiredLength);
                }
                newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredLength, MeasureSpec.EXACTLY);
                newHeightMeasureSpec = heightMeasureSpec;
            }
            else
            {
                if (widgetLayout.getWeight() != 0)
                {
                    // This is the same rule as the horizontal case, applied to the height.
                    desiredLength = Math.max(height, desiredLength);
                }
                newWidthMeasureSpec = widthMeasureSpec;
                newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredLength, MeasureSpec.EXACTLY);
            }


            super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);

            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The gesture detector sees each event first, and an event it consumes stops here.
        if (gestureDetector != null && gestureDetector.onTouchEvent(event))
        {
            return (true);
        }

        // On a finger lift, the swipe handler gets a chance to finish a swipe before the default
        // handling runs.
        if (touchHandler != null && event.getActionMasked() == MotionEvent.ACTION_UP)
        {
            if (touchHandler.endSwipe(event))
            {
                return (true);
            }
        }

        return (super.onTouchEvent(event));
    }

    void setExpandableDirectionsMask(int expandableDirectionsMask)
    {
        // The mask is stored even when an edge view is missing, and getDirectionBounds then
        // returns null for that direction because the view is null.
        this.expandableDirections = expandableDirectionsMask;

        if (directionViews.top != null)
        {
            // The bits are 1 for top, 4 for left, 2 for bottom and 8 for right. A cleared bit sets
            // the view to GONE, so it takes up no space.
            boolean visible = (expandableDirectionsMask & 1) != 0;
            directionViews.top.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (directionViews.left != null)
        {
            boolean visible = (expandableDirectionsMask & 4) != 0;
            directionViews.left.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (directionViews.bottom != null)
        {
            boolean visible = (expandableDirectionsMask & 2) != 0;
            directionViews.bottom.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (directionViews.right != null)
        {
            boolean visible = (expandableDirectionsMask & 8) != 0;
            directionViews.right.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    void setVisibilityOperationHandler(WidgetLayoutFragment.VisibilityHandler handler)
    {
        // The gesture handler and detector are created on the first call only, and later calls
        // just replace the swipe listener.
        if (touchHandler == null)
        {
            touchHandler = new WidgetGestureHandler(getContext(), this);
            gestureDetector = new GestureDetector(getContext(), touchHandler);
            // Long press is turned off so that a held finger produces no long-press callback.
            gestureDetector.setIsLongpressEnabled(false);
        }

        touchHandler.setSwipeListener(handler);
    }

    View getWidgetView()
    {
        return widgetView;
    }

    /**
     * Passing null brings back the config-driven params and measuring.
     */
    public void setLayoutParamsForDynamicResize(ViewGroup.LayoutParams params)
    {
        layoutParamsOverride = params;
    }
}
