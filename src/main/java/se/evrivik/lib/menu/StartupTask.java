/*
 * Startup task with DialogPrefs registered as a dependent; execute adds a StartupListener built
 * around this task to the application's event bus.
 */
package se.evrivik.lib.menu;

import android.content.Context;

/**
 * Startup tasks.
 */
public class StartupTask extends tasks.DependentTask {

	private final Context appContext;

	public StartupTask(Context appContext) {
		this.appContext = appContext;
		addDependent(DialogPrefs.getInstance());
	}

	@Override
	public void execute() {
		MfrApplication app = (MfrApplication) appContext.getApplicationContext();
		events.StartupListener listener = new events.StartupListener(this);
		app.getEventBus().add(listener);
	}
}
