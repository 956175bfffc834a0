/*
 * A Loader that never fetches anything: starting or forcing a load at once delivers the url and
 * timeout pair it was built with.
 */
package com.velvador.photostudio.loaders

import android.content.Context
import android.util.Pair
import androidx.loader.content.Loader

class FakeWebTabLoader(context: Context, @JvmField val urlTimeoutPair: Pair<String, Int>) : Loader<Pair<String, Int>?>(context) {

    public override fun onForceLoad() {
        deliverResult(urlTimeoutPair)
    }

    public override fun onStartLoading() {
        deliverResult(urlTimeoutPair)
    }

}
