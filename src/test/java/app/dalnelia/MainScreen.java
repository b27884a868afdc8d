/*
 * Shared helpers for the MainActivity tests, all static and built on Robolectric shadows and
 * waitFor polling with one common ceiling. open starts the activity and waits for the main layout.
 * selectMode, login and connectAsDemo then drive it, and consentAsked or consent answer the VPN
 * consent request. The assert helpers and disconnected check the screen, the service's recorded
 * requests and notification 1. linkFilesDir must run before code that uses VpnSettings.filesDir in
 * a later test of the same JVM.
 */
package app.dalnelia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import app.vpn.core.VpnSettings;
import stubs.webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.screen;
import static stubs.StartApp.waitFor;

/** What the tests of MainActivity share: open it, log in, connect, disconnect, read it. */
class MainScreen {
    static final long WAIT = 60000; // a ceiling: the machine may be busy

    /** VpnSettings.filesDir and Logger keep the first test's files dir for the JVM; Robolectric gives
     *  every test a new one: make the kept path lead to this test's, one dir as on a device. */
    static void linkFilesDir() throws Exception {
        // isSameFile follows the symlink, so a link made earlier in the JVM that already leads to
        // this test's dir counts as the same and is left alone.
        Path kept = Paths.get(VpnSettings.filesDir), mine = RuntimeEnvironment.getApplication().getFilesDir().toPath();
        if (!Files.isSameFile(kept, mine)) {
            try (Stream<Path> old = Files.walk(kept)) {
                // Reverse order lists "a/b/c" before "a/b", so each directory is already empty
                // when its turn to be deleted comes.
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            Files.createSymbolicLink(kept, mine);
        }
    }

    static ActivityController<MainActivity> open() {
        return open(false);
    }

    /** Starts MainActivity and waits for its main layout. Robolectric never shows the window (it stays
     *  GONE) and a Chronometer ticks only in a shown window: windowShown tells it, as the device would. */
    static ActivityController<MainActivity> open(boolean windowShown) {
        // setup takes the activity through create, start and resume, as a launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        if (windowShown)
            a.findViewById(R.id.connection_time).dispatchWindowVisibilityChanged(View.VISIBLE);
        assertTrue(screen(a), waitFor(() -> a.mainLayout.getVisibility() == View.VISIBLE
                && a.loadingLayout.getVisibility() == View.GONE, WAIT));
        return controller;
    }

    static void selectMode(MainActivity a, String mode) {
        // The failure message lists the offered modes, which shows why a mode was missing.
        assertTrue("mode " + mode + " offered: " + a.modeKeys, a.modeKeys.contains(mode));
        a.modeSpinner.setSelection(a.modeKeys.indexOf(mode));
        // a.mode changes only once the spinner's selection handling has run, so the check polls
        // instead of reading it right away.
        assertTrue(waitFor(() -> mode.equals(a.mode), WAIT));
    }

    static void login(MainActivity a, String user, String pass) {
        a.userEdit.setText(user);
        a.passEdit.setText(pass);
        a.connectButton.performClick();
    }

    /** Picks the mode and server de, logs in as demo (presses connect). */
    static void connectAsDemo(MainActivity a, String mode) {
        selectMode(a, mode);
        // The server adapter may be rebuilt after a mode change, so the check waits until "de"
        // appears before selecting it.
        assertTrue(waitFor(() -> a.serverAdapter != null && Arrays.asList(a.serverAdapter.values).contains("de"), WAIT));
        a.serverSpinner.setSelection(Arrays.asList(a.serverAdapter.values).indexOf("de"));
        login(a, "demo", "demo123");
    }

    /** Waits for the VPN consent screen MainActivity starts (request 100). */
    static ShadowActivity.IntentForResult consentAsked(Activity a) {
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        // Each poll takes one started-for-result intent off the queue. Intents with another
        // request code are dropped until the one for code 100 arrives.
        assertTrue(waitFor(() -> (consent[0] = shadowOf(a).getNextStartedActivityForResult()) != null
                && consent[0].requestCode == 100, WAIT));
        return consent[0];
    }

    /** Says yes to the VPN consent. */
    static void consent(Activity a) {
        shadowOf(a).receiveResult(consentAsked(a).intent, Activity.RESULT_OK, null);
    }

    /** The connected screen, the Connect report with this service code and the notification. */
    static void assertConnected(MainActivity a, WebServiceStub service, String code, String server) {
        // This waits for the stats layout, the hidden login layout and a recorded Connect request
        // together, and prints the screen dump on a timeout.
        assertTrue(screen(a), waitFor(() -> a.statsLayout.getVisibility() == View.VISIBLE
                && a.loginLayout.getVisibility() == View.GONE && !service.received("Connect").isEmpty(), WAIT));
        assertEquals(code, service.received("Connect").get(0).get("service"));
        assertEquals(server, text(a, R.id.server));
        assertEquals(a.getAppModeDesc(), text(a, R.id.app_mode));
        assertEquals(a.getString(R.string.connected_to_server, server), shadowOf(notification(a, 1)).getContentTitle().toString());
    }

    /** The Connect report of demo's connection to de, with this service code. */
    static void assertConnectReport(WebServiceStub service, String code) {
        Map<String, String> report = service.received("Connect").get(0);
        assertEquals(code, report.get("service"));
        assertEquals(service.host, report.get("server"));
        assertEquals("de", report.get("country"));
        assertEquals("demo", report.get("username"));
    }

    /** The connection failed: the failure dialog shows and the state is Disconnected. */
    static void assertFailed(MainActivity a) {
        // The failure dialog is found in the screen dump text, whatever kind of dialog shows it.
        assertTrue(screen(a), waitFor(() -> screen(a).contains(a.getString(R.string.start_service_failed)), WAIT));
        assertEquals(MainActivity.ConnectionState.Disconnected, a.state);
    }

    /** Waits for the login screen of a stopped connection and for what else must be over. */
    static boolean disconnected(MainActivity a, BooleanSupplier over) {
        // over lets a caller also wait for its own condition, such as the peer socket closing.
        return waitFor(() -> a.state == MainActivity.ConnectionState.Disconnected && a.loginLayout.getVisibility() == View.VISIBLE
                && a.statsLayout.getVisibility() == View.GONE && over.getAsBoolean(), WAIT);
    }

    /** Presses disconnect: the login screen comes back and the notification goes. */
    static void pressDisconnect(MainActivity a, BooleanSupplier over) {
        // The same button connects and disconnects, depending on the state.
        a.connectButton.performClick();
        assertTrue(screen(a), disconnected(a, over));
        // The connection's notification uses id 1, as in assertConnected.
        assertNull(notification(a, 1));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Notification notification(Context c, int id) {
        // This reads the notification that the shadow NotificationManager holds for the id, or
        // null when none is posted.
        return shadowOf(c.getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String encodeIp(String ip) { // the server list's address encoding
        int[] shift = {31, 13, 7, 17}, o = Arrays.stream(ip.split("\\.")).mapToInt(Integer::parseInt).toArray();
        return (o[0] + shift[0]) % 256 + "." + (o[1] + shift[1]) % 256 + "." + (o[2] + shift[2]) % 256 + "." + (o[3] + shift[3]) % 256;
    }
}
