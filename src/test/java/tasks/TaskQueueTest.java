package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import base.BaseSingleton;
import config.ConfigEvent;
import config.ConfigEventSource;
import events.StartupListener;
import util.Selectable;

/** Tasks wait for their inputs, and a completed task starts the tasks that need its outputs. */
public class TaskQueueTest {

    private final List<String> log = new ArrayList<>();

    class Step extends DependentTask {
        final String name;

        Step(String name) {
            this.name = name;
        }

        @Override
        protected void execute() {
            log.add(name);
        }
    }

    @Test
    public void tasksRunOnceTheirInputsAreStartedByOtherTasks() {
        TaskQueue queue = new TaskQueue();
        TaskInput prefs = new TaskInput();
        TaskInput gate = new TaskInput();
        Step first = new Step("first");
        first.addDependent(prefs);
        Step second = new Step("second");
        second.setInputs(prefs, gate);

        queue.add(second);
        queue.add(first);
        assertEquals(List.of("first"), log);

        first.complete();
        assertFalse(prefs.isStale());
        assertEquals(List.of("first"), log);

        gate.start(queue);
        assertEquals(List.of("first", "second"), log);
    }

    @Test
    public void failureLeavesOutputsStaleAndTellsTheCallback() {
        TaskQueue queue = new TaskQueue();
        TaskInput out = new TaskInput();
        Step task = new Step("task");
        task.addDependent(out);
        List<String> results = new ArrayList<>();
        task.setCallback(new DependentTask.Callback() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }
        });
        Step waiting = new Step("waiting");
        waiting.setInputs(out, new BaseSingleton());

        queue.add(task);
        queue.add(waiting);
        task.onFailure();
        assertTrue(out.isStale());
        assertEquals(List.of("task"), log);
        assertEquals(List.of("failure"), results);
    }

    @Test
    public void startupTaskCompletesOnTheBusWithoutAnEarlierEvent() {
        Selectable<ConfigEvent> bus = new Selectable<>(new ConfigEventSource(null));
        TaskInput prefs = new TaskInput();
        DependentTask startup = new DependentTask() {
            @Override
            protected void execute() {
                bus.add(new StartupListener(this));
            }
        };
        startup.addDependent(prefs);

        TaskQueue.getInstance().add(startup);
        assertFalse(prefs.isStale());
    }
}
