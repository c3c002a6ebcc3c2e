/*
 * Button whose XML attributes can replace its background with a stadium-shaped gradient that
 * changes color when pressed or disabled. The constructor reads the styled attributes and passes
 * them to buildBackground while they are still open, then recycles them. A null result keeps the
 * background the theme gave.
 */
package se.evrivik.lib.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.support.ResourceIds;

public class CustomBgButton extends AppCompatButton {

	public enum BackgroundStyle {
		None,
		Stadium
	}

	public CustomBgButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIds.CustomBgButton, defStyle, 0);

		// The value is an index into BackgroundStyle: 0 gives None and 1 gives Stadium. Any other
		// value makes values()[style] throw ArrayIndexOutOfBoundsException.
		int style = a.getInt(ResourceIds.CustomBgButton_backgroundStyle, 0);

		Drawable background = buildBackground(BackgroundStyle.values()[style], a);

		// Recycled only after buildBackground, which still reads colors, shape and angle from it.
		a.recycle();

		if (background != null) {
			setBackground(background);
		}
	}

	public CustomBgButton(Context context, AttributeSet attrs) {
		// The platform button style is the default style attribute, so the usual theme button look
		// applies unless the XML says otherwise.
		this(context, attrs, android.R.attr.buttonStyle);
	}

	private Drawable buildBackground(BackgroundStyle style, TypedArray a) {

		Drawable backgroundDrawable = null;

		switch (style) {
			case Stadium:
				// Shape and angle are read once and shared by all three state drawables, so only
				// the colors differ between states.
				RoundedGradientDrawable.ShapeOrientation shape = RoundedGradientDrawable.ShapeOrientation.values()[a.getInt(ResourceIds.CustomBgButton_shapeOrientation, 0)];
				int angle = a.getInteger(ResourceIds.CustomBgButton_gradientAngle, 0);

				// 0xDEAD00 marks an unset color
				RoundedGradientDrawable enabledDrawable = new RoundedGradientDrawable();
				enabledDrawable.setShape(shape);
				enabledDrawable.setStartColor(a.getColor(ResourceIds.CustomBgButton_startColor, 0xDEAD00));
				enabledDrawable.setEndColor(a.getColor(ResourceIds.CustomBgButton_endColor, 0xDEAD00));
				enabledDrawable.setAngle(angle);

				RoundedGradientDrawable disabledDrawable = new RoundedGradientDrawable();
				disabledDrawable.setShape(shape);
				// Disabled and pressed colors fall back to the enabled ones. An XML that sets only
				// startColor and endColor gets the same gradient in every state.
				disabledDrawable.setStartColor(a.getColor(ResourceIds.CustomBgButton_disabledStartColor, enabledDrawable.getStartColor()));
				disabledDrawable.setEndColor(a.getColor(ResourceIds.CustomBgButton_disabledEndColor, enabledDrawable.getEndColor()));
				disabledDrawable.setAngle(angle);

				RoundedGradientDrawable pressedDrawable = new RoundedGradientDrawable();
				pressedDrawable.setShape(shape);
				pressedDrawable.setStartColor(a.getColor(ResourceIds.CustomBgButton_pressedStartColor, enabledDrawable.getStartColor()));
				pressedDrawable.setEndColor(a.getColor(ResourceIds.CustomBgButton_pressedEndColor, enabledDrawable.getEndColor()));
				pressedDrawable.setAngle(angle);

				StateListDrawable stateListDrawable = new StateListDrawable();
				// StateListDrawable uses the first entry whose states all match.
				// Pressed-and-enabled must come before plain enabled, or the pressed colors would
				// never show. The empty set goes last and catches the remaining case, disabled.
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
