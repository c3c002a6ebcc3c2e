/*
 * Draws one tab: an icon and a label inside a horizontal layout, with an optional gradient
 * background built from styled attributes. Selecting it shows the label, switches to the selected
 * icon and makes the button wrap its content, while unselected buttons hide the label and share
 * the leftover width through weight 1. The icon comes from the plugin named by pluginId:
 * loadPluginImage attaches a BitmapTarget to the plugin's primary item, and each delivered bitmap
 * reaches setImage, which builds one drawable per state. For a selected button onMeasure works out
 * an exact width from padding, margins, icon and label.
 */
package se.evrivik.lib.mfr.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.log.Logger;

import app.plugin.PluginInfo;
import app.plugin.PluginItem;

import se.evrivik.lib.common.widget.RoundedGradientDrawable;

import se.evrivik.lib.menu.AttrIds;
import se.evrivik.lib.menu.ColorIds;
import se.evrivik.lib.menu.DrawableIds;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.ViewIds;

public class WidgetTabBarButton extends LinearLayout {
    /**
     * Both icon drawables are built from the same bitmap by setImage; null until an image arrives.
     */
    private Drawable selectedDrawable;
    private Drawable unselectedDrawable;
    /**
     * Found in onFinishInflate; until then the icon and label updates are skipped.
     */
    private ImageView iconView;
    private String pluginId;
    private TextView labelView;

    /**
     * Chosen by the ordinal of the buttonStyle attribute, so the constant order must match it.
     */
    public enum ButtonStyle {
        None,
        Stadium
    }

    public WidgetTabBarButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Returns null for None, so the constructor keeps whatever background the view already has.
     */
    private Drawable createBackground(ButtonStyle style, TypedArray ta) {
        Drawable bkgnd = null;
        final int angle;

        switch (style) {
            case Stadium:
                RoundedGradientDrawable bkgDefault;
                RoundedGradientDrawable bkgPressed;
                final StateListDrawable state;
                // The shape attribute is an ordinal into ShapeOrientation.
                final RoundedGradientDrawable.ShapeOrientation shape =
                    RoundedGradientDrawable.ShapeOrientation.values()[ta.getInt(AttrIds.WidgetTabBarButton_shape, 0)];

                angle = ta.getInteger(AttrIds.WidgetTabBarButton_gradientAngle, 0);
                bkgDefault = new RoundedGradientDrawable();
                bkgDefault.setShape(shape);
                bkgDefault.setStartColor(ta.getColor(AttrIds.WidgetTabBarButton_startColor, 0xdead00));
                bkgDefault.setEndColor(ta.getColor(AttrIds.WidgetTabBarButton_endColor, 0xdead00));
                bkgDefault.setAngle(angle);

                bkgPressed = new RoundedGradientDrawable();
                bkgPressed.setShape(shape);
                bkgPressed.setAngle(angle);
                // Selected colors fall back to the default colors, so a style that sets only the
                // default pair looks the same in both states.
                bkgPressed.setStartColor(ta.getColor(AttrIds.WidgetTabBarButton_selectedStartColor,
                                              bkgDefault.getStartColor()));
                bkgPressed.setEndColor(ta.getColor(AttrIds.WidgetTabBarButton_selectedEndColor,
                                            bkgDefault.getEndColor()));

                state = new StateListDrawable();
                // A StateListDrawable uses the first matching entry and the empty state set
                // matches any state, so the selected entry must come first.
                state.addState(new int[] { android.R.attr.state_selected }, bkgPressed);
                state.addState(new int[] {}, bkgDefault);
                bkgnd = state;

                break;
            default:
                break;
        }

        return bkgnd;
    }

    private void updateIcon() {
        if (iconView != null) {
            // Picks by isSelected, so setSelected must call this after super.setSelected.
            final Drawable drawable = isSelected() ? selectedDrawable : unselectedDrawable;

            iconView.setImageDrawable(drawable);
        }
    }

    private void updateLayoutWeight() {
        final ViewGroup.LayoutParams lp = getLayoutParams();

        if (lp instanceof LinearLayout.LayoutParams) {
            final LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;

            // Selected: size to content. Unselected: zero width and weight 1, so unselected
            // buttons split the width left by the selected one equally.
            if (isSelected()) {
                llp.width = LayoutParams.WRAP_CONTENT;
                llp.weight = 0;
            } else {
                llp.width = 0;
                llp.weight = 1;
            }
            // Setting the params again requests a new layout with the changed values.
            setLayoutParams(llp);
        }
    }

    /**
     * Does nothing when no plugin is found for pluginId; the label is set only when one is.
     */
    void loadPluginImage() {
        final PluginInfo info =
            MfrApplication.getInstance().getResourceByName(pluginId);

        if (info != null) {
            final PluginItem item = info.getPrimaryValues();

            if (item != null) {
                final WidgetTabBarButton.ImageListener listener =
                    new ImageListener(this);
                // The empty and error drawables go to the binder's emptyId and errorId; a resource
                // of 0 reaching setResource clears the icon.
                final PluginItem.ImageBinder binder =
                    new BitmapTarget(0, DrawableIds.tab_icon_empty, DrawableIds.tab_icon_error, listener);

                item.getFilters().add(binder);
                binder.bind(item, this);
            }
            if (labelView != null) {
                labelView.setText(info.getIconLabel());
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        iconView = findViewById(ViewIds.tab_item_icon);
        labelView = findViewById(ViewIds.tab_item_label);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only a selected button gets a computed width; unselected ones keep the spec from their
        // weighted layout.
        if (isSelected()) {
            // Compute the remaining available width for the button icon and label:
            final int outerWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int iconWidth;
            int iconMargin;
            int labelMargin;
            int protoWidth;
            int remainWidth = outerWidth;
            int childWidthSpec;
            int childHeightSpec;
            ViewGroup.LayoutParams layout;

            // With EXACTLY or UNSPECIFIED the spec size is not used as a bound; the parent's
            // measured width minus its padding is used instead.
            if (widthMode != MeasureSpec.AT_MOST) {
                // No upper bound given: use the parent's inner width
                final ViewGroup p = (ViewGroup) getParent();

                remainWidth = p.getMeasuredWidth() - (p.getPaddingLeft() + p.getPaddingRight());
            }

            // First reduce the horizontal space with the container padding:
            protoWidth = getPaddingLeft() + getPaddingRight();

            // Then reduce the horizontal space with the icon margins and concrete width:
            iconMargin = 0;
            if (iconView == null || iconView.getVisibility() == View.GONE) {
                iconWidth = 0;
            } else {
                layout = iconView.getLayoutParams();
                final int iconWidthMode;
                int w = layout.width;

                // The icon needs a fixed layout width; WRAP_CONTENT or MATCH_PARENT is logged and
                // measured as width 0 with mode 0, which is UNSPECIFIED.
                if (w > 0) {
                    iconWidthMode = MeasureSpec.EXACTLY;
                } else {
                    Logger.warn("Unhandled layout width of " + getClass().getName() + ": "
                        + (w == ViewGroup.LayoutParams.WRAP_CONTENT ? "WRAP_CONTENT" : "MATCH_PARENT")
                        + " - expected concrete value.");
                    iconWidthMode = 0;
                    w = 0;
                }

                if (layout instanceof MarginLayoutParams) {
                    final MarginLayoutParams mlp = (MarginLayoutParams) layout;

                    iconMargin = mlp.leftMargin + mlp.rightMargin;
                }
                childWidthSpec = MeasureSpec.makeMeasureSpec(w, iconWidthMode);
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                iconView.measure(childWidthSpec, childHeightSpec);
                iconWidth = iconView.getMeasuredWidth();
            }
            // protoWidth is now the fixed cost of one button: padding, icon margins and icon
            // width.
            protoWidth += iconMargin + iconWidth;

            // Compute the share of the button width available for each tab container:
            final ViewGroup parent = (ViewGroup) getParent();
            // Every sibling is taken to need the same fixed cost, and the label gets what is left;
            // e.g. outer width 1000, padding 8+8, icon 48 with margins 4+4 gives protoWidth 72,
            // and with four buttons 1000 - 288 = 712.
            final int measureWidth = remainWidth - protoWidth * parent.getChildCount();

            labelMargin = 0;
            if (labelView != null && labelView.getVisibility() != View.GONE) {
                layout = labelView.getLayoutParams();
                if (layout instanceof MarginLayoutParams) {
                    final MarginLayoutParams mlp = (MarginLayoutParams) layout;

                    labelMargin = mlp.leftMargin + mlp.rightMargin;
                    remainWidth = measureWidth - labelMargin;
                } else {
                    remainWidth = measureWidth;
                }
                // Clamped at 0 so a crowded bar gives the label no room rather than a negative
                // size; in the example, label margins 6+6 allow at most 700.
                childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, remainWidth), MeasureSpec.AT_MOST);
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                labelView.measure(childWidthSpec, childHeightSpec);
            }

            // The final width is the sum of the measured parts; with a label of 200 that is 16 + 8
            // + 12 + 48 + 200 = 284, passed on as EXACTLY.
            remainWidth = getPaddingLeft() + getPaddingRight() +
                iconMargin + labelMargin +
                iconView.getMeasuredWidth() +
                labelView.getMeasuredWidth();
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(remainWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    void setImage(Bitmap bitmap) {
        // A null bitmap clears both icons.
        if (bitmap == null) {
            selectedDrawable = null;
            unselectedDrawable = null;
        } else {
            final Resources resources = getResources();
            final int alpha;
            int tint;

            selectedDrawable = new BitmapDrawable(resources, bitmap);
            tint = resources.getColor(ColorIds.tab_icon_selected_tint);
            alpha = Color.alpha(tint);
            // A fully transparent tint color means no tint; otherwise SRC_IN paints the icon's
            // opaque shape in the tint color.
            if (alpha > 0) {
                selectedDrawable.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            }
            // A separate drawable so each state keeps its own color filter.
            unselectedDrawable = new BitmapDrawable(resources, bitmap);
            tint = resources.getColor(ColorIds.tab_icon_unselected_tint);
            if (Color.alpha(tint) > 0) {
                unselectedDrawable.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            }
        }
        updateIcon();
    }

    @Override
    public void setSelected(boolean selected) {
        // The superclass call comes first because updateIcon and updateLayoutWeight read
        // isSelected.
        super.setSelected(selected);
        updateIcon();
        if (labelView != null) {
            // The label shows only on the selected tab; GONE also lets onMeasure skip it.
            labelView.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
        updateLayoutWeight();
    }

    public WidgetTabBarButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The array is read by createBackground, so it is recycled only after that call.
        final TypedArray ta = getContext()
                                  .obtainStyledAttributes(attrs, AttrIds.WidgetTabBarButton,
                                                          defStyleAttr, 0);
        final ButtonStyle style =
            ButtonStyle.values()[ta.getInt(AttrIds.WidgetTabBarButton_buttonStyle, 0)];
        final Drawable bkgnd = createBackground(style, ta);

        ta.recycle();
        if (bkgnd != null) {
            setBackground(bkgnd);
        }
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    /**
     * Receives images delivered to the bind listener and passes the bitmap to setImage.
     */
    private static class ImageListener implements PluginItem.BindListener {
        @SuppressWarnings("WeakerAccess")
        private final WidgetTabBarButton button;

        private ImageListener(WidgetTabBarButton button) {
            this.button = button;
        }

        @Override
        public void onBound(PluginItem item, PluginItem.ImageData imageData) {
            button.setImage(imageData.getBitmap());
        }
    }

    /**
     * Adapts the plugin image binder to this view; both callbacks act only on WidgetTabBarButton
     * instances.
     */
    private static class BitmapTarget extends PluginItem.ImageBinder {

        @Override
        public void setBitmap(Bitmap bitmap, View instance) {
            if (instance instanceof WidgetTabBarButton) {
                ((WidgetTabBarButton) instance).setImage(bitmap);
            }
        }

        @Override
        public void setResource(int resource, View instance) {
            if (instance instanceof WidgetTabBarButton) {
                // Resource 0 clears the icon; any other value is decoded from the view's resources
                // and set.
                if (resource == 0) {
                    setBitmap(null, instance);
                } else {
                    final Bitmap bm = BitmapFactory.decodeResource(instance.getResources(),
                                                             resource);
                    ((WidgetTabBarButton) instance).setImage(bm);
                }
            }
        }

        public BitmapTarget(int noneId, int emptyId, int errorId,
                     PluginItem.BindListener listener) {
            super(noneId, emptyId, errorId, listener);
        }
    }
}
