package com.cyratra.android;

/**
 * What a page does to its units.
 */
class ClassicPageCommonFunctionality {

    /**
     * The view id is set before the update because the request reads it when the fetch is built.
     */
    void callRefreshOnUnit(TBLUnit tblUnit, boolean requireDistinctViewIds, String pageViewId) {
        tblUnit.setViewId(viewIdForUnit(tblUnit, requireDistinctViewIds, pageViewId));
        tblUnit.updateContent();
    }

    void callFetchContentOnUnit(TBLUnit tblUnit) {
        tblUnit.fetchContent();
    }

    void callResetOnUnit(TBLUnit tblUnit) {
        tblUnit.reset();
    }

    void setViewIdToUnit(TBLClassicUnit tblClassicUnit, boolean requireDistinctViewIds, String pageViewId) {
        tblClassicUnit.setViewId(viewIdForUnit(tblClassicUnit, requireDistinctViewIds, pageViewId));
    }

    /**
     * The page's id, or, when units need distinct ids, the page's id followed by the unit's.
     */
    private static String viewIdForUnit(TBLUnit tblUnit, boolean requireDistinctViewIds, String pageViewId) {
        // Example: page id "p" and a unit whose identity hash is 255 give "p-ff".
        return requireDistinctViewIds ? pageViewId + "-" + Integer.toHexString(System.identityHashCode(tblUnit)) : pageViewId;
    }
}
