/*
 * Handles toolbar and overflow taps in the photo chooser by matching the item id against the
 * activity's current template. A listener set on the activity gets the first chance at the tap,
 * and the branch chain below runs only when that listener declines it. Share, info, block,
 * overflow share, copy link and bookmark need the template to be a CompositionModel. Report and
 * delete work for any template, while the effect list opens only for templates that are not
 * compositions. Report and delete call the server asynchronously, and all four callbacks check
 * that the activity is still alive before they touch any UI.
 */
package com.velvador.photostudio.activities

import android.annotation.TargetApi
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.velvador.photostudio.utils.AppHelpers
import com.velvador.photostudio.activities.portrait.CompositionInfoActivityPortrait
import com.velvador.photostudio.client.RestClient
import com.velvador.photostudio.fragments.DeleteDialogFragment
import com.velvador.photostudio.fragments.ProgressDialogFragment
import com.velvador.photostudio.fragments.ShareBottomSheetDialogFragment
import com.velvador.photostudio.db.HistorySource
import com.velvador.photostudio.loaders.FeedLoader
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.utils.ErrorHandler
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.BlockUserClickListener

/**
 * mActionIconColor is the tint reapplied to the sound item each time its icon is swapped.
 */
class ChooserMenuItemClickListener(private val activity: NewPhotoChooserActivity, private val mActionIconColor: Int) : Toolbar.OnMenuItemClickListener {
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  override fun onMenuItemClick(item: MenuItem): Boolean {
    // Returning false reports the tap as unhandled while the activity is going away.
    if (UtilsCommon.isFinishingOrDestroyed(activity)) return false
    NewPhotoChooserActivity.isPagerReady(activity)
    // templateModel must be set before any menu tap or the !! throws; compositionModel is null for
    // non-composition templates, which turns off every branch that requires it.
    val templateModel = activity.templateModel!!
    val compositionModel = templateModel as? CompositionModel
    val menuItemClickListener = activity.menuItemClickListener
    // If the delegate returns true the tap is consumed here and none of the branches below run.
    if (menuItemClickListener != null) {
      if (menuItemClickListener.onMenuItemClick(item)) {
        return true
      }
    }
    if (item.itemId == R.id.share && compositionModel != null) {
      ShareBottomSheetDialogFragment.showLink(activity.supportFragmentManager, compositionModel.docShareUrl)
    } else if (item.itemId == com.google.android.material.R.id.info && compositionModel != null && !activity.isStateSaved()) {
      // Chooses the portrait-locked info activity when Utils says the device should hold portrait.
      val intent = Intent(activity, if (Utils.shouldHoldPortrait(activity))
        CompositionInfoActivityPortrait::class.java else CompositionInfoActivity::class.java)
      intent.putExtra(TemplateModel.EXTRA, compositionModel)
      activity.applyExtraTheme(intent)
      // The launch is marked and any video is paused before the info screen starts.
      activity.markLaunched()
      if (activity.videoPlayerManager != null)
        activity.videoPlayerManager!!.pause()
      AnalyticsEvent.logMenuItemTappedForActivity(activity, "combo_about", "photo_chooser_more", templateModel.id.toString(), null)
      // When transitions are supported, the start options are built from the large preview frame
      // view; otherwise a plain start is used.
      if (UtilsCommon.supportsTransitions()) {
        val options =
          Utils.makeSceneTransitionOptions(activity, activity.findViewById<View>(R.id.preview_large_frame))
        ContextCompat.startActivity(activity, intent, options)
      } else {
        activity.startActivity(intent)
      }
    } else if (item.itemId == R.id.abuse) {
      val id = templateModel.id
      val applicationContext = activity.applicationContext
      AnalyticsEvent.logCompositionComplaint(applicationContext, templateModel.analyticId)
      AnalyticsEvent.logMenuItemTappedForActivity(activity, "abuse_combo", "photo_chooser_more", id.toString(), null)
      // Sends the report with a fixed reason string. The response only selects a toast, so this
      // branch falls through to return false without waiting for it.
      RestClient.getClient(applicationContext)
        .abuseDoc(id, "I just don't like it")
        .enqueue(object : Callback<Void> {
          override fun onResponse(call: Call<Void>, response: Response<Void>) {
            // The response can arrive after the activity is gone, and the check then skips the
            // toast.
            if (UtilsCommon.isFinishingOrDestroyed(activity)) return
            // An unsuccessful HTTP status shows the error toast instead of the confirmation.
            if (response.isSuccessful) {
              Utils.showToast(applicationContext, R.string.mixes_report_sent, ToastType.MESSAGE)
            } else {
              Utils.showToast(applicationContext, R.string.mixes_error_sending_report, ToastType.ERROR)
            }
          }

          override fun onFailure(call: Call<Void>, t: Throwable) {
            if (UtilsCommon.isFinishingOrDestroyed(activity)) return
            ErrorHandler.showErrorToast(applicationContext, t)
          }

        })
    } else if (item.itemId == R.id.block_user && compositionModel != null) {
      val userUid = compositionModel.userUid
      val blockUserId = compositionModel.id
      // Blocking waits for a confirmation dialog; its listener gets the composition author's uid
      // and the composition id.
      DeleteDialogFragment.showDeleteDialog(activity, DeleteDialogFragment.Type.BLOCK_USER,
        BlockUserClickListener(activity, userUid, blockUserId))
    } else if (item.itemId == R.id.delete) {
      val id = templateModel.id
      val applicationContext = activity.applicationContext
      // Deletion also asks for confirmation, and any button other than positive only closes the
      // dialog.
      DeleteDialogFragment.showDeleteDialog(activity, DeleteDialogFragment.Type.COMBO) { _: DialogInterface?, which: Int ->
        if (which == DialogInterface.BUTTON_POSITIVE) {
          AnalyticsEvent.logCompositionDelete(applicationContext, templateModel.analyticId)
          val deleteCall = RestClient.getClient(applicationContext)
            .deleteDoc(id)
          // The progress dialog is shown before the call is enqueued, so each outcome must either
          // dismiss it or finish the activity.
          ProgressDialogFragment.show(applicationContext, activity.supportFragmentManager, R.string.share_wait)
          deleteCall.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
              if (UtilsCommon.isFinishingOrDestroyed(activity)) return
              // When handleResponseError returns false, the delete counts as failed: the progress
              // dialog is dismissed and the chooser stays open.
              if (!ErrorHandler.handleResponseError(applicationContext, response)) {
                ProgressDialogFragment.dismissProgressDialog(activity.supportFragmentManager)
                return
              }
              // On success the local history entry is removed and feed listeners are notified,
              // then the chooser closes because its template is deleted.
              HistorySource.deleteAsync(applicationContext, templateModel)
              FeedLoader.notifyFeedChanged(applicationContext)
              activity.finish()
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
              if (UtilsCommon.isFinishingOrDestroyed(activity)) return
              ProgressDialogFragment.dismissProgressDialog(activity.supportFragmentManager)
              ErrorHandler.showErrorToast(applicationContext, t)
            }

          })
        }
      }
    } else if (item.itemId == R.id.sound_control && activity.videoPlayerManager != null) {
      // The boolean returned by toggleSound is used as the new sound state, and the player volume,
      // icon, tint and analytics event all follow from it.
      val soundEnabled = NewPhotoChooserActivity.toggleSound()
      activity.videoPlayerManager!!.setVolume(NewPhotoChooserActivity.soundVolume())
      item.setIcon(if (soundEnabled) R.drawable.ic_sound_on_white else R.drawable.ic_sound_off_white)
      AppHelpers.tintMenuItem(item, mActionIconColor)
      AnalyticsEvent.logSoundSwitch(activity, templateModel.analyticId, soundEnabled, "toolbar")
    } else if (item.itemId == R.id.more_share && compositionModel != null) {
      Utils.shareText(activity, compositionModel.docShareUrl)
      AnalyticsEvent.logMenuItemTappedForActivity(activity, "share_combo", "photo_chooser_more", templateModel.id.toString(), null)
    } else if (item.itemId == R.id.more_copy_link && compositionModel != null) {
      Utils.copyLinkToClipboard(activity, compositionModel.docShareUrl)
      AnalyticsEvent.logMenuItemTappedForActivity(activity, "copy_url", "photo_chooser_more", compositionModel.docShareUrl, null)
    } else if ((item.itemId == R.id.star || item.itemId == R.id.more_star) && compositionModel != null) {
      // The bookmark branch is the only one that returns the handler's result; the second argument
      // is true for the toolbar star and false for the overflow entry.
      return activity.toggleBookmark(
        true,
        item.itemId == R.id.star,
        compositionModel
      )
    } else if (item.itemId == R.id.combos_with_effect && compositionModel == null) {
      // Runs only for templates that are not compositions, the reverse of the other
      // template-specific branches.
      val i = CompositionEffectActivity.createIntent(activity, activity.templateModel)
      activity.applyExtraTheme(i)
      activity.startActivity(i)
    }
    // Every other branch, and any unmatched item, returns false even after acting.
    return false
  }

}
