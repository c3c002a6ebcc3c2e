package se.evrivik.lib.mfr.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import se.evrivik.lib.menu.ColorIds;
import se.evrivik.lib.menu.DimenIds;
import se.evrivik.lib.menu.LayoutIds;

import app.log.Logger;
import app.support.ViewIdGenerator;

public class CarouselNavigator extends LinearLayout
{
    public interface OnSelectionChangeListener
    {
        void onSelectionChanged( CarouselNavigator navigator );
    }

    // Holds the button-index to view-id mapping.
    private final HashMap< Integer, Integer > buttonIds = new HashMap<>();
    private OnSelectionChangeListener selectionListener;
    // The min and max button index that the carousel should show navigation buttons for.
    private int minIndex, maxIndex;
    // The current index.
    private int currentIndex;
    private Paint paint;
    private int dividerHeight;

    // Intercept the x coordinates on up or down motions for later processing.
    private int downX = -1, upX = -1;

    public CarouselNavigator( @NonNull final Context context, @Nullable final AttributeSet attrs )
    {
        super( context, attrs );
        initPaint();
    }

    public static class NavigatorSavedState extends BaseSavedState
    {
        public static final Parcelable.Creator< NavigatorSavedState > CREATOR   = new Parcelable.Creator< NavigatorSavedState >()
        {
            @Override public NavigatorSavedState createFromParcel( final Parcel in )
            {
                return new NavigatorSavedState( in );
            }

            @Override public NavigatorSavedState[] newArray( final int size )
            {
                return new NavigatorSavedState[ size ];
            }
        };

        // The currently selected index.
        private final int currentIndex;

        // The min and max navigation indices.
        private final int minIndex, maxIndex;

        // The button-index to view-id mapping.
        private final HashMap<Integer,Integer> buttonIds;

        @Override public String toString()
        {
            String sb = "Navigator.SavedState{"
                        + Integer.toHexString( System.identityHashCode( this ) ) + " minIndex=" + minIndex + " maxIndex="
                        + maxIndex + " currentIndex=" + currentIndex + " ids=" + buttonIds
                        + "}";
            return sb;
        }

        /**
         * The fields are written in the order min, max, current, then map. The Parcel constructor
         * must read them in that same order.
         */
        @Override public void writeToParcel( @NonNull final Parcel out, final int flags )
        {
            super.writeToParcel( out, flags );
            out.writeInt( minIndex );
            out.writeInt( maxIndex );
            out.writeInt( currentIndex );
            out.writeMap( buttonIds );
        }

        NavigatorSavedState( final Parcelable superState, final int minIndex, final int maxIndex,
                             final int currentIndex, HashMap<Integer,Integer> buttonIds )
        {
            super( superState );
            this.minIndex = minIndex;
            this.maxIndex = maxIndex;
            this.currentIndex = currentIndex;
            this.buttonIds = buttonIds;
        }

        private NavigatorSavedState( final Parcel in )
        {
            super( in );
            this.minIndex = in.readInt();
            this.maxIndex = in.readInt();
            this.currentIndex = in.readInt();
            this.buttonIds = new HashMap<>();
            in.readMap( buttonIds, ClassLoader.getSystemClassLoader() );
        }
    }

    /**
     * Returns 0 when the index has no mapped id. getOrCreateButtonId treats 0 as absent.
     */
    private int getButtonId( final int index )
    {
        final Integer itemId = buttonIds.get( index );
        if( itemId != null )
            return itemId;
        return 0;
    }

    private int getOrCreateButtonId( final int index )
    {
        final int itemId = getButtonId( index );
        if( itemId > 0 )
            return itemId;
        return ViewIdGenerator.generateId();
    }

    /**
     * setWillNotDraw(false) is needed because a LinearLayout otherwise skips onDraw, and the
     * divider would never appear.
     */
    private void initPaint()
    {
        dividerHeight = getResources().getDimensionPixelSize( DimenIds.carouselNavigatorDividerHeight );

        paint = new Paint( Paint.ANTI_ALIAS_FLAG );
        paint.setColor( getBgColor() );
        paint.setStyle( Paint.Style.FILL );

        setWillNotDraw( false );

        initTouchListeners();
    }

    private void initTouchListeners()
    {
        // Returning false keeps the event flowing to the click listener. The recorded x coordinate
        // is all that click handling has to work with.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch( event.getActionMasked() )
                {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    upX = (int) event.getX();
                    break;
                // Falls through to default. Cancel only clears both coordinates.
                case MotionEvent.ACTION_CANCEL:
                    downX = upX = -1;
                default:
                    break;
                }
                return false; // Returning false passes the event through to the OnClickListener.
            }
        });

        setOnClickListener( new OnClickListener()
        {
            @Override public void onClick( final View v )
            {
                // The up position is preferred over the down position, since it is where the tap
                // ended.
                int x = upX;
                if( x == -1 )
                    x = downX;
                if( x == -1 )
                {
                    Logger.warn( "onClick() without prior up or down event!?");
                    return;
                }

                final Rect hr = new Rect();
                for( int i = 0; i < getChildCount(); ++i )
                {
                    final View btn = getChildAt( i );
                    btn.getHitRect( hr );
                    // Only x is tested. Using the rect's own centerY makes the vertical position
                    // irrelevant.
                    if( hr.contains( x, hr.centerY() ) )
                    {
                        // The child position is offset by minIndex to give the index.
                        setCurrentIndex( minIndex + i );
                        break;
                    }
                }
                // Clearing both coordinates makes a later click without a new touch hit the
                // warning branch rather than reuse a stale position.
                downX = upX = -1;
            }
        });
    }

    /**
     * Keeps the child count equal to maxIndex − minIndex + 1. Missing buttons are appended at the
     * end, and surplus buttons are removed from the start. Example: 5 children and 3 buttons
     * needed removes children 0 and 1. A negative count removes every child.
     */
    private void updateButtons()
    {
        final int childCount = getChildCount(), buttonCount = getButtonCount();

        if( childCount < buttonCount )
        {
            final LayoutInflater inflater = LayoutInflater.from( getContext() );
            View btn;
            for( int i = childCount; i < buttonCount; ++i )
            {
                btn = inflater.inflate( getButtonLayout(), this, false );
                btn.setId( getOrCreateButtonId( i ) );
                btn.setSelected( false );
                addView( btn );
            }
        }
        else if( childCount > buttonCount )
            removeViews( 0, childCount - Math.max( 0, buttonCount ) );

        // Update the button-index to view-id mapping.
        buttonIds.clear();
        // Child i stands for index minIndex + i. For example, with minIndex 2 child 0 maps to
        // index 2.
        for( int i = 0; i < buttonCount; ++i )
        {
           final View btn = getChildAt( i );
           buttonIds.put( minIndex + i, btn.getId() );
        }
    }

    @Override protected void onDraw( final Canvas canvas )
    {
        if( getBackground() == null )
        {
            // Centres the divider vertically. Example: a height of 40 with a divider of 4 gives y
            // = 18, so the rect spans 18 to 22. If the view is shorter than the divider, y is 0.
            final float y = Math.max( 0, ( getHeight() - dividerHeight ) / 2.f );
            canvas.drawRect( 0, y, getWidth(), y + dividerHeight, paint );
        }
        else
            super.onDraw( canvas );
    }

    @Override protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec )
    {
        final Resources resources = getContext().getResources();
        final int btnWidth = resources.getDimensionPixelSize( DimenIds.carouselNavigatorButtonWidth );
        final int width = View.MeasureSpec.getSize( widthMeasureSpec ),
                    buttonCount = getButtonCount();

        // The width is forced to exactly one button width per index, capped at the space offered.
        // Example: 5 buttons of 48 px with 300 px available gives 240 px.
        super.onMeasure( View.MeasureSpec.makeMeasureSpec( Math.min( width, buttonCount * btnWidth ), View.MeasureSpec.EXACTLY ), heightMeasureSpec );
    }

    @Override protected void onRestoreInstanceState( final Parcelable state )
    {
        final NavigatorSavedState savedState = (NavigatorSavedState) state;

        // The saved ids are restored before the bounds are set, so updateButtons keeps them in the
        // map when it rebuilds it. The index is set last so it is clamped to the restored range.
        // If the restored index differs, the selection listener fires.
        buttonIds.clear();
        buttonIds.putAll( savedState.buttonIds );

        setMinIndex( savedState.minIndex );
        setMaxIndex( savedState.maxIndex );
        setCurrentIndex( savedState.currentIndex );

        super.onRestoreInstanceState( savedState.getSuperState() );
    }

    /**
     * Clamps to the range. Example: with min 0 and max 4, an index of 7 becomes 4 and −2 becomes
     * 0. The listener is called only when the clamped index differs from the previous one.
     */
    public void setCurrentIndex( int index )
    {
        final int previous = currentIndex;

        currentIndex = Math.min( maxIndex, Math.max( minIndex, index ) );

        updateButtons();

        // Mark the current button as selected.
        for( int i = 0; i < getChildCount(); ++i )
            getChildAt( i ).setSelected( minIndex + i == currentIndex );

        if( currentIndex != previous && selectionListener != null )
            selectionListener.onSelectionChanged( this );
    }

    /**
     * updateButtons runs only on an actual change. currentIndex is not re-clamped here.
     */
    public void setMaxIndex( final int index )
    {
        if( index != maxIndex )
        {
            maxIndex = index;
            updateButtons();
        }
    }

    public void setMinIndex( final int index )
    {
        if( index != minIndex )
        {
            minIndex = index;
            updateButtons();
        }
    }

    private int getButtonCount()
    {
        // Inclusive range: min 2 and max 5 gives 4 buttons. If max is less than min, the count is
        // zero or negative.
        return maxIndex - minIndex + 1;
    }

    /**
     * Subclasses can override this to recolour the divider. It is read once, in initPaint.
     */
    protected int getBgColor()
    {
        return getResources().getColor( ColorIds.carouselNavigatorDivider );
    }

    protected int getButtonLayout()
    {
       return LayoutIds.carousel_navigator_button;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public int getMaxIndex()
    {
        return maxIndex;
    }

    public int getMinIndex()
    {
        return minIndex;
    }

    @Override protected Parcelable onSaveInstanceState()
    {
        return new NavigatorSavedState( super.onSaveInstanceState(), minIndex, maxIndex, currentIndex, buttonIds );
    }

    public void setOnSelectionChangeListener( final OnSelectionChangeListener selectionListener )
    {
        this.selectionListener = selectionListener;
    }
}
