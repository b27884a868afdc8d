// Stand-in for the OpenVPN engine's VpnStatus: passes the service's state and traffic reports to
// the registered listeners (the engine's other logs are left out).
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level,
                         Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long tx, long rx, long diffTx, long diffRx);
    }

    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ByteCountListener> byteListeners = new CopyOnWriteArrayList<>();
    private static long lastTx;
    private static long lastRx;

    public static void addStateListener(StateListener listener) {
        // A new listener hears nothing until the next report, whereas the engine's VpnStatus
        // replays the last state to it at once.
        stateListeners.addIfAbsent(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        // Nor are the last byte counts replayed here.
        byteListeners.addIfAbsent(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteListeners.remove(listener);
    }

    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        for (StateListener listener : stateListeners)
            listener.updateState(state, message, resId, level, null);
    }

    public static synchronized void updateByteCount(long tx, long rx) {
        long diffTx = Math.max(0, tx - lastTx), diffRx = Math.max(0, rx - lastRx);
        lastTx = tx;
        lastRx = rx;
        for (ByteCountListener listener : byteListeners)
            listener.updateByteCount(tx, rx, diffTx, diffRx);
    }

    public static void logException(Throwable e) {
        Log.e("OpenVPN", "error", e);
    }
}
