/*
 * Retrofit interface for the processing service: tasks are submitted with PUT addtask as form
 * fields plus combo_id and step query values, and results are fetched with GET getresult by
 * request id.
 */
package com.velvador.photo.opeapi.retrofit;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface Api {

    /**
     * Same endpoint as getRawResult; only the response type that the converter produces differs.
     */
    @GET("getresult")
    Call<ProcessResult> getResultUri(@Query("request_id") String processId);

    @GET("getresult")
    Call<RawProcessResult> getRawResult(@Query("request_id") String processId);

    /**
     * Signed submission that sends the data together with the sign_data and signature form fields.
     */
    @FormUrlEncoded
    @PUT("addtask")
    Call<ProcessQueueResult> pushToQueue(@Query("combo_id") String comboId
            , @Query("step") Integer step
            , @Field("app_id") String appId
            , @Field("data") String data
            , @Field("sign_data") String dataSign
            , @Field("signature") String signature
    );

    /**
     * Overload that adds the lvl_signed_data and lvl_signature fields; Retrofit leaves out a form
     * field whose value is null.
     */
    @FormUrlEncoded
    @PUT("addtask")
    Call<ProcessQueueResult> pushToQueue(@Query("combo_id") String comboId
            , @Query("step") Integer step
            , @Field("app_id") String appId
            , @Field("data") String data
            , @Field("sign_data") String dataSign
            , @Field("signature") String signature
            , @Field("lvl_signed_data") String lvlDataSign
            , @Field("lvl_signature") String lvlSignature
    );
}
