/*
 * Frame layout that clips each child to a rounded rectangle with a separate radius per corner.
 * Radii come from XML or setCornerRadii. When an adjustment ancestor is given by id or setter,
 * each radius is first shrunk by how far this view sits inside that ancestor, so corners farther
 * from the ancestor's edges are drawn less rounded. The clip path is rebuilt in drawChild on every
 * child draw.
 */
package se.evrivik.lib.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.support.ResourceIds;

public class MaskLayout extends FrameLayout {

	private final Path clipPath = new Path();
	private final Rect clipBounds = new Rect();
	private final RectF cornerBounds = new RectF();
	/**
	 * Eight values in Path.addRoundRect order: x and y radius for top-left, top-right,
	 * bottom-right and bottom-left, with each pair kept equal.
	 */
	private final float[]   cornerRadii    = new float[8];
	private       ViewGroup adjustmentAncestor;
	private final int       adjustmentAncestorId;
	private final float[]   clippedRadii;

	public MaskLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		clippedRadii = new float[8];

		TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIds.MaskLayout, 0, 0);

		// -1 means XML named no ancestor id.
		adjustmentAncestorId = a.getResourceId(ResourceIds.MaskLayout_adjustmentAncestor, -1);

		float defaultCornerRadius = a.getDimension(ResourceIds.MaskLayout_cornerRadius, 0);
		cornerRadii[0] = cornerRadii[1] = a.getDimension(ResourceIds.MaskLayout_topLeftRadius, defaultCornerRadius);
		cornerRadii[2] = cornerRadii[3] = a.getDimension(ResourceIds.MaskLayout_topRightRadius, defaultCornerRadius);
		cornerRadii[4] = cornerRadii[5] = a.getDimension(ResourceIds.MaskLayout_bottomRightRadius, defaultCornerRadius);
		cornerRadii[6] = cornerRadii[7] = a.getDimension(ResourceIds.MaskLayout_bottomLeftRadius, defaultCornerRadius);
		a.recycle();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		clipPath.reset();
		canvas.getClipBounds(clipBounds);
		// The rounded rectangle follows the canvas's current clip bounds, not the view's own size.
		cornerBounds.set(clipBounds);
		if (adjustmentAncestor != null || (adjustmentAncestorId != -1)) {
			updateClippedRadii();
			clipPath.addRoundRect(cornerBounds, clippedRadii, Path.Direction.CW);
		} else {
			clipPath.addRoundRect(cornerBounds, cornerRadii, Path.Direction.CW);
		}
		canvas.clipPath(clipPath);
		return super.drawChild(canvas, child, drawingTime);
	}

	private void updateClippedRadii() {
		if (adjustmentAncestor == null) {
			// A found ancestor is cached in the field. While none is found, the search runs again
			// on the next draw.
			if ((adjustmentAncestor = findAdjustmentAncestor()) == null) {
				// Without an ancestor each corner keeps its own radius.
				for (int i = 0; i < 4; i++) {
					clippedRadii[i * 2] = clippedRadii[i * 2 + 1] = cornerRadii[i * 2];
				}
				return;
			}
		}

		Rect ancestorRect = new Rect();
		adjustmentAncestor.getDrawingRect(ancestorRect);
		Rect drawingRect = new Rect();
		this.getDrawingRect(drawingRect);
		adjustmentAncestor.offsetDescendantRectToMyCoords(this, drawingRect);

		// topLeft holds the left inset, topRight the right inset, bottomLeft the top inset and
		// bottomRight the bottom inset. Each is measured from the ancestor's edge in the
		// ancestor's coordinates and increased by this view's padding on that side.
		int topLeft = drawingRect.left + getPaddingLeft(),
				topRight = ancestorRect.width() - drawingRect.right + getPaddingRight(),
				bottomLeft = drawingRect.top + getPaddingTop(),
				bottomRight = ancestorRect.height() - drawingRect.bottom + getPaddingBottom();

		// Each corner loses the larger of its two adjoining insets, with 0 as the floor. For
		// example, radius 20 with left inset 8 and top inset 5 gives 20 - 8 = 12 for the top-left
		// corner.
		clippedRadii[0] = clippedRadii[1] =
				Math.max(0, cornerRadii[0] - Math.max(topLeft, bottomLeft));
		clippedRadii[2] = clippedRadii[3] =
				Math.max(0, cornerRadii[2] - Math.max(topRight, bottomLeft));
		clippedRadii[4] = clippedRadii[5] =
				Math.max(0, cornerRadii[4] - Math.max(topRight, bottomRight));
		clippedRadii[6] = clippedRadii[7] =
				Math.max(0, cornerRadii[6] - Math.max(topLeft, bottomRight));
	}

	private ViewGroup findAdjustmentAncestor() {
		ViewParent parent = getParent();
		// Climbs parents until one has the matching id. It returns null once a parent is not a
		// ViewGroup.
		while (parent instanceof ViewGroup) {
			if (((ViewGroup) parent).getId() == adjustmentAncestorId) {
				return (ViewGroup) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public void setAdjustmentAncestor(ViewGroup ancestor) {
		adjustmentAncestor = ancestor;
		invalidate();
	}

	public void setCornerRadii(float[] radii) {
		// Takes four radii in top-left, top-right, bottom-right, bottom-left order and copies each
		// into both halves of its x/y pair.
		if (radii == null || radii.length != 4) throw new IllegalArgumentException("Must be 4 values");
		for (int i = 0; i < radii.length; i++) {
			cornerRadii[i * 2] = radii[i];
			cornerRadii[i * 2 + 1] = radii[i];
		}

		invalidate();
	}

	public ViewGroup getAdjustmentAncestor() {
		return adjustmentAncestor;
	}

	/**
	 * Returns a new four-value array in the same corner order that setCornerRadii takes.
	 */
	public float[] getCornerRadii() {
		return new float[]{
				cornerRadii[0],
				cornerRadii[2],
				cornerRadii[4],
				cornerRadii[6]
		};
	}
}
