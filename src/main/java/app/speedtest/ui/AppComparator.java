package app.speedtest.ui;

import java.util.Comparator;

public class AppComparator implements Comparator
{
	public AppComparator(final PackageHelper helper) {
	}

	@Override
	public int compare(final Object obj1, final Object obj2) {
		return ((AppInfo)obj1).selected == ((AppInfo)obj2).selected ? ((AppInfo)obj1).label.compareToIgnoreCase(((AppInfo)obj2).label) : (((AppInfo)obj1).selected ? -1 : 1);
	}
}
