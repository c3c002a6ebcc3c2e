package config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event of the app's event bus; its listeners add their request parameters to it.
 */
public class ConfigEvent {

    private final Map<String, String> params = new LinkedHashMap<>();

    public void put(String name, String value) {
        params.put(name, value);
    }
}
