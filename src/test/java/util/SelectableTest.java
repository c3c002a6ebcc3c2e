package util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Values reach every listener; a listener returning true is done and gets no more. */
public class SelectableTest {

    @Test
    public void publishedValuesReachListenersUntilTheyAreDone() {
        Selectable<String> selectable = new Selectable<>();
        List<String> kept = new ArrayList<>();
        List<String> once = new ArrayList<>();
        Selectable.SelectionListener<String> keeper = value -> kept.add(value) && false;
        selectable.add(keeper);
        selectable.add(keeper);
        selectable.add(value -> once.add(value));

        selectable.publish("a");
        selectable.publish("b");
        selectable.remove(keeper);
        selectable.publish("c");

        assertEquals(List.of("a", "b"), kept);
        assertEquals(List.of("a"), once);
    }

    @Test
    public void aSourceGivesNewListenersAValueAndDispatchesFreshOnes() {
        int[] made = {0};
        Selectable<Integer> selectable = new Selectable<>(() -> ++made[0]);
        List<Integer> got = new ArrayList<>();
        selectable.add(value -> got.add(value) && false);
        selectable.dispatch();

        assertEquals(List.of(1, 2), got);
    }
}
