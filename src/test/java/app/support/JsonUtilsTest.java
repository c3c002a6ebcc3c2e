package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Optional fields of the plugin list: a missing or JSON-null field reads as null, not "" or "null". */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonUtilsTest {
    @Test
    public void optionalFieldsReadAsNullWhenMissingOrNull() throws Exception {
        JSONObject json = new JSONObject("{\"title\":null,\"label\":\"  Hem \",\"index\":3}");
        assertNull(JsonUtils.getStringOrNull(json, "title"));
        assertNull(JsonUtils.getStringOrNull(json, "description"));
        assertEquals("3", JsonUtils.getStringOrNull(json, "index"));
        assertEquals("Hem", JsonUtils.getTrimmedString(json, "label"));
        assertNull(JsonUtils.getTrimmedString(json, "title"));
    }
}
