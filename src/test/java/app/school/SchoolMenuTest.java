package app.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The menu feed: weeks of days, dates read in Stockholm time whatever the device's zone, empty days told apart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SchoolMenuTest {

    @Test
    public void weeksAndDaysAreReadWithStockholmDates() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            List<SchoolMenu> menus = SchoolMenu.getParser().parseList("{\"school\":{\"id\":\"101\",\"name\":\"Norra skolan\"},"
                    + "\"weeks\":[{\"week\":13,\"days\":[{\"date\":\"2026-03-29\",\"week_day\":6,\"reason\":\"Helg\"},"
                    + "{\"date\":\"2026-03-30\",\"week_day\":0,\"items\":[\"Soppa\",\"Bröd\"]},{\"date\":\"2026-03-31\"}]},"
                    + "{\"days\":[{\"items\":[\"Fisk\"]}]}]}");
            SchoolMenu menu = menus.get(0);
            assertEquals("101", menu.getSchool().getId());
            assertEquals("Norra skolan", menu.getSchool().toString());
            MenuWeek week = menu.getWeeks().get(0);
            assertEquals(13, week.getWeek());
            Calendar stockholm = Calendar.getInstance(TimeZone.getTimeZone("Europe/Stockholm"));
            stockholm.setTime(week.getDays().get(0).getDate());
            assertEquals(29, stockholm.get(Calendar.DAY_OF_MONTH));
            assertEquals(0, stockholm.get(Calendar.HOUR_OF_DAY));
            assertEquals(6, week.getDays().get(0).getWeekDay());
            assertFalse(week.getDays().get(0).isEmpty());
            assertEquals(2, week.getDays().get(1).getItems().size());
            assertTrue(week.getDays().get(2).isEmpty());
            assertEquals(-1, menu.getWeeks().get(1).getWeek());
            assertEquals(-1, menu.getWeeks().get(1).getDays().get(0).getWeekDay());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void aFeedThatIsNotJsonOrHasANonObjectWeekGivesNoMenu() {
        assertTrue(SchoolMenu.getParser().parseList("<html>").isEmpty());
        assertTrue(SchoolMenu.getParser().parseList("{\"weeks\":[7]}").isEmpty());
    }
}
