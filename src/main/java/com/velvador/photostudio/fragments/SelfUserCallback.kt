/*
 * Handles the asynchronous reply to a user-record request. Failures only print their stack trace.
 * A successful reply with a body passes the returned user to UserToken.correctSocialProvider, then
 * stores it through Profile.setSelfUser, keeping the gender already held by Profile.
 */
package com.velvador.photostudio.fragments

import android.content.Context
import com.velvador.photostudio.client.CompositionAPI
import com.velvador.photostudio.client.Profile
import com.velvador.photostudio.client.UserToken
import com.velvador.photostudio.utils.Utils
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class SelfUserCallback(val context: Context) : Callback<CompositionAPI.UserResult> {

    override fun onFailure(call: Call<CompositionAPI.UserResult>, t: Throwable) {
        t.printStackTrace()
    }

    override fun onResponse(call: Call<CompositionAPI.UserResult>, response: Response<CompositionAPI.UserResult>) {
        // Replies can arrive after the screen is gone, so this returns before any toast or profile
        // write when the context is reported as finishing.
        if(UtilsCommon.isFinishedOrFinishing(context)) return

        // Non-successful HTTP statuses are dropped without any message.
        if(response.isSuccessful) {
            val body = response.body()
            if(body == null) {
                Utils.showToastText(context, "Empty me UserResult", ToastType.ERROR)
                return
            }

            UserToken.correctSocialProvider(context, body.user);

            Profile.setSelfUser(context, body.user, Profile.getGender(context), true);
        }
    }
}
