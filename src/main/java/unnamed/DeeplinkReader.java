/*
 * Reads the deeplink string stored for one tab in the shared-preferences file named by
 * WebTabFragment.logTag, under a key built from "deeplink_prefs_" and the tab index. It returns
 * null when the value is absent or empty; with removeAfterRead set, a found key is deleted so the
 * link is consumed once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velvador.photostudio.fragments.WebTabFragment;

import kotlin.jvm.functions.Function0;

public final class DeeplinkReader implements Function0 {
    public final Context context;
    public final int tabIndex;
    public final boolean removeAfterRead;

    public DeeplinkReader(Context context, int tabIndex, boolean removeAfterRead) {
        this.context = context;
        this.tabIndex = tabIndex;
        this.removeAfterRead = removeAfterRead;
    }

    @Override
    public final Object invoke() {
        Context context = this.context;
        int tabIndex = this.tabIndex;
        boolean removeAfterRead = this.removeAfterRead;
        String prefsName = WebTabFragment.logTag;
        String key = StringUtils.concat("deeplink_prefs_", tabIndex);
        SharedPreferences sharedPreferences = context.getSharedPreferences(WebTabFragment.logTag, 0);
        String result = null;
        String string = sharedPreferences.getString(key, null);
        if (!TextUtils.isEmpty(string)) {
            if (removeAfterRead) {
                // commit() writes synchronously, so the key is gone before the value is returned
                // and a second read yields null.
                sharedPreferences.edit().remove(key).commit();
            }
            result = string;
        }
        return result;
    }
}
