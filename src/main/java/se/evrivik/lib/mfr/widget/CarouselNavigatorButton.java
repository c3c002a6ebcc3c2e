package se.evrivik.lib.mfr.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import se.evrivik.lib.common.widget.RoundedGradientDrawable;
import se.evrivik.lib.menu.AttrIds;

public class CarouselNavigatorButton extends View
{
    public enum ButtonShape { None, Stadium }

    public CarouselNavigatorButton( @NonNull final Context context, @Nullable final AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    /**
     * Returns null for None. The constructor then keeps whatever background the view already has.
     */
    private Drawable createDrawable( final ButtonShape shape, @NonNull final TypedArray styleAttrs )
    {
        Drawable drawable;
        switch( shape )
        {
        case Stadium:
            // The stored integer is used directly as an ordinal of ShapeOrientation. The default
            // of 0 selects its first constant.
            final RoundedGradientDrawable.ShapeOrientation orientationId =
                    RoundedGradientDrawable.ShapeOrientation.values()[ styleAttrs.getInt( AttrIds.CarouselNavigatorButton_shapeOrientation, 0 ) ];
            // defaultColor is the fallback for the normal start and end colours when the style
            // sets neither.
            final int defaultColor = 0xDEAD00, angle = styleAttrs.getInteger( AttrIds.CarouselNavigatorButton_gradientAngle, 0 );
            final int defaultStartColor = styleAttrs.getColor( AttrIds.CarouselNavigatorButton_startColor, defaultColor );
            final int defaultEndColor = styleAttrs.getColor( AttrIds.CarouselNavigatorButton_endColor, defaultColor );
            final RoundedGradientDrawable normalDrawable = new RoundedGradientDrawable();
            normalDrawable.setShape( orientationId );
            normalDrawable.setStartColor( defaultStartColor );
            normalDrawable.setEndColor( defaultEndColor );
            normalDrawable.setAngle( angle );
            final RoundedGradientDrawable selectedDrawable = new RoundedGradientDrawable();
            selectedDrawable.setShape( orientationId );
            selectedDrawable.setAngle( angle );
            // Selected colours fall back to the normal drawable's colours. If a style sets no
            // selected colours, selection causes no visible change.
            selectedDrawable.setStartColor( styleAttrs.getColor( AttrIds.CarouselNavigatorButton_selectedStartColor, normalDrawable.getStartColor() ) );
            selectedDrawable.setEndColor( styleAttrs.getColor( AttrIds.CarouselNavigatorButton_selectedEndColor, normalDrawable.getEndColor() ) );
            final StateListDrawable stateDrawable = new StateListDrawable();
            // State order matters: StateListDrawable uses the first matching entry. The empty
            // state set matches everything, so it must come after the selected entry.
            stateDrawable.addState( new int[]{ android.R.attr.state_selected }, selectedDrawable );
            stateDrawable.addState( new int[]{}, normalDrawable );
            drawable = stateDrawable;
            break;
        default:
            drawable = null;
        }
        return drawable;
    }

    public CarouselNavigatorButton( @NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );

        // styledAttrs is read inside createDrawable and must not be recycled until that call
        // returns.
        final TypedArray styledAttrs = getContext().obtainStyledAttributes( attrs, AttrIds.CarouselNavigatorButton, defStyleAttr, 0 );
        // The attribute value is an ordinal of ButtonShape, so 0, also the default, means None.
        final Drawable drawable = createDrawable( ButtonShape.values()[ styledAttrs.getInt( AttrIds.CarouselNavigatorButton_buttonShape, 0 ) ], styledAttrs );

        styledAttrs.recycle();

        if( drawable != null )
            setBackground( drawable );
    }
}
