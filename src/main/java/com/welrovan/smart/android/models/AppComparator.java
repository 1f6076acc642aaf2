/*
 * Builds Comparators for sorting launcher apps, widgets and shortcuts, plus a helper that turns a
 * ResolveInfo into a ComponentName. Each of the four AppInfo comparators has one primary key:
 * title, last launch time, launch count or first install time. Ties fall back to the trimmed title
 * under a default-locale Collator and then to the component name, so distinct apps with equal keys
 * still get a fixed order. The launch-based comparators read a Stats object taken once from the
 * Launcher when the comparator is built. The nested classes cache labels in a HashMap, so
 * PackageManager label loading runs once per item across a sort.
 */
package com.welrovan.smart.android.models;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.SpannedString;

import com.welrovan.smart.android.AppInfo;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.Stats;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;

public class AppComparator {

    /**
     * Holds only static factories and nested classes, so it is never instantiated.
     */
    private AppComparator() {
    }

    /**
     * Returns a locale aware comparator to sort icon alphabetically
     */
    public static Comparator<AppInfo> getAppNameComparator() {
        // One Collator is created per comparator and reused for every comparison it makes.
        final Collator collator = Collator.getInstance();
        return (left, right) -> {
            // The same reference, including two nulls, is equal; otherwise a null element sorts
            // before any non-null one.
            if (left == right) {
                return 0;
            } else if (left == null) {
                return -1;
            } else if (right == null) {
                return 1;
            }
            // A null title compares as an empty string, and surrounding whitespace is ignored.
            int result = collator.compare(left.title == null ? "" : left.title.toString()
                    .trim(), right.title == null ? "" : right.title.toString().trim());
            if (result != 0) {
                return result;
            }
            // The final tie-break is plain String order of the flattened component names, not
            // locale-aware; a null component name counts as an empty string.
            return (left.componentName == null ? "" : left.componentName.flattenToString())
                    .compareTo(right.componentName == null ? "" : right.componentName.flattenToString());
        };
    }

    public static Comparator<AppInfo> getAppLaunchRecentComparator(Launcher mLauncher) {
        // Stats is captured once here, so every comparison made by this comparator reads the same
        // object.
        Stats stats = mLauncher.getStats();
        final Collator collator = Collator.getInstance();
        return (a, b) -> {
            // Arguments are reversed so the most recent launch comes first: with a launched at 100
            // and b at 200, Long.compare(200, 100) is 1, so b sorts ahead of a.
            int result = Long.compare(stats.launchTime(b.intent), stats.launchTime(a.intent));
            if (result != 0) {
                return result;
            }
            result = collator.compare(a.title == null ? "" : a.title.toString().trim(), b.title == null ? "" : b.title.toString().trim());
            if (result != 0) {
                return result;
            }
            return a.componentName.compareTo(b.componentName);
        };
    }

    public static Comparator<AppInfo> getAppLaunchMostComparator(Launcher mLauncher) {

        Stats stats = mLauncher.getStats();
        final Collator collator = Collator.getInstance();

        return (a, b) -> {
            // b minus a puts higher counts first: with a at 5 launches and b at 2, the result is
            // -3, so a sorts ahead of b.
            int result = stats.launchCount(b.intent) - stats.launchCount(a.intent);
            if (result != 0) {
                return result;
            }
            result = collator.compare(a.title == null ? "" : a.title.toString().trim(), b.title == null ? "" : b.title.toString().trim());
            if (result != 0) {
                return result;
            }
            return a.componentName.compareTo(b.componentName);
        };
    }

    public static Comparator<AppInfo> getAppInstallTimeComparator() {
        final Collator collator = Collator.getInstance();
        return (left, right) -> {
            if (left == right) {
                return 0;
            } else if (left == null) {
                return -1;
            } else if (right == null) {
                return 1;
            }
            // A zero install time sorts ahead of any set time; otherwise the later time comes
            // first. For example, left 0 and right 1000 gives -1, while left 500 and right 900
            // gives 1, putting right first.
            if (left.firstInstallTime != right.firstInstallTime) {
                if (left.firstInstallTime == 0) return -1;
                if (right.firstInstallTime == 0) return 1;

                if (left.firstInstallTime < right.firstInstallTime) {
                    return 1;
                } else {
                    return -1;
                }
            }
            int result = collator.compare(left.title == null ? "" : left.title.toString()
                    .trim(), right.title == null ? "" : right.title.toString().trim());
            if (result != 0) {
                return result;
            }
            return (left.componentName == null ? "" : left.componentName.flattenToString())
                    .compareTo(right.componentName == null ? "" : right.componentName.flattenToString());
        };
    }

    /**
     * Returns a locale aware comparator to sort widgets alphabetically by label
     */
    public static Comparator<AppWidgetProviderInfo> getWidgetNameComparator() {
        final Collator collator = Collator.getInstance();
        // Labels are trimmed before collation; there is no null handling for either widget or its
        // label.
        return (widgetInfo, widgetInfo2) -> collator.compare(widgetInfo.label.toString().trim(), widgetInfo2.label.toString().trim());
    }

    public static ComponentName getComponentNameFromResolveInfo(ResolveInfo info) {
        // The activity info is used when present; otherwise the service info supplies package and
        // class name.
        if (info.activityInfo != null) {
            return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        } else {
            return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
    }


    public static class WidgetAndShortcutNameComparator implements Comparator<Object> {
        /**
         * Keyed by the compared object itself, so each object's label is computed once per
         * comparator instance.
         */
        private final HashMap<Object, String> mLabelCache;
        private final Collator mCollator;
        private final PackageManager mPackageManager;

        public WidgetAndShortcutNameComparator(PackageManager packageManager) {
            mPackageManager = packageManager;
            mLabelCache = new HashMap<>();
            mCollator = Collator.getInstance();
        }

        @Override
        public final int compare(Object a, Object b) {
            String labelA, labelB;
            if (mLabelCache.containsKey(a)) {
                labelA = mLabelCache.get(a);
            } else {
                // An AppWidgetProviderInfo supplies its label field as it is; any other object is
                // cast to ResolveInfo and its loaded label is trimmed.
                labelA = (a instanceof AppWidgetProviderInfo)
                        ? ((AppWidgetProviderInfo) a).label
                        : ((ResolveInfo) a).loadLabel(mPackageManager).toString().trim();
                mLabelCache.put(a, labelA);
            }
            if (mLabelCache.containsKey(b)) {
                labelB = mLabelCache.get(b);
            } else {
                labelB = (b instanceof AppWidgetProviderInfo)
                        ? ((AppWidgetProviderInfo) b).label
                        : ((ResolveInfo) b).loadLabel(mPackageManager).toString().trim();
                mLabelCache.put(b, labelB);
            }

            return mCollator.compare(labelA, labelB);
        }
    }


    public static class ShortcutNameComparator implements Comparator<ResolveInfo> {
        /**
         * Keyed by ComponentName rather than by ResolveInfo, so entries that resolve to the same
         * component share one cached label.
         */
        private final HashMap<Object, CharSequence> mLabelCache;
        private final Collator mCollator;
        private final PackageManager mPackageManager;


        ShortcutNameComparator(PackageManager pm) {
            mPackageManager = pm;
            mLabelCache = new HashMap<>();
            mCollator = Collator.getInstance();
        }

        /**
         * Uses the caller's map and writes into it, so labels loaded here are visible to other
         * holders of the same map.
         */
        ShortcutNameComparator(PackageManager pm, HashMap<Object, CharSequence> labelCache) {
            mPackageManager = pm;
            mLabelCache = labelCache;
            mCollator = Collator.getInstance();
        }

        @Override
        public final int compare(ResolveInfo a, ResolveInfo b) {

            ComponentName aCn = getComponentNameFromResolveInfo(a);
            ComponentName bCn = getComponentNameFromResolveInfo(b);

            CharSequence labelA, labelB;
            if (mLabelCache.containsKey(aCn)) {
                labelA = mLabelCache.get(aCn);
            } else {
                // If converting the loaded label throws ClassCastException, the label is cast to
                // SpannedString and tried again. Any further failure yields an empty label, which
                // is cached like any other, so the load is not retried.
                try {
                    labelA = a.loadLabel(mPackageManager).toString().trim();
                } catch (ClassCastException e) {
                    try {
                        labelA = ((SpannedString) a.loadLabel(mPackageManager)).toString().trim();
                    } catch (Exception ignored) {
                        labelA = "";
                    }
                }
                mLabelCache.put(aCn, labelA);
            }
            if (mLabelCache.containsKey(bCn)) {
                labelB = mLabelCache.get(bCn);
            } else {
                try {
                    labelB = b.loadLabel(mPackageManager).toString().trim();
                } catch (ClassCastException e) {
                    try {
                        labelB = ((SpannedString) b.loadLabel(mPackageManager)).toString().trim();
                    } catch (Exception ignored) {
                        labelB = "";
                    }
                }
                mLabelCache.put(bCn, labelB);
            }
            return mCollator.compare(labelA, labelB);
        }
    }
}
