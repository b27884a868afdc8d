/*
 * One row of the app list: label, package, icon and whether it is chosen.
 */
package app.speedtest.ui;

import android.graphics.drawable.Drawable;

public class AppInfo
{
	public String label;
	public String packageName;
	public Drawable icon;
	public boolean selected;
}
