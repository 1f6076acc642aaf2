package com.welrovan.smart.android;

import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.core.blur.BlurImageTask;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;
import com.welrovan.smart.android.models.AppComparator;
import com.welrovan.smart.android.models.LauncherCallbacks;
import com.welrovan.smart.android.widget.ThemesLayout;
import com.welrovan.smart.android.news.BaseNewsLayout;
import com.welrovan.smart.android.news.BaseWebLauncher;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.news.IOnNewsLayoutListener;
import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.android.news.NewsListLayout;
import com.welrovan.smart.android.news.model.NewsFeedConfig;
import com.welrovan.smart.android.settings.ThemeSettings;
import com.welrovan.smart.android.settings.ui.SettingsActivity;
import com.welrovan.smart.android.snake.GameColor;
import com.welrovan.smart.android.ui.GameScrollView;
import com.welrovan.smart.android.weather.util.GameZopUtils;
import com.welrovan.smart.android.wizard.DialogUtils;
import com.welrovan.smart.android.wizard.WelcomeWizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The home screen: the desktop pages, the hotseat and the all-apps list, filled by the model's
 * binds, and the news panel left of the first page.
 */
public class Launcher extends BaseWebLauncher implements LauncherCallbacks, IOnNewsLayoutListener {
    static final String TAG = "Launcher";
    static final int APPWIDGET_HOST_ID = 1024;
    /** The page to bind first when nothing asks for one: the whole load runs on the worker. */
    static final int INVALID_RESTORE_PAGE = -1001;

    /** Set when the wallpaper changed while the launcher was away. */
    public static boolean mIsWallpaperChanged;
    /** Set when a change needs the launcher to start again to take effect. */
    public static boolean mShouldRestart;

    private LauncherModelNew mModel;
    private IconCache mIconCache;
    private Stats mStats;
    private DeviceProfile mGrid;
    private AppWidgetHost mAppWidgetHost;

    private Workspace mWorkspace;
    private Hotseat mHotseat;
    private EffectLayoutContainer mEffectContainer;
    private GridView mAppsView;
    private View mAllAppsView;
    private ThemesLayout mThemesLayout;
    private FrameLayout mNewsPanel;
    private ViewGroup mLauncherView;
    private GameScrollView mGame;
    private BaseNewsLayout mNewsLayout;
    private final AppsAdapter mAppsAdapter = new AppsAdapter();
    private NotificationBadgeReceiver mBadgeReceiver;

    private boolean mPaused = true;
    private boolean mOnResumeNeedsLoad;
    private HashMap<Long, FolderInfo> mFolders = new HashMap<Long, FolderInfo>();
    /** What the widget picker offers: widget providers and shortcut activities, by name. */
    ArrayList<Object> mWidgetsAndShortcuts = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LauncherAppState app = LauncherAppState.getInstance(this);
        mModel = app.setLauncher(this);
        mIconCache = app.getIconCache();
        mGrid = app.getDynamicGrid().getDeviceProfile();
        mStats = new Stats(this);
        mAppWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
        mAppWidgetHost.startListening();

        setContentView(R.layout.launcher);
        mLauncherView = findViewById(R.id.launcher);
        mWorkspace = findViewById(R.id.workspace);
        mWorkspace.setGrid((int) mGrid.numColumns, (int) mGrid.numRows);
        mWorkspace.setOnLongClickListener(v -> {
            showEffects(true);
            return true;
        });
        mEffectContainer = findViewById(R.id.effect_container);
        mEffectContainer.initEffect(mWorkspace);
        mHotseat = findViewById(R.id.hotseat);
        mHotseat.setGridSize((int) mGrid.numHotseatIcons, 1);
        mAppsView = findViewById(R.id.apps_list);
        mAllAppsView = findViewById(R.id.all_apps);
        mThemesLayout = findViewById(R.id.themes_layout);
        mAppsView.setAdapter(mAppsAdapter);
        mAppsView.setOnItemClickListener((parent, view, position, id) ->
                startActivitySafely(mAppsAdapter.getItem(position).intent, null));

        mNewsPanel = findViewById(R.id.news_panel);
        NewsLayout.initTaboola(this);
        NewsFeedConfig.INSTANCE.init(this);
        // the news page gets ready ahead of its first show when fresh feed settings are stored
        if (NewsFeedConfig.INSTANCE.getFeedData() != null && !GameZopUtils.INSTANCE.isRunning()) createNews();

        mModel.startLoader(true, INVALID_RESTORE_PAGE);
        mModel.getSortedWidgetsAndShortcutsInMain(this);
        mBadgeReceiver = new NotificationBadgeReceiver(mModel);
        mBadgeReceiver.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        if (mShouldRestart) {
            // a setting changed what the home screen shows: load and bind it all again
            mShouldRestart = false;
            mModel.forceReload();
        }
        if (mIsWallpaperChanged) {
            mIsWallpaperChanged = false;
            BlurImageTask.fetchAndUpdateWallpaper(this);
        }
        if (mOnResumeNeedsLoad) {
            mOnResumeNeedsLoad = false;
            mModel.startLoader(true, INVALID_RESTORE_PAGE);
        }
        WelcomeWizard.onlyHomeNotification(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // the set-default reminder (notification 234) brings the launcher back with "setDefault"
        if (intent.getIntExtra("setDefault", 0) == 1 && !HomeUtils.isDefaultSet(this)) {
            DialogUtils.showDefaultDialog(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        mStats.saveOnly();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBadgeReceiver);
        mModel.stopLoader();
        mAppWidgetHost.stopListening();
        mStats.close(null);
        if (mNewsLayout != null) mNewsLayout.destroy();
    }

    @Override
    public void onBackPressed() {
        if (mGame != null) {
            showGame(false);
        } else if (mNewsPanel.getVisibility() == View.VISIBLE) {
            showNews(false);
        } else if (mAllAppsView.getVisibility() == View.VISIBLE) {
            showAllApps(false);
        } else if (mEffectContainer.getVisibility() == View.VISIBLE) {
            showEffects(false);
        }
    }

    public LauncherModelNew getModel() {
        return mModel;
    }

    public Stats getStats() {
        return mStats;
    }

    public Hotseat getHotseat() {
        return mHotseat;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    /** Shows or hides the page-transition picker over the desktop. */
    void showEffects(boolean show) {
        mEffectContainer.showEffectLayout(this, show);
    }

    void showAllApps(boolean show) {
        if (show) mAllAppsView.setBackgroundColor(ThemeSettings.get(this).getDrawerAppBgColor());
        mAllAppsView.setVisibility(show ? View.VISIBLE : View.GONE);
        // the promo themes head the all-apps list
        if (show) mThemesLayout.reload();
    }

    /**
     * Makes the news panel's page: the news list where the remote feed settings offer a feed for
     * the country, else the web feed.
     */
    private void createNews() {
        mNewsLayout = NewsFeedConfig.INSTANCE.enableNewsFeed(isProInstalled()) ? new NewsListLayout(this) : new NewsLayout(this);
        mNewsPanel.addView(mNewsLayout);
        mNewsLayout.create(this, this);
    }

    /** Shows or hides the news panel; its page is made by the first show at the latest. */
    void showNews(boolean show) {
        if (show) {
            if (mNewsLayout == null) createNews();
            mNewsPanel.setVisibility(View.VISIBLE);
            mNewsLayout.onShow(!isProInstalled(), () -> { });
        } else if (mNewsPanel.getVisibility() == View.VISIBLE) {
            mNewsPanel.setVisibility(View.GONE);
            mNewsLayout.onHide();
        }
    }

    public BaseNewsLayout getNewsLayout() {
        return mNewsLayout;
    }

    private String gameUrl() {
        return getSharedPreferences("GameZop", MODE_PRIVATE).getString("game_url", "");
    }

    /** The cells a widget needs at least, from its provider's minimum size. */
    public static int[] getMinSpanForWidget(Context context, AppWidgetProviderInfo info) {
        DeviceProfile grid = LauncherAppState.getInstance(context).getDynamicGrid().getDeviceProfile();
        int minWidth = info.minResizeWidth > 0 ? Math.min(info.minWidth, info.minResizeWidth) : info.minWidth;
        int minHeight = info.minResizeHeight > 0 ? Math.min(info.minHeight, info.minResizeHeight) : info.minHeight;
        int spanX = Math.max(1, (int) Math.ceil(minWidth / (double) grid.cellWidthPx));
        int spanY = Math.max(1, (int) Math.ceil(minHeight / (double) grid.cellHeightPx));
        return new int[]{Math.min(spanX, (int) grid.numColumns), Math.min(spanY, (int) grid.numRows)};
    }

    boolean startActivitySafely(Intent intent, ShortcutInfo shortcut) {
        if (intent == null) return false;
        try {
            startActivity(intent);
            mStats.recordLaunch(intent, shortcut);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "Unable to launch " + intent, e);
            return false;
        }
    }

    private Drawable iconDrawable(Bitmap icon) {
        return new BitmapDrawable(getResources(), icon);
    }

    private BubbleTextView createIconView(CharSequence title, Drawable icon, int titleColor, boolean shadow) {
        BubbleTextView view = (BubbleTextView) LayoutInflater.from(this).inflate(R.layout.app_icon, null, false);
        view.setText(title);
        view.setIcon(icon);
        view.setTitleColor(titleColor, shadow);
        return view;
    }

    private View createShortcut(final ShortcutInfo info) {
        final Drawable icon;
        if (info.itemType == LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS) {
            icon = getDrawable(R.drawable.all_apps_button);
        } else if (info.itemType == LauncherSettings.Favorites.ITEM_TYPE_BOOSTER) {
            icon = getDrawable(R.drawable.booster_icon);
        } else {
            icon = iconDrawable(info.getIcon(mIconCache));
        }
        ThemeSettings theme = ThemeSettings.get(this);
        final BubbleTextView view = createIconView(info.title, icon, theme.getWorkspaceAppTextColor(), theme.isShadowWorkspaceDrawer());
        view.setTag(info);
        view.setUnreadNum(info.unreadNum);
        view.setOnClickListener(v -> {
            if (info.itemType == LauncherSettings.Favorites.ITEM_TYPE_ALL_APPS) {
                showAllApps(true);
            } else {
                startActivitySafely(info.intent, info);
            }
        });
        return view;
    }

    private View createFolder(final FolderInfo folder) {
        Drawable folderIcon = ThemeFactory.get(this).getTheme().getFolderDrawable();
        ThemeSettings theme = ThemeSettings.get(this);
        BubbleTextView view = createIconView(folder.title, folderIcon != null ? folderIcon : getDrawable(R.drawable.folder),
                theme.getFolderTextColor(), theme.isShadowWorkspaceDrawer());
        view.setTag(folder);
        view.setOnClickListener(v -> {
            CharSequence[] titles = new CharSequence[folder.contents.size()];
            for (int i = 0; i < titles.length; i++) titles[i] = folder.contents.get(i).title;
            new AlertDialog.Builder(this).setTitle(folder.title).setItems(titles, (dialog, which) -> {
                ShortcutInfo child = folder.contents.get(which);
                startActivitySafely(child.intent, child);
            }).show();
        });
        return view;
    }

    private void addInScreen(View view, ItemInfo item) {
        if (item.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
            mHotseat.addViewToCell(view, (int) item.screenId, 0, 1, 1);
        } else {
            mWorkspace.addInScreen(view, item);
        }
    }

    /** The views of the bound items under the parent. */
    private static ArrayList<View> itemViews(ViewGroup parent) {
        ArrayList<View> views = new ArrayList<View>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getTag() instanceof ItemInfo) {
                views.add(child);
            } else if (child instanceof ViewGroup) {
                views.addAll(itemViews((ViewGroup) child));
            }
        }
        return views;
    }

    private static ComponentName componentOf(View view) {
        Object tag = view.getTag();
        Intent intent = tag instanceof ShortcutInfo ? ((ShortcutInfo) tag).intent : null;
        return intent == null ? null : intent.getComponent();
    }

    private void removeItemViews(ViewGroup parent, ArrayList<String> packages, ArrayList<AppInfo> apps) {
        for (View view : itemViews(parent)) {
            ComponentName cn = componentOf(view);
            if (cn != null && (packages.contains(cn.getPackageName()) || findApp(apps, cn) != null)) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    /** Shows the new title and icon of the apps on their desktop and hotseat shortcuts. */
    private void updateShortcutViews(ViewGroup parent, ArrayList<AppInfo> apps) {
        for (View view : itemViews(parent)) {
            AppInfo app = findApp(apps, componentOf(view));
            if (app != null) {
                ShortcutInfo info = (ShortcutInfo) view.getTag();
                info.title = app.title;
                info.mIcon = app.iconBitmap;
                info.unreadNum = app.unreadNum;
                ((BubbleTextView) view).applyFromShortcutInfo(info, mIconCache);
            }
        }
    }

    private static AppInfo findApp(ArrayList<AppInfo> apps, ComponentName cn) {
        if (cn == null) return null;
        for (AppInfo app : apps) {
            if (app.componentName.equals(cn)) return app;
        }
        return null;
    }

    // IOnNewsLayoutListener

    @Override
    public void onSearchClicked() {
        startSearch(null, false, null, true);
    }

    @Override
    public void onSearchSetting() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public boolean isDark() {
        return ExtensionKt.isDarkTheme(this);
    }

    @Override
    public GameColor getColor() {
        ThemeSettings settings = ThemeSettings.get(this);
        return new GameColor(settings.getColor("game_colorbgGame", 0xFFFFFFFF), settings.getColor("game_colorApple", 0xFF009688));
    }

    /** There is no pro key for this build: the news shows its ads. */
    @Override
    public boolean isProInstalled() {
        return false;
    }

    @Override
    public void onSwithToGameClicked() {
        if (gameUrl().isEmpty()) {
            showGame(true);
        } else {
            FullNewsActivity.openGameZop(gameUrl(), this);
        }
    }

    /** Shows or hides the snake game over the home screen; its scroller stays still for the game. */
    void showGame(boolean show) {
        if (show && mGame == null) {
            mGame = (GameScrollView) LayoutInflater.from(this).inflate(R.layout.game, mLauncherView, false);
            mGame.setScrolling(false);
            mLauncherView.addView(mGame);
        } else if (!show && mGame != null) {
            mLauncherView.removeView(mGame);
            mGame = null;
        }
    }

    @Override
    public String adUnitId() {
        return getString(R.string.news_ad_unit_id);
    }

    // LauncherCallbacks

    @Override
    public boolean setLoadOnResume() {
        if (mPaused) {
            mOnResumeNeedsLoad = true;
            return true;
        }
        return false;
    }

    @Override
    public int getCurrentWorkspaceScreen() {
        return mWorkspace.getCurrentPage();
    }

    @Override
    public void onPageBoundSynchronously(int page) {
        // The other pages arrive once the workspace has been drawn.
        mWorkspace.postAfterDraw(() -> mModel.bindRemainingSynchronousPages());
    }

    @Override
    public void onLoadingEnd(boolean stopped) {
        Log.d(TAG, "loading ended, stopped=" + stopped);
        if (!stopped && !WelcomeWizard.onLoadComplete(this)) {
            WelcomeWizard.showNotification(this);
        }
    }

    @Override
    public void startBinding() {
        mWorkspace.removeAllPages();
        mHotseat.removeAllViews();
        mFolders.clear();
    }

    @Override
    public void bindScreens(ArrayList<Long> orderedScreenIds) {
        bindAddScreens(orderedScreenIds);
        if (orderedScreenIds.isEmpty()) {
            // an empty desktop still shows one page
            mWorkspace.addScreen(0);
        }
    }

    @Override
    public void bindAddScreens(ArrayList<Long> orderedScreenIds) {
        for (Long screenId : orderedScreenIds) {
            mWorkspace.addScreen(screenId);
        }
    }

    @Override
    public void bindAppWidget(LauncherAppWidgetInfo item) {
        AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(item.appWidgetId);
        AppWidgetHostView hostView = mAppWidgetHost.createView(this, item.appWidgetId, appWidgetInfo);
        hostView.setTag(item);
        addInScreen(hostView, item);
    }

    @Override
    public void bindCustomWidget(LauncherAppWidgetInfo item) {
        ClockWidget clock = new ClockWidget(this);
        clock.setTag(item);
        addInScreen(clock, item);
    }

    @Override
    public void bindFolders(HashMap<Long, FolderInfo> folders) {
        mFolders.putAll(folders);
    }

    @Override
    public void bindItems(ArrayList<ItemInfo> items, int start, int end, boolean forceAnimateIcons) {
        for (int i = start; i < end; i++) {
            final ItemInfo item = items.get(i);
            if (item instanceof ShortcutInfo) {
                addInScreen(createShortcut((ShortcutInfo) item), item);
            } else if (item instanceof FolderInfo) {
                addInScreen(createFolder((FolderInfo) item), item);
            }
        }
    }

    @Override
    public void finishBindingItems(boolean upgradePath) {
        Log.d(TAG, "workspace bound: " + mWorkspace.getPageCount() + " pages");
    }

    @Override
    public void bindAllApplications(ArrayList<AppInfo> apps) {
        mAppsAdapter.setApps(apps);
    }

    @Override
    public void bindComponentsRemoved(ArrayList<String> removedComponents, ArrayList<AppInfo> removedApps) {
        Iterator<AppInfo> it = mAppsAdapter.mApps.iterator();
        while (it.hasNext()) {
            ComponentName cn = it.next().componentName;
            if (removedComponents.contains(cn.getPackageName()) || findApp(removedApps, cn) != null) {
                it.remove();
            }
        }
        mAppsAdapter.notifyDataSetChanged();
        removeItemViews(mWorkspace, removedComponents, removedApps);
        removeItemViews(mHotseat, removedComponents, removedApps);
    }

    @Override
    public void bindAppsAdded(ArrayList<Long> newScreens, ArrayList<ItemInfo> addNotAnimated,
                              ArrayList<ItemInfo> addAnimated, ArrayList<AppInfo> addedApps) {
        if (newScreens != null) {
            bindAddScreens(newScreens);
        }
        if (addNotAnimated != null) {
            bindItems(addNotAnimated, 0, addNotAnimated.size(), false);
        }
        if (addAnimated != null) {
            bindItems(addAnimated, 0, addAnimated.size(), true);
        }
        if (addedApps != null) {
            for (AppInfo app : addedApps) {
                if (findApp(mAppsAdapter.mApps, app.componentName) == null) {
                    mAppsAdapter.mApps.add(app);
                }
            }
            Collections.sort(mAppsAdapter.mApps, AppComparator.getAppNameComparator());
            mAppsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void bindAppsUpdated(ArrayList<AppInfo> apps) {
        for (AppInfo app : apps) {
            AppInfo old = findApp(mAppsAdapter.mApps, app.componentName);
            if (old != null) {
                mAppsAdapter.mApps.set(mAppsAdapter.mApps.indexOf(old), app);
            }
        }
        mAppsAdapter.notifyDataSetChanged();
        updateShortcutViews(mWorkspace, apps);
        updateShortcutViews(mHotseat, apps);
    }

    @Override
    public void bindPackagesUpdated(ArrayList<Object> widgetsAndShortcuts) {
        mWidgetsAndShortcuts = widgetsAndShortcuts;
    }

    /** The apps of the all-apps list. */
    class AppsAdapter extends BaseAdapter {
        final ArrayList<AppInfo> mApps = new ArrayList<AppInfo>();

        void setApps(ArrayList<AppInfo> apps) {
            mApps.clear();
            mApps.addAll(apps);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mApps.size();
        }

        @Override
        public AppInfo getItem(int position) {
            return mApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppInfo app = mApps.get(position);
            ThemeSettings theme = ThemeSettings.get(Launcher.this);
            BubbleTextView view = createIconView(app.title, iconDrawable(app.iconBitmap), theme.getDrawerAppTextColor(), theme.isShadowAppDrawer());
            view.setTag(app);
            view.setUnreadNum(app.unreadNum);
            return view;
        }
    }
}
