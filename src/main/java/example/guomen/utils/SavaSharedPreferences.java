package example.guomen.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved strings, in one SharedPreferences file.
 */
public class SavaSharedPreferences {

    private static final String NAME = "guomen";

    private final SharedPreferences preferences;

    private SavaSharedPreferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static SavaSharedPreferences init(Context context) {
        return new SavaSharedPreferences(context);
    }

    /** Returns "" when nothing is saved under the key. */
    public String getSaveString(String key) {
        return preferences.getString(key, "");
    }

    public void cleanKey(String key) {
        preferences.edit().remove(key).apply();
    }
}
