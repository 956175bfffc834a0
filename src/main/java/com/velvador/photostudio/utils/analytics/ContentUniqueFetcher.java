package com.velvador.photostudio.utils.analytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The ids already counted, per type, for one analytics key during the app's run, so each id is
 * reported once.
 */
public class ContentUniqueFetcher<E, T> {

    public final Map<E, Set<T>> sentIds = new HashMap<>();

    /** True when id was not counted for type yet; it counts from now on. */
    public synchronized boolean add(E type, T id) {
        Set<T> ids = sentIds.get(type);
        if (ids == null) {
            ids = new HashSet<>();
            sentIds.put(type, ids);
        }
        return ids.add(id);
    }
}
