package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class AttrIds {
    public static final int[] WidgetTabBarButton = R.styleable.WidgetTabBarButton;
    public static final int WidgetTabBarButton_buttonStyle = R.styleable.WidgetTabBarButton_tabButtonStyle;
    public static final int WidgetTabBarButton_endColor = R.styleable.WidgetTabBarButton_endColor;
    public static final int WidgetTabBarButton_gradientAngle = R.styleable.WidgetTabBarButton_gradientAngle;
    public static final int WidgetTabBarButton_selectedEndColor = R.styleable.WidgetTabBarButton_selectedEndColor;
    public static final int WidgetTabBarButton_selectedStartColor = R.styleable.WidgetTabBarButton_selectedStartColor;
    public static final int WidgetTabBarButton_shape = R.styleable.WidgetTabBarButton_shapeOrientation;
    public static final int WidgetTabBarButton_startColor = R.styleable.WidgetTabBarButton_startColor;
    public static final int[] CarouselNavigatorButton = R.styleable.CarouselNavigatorButton;
    public static final int CarouselNavigatorButton_buttonShape = R.styleable.CarouselNavigatorButton_buttonShape;
    public static final int CarouselNavigatorButton_gradientAngle = R.styleable.CarouselNavigatorButton_gradientAngle;
    public static final int CarouselNavigatorButton_startColor = R.styleable.CarouselNavigatorButton_startColor;
    public static final int CarouselNavigatorButton_selectedStartColor = R.styleable.CarouselNavigatorButton_selectedStartColor;
    public static final int CarouselNavigatorButton_endColor = R.styleable.CarouselNavigatorButton_endColor;
    public static final int CarouselNavigatorButton_selectedEndColor = R.styleable.CarouselNavigatorButton_selectedEndColor;
    public static final int CarouselNavigatorButton_shapeOrientation = R.styleable.CarouselNavigatorButton_shapeOrientation;
    public static final int[] scenesBarButton = R.styleable.scenesBarButton;
    public static final int scenesBarButtonAngle = R.styleable.scenesBarButton_gradientAngle;
    public static final int scenesBarButtonBackgroundStyle = R.styleable.scenesBarButton_backgroundStyle;
    public static final int scenesBarButtonEndColor = R.styleable.scenesBarButton_endColor;
    public static final int scenesBarButtonSelectedEndColor = R.styleable.scenesBarButton_selectedEndColor;
    public static final int scenesBarButtonSelectedStartColor = R.styleable.scenesBarButton_selectedStartColor;
    public static final int scenesBarButtonShape = R.styleable.scenesBarButton_shapeOrientation;
    public static final int scenesBarButtonStartColor = R.styleable.scenesBarButton_startColor;
}
