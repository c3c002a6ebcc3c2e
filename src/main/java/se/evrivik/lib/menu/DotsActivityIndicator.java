/*
 * Shows a looping three-dot busy animation. The constructor reads styled attributes, which builds
 * a padded, rounded container holding a centred row of three dots of rising opacity. It then
 * starts or stops one repeating driver animator according to visibility. Each second the driver
 * counts 0 to 3 and starts the short scale pulse of the dot whose index it reaches, so the dots
 * swell one after another from left to right. Attach, detach and visibility callbacks all go
 * through updateAnimation, which uses isAnimating so the driver is started once and cancelled
 * once.
 */
package se.evrivik.lib.menu;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.evrivik.lib.common.widget.RoundedGradientDrawable;

public class DotsActivityIndicator extends FrameLayout
    {

        /**
         * Alpha for dot index 0, 1 and 2, so the row runs from faint on the left to opaque on the
         * right.
         */
        private static final float[] DOT_ALPHAS = {0.2f, 0.5f, 1f};

        /**
         * Sizes are in pixels; these defaults stay in force when the matching attribute is absent.
         */
        private int dotSize = 35;

        private int dotMargin = 17;

        private int containerPadding = 35;

        private int dotResId;

        /**
         * Despite its name, this colour fills the container's rounded background as both gradient
         * ends; the dots take their look from dotResId.
         */
        private int dotColor;

        /**
         * True between the driver's start and cancel in updateAnimation, so a repeated VISIBLE
         * does not restart a running loop.
         */
        private boolean isAnimating;

        /**
         * Pulse animator per dot, in row order, so the driver's value indexes it directly.
         */
        private ArrayList<Animator> dotAnimators;

        private ValueAnimator repeatAnimator;

        public DotsActivityIndicator(Context context, AttributeSet attrs)
            {
            super(context, attrs);
            readAttributes(context, attrs);
            }

        /**
         * Scales the view 0.7 to 0.85 to 1 over 333 ms (integer 1000 / 3) and, with one REVERSE
         * repeat, back to 0.7, so one pulse lasts about 666 ms and ends at the resting scale.
         */
        private Animator createDotAnimator(final View view)
            {

            final ValueAnimator animator = ValueAnimator.ofFloat(0.7f, .85f, 1f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                @Override public void onAnimationUpdate(ValueAnimator animation)
                    {
                    view.setScaleX((Float) animation.getAnimatedValue());
                    view.setScaleY((Float) animation.getAnimatedValue());
                    }
                });
            animator.setDuration(1000 / 3);
            animator.setRepeatCount(1);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setInterpolator(new LinearInterpolator());
            return animator;

            }

        /**
         * Runs once, from readAttributes, so dotSize, dotMargin, dotResId and dotColor already
         * hold their final values here.
         */
        private void buildLayout()
            {

            dotAnimators = new ArrayList<>();
            final ViewGroup container = createContainer();

            final LinearLayout linearLayout = new LinearLayout(getContext());
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            linearLayout.setLayoutParams(layoutParams);

            linearLayout.setClipChildren(false);
            linearLayout.setClipToPadding(false);
            container.addView(linearLayout);
            addView(container);

            // Each dot keeps dotMargin on every side, so neighbours sit 2 × dotMargin apart; with
            // the defaults the row is 3 × 35 + 6 × 17 = 207 px wide inside 35 px of padding.
            for (int i = 0; i < 3; i++)
                {
                final View dot = new View(getContext());
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
                params.setMargins(dotMargin, dotMargin, dotMargin, dotMargin);
                dot.setLayoutParams(params);
                dot.setAlpha(DOT_ALPHAS[i]);
                // Dots rest at 0.7, the start and end value of their pulse, so a pulse never
                // jumps.
                dot.setScaleX(0.7f);
                dot.setScaleY(0.7f);
                dot.setBackgroundResource(dotResId);
                linearLayout.addView(dot);

                final Animator dotAnimator = createDotAnimator(dot);
                dotAnimators.add(dotAnimator);
                }

            repeatAnimator = new ValueAnimator();
            // The int evaluator truncates, so over the linear 1000 ms cycle the values 0, 1 and 2
            // each hold for about a third: dot 0 starts near 0 ms, dot 1 near 333 ms and dot 2
            // near 666 ms.
            repeatAnimator = ValueAnimator.ofInt(0, 3);
            repeatAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                @Override public void onAnimationUpdate(ValueAnimator animation)
                    {
                    // the value 3 is the pause after the last dot
                    if ((int) animation.getAnimatedValue() != 3) dotAnimators.get((int) animation.getAnimatedValue()).start();

                    }
                });

            repeatAnimator.setRepeatMode(ValueAnimator.RESTART);
            repeatAnimator.setRepeatCount(ValueAnimator.INFINITE);
            repeatAnimator.setDuration(1000);
            repeatAnimator.setInterpolator(new LinearInterpolator());
            // Starts the loop at once if the view is already visible; later changes arrive through
            // the visibility and window callbacks.
            updateAnimation(getVisibility());
            }

        private LinearLayout createContainer()
            {
            LinearLayout container = new LinearLayout(getContext());
            container.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            container.setLayoutParams(params);

            RoundedGradientDrawable drawable = new RoundedGradientDrawable();
            drawable.setStartColor(dotColor);
            drawable.setEndColor(dotColor);
            container.setBackground(drawable);
            return container;
            }

        private void readAttributes(Context context, AttributeSet attrs)
            {

            // Each attribute falls back to the field's default, or to the activityDot drawable and
            // the activityIndicatorBackground colour; the TypedArray is recycled in finally even
            // if a lookup throws.
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.dotsActivityIndicator);
            try
                {
                dotSize = a.getDimensionPixelSize(StyleableIds.dotsActivityIndicatorDotSize, dotSize);
                dotMargin = a.getDimensionPixelOffset(StyleableIds.dotsActivityIndicatorDotMargin, dotMargin);
                dotResId = a.getResourceId(StyleableIds.dotsActivityIndicatorDot, DrawableIds.activityDot);
                containerPadding = a.getDimensionPixelOffset(StyleableIds.dotsActivityIndicatorPadding, containerPadding);
                dotColor = a.getColor(StyleableIds.dotsActivityIndicatorBackgroundColor, getResources().getColor(ColorIds.activityIndicatorBackground));
                }
            finally
                {
                a.recycle();
                }

            // Layout is built only after every attribute is read, because buildLayout and
            // createContainer size and colour views from these fields.
            buildLayout();
            }

        private void updateAnimation(int newVisibility)
            {
            // Ignores calls that arrive before buildLayout has created the driver.
            if (repeatAnimator == null) return;

            // Any visibility other than VISIBLE, INVISIBLE included, stops the loop.
            if (newVisibility == VISIBLE)
                {
                if (isAnimating) return;
                isAnimating = true;
                repeatAnimator.start();
                }
            else if (isAnimating)
                {
                isAnimating = false;
                repeatAnimator.cancel();
                }
            }

        @Override protected void onVisibilityChanged(View changedView, int visibility)
            {
            // The visibility may belong to an ancestor, so hiding a parent also stops the loop.
            updateAnimation(visibility);
            super.onVisibilityChanged(changedView, visibility);
            }

        @Override protected void onAttachedToWindow()
            {
            super.onAttachedToWindow();
            updateAnimation(getVisibility());
            }

        @Override protected void onDetachedFromWindow()
            {
            // Treats detachment as GONE so the infinite driver is cancelled; onAttachedToWindow
            // restarts it if the view is still visible.
            updateAnimation(GONE);
            super.onDetachedFromWindow();
            }

    }
