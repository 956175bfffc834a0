/*
 * Retrofit interface that looks up a subscription purchase by package name, subscription id and
 * purchase token, with a Gson model of the returned purchase state.
 */
package com.velvador.photostudio.client;

import com.google.gson.annotations.SerializedName;
import com.velvador.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PurchaseAPI {
	String TAG = UtilsCommon.getTag(PurchaseAPI.class.getSimpleName());

	/**
	 * The fields are boxed, so a field missing from the JSON stays null instead of 0 or false.
	 */
	class PurchaseInfo {
		@SerializedName("autoRenewing")
		public Boolean autoRenewing;
		@SerializedName("cancelReason")
		public Integer cancelReason;
		@SerializedName("expiryTimeMillis")
		public Long expiryTimeMillis;
		@SerializedName("orderId")
		public String orderId;
		@SerializedName("paymentState")
		public Integer paymentState;
		@SerializedName("purchaseType")
		public Integer purchaseType;

		@SerializedName("startTimeMillis")
		public Long startTimeMillis;
		@SerializedName("userCancellationTimeMillis")
		public Long userCancellationTimeMillis;


		@Override
		public String toString() {
			return "PurchaseInfo{" +
					"cancelReason=" + cancelReason +
					", expiryTimeMillis=" + expiryTimeMillis +
					", paymentState=" + paymentState +
					", orderId='" + orderId + '\'' +
					", startTimeMillis=" + startTimeMillis +
					", userCancellationTimeMillis=" + userCancellationTimeMillis +
					", autoRenewing=" + autoRenewing +
					", purchaseType=" + purchaseType +
					'}';
		}
	}

	/**
	 * HTTP status codes with names, for this endpoint's error responses.
	 */
	int ERROR_CODE_EXPIRED = 410;
	int ERROR_CODE_NOT_FOUND = 404;
	int ERROR_CODE_NOT_MATCH = 400;

	/**
	 * The leading slash makes Retrofit resolve this path from the host root, ignoring any path in
	 * the base URL.
	 */
	@GET("/api/v2/androidpublisher/applications/{packageName}/subscriptions/{subscriptionId}/tokens/{token}")
	Call<PurchaseInfo> subscriptions(@Path("packageName") String packageName, @Path("subscriptionId") String subscription, @Path("token") String token);
}
