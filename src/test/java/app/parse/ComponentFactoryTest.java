package app.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A component response keeps its good items when one item is malformed or gives nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ComponentFactoryTest {

    private final ComponentFactory<String> factory = new ComponentFactory<String>("contacts") {
        @Override
        public String parseItem(JSONObject json) throws JSONException {
            return json.has("skip") ? null : json.getString("name");
        }
    };

    @Test
    public void badItemsAreLeftOutAndBadResponsesGiveNothing() {
        List<String> items = factory.parseList(
                "{\"contacts\":[{\"name\":\"a\"},{\"other\":1},{\"skip\":1},{\"name\":\"b\"}]}");
        assertEquals(List.of("a", "b"), items);
        assertTrue(factory.parseList("{\"plugins\":[]}").isEmpty());
        assertTrue(factory.parseList("not json").isEmpty());
    }
}
