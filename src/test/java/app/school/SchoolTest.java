package app.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The school list and the kept choice: districts need a name and key, schools join their district, choices are kept per plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SchoolTest {

    @Test
    public void provincesKeepGoodDistrictsAndSchoolsJoinTheirDistrict() {
        List<Province> provinces = Province.createParser().parseList("{\"provinces\":[{\"name\":\"Staden\",\"districts\":["
                + "{\"name\":\"Norr\",\"key\":\"norr\",\"schools\":[{\"id\":\"101\",\"name\":\"Norra skolan\"},{\"name\":\"utan id\"}]},"
                + "{\"name\":\"utan nyckel\"}]}]}");
        Province staden = provinces.get(0);
        assertEquals("Staden", staden.getId());
        assertEquals(1, staden.getDistricts().size());
        SchoolGroup norr = staden.getDistricts().get(0);
        assertEquals("norr", norr.getId());
        assertEquals(1, norr.getSchools().size());
        assertEquals("norr", norr.getSchools().get(0).getGroupKey());
    }

    @Test
    public void aReloadedProvinceTakesTheNewDistricts() {
        // the loader keeps the province it had (same name) and merges the new answer into it
        Province kept = Province.createParser().parseList("{\"provinces\":[{\"name\":\"Staden\",\"districts\":["
                + "{\"name\":\"Norr\",\"key\":\"norr\",\"schools\":[{\"id\":\"101\",\"name\":\"Norra skolan\"}]}]}]}").get(0);
        Province loaded = Province.createParser().parseList("{\"provinces\":[{\"name\":\"Staden\",\"districts\":["
                + "{\"name\":\"Väster\",\"key\":\"vaster\",\"schools\":[{\"id\":\"201\",\"name\":\"Solgården\"}]}]}]}").get(0);
        kept.copyFrom(loaded);
        assertEquals(1, kept.getDistricts().size());
        assertEquals("Solgården", kept.getDistricts().get(0).getSchools().get(0).toString());
    }

    @Test
    public void theChoiceAndTheFavouritesAreKeptPerKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        School norra = new School(new org.json.JSONObject("{\"id\":\"101\",\"name\":\"Norra skolan\"}"));
        School bjork = new School(new org.json.JSONObject("{\"id\":\"102\",\"name\":\"Björkskolan\"}"));
        assertNull(School.findByKey(context, "Skolmat"));
        School.storeSelectedId(context, "Skolmat", "101");
        School.storeSelected(context, "Skolmat", norra);
        School.storeSelectedId(context, "Skolmat", "102");
        School.storeSelected(context, "Skolmat", bjork);
        School.storeSelected(context, "Skolmat", norra);
        assertEquals("102", School.findByKey(context, "Skolmat"));
        assertNull(School.findByKey(context, "Omsorgsmat"));
        List<School> favourites = School.getFavorites(context, "Skolmat");
        assertEquals(2, favourites.size());
        assertEquals("Norra skolan", favourites.get(0).toString());
        School.removeFavorite(context, "Skolmat", bjork);
        assertEquals(1, School.getFavorites(context, "Skolmat").size());
        assertEquals(0, School.getFavorites(context, "Omsorgsmat").size());
    }
}
