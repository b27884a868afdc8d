/*
 * Robolectric tests that drive SettingsActivity and FeedbackActivity against a WebServiceStub,
 * which is started before each test and stopped after it. install registers fake packages in the
 * shadow package manager, each with one ColorDrawable icon per label kept in icons, so rows can
 * check every row's icon by identity and report labels with "+" for checked rows. The settings
 * test seeds per-mode app sets in prefs, then exercises row taps, search, select-all, mode changes
 * and both ways of closing the screen. The support test submits the feedback form and reads what
 * the stub received, and the crash test turns System.exit into a counted exception so that
 * FeedbackService can be run by hand.
 */
package app.dalnelia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.speedtest.ui.Logger;
import app.speedtest.ui.MessageDialog;
import app.tunnel.TunnelBroadcaster;
import stubs.webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.waitFor;

@RunWith(RobolectricTestRunner.class)
public class SettingsFeedbackTest {
    WebServiceStub service;
    Application app;
    SharedPreferences prefs;
    Map<String, Drawable> icons = new HashMap<>();
    /**
     * Captured when the test object is built, before any test opens MainActivity, so stopService
     * can put back the handler that was in place before MainActivity replaced it.
     */
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void startService() throws Exception {
        service = WebServiceStub.start();
        app = RuntimeEnvironment.getApplication();
        // The activities read this same preferences file, so anything committed here before an
        // activity is built becomes that activity's starting state.
        prefs = app.getSharedPreferences("20speed", Context.MODE_PRIVATE);
        // each test is a fresh process: the shared logger writes into this test's app
        Logger.getInstance().context = app;
    }

    @After
    public void stopService() {
        service.stop();
        Thread.setDefaultUncaughtExceptionHandler(handler); // MainActivity sets CrashReporter
    }

    void install(String pkg, String label, boolean system, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        // Keyed by label, so a label installed twice reuses one drawable; rows then uses
        // assertSame against the exact object given to the package manager, and the colour itself
        // does not matter.
        pm.setApplicationIcon(pkg, icons.computeIfAbsent(label, l -> new ColorDrawable(l.hashCode())));
        if (launcher) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Main";
            // Only packages with a launcher entry get a MAIN/LAUNCHER resolve entry; the settings
            // test expects Camera (system, launcher) to be listed and Hidden (system, no launcher)
            // not.
            pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        }
    }

    List<String> rows(SettingsActivity activity) {
        List<String> out = new ArrayList<>();
        RecyclerView list = activity.recycleView;
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so callers
        // first wait until the attached child count equals the expected number of items.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            CharSequence label = ((TextView) row.findViewById(R.id.Apk_Name)).getText();
            assertSame(icons.get(label.toString()), ((ImageView) row.findViewById(R.id.packageImage)).getDrawable());
            // A checked row named Beta yields "Beta+" and an unchecked Alpha yields "Alpha".
            out.add(label + (((CheckBox) row.findViewById(R.id.appSelect)).isChecked() ? "+" : ""));
        }
        return out;
    }

    @Test
    public void settingsShowModesAndStoreTheCheckedAppsPerMode() {
        install("com.example.alpha", "Alpha", false, false);
        install("com.example.beta", "Beta", false, false);
        install("com.example.camera", "Camera", true, true);
        install("com.example.hidden", "Hidden", true, false);
        // Each mode keeps its own set, so Beta is checked under "allowed" while Alpha is checked
        // only under "not_allowed"; commit writes synchronously before the activity is built.
        prefs.edit().putString("app_mode", "allowed")
                .putStringSet("apps_allowed", new HashSet<>(Arrays.asList("com.example.beta")))
                .putStringSet("apps_not_allowed", new HashSet<>(Arrays.asList("com.example.alpha"))).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Apps load asynchronously; three rows means the four installed packages minus Hidden.
        assertTrue(waitFor(() -> activity.loadingLayout.getVisibility() == View.GONE
                && activity.recycleView.getChildCount() == 3, 60000));
        assertEquals(4, activity.appModeSpinner.getCount());
        assertEquals("Only the chosen apps", activity.appModeSpinner.getSelectedItem());
        assertEquals("Only the apps checked below go through the VPN.", activity.appModeDesc.getText().toString());
        View search = activity.findViewById(R.id.action_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.VISIBLE, activity.selectAllCheckBox.getVisibility());
        // Checked apps sort first: Beta+ leads, then Alpha and Camera.
        assertEquals(Arrays.asList("Beta+", "Alpha", "Camera"), rows(activity));

        // a tap on a row checks it and stores the selection of this mode
        activity.recycleView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item).performClick();
        // Tapping position 1 (Alpha) adds it to the "allowed" set next to the Beta already stored.
        assertEquals(new HashSet<>(Arrays.asList("com.example.alpha", "com.example.beta")), prefs.getStringSet("apps_allowed", null));

        // the search filters by label; select-all toggles the rows shown and stores every checked app
        ((SearchView) search).setQuery("CAM", false);
        // "CAM" in upper case still matches "Camera", so the filter ignores case; both the adapter
        // count and the attached children must drop to one.
        assertTrue(waitFor(() -> activity.appAdapter.getItemCount() == 1 && activity.recycleView.getChildCount() == 1, 60000));
        assertEquals(Arrays.asList("Camera"), rows(activity));
        // The click is made while the box reports pressed, as a finger tap would be. Select-all
        // adds only the one shown row, Camera, and Alpha and Beta stay stored.
        activity.selectAllCheckBox.setPressed(true);
        activity.selectAllCheckBox.performClick();
        activity.selectAllCheckBox.setPressed(false);
        assertEquals(new HashSet<>(Arrays.asList("com.example.alpha", "com.example.beta", "com.example.camera")),
                prefs.getStringSet("apps_allowed", null));
        ((SearchView) search).setQuery("", false);

        // mode 3 shows the apps left out, mode 0 hides the list
        activity.appModeSpinner.setSelection(3);
        // Index 3 is the "not_allowed" mode; the list reloads with that mode's own set, where
        // Alpha is checked and therefore sorted first.
        assertTrue(waitFor(() -> activity.recycleView.getChildCount() == 3 && rows(activity).get(0).equals("Alpha+"), 60000));
        assertEquals(Arrays.asList("Alpha+", "Beta", "Camera"), rows(activity));
        // Changing the spinner stores the mode key at once.
        assertEquals("not_allowed", prefs.getString("app_mode", null));
        activity.appModeSpinner.setSelection(0);
        // Index 0 lists no apps: the list and search are gone, while select-all is INVISIBLE
        // rather than GONE.
        assertTrue(waitFor(() -> activity.recycleLayout.getVisibility() == View.GONE, 60000));
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(View.INVISIBLE, activity.selectAllCheckBox.getVisibility());
        assertEquals("Every app goes through the VPN.", activity.appModeDesc.getText().toString());

        // a swipe from the right edge closes the screen
        View root = activity.findViewById(android.R.id.content);
        // The swipe starts at 95% of the width and moves left to 30% within 20 ms.
        float w = root.getWidth(), y = root.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.95f, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w * 0.7f, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, w * 0.3f, y, 0));
        assertTrue(activity.isFinishing());
        // A second activity checks that the toolbar home item closes the screen too.
        SettingsActivity other = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(other).clickMenuItem(android.R.id.home);
        assertTrue(other.isFinishing());
    }

    /**
     * Only the comment is typed; the name and email fields keep whatever the activity filled in
     * from prefs or the intent.
     */
    FeedbackActivity support(Intent intent, String comment) {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        activity.commentInput.setText(comment);
        activity.findViewById(R.id.btn_submit).performClick();
        return activity;
    }

    /**
     * MessageDialog.instance holds the last dialog shown, so this checks the most recent dialog's
     * title and message.
     */
    boolean dialogShows(String title, String message) {
        MessageDialog dialog = MessageDialog.instance;
        return dialog != null && dialog.isShowing() && dialog.titleView.getText().toString().equals(title)
                && dialog.messageView.getText().toString().equals(message);
    }

    @Test
    public void supportSendsTheMessageWithTheLogOrSaysWhyNot() {
        // Stored in mixed case; the assertions below expect the form and the request to carry them
        // in lower case.
        prefs.edit().putString("username", "Demo").putString("email", "Demo@Example.com").commit();
        MainActivity main = MainScreen.open().get();
        shadowOf(main).clickMenuItem(R.id.action_support);
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it took; started activities other
        // than FeedbackActivity are drained and skipped.
        assertTrue(waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(FeedbackActivity.class.getName()), 60000));
        // The menu's intent is reused so every later submission starts FeedbackActivity as the
        // menu did.
        Intent menu = started[0];
        // An empty comment only shows a dialog: the first request the stub records is the later
        // successful one.
        FeedbackActivity empty = support(menu, "");
        assertEquals("demo", empty.usernameInput.getText().toString());
        assertEquals("demo@example.com", empty.emailInput.getText().toString());
        assertTrue(dialogShows("Missing information", "Please fill in every field."));
        MessageDialog.instance.dismiss();

        // A known line is logged so that the log sent with the message can be matched against it.
        Logger.getInstance().writeLog(android.util.Log.INFO, "20speed", "log line before the message");
        FeedbackActivity sent = support(menu, "It stops after a minute");
        assertTrue(waitFor(sent::isFinishing, 60000));
        assertEquals("Your message was sent.", ShadowToast.getTextOfLatestToast());
        assertEquals("demo@example.com", prefs.getString("email", null));
        Map<String, String> request = service.received("Feedback").get(0);
        assertEquals("demo", request.get("username"));
        assertEquals("demo@example.com", request.get("email"));
        assertEquals("It stops after a minute", request.get("comment"));
        String log = Logger.readLogFile(app);
        assertTrue(log.contains("log line before the message"));
        // The log field is Base64 of the whole log file, not just the new line.
        assertEquals(log, new String(Base64.decode(request.get("log"), Base64.DEFAULT)));

        // The "email" extra overrides the address; this request is still recorded by the stub as
        // the second Feedback, but its answer makes the activity show the error dialog and stay
        // open.
        FeedbackActivity refused = support(new Intent(menu).putExtra("email", "demo"), "It stops after a minute");
        assertTrue(waitFor(() -> dialogShows("Error", "Your message could not be sent."), 60000));
        assertFalse(refused.isFinishing());
        MessageDialog.instance.dismiss();

        File logFile = new File(app.getFilesDir(), "20speed.log"); // a log that cannot be written or read
        // Replacing the log file with a directory makes it unreadable; the third request is still
        // sent, with an empty log.
        assertTrue(logFile.delete() && logFile.mkdir());
        FeedbackActivity unlogged = support(menu, "It stops after a minute");
        assertTrue(waitFor(unlogged::isFinishing, 60000));
        assertEquals("", service.received("Feedback").get(2).get("log"));

        // With no active network the activity refuses before sending, so the stub's count stays at
        // three.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FeedbackActivity offline = support(menu, "It stops after a minute");
        assertTrue(waitFor(() -> dialogShows("No internet", "No internet connection is available."), 60000));
        assertFalse(offline.isFinishing());
        assertEquals(3, service.received("Feedback").size());
    }

    /**
     * Lets every permission check pass but counts each System.exit and throws instead, so the test
     * JVM keeps running after the app's crash handler exits.
     */
    static class NoExit extends SecurityManager {
        int exits;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            exits++;
            throw new SecurityException("exit " + status);
        }
    }

    /** Runs the FeedbackService the app started, as its own process would, until it exits. */
    Map<String, String> runFeedbackService(NoExit guard) {
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(FeedbackService.class.getName()), 60000));
        Intent intent = started[0];
        // Both counts are taken before the service starts, so the checks below look only at this
        // run's exit and request.
        int before = guard.exits, sent = service.received("Feedback").size();
        FeedbackService feedback = Robolectric.buildService(FeedbackService.class, intent).create().get();
        // onStartCommand is called directly; building the service only runs onCreate.
        feedback.onStartCommand(intent, 0, 1);
        try {
            waitFor(() -> guard.exits > before, 60000);
        } catch (RuntimeException exit) {
            // the exit thrown by the guard out of the service's answer handler
        }
        // Each run must end in exactly one exit and a stopSelf.
        assertEquals(before + 1, guard.exits);
        assertTrue(shadowOf(feedback).isStoppedBySelf());
        // The request at index sent is the one this run produced.
        return service.received("Feedback").get(sent);
    }

    @Test
    public void crashAndConnectionFailureSendTheLogThroughFeedbackService() throws Exception {
        MainScreen.open();
        NoExit guard = new NoExit();
        // Installed before the crash so the exit called by the crash handler MainActivity set up
        // is caught.
        System.setSecurityManager(guard);
        String logBefore = Logger.readLogFile(app);
        try {
            // The uncaught exception reaches the default handler, which exits once and starts
            // FeedbackService.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash in test");
            });
            crashing.start();
            crashing.join();
            assertEquals(1, guard.exits);
            Map<String, String> report = runFeedbackService(guard);
            String log = new String(Base64.decode(report.get("log"), Base64.DEFAULT));
            assertTrue(log.contains("IllegalStateException: crash in test"));
            // The report's log contains the whole log as it was before the crash, including the
            // startup line.
            assertTrue(logBefore.contains("app started") && log.contains(logBefore));
            assertEquals(prefs.getString("client_id", null), report.get("client_id"));
            assertEquals("", report.get("comment"));

            // A tunnel-failure broadcast also starts FeedbackService, whose log carries the
            // connection failure.
            TunnelBroadcaster.sendTunnelFailed(app);
            Map<String, String> failure = runFeedbackService(guard);
            assertTrue(new String(Base64.decode(failure.get("log"), Base64.DEFAULT)).contains("connection failed"));
        } finally {
            // Cleared in finally so later tests run with normal exit behaviour even after a failed
            // assertion.
            System.setSecurityManager(null);
        }
    }
}
