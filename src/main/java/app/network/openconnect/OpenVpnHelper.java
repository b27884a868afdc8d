/*
 * Base class for screens that follow OpenVpnService. On connect, the callback takes the service
 * from its LocalBinder and claims it by writing this helper and its context into the service. The
 * service calls update back through its helper field, and update fetches stats while the state is
 * CONNECTED before calling onUpdate. Once another helper's context has claimed the service, this
 * helper's update returns without doing anything.
 */
package app.network.openconnect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.openconnect.core.OpenVpnService;

import openconnect.OpenConnectEngine;

// Binds to OpenVpnService (without starting it) and calls onUpdate(service) on the main thread
// for each change of the service while this helper's context is the service's activityContext.
public abstract class OpenVpnHelper {
	public Context context;
	public boolean statsEnabled;
	public boolean bound;
	public boolean statsReady;
	public OpenConnectEngine.Stats stats;
	public OpenVpnService service;
	public OpenVpnService.LocalBinder binder;

	public ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// A binder of any other type leaves binder null, so service stays null and nothing is
			// claimed.
			binder = iBinder instanceof OpenVpnService.LocalBinder ? (OpenVpnService.LocalBinder) iBinder : null;
			refreshService();
			if (service != null) {
				synchronized (service) {
					service.activityContext = context;
				}
				service.activityCount++;
				service.helper = OpenVpnHelper.this;
				bound = true;
				update();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
			service = null;
			bound = false;
		}
	};

	public OpenVpnHelper(Context context, boolean statsEnabled) {
		this.context = context;
		this.statsEnabled = statsEnabled;
		context.bindService(new Intent(context, OpenVpnService.class), connection, 0);
	}

	public abstract void onUpdate(OpenVpnService service);

	public void refreshService() {
		service = binder != null ? binder.getService() : null;
	}

	public void update() {
		refreshService();
		if (service == null || service.activityContext != context) {
			return;
		}
		if (statsEnabled && service.connectionState == OpenVpnService.STATE_CONNECTED) {
			stats = service.getStats();
			// When the state is not CONNECTED, stats and statsReady keep their values from the
			// last connected update.
			statsReady = stats != null;
		}
		onUpdate(service);
	}
}
