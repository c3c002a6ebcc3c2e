package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The plugin-list merge and the stored string-set format. */
public class CsvCodecTest {

    static class Item {
        final String id;
        String value;

        Item(String id, String value) {
            this.id = id;
            this.value = value;
        }
    }

    static class Recorder implements CsvCodec.MergeCallback<Item> {
        final List<String> added = new ArrayList<>();
        final List<String> removed = new ArrayList<>();

        @Override
        public boolean isSame(Item oldItem, Item newItem) {
            return oldItem.id.equals(newItem.id);
        }

        @Override
        public boolean update(Item oldItem, Item newItem) {
            boolean changed = !oldItem.value.equals(newItem.value);
            oldItem.value = newItem.value;
            return changed;
        }

        @Override
        public void onRemoved(Item item) {
            removed.add(item.id);
        }

        @Override
        public void onAdded(Item item) {
            added.add(item.id);
        }
    }

    @Test
    public void mergeKeepsAndUpdatesOldItemsAddsNewRemovesVanishedInNewOrder() {
        Item a = new Item("a", "1");
        Item b = new Item("b", "1");
        Item c = new Item("c", "1");
        List<Item> current = new ArrayList<>(Arrays.asList(a, b, c));
        Item d = new Item("d", "1");
        Recorder recorder = new Recorder();

        assertTrue(CsvCodec.merge(current, Arrays.asList(new Item("c", "2"), d, new Item("a", "1")), recorder));

        assertEquals(3, current.size());
        assertSame(c, current.get(0));
        assertEquals("2", c.value);
        assertSame(d, current.get(1));
        assertSame(a, current.get(2));
        assertEquals(Arrays.asList("d"), recorder.added);
        assertEquals(Arrays.asList("b"), recorder.removed);
    }

    @Test
    public void mergeReportsUnchangedListsAndOrderChanges() {
        Item a = new Item("a", "1");
        Item b = new Item("b", "1");
        List<Item> current = new ArrayList<>(Arrays.asList(a, b));

        assertFalse(CsvCodec.merge(current, Arrays.asList(new Item("a", "1"), new Item("b", "1")), new Recorder()));
        assertTrue(CsvCodec.merge(current, Arrays.asList(new Item("b", "1"), new Item("a", "1")), new Recorder()));
        assertSame(b, current.get(0));
    }

    @Test
    public void encodedSetsReadBackWithSeparatorsAndEscapes() {
        Set<String> values = new LinkedHashSet<>(Arrays.asList("a,b", "c\\d", "e"));
        String encoded = CsvCodec.encode(values, '\\', ',');

        Set<String> read = new LinkedHashSet<>();
        CsvCodec.readInto(read, encoded, '\\', ',');
        assertEquals(values, read);

        Set<String> empty = new LinkedHashSet<>();
        CsvCodec.readInto(empty, "", '\\', ',');
        assertTrue(empty.isEmpty());
    }
}
