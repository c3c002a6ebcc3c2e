package se.evrivik.lib.menu;

import app.plugin.PluginInfo;

/**
 * Base class for immersive fragments that can provide the option to save
 * entered data.
 */
public abstract class SavableFragment<T extends PluginInfo>
        extends BasePluginFragment<T>
{
    @Override
    public boolean isImmersive()
    {
        // Calling isImmersive saves any changes and leaves the fragment as a side effect, so
        // repeated calls may exit more than once.
        if (this.shouldSave())
            this.exitFragment();

        return true;
    }

    @Override
    public boolean usesSaveOnExit()
    {
        // Delegates to isImmersive, so checking this also runs shouldSave and may exit the
        // fragment.
        return this.isImmersive();
    }

    /**
     * Indicates if the fragment should save its state when immersion is
     * exited.
     *
     * @return true if the fragment should save its state, false if it should
     * not.
     */
    public abstract boolean shouldSave();
}
