/*
 * Checks that a cold start of MainActivity against the WebServiceStub stores the servers setting
 * the stub serves and fills the mode and server spinners from it.
 */
package app.dalnelia;

import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    WebServiceStub service;

    @Before
    public void startService() throws Exception {
        service = WebServiceStub.start();
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void appStartsAndShowsModesAndServersFromTheWebService() {
        MainActivity activity = MainScreen.open().get();
        assertEquals(service.settings.get("servers"), activity.settings.getString("servers"));
        Spinner modes = activity.findViewById(R.id.combo_mode);
        Spinner servers = activity.findViewById(R.id.combo_servers);
        // Eight modes are expected in the mode spinner.
        assertEquals(8, modes.getCount());
        // The server adapter's first value is expected to be sm, with at least one more entry
        // after it.
        assertEquals("sm", ((app.speedtest.ui.FontSpinnerAdapter) servers.getAdapter()).getValue(0));
        assertTrue(servers.getCount() > 1);
    }
}
