package se.evrivik.lib.mfr.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CarouselLayout extends LinearLayout
{
    // Minimum horizontal distance, in pixels, for a swipe.
    private final float swipeThreshold = getSwipeThreshold();

    private boolean swiping;
    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;
    private SwipeListener swipeListener;

    public CarouselLayout( @NonNull final Context context, @Nullable final AttributeSet attrs )
    {
        super( context, attrs );
    }

    /**
     * Converts 50 dp to pixels for the current display. For example, at a density of 2 the
     * threshold is 100 px.
     */
    private float getSwipeThreshold()
    {
        return TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 50F, getResources().getDisplayMetrics() );
    }

    /**
     * Returns true only on the move event that fires a swipe. Down, up and cancel always return
     * false.
     */
    private boolean handleTouch( final MotionEvent event )
    {
        final int action = event.getAction();

        // Without a listener there is nothing to report.
        if( null == swipeListener )
            return false;

        switch( action )
        {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();

            // Get a VelocityTracker object.
            if( null == velocityTracker )
                velocityTracker = VelocityTracker.obtain();
            else
                // Reset the velocity tracker back to its initial state.
                velocityTracker.clear();

            velocityTracker.addMovement( event );
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // Nothing to do.
            break;

        case MotionEvent.ACTION_MOVE:
            velocityTracker.addMovement( event );
            // With units of 1000, getXVelocity reports pixels per second.
            velocityTracker.computeCurrentVelocity( 1000 );

            final float dX = event.getX() - downX, dY = event.getY() - downY;
            // A swipe needs horizontal movement more than twice the vertical, beyond the dp
            // threshold, and faster than 800 px/s. Example at density 2: dX −120, dY 30 and
            // velocity −900 pass all three tests. That leftward swipe calls onSwipeNext.
            if( Math.abs( dX ) > Math.abs( dY * 2 ) && Math.abs( dX ) > swipeThreshold &&
                Math.abs( velocityTracker.getXVelocity() ) > 800)
            {
                if( dX > 0 )
                    swipeListener.onSwipePrevious();
                else
                    swipeListener.onSwipeNext();
                return true;
            }
        }
        return false;
    }

    /**
     * Claims the gesture from down so that later moves arrive here. It stops claiming once a swipe
     * has fired, which makes that move event return false. Up and cancel still report the current
     * state and then reset it.
     */
    @Override public boolean onTouchEvent( final MotionEvent event )
    {
        if( event.getAction() == MotionEvent.ACTION_DOWN )
            swiping = true;
        if( swiping && handleTouch( event ) )
            swiping = false;
        final boolean handled = swiping;
        if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL )
            swiping = false;
        return handled;
    }

    /**
     * Letting handleTouch decide means a child keeps the touch until a swipe is recognised, at
     * which point this layout takes over.
     */
    @Override public boolean onInterceptTouchEvent( final MotionEvent event )
    {
        return handleTouch( event );
    }

    public void setOnSwipeListener( final SwipeListener swipeListener )
    {
        this.swipeListener = swipeListener;
    }
}
