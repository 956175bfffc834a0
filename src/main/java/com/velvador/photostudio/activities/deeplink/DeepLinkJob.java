/*
 * Delivers a deep link, given as an ordered array of intents, either by launching them at once or
 * by handing them back through LiveData.
 */
package com.velvador.photostudio.activities.deeplink;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.velvador.photostudio.livedata.StatedData;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class DeepLinkJob {

	public static final String TAG = UtilsCommon.getTag(DeepLinkJob.class.getSimpleName());

	public static void openDeepLink(
			final Context context,
			Intent[] deepLink,
			boolean resultOnly,
			@NonNull MutableLiveData<StatedData<Intent[]>> lsRequest)
	{
		// With resultOnly false the intents start right away and lsRequest is left untouched.
		if(!resultOnly)
		{
			startIntentStack(context, deepLink);
		}
		else
		{
			// postValue can be called off the main thread, and observers get the OK state carrying
			// the intents later on the main thread.
			lsRequest.postValue(new StatedData<Intent[]>(StatedData.State.OK, deepLink, null, null, null));
		}
	}

	// Launches the intents as one back stack in a fresh task, replacing any existing task.
	public static void startIntentStack(
			@NonNull Context context,
			@NonNull Intent[] intents)
	{
		// setFlags replaces any flags the first intent already had, so only NEW_TASK and CLEAR_TOP
		// remain before CLEAR_TASK is added below.
		intents[0].setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		DeepLinksActivity.addNewTaskFlags(intents[intents.length - 1]);

		ArrayList<Intent> intentList = new ArrayList<>();
		for (Intent intent : intents) intentList.add(intent);

		if (intentList.isEmpty()) throw new IllegalStateException("No intents added to TaskStackBuilder; cannot startActivities");
		Intent[] mIntents = intentList.toArray(new Intent[intentList.size()]);
		int flags = mIntents[0].getFlags();
		flags = flags | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// The launch array gets a copy with the combined flags, so the caller's first intent keeps
		// only the flags set above.
		mIntents[0] = new Intent(mIntents[0]).addFlags(flags);
		ContextCompat.startActivities(context, mIntents, null);
	}
}
