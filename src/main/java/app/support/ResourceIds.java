package app.support;

import se.torvatec.app.extern.R;

public final class ResourceIds {
    public static final int[] CustomBgButton = R.styleable.CustomBgButton;
    public static final int CustomBgButton_backgroundStyle = R.styleable.CustomBgButton_backgroundStyle;
    public static final int CustomBgButton_disabledEndColor = R.styleable.CustomBgButton_disabledEndColor;
    public static final int CustomBgButton_disabledStartColor = R.styleable.CustomBgButton_disabledStartColor;
    public static final int CustomBgButton_endColor = R.styleable.CustomBgButton_endColor;
    public static final int CustomBgButton_gradientAngle = R.styleable.CustomBgButton_gradientAngle;
    public static final int CustomBgButton_pressedEndColor = R.styleable.CustomBgButton_pressedEndColor;
    public static final int CustomBgButton_pressedStartColor = R.styleable.CustomBgButton_pressedStartColor;
    public static final int CustomBgButton_shapeOrientation = R.styleable.CustomBgButton_shapeOrientation;
    public static final int CustomBgButton_startColor = R.styleable.CustomBgButton_startColor;
    public static final int[] CustomBgImageButton = R.styleable.CustomBgImageButton;
    public static final int CustomBgImageButton_backgroundStyle = R.styleable.CustomBgImageButton_backgroundStyle;
    public static final int CustomBgImageButton_disabledEndColor = R.styleable.CustomBgImageButton_disabledEndColor;
    public static final int CustomBgImageButton_disabledStartColor = R.styleable.CustomBgImageButton_disabledStartColor;
    public static final int CustomBgImageButton_endColor = R.styleable.CustomBgImageButton_endColor;
    public static final int CustomBgImageButton_gradientAngle = R.styleable.CustomBgImageButton_gradientAngle;
    public static final int CustomBgImageButton_pressedEndColor = R.styleable.CustomBgImageButton_pressedEndColor;
    public static final int CustomBgImageButton_pressedStartColor = R.styleable.CustomBgImageButton_pressedStartColor;
    public static final int CustomBgImageButton_shapeOrientation = R.styleable.CustomBgImageButton_shapeOrientation;
    public static final int CustomBgImageButton_startColor = R.styleable.CustomBgImageButton_startColor;
    public static final int[] MaskLayout = R.styleable.MaskLayout;
    public static final int MaskLayout_adjustmentAncestor = R.styleable.MaskLayout_adjustmentAncestor;
    public static final int MaskLayout_bottomLeftRadius = R.styleable.MaskLayout_bottomLeftRadius;
    public static final int MaskLayout_bottomRightRadius = R.styleable.MaskLayout_bottomRightRadius;
    public static final int MaskLayout_cornerRadius = R.styleable.MaskLayout_cornerRadius;
    public static final int MaskLayout_topLeftRadius = R.styleable.MaskLayout_topLeftRadius;
    public static final int MaskLayout_topRightRadius = R.styleable.MaskLayout_topRightRadius;
}
