package config;

import android.content.Context;

import util.Selectable;

/**
 * Makes the events of the app's event bus, a new one for each delivery.
 */
public class ConfigEventSource implements Selectable.Source<ConfigEvent> {

    public ConfigEventSource(Context context) {
    }

    @Override
    public ConfigEvent getSelection() {
        return new ConfigEvent();
    }
}
