/*
 * Looks up app icons and labels from PackageManager with fallbacks, and holds the apps list that
 * AppListAdapter fills once and then reuses as its cache.
 */
package app.speedtest.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PackageHelper
{
	public Context context;
	/**
	 * Sorted and reassigned by AppListAdapter; after each load it is the same object as the
	 * adapter's filteredApps.
	 */
	public ArrayList<AppInfo> apps;
	public final PackageManager packageManager;
	
	public PackageHelper(final Context context) {
        this.context = context;
        this.apps = new ArrayList<AppInfo>();
        this.packageManager = this.context.getPackageManager();
    }
    
    public Drawable getIcon(final String packageName) {
        Drawable applicationIcon;
        try {
            // A package that is not installed gets the system default app icon instead of none, so
            // rows always have an image.
            applicationIcon = this.packageManager.getApplicationIcon(packageName);
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
            applicationIcon = ContextCompat.getDrawable(this.context, android.R.drawable.sym_def_app_icon);
        }
        return applicationIcon;
    }
    
    /**
     * Missing packages are labelled Unknown rather than throwing, so a row can still be built when
     * the package cannot be found.
     */
    public String getLabel(final String packageName) {
        String applicationLabel;
        try {
            ApplicationInfo applicationInfo = null;
            applicationInfo = this.packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                applicationLabel = (String)this.packageManager.getApplicationLabel(applicationInfo);
            }
            else {
                applicationLabel = "Unknown";
            }
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
            applicationLabel = "Unknown";
        }
        return applicationLabel;
    }
    
}
