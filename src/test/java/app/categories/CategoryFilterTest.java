package app.categories;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import util.CsvCodec;

/** Items are kept by their category's name or a descendant's; launch templates get URI-encoded names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CategoryFilterTest {

    private static Location2 place(String name, String category) throws Exception {
        return new Location2(new JSONObject().put("Location", new JSONObject().put("id", name).put("name", name)
                .put("map_location_type", "geo").put("geo_latitude", 56.0).put("geo_longitude", 12.7))
                .put("Category", new JSONObject().put("name", category)));
    }

    private static List<String> names(List<Location2> places) {
        List<String> names = new ArrayList<>();
        for (Location2 p : places) names.add(p.getName());
        return names;
    }

    @Test
    public void selectionKeepsTheCategoryAndItsDescendants() throws Exception {
        List<Category> tree = Category.loader().parseList("{\"categories\":[{\"Category\":{\"name\":\"kommun\"},\"children\":["
                + "{\"Category\":{\"name\":\"skola\"},\"children\":[{\"Category\":{\"name\":\"grundskola\"},\"children\":[]}]},"
                + "{\"Category\":{\"name\":\"bibliotek\"},\"children\":[]}]}]}");
        List<Location2> places = Arrays.asList(place("norra", "grundskola"), place("stadsbiblioteket", "bibliotek"),
                place("skolkontoret", "skola"), place("okand", null));

        CategoryFilter<Location2> filter = new CategoryFilter<>();
        filter.select("skola", tree);
        List<Location2> kept = new ArrayList<>(places);
        filter.filter(kept);
        assertEquals(Arrays.asList("norra", "skolkontoret"), names(kept));

        filter.select("kommun", tree);
        kept = new ArrayList<>(places);
        filter.filter(kept);
        assertEquals(Arrays.asList("norra", "stadsbiblioteket", "skolkontoret"), names(kept));

        // by name only: no tree, or a name the tree lacks
        filter = new CategoryFilter<>();
        filter.setSelectedId("bibliotek");
        kept = new ArrayList<>(places);
        filter.filter(kept);
        assertEquals(Arrays.asList("stadsbiblioteket"), names(kept));
        filter.select("saknas", tree);
        kept = new ArrayList<>(places);
        filter.filter(kept);
        assertEquals(0, kept.size());
    }

    @Test
    public void launchTemplatesCarryEncodedNamesAsQueryValues() {
        Map<String, String> values = new HashMap<>();
        values.put("CATEGORY_NAME", Uri.encode("bad & bastu"));
        values.put("CATEGORY_LABEL", Uri.encode("Bad/bastu?"));
        Uri uri = Uri.parse(CsvCodec.fillTemplate(
                "mfr://plugin?guid=place_contents&category_name={CATEGORY_NAME}&category_label={CATEGORY_LABEL}", values));
        assertEquals("place_contents", uri.getQueryParameter("guid"));
        assertEquals("bad & bastu", uri.getQueryParameter("category_name"));
        assertEquals("Bad/bastu?", uri.getQueryParameter("category_label"));
    }
}
