/*
 * Holds one keyed unit of split work, which is finished once either its result or its error is
 * non-null.
 */
package com.velvador.photostudio.services.processing;

public abstract class SplitTask<Key, Result, Error> {
    public final Key key;
    public Result result;
    public Error error;

    public SplitTask(Key key) {
        this.key = key;
    }

    public boolean isFinished() {
        return result != null || error != null;
    }

    public boolean hasResult() {
        return result != null;
    }
}
