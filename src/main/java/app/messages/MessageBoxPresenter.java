/*
 * Shows high-priority messages one at a time in a box view on a plug-in screen, using messages
 * from a DataLoader. start() feeds the loader's current items through onMessagesLoaded and then
 * subscribes for a fresh load; each result is filtered, rebuilt into the sorted messages list, and
 * updateCurrent makes the head of that list currentMessage and binds it. attachView must supply
 * the box before gestures and animators exist. A tap opens the message details; a fling or the
 * close view marks the message alerted, removes it and shows the next one. boxView, currentMessage
 * and messages are shared by the gesture callbacks, posted runnables and animator listeners.
 */
package app.messages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import app.analytics.StatsEvents;
import app.data.CachePolicy;
import app.data.DataLoader;
import app.data.LoadListener;
import app.plugin.PluginInfo;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import se.evrivik.lib.menu.AnimationUtils;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

/**
 * This class handles the display of the message box on plug-in views.
 */
public class MessageBoxPresenter {
    /**
     * Used to launch screens and as the context for marking and checking a message's alerted and
     * read state.
     */
    private final MfrApplication host;

    private final PluginInfo screen;

    /**
     * Null until attachView; hideView and showView return early while it is null, so loads that
     * arrive before attach only update the list.
     */
    private View boxView;

    /**
     * Head of messages as of the last updateCurrent call, or null when nothing is shown;
     * updateCurrent compares it by reference to decide between show, hide and rebind.
     */
    private Message2 currentMessage;

    private final DataLoader<Message2> messageCache;

    private final LoadListener<Message2> cacheListener;

    /**
     * Sorts higher priority first, and newer fromDate first within equal priority: priorities 5
     * and 2 give 2 - 5 = -3, so the priority-5 message comes first.
     */
    private final Comparator<Message2> messageOrder = new Comparator<Message2>() {
        @Override
        public int compare( Message2 o1, Message2 o2) {
            int order = o2.getPriority() - o1.getPriority();
            if ( order == 0) {
                order = o2.getFromDate().compareTo( o1.getFromDate());
            }
            return order;
        }
    };

    private final MessageFilter filter;

    /**
     * Filtered, de-duplicated and sorted candidates; index 0 is always the next message to show.
     */
    private final ArrayList<Message2> messages = new ArrayList<>();

    /**
     * Milliseconds; used both as the animator length and as the extra wait when the opposite
     * animation is still running.
     */
    private int animDuration = 250;

    private AnimatorSet hideAnimator;

    private AnimatorSet showAnimator;

    private View dismissView;

    /**
     * Captured in attachView; resetPosition and the snap-back animation return the box to this
     * alpha and originalX.
     */
    private float originalAlpha;

    private float originalX;

    MessageBoxPresenter( Context context, MfrApplication host, PluginInfo screen) {
        this.host = host;
        this.screen = screen;
        this.messageCache = MsgPlugin.createMessageLoader();
        this.filter = new MessageFilter();
        // Calls the base callback first, then pushes each successful load result through
        // filtering, sorting and display.
        this.cacheListener = new MsgPlugin.MessageListCallback() {
            @Override
            public void onSuccess( List<Message2> result) {
                super.onSuccess( result);
                onMessagesLoaded( result);
            }
        };
    }

    /**
     * Attach this presenter to a message box view.
     *
     * @param view The message box view to attach.
     */
    public void attachView( View view) {
        // Passing null only clears the view; gestures, animators and the saved position are set up
        // only for a non-null view.
        this.boxView = view;

        if ( view != null) {
            this.originalX = view.getTranslationX();
            this.originalAlpha = this.boxView.getAlpha();
            this.dismissView = this.boxView.findViewById( ViewIds.msg_box_close);
            // Without animators, showView and hideView switch visibility directly.
            if ( AnimationUtils.areAnimationsEnabled( this.boxView.getContext())) {
                createAnimators();
            }
            this.setupGestures();
            // Binds any message that was loaded before the view was attached.
            updateCurrent( false);
        }
    }

    public void start() {
        // Cached items are shown first, so the box can appear before the load started by subscribe
        // returns.
        loadFromCache();
        subscribe();
    }

    private void setupGestures() {
        // Set by onFling so that the following ACTION_UP does not snap the box back while it is
        // flying out.
        final AtomicBoolean handled = new AtomicBoolean();
        final ViewConfiguration configuration = ViewConfiguration.get( this.boxView.getContext());
        final GestureDetectorCompat gestureHelper = new GestureDetectorCompat(
                this.boxView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown( MotionEvent e) {
                        // Returning true here is what lets the detector go on to report the tap or
                        // fling; with no message, the whole gesture is ignored.
                        if ( currentMessage != null) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onSingleTapUp( MotionEvent event) {
                        if ( currentMessage == null) {
                            return false;
                        }
                        StatsEvents.reportStartPlugin( screen.getPluginId(), "msg_box");
                        Bundle arguments = new Bundle();
                        arguments.putString(
                                "se.evrivik.lib.mfr.MsgDetailsFragment.MsgId",
                                currentMessage.getId());
                        // Launches this presenter's screen with the message id under the key that
                        // MessageDetailsFragment reads.
                        host.getSessionStore().launch( screen,arguments);
                        // After 100 ms the message is removed with the hide animation and the next
                        // one is shown.
                        boxView.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeCurrent( false);
                                        updateCurrent( false);
                                    }
                                },
                                100);
                        return true;
                    }

                    @Override
                    public boolean onFling( MotionEvent event, MotionEvent event1, float velocityX, float velocityY) {
                        if ( currentMessage == null) {
                            return false;
                        }
                        // Only horizontal speed counts; a slower fling returns false and ACTION_UP
                        // snaps the box back instead.
                        if ( Math.abs( velocityX) < configuration.getScaledMinimumFlingVelocity()) {
                            return false;
                        }
                        handled.set(true);
                        // Animate the box out of view.
                        int rightMargin = 0;
                        int leftMargin = 0;
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) boxView.getLayoutParams();
                        if ( layoutParams != null) {
                            rightMargin = layoutParams.rightMargin;
                            leftMargin = layoutParams.leftMargin;
                        }
                        // Moves the box fully past the edge it is flung toward: width 300 and
                        // right margin 16 with positive velocity give a target of 316.
                        float xTarget = 0;
                        if ( velocityX > 0) {
                            xTarget = boxView.getWidth() + rightMargin;
                        }
                        else {
                            xTarget = -( boxView.getWidth() + leftMargin);
                        }
                        ViewPropertyAnimatorCompat animator = ViewCompat.animate( boxView).translationX( xTarget);
                        animator.alpha( 0);
                        animator.withEndAction(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // With more messages waiting, the box moves back to
                                        // translation 0 for the next one; otherwise it is hidden
                                        // and restored. removeCurrent(true) skips the hide
                                        // animator because the box has already left the screen.
                                        if ( messages.size() > 1) {
                                            boxView.setTranslationX( 0);
                                        }
                                        else {
                                            boxView.setVisibility( View.GONE);
                                            resetPosition();
                                        }
                                        removeCurrent( true);
                                        updateCurrent( true);
                                    }
                                });
                        animator.start();
                        return true;
                    }
                });

        // With long press disabled, a finger held still can still drag the box.
        gestureHelper.setIsLongpressEnabled( false);

        boxView.setOnTouchListener(
                new View.OnTouchListener() {
                    float downX = 0;

                    @Override
                    public boolean onTouch(
                            View v,
                            MotionEvent event)
                    {
                        // Adds the box's current translation to the event's x, so the detector
                        // works in the untranslated frame while the box is being dragged.
                        event.offsetLocation( boxView.getTranslationX(), 0);
                        boolean processed = gestureHelper.onTouchEvent( event);
                        float x = event.getRawX();
                        switch ( event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                // Keeps the grab offset, so MOVE sets translation to x - downX:
                                // with translation 0, a press at raw x 200 and a move to 260 give
                                // translation 60.
                                downX = x - boxView.getTranslationX();
                                break;

                            case MotionEvent.ACTION_MOVE:
                                v.setTranslationX( x - downX);
                                // Fades the box in step with the drag distance: translation 60 on
                                // a width of 300 gives alpha 0.8, and any drag of a full width or
                                // more gives 0.
                                float alpha = 1 - Math.min( 1, Math.abs( boxView.getTranslationX()) / boxView.getWidth());
                                boxView.setAlpha( alpha);
                                break;

                            case MotionEvent.ACTION_UP:
                                // The fling has already taken over the box, so only the flag is
                                // cleared for the next gesture.
                                if ( handled.get()) {
                                    // Gesture for scrolling box out of view has been handled.
                                    handled.set( false);
                                }
                                else {
                                    if ( AnimationUtils.areAnimationsEnabled( boxView.getContext())) {
                                        // Without a fling, the box slides back to its saved
                                        // position and alpha, or jumps there when animations are
                                        // off.
                                        ViewPropertyAnimatorCompat animator = ViewCompat.animate( boxView).translationX( originalX);
                                        animator.alpha( originalAlpha);
                                        animator.setInterpolator( new AccelerateDecelerateInterpolator());
                                        animator.start();
                                    }
                                    else {
                                        resetPosition();
                                    }
                                }
                                break;
                        }
                        // The detector's result decides consumption; a false on ACTION_DOWN when
                        // there is no message means the box receives no further events for that
                        // gesture.
                        return processed;
                    }
                });

        dismissView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            View v)
                    {
                        // Closing removes the message with the hide animation, marks it alerted,
                        // and moves on to the next message.
                        removeCurrent( false);
                        updateCurrent( false);
                    }
                });
    }

    private void resetPosition()  {
        this.boxView.setTranslationX( originalX);
        this.boxView.setAlpha( originalAlpha);
    }

    /**
     * Removes the current message and marks it as alerted.
     * @param remove Set to true to remove current message without running the hide animation.
     */
    private void removeCurrent( boolean remove) {
        if ( currentMessage == null) {
            return;
        }
        // The hide animation runs only when the box is still in place, that is, on tap or close
        // and not on fling.
        if ( !remove) {
            if ( hideAnimator != null) {
                hideAnimator.start();
            }
        }
        // Alerted messages are skipped by rebuildList, so a dismissed message does not come back
        // on later loads.
        currentMessage.markAlerted( host);
        // currentMessage still points at the removed item until updateCurrent runs, and every
        // caller runs it right after.
        messages.remove( currentMessage);
    }

    /**
     * Updates the message box view with the next message to display.
     *
     * @param delayShowBox If set to true the box is hidden at once when there is no message to
     *                     display.
     */
    private void updateCurrent( boolean delayShowBox) {
         Message2 previousMessage = currentMessage;
         boolean hadCurrent = currentMessage != null;

        if ( messages.isEmpty()) {
            currentMessage = null;
        }
        else {
            currentMessage = messages.get( 0);
        }
        // Same reference: either nothing to show, so hide, or the same message, so force it
        // visible and rebind it. A new message is shown 500 ms later when one was already showing,
        // so it comes after the previous hide.
        if ( currentMessage == previousMessage) {
            if ( currentMessage == null) {
                hideView( delayShowBox);
            }
            else if ( boxView != null) {
                boxView.setVisibility( View.VISIBLE);
                currentMessage.bindView( boxView, host, true, false, false);
            }
        }
        else if ( currentMessage == null) {
            hideView( delayShowBox);
        }
        else {
            showView( hadCurrent);
            if ( boxView != null) {
                currentMessage.bindView( boxView, host, true, false, false);
            }
        }
    }

    /**
     * Hides the box: at once when instant, when no hide animator exists, or never when it is
     * already GONE. Otherwise the hide animator runs, waiting animDuration if the show animation
     * is still running.
     */
    private void hideView( boolean instant) {
        if ( boxView == null) {
            return;
        }
        if ( instant) {
            boxView.setVisibility( View.GONE);
            return;
        }
        if ( boxView.getVisibility() == View.GONE) {
            return;
        }
        if ( hideAnimator == null) {
            boxView.setVisibility( View.GONE);
        }
        else {
            long delay = 0;
            if ( showAnimator != null && showAnimator.isRunning()) {
                delay = animDuration;
            }
            boxView.postDelayed( new Runnable() {
                @Override
                public void run() {
                    // Runs only on a fully visible box, so it skips a box that is faded by a drag
                    // or hidden in the meantime, and it never restarts a running hide.
                    if ( boxView.getVisibility() == View.VISIBLE && boxView.getAlpha() == 1) {
                        if ( hideAnimator.isRunning()) {
                            return;
                        }
                        hideAnimator.start();
                    }
                }
            }, delay);
        }
    }

    /**
     * delay adds 500 ms and a running hide animation adds animDuration: swapping messages while
     * the hide runs waits 500 + 250 = 750 ms before the show starts.
     */
    private void showView( boolean delay) {
        if ( boxView == null) {
            return;
        }
        if ( showAnimator == null) {
            boxView.setVisibility( View.VISIBLE);
        }
        else {
            long delayTime = 0;
            if ( delay) {
                delayTime = 500;
            }
            if ( hideAnimator != null && hideAnimator.isRunning()) {
                delayTime += animDuration;
            }
            boxView.postDelayed( new Runnable() {
                @Override
                public void run() {
                    // Starts only when the box is hidden or fully transparent and no show is
                    // already running.
                    if ( boxView.getVisibility() != View.VISIBLE || boxView.getAlpha() == 0) {
                        if ( showAnimator.isRunning()) {
                            return;
                        }
                        showAnimator.start();
                    }
                }
            }, delayTime);
        }
    }

    private void createAnimators() {
        showAnimator = AnimationUtils.createVisibilityAnimator( boxView, animDuration, true);
        hideAnimator = AnimationUtils.createVisibilityAnimator( boxView, animDuration, false);
        showAnimator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart( Animator animation) {
                        // The view is made visible when the show starts, so the fade-in can be
                        // seen.
                        boxView.setVisibility( View.VISIBLE);
                    }
                });
        hideAnimator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd( Animator animation) {
                        // Runs after removeCurrent has shrunk the list; the view is left in the
                        // layout while more than one message remains.
                        if ( messages.size() <= 1) {
                            boxView.setVisibility( View.GONE);
                        }
                    }
                });
    }

    private void subscribe() {
        Uri uri = MsgPlugin.getMessageUri();
        // An in-flight load for a different URI is cancelled before the new load; a load of the
        // same URI is left running.
        if ( messageCache.isLoading()) {
            if ( !uri.equals( messageCache.getUri())) {
                messageCache.cancel();
            }
        }
        messageCache.load( uri, CachePolicy.CacheOrServer);
        messageCache.addListener( cacheListener);
    }

    private void rebuildList( List<Message2> messages) {
        this.messages.clear();
        for ( Message2 m : messages) {
            // Keeps only high-priority messages that the user has not yet been alerted to or read.
            if ( !m.isHighPriority() || m.isAlerted( host) || m.isRead( host)) {
                continue;
            }
            boolean updated = false;
            for ( Message2 c : this.messages) {
                // Duplicate ids are merged into the first entry with copyFrom, so each id appears
                // at most once.
                if ( c.getId().equals( m.getId())) {
                    c.copyFrom( m);
                    updated = true;
                    break;
                }
            }
            if ( !updated) {
                this.messages.add( m);
            }
        }
        Collections.sort( this.messages, this.messageOrder);
    }

    private void loadFromCache() {
        List<Message2> cached = messageCache.getItems();
        // An empty cache leaves the box as it is until the subscribed load delivers.
        if ( !cached.isEmpty()) {
            onMessagesLoaded( cached);
        }
    }

    private void onMessagesLoaded( List<Message2> messages) {
        // The filter works on a copy, so the loader's own list is not changed.
        messages = filter.filterList( messages);
        rebuildList( messages);
        updateCurrent( false);
    }
}
