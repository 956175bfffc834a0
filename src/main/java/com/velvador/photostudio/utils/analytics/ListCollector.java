package com.velvador.photostudio.utils.analytics;

import androidx.annotation.NonNull;

/**
 * Collects string ids into listCount comma-separated lists, and hands the lists to the resolver
 * once maxCount ids are pending or on flush.
 */
public class ListCollector {

    public interface SendResolver {
        void onResolve(StringBuilder[] list);
    }

    public final int listCount;
    public final int maxCount;
    protected StringBuilder[] lists;
    protected int count;

    public ListCollector(int listCount, int maxCount) {
        this.listCount = listCount;
        this.maxCount = maxCount;
    }

    /** Adds id to the first list. */
    public synchronized void collect(@NonNull SendResolver resolver, String id) {
        collect(resolver, 0, id);
    }

    public synchronized void collect(@NonNull SendResolver resolver, int listIndex, String id) {
        if (lists == null) lists = new StringBuilder[listCount];
        StringBuilder sb = lists[listIndex];
        if (sb == null) {
            sb = lists[listIndex] = new StringBuilder();
        } else {
            sb.append(',');
        }
        sb.append(id);
        if (++count >= maxCount) flush(resolver);
    }

    public synchronized void flush(@NonNull SendResolver resolver) {
        if (lists == null) return;
        StringBuilder[] sent = lists;
        lists = null;
        count = 0;
        resolver.onResolve(sent);
    }
}
