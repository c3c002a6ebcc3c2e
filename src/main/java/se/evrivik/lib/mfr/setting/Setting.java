/*
 * Named settings load from and save to PrefixedPreferences under a fixed key, with nested bases
 * for their view models and views. SettingViewModel subclasses hold UI state in LiveData.
 * SettingView subclasses inflate widgets into a container and report user changes to one
 * SettingListener.
 */
package se.evrivik.lib.mfr.setting;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import androidx.core.content.res.ResourcesCompat;
import app.log.Logger;
import se.evrivik.lib.menu.DimenIds;
import se.evrivik.lib.menu.PrefixedPreferences;

public abstract class Setting {
    private final String key;

    protected Setting(String key) {
        this.key = key;
    }

    protected String getKey() {
        return key;
    }

    public abstract void save(PrefixedPreferences preferences);

    public abstract void load(PrefixedPreferences preferences);

    public boolean hasValue(PrefixedPreferences preferences) {
        return preferences.contains(getKey());
    }

    protected abstract static class SettingViewModel extends AndroidViewModel {
        protected SettingViewModel(Application application) {
            super(application);
        }

        protected static <T> void setValueSafely(MutableLiveData<T> liveData, T value) {
            // On the main thread the value is set at once, but from other threads postValue defers
            // it to the main thread, so an immediate getValue can still return the old value.
            if (Looper.myLooper() == Looper.getMainLooper())
                liveData.setValue(value);
            else
                liveData.postValue(value);
        }
    }

    public abstract static class SettingView {
        private SettingListener listener;

        protected static void setIconResource(TextView textView, int iconResId) {
            Resources rs = textView.getResources();
            Drawable icon = null;
            try {
                icon = ResourcesCompat.getDrawable(rs, iconResId, null);
                if (icon != null) {
                    int size = rs.getDimensionPixelSize(DimenIds.ICON_SIZE);
                    // The width is scaled to keep the aspect ratio at the ICON_SIZE height, so
                    // size 48 with a 32 by 16 drawable gives width 96.
                    int width = size * icon.getIntrinsicWidth() / icon.getIntrinsicHeight();
                    icon.mutate();
                    icon.setBounds(new Rect(0, 0, width, size));
                }
            } catch (Exception ex) {
                Logger.error("Could not get icon drawable from iconResId: " + iconResId, ex);
            }
            // If loading or sizing failed, the framework loads the same resource id at its
            // intrinsic size instead.
            if (icon != null)
                textView.setCompoundDrawablesRelative(icon, null, null, null);
            else
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconResId, 0, 0, 0);
            textView.setCompoundDrawablePadding(textView.getResources().getDimensionPixelOffset(DimenIds.ICON_PADDING));
        }

        protected static View inflateItem(LayoutInflater inflater, int layoutId, ViewGroup container) {
            // The layout is inflated without attaching so the item view itself is returned, and it
            // is then added to container explicitly.
            View v = inflater.inflate(layoutId, container, false);
            container.addView(v);
            return v;
        }

        public void setListener(SettingListener listener) {
            this.listener = listener;
        }

        protected void notifyChanged() {
            // Nothing is reported until setListener has been called with a non-null listener.
            if (listener != null)
                listener.onChanged(this);
        }

        public abstract void inflate(LayoutInflater inflater, ViewGroup container);
    }
}
