package app.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The category tree: children nest to any depth, and a category without "children" is a leaf, not a failed tree. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CategoryTest {

    @Test
    public void treeNestsAndACategoryWithoutChildrenIsALeaf() {
        List<Category> roots = Category.loader().parseList("{\"categories\":[{\"Category\":{\"id\":\"1\",\"name\":\"kommun\",\"label\":\"Kommunen\"},"
                + "\"children\":[{\"Category\":{\"id\":\"2\",\"name\":\"skola\",\"label\":\"Skola\"},\"children\":["
                + "{\"Category\":{\"id\":\"3\",\"name\":\"grundskola\",\"label\":\"Grundskola\"},\"children\":[]}]},"
                + "{\"Category\":{\"id\":\"7\",\"name\":\"simhall\",\"label\":\"Simhallar\"}}]}]}");
        assertEquals(1, roots.size());
        Category kommun = roots.get(0);
        assertEquals(2, kommun.getChildren().size());
        Category skola = kommun.getChildren().get(0);
        assertEquals("Skola", skola.getLabel());
        assertEquals("grundskola", skola.getChildren().get(0).getName());
        assertTrue(skola.getChildren().get(0).isLeaf());
        assertTrue(kommun.getChildren().get(1).isLeaf());
    }
}
