package events;

import config.ConfigEvent;
import tasks.DependentTask;
import util.Selectable;

/**
 * Completes a startup task on the first event of the app's event bus, then unsubscribes.
 */
public class StartupListener implements Selectable.SelectionListener<ConfigEvent> {

    private final DependentTask task;

    public StartupListener(DependentTask task) {
        this.task = task;
    }

    @Override
    public boolean onSelectionChanged(ConfigEvent event) {
        task.complete();
        return true;
    }
}
