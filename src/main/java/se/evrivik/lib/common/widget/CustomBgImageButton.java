/*
 * Image button whose XML attributes can swap its background for a stadium-shaped gradient with
 * separate pressed and disabled colors. The constructor opens the styled attributes and passes
 * them to buildBackground, which builds a three-state drawable or returns null. The attributes are
 * recycled afterwards, and a null result leaves the theme's own background in place.
 */
package se.evrivik.lib.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import app.support.ResourceIds;

public class CustomBgImageButton extends AppCompatImageButton {

	public enum ImageBackgroundStyle {
		None,
		Stadium
	}

	public CustomBgImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIds.CustomBgImageButton, defStyle, 0);

		// The value indexes ImageBackgroundStyle: 0 is None and 1 is Stadium. Any larger value
		// makes values()[style] throw ArrayIndexOutOfBoundsException.
		int style = a.getInt(ResourceIds.CustomBgImageButton_backgroundStyle, 0);

		Drawable background = buildBackground(ImageBackgroundStyle.values()[style], a);

		// Must stay after buildBackground, which still reads from the attributes.
		a.recycle();

		if (background != null) {
			setBackground(background);
		}
	}

	public CustomBgImageButton(Context context, AttributeSet attrs) {
		// Defaults to the platform image button style attribute, so plain XML usage keeps the
		// standard image button look.
		this(context, attrs, android.R.attr.imageButtonStyle);
	}

	private Drawable buildBackground(ImageBackgroundStyle style, TypedArray a) {

		Drawable backgroundDrawable = null;

		switch (style) {
			case Stadium:
				// One shape and one angle serve all three state drawables.
				RoundedGradientDrawable.ShapeOrientation shape = RoundedGradientDrawable.ShapeOrientation.values()[a.getInt(ResourceIds.CustomBgImageButton_shapeOrientation, 0)];
				int angle = a.getInteger(ResourceIds.CustomBgImageButton_gradientAngle, 0);

				// 0xDEAD00 marks an unset color
				RoundedGradientDrawable enabledDrawable = new RoundedGradientDrawable();
				enabledDrawable.setShape(shape);
				enabledDrawable.setStartColor(a.getColor(ResourceIds.CustomBgImageButton_startColor, 0xDEAD00));
				enabledDrawable.setEndColor(a.getColor(ResourceIds.CustomBgImageButton_endColor, 0xDEAD00));
				enabledDrawable.setAngle(angle);

				RoundedGradientDrawable disabledDrawable = new RoundedGradientDrawable();
				disabledDrawable.setShape(shape);
				// An unset disabled or pressed color falls back to the matching enabled color, so
				// only startColor and endColor are needed for a working button.
				disabledDrawable.setStartColor(a.getColor(ResourceIds.CustomBgImageButton_disabledStartColor, enabledDrawable.getStartColor()));
				disabledDrawable.setEndColor(a.getColor(ResourceIds.CustomBgImageButton_disabledEndColor, enabledDrawable.getEndColor()));
				disabledDrawable.setAngle(angle);

				RoundedGradientDrawable pressedDrawable = new RoundedGradientDrawable();
				pressedDrawable.setShape(shape);
				pressedDrawable.setStartColor(a.getColor(ResourceIds.CustomBgImageButton_pressedStartColor, enabledDrawable.getStartColor()));
				pressedDrawable.setEndColor(a.getColor(ResourceIds.CustomBgImageButton_pressedEndColor, enabledDrawable.getEndColor()));
				pressedDrawable.setAngle(angle);

				StateListDrawable stateListDrawable = new StateListDrawable();
				// StateListDrawable takes the first entry whose states all match.
				// Pressed-and-enabled therefore comes first and plain enabled second. The empty
				// state set comes last and matches everything left, which is the disabled case.
				stateListDrawable.addState(
						new int[]{
								android.R.attr.state_enabled,
								android.R.attr.state_pressed
						},
						pressedDrawable);
				stateListDrawable.addState(
						new int[]{
								android.R.attr.state_enabled
						},
						enabledDrawable);
				stateListDrawable.addState(
						new int[]{},
						disabledDrawable);
				backgroundDrawable = stateListDrawable;
				break;
		}

		return backgroundDrawable;
	}
}
