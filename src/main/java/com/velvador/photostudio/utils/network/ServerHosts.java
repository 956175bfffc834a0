package com.velvador.photostudio.utils.network;

import androidx.annotation.Nullable;

import okhttp3.HttpUrl;

/**
 * Where the app's remote servers are reached. By default each URL stays as the code names it.
 * When the system property "server.base.url" is set (tests and local runs, e.g.
 * "http://127.0.0.1:8080", the stand-in server of stubs/server), every server URL passed here is
 * sent to that base instead, keeping its path and query.
 */
public final class ServerHosts {
    public static final String PROPERTY = "server.base.url";

    private ServerHosts() {
    }

    /** The URL on the configured base, or the URL itself when no base is set. */
    public static String resolve(String url) {
        final String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        final int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        int pathStart = scheme + 3;
        while (pathStart < url.length() && "/?#".indexOf(url.charAt(pathStart)) < 0) {
            pathStart++;
        }
        final String rest = url.substring(pathStart);
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base)
                + (rest.startsWith("/") ? rest : "/" + rest);
    }

    @Nullable
    public static HttpUrl resolve(@Nullable HttpUrl url) {
        return url == null || System.getProperty(PROPERTY) == null ? url : HttpUrl.get(resolve(url.toString()));
    }
}
