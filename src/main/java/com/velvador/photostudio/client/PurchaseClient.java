/*
 * Builds and caches a single PurchaseAPI client, choosing the test or production base URL through
 * RestClient.isUseTestServer. Each request gets an Accept: application/json header, and device
 * parameters are added to its URL. It uses the shared dispatcher client with timeouts taken from
 * Settings.
 */
package com.velvador.photostudio.client;

import android.content.Context;

import com.velvador.photostudio.models.config.Settings;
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

public class PurchaseClient {
	private static final String PROD_BASE_URL = "https://purchases.service.example/";
	private static final String TEST_BASE_URL = "http://testing.purchases.service.example/";

	private static PurchaseAPI sApiInterface;

	/**
	 * Changes the given builder by adding the interceptor. The scheme preference is applied to the
	 * chosen URL here as well, so the test URL also passes through it before ServerHosts.resolve.
	 */
	public static PurchaseAPI createNewClient(final Context context, OkHttpClient.Builder okb) {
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
		String apiUrl = RestClient.isUseTestServer(context) ? TEST_BASE_URL : Utils.forceSchemeByPreference(context, PROD_BASE_URL);
		Retrofit.Builder retrofit = new Retrofit.Builder();
		retrofit.baseUrl(ServerHosts.resolve(Utils.forceSchemeByPreference(context, apiUrl)));
		retrofit.client(new OkHttpClient(okb));
		GsonConverterFactory factory = GsonConverterFactory.create(RestClient.getGson());
		retrofit.addConverterFactory(factory);
		Retrofit r = retrofit.build();
		return r.create(PurchaseAPI.class);
	}

	/**
	 * The test or production choice is made only once, when the client is first built, so
	 * switching the test server later does not affect the cached client. The same Settings
	 * purchase timeout is passed for both timeout arguments.
	 */
	public static PurchaseAPI getClient(final Context context) {
		PurchaseAPI api = sApiInterface;
		if (api == null) {
			synchronized (PurchaseClient.class) {
				api = sApiInterface;
				if (api == null) {
					api = sApiInterface = createNewClient(context.getApplicationContext(), OkHttpUtils.withTimeouts(OkHttpUtils.getDispatcherClient(context),
							Settings.getPurchaseApiTimeout(context), Settings.getPurchaseApiTimeout(context)));
				}
			}
		}
		return api;
	}
}
