/*
 * Saves and restores CompositionFragment's mPage through a Bundle with Icepick, as a Serializable
 * under the key "mPage". restore does nothing on a null Bundle and otherwise sets the field before
 * the superclass restore, while save runs the superclass first and then writes the field.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionFragment$$Icepick<T extends CompositionFragment> extends Injector.Object<T>
{
	private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
	private static final Injector.Helper HELPER = new Injector.Helper("com.velvador.photostudio.fragments.CompositionFragment$$Icepick.", BUNDLERS);

	@Override
	public void restore( T target, Bundle state)
	{
		if(state == null)
		{
			return;
		}
		target.mPage = (FeedFragment.FeedType) HELPER.getSerializable(state, "mPage");
		super.restore(target, state);
	}

	@Override
	public void save( T target, Bundle state)
	{
		super.save(target, state);
		HELPER.putSerializable(state, "mPage", target.mPage);
	}
}
