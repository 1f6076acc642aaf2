/*
 * Parses a subSectionText JSON block into a default text color and per-category color maps for the
 * light and dark themes, then answers color lookups by category. The constructor reads the config
 * once and runs each theme object through parseColorsToMap. getColorForCategory picks the map for
 * the requested theme and falls back to the default color. Parse errors are logged rather than
 * thrown.
 */
package com.cyratra.android.homepage;

import com.cyratra.android.utils.TBLColorUtils;
import com.cyratra.android.utils.TBLLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class TBLHomePageColorConfig {
    private static final String TAG = TBLHomePageColorConfig.class.getSimpleName();

    /**
     * Stays 0 when the config is missing or the default color fails to parse. getColorForCategory
     * returns it for any category that is not in the chosen map.
     */
    private int mDefaultColor;
    /**
     * Starts as an empty map, so lookups still work when the constructor never reaches the parsing
     * step.
     */
    private Map<String, Integer> mCategoryLightThemeColors = new HashMap<>();
    private Map<String, Integer> mCategoryDarkThemeColors = new HashMap<>();

    public TBLHomePageColorConfig(JSONObject attributes) {

        // Without this key both maps stay empty and the default stays 0, so every lookup returns
        // 0.
        if (attributes != null && attributes.has("subSectionText")) {
            try {
                JSONObject subSectionTextConfig = attributes.getJSONObject("subSectionText");
                // If this throws, the catch below skips both theme maps, leaving them empty.
                mDefaultColor = TBLColorUtils.parseHexColor((subSectionTextConfig.optString("subSectionTextDefaultColor")));

                JSONObject lightColorMap = subSectionTextConfig.optJSONObject("light");
                mCategoryLightThemeColors = parseColorsToMap(lightColorMap);

                JSONObject darkColorMap = subSectionTextConfig.optJSONObject("dark");
                mCategoryDarkThemeColors = parseColorsToMap(darkColorMap);

            } catch (Exception e) {
                TBLLogger.e(TAG, e.getLocalizedMessage());
            }
        } else {
            TBLLogger.w(TAG, "No color configuration available on the config");
        }
    }

    /**
     * Builds a fresh map from every key of the theme object. A value that fails to parse is logged
     * and skipped, so one bad entry does not drop the others. For example, if
     * {"news":"#FF0000","misc":"?"} is passed and parseHexColor throws on "?", the result holds
     * only "news".
     */
    private HashMap<String, Integer> parseColorsToMap(JSONObject colors) {
        HashMap<String, Integer> map = new HashMap<>();

        if (colors == null) {
            TBLLogger.w(TAG, "color JSONObject is null returning empty map");
            return map;
        }

        Iterator<String> keys = colors.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                map.put(key, TBLColorUtils.parseHexColor(colors.optString(key)));
            } catch (Exception e) {
                TBLLogger.e(TAG, e.getLocalizedMessage());
            }
        }

        return map;
    }

    /**
     * Category is lower-cased before lookup, so map keys only match if they are lower case in the
     * config. Throws if category is null.
     */
    public int getColorForCategory(String category, boolean isDarkTheme) {
        category = category.toLowerCase();
        // Returns the parsed default color when the category is absent from the chosen theme's
        // map.
        Map<String, Integer> map = isDarkTheme ? mCategoryDarkThemeColors : mCategoryLightThemeColors;
        Integer result = map.get(category);
        return result != null ? result : mDefaultColor;
    }
}
