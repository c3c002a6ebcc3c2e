/*
 * Lazily created singleton that asks the system PowerManager whether the device is in idle mode
 * and whether this package is exempt from battery optimizations.
 */
package util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class PowerSaver {
	private static PowerSaver instance;

	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized PowerSaver getInstance() {
		if (instance == null)
			instance = new PowerSaver();
		return instance;
	}

	/**
	 * TargetApi only quiets lint; callers must check the SDK level themselves.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean isDeviceIdle(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager.isDeviceIdleMode();
	}

	@TargetApi(Build.VERSION_CODES.M)
	public boolean isIgnoringBatteryOptimizations(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
	}
}
