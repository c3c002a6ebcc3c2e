/*
 * GridView that, after each child layout pass of the base class, has a ViewGroupInset helper bound
 * to this grid run computeInset, so the helper sees the freshly placed children.
 */
package se.evrivik.lib.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MfrGridView extends GridView
    {

        private final ViewGroupInset layoutHelper = new ViewGroupInset(this);

        public MfrGridView(Context context, AttributeSet attrs)
            {
            super(context, attrs);
            }

        @Override protected void layoutChildren()
            {
            super.layoutChildren();
            layoutHelper.computeInset();
            }

    }
