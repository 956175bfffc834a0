/*
 * Lets the user pick photos for one template. The template's preview sits in a collapsing app bar
 * above a single fragment container, which holds either the gallery pager or the camera preview.
 * onCreate reads the template and picks the layout flags before super.onCreate, then sizes the
 * preview, wires the video, badges, overlay button and offset listener, and finally enters the
 * starting mode through applyInitialMode and applyCameraMode. Selected photos go to the crop
 * screen, back to the caller as a result when crop models were passed in, or, from the camera,
 * straight to processing and the result screen. For compositions it also runs like, bookmark,
 * comment and repost through the REST client and keeps the counters current from sticky EventBus
 * events and refreshComposition.
 */
package com.velvador.photostudio.activities

import Jama.util.Maths
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.transition.Transition
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.util.Pair
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.velvador.photostudio.utils.AppHelpers
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.CustomBehavior
import com.google.android.material.color.MaterialColors
import com.google.android.material.snackbar.Snackbar
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.BuildConfig
import com.velvador.photostudio.activities.portrait.NewPhotoChooserActivityPortrait
import com.velvador.photostudio.adapters.OnItemClickListener
import com.velvador.photostudio.adapters.TagChipAdapter
import com.velvador.photostudio.client.CompositionAPI
import com.velvador.photostudio.client.Profile
import com.velvador.photostudio.client.RestClient
import com.velvador.photostudio.client.UserToken
import com.velvador.photostudio.controls.CheckableImageView
import com.velvador.photostudio.controls.CollapsingView
import com.velvador.photostudio.controls.ViewVisibilitySwitcher
import com.velvador.photostudio.controls.coordinatorlayout.CollapsingCompositionLayout
import com.velvador.photostudio.controls.coordinatorlayout.CollapsingImageLayout
import com.velvador.photostudio.controls.coordinatorlayout.ComboActionPanelTransformer
import com.velvador.photostudio.controls.coordinatorlayout.PhotoChooserOverlayOffsetChangedListener
import com.velvador.photostudio.controls.tutorial.PhotoChooserStarTutorialLayout
import com.velvador.photostudio.controls.tutorial.ShowPopupRunnable
import com.velvador.photostudio.db.BlockedUserSource
import com.velvador.photostudio.db.HistorySource
import com.velvador.photostudio.doll.DollActivity
import com.velvador.photostudio.events.CommentsCountChangedEvent
import com.velvador.photostudio.events.DescriptionChangedEvent
import com.velvador.photostudio.events.NewRepostEvent
import com.velvador.photostudio.events.RewardedEvent
import com.velvador.photostudio.events.ShowCollectionsEvent
import com.velvador.photostudio.fragments.FeedFragment
import com.velvador.photostudio.fragments.GridFadeOutListener
import com.velvador.photostudio.fragments.NationsWarningDialogFragment
import com.velvador.photostudio.fragments.PhotoChooserCameraPreviewFragment
import com.velvador.photostudio.fragments.PhotoChooserImageFragment
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment
import com.velvador.photostudio.fragments.PhotoChooserWebTutorialDialogFragment
import com.velvador.photostudio.loaders.FeedLoader
import com.velvador.photostudio.models.AdType
import com.velvador.photostudio.models.Banner
import com.velvador.photostudio.models.CategoryModel
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.config.LocalizedString
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.models.neuroport.NeuroPortraitHelper
import com.velvador.photostudio.services.OpeProcessor
import com.velvador.photostudio.utils.ErrorHandler
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.LicensingHelper
import com.velvador.photostudio.utils.Market
import com.velvador.photostudio.utils.PermissionHelper
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudio.utils.video.VideoPlayerFactory
import com.velvador.photostudio.utils.video.VideoPlayerManager
import com.velvador.photostudio.utils.video.VideoProxy
import com.velvador.photostudiopro.R
import com.velvador.stickers.gif.GifDrawable
import com.velvador.stickers.utils.DisplayDimension
import com.velvador.stickers.utils.GlideUtils
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType
import icepick.State
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.AppBarIntroRunnable
import unnamed.AppBarPostRunnable
import unnamed.CategoryClickListener
import unnamed.CategoryErrorCallback
import unnamed.CategoryModelTask
import unnamed.CompositionRefreshedRunnable
import unnamed.EmptyViewClickListener
import unnamed.GalleryPermissionClickListener
import unnamed.LazyInitTimeoutRunnable
import unnamed.LikeToggledRunnable
import unnamed.NeuroPortraitHelpListener
import unnamed.WebTutorialDismissListener
import unnamed.WebTutorialHelpListener

/**
 * Serves as the client of the pager fragment and handles its camera clicks. buildIntent launches
 * NewPhotoChooserActivityPortrait instead of this class when the screen must hold portrait or when
 * the camera is requested, so most members are open or shared with that subclass.
 */
open class NewPhotoChooserActivity : UploaderSensitiveActivity(),
    PhotoChooserPagerFragment.PhotoChooserClient,
    PhotoChooserPagerFragment.OnCameraClickProcessor {

    @State
    @JvmField
    var hasVideo = false

    /**
     * Filled in by the async category task started from onCreate, then shown by bindCategory. When
     * it is null, bindCategory hides the container. Only non-composition templates with the
     * original layout use it.
     */
    @State
    @JvmField
    var mCategoryModel: CategoryModel? = null

    /**
     * Nullable because it is only written on first creation. getSupportParentActivityIntent falls
     * back to the launch intent's extra whenever it is null or false.
     */
    @State
    @JvmField
    var mFromDeepLink: Boolean? = null

    /**
     * Tells which fragment the container holds: true for the camera preview, false for the gallery
     * pager. It is written only through applyCameraMode, and its first value comes from the
     * start_camera extra unless the template's default tab wins.
     */
    @State
    @JvmField
    var mInCamera = false

    /**
     * Set whenever this screen launches another one, and on first creation unless the caller opted
     * out. onResume consumes it, so the device counter goes up at most once per return.
     */
    @State
    @JvmField
    var mIncreasePhotoChooserId = false

    /**
     * The inverse of hasRequiredPermissions for the current mode. It is refreshed by
     * resetPermissionsView and at the end of onCreate. While it is true, the overlay button, the
     * preview toggle and resetScrollBehavior leave the app bar where it is.
     */
    @State
    @JvmField
    var mNoPermissions = false

    /**
     * Set after launching crop, result or tag screens. onResume reads it once to decide on the
     * multi-template move tutorial, then always clears it.
     */
    @State
    @JvmField
    var mReturnedFromCrop = false

    /**
     * Starts from the suppress_tutorial extra. showWebTutorialIfNeeded stores the dialog's show
     * result here, so a tutorial that was shown is not offered again while this state lives.
     */
    @State
    @JvmField
    var mSuppressTutorial = false

    /**
     * Selects the side-by-side result/original layout with a CollapsingCompositionLayout. It can
     * only be true when mWithPreviewLayout is true, and several casts of collapsingToolbar rely on
     * that pairing.
     */
    @State
    @JvmField
    var mWithOriginalLayout = false

    /**
     * False for neuro-portrait templates and for templates with no preview URL. In that case the
     * no-preview layout is used, the overlay button is hidden and no toolbar menu is inflated.
     */
    @State
    @JvmField
    var mWithPreviewLayout = false

    /**
     * The template this screen works on. onCreate finishes immediately when it cannot be read, so
     * the rest of the code uses it with non-null assertions. It is written to the saved state
     * explicitly in onSaveInstanceState.
     */
    @JvmField
    var templateModel: TemplateModel? = null

    /**
     * Crop models handed in by the caller. When they are present, the screen works in a
     * return-a-result mode: crop is started for result, the history entry and the nations warning
     * are skipped, and the auto-hide timers are not armed.
     */
    @JvmField
    var cropModels: Array<CropNRotateModel>? = null

    /**
     * Cached once in onCreate from the template's type. onResume's casts to CompositionModel
     * depend on it.
     */
    @JvmField
    var isComposition = false

    /**
     * In the original layout this is a CollapsingCompositionLayout, otherwise a
     * CollapsingImageLayout. Code casts it according to mWithOriginalLayout.
     */
    @JvmField
    var collapsingToolbar: CollapsingToolbarLayout? = null

    @JvmField
    var categoryContainer: View? = null

    @JvmField
    var appBarLayout: AppBarLayout? = null

    @JvmField
    var comboActionPanel: ComboActionPanelTransformer? = null

    @JvmField
    var coordinatorLayout: CoordinatorLayout? = null

    /**
     * Scroll flags of the collapsing toolbar, captured after the optional startCamera override.
     * resetPermissionsView restores them after zeroing them for the no-permissions view.
     */
    @JvmField
    var previewScrollFlags = 0

    /**
     * Side of the large preview in pixels, computed in onCreate. It drives the collapsing height,
     * the Glide decode size, the overlay listener and the camera fragment's arguments.
     */
    @JvmField
    var previewSideSize = 0

    /**
     * Switches between the large preview container and the small overlay button. Its global layout
     * listeners are detached in onDestroy.
     */
    @JvmField
    var overlaySwitcher: ViewVisibilitySwitcher? = null

    @JvmField
    var actionToolbar: Toolbar? = null

    /**
     * Gives the base class the toolbar found in onCreate. It is null before onCreate has looked
     * the views up.
     */
    override fun getToolbar(): Toolbar? {
        return actionToolbar
    }

    /**
     * Points at the badge-panel button in the original layout, or at the menu action view once
     * inflateToolbarMenu finds a repost item. Either way it shares actionClickListener.
     */
    @JvmField
    var repostButton: AppCompatTextView? = null

    /**
     * Same source rules as repostButton. updateCommentCount writes the composition's comment count
     * into whichever view it holds.
     */
    @JvmField
    var commentButton: AppCompatTextView? = null

    /**
     * Same source rules as repostButton. updateLikeState sets its text to the formatted like count
     * and its checked state to meLiked.
     */
    @JvmField
    var likeButton: AppCompatCheckedTextView? = null

    @JvmField
    var videoPlayerView: PlayerView? = null

    /**
     * Created only when hasVideo is true and both the player and preview views exist. It is tied
     * to this activity's lifecycle, and the sound control sets its volume from soundOn.
     */
    @JvmField
    var videoPlayerManager: VideoPlayerManager? = null

    @JvmField
    var videoPreviewUrl: String? = null

    /**
     * Read from the start_camera extra on every creation. It replaces the app bar behavior in
     * onCreate and makes handleBackPress return to camera mode.
     */
    @JvmField
    var startCamera = false

    /**
     * Last RewardedEvent received. The sticky copy is removed from the bus in finish rather than
     * on receipt.
     */
    @JvmField
    var rewardedEvent: RewardedEvent? = null

    /**
     * Toolbar height from resources. applyCameraMode applies it as a negative bottom margin in
     * camera mode, and it also adds to the collapsing toolbar's height.
     */
    @JvmField
    var toolbarHeight = 0

    /**
     * Adapter for the tag chips. It is created only when a composition has description tags and
     * the setting allows showing them.
     */
    @JvmField
    var tagAdapter: TagChipAdapter? = null

    /**
     * Zero unless the tag list is shown. It is added both to the preview footer height and to the
     * collapsing toolbar's height.
     */
    @JvmField
    var tagsListHeight = 0

    /**
     * True when crop models with at least one entry were passed in. Many branches switch to the
     * return-a-result mode on it.
     */
    val hasCropModels: Boolean
        get() = !UtilsCommon.isEmptyArray(cropModels)

    /**
     * Set the first time the star tutorial popup is built. The delayed runnable checks it so at
     * most one popup is created.
     */
    @JvmField
    var starTutorialPopup: PopupWindow? = null

    @JvmField
    var offsetChangedListener: AppBarLayout.OnOffsetChangedListener? = null

    /**
     * Fallback runnable posted by onCreate for lazy init. applyInitialMode cancels and clears it,
     * and while it is non-null onResume arms the auto-hide timeout.
     */
    @JvmField
    var lazyInitRunnable: Runnable? = null

    /**
     * Set in onResume while lazy init is still pending. It is cleared by hideBackgroundOverlay or
     * in onPause, except in crop-models mode.
     */
    @JvmField
    var pendingAutoHide = false

    /**
     * Listener that moves the overlay button and preview as the app bar scrolls. applyCameraMode
     * toggles it and replays its last offset.
     */
    @JvmField
    var overlayOffsetListener: PhotoChooserOverlayOffsetChangedListener? = null

    /**
     * Created only when the build's market is Market.Play. A constructor failure is swallowed and
     * leaves it null. onDestroy destroys it and clears the field.
     */
    @JvmField
    var licensingHelper: LicensingHelper? = null

    override fun getExtraTopOffset(): Int = 0

    /**
     * Picks the content layout from the two preview flags. No preview gives the no-preview layout,
     * preview with original gives the composition layout, and preview alone gives the plain
     * content layout. onCreate sets both flags before calling super.onCreate for this reason.
     */
    override fun getLayoutResource(): Int {
        return if (!mWithPreviewLayout) R.layout.photo_chooser_activity_no_preview
        else if (mWithOriginalLayout) R.layout.photo_chooser_new_composition_activity_content
        else R.layout.photo_chooser_activity_content
    }

    /**
     * Brings an expanded original-layout header back to its middle position, for example after a
     * pager page change. It does nothing while permissions are missing, while finishing, or when
     * the behavior is not a CustomBehavior.
     */
    fun resetScrollBehavior() {
        if (mWithOriginalLayout && !UtilsCommon.isActivityFinishing(this)) {
            val behavior = (appBarLayout!!.layoutParams as CoordinatorLayout.LayoutParams).behavior
            if (behavior is CustomBehavior) {
                if (behavior.isExpanded() && !mNoPermissions) {
                    behavior.goMiddlePosition(coordinatorLayout, appBarLayout)
                }
            }
        }
    }

    override fun getCoordinatorLayout(): CoordinatorLayout? {
        return coordinatorLayout
    }

    /**
     * Adds the composition to the user's collection or removes it, based on the meBookmarked value
     * read at call time. It returns true only when the user is anonymous and login was started.
     * Otherwise it returns false at once and the outcome arrives through the Retrofit callback.
     * traceOrigin turns analytics on, and traceToolbar chooses between the toolbar-style event and
     * the favourites event. compositionModel must be non-null, because a successful response
     * asserts it.
     */
    open fun toggleBookmark(
        traceOrigin: Boolean, traceToolbar: Boolean,
        compositionModel: CompositionModel?
    ): Boolean {
        val template = this.templateModel
        if (template !is CompositionModel) return false

        val templateId = template.id
        val bookmarked = template.meBookmarked
        val appContext = applicationContext
        // Without a stored user token the request is not sent at all. The user is sent to login
        // instead, and onActivityResult calls this method again after a successful login.
        val anonymous = !UserToken.hasToken(appContext)
        if (traceOrigin) {
            if (traceToolbar) {
                // For example, a logged-in user whose template is already bookmarked logs
                // "remove", and an anonymous user always logs "login" with no user id.
                val action = if (anonymous) "login" else if (bookmarked) "remove" else "add"
                AnalyticsEvent.logCompositionAction(
                    appContext, "add_to_collection", "photo_chooser", action,
                    templateId.toString(),
                    if (!anonymous) Profile.getUserId(appContext).toString() else null,
                    null, null
                )
            } else {
                val action = if (anonymous) "login"
                else if (bookmarked) "remove_from_favourites"
                else "add_to_favourites"
                AnalyticsEvent.logFavouriteAction(
                    this, action, "photo_chooser_more", "photo_chooser",
                    templateId.toString(),
                    if (!anonymous) Profile.getUserId(appContext).toString() else null
                )
            }
        }
        if (anonymous) {
            // Login is started for result with From.Bookmark. The template id lets the login
            // result be tied back to this composition.
            val intent = CompositionLoginActivity.createLoginIntent(
                this,
                CompositionLoginActivity.From.Bookmark,
                templateId,
                !traceToolbar
            )
            ToolbarActivity.withThemeExtra(this@NewPhotoChooserActivity, intent)
            startActivityForResult(intent, REQUEST_LOGIN)
            return true
        }

        // The bookmarked state captured above chooses unbookmark or bookmark, so a second tap
        // before the response arrives sends the same call again.
        val client = RestClient.getClient(appContext)
        (if (bookmarked) client.unbookmark(templateId) else client.bookmark(templateId)).enqueue(object :
            Callback<Void> {
            override fun onFailure(call: Call<Void>, e: Throwable) {
                // Callbacks can arrive after the user has left, so both paths return while
                // finishing and touch no views.
                if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) return
                ErrorHandler.showErrorToast(appContext, e)
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) return
                // When handleResponseError returns false, the model and the UI are left unchanged.
                if (!ErrorHandler.handleResponseError(appContext, response)) return

                // The new state is the opposite of the captured one rather than anything read back
                // from the server. refreshComposition is the path that syncs from the server.
                compositionModel!!.meBookmarked = !bookmarked

                val context = this@NewPhotoChooserActivity.applicationContext
                val meBookmarked = compositionModel.meBookmarked
                val userId = Profile.getUserId(appContext)
                val manager = AnalyticsWrapper.getAnalyticManager(context)
                val eventName = if (meBookmarked) "add_to_favourites" else "remove_from_favourites"
                val builder = EventParams.builder()
                builder.params.values.put("compositionId", templateId.toString())
                builder.params.values.put("user_id", userId.toString())
                builder.putObject("screenName", "photo_chooser")
                manager.sendEvent(eventName, builder.params, false)

                // The message follows the previous state: "removed" when the item was bookmarked,
                // "saved" otherwise. Only a fresh save gets the action that opens the collection.
                val snackbar = Snackbar.make(
                    coordinatorLayout!!,
                    if (bookmarked) R.string.profile_collection_removed else R.string.profile_collection_saved,
                    Snackbar.LENGTH_SHORT
                )
                if (!bookmarked) {
                    snackbar.setAction(
                        R.string.profile_collection_show
                    ) {
                        if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) return@setAction
                        AnalyticsEvent.logOpenProfile(appContext, true, 0, "other", null)
                        // The event is posted sticky before the profile opens, so the profile
                        // screen still receives it if it subscribes only after it has been
                        // created.
                        EventBus.getDefault().postSticky(ShowCollectionsEvent())
                        UserProfileActivity.openProfileFromTabs(
                            this@NewPhotoChooserActivity,
                            this@NewPhotoChooserActivity,
                            null,
                            FeedFragment.FeedType.COLLECTION
                        )
                    }
                }
                snackbar.show()
                // Redraws the star and more-star items for the new bookmark state.
                updateMenuItems()

                // Tells feed loaders that the collection changed.
                FeedLoader.notifyFeedChanged(appContext)
            }
        })
        return false
    }

    /**
     * Switches between camera preview and gallery. The order is: record the mode, adjust the
     * toolbar and overlay listener, recheck permissions, then swap the fragment in the container.
     * Callers such as applyInitialMode, onCameraClicked and handleBackPress rely on this sequence.
     */
    fun applyCameraMode(inCamera: Boolean) {
        mInCamera = inCamera

        // The collapsing toolbar is hidden only when there is no preview layout and the camera is
        // shown. With a preview it stays visible in both modes.
        collapsingToolbar!!.visibility = if (!mWithPreviewLayout && inCamera) View.GONE else View.VISIBLE

        val toolbarGroup: ViewGroup? = actionToolbar
        if (toolbarGroup != null) {
            val layoutParams = toolbarGroup.layoutParams as ViewGroup.MarginLayoutParams
            // A negative bottom margin equal to the toolbar height lets the content below overlap
            // the toolbar in camera mode. It returns to zero in gallery mode.
            layoutParams.bottomMargin = if (inCamera) -toolbarHeight else 0
            toolbarGroup.layoutParams = layoutParams
        }

        val listener = overlayOffsetListener
        if (listener != null) {
            // The overlay listener is disabled in camera mode. Its last offset is cleared to the
            // Int.MIN_VALUE sentinel and fed back, so the overlay is laid out again under the new
            // enabled state without waiting for a scroll.
            listener.enabled = !mInCamera
            val lastOffset = listener.lastOffset
            if (lastOffset != Int.MIN_VALUE) {
                listener.lastOffset = Int.MIN_VALUE
                listener.onOffsetChanged(listener.appBarLayout, lastOffset)
            }
        }
        resetPermissionsView()

        val fragmentManager = supportFragmentManager
        val containerFragment = fragmentManager.findFragmentById(R.id.photo_chooser_pager_container)

        if (inCamera) {
            // A new camera fragment is built only when the container does not already hold one. If
            // it does, only the client reference is set again, because client is a plain field
            // that a fragment restored after recreation does not carry.
            if (containerFragment !is PhotoChooserCameraPreviewFragment) {
                val templateModel = this.templateModel
                val cropModels = this.cropModels
                val previewSideSize = this.previewSideSize
                val fragment = PhotoChooserCameraPreviewFragment()
                fragment.client = this
                val arguments = Bundle()
                arguments.putParcelable(TemplateModel.EXTRA, templateModel)
                arguments.putParcelableArray(CropNRotateModel.TAG, cropModels)
                arguments.putInt("previewSideSize", previewSideSize)
                fragment.arguments = arguments

                val ft = fragmentManager.beginTransaction()
                // The enter and exit animations apply only when an existing fragment is replaced.
                // The very first fragment is added without animation.
                if (containerFragment != null) {
                    ft.setCustomAnimations(
                        R.anim.stckr_edit_panel_pop_enter,
                        R.anim.stckr_edit_panel_exit,
                        0,
                        0
                    )
                    ft.replace(
                        R.id.photo_chooser_pager_container,
                        fragment,
                        PhotoChooserCameraPreviewFragment.TAG
                    )
                } else {
                    ft.add(
                        R.id.photo_chooser_pager_container,
                        fragment,
                        PhotoChooserCameraPreviewFragment.TAG
                    )
                }
                // State loss is allowed because this can run from posted runnables and listeners
                // after onSaveInstanceState.
                ft.commitAllowingStateLoss()
            } else {
                containerFragment.client = this
            }
        } else if (containerFragment !is PhotoChooserPagerFragment) {
            // Mirror of the camera branch for the gallery pager: a new fragment only when the
            // container holds something else, otherwise the client is set again.
            val fragment = PhotoChooserPagerFragment.newInstance(this.templateModel, cropModels, this, true)

            val ft = fragmentManager.beginTransaction()
            if (containerFragment != null) {
                ft.setCustomAnimations(
                    R.anim.stckr_edit_panel_pop_enter,
                    R.anim.stckr_edit_panel_exit,
                    0,
                    0
                )
                ft.replace(
                    R.id.photo_chooser_pager_container,
                    fragment,
                    PhotoChooserPagerFragment.TAG
                )
            } else {
                ft.add(
                    R.id.photo_chooser_pager_container,
                    fragment,
                    PhotoChooserPagerFragment.TAG
                )
            }
            ft.commitAllowingStateLoss()
        } else {
            containerFragment.client = this
        }
    }

    /**
     * Shows the category row when a category model exists and hides it otherwise. It returns early
     * on layouts without the container.
     */
    fun bindCategory() {
        val view: View = categoryContainer ?: return
        if (mCategoryModel == null) {
            view.visibility = View.GONE
            return
        }

        val titleLabel = view.findViewById<TextView>(R.id.category_name)
        val previewImage = categoryContainer!!.findViewById<ImageView>(R.id.category_preview)

        val categoryModel = mCategoryModel!!
        titleLabel.text = LocalizedString.getLocalized(this, categoryModel.title)

        // The preview goes through parseUriOrNull and DATA disk caching, like the other preview
        // loads here.
        Glide.with(this).asBitmap()
            .load(Utils.parseUriOrNull(mCategoryModel!!.preview))
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .dontAnimate()
            .into(previewImage)

        categoryContainer!!.visibility = View.VISIBLE
        // Tapping the row goes through CategoryClickListener. It is attached only once a model is
        // bound.
        categoryContainer!!.setOnClickListener(CategoryClickListener(this))
    }

    /**
     * Despite the name, this switches the container to the gallery pager. It then offers the web
     * tutorial. Only when no web tutorial is shown does it open the neuro-portrait guide, and only
     * for neuro templates whose guide has not been shown yet.
     */
    open fun onCameraClicked() {
        applyCameraMode(false)

        if (!showWebTutorialIfNeeded() && NeuroPortraitHelper.isNeuroPortrait(templateModel) && !WebBannerActivity.neuroTutorialShown) {
            // show guide
            startActivity(WebBannerActivity.createIntentWithoutParams(this, Banner("ai-drawing__guide", this), false))
        }
    }

    /**
     * Opens the neuro-portrait guide banner without first trying the web tutorial, unlike
     * onCameraClicked.
     */
    fun showGuideIfNeeded() {
        // The camera preview calls this when a capture starts.
        if (NeuroPortraitHelper.isNeuroPortrait(templateModel) && !WebBannerActivity.neuroTutorialShown) {
            startActivity(WebBannerActivity.createIntentWithoutParams(this, Banner("ai-drawing__guide", this), false))
        }
    }

    /**
     * Returns true when the web tutorial dialog was shown. Because of short-circuiting,
     * showIfNeeded is only asked outside camera mode and while not suppressed. Its result is then
     * stored in mSuppressTutorial, so a shown tutorial suppresses later calls.
     */
    fun showWebTutorialIfNeeded(): Boolean {
        val context = this

        val needWebTutorial = !mInCamera && !mSuppressTutorial &&
                PhotoChooserWebTutorialDialogFragment.showIfNeeded(
                    context,
                    templateModel,
                    dismissListener,
                    false
                ).also { mSuppressTutorial = it }

        if (needWebTutorial) {
            // The help icon is hidden while the tutorial is on screen. The dismiss listener
            // handles what happens after it closes.
            setHelpIconVisible(false)
        }
        return needWebTutorial
    }

    /**
     * Passed to the web tutorial dialog and reused for every showWebTutorialIfNeeded call.
     */
    @JvmField
    var dismissListener: DialogInterface.OnDismissListener = WebTutorialDismissListener(this)

    /**
     * The cast only changes the generic nullability of the pair array so it fits
     * startCropActivity's signature.
     */
    override fun onPhotosSelectedWithTransition(list: List<@JvmSuppressWildcards CropNRotateModel>, vararg pairs: Pair<View, String>) {
        @Suppress("UNCHECKED_CAST")
        startCropActivity(list, *(pairs as Array<Pair<View?, String?>>))
    }

    /**
     * Sends the selected crop models onward. Nothing happens while finishing or after state is
     * saved, and a toast is shown when offline. In crop-models mode it either returns the
     * selection to the caller or starts crop for result. Otherwise crop is started normally. Any
     * failure while building or starting the intent is logged and ignored.
     */
    fun startCropActivity(cropModels: List<CropNRotateModel>, vararg pairs: Pair<View?, String?>) {
        if (UtilsCommon.isActivityFinishing(this) || isStateSaved()) return
        if (!UtilsCommon.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE)
            return
        }

        // When crop models were passed in, crop runs for result, so onActivityResult can forward
        // its output to the caller.
        val withScaleProcess = this.hasCropModels

        try {
            val selectionSize = cropModels.size
            val cropModelsArray = cropModels.toTypedArray()
            // Nothing left to crop: hand the selection back to the caller
            if (withScaleProcess && cropModels.all { it.isLockedOrResult() }) {
                val intent = Intent()
                intent.putExtra(CropNRotateModel.TAG, cropModelsArray)
                setResult(Activity.RESULT_OK, intent)
                // Marked as launched before finishing, as on the other paths that leave this
                // screen for another flow.
                markLaunched()
                finish()
                return
            }

            // The intent carries the current session id. A fresh id is made right after, so the
            // next selection starts a new session.
            val intent =
                CropNRotateActivity.newIntent(
                    this,
                    sessionId,
                    templateModel,
                    selectionSize,
                    cropModelsArray
                )
            ToolbarActivity.withThemeExtra(this@NewPhotoChooserActivity, intent)

            newSessionId()
            // The shared-element transition is used only outside restricted contexts and when at
            // least one view pair exists. Otherwise Glide's memory caches are trimmed before the
            // heavy crop screen starts.
            if (Utils.isNotRestrictedContext(this) && !UtilsCommon.isEmptyArray(pairs)) {
                val options = Utils.makeTransitionBundle(this, *pairs)
                if (withScaleProcess) {
                    startActivityForResult(intent, REQUEST_CROP, options)
                } else {
                    ContextCompat.startActivity(this, intent, options)
                }
            } else {
                Glide.get(this).onLowMemory()
                if (withScaleProcess) {
                    startActivityForResult(intent, REQUEST_CROP)
                } else {
                    startActivity(intent)
                }
            }

            // Marks the return for onResume, which shows the move tutorial once and bumps the
            // chooser counter.
            mReturnedFromCrop = true
            mIncreasePhotoChooserId = true
            this.markLaunched()
        } catch (th: Throwable) {
            Log.e(logTag, "onImageSelected", th)
        }
    }

    /**
     * Each pager page may need different permissions, so the permission view and the header
     * position are rechecked on every page change.
     */
    override fun onPageChanged() {
        resetPermissionsView()
        resetScrollBehavior()
    }

    /**
     * Handles a finished selection. The first model is used for analytics, so the list must not be
     * empty. In camera mode, with state not saved and a connection present, processing starts
     * directly and the result screen opens. In every other case, including camera mode offline, it
     * falls through to startCropActivity, which shows the offline toast.
     */
    override fun onPhotosSelected(
        list: List<@JvmSuppressWildcards CropNRotateModel>,
        albumName: String?,
        previewView: ImageView?,
        index: Int,
        imageId: String?,
        query: String?,
        filterConfig: String?
    ) {
        val cropModel = list[0]
        AnalyticsEvent.logPhotoSelected(
            this,
            templateModel!!.legacyId,
            albumName,
            Utils.getUriSource(this, cropModel.uriPair.source.uri),
            if (templateModel is CompositionModel) AnalyticsEvent.PhotoSelectedFor.Composition else AnalyticsEvent.PhotoSelectedFor.Default,
            0,
            index,
            imageId,
            query,
            filterConfig
        )

        if (mInCamera && !isStateSaved() && UtilsCommon.isOnline(this)) {
            try {
                val preparedCropModels = list.toTypedArray()
                // The current session id is captured before newSessionId, so processing and the
                // result screen share it while the next selection gets a new one.
                val zoom = this.sessionId
                this.newSessionId()
                OpeProcessor.startApplyProcessing(this, zoom, templateModel!!, preparedCropModels)
                val type = AdType.NONE
                val intent = ResultActivity.newIntent(
                    this,
                    zoom,
                    templateModel,
                    preparedCropModels,
                    type,
                    false
                )
                ToolbarActivity.withThemeExtra(this@NewPhotoChooserActivity, intent)

                startActivity(intent)
                this.markLaunched()

                mReturnedFromCrop = true
                mIncreasePhotoChooserId = true
            } catch (th: Throwable) {
                Log.e(logTag, "onImageSelected", th)
            }
            return
        }

        // The selected preview view is shared with the crop screen under the transition image
        // name.
        val pairs = arrayOf<Pair<View?, String?>>(
            Pair(previewView, getString(R.string.transition_image_name))
        )
        // Camera shots and selections without a preview view get no transition pairs, so
        // startCropActivity takes its plain start path.
        startCropActivity(
            list, *(if ("camera" == albumName || previewView == null) arrayOf<Pair<View?, String?>>() else pairs)
        )
    }

    override fun getRootCoordinator(): CoordinatorLayout? {
        return coordinatorLayout
    }

    open fun collapseAppBar() {
        appBarLayout!!.setExpanded(false, true)
    }

    open fun expandAppBar() {
        appBarLayout!!.setExpanded(true, true)
    }

    /**
     * Up navigation gets a parent only when this is the task root and it was opened from a deep
     * link, from the saved flag or from the launch extra. For example, a task root opened normally
     * returns null, and any non-root instance returns null as well.
     */
    override fun getSupportParentActivityIntent(): Intent? {
        if (isTaskRoot) {
            val fromDeepLink = mFromDeepLink
            if (fromDeepLink == null || !fromDeepLink) {
                val intent = intent
                if (intent == null || !intent.getBooleanExtra(EXTRA_FROM_DEEP_LINK, false)) return null
            }
            return super.getSupportParentActivityIntent()
        }
        return null
    }

    /**
     * Reloads the composition's social state from the server and pushes it into the shared model.
     * When checkNotFound is set, a 404 deletes the history entry, shows an error toast and
     * finishes. Otherwise the bookmark, like, owner and child counts are copied and outdated is
     * cleared. runBeforeUi runs before the counters and menu are redrawn, so it sees the fresh
     * model. The call returns at once for non-compositions.
     */
    fun refreshComposition(runBeforeUi: Runnable?, checkNotFound: Boolean) {
        val template = templateModel
        if (template !is CompositionModel) return

        val compositionModel: CompositionModel = template
        val templateId = compositionModel.id
        val activity: Activity = this
        RestClient.getClient(this).fetchDoc(templateId).enqueue(object :
            Callback<CompositionAPI.Doc> {
            override fun onResponse(call: Call<CompositionAPI.Doc>, response: Response<CompositionAPI.Doc>) {
                if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) return

                if (checkNotFound && response.code() == 404) {
                    HistorySource.deleteAsync(activity, compositionModel)
                    Utils.showToast(
                        activity,
                        R.string.photo_chooser_web_not_found,
                        ToastType.ERROR
                    )
                    finish()
                    return
                }
                if (!ErrorHandler.handleResponseError(activity, response)) return

                // handleResponseError has accepted the response, and the body is then taken as
                // present.
                val doc: CompositionAPI.Doc = response.body()!!
                compositionModel.meBookmarked = doc.isMeBookmarked()
                compositionModel.likes = doc.likes
                compositionModel.meLiked = doc.isMeLiked()
                compositionModel.meOwner = doc.isMeOwner()
                compositionModel.amountChildren = doc.amountChildren
                compositionModel.outdated = false

                runBeforeUi?.run()
                updateCommentCount()
                updateRepostCount()
                updateLikeState()
                updateMenuItems()
            }

            override fun onFailure(call: Call<CompositionAPI.Doc>, e: Throwable) {
                if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) return
                ErrorHandler.showErrorSnackbar(activity, e, collapsingToolbar)
            }
        })
    }

    /**
     * In non-original layouts only the app bar is colored. In the original layout the toolbar is
     * colored, and the app bar as well only when the landscape resource is true.
     */
    override fun setAppBarColor(color: Int) {
        if (!mWithOriginalLayout) {
            val appBarLayout = findViewById<View>(R.id.app_bar_layout)
            if (appBarLayout != null) appBarLayout.setBackgroundColor(color)
            return
        }

        val toolbar = findViewById<View>(R.id.toolbar)
        if (toolbar != null) toolbar.setBackgroundColor(color)

        val appBarLayout = if (resources.getBoolean(com.velvador.stickers.R.bool.landscape)) {
            findViewById<View>(R.id.app_bar_layout)
        } else null
        if (appBarLayout != null) appBarLayout.setBackgroundColor(color)
    }

    /**
     * Looks the pager up by tag. The result is null while the camera preview fills the container.
     */
    fun findPagerFragment(): PhotoChooserPagerFragment? {
        return supportFragmentManager.findFragmentByTag(PhotoChooserPagerFragment.TAG) as? PhotoChooserPagerFragment
    }

    /**
     * Storage permission matters only in gallery mode. Camera mode checks the camera permission
     * through hasRequiredPermissions.
     */
    override fun needsStoragePermission(): Boolean {
        return !mInCamera
    }

    override fun getPreviewScale(): Double {
        return sessionId
    }

    /**
     * Reports the permission needed by the current mode: camera in camera mode, storage in gallery
     * mode.
     */
    fun hasRequiredPermissions(): Boolean {
        return if (mInCamera) PermissionHelper.hasCameraPermission(this) else PermissionHelper.hasStoragePermission(this)
    }

    /**
     * Any Throwable thrown while dispatching a touch is printed, and the event is then reported as
     * handled with true.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        try {
            return super.dispatchTouchEvent(ev)
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }
        return true
    }

    /**
     * The sticky RewardedEvent is dropped from the bus before finishing, so it is not delivered to
     * a later subscriber.
     */
    override fun finish() {
        EventBus.getDefault().removeStickyEvent(RewardedEvent::class.java)
        super.finish()
    }

    /**
     * In the original layout, correction on the collapsing layout is turned off before the exit
     * transition runs.
     */
    override fun finishAfterTransition() {
        if (collapsingToolbar != null && mWithOriginalLayout) {
            (collapsingToolbar as CollapsingCompositionLayout).setDisableCorrection(true)
        }
        super.finishAfterTransition()
    }

    /**
     * Sticky, so a count changed while this screen was not subscribed still arrives. The event is
     * removed on receipt so it is applied once, and only a matching composition id updates the
     * counter.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(e: CommentsCountChangedEvent) {
        if (UtilsCommon.isActivityFinishing(this)) return
        EventBus.getDefault().removeStickyEvent(e)
        val compositionModel = templateModel
        if (compositionModel is CompositionModel && compositionModel.id == e.photoId) {
            compositionModel.amountComments = e.commentsCount
            updateCommentCount()
        }
    }

    /**
     * Only an actual description change for this composition is applied. When the parsed tag list
     * differs afterwards, the activity is recreated, because onCreate is where the tag chips are
     * built.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(e: DescriptionChangedEvent) {
        if (UtilsCommon.isActivityFinishing(this)) return
        EventBus.getDefault().removeStickyEvent(e)
        val compositionModel = templateModel
        if (compositionModel is CompositionModel && compositionModel.id == e.photoId &&
            !TextUtils.equals(compositionModel.description, e.description)
        ) {
            val tags = compositionModel.descriptionTags
            compositionModel.setDescription(e.description)
            if (!UtilsCommon.listsEqual(tags, compositionModel.descriptionTags)) recreate()
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(e: NewRepostEvent) {
        if (UtilsCommon.isActivityFinishing(this)) return
        EventBus.getDefault().removeStickyEvent(e)
        val compositionModel = templateModel
        if (compositionModel is CompositionModel && compositionModel.id == 0L) {
            compositionModel.amountChildren = 0
            updateRepostCount()
        }
    }

    /**
     * Stores the event without removing it from the bus. finish removes it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun handle(e: RewardedEvent) {
        rewardedEvent = e
    }

    /**
     * While startCamera is set, back is handled here every time: the container returns to camera
     * mode and the app bar collapses with animation.
     */
    override fun handleBackPress(): Boolean {
        if (startCamera) {
            applyCameraMode(true)
            collapseAppBar()
            return true
        }
        return false
    }

    @JvmField
    var menuItemClickListener: Toolbar.OnMenuItemClickListener? = null

    /**
     * Keeps the given listener in menuItemClickListener. inflateToolbarMenu sets its own listener
     * on the toolbar.
     */
    override fun setToolbarMenuListener(a: Toolbar.OnMenuItemClickListener?) {
        menuItemClickListener = a
    }

    /**
     * Shared by the repost, comment and like buttons, whether they are panel buttons or menu
     * action views. It does nothing for non-compositions or while finishing. The view id picks the
     * branch, and repost uses a separate if because the ids never overlap.
     */
    @JvmField
    var actionClickListener: View.OnClickListener = View.OnClickListener { v ->
        val activity = this@NewPhotoChooserActivity
        if (UtilsCommon.isActivityFinishing(activity) || activity.templateModel !is CompositionModel) return@OnClickListener

        if (v.id == R.id.btn_repost) {
            val intent = CompositionRepostsActivity.newIntent(activity, activity.templateModel as CompositionModel)
            ToolbarActivity.withThemeExtra(activity, intent)
            activity.startActivity(intent)
        }
        // Comment taps log comments_tapped with the analytics id before opening the comments
        // screen.
        if (v.id == R.id.btn_comment) {
            val analyticId = activity.templateModel!!.analyticId
            val manager = AnalyticsWrapper.getAnalyticManager(activity)
            val builder = EventParams.builder()
            builder.putObject("compositionId", AnalyticsEvent.toAnalyticsValue(analyticId))
            manager.sendEvent("comments_tapped", builder.params, false)
            val intent = CompositionCommentsActivity.createIntent(activity, activity.templateModel as CompositionModel)
            ToolbarActivity.withThemeExtra(activity, intent)
            activity.startActivity(intent)
        } else if (v.id == R.id.btn_like) {
            val template = activity.templateModel!!
            val compositionId = template.id
            val compositionModel = template as CompositionModel
            // Liking needs a token. Anonymous users are sent to login with From.Like, and after a
            // successful login onActivityResult clicks likeButton again when the composition is
            // still not liked.
            if (!UserToken.hasToken(activity.applicationContext)) {
                val intent = CompositionLoginActivity.createLoginIntent(
                    activity, CompositionLoginActivity.From.Like, compositionId, false
                )
                ToolbarActivity.withThemeExtra(activity, intent)
                activity.startActivityForResult(intent, REQUEST_LOGIN)
                return@OnClickListener
            }
            // Analytics are chosen from the state before the toggle. An unlike logs only the id,
            // while a like also logs the position, the lowercased source tab and the tag.
            val meLiked = compositionModel.meLiked
            if (meLiked) {
                val analyticId = activity.templateModel!!.analyticId
                val manager = AnalyticsWrapper.getAnalyticManager(activity)
                val builder = EventParams.builder()
                builder.putObject("compositionId", AnalyticsEvent.toAnalyticsValue(analyticId))
                manager.sendEvent("composition_unlike", builder.params, false)
            } else {
                val analyticId = activity.templateModel!!.analyticId
                val source = compositionModel.source
                val tag = compositionModel.tag
                val noAdPosition = compositionModel.noAdPosition
                val manager = AnalyticsWrapper.getAnalyticManager(activity)
                val builder = EventParams.builder()
                builder.putObject("compositionId", AnalyticsEvent.toAnalyticsValue(analyticId))
                builder.params.values.put("position", noAdPosition.toString())
                builder.putObject("tabLegacyId", AnalyticsEvent.toAnalyticsValue(source.lowercase(Locale.getDefault())))
                builder.putObject("tag", tag)
                manager.sendEvent("composition_like", builder.params, false)
            }
            (if (meLiked) RestClient.getClient(activity).unlike(compositionId) else RestClient.getClient(activity).like(compositionId))
                .enqueue(object : Callback<Void> {
                    override fun onFailure(call: Call<Void>, e: Throwable) {
                        if (UtilsCommon.isActivityFinishing(activity)) return
                        ErrorHandler.showErrorSnackbar(activity, e, activity.collapsingToolbar)
                    }

                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        if (!UtilsCommon.isActivityFinishing(activity) && ErrorHandler.handleResponseError(activity, response)) {
                            activity.refreshComposition(LikeToggledRunnable(compositionId, compositionModel), false)
                        }
                    }
                })
        }
    }

    /**
     * After the base class inflates the menu, the like, repost and comment action views are tinted
     * with the resolved icon color and take over as the screen's buttons. The toolbar gets
     * ChooserMenuItemClickListener, and updateMenuItems then sets visibility and bookmark icons.
     */
    override fun inflateToolbarMenu(menuRes: Int) {
        super.inflateToolbarMenu(menuRes)

        val color = resolvedIconColor
        val colorStateList = ColorStateList.valueOf(color)
        val menu: Menu? = toolbarMenu
        if (menu != null) {
            var menuItem = menu.findItem(R.id.like)
            if (menuItem != null) {
                // inflateToolbarMenu runs after the panel setup in onCreate (through
                // updateMenuForContent). When the menu has like, repost or comment items, their
                // action views replace the panel buttons bound there.
                likeButton = menuItem.actionView as AppCompatCheckedTextView
                likeButton!!.setOnClickListener(actionClickListener)
                likeButton!!.setTextColor(color)
                // On modern API levels the check mark and compound drawable are tinted by tint
                // lists. Otherwise a wrapped copy of the like icon is tinted and set as the left
                // drawable.
                if (UtilsCommon.isModernApi()) {
                    likeButton!!.setCheckMarkTintList(colorStateList)
                    TextViewCompat.setCompoundDrawableTintList(likeButton!!, colorStateList)
                } else {
                    val likeIcon: Drawable =
                        DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_like)!!)
                    likeIcon.setTintList(colorStateList)
                    likeButton!!.setCompoundDrawablesWithIntrinsicBounds(likeIcon, null, null, null)
                }
            }

            menuItem = menu.findItem(R.id.repost)
            if (menuItem != null) {
                repostButton = menuItem.actionView as AppCompatTextView
                repostButton!!.setOnClickListener(actionClickListener)
                repostButton!!.setTextColor(color)
                TextViewCompat.setCompoundDrawableTintList(repostButton!!, colorStateList)
            }

            menuItem = menu.findItem(R.id.comment)
            if (menuItem != null) {
                commentButton = menuItem.actionView as AppCompatTextView
                commentButton!!.setOnClickListener(actionClickListener)
                commentButton!!.setTextColor(color)
                TextViewCompat.setCompoundDrawableTintList(commentButton!!, colorStateList)
            }

            menuItem = menu.findItem(R.id.sound_control)
            // The sound icon is set only when the template has sound, matching the shared soundOn
            // flag.
            if (menuItem != null && templateModel!!.hasSound()) {
                menuItem.setIcon(if (soundOn) R.drawable.ic_sound_on_white else R.drawable.ic_sound_off_white)
                AppHelpers.tintMenuItem(menuItem, color)
            }

            val toolbarListener = ChooserMenuItemClickListener(this, color)
            val toolbar = actionToolbar
            toolbar?.setOnMenuItemClickListener(toolbarListener)

            updateMenuItems()
        }
    }

    /**
     * Writes the formatted like count and the checked state into likeButton, then lets the combo
     * panel recompute its layout progress. It does nothing without a composition or a like button.
     */
    fun updateLikeState() {
        val likeButton = this.likeButton
        val compositionModel = templateModel
        if (compositionModel is CompositionModel && likeButton != null) {
            val likesText = Utils.formatLikeCount(this.applicationContext, compositionModel.likes.toLong())
            val isLiked = compositionModel.meLiked

            likeButton.text = likesText
            likeButton.isChecked = isLiked
            comboActionPanel?.applyProgress()
        }
    }

    /**
     * Adjusts menu visibility for compositions only, changing an item only when its state differs.
     * Share, like, repost and comment follow the allow-comments setting. Delete and info are shown
     * for the owner but are never hidden here. Sound needs sound, video and a player view. The
     * star icons and titles follow meBookmarked.
     */
    open fun updateMenuItems() {
        val menu: Menu = this.toolbarMenu ?: return
        val allowComments = Settings.isAllowComments(this)
        val compositionModel = templateModel
        if (compositionModel is CompositionModel) {
            var menuItem = menu.findItem(R.id.more)
            if (menuItem != null && !menuItem.isVisible) menuItem.setVisible(true)

            menuItem = menu.findItem(R.id.share)
            if (menuItem != null && (menuItem.isVisible != allowComments)) {
                menuItem.setVisible(allowComments)
            }
            menuItem = menu.findItem(R.id.like)
            if (menuItem != null && (menuItem.isVisible != allowComments)) {
                menuItem.setVisible(allowComments)
            }
            menuItem = menu.findItem(R.id.repost)
            if (menuItem != null && (menuItem.isVisible != allowComments)) {
                menuItem.setVisible(allowComments)
            }
            menuItem = menu.findItem(R.id.comment)
            if (menuItem != null && (menuItem.isVisible != allowComments)) {
                menuItem.setVisible(allowComments)
            }

            if (compositionModel.meOwner) {
                menuItem = menu.findItem(R.id.delete)
                if (menuItem != null && !menuItem.isVisible) menuItem.setVisible(true)
            }
            if (compositionModel.meOwner) {
                menuItem = menu.findItem(com.google.android.material.R.id.info)
                if (menuItem != null && !menuItem.isVisible) menuItem.setVisible(true)
            }

            val soundVisible: Boolean = compositionModel.hasSound() && hasVideo && videoPlayerView != null
            menuItem = menu.findItem(R.id.sound_control)
            if (menuItem != null && (menuItem.isVisible != soundVisible)) {
                menuItem.setVisible(soundVisible)
            }

            menuItem = menu.findItem(R.id.star)
            if (menuItem != null) {
                menuItem.setIcon(if (compositionModel.meBookmarked) R.drawable.ic_add_to_collection_pressed else R.drawable.ic_add_to_collection_normal)
                AppHelpers.tintMenuItem(menuItem, resolvedIconColor)
            }

            menuItem = menu.findItem(R.id.more_star)
            if (menuItem != null) {
                menuItem.setIcon(if (compositionModel.meBookmarked) R.drawable.ic_add_to_collection_pressed_gray else R.drawable.ic_add_to_collection_normal_gray)
                menuItem.setTitle(if (compositionModel.meBookmarked) R.string.remove_from_favorites else R.string.menu_add_to_favs)
            }

            menuItem = menu.findItem(R.id.more_share)
            if (menuItem != null) {
                if (!Settings.isAllowComments(this)) menuItem.setVisible(false)
            }

            menuItem = menu.findItem(R.id.more_copy_link)
            if (menuItem != null) {
                if (!Settings.isAllowComments(this)) menuItem.setVisible(false)
            }
        }
    }

    /**
     * Builds the whole screen. The template must be read and the layout flags set before
     * super.onCreate, because getLayoutResource reads them. Views are looked up only after
     * super.onCreate. The initial mode is applied after the preview is wired. Menu inflation comes
     * before the counters, so the counts land on the final buttons.
     */
    @SuppressLint("RtlHardcoded")
    override fun onCreate(savedInstanceState: Bundle?) {
        val resources = resources
        val intent = this.intent
        val classLoader = this.classLoader
        // The app's class loader is set on the intent extras and the saved state so that custom
        // Parcelables such as TemplateModel can be unparcelled.
        intent?.setExtrasClassLoader(classLoader)
        savedInstanceState?.classLoader = classLoader

        // withVideo is true on landscape resources or when the from_camera extra is set. It is
        // separate from hasVideo and only shapes the layout and transition choices below.
        val withVideo = resources.getBoolean(R.bool.landscape) || intent.getBooleanExtra(
            EXTRA_FROM_CAMERA, false
        )

        // The id stays -1 unless read from a first-launch intent. It is used only in the failure
        // logs.
        var logTemplateId: Long = -1
        // A failed unparcel is logged and reported, and templateModel stays null, so the null
        // check below handles both a missing and a broken template.
        try {
            if (savedInstanceState == null) {
                logTemplateId = intent.getLongExtra(EXTRA_LOG_TEMPLATE_ID, -1)
                mFromDeepLink = intent.getBooleanExtra(EXTRA_FROM_DEEP_LINK, false)
                mSuppressTutorial = intent.getBooleanExtra(EXTRA_SUPPRESS_TUTORIAL, false)

                templateModel = intent.getParcelableExtra(TemplateModel.EXTRA)
            } else {
                templateModel = savedInstanceState.getParcelable(TemplateModel.EXTRA)
            }
        } catch (th: Throwable) {
            th.printStackTrace()
            AnalyticsUtils.logMessage("getParcelable Template failed: id=$logTemplateId")
            AnalyticsUtils.reportException(th, this)
        }

        // super.onCreate must still be called before finishing, because an activity that returns
        // from onCreate without calling through to super fails.
        if (templateModel == null) {
            Log.e(logTag, "Template is null!")
            AnalyticsUtils.logMessage("savedInstanceState=" + if (savedInstanceState == null) "null" else savedInstanceState.toString())
            AnalyticsUtils.logMessage("fromDeepLink=" + mFromDeepLink)
            AnalyticsUtils.logMessage("logTemplateId=" + logTemplateId)
            AnalyticsUtils.reportException(NullPointerException("this.mTemplate = null"), this)
            super.onCreate(savedInstanceState)
            finish()
            return
        }
        val template: TemplateModel = templateModel!!

        // startCamera is read on every creation, but mInCamera is seeded only once. For example,
        // start_camera true with a template whose IWS tab is the default starts in gallery mode.
        startCamera = intent.getBooleanExtra(EXTRA_START_CAMERA, false)
        if (savedInstanceState == null) {
            mInCamera = startCamera && !template.isIWSTabDefault()
        }

        if (intent.hasExtra(CropNRotateModel.TAG)) {
            cropModels = Utils.getParcelableArrayFromBundle(
                intent.extras,
                CropNRotateModel.TAG, Array<CropNRotateModel>::class.java
            )
        }

        isComposition = template is CompositionModel

        // The chooser counter flag and both layout flags are computed only on first creation.
        // After recreation the saved @State values keep the same layout.
        if (savedInstanceState == null) {
            mIncreasePhotoChooserId = !intent.getBooleanExtra(EXTRA_DONT_INCREMENT_PHOTOCHOOSER_ID, false)
            mWithPreviewLayout =
                !NeuroPortraitHelper.isNeuroPortrait(template) && !TextUtils.isEmpty(
                    template.getPreviewUrl(this)
                )
            // A composition with a preview always gets the original layout. Other templates need
            // the original-style setting plus non-empty result and original URLs.
            mWithOriginalLayout = mWithPreviewLayout &&
                    (isComposition || (Settings.withOriginalTemplateStyle(this) && !TextUtils.isEmpty(
                        template.resultUrl
                    ) && !TextUtils.isEmpty(template.originalUrl)))
        }

        super.onCreate(savedInstanceState)

        // The screen-shown event is sent once per real launch, tagged with the screen that opened
        // it.
        if (savedInstanceState == null) {
            val fromTabOrActivity = intent.getStringExtra(EXTRA_FROM_TAB_OR_ACTIVITY)
            val manager = AnalyticsWrapper.getAnalyticManager(this)
            val builder = EventParams.builder()
            builder.putObject("fromTabOrActivity", fromTabOrActivity)
            manager.sendEvent("photo_chooser_screen_shown", builder.params, false)
        }

        var updateLegacy = false
        if (template is CompositionModel) {
            Settings.get(this)
            // The toolbar title becomes a link to the author when the composition has a valid
            // user.
            if (titleView != null && template.isUserValid()) {
                loadUserpic(template.userProfilePicture)
                titleView!!.setBackgroundResource(R.drawable.default_borderless_selector)
                titleView!!.setOnClickListener(
                    ToolbarUserClickListener(
                        this,
                        template
                    )
                )
            }

            // An outdated composition is refreshed with not-found checking, and the history write
            // below is skipped for it.
            if (template.outdated) {
                refreshComposition(CompositionRefreshedRunnable(this), true)
                updateLegacy = true
            }
        }
        // History gets the template only on first creation, when no refresh is pending, and
        // outside crop-models mode.
        if ((savedInstanceState == null) && !updateLegacy && !hasCropModels) {
            HistorySource.putAsync(this, template)
        }

        toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height)

        appBarLayout = findViewById(R.id.app_bar_layout)
        coordinatorLayout = findViewById(R.id.coordinator_layout)
        actionToolbar = findViewById(R.id.action_toolbar)
        collapsingToolbar = findViewById(R.id.collapsing_toolbar_layout)
        categoryContainer = findViewById(R.id.category_container)

        if (mWithPreviewLayout) {
            // When launched for the camera, the app bar gets the default behavior, and the header
            // scrolls, exits until collapsed, re-enters collapsed and snaps.
            if (startCamera) {
                val params = appBarLayout!!.layoutParams as CoordinatorLayout.LayoutParams
                params.behavior = AppBarLayout.Behavior()
                appBarLayout!!.layoutParams = params
                val ctlParams =
                    collapsingToolbar!!.layoutParams as AppBarLayout.LayoutParams
                ctlParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                collapsingToolbar!!.layoutParams = ctlParams
            }
            // Captured after the override above, so resetPermissionsView restores the camera-time
            // flags when they apply.
            previewScrollFlags =
                (collapsingToolbar!!.layoutParams as AppBarLayout.LayoutParams).scrollFlags

            // Video previews are used only in the original layout.
            videoPreviewUrl = if (mWithOriginalLayout) template.resultPreviewVideoUrl else null

            hasVideo = !UtilsCommon.isLowPerformanceDevice(this) && !TextUtils.isEmpty(videoPreviewUrl)
            val pImage: ImageView? = findViewById(R.id.preview_large)
            videoPlayerView = findViewById(R.id.videoView)
            if (!hasVideo && videoPlayerView != null) {
                videoPlayerView!!.visibility = View.INVISIBLE
            }

            if (hasVideo) {
                val playerView = videoPlayerView
                if (playerView != null && pImage != null) {
                    playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    // The proxy URL is preferred when VideoProxy returns one. Otherwise the raw
                    // preview URL is played.
                    val proxyUrl = VideoProxy.getProxyUrl(this, videoPreviewUrl)
                    val videoPlayerUri = Utils.parseUriOrNull(if (TextUtils.isEmpty(proxyUrl)) videoPreviewUrl else proxyUrl)
                    // The player starts at the shared soundOn volume, 1 or 0, and follows this
                    // activity's lifecycle.
                    videoPlayerManager = VideoPlayerManager(
                        this.lifecycle, this, videoPlayerView, videoPlayerUri,
                        soundVolume(),
                        object : com.velvador.photostudio.utils.video.`VideoPlayerFactory$SimplePlayerEventsListener`() {
                            override fun setPlaying(playing: Boolean) {
                                if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) return

                                pImage.visibility = if (playing) View.VISIBLE else View.GONE
                            }
                        })
                }
            }

            // Default preview side from resources. The original layout replaces it with the
            // computed size below.
            var minSideSize = resources.getDimensionPixelSize(R.dimen.photo_chooser_preview_side_size).toFloat()

            if (template is CompositionModel) {
                val tags = template.descriptionTags
                // Tags appear only for compositions with a non-empty tag list and when the setting
                // allows them.
                if (!UtilsCommon.isEmptyList(tags) && Settings.isShowTagsOnComboPage(this)) {
                    val tagsContainer = findViewById<RecyclerView?>(R.id.tags_list)
                    if (tagsContainer != null) {
                        tagsListHeight =
                            resources.getDimensionPixelOffset(R.dimen.tags_list_height)
                        tagsContainer.visibility = View.VISIBLE
                        val appContext = applicationContext
                        tagsContainer.layoutManager = LinearLayoutManager(
                            appContext,
                            RecyclerView.HORIZONTAL,
                            false
                        )
                        tagsContainer.setRecycledViewPool(getRecycledViewPool())
                        val adapter = TagChipAdapter(this, object : OnItemClickListener {
                            override fun onItemClick(viewHolder: RecyclerView.ViewHolder, v: View) {
                                // Taps are ignored while finishing, before the adapter is set,
                                // during layout, while the position is unknown, after state is
                                // saved, or when the item is missing.
                                if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity) || tagAdapter == null) return
                                val position = viewHolder.adapterPosition
                                if (position == RecyclerView.NO_POSITION) return
                                if (isStateSaved()) return
                                val tag = tagAdapter!!.getItem(position) ?: return
                                AnalyticsEvent.logTagTapped(
                                    appContext, tag, true,
                                    templateModel!!.analyticId, position
                                )
                                val tagIntent = CompositionTagActivity.newIntent(
                                    this@NewPhotoChooserActivity,
                                    tag.term
                                )
                                ToolbarActivity.withThemeExtra(this@NewPhotoChooserActivity, tagIntent)
                                startActivity(tagIntent)
                                markLaunched()
                            }
                        })
                        tagAdapter = adapter
                        // The previous item count is captured before the lists are swapped,
                        // because refreshFrom takes it.
                        val old = adapter.itemCount
                        adapter.tags = tags
                        adapter.refreshFrom(old)
                        tagsContainer.adapter = tagAdapter
                    }
                }
            }
            // Invalid aspects fall back to 1, so the divisions below never get a bad scale.
            val aspect = Utils.getValidScaleOrOne(template.resultAspect)
            val aspect2 = Utils.getValidScaleOrOne(template.originalAspect)
            // Sizes the side-by-side preview. sideSize fits both images across the width. fitSize
            // fits the result into the height left after the footer, and in withVideo it is also
            // capped by sideSize plus the footer. fitSize is kept unless it lies strictly between
            // sideSize and sideSize plus the panel height. Example: width 1080, divider 8, both
            // aspects 1, height 2200, footer 600 and panel 168 give sideSize 538 and fitSize 1080,
            // and since 1080 is not below 706, minSideSize becomes 1080.
            if (mWithOriginalLayout) {
                val collapsingLayout = collapsingToolbar as CollapsingCompositionLayout

                val metrics = resources.displayMetrics
                val screenWidth = metrics.widthPixels
                val screenHeight = metrics.heightPixels
                val statusBarHeight = resources.getDimensionPixelOffset(R.dimen.status_bar_height)
                val topBarsHeight = resources.getDimensionPixelOffset(R.dimen.toolbar_height) + statusBarHeight
                val topPanelSize = resources.getDimensionPixelOffset(R.dimen.photo_chooser_tabs_height) + topBarsHeight
                // The footer is the tag list plus the tab and top bars, plus 176dp while
                // permissions are missing. Multi templates also add the selected-preview strip.
                var heightFooter = tagsListHeight + topPanelSize +
                        (if (!hasRequiredPermissions()) UtilsCommon.dpToPx(176) else 0)
                if (template.isMultiTemplate()) {
                    heightFooter += resources.getDimensionPixelOffset(R.dimen.selected_preview_container_side_size)
                }
                // The action panel height counts only for compositions when comments are allowed.
                // setBottomPanelHeight receives it either way.
                val extraHeight = if (Settings.isAllowComments(this) && isComposition) {
                    getResources().getDimensionPixelOffset(R.dimen.photo_chooser_collapsing_mix_actions_height)
                } else {
                    0
                }
                collapsingLayout.setBottomPanelHeight(extraHeight)

                val dividerSize = collapsingLayout.dividerWidth
                val width = screenWidth.toFloat()
                val sideSize = ((width - dividerSize / 2.0f) / (aspect2 + aspect)).toInt()
                val fitSize = width / Math.max(
                    aspect,
                    width / Math.min(
                        if (withVideo) sideSize + heightFooter else Int.MAX_VALUE,
                        screenHeight - heightFooter
                    )
                )
                // In camera launches the preview always takes sideSize plus the panel height, with
                // no fitting.
                if (startCamera) {
                    minSideSize = (sideSize + extraHeight).toFloat()
                } else {
                    minSideSize = sideSize.toFloat()
                    if (!(fitSize > minSideSize) || !(fitSize < sideSize + extraHeight)) {
                        minSideSize = fitSize
                    }
                }
            }

            previewSideSize = minSideSize.toInt()

            val previewContainer = findViewById<View>(R.id.preview_large_frame)
            val previewOriginalContainer = findViewById<View>(R.id.preview_original_frame)
            val overlayButton = findViewById<CardView>(R.id.preview_overlay_button)
            val overlayImage = (overlayButton.getChildAt(0) as ImageView)

            // In withVideo the switcher starts on the overlay button instead of the large preview.
            val switcher = ViewVisibilitySwitcher(previewContainer, overlayButton)
            overlaySwitcher = switcher
            if (withVideo) {
                switcher.setShowFirst(false)
            }

            // The transition name is generated from the template id and goes on the view that is
            // visible first, the overlay image in withVideo or the preview container otherwise.
            Utils.applyGeneratedTransitionName(if (withVideo) overlayImage else previewContainer, template.id)

            val collapsingTopBadgesContainer = previewContainer.findViewById<View>(R.id.collapsing_top_badges_container)
            val hasTopBadges = Utils.bindDetectionIcons(collapsingTopBadgesContainer, template, true)
            // The list exists only when top badges were bound. Both later adds are guarded by
            // hasTopBadges, so their non-null assertions hold.
            val collapsingViews: ArrayList<CollapsingView>? = if (hasTopBadges) ArrayList() else null

            if (mWithOriginalLayout) {
                val collapsingLayout = collapsingToolbar as CollapsingCompositionLayout

                if (hasTopBadges) {
                    collapsingViews!!.add(CollapsingView(collapsingTopBadgesContainer, Gravity.TOP or Gravity.LEFT))
                }

                val collapsingBottomBadgesContainer: View? = findViewById(R.id.collapsing_bottom_badges_container)

                // The buttons found here can later be replaced by menu action views in
                // inflateToolbarMenu.
                if (Settings.isAllowComments(this) && collapsingBottomBadgesContainer != null) {
                    repostButton = collapsingBottomBadgesContainer.findViewById(R.id.btn_repost)
                    commentButton = collapsingBottomBadgesContainer.findViewById(R.id.btn_comment)
                    likeButton = collapsingBottomBadgesContainer.findViewById(R.id.btn_like)

                    val soundControl =
                        collapsingBottomBadgesContainer.findViewById<CheckableImageView>(R.id.btn_sound_control)
                    // The sound toggle is shown under the same three conditions the menu uses:
                    // sound, video and a player view.
                    if (template.hasSound() && hasVideo && videoPlayerView != null) {
                        soundControl.visibility = View.VISIBLE
                        soundControl.setChecked(soundOn)
                        soundControl.setOnClickListener {
                            if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity) || videoPlayerManager == null) return@setOnClickListener

                            // soundOn is shared by all instances through the companion. The player
                            // volume follows it at once, and onResume syncs the controls of other
                            // screens.
                            val soundEnabled = toggleSound()
                            videoPlayerManager!!.setVolume(soundVolume())

                            soundControl.setChecked(soundEnabled)

                            val behavior = (appBarLayout!!.layoutParams as CoordinatorLayout.LayoutParams).behavior
                            // The app bar state is logged as expanded only for a CustomBehavior
                            // that reports expanded, and as collapsed otherwise.
                            val expandState = if (behavior is CustomBehavior && behavior.isExpanded()) "expanded" else "collapsed"
                            AnalyticsEvent.logSoundSwitch(
                                this@NewPhotoChooserActivity,
                                templateModel!!.analyticId, soundEnabled, expandState
                            )
                        }
                    }

                    val collapsingBottomBadgePanel = collapsingBottomBadgesContainer.findViewById<View>(R.id.collapsing_bottom_badge_panel)
                    // Non-compositions keep the container for the sound control but hide the
                    // social panel.
                    if (!isComposition) {
                        collapsingBottomBadgePanel.visibility = View.GONE
                    }

                    comboActionPanel =
                        ComboActionPanelTransformer(collapsingBottomBadgePanel, repostButton, commentButton, likeButton, soundControl)
                    collapsingBottomBadgesContainer.visibility = View.VISIBLE
                }
                // Click listeners are attached to whichever buttons exist, even when the panel was
                // skipped.
                if (repostButton != null) repostButton!!.setOnClickListener(actionClickListener)
                if (commentButton != null) commentButton!!.setOnClickListener(actionClickListener)
                if (likeButton != null) likeButton!!.setOnClickListener(actionClickListener)

                // firstTime holds only on first creation outside withVideo, and it is handed to
                // the layout together with the panel.
                val firstTime = (savedInstanceState == null) && !withVideo
                collapsingLayout.setImages(
                    overlaySwitcher, previewContainer, previewOriginalContainer, collapsingViews, minSideSize,
                    aspect, aspect2,
                    firstTime, comboActionPanel
                )
            } else {
                val collapsingLayout = collapsingToolbar as CollapsingImageLayout
                collapsingLayout.setImage(
                    overlaySwitcher, previewContainer, minSideSize,
                    if (template is CompositionModel) template.resultAspect else 1f
                )
            }

            // The collapsing height becomes toolbar plus preview side plus tag list, for example
            // 147 + 1080 + 0 = 1227 px, and it is set only when it changes. In withVideo the bar
            // then collapses at once without animation.
            val minToolbarHeight = toolbarHeight
            val layout = if (withVideo) appBarLayout else null
            val params = collapsingToolbar!!.layoutParams
            if ((params != null) && (minToolbarHeight != 0)) {
                val height = Math.max(0, minToolbarHeight) + previewSideSize + tagsListHeight
                if (params.height != height) {
                    params.height = height
                    collapsingToolbar!!.layoutParams = params
                }
                layout?.setExpanded(false, false)
            }

            // In withVideo the large result container starts invisible in the original layout.
            if (withVideo && mWithOriginalLayout) previewContainer.visibility = View.INVISIBLE
            val previewUrl = template.getPreviewUrl(this)
            val uri = Utils.parseUriOrNull(previewUrl)

            // A .gif extension on the preview URL selects the GifDrawable request. Every other URL
            // is decoded as a bitmap.
            val isGif = AppHelpers.isGifExtension(MimeTypeMap.getFileExtensionFromUrl(previewUrl))

            val pImageStub = findViewById<View>(R.id.preview_large_stub)
            val pImageProgress = findViewById<View>(R.id.preview_loading_progressbar)
            AppHelpers.tintProgressBar(pImageProgress as ProgressBar)

            val topBadgeContainer = overlayButton.findViewById<View>(R.id.top_badges_container)

            if (isGif) {
                Glide.with(this).`as`(GifDrawable::class.java)
                    .load(uri)
                    .dontTransform()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .set(DisplayDimension.OPTION, previewSideSize)
                    .listener(object : RequestListener<GifDrawable> {
                        // Both listeners only swap the stub, spinner and badges, and return false
                        // so Glide still updates the target with the resource or error as usual.
                        override fun onLoadFailed(
                            e: GlideException?, model: Any?, target: Target<GifDrawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            if (!UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) {
                                pImageStub.visibility = View.VISIBLE
                                pImageProgress.visibility = View.GONE
                                collapsingTopBadgesContainer.visibility = View.VISIBLE
                            }
                            return false
                        }

                        override fun onResourceReady(
                            resource: GifDrawable, model: Any, target: Target<GifDrawable>?,
                            dataSource: DataSource, isFirstResource: Boolean
                        ): Boolean {
                            if (!UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) {
                                previewContainer.background = null
                                pImageStub.visibility = View.GONE
                                pImageProgress.visibility = View.GONE
                                collapsingTopBadgesContainer.visibility = View.VISIBLE
                            }
                            return false
                        }
                    })
                    .into(pImage!!)
            } else {
                GlideUtils.loadBitmap(Glide.with(this), uri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .dontTransform()
                    .set(DisplayDimension.OPTION, previewSideSize)
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            e: GlideException?, model: Any?, target: Target<Bitmap>,
                            isFirstResource: Boolean
                        ): Boolean {
                            if (!UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) {
                                pImageStub.visibility = View.VISIBLE
                                pImageProgress.visibility = View.GONE
                                collapsingTopBadgesContainer.visibility = View.VISIBLE
                            }
                            return false
                        }

                        override fun onResourceReady(
                            resource: Bitmap, model: Any, target: Target<Bitmap>?,
                            dataSource: DataSource, isFirstResource: Boolean
                        ): Boolean {
                            if (!UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) {
                                pImageStub.visibility = View.GONE
                                pImageProgress.visibility = View.GONE
                                collapsingTopBadgesContainer.visibility = View.VISIBLE
                            }
                            return false
                        }
                    })
                    .into(pImage!!)
            }

            // The overlay button's own badges join the collapsing views so they move with the
            // offset listener.
            if (hasTopBadges) {
                collapsingViews!!.add(CollapsingView(topBadgeContainer, Gravity.TOP or Gravity.LEFT))
            }
            Utils.bindDetectionIcons(topBadgeContainer, template, false)

            // The overlay button is resized to the grid item spacing when its size differs.
            val imageSize: Int = PhotoChooserImageFragment.computeItemSpacing(overlayButton)
            val overlayParams = overlayButton.layoutParams
            if (overlayParams != null && ((imageSize > 0 && overlayParams.width != imageSize) || overlayParams.height != imageSize)) {
                overlayParams.height = imageSize
                overlayParams.width = imageSize
                overlayButton.layoutParams = overlayParams
            }

            // Shared with the offset listener as loadFailed. It is set true when the overlay image
            // fails and false when it loads.
            val isBlurry = AtomicBoolean(false)
            val cacheStrategy = DiskCacheStrategy.DATA
            GlideUtils.loadBitmap(Glide.with(this), uri)
                .error(R.drawable.ic_image_stub)
                .diskCacheStrategy(cacheStrategy)
                .dontAnimate()
                .dontTransform()
                .set(DisplayDimension.OPTION, previewSideSize)
                .listener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?, model: Any?,
                        target: Target<Bitmap>, isFirstResource: Boolean
                    ): Boolean {
                        isBlurry.set(true)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap, model: Any,
                        target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean
                    ): Boolean {
                        isBlurry.set(false)
                        return false
                    }
                })
                .into(overlayImage)

            // Tapping the small overlay first releases the current chooser. With permissions
            // granted it does nothing unless a CustomBehavior is collapsed. Pending nested
            // scrolling is then stopped, an original-layout header goes to its middle position
            // when one exists, and otherwise the bar expands.
            overlayButton.setOnClickListener {
                if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) return@setOnClickListener
                val chooser = findPagerFragment()?.currentChooser
                chooser?.release()

                val appBar = appBarLayout
                if (appBar != null && !mNoPermissions) {
                    val behavior = (appBar.layoutParams as CoordinatorLayout.LayoutParams).behavior
                    val isCustomBehavior = behavior is CustomBehavior
                    if (isCustomBehavior && !(behavior as CustomBehavior).isCollapsed(appBarLayout)) {
                        return@setOnClickListener
                    }
                    if (behavior != null) {
                        @Suppress("UNCHECKED_CAST")
                        (behavior as CoordinatorLayout.Behavior<View>).onStopNestedScroll(
                            coordinatorLayout!!,
                            appBarLayout!!,
                            appBarLayout!!,
                            0
                        )
                    }
                    if (mWithOriginalLayout && isCustomBehavior) {
                        val behaviourLayout = behavior as CustomBehavior
                        if (behaviourLayout.getMiddlePosition() != 0) {
                            behaviourLayout.goMiddlePosition(coordinatorLayout, appBarLayout)
                            return@setOnClickListener
                        }
                    }
                    expandAppBar()
                }
            }

            // Every field is set before the listener is registered below, so its first callback
            // sees the full configuration.
            val listener = PhotoChooserOverlayOffsetChangedListener(
                this,
                templateModel != null && templateModel!!.isMultiTemplate()
            )
            overlayOffsetListener = listener
            val appBar = appBarLayout
            listener.enabled = !mInCamera
            listener.overlaySize = imageSize
            listener.loadFailed = isBlurry
            listener.overlayButton = overlayButton
            listener.overlayImage = overlayImage
            listener.previewView = previewContainer
            listener.collapsingViews = collapsingViews
            listener.appBarLayout = appBar
            listener.coordinatorLayout = coordinatorLayout
            listener.collapsingToolbarLayout = collapsingToolbar
            listener.previewSideSize = previewSideSize
            listener.inverted = false
            listener.toolbarHeight = toolbarHeight
            listener.extraOffset = 0
            listener.offsetChangedListener = offsetChangedListener
            listener.visibilitySwitcher = overlaySwitcher
            // On each state change the category row is disabled while collapsed. In camera mode
            // the grid overlay fades in when collapsed and out otherwise, and the camera switches
            // its mode view and preview ratio when the expanded state changes. Both checks treat a
            // null stored state as changed, so the first state is always applied.
            listener.stateChangeListener = object : PhotoChooserOverlayOffsetChangedListener.OnStateChangeListener {
                var collapsed: Boolean = false

                override fun onStateChanged(state: PhotoChooserOverlayOffsetChangedListener.State) {
                    if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) return

                    val isCollapsed = state == PhotoChooserOverlayOffsetChangedListener.State.COLLAPSED

                    if (categoryContainer != null) {
                        categoryContainer!!.isEnabled = !isCollapsed
                    }

                    if (!mInCamera) return

                    val fragment = supportFragmentManager
                        .findFragmentByTag(PhotoChooserCameraPreviewFragment.TAG)
                    if (fragment is PhotoChooserCameraPreviewFragment) {
                        if (!UtilsCommon.isFragmentFinishing(fragment)) {
                            val overlayVisible = fragment.overlayVisible
                            if (overlayVisible == null || overlayVisible != isCollapsed) {
                                fragment.overlayVisible = isCollapsed
                                fragment.overlayView.clearAnimation()
                                if (isCollapsed) {
                                    fragment.overlayView.alpha = 0f
                                    fragment.overlayView.visibility = View.VISIBLE
                                    fragment.overlayView.animate().alpha(1f).setDuration(200L)
                                        .setListener(null).start()
                                } else {
                                    fragment.overlayView.animate().alpha(0f).setDuration(200L)
                                        .setListener(GridFadeOutListener(fragment)).start()
                                }
                            }

                            val expanded = state == PhotoChooserOverlayOffsetChangedListener.State.EXPANDED
                            val wasExpanded = fragment.expanded
                            if (wasExpanded == null || wasExpanded != expanded) {
                                fragment.expanded = expanded

                                val cameraFragment = fragment.getCameraFragment()
                                if (cameraFragment != null) {
                                    if (!UtilsCommon.isFragmentFinishing(cameraFragment)) {
                                        val modeSwitcher = cameraFragment.modeSwitcher
                                        if (modeSwitcher != null) {
                                            // Child 1 is shown while expanded and child 0
                                            // otherwise. The ratio below follows the same rule,
                                            // using expandedRatio when expanded and 1.0 when not.
                                            modeSwitcher.displayedChild = if (expanded) 1 else 0
                                        }
                                    }
                                    val ratio = if (expanded) fragment.expandedRatio else 1.0f
                                    if (!UtilsCommon.isFragmentFinishing(cameraFragment)) {
                                        UtilsCommon.resetView(cameraFragment.previewFrame)
                                        cameraFragment.previewFrame!!.setRatio(ratio)
                                    }
                                }
                            }
                        }
                    }
                    if (collapsed != isCollapsed) {
                        collapsed = isCollapsed
                    }
                }
            }
            appBar!!.addOnOffsetChangedListener(listener)

            if (mWithOriginalLayout) {
                // Shared by the preview image and the video frame. In camera mode it collapses.
                // Otherwise an expanded bar goes to the middle position and any other state
                // expands. Nothing happens while permissions are missing or without a
                // CustomBehavior.
                val toggleClickListener =
                    View.OnClickListener {
                        if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) return@OnClickListener

                        val behavior = (appBarLayout!!.layoutParams as CoordinatorLayout.LayoutParams).behavior
                        if (behavior is CustomBehavior && !mNoPermissions) {
                            if (mInCamera) {
                                collapseAppBar()
                            } else if (behavior.isExpanded()) {
                                behavior.goMiddlePosition(coordinatorLayout, appBarLayout)
                            } else {
                                expandAppBar()
                            }
                        }
                    }
                pImage!!.setOnClickListener(toggleClickListener)

                if (hasVideo) {
                    val playerView = videoPlayerView
                    if (playerView != null) {
                        val videoFrame = playerView.findViewById<View?>(R.id.exo_content_frame)
                        if (videoFrame != null) {
                            videoFrame.setOnClickListener(toggleClickListener)
                        }
                    }
                }

                val originalUri = Utils.parseUriOrNull(template.originalUrl)
                val pOriginal = findViewById<ImageView>(R.id.preview_original)
                val pOriginalStub = findViewById<View>(R.id.preview_original_stub)
                val pOriginalProgress = findViewById<View>(R.id.preview_original_loading_progressbar)
                AppHelpers.tintProgressBar(pOriginalProgress as ProgressBar)

                // The original image is decoded at the preview side size. On error it falls back
                // to a surface-variant color and shows the stub.
                GlideUtils.loadBitmap(Glide.with(this), originalUri)
                    .diskCacheStrategy(cacheStrategy)
                    .dontAnimate()
                    .dontTransform()
                    .override(previewSideSize)
                    .error(ColorDrawable(MaterialColors.getColor(pOriginal, com.google.android.material.R.attr.colorSurfaceVariant)))
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            e: GlideException?, model: Any?, target: Target<Bitmap>,
                            isFirstResource: Boolean
                        ): Boolean {
                            if (!UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) {
                                pOriginalProgress.visibility = View.GONE
                                pOriginalStub.visibility = View.VISIBLE
                            }
                            return false
                        }

                        override fun onResourceReady(
                            resource: Bitmap, model: Any, target: Target<Bitmap>?,
                            dataSource: DataSource, isFirstResource: Boolean
                        ): Boolean {
                            if (!UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) {
                                previewOriginalContainer.background = null
                                pOriginalProgress.visibility = View.GONE
                                pOriginalStub.visibility = View.GONE
                            }
                            return false
                        }
                    })
                    .into(pOriginal)

                // Outside withVideo, the intro runs 1500 ms after a first launch. After recreation
                // it is posted to run right after layout instead.
                if (!withVideo) {
                    if (savedInstanceState == null) {
                        appBarLayout!!.postDelayed(AppBarIntroRunnable(this), 1500L)
                    } else {
                        appBarLayout!!.post(AppBarPostRunnable(this))
                    }
                }
            }
        } else {
            findViewById<View>(R.id.preview_overlay_button).visibility = View.GONE
        }

        // Lazy init applies only to a first launch with the lazy extra and a preview layout. The
        // mode is applied when the shared-element enter transition ends or on the first global
        // layout. The runnable posted after FEATURE_INIT_REMOVE_DELAY, 3000 ms, applies it if
        // neither fires. applyInitialMode cancels that runnable once it runs.
        if ((savedInstanceState == null) && intent.getBooleanExtra(EXTRA_LAZY_INIT, false) && mWithPreviewLayout) {
            val runnable = ApplyInitialModeRunnable(this)
            lazyInitRunnable = runnable
            appBarLayout!!.postDelayed(runnable, FEATURE_INIT_REMOVE_DELAY)
            if (Utils.isNotRestrictedContext(this)) {
                val window: Window? = window
                val enterTransition: Transition? = window?.sharedElementEnterTransition
                if (enterTransition != null) {
                    enterTransition.addListener(ChooserTransitionListener(this))
                } else {
                    applyInitialMode()
                }
            } else {
                val layout = appBarLayout
                if (layout != null) {
                    val vto = layout.viewTreeObserver
                    if ((vto != null) && vto.isAlive) {
                        vto.addOnGlobalLayoutListener(
                            ChooserGlobalLayoutListener(this, vto)
                        )
                    } else {
                        applyInitialMode()
                    }
                } else {
                    applyInitialMode()
                }
            }
        } else {
            applyInitialMode()
        }

        val model = templateModel
        // The star tutorial is offered only to non-owners of a composition, on first creation
        // outside camera mode, and only while the tutorial is still new.
        if (model is CompositionModel && !model.meOwner && savedInstanceState == null && !mInCamera) {
            Settings.get(this)
            if (AppHelpers.isTutorialNew(this, "photo_chooser_star_tutorial")) {
                coordinatorLayout!!.postDelayed(Runnable {
                    if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity) || isStateSaved())
                        return@Runnable

                    if (starTutorialPopup == null) {
                        val currentModel = templateModel
                        if ((currentModel is CompositionModel) && !currentModel.meOwner) {
                            val starTutorialLayout = PhotoChooserStarTutorialLayout(this@NewPhotoChooserActivity)
                            val anchor: View = coordinatorLayout!!
                            val popupWindow = PopupWindow(
                                starTutorialLayout,
                                ViewGroup.LayoutParams.MATCH_PARENT, anchor.height, true
                            )
                            popupWindow.setBackgroundDrawable(BitmapDrawable())
                            popupWindow.animationStyle = R.style.help_left_animation
                            val popupShower = ShowPopupRunnable(
                                popupWindow,
                                starTutorialLayout,
                                anchor,
                                "photo_chooser_star_tutorial",
                                true
                            )
                            // A paused screen queues the popup to show on resume instead of
                            // showing it now.
                            if (isResumed) {
                                popupShower.run()
                            } else {
                                pendingResumeRunnables.remove(popupShower)
                                pendingResumeRunnables.add(popupShower)
                            }
                            starTutorialPopup = popupWindow
                        }
                        if (starTutorialPopup != null) {
                            starTutorialPopup!!.setOnDismissListener(TutorialDismissListener(this@NewPhotoChooserActivity))
                        }
                    }
                }, 2000L)
            }
        }

        // Neuro templates and templates with a tutorial URL get the help icon, and a title tap
        // opens their help.
        if (NeuroPortraitHelper.isNeuroPortrait(templateModel)) {
            setHelpIconVisible(true)
            setTitleClickListener(NeuroPortraitHelpListener(this))
        } else if (!TextUtils.isEmpty(PhotoChooserWebTutorialDialogFragment.getTutorialUrl(templateModel))) {
            setHelpIconVisible(true)
            setTitleClickListener(WebTutorialHelpListener(this))
        }

        // The menu is inflated before the counters are written, because inflation can swap the
        // panel buttons for menu action views.
        updateMenuForContent()

        updateCommentCount()
        updateRepostCount()
        updateLikeState()

        if (BuildConfig.MARKET == Market.Play) {
            try {
                licensingHelper = LicensingHelper(this, null)
            } catch (ignored: Throwable) {
            }
        }

        // Set here so overlay taps are blocked until onResume runs resetPermissionsView.
        mNoPermissions = !hasRequiredPermissions()

        // Back goes to the pager first. Returning true means the pager consumed it.
        backPressedListener = object : BaseActivity.OnBackPressedListener {
            override fun handleBackPressed(fromToolbar: Boolean): Boolean {
                if (isPagerReady(this@NewPhotoChooserActivity)) {
                    return true
                }
                return false
            }
        }

        // The nations warning comes before the web tutorial. When the dialog shows, the tutorial
        // waits for its callback, and the negative button leaves through handleBack. After
        // recreation the callback is attached again to the dialog that is still showing, since the
        // fragment does not keep it.
        if (templateModel!!.hasNationsWarning() && !hasCropModels) {
            val callback: NationsWarningDialogFragment.Callback =
                object : NationsWarningDialogFragment.Callback {
                    override fun onButtonClicked(button: Int) {
                        if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity)) return

                        if (button == DialogInterface.BUTTON_NEGATIVE) {
                            handleBack(false)
                            return
                        }
                        showWebTutorialIfNeeded()
                    }

                    override fun onCancelled() {
                        showWebTutorialIfNeeded()
                    }
                }
            if (savedInstanceState == null) {
                if (!NationsWarningDialogFragment.showIfNeeded(
                    this,
                    templateModel!!.id, false,
                    callback
                )) {
                    showWebTutorialIfNeeded()
                }
            } else {
                if (!UtilsCommon.isActivityFinishing(this)) {
                    val dialog = supportFragmentManager.findFragmentByTag(NationsWarningDialogFragment.TAG)
                    if (dialog is NationsWarningDialogFragment) {
                        dialog.callback = callback
                    }
                }
            }
        } else {
            showWebTutorialIfNeeded()
        }

        // Non-composition original layouts show a category. It is fetched asynchronously, with the
        // forced id from the intent when present, unless the saved state already holds one.
        if (!isComposition && mWithOriginalLayout) {
            if (mCategoryModel == null) {
                val categoryId: Int? = if (intent.hasExtra(EXTRA_FORCE_CATEGORY_ID))
                    intent.getIntExtra(EXTRA_FORCE_CATEGORY_ID, -1)
                else null
                KtUtils.executeAsyncOnLifecycle(
                    "getCategoryModel",
                    this,
                    CategoryModelTask(this, categoryId),
                    CategoryErrorCallback(this)
                )
            } else {
                bindCategory()
            }
        }
    }

    /**
     * Recomputes permissions for the current mode. The no-permissions view is shown only in camera
     * mode without permission, and its buttons are wired then. Header scroll flags become 0 only
     * in that case, which pins the header, and otherwise the captured flags return.
     */
    fun resetPermissionsView() {
        val hasPermissions = hasRequiredPermissions()
        mNoPermissions = !hasPermissions
        val withNoPermissions = mInCamera && !hasPermissions
        findViewById<View>(R.id.no_permissions_view).visibility = if (withNoPermissions) View.VISIBLE else View.GONE
        if (withNoPermissions) {
            findViewById<View>(R.id.no_permissions_gallery_control)
                .setOnClickListener(GalleryPermissionClickListener(this))
            findViewById<View>(R.id.empty_view_button).setOnClickListener(EmptyViewClickListener(this))
        }

        val params = collapsingToolbar!!.layoutParams as AppBarLayout.LayoutParams
        params.scrollFlags = if (hasPermissions || !withNoPermissions) previewScrollFlags else 0
        collapsingToolbar!!.layoutParams = params
    }

    /**
     * The composition layout recomputes its layout once the enter animation has finished.
     */
    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        if (collapsingToolbar != null && mWithOriginalLayout) {
            val collapsingLayout = collapsingToolbar as CollapsingCompositionLayout
            collapsingLayout.updateLayout()
        }
    }

    /**
     * Outside crop-models mode this clears the pending auto-hide flag.
     */
    fun hideBackgroundOverlay(context: Context) {
        if (hasCropModels) return
        pendingAutoHide = false
    }

    override fun onPause() {
        if (pendingAutoHide && !isFinishing && !hasCropModels) {
            pendingAutoHide = false
        }

        super.onPause()
    }

    /**
     * On each resume: a blocked author finishes the screen, the chooser counter is bumped once
     * after a launch, sound controls resync with the shared flag, permissions are rechecked, the
     * lazy-init timeout is armed, and after a crop return on a multi template the move tutorial is
     * triggered.
     */
    override fun onResume() {
        super.onResume()
        if (isComposition && BlockedUserSource.isUserBlocked(this, (templateModel as CompositionModel).userUid)) {
            finish()
            return
        }
        if (mIncreasePhotoChooserId) {
            AnalyticsDeviceInfo.incrementPhotoChooserId(this)
            mIncreasePhotoChooserId = false
        }

        if (templateModel!!.hasSound()) {
            val soundControl = findViewById<View?>(R.id.btn_sound_control)
            if (soundControl is CheckableImageView) soundControl.setChecked(soundOn)

            val menu: Menu? = toolbarMenu
            if (menu != null) {
                val soundItem = menu.findItem(R.id.sound_control)
                if (soundItem != null) {
                    soundItem.setIcon(if (soundOn) R.drawable.ic_sound_on_white else R.drawable.ic_sound_off_white)
                    AppHelpers.tintMenuItem(soundItem, resolvedIconColor)
                }
            }
        }

        resetPermissionsView()

        if (!hasCropModels) {
            val context: Context = applicationContext
            if (lazyInitRunnable != null) {
                pendingAutoHide = true
                // Low-performance devices wait 10000 ms for the timeout, and others wait the 3000
                // ms feature delay.
                collapsingToolbar!!.postDelayed(
                    LazyInitTimeoutRunnable(this, context),
                    if (UtilsCommon.isLowPerformanceDevice(context)) 10000L else FEATURE_INIT_REMOVE_DELAY
                )
            } else {
                hideBackgroundOverlay(context)
            }
        }

        // The move tutorial clicks the multi list's help control 500 ms later, only for
        // non-composition multi templates in gallery mode that have just returned.
        if (mReturnedFromCrop && !isComposition && templateModel!!.isMultiTemplate() && !mInCamera) {
            if (AppHelpers.isTutorialNew(this, "photo_chooser_multi_move_tutorial")) {
                coordinatorLayout!!.postDelayed(
                    Runnable {
                        if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity) || isStateSaved()) return@Runnable
                        val pagerFragment: PhotoChooserPagerFragment? = findPagerFragment()
                        if (pagerFragment != null) {
                            val multiFragment = pagerFragment.getMultiListFragment()
                            if (multiFragment != null) {
                                val moveButton = multiFragment.helpControl
                                moveButton?.performClick()
                            }
                        }
                    }, 500L
                )
            }
        }
        mReturnedFromCrop = false
    }

    /**
     * Crop results with models are forwarded to this activity's caller, which then finishes.
     * Request codes other than crop, login and 4587 go straight to super. Request 4587 finishes
     * and then continues into the same successful-result handling as login.
     */
    @TargetApi(19)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.w(logTag, "onActivityResult request:$requestCode result:$resultCode")

        if (UtilsCommon.isActivityFinishing(this)) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        if (requestCode != 4587) {
            if (requestCode == REQUEST_CROP) {
                if (resultCode == RESULT_OK && data != null && data.hasExtra(CropNRotateModel.TAG)) {
                    setResult(resultCode, data)
                    finish()
                }
                super.onActivityResult(requestCode, resultCode, data)
                return
            }
            if (requestCode != REQUEST_LOGIN) {
                super.onActivityResult(requestCode, resultCode, data)
                return
            }
        } else {
            finish()
        }

        if (resultCode == RESULT_OK) {
            // A successful result must carry data, and From tells which action asked for login.
            val from = data!!.getParcelableExtra<CompositionLoginActivity.From>(CompositionLoginActivity.From.EXTRA)

            FeedLoader.notifyFeedChanged(this)

            // After login the composition is refreshed, and then the menu is rebuilt for the new
            // owner state. A like login clicks like if still not liked. A bookmark login toggles
            // the bookmark for a non-owner that is not yet bookmarked while the menu exists.
            refreshComposition(Runnable {
                if (UtilsCommon.isActivityFinishing(this@NewPhotoChooserActivity) || !isComposition) return@Runnable
                val compositionModel = templateModel as CompositionModel
                updateMenuForContent()

                if (from == CompositionLoginActivity.From.Like) {
                    if (!compositionModel.meLiked) {
                        if (likeButton != null) likeButton!!.performClick()
                    }
                } else if (from == CompositionLoginActivity.From.Bookmark &&
                    !compositionModel.meOwner &&
                    !compositionModel.meBookmarked &&
                    (toolbarMenu != null)
                ) {
                    val fromMenu = data.getBooleanExtra("from_menu", false)
                    toggleBookmark(false, !fromMenu, compositionModel)
                }
            }, false)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The template is stored under the same key onCreate reads on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(TemplateModel.EXTRA, templateModel)
    }

    /**
     * The switcher's global layout listeners are removed only from observers that are still alive.
     * The flags are cleared only for the listeners that were actually removed.
     */
    public override fun onDestroy() {
        val switcher = overlaySwitcher
        if (switcher != null) {
            if (switcher.firstObserverAttached) {
                val observer = switcher.firstObserver
                if (observer != null && observer.isAlive) {
                    observer.removeOnGlobalLayoutListener(switcher)
                    switcher.firstObserverAttached = false
                }
            }
            if (switcher.secondObserverAttached) {
                val observer = switcher.secondObserver
                if (observer != null && observer.isAlive) {
                    observer.removeOnGlobalLayoutListener(switcher)
                    switcher.secondObserverAttached = false
                }
            }
        }
        super.onDestroy()
        val helper = licensingHelper
        if (helper != null) {
            helper.destroy()
            licensingHelper = null
        }
    }

    /**
     * Writes the formatted comment count into commentButton, for compositions only.
     */
    fun updateCommentCount() {
        val commentButton = this.commentButton
        val compositionModel = templateModel
        if (compositionModel is CompositionModel && commentButton != null) {
            commentButton.text = Utils.formatLikeCount(applicationContext, compositionModel.amountComments.toLong())
        }
    }

    /**
     * Shows the composition's child count on repostButton, formatted like the other counters.
     */
    fun updateRepostCount() {
        val repostButton = this.repostButton
        val compositionModel = templateModel
        if (compositionModel is CompositionModel && repostButton != null) {
            repostButton.text = Utils.formatLikeCount(applicationContext, compositionModel.amountChildren.toLong())
        }
    }

    /**
     * Only preview layouts get a toolbar menu. Owners get the owner menu, other users the user
     * menu, and non-compositions the effect menu.
     */
    fun updateMenuForContent() {
        if (!mWithPreviewLayout) return
        val compositionModel = templateModel
        if (compositionModel is CompositionModel) {
            Settings.get(this)
            if (compositionModel.meOwner) {
                inflateToolbarMenu(R.menu.mix_my_photochooser)
            } else {
                inflateToolbarMenu(R.menu.mix_user_photochooser)
            }
        } else {
            inflateToolbarMenu(R.menu.effect_photochooser)
        }
    }

    /**
     * Applies the starting mode once layout or transition allows it, and cancels the lazy fallback
     * first so it cannot fire later. Camera mode is used only when the device reports any camera,
     * so a camera launch on a device without one falls back to the gallery.
     */
    fun applyInitialMode() {
        if (UtilsCommon.isActivityFinishing(this)) return
        val runnable = lazyInitRunnable
        if (runnable != null) {
            appBarLayout!!.removeCallbacks(runnable)
            lazyInitRunnable = null
        }
        val withCamera = mInCamera && packageManager.hasSystemFeature("android.hardware.camera.any")
        applyCameraMode(withCamera)
    }

    companion object {
        @JvmField
        val logTag: String = UtilsCommon.makeLogTag(NewPhotoChooserActivity::class.java.simpleName)

        /**
         * Shared by every instance in the process and off by default. toggleSound flips it and
         * soundVolume maps it to 1 or 0.
         */
        @JvmField
        var soundOn = false

        private const val REQUEST_CROP = 7684
        private const val REQUEST_LOGIN = 51735

        /**
         * Delay in milliseconds before the lazy-init fallback runs, also used as the normal
         * auto-hide timeout.
         */
        private const val FEATURE_INIT_REMOVE_DELAY = 3000L

        const val EXTRA_FROM_DEEP_LINK: String = "from_deep_link"

        private const val EXTRA_FROM_CAMERA = "from_camera"

        internal const val EXTRA_SUPPRESS_TUTORIAL: String = "suppress_tutorial"

        const val EXTRA_LOG_TEMPLATE_ID: String = "log_template_id"
        private const val EXTRA_START_CAMERA = "start_camera"
        private const val EXTRA_DONT_INCREMENT_PHOTOCHOOSER_ID = "not_increment_photochooser_id"

        private const val EXTRA_FORCE_CATEGORY_ID = "force_category_id"

        private const val EXTRA_LAZY_INIT = "lazy_init_photo_chooser"

        private const val EXTRA_FROM_TAB_OR_ACTIVITY = "from_tab_or_activity"

        @JvmStatic
        fun createIntent(context: Context, template: TemplateModel?): Intent {
            // The setting decides whether the chooser opens on the camera.
            return buildIntent(context, template, Settings.isCameraPhotoChooser(context, template), false)
        }

        @JvmStatic
        fun createCameraIntent(context: Context, template: TemplateModel?, camera: Boolean): Intent {
            return buildIntent(context, template, camera, false)
        }

        /**
         * Builds the launch intent. The portrait subclass is chosen when portrait must be held or
         * the camera is requested. template must be non-null, because its id is always written.
         * Neuro and doll templates get a generic title. The calling screen's name is added only
         * when the context is an Activity.
         */
        @JvmStatic
        fun buildIntent(
            context: Context, template: TemplateModel?, camera: Boolean,
            suppressTutorial: Boolean
        ): Intent {
            val photoChooserCls: Class<out NewPhotoChooserActivity> =
                if (!Utils.shouldHoldPortrait(context) && !camera)
                    NewPhotoChooserActivity::class.java
                else
                    NewPhotoChooserActivityPortrait::class.java
            val intent = Intent(context, photoChooserCls)
            Settings.get(context)

            val title = if (!NeuroPortraitHelper.isNeuroPortrait(template) && !DollActivity.isDollTemplate(template))
                template!!.title
            else
                context.getString(R.string.constructor_select_photo)
            intent.putExtra(Intent.EXTRA_TITLE, title)

            intent.putExtra(TemplateModel.EXTRA, template)
            intent.putExtra(EXTRA_LOG_TEMPLATE_ID, template!!.id)
            intent.putExtra(EXTRA_SUPPRESS_TUTORIAL, suppressTutorial)
            intent.putExtra(EXTRA_START_CAMERA, camera)
            // из какого Activity/TabName открылся PhotoChooser
            val screenName = if (context is Activity) AnalyticsUtils.getScreenName(context) else null
            intent.putExtra(EXTRA_FROM_TAB_OR_ACTIVITY, screenName)
            return intent
        }

        /**
         * Same as a camera intent chosen by setting, plus the deep-link flag that enables up
         * navigation.
         */
        @JvmStatic
        fun createDeepLinkIntent(context: Context, template: TemplateModel?): Intent {
            val intent = createCameraIntent(context, template, Settings.isCameraPhotoChooser(context, template))
            intent.putExtra(EXTRA_FROM_DEEP_LINK, true)
            return intent
        }

        @JvmStatic
        fun createForcedCategoryIntent(
            context: Context,
            item: TemplateModel?,
            categoryId: Int?,
            camera: Boolean
        ): Intent {
            // Forced-category launches always use lazy init. The category id is added only when it
            // is positive, so onCreate sees no extra otherwise.
            val intent = createCameraIntent(context, item, camera)
            intent.putExtra(EXTRA_LAZY_INIT, true)
            if ((categoryId != null) && (categoryId > 0)) {
                intent.putExtra(EXTRA_FORCE_CATEGORY_ID, categoryId)
            }
            return intent
        }

        @JvmStatic
        fun isPagerReady(activity: NewPhotoChooserActivity): Boolean {
            val pagerFragment = activity.supportFragmentManager
                .findFragmentByTag(PhotoChooserPagerFragment.TAG)
            return pagerFragment is PhotoChooserPagerFragment && pagerFragment.handleBackPress()
        }

        @JvmStatic
        fun toggleSound(): Boolean {
            soundOn = !soundOn
            return soundOn
        }

        @JvmStatic
        fun soundVolume(): Float {
            return if (soundOn) 1F else 0F
        }
    }
}
