/*
 * The flag is set before update is called, so update alone reports both the start and the end.
 */
package app.network;

// Told by KeepAliveReceiver and KeepAliveTask when a keep-alive starts (keepAliveActive true)
// and ends (false).
public abstract class KeepAliveListener {
	public boolean keepAliveActive;

	public abstract void update();
}
