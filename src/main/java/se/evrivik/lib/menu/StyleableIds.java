package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

/** Resource ids of the app (the app's R), under the names the code uses. */
public final class StyleableIds {
    public static final int[] dotsActivityIndicator = R.styleable.DotsActivityIndicator;
    public static final int dotsActivityIndicatorBackgroundColor = R.styleable.DotsActivityIndicator_backgroundColor;
    public static final int dotsActivityIndicatorDot = R.styleable.DotsActivityIndicator_dot;
    public static final int dotsActivityIndicatorDotMargin = R.styleable.DotsActivityIndicator_dotMargin;
    public static final int dotsActivityIndicatorDotSize = R.styleable.DotsActivityIndicator_dotSize;
    public static final int dotsActivityIndicatorPadding = R.styleable.DotsActivityIndicator_padding;
}
