/*
 * A button that shows a plugin's label and can draw a gradient background that changes when the
 * button is selected. The constructor reads the scenesBarButton attributes, picks a
 * BackgroundStyle by ordinal and builds a two-state background for Stadium, while None keeps the
 * inherited background. bindPlugin sets the button text from the plugin found for the id given to
 * setPluginId. setSelected restyles the label view when one was found.
 */
package se.evrivik.lib.mfr.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import app.plugin.PluginInfo;
import se.evrivik.lib.common.widget.RoundedGradientDrawable;
import se.evrivik.lib.menu.AttrIds;
import se.evrivik.lib.menu.ColorIds;
import se.evrivik.lib.menu.DimenIds;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.ViewIds;

public class WidgetScenesBarButton
        extends AppCompatButton
{
    private TextView labelView;
    private String pluginId;

    public WidgetScenesBarButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public WidgetScenesBarButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        TypedArray a      = getContext().obtainStyledAttributes(attrs, AttrIds.scenesBarButton, defStyleAttr, 0);
        // The attribute is read as an ordinal, and the default 0 means None. A value beyond the
        // enum's entries throws.
        BackgroundStyle on     = BackgroundStyle.values()[a.getInt(AttrIds.scenesBarButtonBackgroundStyle, 0)];
        Drawable        drawable        = createBackground(on, a);
        // Recycled only after createBackground, which reads from the same TypedArray.
        a.recycle();

        // A null background (style None) leaves the inherited background in place.
        if (drawable != null) setBackground(drawable);
    }

    private Drawable createBackground(BackgroundStyle backgroundStyle, TypedArray a)
    {
        Drawable background = null;
        switch (backgroundStyle)
        {
            case Stadium:
                // The shape is chosen by the attribute's ordinal, starting from the first entry.
                RoundedGradientDrawable.ShapeOrientation gradientOrientation = RoundedGradientDrawable.ShapeOrientation.values()[a.getInt(AttrIds.scenesBarButtonShape, 0)];
                int gradientAngle = a.getInteger(AttrIds.scenesBarButtonAngle, 0);
                RoundedGradientDrawable defaultBg = new RoundedGradientDrawable();
                defaultBg.setShape(gradientOrientation);
                // An unset start or end colour falls back to a fixed default colour.
                defaultBg.setStartColor(a.getColor(AttrIds.scenesBarButtonStartColor, 0xDEAD00));
                defaultBg.setEndColor(a.getColor(AttrIds.scenesBarButtonEndColor, 0xDEAD00));
                defaultBg.setAngle(gradientAngle);

                RoundedGradientDrawable selectedBg = new RoundedGradientDrawable();
                selectedBg.setShape(gradientOrientation);
                selectedBg.setAngle(gradientAngle);
                // The selected colours default to the unselected ones, so leaving them out gives
                // no visible change on selection.
                selectedBg.setStartColor(a.getColor(AttrIds.scenesBarButtonSelectedStartColor, defaultBg.getStartColor()));
                selectedBg.setEndColor(a.getColor(AttrIds.scenesBarButtonSelectedEndColor, defaultBg.getEndColor()));

                StateListDrawable drawable = new StateListDrawable();
                // A StateListDrawable uses the first state set that matches. The empty set matches
                // every state, so it has to be added last or the selected state would never show.
                drawable.addState(new int[]{android.R.attr.state_selected}, selectedBg);
                drawable.addState(new int[]{}, defaultBg);
                background = drawable;
                break;
        }

        return background;
    }

    private void updateTextStyle()
    {
        Resources  r = getResources();


        if (labelView != null)
        {
            // Both weights are applied on top of the current typeface.
            labelView.setTypeface(labelView.getTypeface(), isSelected() ? Typeface.BOLD : Typeface.NORMAL);

            int textColor = r.getColor(ColorIds.scenesBarText);
            int textColor2 = r.getColor(ColorIds.scenesBarTextSelected);
            labelView.setTextColor(isSelected() ? textColor2 : textColor);

            int textSize = r.getDimensionPixelSize(DimenIds.scenesBarTextSize);
            int textSize2 = r.getDimensionPixelSize(DimenIds.scenesBarTextSizeSelected);
            // The sizes are already in pixels, so COMPLEX_UNIT_PX stops them from being scaled
            // again.
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, isSelected() ? textSize2 : textSize);
        }
    }

    void bindPlugin()
    {
        PluginInfo info = MfrApplication.getInstance().getResourceByName(pluginId);
        if (info != null)
        {
            // The label is set on the button itself, and nothing changes when no plugin is found.
            setText(info.getIconLabel());
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // A button has no children, so this finds a view only when the button itself carries that
        // id. Otherwise labelView stays null and updateTextStyle does nothing.
        labelView = (TextView) findViewById(ViewIds.label);
    }

    @Override
    public void setSelected(boolean selected)
    {
        // The superclass call comes first so that updateTextStyle sees the new selection state.
        super.setSelected(selected);
        updateTextStyle();
    }

    public void setPluginId(String pluginId)
    {
        this.pluginId = pluginId;
    }


    public enum BackgroundStyle
    {
        None, Stadium
    }
}
