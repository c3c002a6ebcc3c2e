/*
 * Drives a slide-in side menu inside a given content view: attachTo finds the menu views, builds
 * the list, creates the slide animations and loads plugins into it. The menu layer sits at an
 * AbsoluteLayout x offset of menuWidth when open and 0 when closed, and translate animations slide
 * it between those positions. menuVisible is the one open/closed flag; it sets the overlay and the
 * offset and is saved and restored through a bundle. Plugin list changes arrive through
 * onSelectionChanged once registerListener has added this controller to the resource loader's
 * listeners.
 */
package se.evrivik.lib.menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import app.analytics.StatsEvents;
import app.data.LoadCallback;
import app.plugin.PluginInfo;
import util.Selectable;

import java.util.List;

public class SideMenuController implements Selectable.SelectionListener<PluginLoader.PluginList>, Animation.AnimationListener {

    protected final Context context;
    protected final MfrApplication app;
    /**
     * Pixel width from a dimension resource; used both as the open offset and as the slide
     * distance.
     */
    private final int menuWidth;
    private Animation showAnimation, hideAnimation;
    private SideMenu sideMenu;
    private View menuLayer, contentView;
    private boolean menuVisible;

    public SideMenuController(Context context, MfrApplication app) {
        this.app = app;
        this.context = context;
        menuWidth = context.getResources().getDimensionPixelSize(DimenIds.sideMenuWidth);
    }

    /**
     * Offsets are absolute pixels relative to the layer's laid-out position. The listener is this
     * controller, so animation start and end update the visibility flag.
     */
    private Animation createSlideAnimation(float fromX, float toX) {
        Animation slide = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE,
                toX, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        slide.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        slide.setInterpolator(new AccelerateDecelerateInterpolator());
        slide.setAnimationListener(this);
        return slide;
    }

    private void createAnimations() {
        // The layout moves before the animation starts, so both slides end at offset 0 from the
        // new position. With menuWidth 300, opening moves the layer to x=300 and slides it in from
        // x=0, and closing moves it to x=0 and slides it in from x=300.
        showAnimation = createSlideAnimation(-menuWidth, 0);
        hideAnimation = createSlideAnimation(menuWidth, 0);
    }

    private void setupMenu() {
        // Requires contentView to be set. When run again, the old menu's elements are cleared
        // before a new SideMenu replaces it.
        menuLayer = contentView.findViewById(ViewIds.menuLayer);
        updateLayoutParams(isMenuVisible());
        ListView menuList = (ListView) contentView.findViewById(ViewIds.menuList);
        if (sideMenu != null)
            sideMenu.clearElements();
        sideMenu = new SideMenu(context, menuList, new SideMenu.ElementClickListener() {
            @Override
            public void onElementClick(SideMenu.MenuElement element, PluginInfo plugin) {
                StatsEvents.reportStartPlugin(plugin.getPluginId(), "menu");

                app.getSessionStore().launch(plugin, new Bundle());
                // Launching a plugin closes the menu after a short delay rather than at once.
                setMenuVisibleDelayed(false);
                StatsEvents.reportCloseMenuLaunchPlugin();
            }
        });
        contentView.findViewById(ViewIds.menuTouchArea)
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the initial touch-down is handled. A touch outside the list while
                        // the menu is open closes it and consumes the event; other touches pass
                        // through.
                        if (event.getAction() != MotionEvent.ACTION_DOWN)
                            return false;
                        final Rect hitRect = new Rect();
                        contentView.findViewById(ViewIds.menuList).getHitRect(hitRect);
                        if (isMenuVisible() && !hitRect.contains((int) event.getX(), (int) event.getY())) {
                            toggle();
                            StatsEvents.reportCloseMenuClickOutside();
                            return true;
                        }
                        return false;
                    }
                });
    }

    /**
     * Closes or opens the side menu with a animation if applicable.
     *
     * @param animated if the menu should be animated on close or open.
     */
    private void toggleMenu(boolean animated) {
        // menuVisible still holds the old state here, so an open menu gets the hide animation. The
        // flag changes in onAnimationStart when opening and onAnimationEnd when closing, which
        // keeps the overlay shown until the close slide ends; without animation it changes at
        // once.
        boolean toVisible = !isMenuVisible();
        updateLayoutParams(toVisible);
        if (animated) {
            Animation animation = menuVisible ? hideAnimation : showAnimation;
            if (menuLayer != null)
                menuLayer.startAnimation(animation);
        } else {
            setMenuVisible(toVisible);
        }
    }

    private void updateLayoutParams(boolean visible) {
        if (menuLayer != null) {
            // Full-size layout params with x set to menuWidth when visible and 0 otherwise; does
            // nothing before setupMenu has found the layer.
            AbsoluteLayout.LayoutParams params =
                    new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            visible ? menuWidth : 0, 0);
            menuLayer.setLayoutParams(params);
        }
    }

    /**
     * A replacable strategy for populating the side menu with items.
     *
     * @param sideMenu the menu.
     * @param list     of available plugins.
     */
    protected void populateMenu(SideMenu sideMenu, List<PluginInfo> list) {
        // Adds the header first, then only plugins marked as listed in the menu. A null list
        // leaves just the header, and a null menu, before attachTo, is ignored.
        if (sideMenu == null)
            return;

        sideMenu.clearElements();
        sideMenu.addElement(sideMenu.createStringItem(StringIds.menuHeader));

        if (list != null)
            for (PluginInfo plugin : list)
                if (plugin.isListedInMenu())
                    sideMenu.addElement(sideMenu.createItem(plugin));
    }

    /**
     * Order matters: the content view must be stored before setupMenu looks up views. The final
     * call re-applies an open state restored before attach, when contentView was still null and
     * the overlay could not be shown.
     */
    public void attachTo(View contentView) {
        this.contentView = contentView;
        this.setupMenu();
        this.createAnimations();
        app.fetchList(false, new LoadCallback<PluginInfo>() {
            @Override
            public void onLoaded(List<PluginInfo> list) {
                populateMenu(sideMenu, list);
            }
        });
        if (isMenuVisible())
            setMenuVisible(true);
    }

    public void setMenuVisible(boolean visible) {
        // The overlay change is skipped until a content view is attached, but the flag and layer
        // position update anyway.
        menuVisible = visible;
        if (contentView != null)
            contentView.findViewById(ViewIds.menuOverlay)
                    .setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        updateLayoutParams(menuVisible);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == hideAnimation)
            setMenuVisible(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == showAnimation)
            setMenuVisible(true);
    }

    private boolean isAnimationEnabled() {
        // Treats a system transition animation scale of 0 as animations off; a missing setting
        // defaults to 1.
        float scale = Settings.System.getFloat(context.getContentResolver(), Settings
                .System.TRANSITION_ANIMATION_SCALE, 1);
        return scale > 0;
    }

    private void setMenuVisibleDelayed(final boolean visible) {
        // The Handler is bound to the calling thread's looper, and the change runs after 100 ms.
        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        setMenuVisible(visible);
                    }
                }, 100);
    }

    public boolean isMenuVisible() {
        return menuVisible;
    }

    @Override
    public boolean onSelectionChanged(PluginLoader.PluginList pluginList) {
        updateMenuItems(pluginList.getPlugins());
        return false;
    }

    /**
     * Pair with unregisterListener so the controller stops receiving plugin list changes.
     */
    protected void registerListener() {
        app
                .getResourceLoader()
                .getListeners()
                .add(this);
    }

    protected void restoreState(Bundle savedState) {
        // savedState must not be null; an absent key means closed.
        setMenuVisible(savedState.getBoolean("se.evrivik.lib.mfr.SideMenuController.menuVisible", false));
    }

    protected void unregisterListener() {
        app
                .getResourceLoader()
                .getListeners()
                .remove(this);
    }

    protected void saveState(Bundle savedState) {
        savedState.putBoolean("se.evrivik.lib.mfr.SideMenuController.menuVisible", isMenuVisible());
    }

    public void toggle() {
        toggleMenu(isAnimationEnabled());
    }

    public void updateMenuItems(List<PluginInfo> list) {
        populateMenu(sideMenu, list);
    }
}
