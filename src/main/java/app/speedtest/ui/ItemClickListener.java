/*
 * Toggles a row's selection on click: flips the checkbox, stores the new state on the AppInfo at
 * the holder's position, updates select-all and then notifies the settings listener.
 */
package app.speedtest.ui;

import android.view.View;
import android.widget.CheckBox;

import app.dalnelia.R;
import app.dalnelia.SettingsActivity.AppSelectionSaver;

public class ItemClickListener implements View.OnClickListener
{
	public final AppListAdapter adapter;
	public final AppListAdapter.AppViewHolder holder;

	public ItemClickListener(final AppListAdapter adapter, final AppListAdapter.AppViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void onClick(final View view) {
		final CheckBox checkBox = view.findViewById(R.id.appSelect);
		final boolean checked = !checkBox.isChecked();
		checkBox.setChecked(checked);
		// The position is read at click time, so a recycled holder writes to the row it currently
		// shows.
		this.adapter.visibleApps.get(this.holder.getAdapterPosition()).selected = checked;
		final AppListAdapter.SettingsListener settingsCallback = AppListAdapter.settingsCallback;
		final boolean allSelected = this.adapter.allSelected();
		((AppSelectionSaver)settingsCallback).activity.selectAllCheckBox.setChecked(allSelected);
		// The listener is called only after the flag and the select-all box are updated, so it
		// sees the new state.
		settingsCallback.onSettingsChanged();
	}
}
