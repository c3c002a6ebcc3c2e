package app.category.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.evrivik.lib.menu.ColorIds;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.ViewIds;

/** Opening hours: "HH:mm:ss" times, whole hours as "H", closed and temporary flags, and the row colours. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OpeningHourTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static OpeningHour hour(String from, String to, int closed, int temporary) throws Exception {
        JSONObject inner = new JSONObject().put("id", "1").put("days", "Måndag").put("closed", closed).put("temporary", temporary);
        if (from != null) inner.put("from", from);
        if (to != null) inner.put("to", to);
        return new OpeningHour(new JSONObject().put("Openinghour", inner)
                .put("Category", new JSONObject().put("name", "bibliotek").put("label", "Bibliotek")));
    }

    @Test
    public void rangesShowWholeHoursShortAndOtherTimesWithMinutes() throws Exception {
        assertEquals("10–19", hour("10:00:00", "19:00:00", 0, 0).describe(context));
        assertEquals("08:00–15:30", hour("08:00:00", "15:30:00", 0, 0).describe(context));
        assertEquals("bibliotek", hour("08:00:00", "15:30:00", 0, 0).getLabel());
    }

    @Test
    public void closedWrapsTheRangeEvenWhenEmptyAndBadTimesGiveNoRange() throws Exception {
        assertEquals("Stängt 10–14", hour("10:00:00", "14:00:00", 2, 0).describe(context));
        assertEquals("Stängt ", hour(null, null, 1, 0).describe(context));
        assertEquals("", hour("tio", "19:00:00", 0, 0).describe(context));
        assertTrue(hour(null, null, 0, 3).isTemporary());
        assertFalse(hour(null, null, 0, 0).isClosed());
    }

    @Test(expected = org.json.JSONException.class)
    public void aMissingClosedFlagRejectsTheEntry() throws Exception {
        new OpeningHour(new JSONObject("{\"Openinghour\":{\"id\":\"1\",\"temporary\":0},\"Category\":{}}"));
    }

    @Test
    public void rowsAreColouredClosedBeforeTemporaryBeforeDefault() throws Exception {
        OpeningHourAdapter adapter = new OpeningHourAdapter(context, LayoutIds.openingHourItem);
        adapter.add(hour("10:00:00", "19:00:00", 0, 0));
        adapter.add(hour("10:00:00", "14:00:00", 0, 1));
        adapter.add(hour("10:00:00", "14:00:00", 1, 1));
        int[] expected = {ColorIds.openingHourDefault, ColorIds.openingHourTemporary, ColorIds.openingHourClosed};
        for (int i = 0; i < expected.length; i++) {
            View row = adapter.getView(i, null, new FrameLayout(context));
            TextView hours = row.findViewById(ViewIds.hours);
            assertEquals(context.getColor(expected[i]), hours.getCurrentTextColor());
            assertEquals("Måndag", ((TextView) row.findViewById(ViewIds.days)).getText().toString());
        }
    }
}
