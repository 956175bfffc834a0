package com.velvador.photostudio.activities

import android.view.View
import com.velvador.photostudio.client.CompositionAPI
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.stickers.utils.UtilsCommon

/**
 * The toolbar title of a composition's photo chooser: a click opens the profile of the
 * composition's author.
 */
class ToolbarUserClickListener(
    private val activity: NewPhotoChooserActivity,
    private val composition: CompositionModel
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (UtilsCommon.isFinishingOrDestroyed(activity) || !composition.isUserValid()) return
        val user = CompositionAPI.User()
        user.uid = composition.userUid
        user.name = composition.userName
        user.shortPrintName = composition.userName
        user.profilePicture = composition.userProfilePicture
        user.shareUrl = composition.userShareUrl
        user.communityEffects = composition.userCommunityEffects
        AnalyticsEvent.logOpenProfile(activity, false, user.uid, "creator", null)
        UserProfileActivity.launchProfile(activity, activity, user, false, null)
    }
}
