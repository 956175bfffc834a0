/*
 * Screen opened for a blocked app version. On create it loads settings and starts an update check
 * tied to REQUEST_CODE_UPDATE. When that flow returns, the result is logged and a dialog offers to
 * open the store or close. Both dialog buttons finish the activity.
 */
package com.velvador.photostudio.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.velvador.photostudio.utils.AppHelpers
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velvador.photostudio.BuildConfig
import com.velvador.photostudio.utils.AppVersionChecker
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudiopro.R

import unnamed.BlockedVersionCancelListener
import unnamed.VersionCheckCallback

class BlockedVersionActivity : AppCompatActivity(), DialogInterface.OnClickListener {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppHelpers.preloadSettings(this)
        AppVersionChecker.checkForUpdate(this, REQUEST_CODE_UPDATE, VersionCheckCallback(this))
    }

    fun showUpdateDialog() {
        AnalyticsEvent.logAppUpdateBlockShow(this, false)
        MaterialAlertDialogBuilder(this, R.style.Theme_Photo_Styled_Dialog)
            .setMessage(R.string.app_update_message)
            .setPositiveButton(R.string.app_update_ok, this)
            .setNegativeButton(R.string.app_update_cancel, this)
            .setOnCancelListener(BlockedVersionCancelListener(this))
            .setCancelable(false)
            .create()
            .show()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the update flow started in onCreate is handled; other request codes just reach the
        // superclass.
        if (requestCode == REQUEST_CODE_UPDATE) {
            Log.i(TAG, "Update flow Result code: $resultCode")
            val source: String
            // Each result code maps to one analytics source. Any code that is not OK, canceled or
            // 1 is logged as play_unknown.
            when (resultCode) {
                Activity.RESULT_OK -> source = "play_accepted_update"
                Activity.RESULT_CANCELED -> source = "play_canceled_update"
                // in-app update failed
                1 -> source = "play_failed_update"
                else -> source = "play_unknown"
            }
            AnalyticsEvent.logAppUpdateBlockResult(this, source)
            // The dialog is shown whatever the outcome, so the user still has a way out after an
            // accepted, canceled or failed update.
            showUpdateDialog()
        }
    }

    /**
     * The positive button logs, then tries the store intent; the other buttons log close.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AnalyticsEvent.logAppUpdateBlockResult(this, "dialog_open_market")
            try {
                startActivity(BuildConfig.market.getMarketIntent(this, packageName, "update", "update"))
            } catch (ex: ActivityNotFoundException) {
                // A device with no store app gets an error message instead of a crash, and the
                // activity still finishes.
                AppHelpers.showError(this, TAG, ex)
            }
            finish()
        } else {
            AnalyticsEvent.logAppUpdateBlockResult(this, "close")
            finish()
        }
    }

    companion object {
        const val REQUEST_CODE_UPDATE = 154
        val TAG: String = KtUtils.getTag2(BlockedVersionActivity::class)
    }
}
