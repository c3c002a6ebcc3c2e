/*
 * Static helpers for view animation: one builds a fade-and-scale animator that shows or hides a
 * view, and the other reads the system animation scale settings.
 */
package se.evrivik.lib.menu;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.provider.Settings;
import android.view.View;

public class AnimationUtils {

    /**
     * Alpha, scaleX and scaleY run together from 0 to 1 when visible is true and from 1 to 0
     * otherwise, over dur milliseconds; the set is returned without being started.
     */
    public static AnimatorSet createVisibilityAnimator(View target, int dur, boolean visible) {
        float alphaS = (visible ? 0.0f : 1.0f);
        float alphaE = (visible ? 1.0f : 0.0f);
        float scaleS = (visible ? 0.0f : 1.0f);
        float scaleE = (visible ? 1.0f : 0.0f);

        AnimatorSet result = new AnimatorSet();
        result.playTogether(
                ObjectAnimator.ofFloat(target, "alpha", alphaS, alphaE),
                ObjectAnimator.ofFloat(target, "scaleX", scaleS, scaleE),
                ObjectAnimator.ofFloat(target, "scaleY", scaleS, scaleE));
        result.setDuration(dur);

        return result;
    }


    /**
     * Returns if animations are enabled for the system.
     *
     * @param context Context, used to query system
     * @return true if animations are enabled
     */
    public static boolean areAnimationsEnabled(Context context) {
        // A setting the system does not have defaults to 1f and so counts as enabled; either scale
        // set to zero makes the result false.
        float duration = Settings.Global.getFloat(
                context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f);
        float transition = Settings.Global.getFloat(
                context.getContentResolver(),
                Settings.Global.TRANSITION_ANIMATION_SCALE,
                1f);
        return (duration != 0f) && (transition != 0f);
    }
}
