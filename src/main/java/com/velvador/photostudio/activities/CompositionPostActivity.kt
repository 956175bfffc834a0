/*
 * Shows a processed image as a preview above a description editor and publishes it as a
 * composition. On first start, onCreate reads the session id, processing result, template, source
 * and collage extras from the launch intent; these fields are @State, so they survive recreation.
 * It then adds the preview and editor fragments and observes the creator view model. Submitting a
 * description calls share, which may first send the user to login or multi-photo setup with
 * startActivityForResult; onActivityResult calls share again when those return. finish always
 * reports RESULT_OK, carrying the created composition when there is one.
 */
package com.velvador.photostudio.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import com.velvador.photostudio.PhotoLab
import com.velvador.photostudio.utils.AppHelpers
import com.velvador.photostudio.activities.portrait.CompositionMultiphotoSetupActivityPortrait
import com.velvador.photostudio.activities.portrait.CompositionPostActivityPortrait
import com.velvador.photostudio.client.CompositionAPI
import com.velvador.photostudio.client.RestClient
import com.velvador.photostudio.client.UserToken
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.fragments.CompositionPostEditorFragment
import com.velvador.photostudio.fragments.CompositionPostPreviewFragment
import com.velvador.photostudio.fragments.CreatedDialogFragment
import com.velvador.photostudio.fragments.ProgressDialogFragment
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.Fixed
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.services.CompositionCreatorViewModel
import com.velvador.photostudio.utils.ErrorHandler
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.photostudiopro.R
import icepick.State
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.CompositionCreateObserver
import unnamed.ProgressCancelListener
import unnamed.UriLoadCallback

open class CompositionPostActivity : ToolbarActivity(), CompositionPostEditorFragment.DescriptionEditor {
    @JvmField
    @State
    var mTemplate: TemplateModel? = null

    @JvmField
    @State
    var mProcessingResult: ProcessingResultEvent? = null

    @JvmField
    @State
    var mInputSessionId = 0.0

    @JvmField
    @State
    var mCreatedComposition: CompositionModel? = null

    @JvmField
    @State
    var mFrom: String? = null

    lateinit var viewModel: CompositionCreatorViewModel

    @JvmField
    @State
    var mCollageExtras: Bundle? = null

    @JvmField
    @State
    var mDescription: String? = null

    @JvmField
    @State
    var mShareWithoutLogin = false

    /**
     * One listener instance is attached to every progress dialog this activity shows, and it is
     * attached again to a restored dialog after recreation.
     */
    @JvmField
    val cancelListener: ProgressDialogFragment.OnCancelListener =
        ProgressCancelListener(this)

    /**
     * The result is RESULT_OK even when nothing was created; callers tell the cases apart only by
     * whether the "created_mix" extra is present.
     */
    override fun finish() {
        val intent = Intent()
        if (mCreatedComposition != null) {
            intent.putExtra("created_mix", mCreatedComposition)
        }
        setResult(RESULT_OK, intent)
        super.finish()
    }

    override fun updateTitle() {
        setToolbarTitle(Utils.getStringWithAppName(resources, R.string.mixes_share_to_photolab), 0)
        showIconButton(R.drawable.ic_back)
    }

    @SuppressLint("StringFormatInvalid")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        Settings.get(this)
        setContentBackgroundColor(R.attr.mainBgColor)
        // Intent extras are read only on first creation; on recreation the fields keep the values
        // restored from saved state, so a later intent does not overwrite them.
        if (null == bundle) {
            val extras = intent.extras
            if (extras == null || !extras.containsKey(
                    "session_id"
                )
            ) {
                Log.e(TAG, "Empty intent extras!")
                finish()
                return
            }
            mInputSessionId =
                extras.getDouble("session_id", -1.0)
            mProcessingResult =
                extras.getParcelable(ProcessingResultEvent.className)
            mTemplate = extras.getParcelable(TemplateModel.EXTRA)
            mFrom = extras.getString("from")
            mCollageExtras = extras.getBundle("EXTRA_COLLAGE")
        }
        // The view model outlives recreation, and the observer is registered again on each
        // onCreate, so a create started before a rotation still reports to the new activity.
        viewModel = ViewModelProvider(this)[CompositionCreatorViewModel::class.java]
        viewModel.state.observe(this, CompositionCreateObserver(this))
        val frameLayout = findViewById<ViewGroup>(R.id.content_frame)
        layoutInflater.inflate(R.layout.activity_composition_post, frameLayout, true)
        AppHelpers.padForNavigationBar(this, findViewById(R.id.editor))
        val supportFragmentManager = supportFragmentManager
        var mediaRenderer = supportFragmentManager.findFragmentById(R.id.content)
        // Only processing result kinds with ordinals 0 to 2 are accepted; any other kind throws,
        // so the activity cannot open without a previewable result.
        when (mProcessingResult!!.kind.ordinal) {
            0, 1, 2 -> {
                run ko@{
                    // Keep the existing preview when it already shows this image
                    if (mediaRenderer != null && mediaRenderer is CompositionPostPreviewFragment) {
                        if (CompositionPostPreviewFragment.TAG == mediaRenderer!!.tag) {
                            if (mProcessingResult!!.localUri == mediaRenderer!!.arguments
                                    ?.getParcelable<Uri>("EXTRA_IMAGE_URI")
                            ) {
                                return@ko
                            }
                        }
                    }
                    // Any other fragment in the content slot, or a preview for a different Uri, is
                    // removed before a fresh preview is added, so the slot never holds two
                    // renderers.
                    val kFragmentTransaction = supportFragmentManager.beginTransaction()
                    if (mediaRenderer != null) {
                        kFragmentTransaction.remove(mediaRenderer!!)
                    }
                    kFragmentTransaction.add(
                        R.id.content, CompositionPostPreviewFragment.newInstance(
                            mProcessingResult!!.localUri, mProcessingResult!!.trackingInfo,
                            mCollageExtras, 1.0f
                        ),
                        CompositionPostPreviewFragment.TAG
                    )
                    // This commits even if state was already saved; in that case the change may be
                    // lost if the activity is recreated.
                    kFragmentTransaction.commitAllowingStateLoss()
                }
            }
            else -> throw IllegalStateException("event.kind")
        }
        // After recreation a progress dialog from an unfinished share may still be showing, and it
        // needs the cancel listener because the previous activity's listener belonged to the old
        // instance.
        if (null != bundle) {
            mediaRenderer = supportFragmentManager.findFragmentByTag(ProgressDialogFragment.TAG)
            if (mediaRenderer is ProgressDialogFragment) {
                mediaRenderer.cancelListener = cancelListener
            }
        }
        val fragment = supportFragmentManager.findFragmentById(R.id.editor)
        // The editor is created only once; on recreation the fragment manager restores the
        // existing editor, so its text is not reset.
        if (null == fragment) {
            val kFragmentTransaction = supportFragmentManager.beginTransaction()
            val postEditorFragment = CompositionPostEditorFragment()
            val arguments = Bundle()
            // The editor starts empty in create mode.
            arguments.putString(Intent.EXTRA_TEXT, null)
            arguments.putBoolean("is_edit", false)
            postEditorFragment.arguments = arguments
            kFragmentTransaction.replace(
                R.id.editor, postEditorFragment,
                CompositionPostEditorFragment.TAG
            )
            kFragmentTransaction.commitAllowingStateLoss()
        }

        KtUtils.checkFileExistsOnResume(
            this, mProcessingResult!!.localUri,
            UriLoadCallback(this)
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent from the foreground notification is not stored, so getIntent keeps returning
        // the original launch intent.
        if (intent != null && !(intent.getBooleanExtra("from_foreground_notification", false))) {
            setIntent(intent)
        }
    }

    fun dismissProgress(): Boolean {
        return ProgressDialogFragment.dismissProgressDialog(
            supportFragmentManager
        )
    }

    @Suppress("DEPRECATION")
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 51735 is the login request started by share. On success, share runs again with no Fixed.
        // On failure or cancel, nothing else happens.
        if (requestCode == 51735) {
            if (resultCode == RESULT_OK) {
                share(null)
            }
            return
        } else if (requestCode == 419) {
            if (resultCode == RESULT_OK && null != data) {
                if (data.hasExtra(Fixed.EXTRA)) {
                    share(data.getParcelableExtra(Fixed.EXTRA))
                }
            }
            return
        }
        // Any other request code goes to the content fragment first and then to the base class.
        val supportFragmentManager = supportFragmentManager
        val frag = supportFragmentManager.findFragmentById(R.id.content)
        frag?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * share has three stages. An existing composition is re-checked on the server. Otherwise a
     * login is required unless sharing without login is allowed. A result with several pending
     * models goes through setup unless a Fixed is already given. Only then does creation start.
     */
    fun share(fixed: Fixed?) {
        if (mCreatedComposition != null) {
            val progressFragment =
                ProgressDialogFragment.show(this, supportFragmentManager, R.string.share_wait)
            if (progressFragment != null) {
                progressFragment.cancelListener = cancelListener
            }
            val compositionAPI = RestClient.getClient(this)
            // If a composition was already created, the server is asked whether it still exists
            // before anything is shown again.
            compositionAPI.fetchDoc(mCreatedComposition!!.id).enqueue(object : Callback<CompositionAPI.Doc> {
                override fun onFailure(call: Call<CompositionAPI.Doc>, throwable: Throwable) {
                    // The callback can arrive after the activity is destroyed, so no dialog or
                    // error is touched then.
                    if (UtilsCommon.isActivityDestroyed(this@CompositionPostActivity)) {
                        return
                    }
                    dismissProgress()
                    ErrorHandler.showError(this@CompositionPostActivity, throwable, getCoordinatorLayout())
                }

                override fun onResponse(call: Call<CompositionAPI.Doc>, response: Response<CompositionAPI.Doc>) {
                    if (UtilsCommon.isActivityDestroyed(this@CompositionPostActivity)) {
                        return
                    }
                    dismissProgress()
                    // A 404 means the composition no longer exists on the server, so it is cleared
                    // and share runs again, this time creating a new one.
                    if (response.code() == 404) {
                        mCreatedComposition = null
                        share(fixed)
                    } else if (ErrorHandler.handleResponseError(this@CompositionPostActivity, response)) {
                        CreatedDialogFragment.showCreatedDialog(
                            this@CompositionPostActivity, mCreatedComposition
                        )
                    }
                }
            })
            return
        }
        var mayContinue = mShareWithoutLogin
        if (!mayContinue) {
            mayContinue = true
            // Without a stored token, the login screen opens and share stops here;
            // onActivityResult for 51735 resumes it.
            if (!UserToken.hasToken(applicationContext)) {
                mayContinue = false
                val intent = CompositionLoginActivity.createLoginIntent(
                    this, CompositionLoginActivity.From.Create, -1L, false
                )
                applyExtraTheme(intent)
                startActivityForResult(intent, 51735)
            }
        }
        if (!mayContinue) {
            return
        }
        // With more than one pending model and no Fixed yet, setup comes first. For example, with
        // 3 pending models and fixed == null, the setup activity opens and its Fixed comes back
        // through request 419.
        if (mProcessingResult!!.pendingModels.size > 1 && fixed == null) {
            val processingResult = mProcessingResult
            val intent = Intent(
                this, if (Utils.shouldHoldPortrait(this)) CompositionMultiphotoSetupActivityPortrait::class.java else CompositionMultiphotoSetupActivity::class.java
            )
            intent.putExtra(ProcessingResultEvent.className, processingResult)
            applyExtraTheme(intent)
            startActivityForResult(intent, 419)
            return
        }
        val groupsActivity = ProgressDialogFragment.show(
            this, supportFragmentManager, R.string.share_wait
        )
        if (groupsActivity != null) {
            groupsActivity.cancelListener = cancelListener
        }
        // A missing Fixed is replaced by Fixed.create(), and the template must be non-null here.
        // The outcome arrives through viewModel.state, which onCreate observes.
        viewModel.create(
            mCollageExtras, mDescription, mProcessingResult!!,
            fixed ?: Fixed.create(), application as PhotoLab, mTemplate!!
        )
    }

    /**
     * The submitted text is kept in mDescription so a share resumed after login or setup still
     * sends it.
     */
    override fun onDescriptionSubmitted(view: View?, text: String?) {
        mDescription = text
        share(null)
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag(CompositionPostActivity::class.java.simpleName)

        /**
         * The extras are the ones onCreate reads on first creation; "session_id" must be present.
         */
        @JvmStatic
        fun createIntent(
            context: Context, sessionId: Double, template: TemplateModel?,
            result: ProcessingResultEvent?, collageExtras: Bundle?, from: String?
        ): Intent {
            // The portrait subclass is chosen when Utils.shouldHoldPortrait says so, the same way
            // share chooses between the two multi-photo setup activities.
            val intent = Intent(
                context, if (Utils.shouldHoldPortrait(context))
                    CompositionPostActivityPortrait::class.java
                else CompositionPostActivity::class.java
            )
            intent.putExtra("session_id", sessionId)
            intent.putExtra(ProcessingResultEvent.className, result)
            intent.putExtra(TemplateModel.EXTRA, template)
            intent.putExtra("from", from)
            intent.putExtra("EXTRA_COLLAGE", collageExtras)
            return intent
        }
    }
}
