/*
 * Resolves a mode tag to a ColorProvider and memoizes the result per normalized tag in one shared
 * instance. The tag is first normalized by AppUtils.toKnownMode and then looked up in the cache.
 * On a miss, the switch builds a fixed tint from an app color resource or a gradient, and the
 * result is stored. NoneMode, and any tag with no case, yields null, and that null is cached as
 * well.
 */
package app.filter;

import app.base.AppUtils;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.jaltelix.eyeshield.BaseApplication;
import com.jaltelix.eyeshield.R;

public class FilterManager {
    /**
     * Keyed by normalized tag; values can be null, which is why a hit is decided by containsKey
     * and not by a null check on get.
     */
    public ArrayMap<String, ColorProvider> cache = new ArrayMap<>();

    private FilterManager() { }

    public ColorProvider getFilter(String tag) {
        tag = AppUtils.toKnownMode(tag);

        // A cached null counts as a hit, so NoneMode skips the switch on later calls.
        if (cache.containsKey(tag)) {
            return cache.get(tag);
        }

        ColorProvider result = null;

        switch (tag) {
            case "NoneMode": {
                result = null;
                break;
            }

            case "YellowMode": {
                // Color resources are read through the static application context, so
                // BaseApplication.onCreate must have run before the first miss.
                int color = ContextCompat.getColor(BaseApplication.appContext,
                        R.color.colorYellow);
                result = new ColorTintFilter(color);
                break;
            }

            case "RedMode": {
                int color = ContextCompat.getColor(BaseApplication.appContext,
                        R.color.colorDarkOffsetRed);
                result = new ColorTintFilter(color);
                break;
            }

            case "GreenMode": {
                int color = ContextCompat.getColor(BaseApplication.appContext,
                        R.color.colorDarkGreen);
                result = new ColorTintFilter(color);
                break;
            }

            case "UniversalMode": {
                result = new GradientFilter();
                break;
            }
        }

        cache.put(tag, result);
        return result;
    }

    /**
     * INSTANCE is created when this holder class is first initialized, which happens on the first
     * access to the field.
     */
    public static class FilterManagerHolder {
        public static FilterManager INSTANCE = new FilterManager();
    }
}
