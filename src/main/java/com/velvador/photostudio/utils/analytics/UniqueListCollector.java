package com.velvador.photostudio.utils.analytics;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * A ListCollector that takes each id once for as long as it lives.
 */
public class UniqueListCollector extends ListCollector {

    private final Set<String> seen = new HashSet<>();

    public UniqueListCollector(int listCount, int maxCount) {
        super(listCount, maxCount);
    }

    @Override
    public synchronized void collect(@NonNull SendResolver resolver, int listIndex, String id) {
        if (!seen.add(listIndex + ":" + id)) return;
        super.collect(resolver, listIndex, id);
    }
}
