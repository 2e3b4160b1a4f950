/*
 * Writes single values into the default shared preferences, choosing the typed editor method from
 * the value's runtime class. One shared instance comes from the holder.
 */
package app.overlay;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltelix.eyeshield.BaseApplication;

public class PrefsStore {
    public SharedPreferences prefs;

    private PrefsStore() {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.appContext);
    }

    /**
     * A null value throws NullPointerException at getClass; a type with no case, such as Double,
     * writes nothing, but apply still runs.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = this.prefs.edit();

        switch (value
                .getClass()
                .getSimpleName()) {
            case "String": { editor.putString(key, (String) value);  break; }
            case "Integer": { editor.putInt(key, (Integer) value); break; }
            case "Long": { editor.putLong(key, (Long) value); break; }
            case "Boolean": { editor.putBoolean(key, (Boolean) value); break; }
            // The cast unboxes the Float for putFloat.
            case "Float": { editor.putFloat(key, (float) value); break; }
        }

        // apply updates memory at once, writes to disk asynchronously and reports no success.
        editor.apply();
    }

    public static class PrefsStoreHolder {
        public static PrefsStore INSTANCE = new PrefsStore();
    }
}
