package se.evrivik.lib.mfr.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A widget frame's configuration: JSON defaults and flags, the hand-over to the page, pixel sizes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetConfigTest {

    @Test
    public void jsonDefaultsFlagsAndHandOver() throws Exception {
        List<WidgetConfig> list = WidgetConfig.listFromJson(new JSONArray(
                "[{\"plugin_id\":\"201\"},"
                + "{\"plugin_id\":\"2\",\"label\":\"Om\",\"view_type\":1,\"bg\":0,\"margin\":4,\"size\":120,\"weight\":0,\"important\":2}]"));
        WidgetConfig plain = list.get(0);
        assertEquals("201", plain.getPluginId());
        assertNull(plain.getLabel());
        assertEquals(0, plain.getViewType());
        assertTrue(plain.isBackground());
        assertEquals(-1, plain.getMargin());
        assertEquals(1, plain.getWeight());
        assertFalse(plain.isImportant());

        // any non-zero int is true; the page gets the same values through its arguments
        WidgetConfig full = WidgetConfig.fromBundle(list.get(1).toBundle());
        assertEquals("Om", full.getLabel());
        assertEquals(1, full.getViewType());
        assertFalse(full.isBackground());
        assertTrue(full.isImportant());
        assertEquals(0, full.getWeight());

        // dp to px; margin -1 takes the default margin dimension
        Resources res = RuntimeEnvironment.getApplication().getResources();
        float density = res.getDisplayMetrics().density;
        assertEquals((int) (120 * density), full.getSizePx(res));
        assertEquals((int) (4 * density), full.getMarginPx(res));
        assertEquals(res.getDimensionPixelOffset(se.evrivik.lib.menu.DimenIds.WidgetMargin), plain.getMarginPx(res));

        try {
            WidgetConfig.fromJson(new JSONObject("{\"label\":\"no plugin\"}"));
            fail("a widget without plugin_id is refused");
        } catch (JSONException expected) {
        }
    }
}
