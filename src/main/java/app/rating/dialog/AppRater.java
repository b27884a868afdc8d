/*
 * Holds the texts, preference keys and store intent for a rating prompt, and shows it as a
 * three-button AlertDialog. Every button writes through the caller's SharedPreferences.Editor.
 * Callers fill title, the button texts, the limits and rateIntent before showing.
 */
package app.rating.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Asks for a store rating. MainActivity counts launches and days in prefsName and calls
 * showRateDialog once both limits have passed.
 */
public class AppRater {
    public Context context;
    public String packageName;
    public String storeUrlFormat = "market://details?id=%s";
    public String prefsName = "apprater";
    public String dontShowKey = "dont_show_again";
    public String launchCountKey = "launch_count";
    public String firstLaunchKey = "first_launch";
    public int daysUntilPrompt;
    public int launchesUntilPrompt;
    public String title;
    public String explanation;
    public String rateNowText;
    public String laterText;
    public String neverText;
    public Intent rateIntent;

    public AppRater(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
    }

    // Rate now opens the store page and never asks again; later starts the count anew; never
    // stops asking.
    public void showRateDialog(final Context context, final SharedPreferences.Editor editor, long firstLaunch) {
        // Later resets the launch count to 0 and the first-launch time to now, so both limits
        // start over. For example, with daysUntilPrompt 3 and launchesUntilPrompt 7, the prompt
        // can return three days and seven launches after that tap.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(explanation)
                .setPositiveButton(rateNowText, (dialog, which) -> {
                    // apply writes the flag in the background; the store intent opens without
                    // waiting for it.
                    editor.putBoolean(dontShowKey, true).apply();
                    context.startActivity(rateIntent);
                })
                .setNeutralButton(laterText, (dialog, which) -> editor.putLong(launchCountKey, 0)
                        .putLong(firstLaunchKey, System.currentTimeMillis()).apply())
                .setNegativeButton(neverText, (dialog, which) -> editor.putBoolean(dontShowKey, true).apply())
                .show();
    }
}
