package se.evrivik.lib.mfr.widget;

/**
 * Told of a horizontal swipe: a swipe to the left turns to the next page, a swipe to the right to
 * the previous one.
 */
public interface SwipeListener
{
    void onSwipeNext();

    void onSwipePrevious();
}
