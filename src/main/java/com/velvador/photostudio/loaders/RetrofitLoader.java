/*
 * Base loader that runs a network fetch in the background and wraps its result or exception in a
 * Response, which is cached and handed to callbacks. Subclasses implement fetch and can read the
 * previous successful data through getData to build paged results. When a non-empty uri is given,
 * a content observer on it triggers reloads. onReset unregisters the observer and drops the cache,
 * so the next start loads again.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velvador.stickers.loaders.BasicCoroutineLoader;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.IOException;

public abstract class RetrofitLoader<Data, API> extends BasicCoroutineLoader<RetrofitLoader.Response<Data>> {
	public final Uri uri;
	public final API api;
	public ContentObserver contentObserver;
	public Response<Data> response;

	public RetrofitLoader(Context context, API api, Uri uri) {
		super(context);
		this.uri = uri;
		this.api = api;
	}

	@Override
	public void onReset() {
		if (contentObserver != null) {
			context.getContentResolver().unregisterContentObserver(contentObserver);
			contentObserver = null;
		}
		response = null;
	}

	@Override
	public void onStartLoading() {
		// Only one observer is registered per loader. notifyForDescendants is true, so changes
		// under child uris of uri also reload.
		if (contentObserver == null && !UtilsCommon.isEmptyUri(uri)) {
			contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
				@Override
				public boolean deliverSelfNotifications() {
					return false;
				}

				@Override
				public void onChange(boolean selfChange) {
					onContentChanged();
				}
			};
			context.getContentResolver().registerContentObserver(uri, true, contentObserver);
		}
		// A cached response is delivered at once. A load is forced only when content changed while
		// stopped or nothing is cached yet.
		if (response != null) {
			deliverResult(response);
		}
		if (takeContentChanged() || response == null) {
			forceLoad();
		}
	}

	/**
	 * Returns null both when nothing has loaded and when the last load failed, so subclasses
	 * paging on it treat a failure like an empty list.
	 */
	public Data getData() {
		Response<Data> r = this.response;
		return r != null && r.error == null
				? r.data
				: null;
	}

	public abstract Data fetch(final API api) throws IOException;

	@Override
	public Response<Data> loadInBackground() {
		Response<Data> r;
		// Any Exception from fetch, checked or not, becomes the response error instead of
		// escaping. The response is cached before it is returned.
		try {
			r = new Response<>();
			r.data = fetch(api);
		} catch (Exception e) {
			r = new Response<>();
			r.error = e;
		}
		response = r;
		return r;
	}

	/**
	 * Loader callbacks for a RetrofitLoader: onCreateLoader hands out getLoader(), and each
	 * delivered Response goes to onError when it holds an error, otherwise to onSuccess. The
	 * loader type is Object so that classes implementing the raw Callback still get these.
	 */
	public interface Callback<Data> extends LoaderManager.LoaderCallbacks<Object> {
		RetrofitLoader<Data, ?> getLoader();
		void onSuccess(Data data);
		void onError(Exception error);

		@NonNull
		@Override
		@SuppressWarnings({"unchecked", "rawtypes"})
		default Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
			return (Loader) getLoader();
		}

		@Override
		@SuppressWarnings("unchecked")
		default void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
			Response<Data> response = (Response<Data>) data;
			if (response.error != null) {
				onError(response.error);
			} else {
				onSuccess(response.data);
			}
		}

		@Override
		default void onLoaderReset(@NonNull Loader<Object> loader) {
		}
	}
    
    public static class Response<Data> {
		public Data data;
		public Exception error;
	}

}
