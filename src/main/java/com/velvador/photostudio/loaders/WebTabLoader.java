/*
 * Supplies a web tab's URL and timeout. A URL stored in webTabUrlPref wins over the URL in the tab
 * options; the timeout always comes from the options.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.velvador.photostudio.fragments.EasterEggDialogFragment;
import com.velvador.photostudio.models.config.Content;

public class WebTabLoader extends TabOptionsLoader<Pair<String, Integer>> {
    public WebTabLoader(Context context, int tabId) {
        super(context, tabId);
    }

    @Override
    public Pair<String, Integer> parseOptions(Content.Screen.Options options) {
        String url = EasterEggDialogFragment.webTabUrlPref.getValue(context);
        // An empty or unset preference falls back to the options; with null options both url and
        // timeout are null.
        if (TextUtils.isEmpty(url))
            url = options != null ? options.url : null;
        return Pair.create(url, options != null ? options.webTabTimeout : null);
    }
}
