/*
 * Shows a horizontal row of buttons, one for each index from minIndex to maxIndex, and tracks
 * which index is selected. Changing either bound or the selection runs updateButtons, which adds
 * buttons at the end or drops them from the start, then records each child's view ID under its
 * index in buttonIds. New buttons reuse a recorded ID, so a restored bar gives each index the same
 * ID as before. The kind of button and its plugin ID are read only when a button is added, from
 * the scenes and accessibility flags and the pluginIds map. A tap is resolved in two steps: the
 * touch listener records pointer X, and the click listener maps that X to a child.
 */
package se.evrivik.lib.mfr.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;

import app.log.Logger;

import app.support.ViewIdGenerator;

import se.evrivik.lib.menu.LayoutIds;

public class WidgetTabBar extends LinearLayout {
    /**
     * Maps each index to the view ID of its button; rebuilt by every updateButtons call and
     * restored from SavedState before the indices, so resolveId can hand the old IDs back.
     */
    private final HashMap<Integer, Integer> buttonIds = new HashMap<>();
    /**
     * Plugin ID for each index, set by setPluginId; read only when the button for that index is
     * first added, so entries set later do not reach existing buttons.
     */
    private final HashMap<Integer, String> pluginIds = new HashMap<>();
    private boolean accessibilityMode;
    /** Current down pointer X. */
    private int downX;
    private OnSelectionChangeListener selectionListener;
    /**
     * When true, new buttons are scene buttons; this wins over accessibilityMode.
     */
    private boolean scenes;
    /** Current up pointer X. */
    private int upX;
    /**
     * Clamped to minIndex..maxIndex each time setCurrentIndex runs.
     */
    private int currentIndex;
    private int maxIndex;
    private int minIndex;

    public WidgetTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The three add methods share one pattern: inflate without attaching so the bar's layout
     * params apply, give the view the recorded or a fresh ID, hand it the plugin ID for idx, load
     * its image, mark it unselected, then append it.
     */
    private void addAccessibilityButton(LayoutInflater inflater, int idx) {
        final WidgetAccessibilityTabBarButton button =
            (WidgetAccessibilityTabBarButton) inflater.inflate(LayoutIds.widget_accessibility_tab_bar_button, this, false);
        // idx is the button's index, minIndex + its child position, as in buttonIds.
        button.setId(resolveId(idx));
        button.setPluginId(pluginIds.get(idx));
        button.bindPlugin();
        button.setSelected(false);
        addView(button);
    }

    private void addSceneButton(LayoutInflater inflater, int idx) {
        final WidgetScenesBarButton button =
            (WidgetScenesBarButton) inflater.inflate(LayoutIds.widget_scenes_bar_button, this, false);
        button.setId(resolveId(idx));
        button.setPluginId(pluginIds.get(idx));
        button.bindPlugin();
        button.setSelected(false);
        addView(button);
    }

    /**
     * Tab buttons load their image through loadPluginImage instead of bindPlugin.
     */
    private void addTabButton(LayoutInflater inflater, int idx) {
        final WidgetTabBarButton button =
            (WidgetTabBarButton) inflater.inflate(LayoutIds.widget_tab_bar_button, this, false);

        button.setId(resolveId(idx));
        button.setPluginId(pluginIds.get(idx));
        button.loadPluginImage();
        button.setSelected(false);
        addView(button);
    }

    /**
     * Returns 0 when no ID was recorded for position, which resolveId treats as unset.
     */
    private int getMappedId(int position) {
        final Integer id = buttonIds.get(position);
        return id != null ? id : 0;
    }

    /**
     * Reuses the recorded ID when it is positive, otherwise asks ViewIdGenerator for a new one;
     * e.g. after a restore with {3=42}, the button for index 3 gets 42 again.
     */
    private int resolveId(int position) {
        int id = getMappedId(position);
        if (id <= 0) {
            id = ViewIdGenerator.generateId();
        }
        return id;
    }

    private void setupListeners() {
        // Returning false leaves the event to the normal click handling, so the X values recorded
        // here are in place when onClick runs.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    upX = (int) event.getX();
                    break;
                // A cancelled gesture clears both positions so a later click does not use its
                // coordinates.
                case MotionEvent.ACTION_CANCEL:
                    downX = -1;
                    upX = -1;
                    break;
                default:
                    break;
                }
                return false;
            }
        });
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int x;

                // Prefer the release position and fall back to the press position; -1 marks a
                // value that is unset.
                x = upX;
                if (x == -1) {
                    x = downX;
                }
                if (x == -1) {
                    Logger.warn("onClick() without prior up or down event!?");
                } else {
                    final Rect rect = new Rect();

                    for (int idx = 0; idx < getChildCount(); ++idx) {
                        final View button = getChildAt(idx);

                        // Testing the point at the child's own vertical center makes the match
                        // depend only on X, so a tap anywhere in a column selects that button.
                        button.getHitRect(rect);
                        if (rect.contains(x, rect.centerY())) {
                            // The child position is offset by minIndex to give the index, which
                            // is clamped to minIndex..maxIndex.
                            setCurrentIndex(minIndex + idx);
                            break;
                        }
                    }
                }
                // Reset after every click so the next click needs fresh pointer events.
                downX = -1;
                upX = -1;
            }
        });
    }

    private void updateButtons() {
        // Can be zero or negative when maxIndex is below minIndex; e.g. min 3 and max 1 give -1,
        // and every child is removed.
        final int buttonsNeeded = getButtonCount();

        int childCount = getChildCount();
        if (childCount < buttonsNeeded) {
            // Add buttons as needed:
            final LayoutInflater inflater = LayoutInflater.from(getContext());

            // Each new button is appended, so its index is minIndex plus the current child count;
            // e.g. min 2 with 1 child adds index 3.
            while (childCount < buttonsNeeded) {
                if (scenes) {
                    addSceneButton(inflater, minIndex + childCount);
                } else if (accessibilityMode) {
                    addAccessibilityButton(inflater, minIndex + childCount);
                } else {
                    addTabButton(inflater, minIndex + childCount);
                }
                ++childCount;
            }
        } else if (childCount > buttonsNeeded) {
            // Remove buttons from the beginning as needed:
            removeViews(0, childCount - Math.max(0, buttonsNeeded));
        }

        // Rebuilt from the children so the map matches the current bounds; an ID recorded for an
        // index that no longer has a button is dropped.
        buttonIds.clear();
        for (int idx = 0; idx < buttonsNeeded; ++idx) {
            final View child = getChildAt(idx);

            buttonIds.put(minIndex + idx, child.getId());
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        final SavedState savedState = (SavedState)state;

        // The saved IDs must be in place before the setters below, because each setter runs
        // updateButtons and new buttons take their IDs from this map.
        buttonIds.clear();
        buttonIds.putAll(savedState.buttonIds);
        // Restore state before rebinding:
        setMinIndex(savedState.minIndex);
        // Order is min, max, then current, so the clamp in setCurrentIndex uses the restored
        // bounds.
        setMaxIndex(savedState.maxIndex);
        setCurrentIndex(savedState.currentIndex);

        super.onRestoreInstanceState(savedState.getSuperState());
    }

    /**
     * Set the current selected index, clamped to the min and max index.
     * @param index New index to set.
     */
    public void setCurrentIndex(int index) {
        // Previous value, compared afterwards so the listener fires only on a real change; e.g.
        // with min 2, max 5 and current 5, a call with 9 clamps to 5 and fires nothing.
        int current = currentIndex;

        currentIndex = Math.min(maxIndex, Math.max(minIndex, index));
        // Runs before the selection loop so the children match the current bounds.
        updateButtons();

        for (int idx = 0; idx < this.getChildCount(); ++idx) {
            final View child = this.getChildAt(idx);

            // A child's index is its position offset by minIndex.
            child.setSelected(minIndex + idx == currentIndex);
        }

        if (currentIndex != current && selectionListener != null) {
            selectionListener.onSelectionChanged(this);
        }
    }

    /**
     * Both bound setters skip work when the value is unchanged; neither re-clamps currentIndex.
     */
    public void setMaxIndex(int index) {
        if (index != maxIndex) {
            maxIndex = index;
            updateButtons();
        }
    }

    public void setMinIndex(int index) {
        if (index != minIndex) {
            minIndex = index;
            updateButtons();
        }
    }

    private int getButtonCount() {
        // Inclusive range: min 2 and max 5 give 4 buttons.
        return maxIndex - minIndex + 1;
    }

    private void init() {
        setupListeners();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    public int getMinIndex() {
        return minIndex;
    }

    /**
     * Takes effect only if called before the button for index is added.
     */
    public void setPluginId(int index, String pluginId) {
        pluginIds.put(index, pluginId);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Captures the bounds, selection and index-to-ID map so a restore can rebuild the same
        // buttons.
        return new SavedState(super.onSaveInstanceState(),
                              minIndex,
                              maxIndex,
                              currentIndex,
                              buttonIds);
    }

    /**
     * Read only when buttons are added, so set it before the bounds.
     */
    public void setAccessibilityMode(boolean accessibilityMode) {
        this.accessibilityMode = accessibilityMode;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        selectionListener = listener;
    }

    public void setScenes(boolean scenes) {
        this.scenes = scenes;
    }

    /**
     * Carries the bar's bounds, selection and button IDs across a save and restore.
     */
    public static class SavedState extends BaseSavedState {
        private final int currentIndex;
        /** All button view ID:s. */
        private final HashMap<Integer, Integer> buttonIds;
        private final int maxIndex;
        private final int minIndex;

        public static final Creator<SavedState> CREATOR =
            new Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        @Override
        public String toString() {
            String s = "WidgetTabBar.SavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " minIndex=" + minIndex
                + " maxIndex=" + maxIndex
                + " currentIndex=" + currentIndex
                + " ids=" + buttonIds;

            return s + "}";
        }

        @SuppressWarnings("unchecked")
        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The write order here must match the read order in the Parcel constructor.
            super.writeToParcel(out, flags);
            out.writeInt(minIndex);
            out.writeInt(maxIndex);
            out.writeInt(currentIndex);
            out.writeMap(buttonIds);
        }

        SavedState(Parcelable superState, int min, int max, int value, HashMap<Integer, Integer> ids) {
            super(superState);
            minIndex = min;
            maxIndex = max;
            currentIndex = value;
            this.buttonIds = ids;
        }

        @SuppressWarnings("unchecked")
        private SavedState(Parcel in) {
            super (in);
            minIndex = in.readInt();
            maxIndex = in.readInt();
            currentIndex = in.readInt();
            buttonIds = new HashMap<>();
            // Keys and values are boxed Integers, so the system class loader can read them.
            in.readMap(buttonIds, ClassLoader.getSystemClassLoader());
        }
    }

    public interface OnSelectionChangeListener {
        /**
         * Called when the selected index changes.
         *
         * @param tabBar Tab bar that fired this event.
         */
        void onSelectionChanged(WidgetTabBar tabBar);
    }
}
