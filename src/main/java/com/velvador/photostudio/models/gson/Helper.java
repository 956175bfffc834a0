/*
 * Lazily builds two shared Gson instances and caches them with double-checked locking, so that
 * each is created at most once even when threads race. Both use the Content adapter and map
 * camelCase fields to lower_case_with_underscores names. The config instance also writes maps with
 * complex keys as arrays of entries and reads dates with a space between date and time. The
 * default instance turns Uri values into plain strings through UriTypeHierarchyAdapter.
 */
package com.velvador.photostudio.models.gson;

import android.net.Uri;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velvador.photostudio.models.config.Content;

public class Helper
{
    /**
     * Volatile so a thread that reads the field outside the lock sees a fully built Gson; each
     * getter copies it to a local to avoid a second volatile read.
     */
    private static volatile Gson _ConfigInstance;
    private static volatile Gson _DefaultInstance;

    public static Gson getConfigGson()
    {
        Gson instance = _ConfigInstance;
        if (instance == null)
        {
            synchronized (Helper.class)
            {
                // Read again inside the lock because another thread may have built the instance
                // while this one waited.
                instance = _ConfigInstance;
                if (instance == null)
                {
                    GsonBuilder builder = new GsonBuilder();
                    builder.enableComplexMapKeySerialization();
                    builder.registerTypeAdapter(Content.class, new Content.ContentAdapter());
                    builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                    builder.setDateFormat("yyyy-MM-dd' 'HH:mm:ss");
                    instance = builder.create();
                    _ConfigInstance = instance;
                }
            }
        }
        return instance;
    }

    public static Gson getGson()
    {
        Gson instance = _DefaultInstance;
        if (instance == null)
        {
            synchronized (Helper.class)
            {
                instance = _DefaultInstance;
                if (instance == null)
                {
                    GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapter(Content.class, new Content.ContentAdapter());
                    // A hierarchy adapter also covers subclasses of Uri, which is what Uri.parse
                    // returns.
                    builder.registerTypeHierarchyAdapter(Uri.class, new UriTypeHierarchyAdapter());
                    builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                    instance = builder.create();
                    _DefaultInstance = instance;
                }
            }
        }
        return instance;
    }
}
