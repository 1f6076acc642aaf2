/*
 * Collects query parameters in insertion order and turns them into a form-encoded recommendations
 * URL on the given server address. Separately, it turns a list of recommendation items into a
 * self-contained HTML page. The page escapes every item string it inserts, and it ends with a
 * script that calls the bridge object's onResize with the body height once the page has loaded.
 */
package com.cyratra.android;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A unit's template: the query of its recommendations request, and the page that shows the
 * recommendations in the unit's web view.
 */
public class TemplateJS {

    public static final String BRIDGE_NAME = "TBLBridge";

    private final LinkedHashMap<String, String> mQueryParams = new LinkedHashMap<>();

    public void addCustomQueryParams(HashMap<String, String> queryParams) {
        mQueryParams.putAll(queryParams);
    }

    public String getRecommendationsUrl(String serverUrl) {
        StringBuilder url = new StringBuilder(serverUrl).append("/recommendations");
        char separator = '?';
        for (Map.Entry<String, String> param : mQueryParams.entrySet()) {
            // A null value is skipped without using up the separator, so the first non-null pair
            // still gets the question mark: {a=null, b=1} gives /recommendations?b=1.
            if (param.getValue() == null) {
                continue;
            }
            url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the exception branch is not
            // expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each item is a link to its URL, which the web view's client takes as the item's click; the
     * page reports its height through the bridge once loaded.
     */
    public static String buildPage(JSONArray items) {
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style>"
                + "body{margin:0;font-family:sans-serif;background:#fff}"
                + "a.item{display:flex;padding:8px;color:#202124;text-decoration:none;border-bottom:1px solid #e0e0e0}"
                + "img{width:96px;height:64px;margin-right:8px;object-fit:cover;background:#cfd8dc}"
                + ".title{font-weight:bold}.branding{color:#5f6368;font-size:12px;margin-top:4px}"
                + "</style></head><body>");
        for (int i = 0; i < items.length(); i++) {
            // Entries that are not objects are skipped; a missing field reads as an empty string
            // through optString.
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            boolean sponsored = "sponsored".equals(item.optString("origin"));
            JSONArray thumbnails = item.optJSONArray("thumbnail");
            // Only the first thumbnail is used; an item without one gets no image element.
            JSONObject thumbnail = thumbnails != null ? thumbnails.optJSONObject(0) : null;
            page.append("<a class=\"item ").append(sponsored ? "sponsored" : "organic")
                    .append("\" href=\"").append(escape(item.optString("url"))).append("\">");
            if (thumbnail != null) {
                page.append("<img src=\"").append(escape(thumbnail.optString("url"))).append("\">");
            }
            page.append("<div><div class=\"title\">").append(escape(item.optString("name"))).append("</div>")
                    .append("<div class=\"branding\">").append(sponsored ? "Sponsored · " : "")
                    .append(escape(item.optString("branding"))).append("</div></div></a>");
        }
        // The window load event fires after images have loaded, so the reported scrollHeight
        // includes them.
        page.append("<script>window.addEventListener('load',function(){")
                .append(BRIDGE_NAME).append(".onResize(document.body.scrollHeight);});</script></body></html>");
        return page.toString();
    }

    private static String escape(String text) {
        // Ampersands are replaced first; done later, the entities already produced would become
        // &amp;lt; and the like.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
