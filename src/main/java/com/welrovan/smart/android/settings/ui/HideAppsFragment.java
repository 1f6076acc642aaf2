/*
 * Lets the user tick launcher apps either to hide them from the launcher or, when the "exclude"
 * argument is true, to exclude them from search. onCreateView builds a four-column grid. It then
 * loads data on an IO thread: launcher activities are queried, filtered, marked with their saved
 * selection and sorted, and setApps hands the list to the main thread. After that, populateView
 * starts icon loading in the adapter. Checkbox changes write straight into the AppModel objects,
 * and confirmSelection saves the ticked component names to AppSettings or SearchSettings.
 */
package com.welrovan.smart.android.settings.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.config.MyAppFilter;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.models.AppComparator;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.SearchSettings;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class HideAppsFragment extends BaseSettingFragment {

    private static final boolean DEBUG = false;
    private static final String TAG = "RequestActivity";
    private boolean exclude;
    private AppAdapter mAppsAdapter;

    public static String TAG_HIDDEN_APPS = "HideAppsFragment";

    private ViewSwitcher switcherLoad;
    public static final String HIDE_APPS_FRAGMENT = "hidenAppsFragment";

    private ViewSwitcher viewSwitcher;
    private ArrayList<HideAppsFragment.AppModel> apps = new ArrayList<HideAppsFragment.AppModel>();

    /**
     * The flag picks search-exclusion mode when true or hidden-apps mode when false; onCreateView
     * reads it back from the arguments under the same "exclude" key.
     */
    public static HideAppsFragment getInstance(boolean fromSearch) {
        HideAppsFragment hide = new HideAppsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("exclude", fromSearch);
        hide.setArguments(bundle);
        return hide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items other menus added, so in exclude mode the menu is left empty
        // and otherwise only the lock entry shows.
        menu.clear();
        if (!exclude) {
            inflater.inflate(R.menu.menu_lock, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.lock) {
            // Puts the lock fragment in the settings container in place of this one; the
            // back-stack entry lets back navigation bring this fragment back.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_settings,new LockHiddenFragment(),"tag_hiddenlock")
                    .remove(this)
                    .addToBackStack("tag_hideapps")
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hide_apps, container, false);
        switcherLoad = rootView.findViewById(R.id.viewSwitcherLoadingMain);
        RecyclerView recyclerView = rootView.findViewById(R.id.app_grid);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        mAppsAdapter = new AppAdapter(HideAppsFragment.this, apps);
        recyclerView.setAdapter(mAppsAdapter);
        // exclude is only known from here on, so the options menu built earlier is rebuilt below
        // with the right mode.
        exclude = getArguments().getBoolean("exclude");
        if(getActivity() != null) {
            getActivity().invalidateOptionsMenu();
            getActivity().setTitle(exclude ? R.string.search_title_excludeapps : R.string.setting_title_hideapps);
        }
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            if (getActivity() != null) getActivity().onBackPressed();
        });
        rootView.findViewById(R.id.btn_hide).setOnClickListener(v -> confirmSelection());
        // Querying the package manager and loading every label can be slow, so the list is built
        // off the main thread.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            try {
                if (exclude) {
                    // In exclude mode, search settings give the ticked apps and the hidden-apps
                    // list gives the apps to leave out of the grid.
                    List<String> selected = SearchSettings.get().excludeAppInSearch();
                    List<String> excluded = AppSettings.get().getHiddenAppsList();
                    prepareDataExclude(selected, excluded);
                } else {
                    List<String> selected = AppSettings.get().getHiddenAppsList();
                    prepareData(selected);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // prepareData has put the apps into the list on the main thread, before this runs.
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                populateView();
                // Swaps the loading view for the grid.
                switcherLoad.showNext();
            });

        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on resume and on visibility change because other settings screens
        // set their own title on the same activity.
        if(getActivity() != null) getActivity().setTitle(exclude ? R.string.search_title_excludeapps : R.string.setting_title_hideapps);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(getActivity() != null) getActivity().setTitle(exclude ? R.string.search_title_excludeapps : R.string.setting_title_hideapps);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Walks the list in its current order and keeps each ticked app's flattened component name;
     * the stored list is replaced as a whole, so unticked apps drop out. For example, three apps
     * with only the second ticked save a list of one string.
     */
    private void confirmSelection() {
        ArrayList<String> codeHideApps = new ArrayList<>();
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).isSelected()) codeHideApps.add(apps.get(i).getCode().flattenToString());
        }
        if (!exclude) {
            Launcher.mShouldRestart = true;
            AppSettings.get().setHiddenAppsList(codeHideApps);
        } else {
            SearchSettings.get().excludeAppInSearch(getActivity(), codeHideApps);
        }
        if(getActivity() != null) getActivity().onBackPressed();
    }

    /**
     * Orders ticked apps before unticked ones, then by the locale Collator on the trimmed label,
     * and breaks equal labels by ComponentName so the order stays fixed. For example, a ticked
     * "Zoom" sorts above an unticked "Alarm", and two unticked "Camera" entries are ordered by
     * component.
     */
    public static Comparator<AppModel> getAppNameComparator() {
        final Collator collator = Collator.getInstance();
        return (app1, app2) -> {
            if (app1.selected && !app2.selected) return -1;
            if (!app1.selected && app2.selected) return 1;
            final int result = collator.compare(app1.name.toString().trim(), app2.name.toString().trim());
            return result == 0 ? app1.code.compareTo(app2.code) : result;
        };
    }

    private void prepareDataExclude(List<String> selected, List<String> excluded) {
        // When detached, setApps is never called, so the grid stays empty while the main-thread
        // step still runs.
        if(getActivity() == null) return;
        final PackageManager pm = getActivity().getApplicationContext().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        MyAppFilter appFilter = new MyAppFilter();
        List<ResolveInfo> allApps;
        // The list is built apart and put into the shared list on the main thread, because the
        // adapter holds and reads that same list object there.
        final ArrayList<HideAppsFragment.AppModel> list = new ArrayList<>();
        allApps = pm.queryIntentActivities(mainIntent, 0);
        for (final ResolveInfo resInfo : allApps) {
            final ComponentName component = AppComparator.getComponentNameFromResolveInfo(resInfo);
            // Apps already hidden from the launcher are not offered for search exclusion.
            if (excluded.contains(component.flattenToString())) continue;
            if (appFilter.shouldShowApp(component)) {
                final HideAppsFragment.AppModel info = new HideAppsFragment.AppModel(
                        component,
                        resInfo.loadLabel(pm).toString(),
                        selected.contains(component.flattenToString()));
                list.add(info);
            }
        }
        // Sorting happens once here, so ticked apps are at the top when the screen opens; ticking
        // later does not reorder the grid.
        Collections.sort(list, getAppNameComparator());
        setApps(list);
    }

    /**
     * Same as prepareDataExclude except that nothing is left out and the ticks come from the
     * hidden-apps list.
     */
    private void prepareData(List<String> hideApps) {
        if(getActivity() == null) return;
        final PackageManager pm = getActivity().getApplicationContext().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> allApps;
        final ArrayList<HideAppsFragment.AppModel> list = new ArrayList<>();
        MyAppFilter appFilter = new MyAppFilter();
        allApps = pm.queryIntentActivities(mainIntent, 0);
        for (final ResolveInfo resInfo : allApps) {
            final ComponentName component = AppComparator.getComponentNameFromResolveInfo(resInfo);
            if (!appFilter.shouldShowApp(component)) continue;
            final HideAppsFragment.AppModel info = new HideAppsFragment.AppModel(
                    component,
                    resInfo.loadLabel(pm).toString(),
                    hideApps.contains(component.flattenToString()));
            list.add(info);
        }
        Collections.sort(list, getAppNameComparator());
        setApps(list);
    }

    /**
     * Clearing and refilling the shared list and notifying the adapter happen in one main-thread
     * task, so the grid redraws with labels and default icons.
     */
    private void setApps(List<HideAppsFragment.AppModel> list) {
        AppExecutors.INSTANCE.executeOnMainThread(() -> {
            apps.clear();
            apps.addAll(list);
            mAppsAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Icon loading starts only after the data step, so the adapter walks a filled list.
     */
    private void populateView() {
        if(getActivity() == null) return;
        mAppsAdapter.done();
    }

    /**
     * One grid entry; selected holds the saved state at first and then the user's current tick,
     * which confirmSelection reads.
     */
    static class AppModel {

        private ComponentName code;
        private CharSequence name;
        private boolean selected;

        public AppModel(ComponentName code, CharSequence name, boolean selected) {
            this.code = code;
            this.name = name;
            this.selected = selected;
        }

        public ComponentName getCode() {
            return code;
        }

        public CharSequence getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Shows each AppModel with its label, icon and checkbox, and writes checkbox changes back into
     * the same AppModel objects the fragment saves from.
     */
    private static class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder> {

        private final List<HideAppsFragment.AppModel> mApps;
        private final LayoutInflater inflater;
        private final PackageManager mPackageManager;
        private final Drawable mDefaultImg;
        /**
         * Keyed by flattened component name; a concurrent map because the IO thread writes icons
         * while onBindViewHolder reads them on the main thread.
         */
        private final ConcurrentHashMap<String, Drawable> mIcons = new ConcurrentHashMap<>();

        private AppAdapter(HideAppsFragment fragment, List<HideAppsFragment.AppModel> apps) {
            this.mApps = apps;
            inflater = LayoutInflater.from(fragment.getActivity());
            mPackageManager = fragment.getActivity().getPackageManager();
            mDefaultImg = fragment.getResources().getDrawable(android.R.mipmap.sym_def_app_icon);

        }

        /**
         * Clears the cache, then loads icons on the IO thread, using the activity icon or else the
         * application icon. Each loaded icon posts a full refresh, and an app whose icon load
         * throws is skipped and keeps the default image.
         */
        public void done() {
            mIcons.clear();
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                for (HideAppsFragment.AppModel app : mApps) {
                    try {
                        if (mIcons.containsKey(app.code.flattenToString())) continue;
                        Drawable drawable = mPackageManager.getActivityIcon(app.code);
                        if (drawable == null) drawable = mPackageManager.getApplicationIcon(app.code.getPackageName());
                        mIcons.put(app.code.flattenToString(), drawable);
                        AppExecutors.INSTANCE.executeOnMainThread(() -> notifyDataSetChanged());
                    } catch (Exception ignored) {
                    }
                }
            });
            // Immediate refresh so the grid shows the current list with default icons before any
            // icon arrives.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mApps.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            final HideAppsFragment.AppModel appInfo = mApps.get(position);
            holder.apkName.setText(appInfo.getName());
            // Falls back to the default app icon until the background load has cached this app's
            // icon.
            Drawable drawable = mIcons.get(appInfo.getCode().flattenToString());
            holder.apkIcon.setImageDrawable(drawable != null ? drawable : mDefaultImg);
            // The listener is removed before setChecked so a recycled holder's old listener does
            // not write this tick into another app's AppModel.
            holder.checker.setOnCheckedChangeListener(null);
            holder.checker.setChecked(appInfo.isSelected());
            holder.checker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    appInfo.setSelected(isChecked);
                    AppAdapter.this.notifyItemChanged(position);
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.hide_appitem2, parent, false));
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView apkIcon;
            private final TextView apkName;
            private final CheckBox checker;

            public ViewHolder(View convertView) {
                super(convertView);
                apkIcon = convertView.findViewById(R.id.IVappIcon);
                apkName = convertView.findViewById(R.id.TVappName);
                checker = convertView.findViewById(R.id.CBappSelect);
                // Tapping anywhere on the cell toggles the checkbox, which runs the same change
                // listener as a direct tap.
                convertView.setOnClickListener(v -> checker.toggle());
            }
        }
    }
}
