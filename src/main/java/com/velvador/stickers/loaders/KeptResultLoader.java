package com.velvador.stickers.loaders;

import android.content.Context;

/**
 * A loader that loads once and hands the kept result on again each time it starts.
 */
public abstract class KeptResultLoader<D> extends BasicCoroutineLoader<D> {
    private D result;

    public KeptResultLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        cancelLoad();
        result = null;
    }

    @Override
    public void deliverResult(D data) {
        result = data;
        if (isStarted()) super.deliverResult(data);
    }
}
