/*
 * ListView that runs its ViewGroupInset helper after each child layout and, when its layout height
 * is WRAP_CONTENT, measures itself against a very large AT_MOST height instead of the parent's.
 */
package se.evrivik.lib.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MfrListView extends ListView
    {

        private final ViewGroupInset layoutHelper = new ViewGroupInset(this);

        public MfrListView(Context context, AttributeSet attrs)
            {
            super(context, attrs);
            }

        @Override protected void layoutChildren()
            {
            super.layoutChildren();
            layoutHelper.computeInset();
            }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
            // with a wrapping height the list is measured tall enough for all its rows
            int measureSpec = isWrapHeight() ? MeasureSpec.makeMeasureSpec((1 << 29) - 1, MeasureSpec.AT_MOST) : heightMeasureSpec;
            // (1 << 29) - 1 = 536870911 fits in the MeasureSpec size bits; any other height
            // setting passes the parent's spec through unchanged.
            super.onMeasure(widthMeasureSpec, measureSpec);
            }

        private boolean isWrapHeight()
            {
            return getLayoutParams().height == LayoutParams.WRAP_CONTENT;
            }

    }
