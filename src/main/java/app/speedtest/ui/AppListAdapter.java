/*
 * Shows installed apps as a checkable RecyclerView list. loadAppsTask builds the app list once
 * into packageHelper.apps and marks each entry selected when its package is in selectedPackages.
 * It then sorts the list and copies it into visibleApps, posting message 1 before and message 2
 * after so UiHandler can show and hide the loading view. The filter narrows filteredApps by label
 * into visibleApps, and row clicks update the selected flags in place. Code that touches the
 * screen casts the static settingsCallback to SettingsActivity.AppSelectionSaver, so that listener
 * must be set before the list is attached or loaded.
 */
package app.speedtest.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dalnelia.R;
import app.dalnelia.SettingsActivity;
import app.dalnelia.SettingsActivity.AppSelectionSaver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppListAdapter extends RecyclerView.Adapter implements Filterable
{
	/**
	 * The list the RecyclerView shows; it is cleared and refilled in place rather than replaced,
	 * and bind positions index into it.
	 */
	public ArrayList<AppInfo> visibleApps;
    /**
     * The list the text filter searches; after loading or an empty query it is the same object as
     * packageHelper.apps, so a query always searches every app rather than the previous result.
     */
    public ArrayList<AppInfo> filteredApps;
    /**
     * Package names chosen earlier; read during loading to set each AppInfo.selected, while row
     * clicks change only the flags, not this set.
     */
    public Set<String> selectedPackages;
    public Typeface typeface;
    public Context context;
    public PackageHelper packageHelper;

    public static interface SettingsListener
    {
        void onSettingsChanged();
    }

    /**
     * Shared by every adapter instance; it is cast to AppSelectionSaver in several places, so any
     * other implementation raises ClassCastException.
     */
    public static SettingsListener settingsCallback;

    /**
     * Holds the views of one settings_apps_item row; the ids looked up must exist in that layout.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView nameText;
        public android.widget.ImageView iconView;
        public android.widget.CheckBox checkBox;
        public android.widget.RelativeLayout itemLayout;

        public AppViewHolder(final View view) {
            super(view);
            view.setOnClickListener(this);
            this.nameText = view.findViewById(R.id.Apk_Name);
            this.iconView = view.findViewById(R.id.packageImage);
            this.checkBox = view.findViewById(R.id.appSelect);
            this.itemLayout = view.findViewById(R.id.item);
        }

        @Override
        public void onClick(final View view) {
            this.getAdapterPosition();
            throw new NullPointerException();
        }
    }

    public Filter filter = new Filter()
    {
    	// Filter runs this on a worker thread. An empty query restores the full sorted list;
    	// otherwise rows whose lowercased label contains the trimmed, lowercased query are kept,
    	// so " Not" matches both Notes and My notebook.
    	@Override
    	public android.widget.Filter.FilterResults performFiltering(CharSequence constraint) {
    		final ArrayList<AppInfo> list = new ArrayList<AppInfo>();
    		if (constraint == null || constraint.length() == 0) {
    			final PackageHelper packageHelper = AppListAdapter.this.packageHelper;
    			final ArrayList<AppInfo> apps = packageHelper.apps;
    			// Sorting again moves rows selected since the last load to the top.
    			Collections.sort(apps, new AppComparator(packageHelper));
    			filteredApps = (packageHelper.apps = apps);
    			list.addAll(filteredApps);
    		}
    		else {
    			for (final AppInfo appInfo : filteredApps) {
    				if (appInfo.label.toLowerCase().contains(constraint.toString().trim().toLowerCase())) {
    					list.add(appInfo);
    				}
    			}
    		}
    		final FilterResults filterResults = new FilterResults();
    		filterResults.values = list;
    		return filterResults;
    	}

    	// Runs on the UI thread: copies the results into visibleApps, redraws, and recomputes the
    	// select-all box for the rows now shown.
    	@Override
    	public void publishResults(final CharSequence charSequence, final FilterResults filterResults) {
    		visibleApps.clear();
    		visibleApps.addAll((ArrayList)filterResults.values);
    		notifyDataSetChanged();
    		((AppSelectionSaver)AppListAdapter.settingsCallback).activity.selectAllCheckBox.setChecked(allSelected());
    	}
    };

    public AppListAdapter(final Context context, final Set<String> packages) {
        this.context = context;
        this.selectedPackages = packages;
        this.packageHelper = new PackageHelper(context);
        this.filteredApps = new ArrayList<AppInfo>();
        this.visibleApps = new ArrayList<AppInfo>();
        // A Handler built with no looper binds to the constructing thread's looper, so the adapter
        // must be created on the UI thread for the handler's view changes to run there.
        this.handler = new UiHandler();
        this.loadAppsTask = new Runnable() {
        	
        	// Does no view work itself; the screen changes only through the two handler messages
        	// it sends.
        	@Override
            public void run() {
        		handler.sendEmptyMessage(1);
        		final PackageHelper packageHelper = AppListAdapter.this.packageHelper;
        		final Set<String> set = selectedPackages;
        		// The package manager is queried only while the list is empty, so later runs reuse
        		// the cached entries and just refresh their selected flags.
        		if (packageHelper.apps.size() == 0) {
        			// Packages with a launcher activity or a leanback launcher activity count as
        			// launchable for the filter below.
        			final Intent launcherIntent = new Intent("android.intent.action.MAIN");
        			launcherIntent.addCategory("android.intent.category.LAUNCHER");
        			final List launcherActivities = packageHelper.packageManager.queryIntentActivities(launcherIntent, 0);
        			final HashSet<String> launcherPackages = new HashSet<String>();
        			for (int i = 0; i < launcherActivities.size(); ++i) {
        				launcherPackages.add(((ResolveInfo)launcherActivities.get(i)).activityInfo.packageName);
        			}
        			final Intent leanbackIntent = new Intent("android.intent.action.MAIN");
        			leanbackIntent.addCategory("android.intent.category.LEANBACK_LAUNCHER");
        			final List leanbackActivities = packageHelper.packageManager.queryIntentActivities(leanbackIntent, 0);
        			final HashSet<String> leanbackPackages = new HashSet<String>();
        			for (int j = 0; j < leanbackActivities.size(); ++j) {
        				leanbackPackages.add(((ResolveInfo)leanbackActivities.get(j)).activityInfo.packageName);
        			}
        			final List<ApplicationInfo> installedApps = packageHelper.packageManager.getInstalledApplications(0);
        			for (final ApplicationInfo applicationInfo : installedApps) {
        				// skip this app and system apps that are neither updated nor launchable
        				if (!applicationInfo.packageName.equals(packageHelper.context.getPackageName()) && (((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0x0) || ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0x0 || launcherPackages.contains(applicationInfo.packageName) || leanbackPackages.contains(applicationInfo.packageName)))) {
        					final AppInfo appInfo = new AppInfo();
        					appInfo.label = packageHelper.getLabel(applicationInfo.packageName);
        					appInfo.packageName = applicationInfo.packageName;
        					appInfo.icon = packageHelper.getIcon(appInfo.packageName);
        					packageHelper.apps.add(appInfo);
        				}
        			}
        		}
        		// Flags are rewritten from the set on every run, so a package removed from
        		// selectedPackages shows unchecked after the next load.
        		for (final AppInfo appInfo : packageHelper.apps) {
        			if (set.contains(appInfo.packageName)) {
        				appInfo.selected = true;
        			}
        			else {
        				appInfo.selected = false;
        			}
        		}
                final ArrayList<AppInfo> apps = packageHelper.apps;
                Collections.sort(apps, new AppComparator(packageHelper));
                filteredApps = (packageHelper.apps = apps);
                visibleApps.clear();
                visibleApps.addAll(filteredApps);
                // Message 2 is sent last so the redraw and select-all update happen after both
                // lists hold the new entries.
                handler.sendEmptyMessage(2);
        	}
        };
    }
    
    @Override
    public int getItemCount() {
        return this.visibleApps.size();
    }
    
    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
    	// a settings listener must be set before the list is attached
    	if (AppListAdapter.settingsCallback == null) {
    		throw new NullPointerException();
    	}
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Icon and label are filled lazily and stored back on the AppInfo, so a missing value is
        // looked up once and then served from the entry.
        final AppViewHolder appViewHolder = (AppViewHolder)holder;
        final String packageName = this.visibleApps.get(position).packageName;
        Drawable icon;
        if (this.visibleApps.get(position).icon == null) {
            icon = this.visibleApps.get(position).icon = this.packageHelper.getIcon(packageName);
        }
        else {
            icon = this.visibleApps.get(position).icon;
        }
        String label;
        if (this.visibleApps.get(position).label == null) {
            label = this.visibleApps.get(position).label = this.packageHelper.getLabel(packageName);
        }
        else {
            label = this.visibleApps.get(position).label;
        }
        appViewHolder.nameText.setText(label);
        if (this.typeface != null) {
            appViewHolder.nameText.setTypeface(this.typeface);
        }

        appViewHolder.iconView.setImageDrawable(icon);
        // setChecked runs while the previous bind's listener is still attached;
        // CheckChangeListener ignores changes that are not from a press, so this update toggles
        // nothing.
        appViewHolder.checkBox.setChecked(this.visibleApps.get(position).selected);
        // Fresh listeners on every bind keep clicks tied to the holder currently showing this row.
        appViewHolder.checkBox.setOnCheckedChangeListener(new CheckChangeListener(this, appViewHolder));
        appViewHolder.itemLayout.setOnClickListener(new ItemClickListener(this, appViewHolder));
    }

    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        return new AppViewHolder(LayoutInflater.from(this.context).inflate(R.layout.settings_apps_item, viewGroup, false));
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position, final List payloads) {
        // Payloads are ignored and the row is fully rebound.
        this.onBindViewHolder((AppViewHolder)holder, position);
    }
    

    public class UiHandler extends Handler
    {
        @Override
        public void handleMessage(final Message message) {
            // Message 1 shows the loading view, unchecks select-all and starts the progress
            // drawable if it animates; message 2 redraws the list, hides the loading view and sets
            // select-all from the adapter's state; other codes do nothing.
            switch (message.what) {
                default: {
                    return;
                }
                case 1: {
                    final AppSelectionSaver saver = (AppSelectionSaver)AppListAdapter.settingsCallback;
                    saver.activity.loadingLayout.setVisibility(View.VISIBLE);
                    saver.activity.selectAllCheckBox.setChecked(false);
                    if (saver.progress instanceof Animatable) ((Animatable) saver.progress).start();
                    return;
                }
                case 2: {
                    AppListAdapter.this.notifyDataSetChanged();
                    final AppSelectionSaver saver = (AppSelectionSaver)AppListAdapter.settingsCallback;
                    saver.activity.loadingLayout.setVisibility(View.GONE);
                    final SettingsActivity activity = saver.activity;
                    activity.selectAllCheckBox.setChecked(activity.appAdapter.allSelected());
                }
            }
        }
    }

    
    public final UiHandler handler;
    public Runnable loadAppsTask;
    
    public boolean allSelected() {
        // An empty list reports false so select-all is not ticked when nothing is shown; only
        // visibleApps is checked, so with a filter active the answer covers just the matching
        // rows.
        if (this.visibleApps.size() == 0) {
            return false;
        }
        for (final AppInfo appInfo : this.visibleApps) {
            if (!appInfo.selected) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public Filter getFilter() {
        return this.filter;
    }
    
}
