/*
 * Tracks whether the device has an active network and tells registered listeners on the main
 * thread when that changes. init creates a single instance, which getInstance returns.
 * startListening registers a broadcast receiver before Lollipop or a network callback from
 * Lollipop on, and both routes end in updateOnlineState, which recomputes the state and notifies
 * only on a change; stopListening removes the registration. It also supplies a dialog that opens
 * wireless settings, and records its dismissal in a flag that is saved to and restored from a
 * Bundle.
 */
package app.support;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import app.log.Logger;

import java.util.HashSet;
import java.util.Set;

public class ConnectivityMonitor
{
	/**
	 * Dialog offering to open the system wireless settings. Any dismissal, including after either
	 * button, sets hasRequestedData on the current monitor.
	 */
	public static class ConnectivityDialogFragment extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// getActivity() is used as the dialog's context.
			return new AlertDialog.Builder(getActivity())
					.setTitle(ConnectivityStrings.title)
					.setMessage(ConnectivityStrings.message)
					.setPositiveButton(ConnectivityStrings.settings, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// AlertDialog buttons dismiss the dialog after their handler runs, so
							// onDismiss below still fires.
							Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
							startActivity(intent);
						}
					})
					.setNegativeButton(ConnectivityStrings.cancel, null)
					.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			ConnectivityMonitor instance = ConnectivityMonitor.getInstance();
			// Without a prior init there is no monitor, and the dismissal is simply not recorded.
			if (instance != null) {
				DialogInterface.OnDismissListener onDismissListener = instance.createDismissListener();
				onDismissListener.onDismiss(dialog);
			}
			super.onDismiss(dialog);
		}

		public static ConnectivityDialogFragment newInstance() {
			return new ConnectivityDialogFragment();
		}
	}

	public static class ConnectivityException extends Exception
	{
		private ConnectivityException(String message) {
			super(message);
		}

		/**
		 * Thrown by init when an instance already exists.
		 */
		public static ConnectivityException createAlreadySetUp() {
			return new ConnectivityException("Connectivity has already been setup");
		}
	}

	public interface ConnectivityListener
	{
		void onConnectivityChanged(boolean online);
	}

	/**
	 * Pre-Lollipop path: every connectivity broadcast triggers a recompute, and updateOnlineState
	 * filters out broadcasts that change nothing.
	 */
	private class NetworkChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("onReceive connectivity change broadcast (online=" + online + "): " + intent);
			updateOnlineState();
		}
	}

	/**
	 * Process-wide singleton, null until init sets it.
	 */
	private static ConnectivityMonitor instance;

	private final Context context;
	private final ConnectivityManager connectivityManager;
	private ConnectivityManager.NetworkCallback networkCallback;
	private final Set<ConnectivityListener> listeners = new HashSet<>();
	private NetworkChangeReceiver networkReceiver;
	/**
	 * Last computed state. It starts false, so the first recompute that finds a network notifies
	 * listeners.
	 */
	private boolean online;
	/**
	 * Main-looper handler, so listener callbacks run on the main thread whichever thread detected
	 * the change.
	 */
	private final Handler handler;
	/**
	 * Set when the connectivity dialog is dismissed, and persisted through saveState and
	 * restoreState.
	 */
	private boolean hasRequestedData;
	/**
	 * Shared by both registration routes, so a second registration is a no-op and unregistering
	 * calls the system only when something was registered.
	 */
	private boolean receiverRegistered;

	private ConnectivityMonitor(Context context) {
		this.context = context;
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			Logger.warn("Network system service not available!");
		}
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * With callImmediately the listener gets the current state in a later main-thread task, not
	 * synchronously. Adding the same listener twice leaves one entry in the set.
	 */
	public void addListener(final ConnectivityListener listener, boolean callImmediately) {
		listeners.add(listener);
		if (callImmediately) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					notifyListener(listener, online);
				}
			});
		}
	}

	/**
	 * Only ID 100 is handled. Any other ID is logged and yields null, so callers must check the
	 * result.
	 */
	public DialogFragment createDialog(int dialogId) {
		switch (dialogId) {
			case 100:
				return ConnectivityDialogFragment.newInstance();
		}
		Logger.warn("Unhandled dialog ID: " + dialogId);
		return null;
	}

	private DialogInterface.OnDismissListener createDismissListener() {
		return new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				hasRequestedData = true;
			}
		};
	}

	/**
	 * True while the active network is connected or connecting. False when there is no
	 * connectivity service or no active network.
	 */
	public boolean computeOnlineState() {
		if (!hasConnectivityManager()) return false;
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	/**
	 * Counts any known network that is available, even one that is not active. An empty list gives
	 * false.
	 */
	public boolean hasAvailableNetwork() {
		if (!hasConnectivityManager()) return false;
		NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
		for (NetworkInfo aNetworkInfo : allNetworkInfo) {
			if (aNetworkInfo != null && aNetworkInfo.isAvailable()) return true;
		}
		return false;
	}

	public static ConnectivityMonitor getInstance() {
		return instance;
	}

	public boolean hasConnectivityManager() {
		return connectivityManager != null;
	}

	/**
	 * Synchronized on the class so concurrent callers cannot both create an instance. A second
	 * call throws instead of replacing the first instance.
	 */
	public static ConnectivityMonitor init(Context context) throws ConnectivityException {
		synchronized (ConnectivityMonitor.class) {
			if (instance != null) {
				throw ConnectivityException.createAlreadySetUp();
			}
			instance = new ConnectivityMonitor(context);
			return instance;
		}
	}

	public boolean hasRequestedData() {
		return hasRequestedData;
	}

	/**
	 * An exception from one listener is logged and swallowed so the remaining listeners are still
	 * notified.
	 */
	private void notifyListener(ConnectivityListener listener, boolean online) {
		try {
			listener.onConnectivityChanged(online);
		} catch (Exception e) {
			Logger.error("Error in DataConnectivityListener callback: " + listener, e);
		}
	}

	private void notifyListeners(boolean online) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Iterates a copy of the set on the main thread; adding or removing listeners from a
				// callback does not change the set being iterated.
				for (ConnectivityListener listener : new HashSet<>(listeners)) {
					notifyListener(listener, online);
				}
			}
		});
	}

	public void removeListener(ConnectivityListener listener) {
		listeners.remove(listener);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void registerNetworkCallback() {
		synchronized (ConnectivityMonitor.class) {
			if (receiverRegistered) return;
			// Only networks with the internet capability drive the callback.
			NetworkRequest.Builder builder = new NetworkRequest.Builder();
			NetworkRequest networkRequest = builder
					.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
					.build();
			connectivityManager.registerNetworkCallback(networkRequest, getNetworkCallback());
			receiverRegistered = true;
		}
	}

	private void registerNetworkReceiver(Context context) {
		synchronized (ConnectivityMonitor.class) {
			if (receiverRegistered) return;
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			// Registered on the application context, and unregisterNetworkReceiver uses the same
			// context to remove it.
			context.getApplicationContext().registerReceiver(getNetworkReceiver(), filter);
			receiverRegistered = true;
		}
	}

	public void restoreState(Bundle savedInstanceState) {
		// Defaults to false when the key is absent. The Bundle itself must not be null.
		hasRequestedData = savedInstanceState.getBoolean("Connectivity.HasRequestedData", false);
		Logger.debug("Connectivity [" + hashCode() + "] restored state; hasRequestedData: " + hasRequestedData);
	}

	public void saveState(Bundle outState) {
		outState.putBoolean("Connectivity.HasRequestedData", hasRequestedData);
		Logger.debug("Connectivity [" + hashCode() + "] saved state; hasRequestedData: " + hasRequestedData);
	}

	/**
	 * Repeats startListening's version check so the matching mechanism is removed.
	 */
	public void stopListening() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			unregisterNetworkReceiver(context);
		} else {
			unregisterNetworkCallback();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void unregisterNetworkCallback() {
		synchronized (ConnectivityMonitor.class) {
			if (receiverRegistered) {
				connectivityManager.unregisterNetworkCallback(getNetworkCallback());
			}
			// Cleared even when nothing was registered, so a later startListening registers again.
			receiverRegistered = false;
		}
	}

	private void unregisterNetworkReceiver(Context context) {
		synchronized (ConnectivityMonitor.class) {
			if (receiverRegistered) {
				context.getApplicationContext().unregisterReceiver(getNetworkReceiver());
			}
			receiverRegistered = false;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ConnectivityManager.NetworkCallback getNetworkCallback() {
		synchronized (ConnectivityMonitor.class) {
			if (networkCallback == null) {
				networkCallback = new ConnectivityManager.NetworkCallback() {
					@Override
					public void onAvailable(Network network) {
						Logger.debug("onAvailable (online=" + online
								+ "): " + connectivityManager.getNetworkInfo(network));
						updateOnlineState();
					}

					@Override
					public void onBlockedStatusChanged(Network network, boolean blocked) {
						Logger.debug("onBlockedStatusChanged (online=" + online
								+ "): " + network + ", blocked: " + blocked);
						updateOnlineState();
					}

					@Override
					public void onLost(Network network) {
						Logger.debug("onLost (online=" + online
								+ "): " + network + ", " + connectivityManager.getNetworkInfo(network));
						updateOnlineState();
					}
				};
			}
			return networkCallback;
		}
	}

	private NetworkChangeReceiver getNetworkReceiver() {
		synchronized (ConnectivityMonitor.class) {
			if (networkReceiver == null) {
				networkReceiver = new NetworkChangeReceiver();
			}
			return networkReceiver;
		}
	}

	/**
	 * Calling it twice is harmless because registration checks receiverRegistered. The state is
	 * recomputed at once so listeners learn the current state without waiting for a change.
	 */
	public void startListening() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			registerNetworkReceiver(context);
		} else {
			registerNetworkCallback();
		}
		updateOnlineState();
	}

	/**
	 * Example: online is false and the active network is connected, so current is true, online
	 * becomes true and listeners get true. A later event with the same state only logs.
	 */
	private void updateOnlineState() {
		boolean current = computeOnlineState();
		if (current != online) {
			online = current;
			notifyListeners(current);
		} else {
			Logger.debug("Current value is equal to old value");
		}
	}
}
