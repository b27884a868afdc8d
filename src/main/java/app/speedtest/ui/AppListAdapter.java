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
	public ArrayList<AppInfo> visibleApps;
    public ArrayList<AppInfo> filteredApps;
    public Set<String> selectedPackages;
    public Typeface typeface;
    public Context context;
    public PackageHelper packageHelper;

    public static interface SettingsListener
    {
        void onSettingsChanged();
    }

    public static SettingsListener settingsCallback;

    public static class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView nameText;
        public android.widget.ImageView iconView;
        public android.widget.CheckBox checkBox;
        public android.widget.RelativeLayout itemLayout;

        public AppViewHolder(final View view) {
            super(view);
            view.setOnClickListener((View.OnClickListener)this);
            this.nameText = (TextView)view.findViewById(R.id.Apk_Name);
            this.iconView = (android.widget.ImageView)view.findViewById(R.id.packageImage);
            this.checkBox = (android.widget.CheckBox)view.findViewById(R.id.appSelect);
            this.itemLayout = (android.widget.RelativeLayout)view.findViewById(R.id.item);
        }

        @Override
        public void onClick(final View view) {
            this.getAdapterPosition();
            throw new NullPointerException();
        }
    }

    public Filter filter = new Filter()
    {
    	@Override
    	public android.widget.Filter.FilterResults performFiltering(CharSequence s) {
    		final ArrayList<AppInfo> list = new ArrayList<AppInfo>();
    		if (s == null || s.length() == 0) {
    			final PackageHelper packageHelper = AppListAdapter.this.packageHelper;
    			final ArrayList<AppInfo> apps = packageHelper.apps;
    			Collections.sort(apps, new AppComparator(packageHelper));
    			filteredApps = (packageHelper.apps = apps);
    			list.addAll(filteredApps);
    		}
    		else {
    			for (final AppInfo appInfo : filteredApps) {
    				if (appInfo.label.toLowerCase().contains(s.toString().trim().toLowerCase())) {
    					list.add(appInfo);
    				}
    			}
    		}
    		final FilterResults filterResults = new FilterResults();
    		filterResults.values = list;
    		return filterResults;
    	}

    	@Override
    	public void publishResults(final CharSequence charSequence, final FilterResults filterResults) {
    		visibleApps.clear();
    		visibleApps.addAll((ArrayList)filterResults.values);
    		notifyDataSetChanged();
    		((AppSelectionSaver)AppListAdapter.settingsCallback).activity.selectAllCheckBox.setChecked(allSelected());
    	}
    };

    public AppListAdapter(final Context context, final Set<String> object) {
        this.context = context;
        this.selectedPackages = (Set<String>)object;
        this.packageHelper = new PackageHelper(context);
        this.filteredApps = new ArrayList<AppInfo>();
        this.visibleApps = new ArrayList<AppInfo>();
        this.handler = new UiHandler();
        this.loadAppsTask = new Runnable() {
        	
        	@Override
            public void run() {
        		handler.sendEmptyMessage(1);
        		final PackageHelper packageHelper = AppListAdapter.this.packageHelper;
        		final Set<String> set = selectedPackages;
        		if (packageHelper.apps.size() == 0) {
        			final Intent intent = new Intent("android.intent.action.MAIN");
        			intent.addCategory("android.intent.category.LAUNCHER");
        			final List launcherActivities = packageHelper.packageManager.queryIntentActivities(intent, 0);
        			final HashSet<String> set2 = new HashSet<String>();
        			for (int i = 0; i < launcherActivities.size(); ++i) {
        				set2.add(((ResolveInfo)launcherActivities.get(i)).activityInfo.packageName);
        			}
        			final Intent intent2 = new Intent("android.intent.action.MAIN");
        			intent2.addCategory("android.intent.category.LEANBACK_LAUNCHER");
        			final List leanbackActivities = packageHelper.packageManager.queryIntentActivities(intent2, 0);
        			final HashSet<String> set3 = new HashSet<String>();
        			for (int j = 0; j < leanbackActivities.size(); ++j) {
        				set3.add(((ResolveInfo)leanbackActivities.get(j)).activityInfo.packageName);
        			}
        			final List<ApplicationInfo> installedApps = packageHelper.packageManager.getInstalledApplications(0);
        			for (final ApplicationInfo applicationInfo : installedApps) {
        				// skip this app and system apps that are neither updated nor launchable
        				if (!applicationInfo.packageName.equals((Object)packageHelper.context.getPackageName()) && (((applicationInfo.flags & 0x80) != 0x0) || ((applicationInfo.flags & 0x1) == 0x0 || set2.contains((Object)applicationInfo.packageName) || set3.contains((Object)applicationInfo.packageName)))) {
        					final AppInfo appInfo = new AppInfo();
        					appInfo.label = packageHelper.getLabel(applicationInfo.packageName);
        					appInfo.packageName = applicationInfo.packageName;
        					appInfo.icon = packageHelper.getIcon(appInfo.packageName);
        					packageHelper.apps.add(appInfo);
        				}
        			}
        		}
        		for (final AppInfo appInfo2 : packageHelper.apps) {
        			if (set.contains((Object)appInfo2.packageName)) {
        				appInfo2.selected = true;
        			}
        			else {
        				appInfo2.selected = false;
        			}
        		}
                final ArrayList<AppInfo> apps = packageHelper.apps;
                Collections.sort(apps, new AppComparator(packageHelper));
                filteredApps = (packageHelper.apps = apps);
                visibleApps.clear();
                visibleApps.addAll(filteredApps);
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
    public void onBindViewHolder(final RecyclerView.ViewHolder z, final int n) {
        final AppViewHolder appViewHolder = (AppViewHolder)z;
        final String packageName = this.visibleApps.get(n).packageName;
        Drawable icon;
        if (this.visibleApps.get(n).icon == null) {
            icon = this.visibleApps.get(n).icon = this.packageHelper.getIcon(packageName);
        }
        else {
            icon = this.visibleApps.get(n).icon;
        }
        String label;
        if (this.visibleApps.get(n).label == null) {
            label = this.visibleApps.get(n).label = this.packageHelper.getLabel(packageName);
        }
        else {
            label = this.visibleApps.get(n).label;
        }
        appViewHolder.nameText.setText((CharSequence)label);
        if (this.typeface != null) {
            appViewHolder.nameText.setTypeface(this.typeface);
        }

        appViewHolder.iconView.setImageDrawable(icon);
        appViewHolder.checkBox.setChecked(this.visibleApps.get(n).selected);
        appViewHolder.checkBox.setOnCheckedChangeListener(new CheckChangeListener(this, appViewHolder));
        appViewHolder.itemLayout.setOnClickListener((View.OnClickListener)new ItemClickListener(this, appViewHolder));
    }

    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
        return new AppViewHolder(LayoutInflater.from(this.context).inflate(R.layout.settings_apps_item, viewGroup, false));
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder z, final int n, final List list) {
        this.onBindViewHolder((AppViewHolder)z, n);
    }
    

    public class UiHandler extends Handler
    {
        @Override
        public void handleMessage(final Message message) {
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
