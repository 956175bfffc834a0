/*
 * Turns a tab's screen options into a pair of page URL and team name. It looks up the team the
 * user last chose in the fragment's preferences, and uses it when the options' URL map has an
 * entry for it.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.velvador.photostudio.fragments.HackathonTabFragment;
import com.velvador.photostudio.models.config.Content;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Map;

public class HackathonTabLoader extends TabOptionsLoader<Pair<String, String>> {

    public final static String logTag = UtilsCommon.getTag(HackathonTabLoader.class.getSimpleName());

    public HackathonTabLoader(Context context, int tabId) {
        super(context, tabId);
    }

    @Override
    public Pair<String, String> parseOptions(Content.Screen.Options options) {
        Pair<String, String> result = null;
        Map<String, String> urls;
        if (options != null && (urls = options.urls) != null) {
            SharedPreferences pref = context.getSharedPreferences(HackathonTabFragment.TAG, Context.MODE_PRIVATE);
            String team = pref.getString("team", null);
            // Falls back to the options' default team when no team is saved or the saved one has
            // no URL. For example, a saved "red" that is absent from urls gives options.team. The
            // URL can still be null if that default is also missing.
            if (!urls.containsKey(team)) team = options.team;
            String url = urls.get(team);
            result = new Pair<>(url, team);
        }
        return result;
    }
}
