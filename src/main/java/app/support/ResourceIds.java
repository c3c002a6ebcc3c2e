package app.support;

import se.torvatec.app.extern.R;

public final class ResourceIds {
    public static final int[] MaskLayout = R.styleable.MaskLayout;
    public static final int MaskLayout_adjustmentAncestor = R.styleable.MaskLayout_adjustmentAncestor;
    public static final int MaskLayout_bottomLeftRadius = R.styleable.MaskLayout_bottomLeftRadius;
    public static final int MaskLayout_bottomRightRadius = R.styleable.MaskLayout_bottomRightRadius;
    public static final int MaskLayout_cornerRadius = R.styleable.MaskLayout_cornerRadius;
    public static final int MaskLayout_topLeftRadius = R.styleable.MaskLayout_topLeftRadius;
    public static final int MaskLayout_topRightRadius = R.styleable.MaskLayout_topRightRadius;
}
