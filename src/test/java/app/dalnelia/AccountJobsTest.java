/*
 * Robolectric tests of MainActivity's account flows against a local web service started fresh for
 * each test. They cover fetching settings and falling back to stored ones, the login error
 * dialogs, expiry display and free accounts. Each test seeds the service's settings or the shared
 * preferences before startApp. It then drives the UI and checks the dialogs that appear, the URLs
 * that are opened and the requests the service records. Helpers poll with waitFor because the app
 * works on background threads.
 */
package app.dalnelia;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import app.speedtest.ui.MessageDialog;
import app.vpn.core.UserAuthenticator;
import stubs.webservice.WebServiceStub;

import static app.dalnelia.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.waitFor;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    WebServiceStub service;
    MainActivity activity;

    @Before
    public void startService() throws Exception {
        service = WebServiceStub.start();
    }

    @After
    public void stopService() {
        if (service != null)
            service.stop();
    }

    void stopServiceNow() {
        service.stop();
        service = null;
    }

    /**
     * With mainLayout true, startApp waits through MainScreen.open until settings have loaded.
     * With false, it only sets up the activity, for tests where loading is meant to fail.
     */
    void startApp(boolean mainLayout) {
        // The loop on the next line drains the intents started so far, so openedUrl later sees
        // only the activities started by the test's own clicks.
        activity = mainLayout ? open().get() : Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    /** Waits for a shown MessageDialog whose message starts with the text of messageId. */
    MessageDialog dialog(int messageId) {
        // Cutting from the first %d to the end turns a format string such as "limit %d reached"
        // into "limit ", which then matches the formatted message as a prefix.
        return dialog(activity.getString(messageId).replaceAll("%d.*", ""));
    }

    MessageDialog dialog(String text) {
        MessageDialog[] found = new MessageDialog[1];
        // The check polls every shown dialog for up to 60 s and keeps the last one that matches.
        // On a timeout the failure message is the screen dump from StartApp.screen.
        assertTrue(stubs.StartApp.screen(activity), waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d instanceof MessageDialog
                        && ((MessageDialog) d).messageView.getText().toString().startsWith(text))
                    found[0] = (MessageDialog) d;
            return found[0] != null;
        }, 60000));
        return found[0];
    }

    /**
     * This takes the next started activity off the queue, so each call reads a different opened
     * URL.
     */
    String openedUrl() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * This is the preferences file the tests seed before start and read afterwards, for example
     * the stored server list.
     */
    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("20speed", Context.MODE_PRIVATE);
    }

    void gift() {
        shadowOf(activity).clickMenuItem(R.id.action_gift);
    }

    /**
     * This sets the ANDROID_ID that the app sends as device_id in its FreeAccount and
     * DisableAccount requests.
     */
    void setDeviceId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void serviceDownWithNoStoredServersShowsRetryThatFetchesAgain() throws Exception {
        // The service stops before the app starts, so the first settings fetch fails and there is
        // no stored server list to fall back on.
        stopServiceNow();
        startApp(false);
        assertTrue(waitFor(() -> activity.retryButton.getVisibility() == View.VISIBLE, 60000));
        assertEquals(View.GONE, activity.loadingImage.getVisibility());
        assertEquals(View.VISIBLE, activity.loadingLayout.getVisibility());
        // A new service instance is started, so the single recorded Settings request must be the
        // one sent by the retry.
        service = WebServiceStub.start();
        activity.retryButton.performClick();
        assertEquals(View.GONE, activity.retryButton.getVisibility());
        assertTrue(waitFor(() -> activity.loadingLayout.getVisibility() == View.GONE, 60000));
        assertEquals(1, service.received("Settings").size());
        // The fetched server list is stored in prefs unchanged, so it can serve a later start.
        assertEquals(service.settings.get("servers"), prefs().getString("servers", ""));
        assertTrue(activity.serverSpinner.getCount() > 1);
    }

    @Test
    public void storedServiceAddressThatRefusesConnectionsGivesWayToTheNextOnRetry() {
        prefs().edit().putString("webservice_url", "http://127.0.0.2/").commit(); // resolves, nothing listens
        startApp(false);
        assertTrue(waitFor(() -> activity.retryButton.getVisibility() == View.VISIBLE, 60000));
        activity.retryButton.performClick();
        assertTrue(waitFor(() -> activity.loadingLayout.getVisibility() == View.GONE, 60000));
        // Only one Settings request reaches the test service, sent after the refused stored
        // address was passed over.
        assertEquals(1, service.received("Settings").size());
    }

    @Test
    public void serviceDownUsesStoredSettings() {
        prefs().edit()
                .putString("servers", service.settings.get("servers")).putString("order_url", "http://stored/order").commit();
        stopServiceNow();
        startApp(true);
        assertEquals(View.GONE, activity.retryButton.getVisibility());
        assertTrue(activity.serverSpinner.getCount() > 1);
        assertEquals("http://stored/order", activity.settings.getString("order_url"));
    }

    @Test
    public void settingsAnswerWithoutDataShowsRetry() throws Exception {
        // Reflection reaches the service's HttpServer so that its root handler can be swapped for
        // one that answers Settings with an empty data object.
        Field server = WebServiceStub.class.getDeclaredField("server");
        server.setAccessible(true);
        HttpServer http = (HttpServer) server.get(service);
        http.removeContext("/");
        http.createContext("/", x -> {
            byte[] body = "{\"action\":\"Settings\",\"format\":\"json\",\"data\":\"{}\"}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        startApp(false);
        assertTrue(waitFor(() -> activity.retryButton.getVisibility() == View.VISIBLE, 60000));
    }

    @Test
    public void typedVpnLinesOfferNatAndVpnAndBlankLinesAreSkipped() {
        // The first server line is rebuilt with the prefix "1|t:" in place of its first two
        // characters. A blank line and the malformed line "x" follow it, and neither may add a
        // server or a mode.
        String de = service.settings.get("servers").split("\n")[0];
        service.settings.put("servers", "1|t:" + de.substring(2) + "\n\nx");
        startApp(true);
        assertEquals(Arrays.asList("n", "t"), activity.modeKeys);
        selectMode(activity, "t");
        assertEquals(Arrays.asList("sm", "de"), Arrays.asList(activity.serverAdapter.values));
    }

    @Test
    public void messageOfDisabledServiceEndsTheAppWhenClosed() {
        // The message carries HTML. The dialog text matches without the tags, so the markup is
        // rendered, not shown.
        service.settings.put("message", "Closed for <b>maintenance</b>");
        service.settings.put("service_enabled", "false");
        startApp(true);
        MessageDialog d = dialog("Closed for maintenance");
        assertEquals(activity.getString(R.string.global_message), d.titleView.getText().toString());
        assertFalse(activity.isFinishing());
        d.positiveButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectWithEmptyFieldsAsksToFillThem() {
        startApp(true);
        // The empty password must be caught locally, as no getUserInfo request reaches the
        // service.
        login(activity, "demo", "");
        MessageDialog d = dialog(R.string.fill_incomplete_fields);
        assertEquals(activity.getString(R.string.incomplete_info), d.titleView.getText().toString());
        assertTrue(service.received("getUserInfo").isEmpty());
    }

    @Test
    public void connectWithEmptyServerListSaysSo() {
        service.settings.put("servers", "");
        startApp(true);
        login(activity, "demo", "demo123");
        MessageDialog d = dialog(R.string.server_list_is_empty);
        assertEquals(activity.getString(R.string.incomplete_info), d.titleView.getText().toString());
        assertTrue(service.received("getUserInfo").isEmpty());
    }

    @Test
    public void wrongPasswordOffersOrderAndRecoveryPages() {
        startApp(true);
        login(activity, "demo", "nope");
        // On the wrong-password dialog the positive button opens order_url and the negative button
        // opens recovery_url. The password is sent exactly as typed.
        dialog(R.string.invalid_user_pass).positiveButton.performClick();
        assertEquals(service.settings.get("order_url"), openedUrl());
        login(activity, "demo", "nope");
        dialog(R.string.invalid_user_pass).negativeButton.performClick();
        assertEquals(service.settings.get("recovery_url"), openedUrl());
        assertEquals("nope", service.received("getUserInfo").get(0).get("password"));
    }

    @Test
    public void expiredAccountsOpenTheOrderPage() {
        startApp(true);
        login(activity, "old", "old123");
        MessageDialog d = dialog(R.string.account_expired);
        assertEquals(activity.getString(R.string.renew), d.positiveButton.getText().toString());
        // Renew first sends a Login request for the user to /ulogin.php. It then opens that page
        // with a hex code taken from the answer.
        d.positiveButton.performClick();
        assertTrue(waitFor(() -> !service.received("Login").isEmpty(), 60000));
        Map<String, String> request = service.received("Login").get(0);
        assertEquals("/ulogin.php", request.get("path"));
        assertEquals("old", request.get("username"));
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 60000));
        assertTrue(openedUrl().matches("http://" + service.host + "/ulogin.php\\?usertype=client&code=[0-9a-f]+"));

        login(activity, "test1", "test123");
        // For an expired free account only order_url opens, and no second Login request is sent.
        dialog(R.string.free_account_expired).positiveButton.performClick();
        assertEquals(service.settings.get("order_url"), openedUrl());
        assertEquals(1, service.received("Login").size());
    }

    @Test
    public void overLoginLimitOffersRetry() {
        startApp(true);
        login(activity, "busy", "busy123");
        MessageDialog d = dialog(R.string.concurrent_exceeded);
        // The message is the concurrent_exceeded format string filled with 1.
        assertEquals(String.format(activity.getString(R.string.concurrent_exceeded), 1), d.messageView.getText().toString());
        d.positiveButton.performClick();
        // Retry sends getUserInfo again, and the answer shows a new dialog instance, not the old
        // one reused.
        assertTrue(waitFor(() -> service.received("getUserInfo").size() == 2, 60000));
        assertTrue(dialog(R.string.concurrent_exceeded) != d);
    }

    @Test
    public void accountExpiringSoonShowsExpiryInRedAndOffersRenewal() {
        // VPN mode: the connection that follows a valid login waits at the VPN consent screen
        prefs().edit().putString("mode", "t").commit();
        startApp(true);
        waitFor(() -> false, 1000); // a second past the stand-in's "+3 days": 2 whole days are left
        login(activity, "soon", "soon123");
        assertTrue(waitFor(() -> !activity.expireText.getText().toString().equals("-"), 60000));
        // The expiry is shown as a yyyy/mm/dd date, so the span range 0 to 10 covers all ten
        // characters of the date.
        assertEquals(UserAuthenticator.expiryJalali, activity.expireText.getText().toString());
        assertTrue(UserAuthenticator.expiryJalali.matches("\\d{4}/\\d\\d/\\d\\d"));
        assertEquals(1, ((Spanned) activity.expireText.getText()).getSpans(0, 10, UnderlineSpan.class).length);
        assertEquals(ContextCompat.getColor(activity, R.color.red_text), activity.expireText.getCurrentTextColor());
        // With a little over two days left, the remaining-days text is the days format filled with
        // 2.
        assertEquals(String.format(activity.getString(R.string.days), 2), activity.remainedText.getText().toString());
        // Tapping the underlined expiry offers renewal, which sends a Login request for the same
        // user.
        activity.expireText.performClick();
        dialog(R.string.account_expiring).positiveButton.performClick();
        assertTrue(waitFor(() -> !service.received("Login").isEmpty(), 60000));
        assertEquals("soon", service.received("Login").get(0).get("username"));
    }

    @Test
    public void freeAccountOfferedAtStartFillsTheLogin() {
        // A device id is present at start, so the app offers a free account without the gift menu.
        setDeviceId("device-1");
        startApp(true);
        dialog(R.string.free_account_offer).positiveButton.performClick();
        assertTrue(waitFor(() -> activity.userEdit.getText().length() > 0, 60000));
        Map<String, String> request = service.received("FreeAccount").get(0);
        assertEquals("device-1", request.get("device_id"));
        String user = activity.userEdit.getText().toString();
        assertTrue(user.startsWith("free"));
        // The free account fills a "free…" username and a 6-character password. The username is
        // also kept in prefs under free_username.
        assertEquals(6, activity.passEdit.getText().length());
        assertEquals(user, prefs().getString("free_username", ""));
    }

    @Test
    public void giftMenuAsksBeforeGettingAFreeAccount() {
        setDeviceId("device-2");
        startApp(true);
        gift();
        MessageDialog d = dialog(R.string.free_account_desc);
        d.negativeButton.performClick();
        assertFalse(d.isShowing());
        gift();
        dialog(R.string.free_account_desc).positiveButton.performClick();
        assertTrue(waitFor(() -> activity.userEdit.getText().toString().startsWith("free"), 60000));
        assertEquals(1, service.received("FreeAccount").size());
    }

    @Test
    public void freeAccountFailuresShowTheirDialogs() {
        // No device id has been set yet, so the request carries no device_id and the failure
        // dialog shows.
        startApp(true);
        gift();
        dialog(R.string.free_account_desc).positiveButton.performClick();
        dialog(R.string.free_account_failed).positiveButton.performClick();
        assertNull(service.received("FreeAccount").get(0).get("device_id"));

        setDeviceId("device-3");
        gift();
        dialog(R.string.free_account_desc).positiveButton.performClick();
        assertTrue(waitFor(() -> activity.userEdit.getText().length() > 0, 60000));
        // A second free account for the same device ends in free_account_expired and a
        // DisableAccount request for that device, and the gift menu item is hidden.
        gift();
        dialog(R.string.free_account_desc).positiveButton.performClick();
        dialog(R.string.free_account_expired);
        assertTrue(waitFor(() -> !service.received("DisableAccount").isEmpty(), 60000));
        assertEquals("device-3", service.received("DisableAccount").get(0).get("device_id"));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(waitFor(() -> !toolbar.getMenu().findItem(R.id.action_gift).isVisible(), 60000));

        // With the service gone, the same request ends in the no-internet dialog instead.
        stopServiceNow();
        gift();
        dialog(R.string.free_account_desc).positiveButton.performClick();
        dialog(R.string.no_internet_is_available);
    }
}
