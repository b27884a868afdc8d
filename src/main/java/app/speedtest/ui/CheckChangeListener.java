/*
 * Sends user taps on a row's checkbox through the row's click handler so selection changes follow
 * one path.
 */
package app.speedtest.ui;

import android.widget.CompoundButton;

public class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
	public final AppListAdapter.AppViewHolder viewHolder;

	public CheckChangeListener(final AppListAdapter appListAdapter, final AppListAdapter.AppViewHolder viewHolder) {
		this.viewHolder = viewHolder;
	}

	@Override
	public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
		// isPressed separates a real tap from setChecked calls made during binding; the tap's
		// toggle is undone, and the row click toggles it again while recording the selection.
		if (compoundButton.isPressed()) {
			compoundButton.setChecked(!isChecked);
			this.viewHolder.itemLayout.callOnClick();
		}
	}

}
