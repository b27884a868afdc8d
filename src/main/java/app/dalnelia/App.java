/*
 * Application startup: saves the application context and a WireGuard GoBackend in static fields
 * that other classes read, after loading two native libraries and initializing NetworkHelper.
 */
package app.dalnelia;

import android.app.Application;
import android.content.Context;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;

import app.network.core.NetworkHelper;

public class App extends Application {
    public static Context context;
    public static Backend backend;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        System.loadLibrary("openconnect");
        System.loadLibrary("stoken");
        NetworkHelper.init(context);
        backend = new GoBackend(context);
    }
}
