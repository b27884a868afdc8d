/*
 * Settings screen that chooses how the VPN treats apps and which apps are selected. A spinner
 * stores the chosen mode under "app_mode". The modes at positions 2 and 3 show an app list with a
 * select-all box and a search field, while 0 and 1 hide them. Any change to the checked apps goes
 * through AppSelectionSaver, which stores every checked package name under "apps". Search text
 * filters the list adapter, and a swipe back or the up button closes the screen.
 */
package app.dalnelia;

import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.vpn.core.SettingsStore;
import app.speedtest.ui.AppInfo;
import app.speedtest.ui.AppListAdapter;
import app.speedtest.ui.FontSpinnerAdapter;
import app.speedtest.ui.SwipeListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity implements SwipeListener.SwipeCallback {
    /**
     * Null unless the locale language is Persian; it is still passed to every setTypeface call and
     * adapter, where null gives the default font.
     */
    public Typeface typeface;
    public GestureDetectorCompat touchHelper;

    public SettingsStore preferences;
    /**
     * Snapshot of the stored "apps" set taken in onCreate; the adapter gets a fresh copy from
     * preferences each time a list mode is chosen.
     */
    public Set<String> selectedApps;
    public String appMode;

    public LinearLayout loadingLayout, recycleLayout;
    public ImageView loadingImage;
    public RecyclerView recycleView;
    public AppListAdapter appAdapter;
    public FontSpinnerAdapter modeAdapter;

    public CheckBox selectAllCheckBox;
    public LinearLayout appModeLayout;
    public Spinner appModeSpinner;
    public TextView appModeDesc;

    @Override
    public void onSwipeBack() {
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touchHelper.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ViewGroup container = findViewById(android.R.id.content);
        ViewGroup rootView = (ViewGroup) container.getChildAt(0);
        touchHelper = new GestureDetectorCompat(this, new SwipeListener(this, rootView));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.logo);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        TextView actionbarTitle = findViewById(R.id.actionbar_title);
        actionbarTitle.setText(R.string.action_settings);

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("fa")) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile(FaNum).ttf");
        }
        actionbarTitle.setTypeface(typeface);

        preferences = new SettingsStore(this);
        preferences.loadDefaults();

        selectedApps = preferences.getSet("apps");
        appMode = preferences.getString("app_mode");

        loadingLayout = findViewById(R.id.layout_loading);
        loadingImage = findViewById(R.id.img_loading);
        recycleLayout = findViewById(R.id.layout_recycle_view);
        recycleView = findViewById(R.id.recycle_view);

        appModeLayout = findViewById(R.id.app_mode_layout);
        appModeSpinner = findViewById(R.id.app_mode_spinner);
        selectAllCheckBox = findViewById(R.id.app_select_checkbox);
        appModeDesc = findViewById(R.id.app_mode_spinner_desc);
        appModeDesc.setTypeface(typeface);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recycleView.setLayoutManager(layoutManager);

        // progress bar
        Drawable progressBar = loadingImage.getDrawable();
        if (progressBar instanceof Animatable) {
            ((Animatable) progressBar).start();
        }

        appAdapter = new AppListAdapter(this, selectedApps);
        appAdapter.typeface = typeface;
        // This is a static field, so the saver of the most recently created screen receives change
        // calls from every adapter.
        AppListAdapter.settingsCallback = new AppSelectionSaver(progressBar);
        recycleView.setAdapter(appAdapter);

        modeAdapter = new FontSpinnerAdapter(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.app_mode), getResources().getStringArray(R.array.app_mode_title));
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeAdapter.typeface = typeface;

        appModeSpinner.setAdapter(modeAdapter);
        // The initial position is the stored mode's index in the adapter's values array, so the
        // stored string must match one of those values exactly.
        appModeSpinner.setSelection(Arrays.asList(modeAdapter.values).indexOf(appMode));
        appModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                // The description array is indexed by the same position as the values, so both
                // arrays must stay in the same order and the descriptions must be at least as
                // long.
                appModeDesc.setText(Arrays.asList(getResources().getStringArray(R.array.app_mode_desc)).get(position));

                // A position past the end of the values array stores an empty mode instead of
                // throwing.
                appMode = (modeAdapter.values.length > position) ? modeAdapter.values[position] : "";
                preferences.setValue("app_mode", appMode);

                // The spinner also calls this once for its first selection after layout, so the
                // mode stored on disk sets the initial visibility of these views.
                switch (position) {
                    case 0:
                    case 1: {
                        recycleLayout.setVisibility(View.GONE);
                        selectAllCheckBox.setVisibility(View.INVISIBLE);
                        findViewById(R.id.action_search).setVisibility(View.GONE);

                        break;
                    }

                    case 2:
                    case 3: {
                        recycleLayout.setVisibility(View.VISIBLE);
                        selectAllCheckBox.setVisibility(View.VISIBLE);
                        findViewById(R.id.action_search).setVisibility(View.VISIBLE);

                        // The adapter reloads the stored set, so selections saved since onCreate
                        // are shown when the list loads again.
                        appAdapter.selectedPackages = preferences.getSet("apps");
                        // The load runs through the adapter's handler, and onDestroy removes this
                        // same task.
                        appAdapter.handler.post(appAdapter.loadAppsTask);
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked calls made by code also trigger this listener; isPressed lets only a
                // real user tap through.
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    // Only apps in visibleApps change, so with a search active, apps hidden by the
                    // filter keep their selection.
                    Iterator<AppInfo> iterator = appAdapter.visibleApps.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().selected = true;
                    }
                    appAdapter.notifyDataSetChanged();
                    // The shared callback rebuilds the stored set from all apps, including any
                    // that are not visible.
                    AppListAdapter.settingsCallback.onSettingsChanged();
                } else {
                    Iterator<AppInfo> iterator = appAdapter.visibleApps.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().selected = false;
                    }
                    appAdapter.notifyDataSetChanged();
                    AppListAdapter.settingsCallback.onSettingsChanged();
                }
            }
        });

        appModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the row opens the spinner's dropdown.
                appModeSpinner.performClick();
            }
        });
    }

    /**
     * Saves the checked apps (SettingsListener of the app list). progress is the loading image's
     * drawable, started again whenever the list starts loading.
     */
    public class AppSelectionSaver implements AppListAdapter.SettingsListener {
        public final SettingsActivity activity = SettingsActivity.this;
        public final Drawable progress;

        public AppSelectionSaver(Drawable progress) {
            this.progress = progress;
        }

        /**
         * The set is rebuilt from packageHelper.apps, not the filtered list: with 5 apps and 2
         * checked, "apps" becomes exactly those 2 package names, and with none checked an empty
         * set is stored.
         */
        @Override
        public void onSettingsChanged() {
            // store the package names of all checked apps
            HashSet<String> set = new HashSet<>();
            for (AppInfo item : appAdapter.packageHelper.apps) {
                if (item.selected) {
                    set.add(item.packageName);
                }
            }
            preferences.setValue("apps", set);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);

        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        // The keyboard shows a done key; filtering happens on each text change rather than on
        // submit.
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        EditText searchTextView = searchView.findViewById(R.id.search_src_text);
        searchTextView.setTypeface(typeface);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke refilters the list, and returning false leaves the SearchView's
                // default handling in place.
                appAdapter.getFilter().filter(newText);
                return false;
            }
        });

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter's load task is removed so it cannot run against this screen after it is
        // destroyed.
        if (appAdapter != null && appAdapter.handler != null && appAdapter.loadAppsTask != null)
            appAdapter.handler.removeCallbacks(appAdapter.loadAppsTask);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
