/*
 * Web banner dialog that, on its action, writes china_privacy_policy = false to the firstrun
 * preferences and closes itself.
 */
package com.velvador.photostudio.fragments

import android.content.Context
import com.velvador.photostudio.utils.KtUtils
import com.velvador.stickers.models.SizeF
import com.velvador.stickers.utils.UtilsCommon

class ChinaPrivacyPolicyDialogFragment
    : WebBannerDialogFragment() {
    // Width and height factors of 0.9 and 0.7, given to the base banner dialog.
    override val sizeFactor: SizeF
        get() = SizeF(0.9f, 0.7f)

    override fun onBannerAction() {
        // Does nothing when UtilsCommon.isDead reports this fragment dead.
        if (UtilsCommon.isDead(this)) {
            return
        }
        context!!.getSharedPreferences("firstrun", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("china_privacy_policy", false)
            .apply()
        dismissAllowingStateLoss()
    }

    companion object {
        @JvmField
        val TAG = KtUtils.getTag2(ChinaPrivacyPolicyDialogFragment::class)
    }
}
