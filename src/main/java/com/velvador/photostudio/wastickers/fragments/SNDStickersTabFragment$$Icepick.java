/*
 * Saves and restores the mSessionId field of SNDStickersTabFragment in a Bundle through the
 * Icepick Injector helper. The value is stored as a double under a key built from the class prefix
 * plus the field name.
 */
package com.velvador.photostudio.wastickers.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SNDStickersTabFragment$$Icepick<T extends SNDStickersTabFragment>
		extends Injector.Object<T> {

	private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

	private static final Injector.Helper H = new Injector.Helper(
			"com.velvador.photostudio.wastickers.fragments.SNDStickersTabFragment$$Icepick.",
			BUNDLERS);

	@Override
	public void restore(T target, Bundle state) {
		// A null Bundle returns early, so the fragment keeps its field default of -1 and the
		// superclass restore is skipped.
		if(state == null){
			return;
		}
		target.mSessionId = H.getDouble(state, "mSessionId");
		super.restore(target, state);
	}

	@Override
	public void save(T target, Bundle state) {
		super.save(target, state);
		H.putDouble(state, "mSessionId", target.mSessionId);
	}
}
