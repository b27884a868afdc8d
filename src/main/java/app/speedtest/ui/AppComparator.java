/*
 * Orders AppInfo rows with selected apps first, then alphabetically by label ignoring case; the
 * helper passed to the constructor is not used.
 */
package app.speedtest.ui;

import java.util.Comparator;

public class AppComparator implements Comparator
{
	public AppComparator(final PackageHelper helper) {
	}

	@Override
	public int compare(final Object first, final Object second) {
		// A selected Zeta sorts before an unselected Alpha, while two unselected rows alpha and
		// Beta compare by label alone.
		return ((AppInfo)first).selected == ((AppInfo)second).selected ? ((AppInfo)first).label.compareToIgnoreCase(((AppInfo)second).label) : (((AppInfo)first).selected ? -1 : 1);
	}
}
