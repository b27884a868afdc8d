/*
 * Work runs only when the main looper is next idled; all services share one startId counter, and
 * startForegroundService never demands the startForeground call a device requires.
 */
package shadow.device;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the device's service host under Robolectric, which records started services but
 * runs none and connects every bind at once. Here, as on a device, a started service of the
 * app's own process is created and given onStartCommand, a bind without BIND_AUTO_CREATE connects
 * only once its service runs, and stopService destroys it. Services of another process
 * (android:process) are left to Robolectric, as the app cannot reach them in its own process.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowServiceHost extends ShadowContextImpl {
    static Object owner;
    static final Map<ComponentName, Service> running = new HashMap<>();
    static final Map<ServiceConnection, Intent> bindings = new HashMap<>();
    static int startId;

    @Implementation
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        if (hosted(intent))
            post(() -> {
                Service service = create(intent);
                service.onStartCommand(intent, 0, ++startId);
            });
        return name;
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        super.stopService(intent);
        // Destroys at once, telling no connection, even under a BIND_AUTO_CREATE binding, which on
        // a device keeps the service until unbound.
        Service service = hosted(intent) ? running.remove(intent.getComponent()) : null;
        if (service != null)
            service.onDestroy();
        return service != null;
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (!hosted(intent))
            return super.bindService(intent, connection, flags);
        bindings.put(connection, intent);
        post(() -> {
            Service service = running.get(intent.getComponent());
            if (service == null && (flags & Context.BIND_AUTO_CREATE) != 0)
                service = create(intent);
            else if (service != null)
                connection.onServiceConnected(intent.getComponent(), service.onBind(intent));
        });
        return true;
    }

    /** As on a device, an unbind calls no onServiceDisconnected. */
    @Implementation
    protected void unbindService(ServiceConnection connection) {
        // The service keeps running without onUnbind; on a device a service only bound is
        // destroyed after its last unbind.
        bindings.remove(connection);
    }

    /** A started or bound service of the app's own process, created once. */
    static Service create(Intent intent) {
        ComponentName name = intent.getComponent();
        Service service = running.get(name);
        if (service != null)
            return service;
        try {
            Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
            service = Robolectric.buildService(type, intent).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        running.put(name, service);
        for (Map.Entry<ServiceConnection, Intent> binding : new ArrayList<>(bindings.entrySet()))
            if (name.equals(binding.getValue().getComponent()))
                binding.getKey().onServiceConnected(name, service.onBind(binding.getValue()));
        return service;
    }

    static boolean hosted(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            running.clear();
            bindings.clear();
        }
        ComponentName name = intent.getComponent();
        if (name == null || !name.getPackageName().equals(app.getPackageName()))
            return false;
        try {
            ServiceInfo info = app.getPackageManager().getServiceInfo(name, 0);
            return info.processName == null || info.processName.equals(app.getApplicationInfo().processName);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
