package com.velvador.photostudio.utils.analytics;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;

/**
 * Collects the ids of content shown on screen and hands them, comma separated, to its resolver
 * once maxCount are pending or when asked to send. An id is collected once per type during the
 * app's run (the ContentUniqueFetcher of key remembers them). Nothing is collected while
 * inactive.
 */
public class ContentViewsCollector<E, T> {

    /** Sends the collected ids. */
    public interface SendResolver {
        void sendViews(StringBuilder ids);
    }

    public final int maxCount;
    /** The key of the ContentUniqueFetcher that remembers the ids already counted. */
    public final String context;
    public final SendResolver resolver;
    public final ArrayDeque<T> pendingIds = new ArrayDeque<>();
    public boolean active;

    public ContentViewsCollector(int maxCount, String key, @NonNull SendResolver resolver, boolean active) {
        this.maxCount = maxCount;
        this.context = key;
        this.resolver = resolver;
        this.active = active;
    }

    public void add(E type, T id) {
        if (!active) return;
        ContentUniqueFetcher<E, T> fetcher = AnalyticsWrapper.getFetcher(context);
        if (!fetcher.add(type, id)) return;
        pendingIds.add(id);
        if (pendingIds.size() >= maxCount) send();
    }

    public void send() {
        if (pendingIds.isEmpty()) return;
        StringBuilder ids = new StringBuilder(pendingIds.size() * 8);
        for (T id : pendingIds) {
            if (ids.length() > 0) ids.append(',');
            ids.append(id);
        }
        pendingIds.clear();
        resolver.sendViews(ids);
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
