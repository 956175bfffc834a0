/*
 * Builds and caches a single ImageSearchAPI instance for the process. Every request gets an
 * Accept: application/json header, and AnalyticsDeviceInfo appends device parameters to its query
 * string. Responses are parsed with RestClient's Gson.
 */
package com.velvador.photostudio.client;

import android.content.Context;

import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.network.ServerHosts;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.photostudio.utils.network.OkHttpUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ImageSearchClient {
	private static final String BASE_URL = "https://search.service.example/";

	private static volatile ImageSearchAPI sApiInterface;

	/**
	 * Adds the interceptor to the caller's builder, so the builder passed in is changed. The base
	 * URL passes through the scheme preference and then through ServerHosts.resolve.
	 */
	public static ImageSearchAPI createNewClient(final Context context, OkHttpClient.Builder okb) {
		okb.addInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request request = chain.request();
				Request.Builder requestBuilder = request.newBuilder().header("Accept", "application/json").method(request.method(), request.body());
				HttpUrl.Builder builder = request.url().newBuilder();
				AnalyticsDeviceInfo.getInstance(context).addParams(context, builder);
				requestBuilder.url(builder.build());
				return chain.proceed(requestBuilder.build());
			}
		});
		Retrofit.Builder retrofit = new Retrofit.Builder();
		retrofit.baseUrl(ServerHosts.resolve(Utils.forceSchemeByPreference(context, BASE_URL)));
		retrofit.client(okb.build());
		GsonConverterFactory factory = GsonConverterFactory.create(RestClient.getGson());
		retrofit.addConverterFactory(factory);
		Retrofit r = retrofit.build();
		return r.create(ImageSearchAPI.class);
	}

	/**
	 * Double-checked locking on the volatile field builds the client at most once. The application
	 * context is used so the cached client does not keep the caller's context alive.
	 */
	public static ImageSearchAPI getClient(final Context context) {
		ImageSearchAPI api = sApiInterface;
		if (api == null) {
			synchronized (ImageSearchClient.class) {
				api = sApiInterface;
				if (api == null) {
					api = sApiInterface = createNewClient(context.getApplicationContext(), OkHttpUtils.getDispatcherClient(context).newBuilder());
				}
			}
		}
		return api;
	}
}
