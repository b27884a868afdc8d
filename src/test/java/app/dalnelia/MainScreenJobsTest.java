/*
 * Robolectric tests of the main screen's jobs beyond connecting: the app update download and its
 * dialogs, the toolbar menu, the login options and input sanitizing, the connection clock, pings
 * and the account re-check, an empty mode list, taking over the old app's settings, and the rating
 * dialog. Each test starts a fresh WebServiceStub in setUp, adjusts its settings or the shared
 * preferences, and only then opens MainActivity through start(). Starting later would let the
 * activity read the defaults. Helpers wait for dialogs by title and drain the queue of started
 * activities. Every test stops the stub afterwards.
 */
package app.dalnelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.speedtest.ui.LoadingDialog;
import app.speedtest.ui.Logger;
import app.speedtest.ui.MessageDialog;
import app.vpn.core.UserAuthenticator;
import app.vpn.core.VpnSettings;
import stubs.StartApp;
import stubs.webservice.WebServiceStub;

import static app.dalnelia.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.waitFor;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /**
     * The web service stub for this test; its settings map is read by the app only when the
     * activity starts.
     */
    WebServiceStub service;
    /**
     * Kept so a test can later deliver a new intent, such as a notification's content intent, to
     * the same activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        linkFilesDir();
        // statics a new process starts without
        MessageDialog.instance = null;
        LoadingDialog.instance = null;
        UserAuthenticator.cachedUser = null;
        service = WebServiceStub.start();
        // A paid account is the default here; the menu test switches it back before starting.
        service.settings.put("free_account", "false");
    }

    @After
    public void stopService() {
        service.stop();
    }

    MainActivity start() throws Exception {
        // Both the controller and its activity are kept, because the helpers below read the
        // activity field.
        controller = open(true);
        return activity = controller.get();
    }

    /**
     * Waits up to 60 seconds for MessageDialog.instance to be showing with this exact title and
     * returns it. On timeout the assertion message is a dump of the screen.
     */
    MessageDialog dialog(int titleId) {
        String title = activity.getString(titleId);
        assertTrue(StartApp.screen(activity), waitFor(() -> MessageDialog.instance != null && MessageDialog.instance.isShowing()
                && MessageDialog.instance.titleView.getText().toString().equals(title), 60000));
        return MessageDialog.instance;
    }

    /** The next activity started with this action (skips others, e.g. the battery-optimization screen). */
    Intent started(String action) {
        // Each call takes intents off the shadow's queue, so intents skipped here are gone for
        // later calls.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (action.equals(i.getAction()))
                return i;
        throw new AssertionError("no activity started with " + action);
    }

    /**
     * Registers the package with the shadow package manager, so the app's checks for that package
     * find it installed.
     */
    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(App.context.getPackageManager()).installPackage(info);
    }

    SharedPreferences prefs(String name) {
        return App.context.getSharedPreferences(name, 0);
    }

    List<String> servers() {
        return Arrays.asList(activity.serverAdapter.values);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void newerVersionIsDownloadedAndARefusedUpdateIsNotifiedThenInstalledThroughTheFileProvider() throws Exception {
        service.settings.put("app_version", "2");
        start();
        MessageDialog update = dialog(R.string.new_version);
        File apk = new File(activity.getFilesDir(), "dalnelia.apk");
        // The stored download_size must equal the byte length of the downloaded file.
        // download_path must resolve to the same file, and download_version must match the served
        // app_version.
        assertEquals(String.valueOf(apk.length()), activity.settings.getString("download_size"));
        assertTrue(Files.isSameFile(apk.toPath(), Paths.get(activity.settings.getString("download_path"))));
        assertEquals("2", activity.settings.getString("download_version"));

        // Refusing the update in the dialog leads to a notification with id 2 instead of an
        // install.
        update.positiveButton.performClick();
        Notification n = notification(activity, 2);
        assertEquals(activity.getString(R.string.new_version_available), n.extras.getString(Notification.EXTRA_TITLE));
        // Delivers the notification's saved intent to the running activity, just as a tap would.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        // The activity first asks for the right to install unknown apps, waiting for a result. The
        // test grants the right in the package manager and then returns RESULT_OK.
        ShadowActivity.IntentForResult allow = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.intent.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(allow.intent, Activity.RESULT_OK, null);
        Intent install = started(Intent.ACTION_INSTALL_PACKAGE);
        // The package is handed over as a content URI on the files path, not as a file path. The
        // activity then finishes.
        assertEquals("content://app.dalnelia/files/dalnelia.apk", install.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void urgentUpdateLeadsToTheUpdateAndItsCloseEndsTheApp() throws Exception {
        service.settings.put("app_version", "2");
        service.settings.put("force_update", "true");
        start();
        MessageDialog urgent = dialog(R.string.new_urgent_version);
        // An urgent update dialog cannot be cancelled. Its negative button restarts MainActivity
        // with ACTION_UPDATE, and its positive button ends the app.
        assertFalse(shadowOf(urgent).isCancelable());
        urgent.negativeButton.performClick();
        assertEquals(MainActivity.class.getName(), started("ACTION_UPDATE").getComponent().getClassName());
        urgent.positiveButton.performClick();
        assertTrue(activity.isFinishing());
    }

    /** Serves file as the download named name: the error is logged and no dialog shows. */
    void downloadFails(String name, String file, String logged) throws Exception {
        service.settings.put("app_version", "2");
        service.settings.put("download_url", service.baseUrl + name);
        // Makes the stub serve this file as the download; the finally block restores the normal
        // package even when an assertion fails, so later tests still get a valid apk.
        WebServiceStub.apkFile = file;
        try {
            start();
            assertTrue(waitFor(() -> Logger.readLogFile(activity).contains(logged), 60000));
        } finally {
            WebServiceStub.apkFile = "target/resources.apk";
        }
        // The condition never holds, so this simply waits the full second, giving any late dialog
        // time to show before the check.
        waitFor(() -> false, 1000);
        assertFalse(StartApp.screen(activity).contains("== dialog"));
    }

    @Test
    public void failedDownloadIsLoggedAndShowsNothing() throws Exception {
        downloadFails("missing.apk", "target/missing.apk", "downloading new app error");
    }

    @Test
    public void downloadThatIsNotAPackageIsLoggedAsFailed() throws Exception {
        // a name no earlier test's package had
        downloadFails("broken.apk", "pom.xml", "downloading new app error: downloaded apk is not a valid package");
    }

    @Test
    public void menuOpensWebsiteTelegramSettingsAndSupportAndHidesTheGiftForAPaidAccount() throws Exception {
        service.settings.put("free_account", "true");
        service.settings.put("telegram_tg_url", "tg://resolve?domain=dalnelia");
        prefs("20speed").edit().putString("username", "Demo").putString("email", "Me@Example.org").commit();
        start();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The gift item shows for the free account once the menu is built; the Telegram item stays
        // hidden until a Telegram package is installed.
        assertTrue(waitFor(() -> menu.findItem(R.id.action_gift) != null && menu.findItem(R.id.action_gift).isVisible(), 60000));
        assertFalse(menu.findItem(R.id.action_telegram).isVisible());
        install("org.telegram.messenger");
        // Rebuilding the menu is what makes the newly installed package count.
        activity.supportInvalidateOptionsMenu();
        assertTrue(waitFor(() -> menu.findItem(R.id.action_telegram).isVisible(), 60000));

        menu.performIdentifierAction(R.id.action_website, 0);
        assertEquals(service.baseUrl, started(Intent.ACTION_VIEW).getDataString());
        menu.performIdentifierAction(R.id.action_telegram, 0);
        assertEquals("tg://resolve?domain=dalnelia", started(Intent.ACTION_VIEW).getDataString());
        menu.performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.action_support, 0);
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), support.getComponent().getClassName());
        assertEquals("demo", support.getStringExtra("username"));
        assertEquals("me@example.org", support.getStringExtra("email"));

        // Connecting with a valid account hides the gift item.
        selectMode(activity, "t");
        activity.passEdit.setText("demo123");
        click(R.id.btn_connect);
        assertTrue(waitFor(() -> !menu.findItem(R.id.action_gift).isVisible(), 60000));
    }

    @Test
    public void optionsAreAppliedAndTheChosenServerIsUsedAtConnect() throws Exception {
        // Stored before start, so the activity loads "allowed" as the app mode.
        prefs("20speed").edit().putString("app_mode", "allowed").commit();
        install("org.telegram.messenger");
        start();
        CheckBox show = activity.findViewById(R.id.chk_showpass);
        show.performClick();
        // Showing the password removes the transformation method; a second click puts the password
        // transformation back.
        assertNull(activity.passEdit.getTransformationMethod());
        show.performClick();
        assertTrue(activity.passEdit.getTransformationMethod() instanceof PasswordTransformationMethod);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_just_telegram).getVisibility());
        click(R.id.chk_just_telegram);
        // The just-Telegram box switches app_mode to "telegram" and, when cleared, back to the
        // mode stored before ("allowed").
        assertEquals("telegram", activity.settings.getString("app_mode"));
        click(R.id.chk_just_telegram);
        assertEquals("allowed", activity.settings.getString("app_mode"));

        // 'just Binance' lists the servers (and modes: the stored mode is selected) again
        assertEquals(Arrays.asList("sm", "de", "nl", "us"), servers());
        click(R.id.chk_just_binance);
        assertEquals("true", prefs("20speed").getString("just_binance", null));
        // With just Binance on, "us" drops out of the list; clearing the box brings back all four
        // servers.
        assertEquals(Arrays.asList("sm", "de", "nl"), servers());
        click(R.id.chk_just_binance);
        assertEquals(Arrays.asList("sm", "de", "nl", "us"), servers());
        // Each mode letter selects a protocol and its own server list: mode s leaves only sm and
        // de.
        selectMode(activity, "s");
        assertEquals(VpnSettings.Protocol.SS, activity.protocol);
        assertEquals(Arrays.asList("sm", "de"), servers());
        selectMode(activity, "g");
        assertEquals(VpnSettings.Protocol.WARP, activity.protocol);
        selectMode(activity, "t");
        assertEquals(VpnSettings.Protocol.VPN, activity.protocol);
        activity.serverSpinner.setSelection(servers().indexOf("nl"));
        // Typed input is sanitized as it is inserted: the leading space and the zero-width space
        // are dropped, so the name is "demo". In the password, é, the space and the newline are
        // dropped, leaving "demo123".
        activity.userEdit.getText().append(" de\u200bmo");
        activity.passEdit.getText().append("demo\u00e9 123\n");
        assertEquals("demo", activity.userEdit.getText().toString());
        click(R.id.btn_connect);
        // The chosen server is stored as country once the connect goes through. The login request
        // sent to the stub carries the sanitized credentials.
        assertTrue(waitFor(() -> "nl".equals(activity.settings.getString("country")), 60000));
        Map<String, String> login = service.received("getUserInfo").get(0);
        assertEquals("demo", login.get("username"));
        assertEquals("demo123", login.get("password"));
    }

    @Test
    public void onlyTheTypedPartOfATextIsSanitizedAndInserted() throws Exception {
        start();
        Editable user = activity.userEdit.getText();
        // Only the range 1 to 4 of "x de" is inserted, so " de" arrives and becomes "de". The
        // range 1 to 3 of "xmo" adds "mo", giving "demo".
        user.append("x de", 1, 4);
        user.append(new SpannableStringBuilder("xmo"), 1, 3);
        assertEquals("demo", user.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void connectionTimeIsCountedPingsCarryTrafficAndTheExpiredAccountIsCheckedAgain() throws Exception {
        // A ping rate of 2 lets several pings arrive within the wait below.
        service.settings.put("ping_rate", "2");
        // The stub's users map is private; reflection gives the live array for account "soon",
        // whose first element is its expiry in epoch seconds.
        Field users = WebServiceStub.class.getDeclaredField("users");
        users.setAccessible(true);
        long[] account = ((Map<String, long[]>) users.get(service)).get("soon");
        // Now plus 86400 seconds sets one day of validity, so the first login succeeds.
        account[0] = System.currentTimeMillis() / 1000 + 86400; // a day left
        start();
        selectMode(activity, "g");
        login(activity, "soon", "soon123");
        consent(activity);
        assertTrue(waitFor(() -> activity.state == MainActivity.ConnectionState.Connected
                && activity.apiClient.connected, 60000));
        Notification connected = notification(activity, 1);
        assertEquals(activity.getString(R.string.connected_to_server, "de"), connected.extras.getString(Notification.EXTRA_TITLE));
        TextView time = activity.findViewById(R.id.connection_time);
        // The clock text must reach at least 00:02, which shows it counts while connected.
        assertTrue(waitFor(() -> time.getText().toString().matches("00:0[2-9]"), 60000));
        assertTrue(waitFor(() -> service.received("Ping").stream().anyMatch(p -> Long.parseLong(p.get("tx")) > 0
                && Long.parseLong(p.get("rx")) >= 0), 60000));
        // Only the login has asked for user info so far; the pings did not.
        assertEquals(1, service.received("getUserInfo").size());

        // a day of connection later the account has run out at the web service
        account[0] = System.currentTimeMillis() / 1000 - 1;
        // Advancing the clock by a day brings on the account re-check. This makes a second
        // getUserInfo call, which now finds the expiry one second in the past.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        MessageDialog expired = dialog(R.string.error);
        assertEquals(activity.getString(R.string.account_expired), expired.messageView.getText().toString());
        assertEquals(2, service.received("getUserInfo").size());
        // The expired account ends the connection, and notification 1 is removed.
        assertTrue(waitFor(() -> activity.state == MainActivity.ConnectionState.Disconnected
                && notification(activity, 1) == null, 60000));
    }

    @Test
    public void servicesThatOfferNoModeLeaveTheModeListEmptyAndConnectSaysSo() throws Exception {
        // With only these two service lines, the mode list comes out empty.
        service.settings.put("services", "0:t:VPN:VPN\n0:s:Shadowsocks:Shadowsocks");
        start();
        assertTrue(activity.modeKeys.isEmpty());
        assertEquals(0, activity.modeSpinner.getCount());
        login(activity, "demo", "demo123");
        // Connect stops with server_list_is_empty before any user info is requested.
        assertEquals(activity.getString(R.string.server_list_is_empty), dialog(R.string.incomplete_info).messageView.getText().toString());
        assertTrue(service.received("getUserInfo").isEmpty());
    }

    @Test
    public void oldAppSettingsAreTakenOverOnceAndItsUninstallIsAsked() throws Exception {
        install("app.android_20speed");
        start();
        // When the old package is installed, the app sends RECEIVE_GET_SETTINGS addressed to that
        // package.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                "app.dalnelia.RECEIVE_GET_SETTINGS".equals(i.getAction()) && "app.android_20speed".equals(i.getPackage())));
        Intent put = new Intent("app.android_20speed.RECEIVE_PUT_SETTINGS");
        // The old app's reply fills the username field and stores the password, then the uninstall
        // dialog asks to remove the old app.
        App.context.sendBroadcast(put.putExtra("username", "olduser").putExtra("password", "oldpass"));
        MessageDialog uninstall = dialog(R.string.uninstall_title);
        assertEquals("olduser", activity.userEdit.getText().toString());
        assertEquals("oldpass", prefs("20speed").getString("password", null));
        uninstall.positiveButton.performClick();
        assertEquals("package:app.android_20speed", started(Intent.ACTION_DELETE).getDataString());

        // an account is stored now: later settings of the old app are ignored
        App.context.sendBroadcast(put.putExtra("username", "other"));
        // A plain half-second wait, so that a broadcast which was wrongly handled would have shown
        // by now.
        waitFor(() -> false, 500);
        assertEquals("olduser", activity.settings.getString("username"));
    }

    @Test
    public void ratingDialogShowsPastTwentyLaunchesAndTenDays() throws Exception {
        prefs("20speed").edit().putString("rating", "true").commit();
        // Eighteen launches so far, the first 11 days ago. The day condition is already met, and
        // the count decides.
        prefs("apprater").edit().putLong("launch_count", 18)
                .putLong("first_launch", System.currentTimeMillis() - 11 * 86400000L).commit();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=app.dalnelia"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        // A store activity resolving the market intent is needed, or there is nowhere to send the
        // user.
        shadowOf(App.context.getPackageManager()).addResolveInfoForIntent(market, store);

        // The first launch raises the count to 19, and no dialog shows yet.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(19, prefs("apprater").getLong("launch_count", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The second launch reaches 20 and shows the rating dialog.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(20, prefs("apprater").getLong("launch_count", 0));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals(activity.getString(R.string.rate_later), rate.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals(activity.getString(R.string.rate_never), rate.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        Button now = rate.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.rate_now), now.getText().toString());
        now.performClick();
        // The click is handled on the main looper, so it must run before the started intent and
        // the dont_show_again flag can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(market.getData(), started(Intent.ACTION_VIEW).getData());
        assertTrue(prefs("apprater").getBoolean("dont_show_again", false));
    }
}
