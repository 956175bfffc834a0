/*
 * Common base for the app's screens. In onCreate it wires per-screen services: the extras class
 * loader, navigation bar color, version check, analytics, Icepick restore and the event bus. Back
 * presses go first to an optional listener, then to a parent screen, then to the default behavior.
 * Purchase restore and subscription upgrade go through a BillingWrapper that is created lazily and
 * kept in a field. One progress dialog field is shared by showRestoreProgress, that dialog's own
 * dismiss listener, dismissProgressDialog and onDestroy.
 */
package com.velvador.photostudio.activities

import Jama.util.Maths

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.velvador.photostudio.utils.AppHelpers
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.huawei.hms.analytics.HiAnalytics
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.controls.recycler.ExtendedRecycledViewPool
import com.velvador.photostudio.events.ProVersionJustBoughtEvent
import com.velvador.photostudio.inapp.BillingWrapper
import com.velvador.photostudio.models.Banner
import com.velvador.photostudio.models.SubscriptionState
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.AppVersionChecker
import com.velvador.photostudio.utils.EventBusUtils
import com.velvador.photostudio.utils.PrefsPreloader
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudio.utils.lifecycle.ActivityOrFragment
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType

import icepick.Icepick
import icepick.State

import java.util.Objects

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.core.app.NavUtils

abstract class BaseActivity : AppCompatActivity(), ActivityOrFragment {

    var firebaseAnalytics: FirebaseAnalytics? = null

    var created = false

    /**
     * Elapsed-realtime timestamp written by markLaunched; it stays 0 until then.
     */
    var resumeTime: Long = 0

    @JvmField
    var backPressedListener: OnBackPressedListener? = null

    var progressDialog: AlertDialog? = null

    @State
    var mUpgrading = false

    @State
    var mLastHasPro = false

    @State
    var mOnBecameProCalled = false

    var billingWrapper: BillingWrapper? = null

    var attachedToWindow = false

    /**
     * Runs on every window attach. Nothing in this class adds to the list or clears it, so a later
     * attach runs the same runnables again.
     */
    val pendingRunnables = ArrayList<Runnable>()

    /**
     * Created lazily by getRecycledViewPool, so every RecyclerView that asks this activity shares
     * one pool.
     */
    @JvmField
    var recycledViewPool: RecyclerView.RecycledViewPool? = null

    /**
     * True for five seconds after markLaunched. With resumeTime 10000 and now 13000, the gap is
     * 3000, under 5000, so the result is true. At 15000 the gap is 5000 and the result turns
     * false. Before any markLaunched, resumeTime is 0, so it is true only within five seconds of
     * boot.
     */
    override fun isStateSaved() = SystemClock.elapsedRealtime() - resumeTime < 5000

    override fun isDead(): Boolean {
        return UtilsCommon.isDead(this)
    }

    override fun markLaunched() {
        resumeTime = SystemClock.elapsedRealtime()
    }

    override fun getActivity(): Activity {
        return this
    }

    override fun requireActivity(): Activity = this

    override fun requireContext(): Context {
        return this
    }

    override fun getContext(): Context {
        return this
    }

    override fun getViewLifecycleOwner(): LifecycleOwner {
        return this
    }

    open fun getRecycledViewPool(): RecyclerView.RecycledViewPool {
        if (recycledViewPool == null) {
            recycledViewPool = ExtendedRecycledViewPool()
        }
        return recycledViewPool!!
    }

    override fun applyExtraTheme(intent: Intent): Intent {
        return ToolbarActivity.withThemeExtra(this, intent)
    }

    open fun getBackPressedListener(): OnBackPressedListener? {
        return backPressedListener
    }

    open fun setBackPressedListener(backPressedListener: OnBackPressedListener?) {
        this.backPressedListener = backPressedListener
    }

    /**
     * Sticky subscription on the main thread, so an event posted before this activity bound to the
     * bus is still delivered. mUpgrading is cleared on every event. The rest runs only while
     * neither mLastHasPro nor mOnBecameProCalled is set. The posted block checks isDead again
     * because the activity may be gone by the time the main looper runs it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun handle(event: ProVersionJustBoughtEvent?) {
        mUpgrading = false
        if (!mLastHasPro && !mOnBecameProCalled) {
            mLastHasPro = true
            Handler(Looper.getMainLooper()).post {
                if (!isDead()) {
                    mOnBecameProCalled = true
                    Objects.requireNonNull<Any?>(null)
                    throw NullPointerException()
                }
            }
        }
    }

    /**
     * Chooses one of three paths from Settings. A web pro banner opens WebBannerActivity.
     * Otherwise, with in-app purchase enabled, it shows the already-purchased tip. With neither
     * setting, it logs and reports an IllegalStateException that carries both flag values. Any
     * throwable from these paths is shown to the user and reported rather than propagated.
     */
    open fun onBuyProClicked(source: String) {
        try {
            if (Settings.isWebProBanner(this)) {
                val intent = WebBannerActivity.createIntentWithoutParams(this, Banner(source, this), true)
                startActivity(intent)
            } else if (Settings.isGoProInAppEnable(this)) {
                if (Settings.isGoProInAppEnable(this)) {
                    Utils.showToast(this, R.string.inapp_already_purchased, ToastType.TIP)
                }
            } else {
                val e = IllegalStateException(
                    "No action for buyPro button, isWebProBanner=" + Settings.isWebProBanner(this) +
                            ", isGoProInAppEnable=" + Settings.isGoProInAppEnable(this)
                )
                Log.e(UtilsCommon.getTag(javaClass.simpleName), "", e)
                AnalyticsUtils.reportException(e, this)
            }
        } catch (t: Throwable) {
            AppHelpers.showError(this, TAG, t)
            AnalyticsUtils.reportException(t, this)
        }
    }

    /**
     * Finishes unless all three hold: root back handling is on, this is the task root, and
     * navigateToParent succeeded. Because of short-circuiting, navigateToParent runs only when the
     * first two hold, and on success it has already finished this screen.
     */
    open fun onRootBackPressed() {
        if (!Settings.needHandleBackOnRootScreen(this) || !isTaskRoot || !navigateToParent()) {
            finish()
        }
    }

    /**
     * Does nothing when no dialog is set. Clearing the field keeps a later call from dismissing
     * the same dialog again.
     */
    fun dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    /**
     * Returns the assets of the current Resources, so assets follow whatever resources this
     * activity exposes.
     */
    override fun getAssets(): AssetManager {
        return resources.assets
    }

    open fun shouldColorNavigationBar(): Boolean {
        return true
    }

    open fun isExternalEntryPoint(): Boolean {
        return this is ExternalAppEntryPointActivity
    }

    open fun needHandleBackOnRoot(): Boolean {
        return Settings.needHandleBackOnRootScreen(this)
    }

    /**
     * Order matters here. A dead activity does nothing. Otherwise the press is tracked, then the
     * listener may consume it. Next comes a parent screen, either when root handling applies at
     * the task root or when fromBack is true. Only then does the framework default run.
     */
    open fun handleBack(fromBack: Boolean) {
        if (isDead()) {
            return
        }
        trackBackPressed(fromBack)
        if (backPressedListener != null && backPressedListener!!.handleBackPressed(fromBack)) {
            return
        }
        if ((needHandleBackOnRoot() && isTaskRoot || fromBack) && navigateToParent()) {
            return
        }
        try {
            super.onBackPressed()
        } catch (ex: IllegalStateException) {
            // Only the message thrown when a back-stack change comes after state was saved is
            // swallowed; any other IllegalStateException still propagates.
            if ("Can not perform this action after onSaveInstanceState" == ex.message) {
                Log.e(TAG, "Ignore exception", ex)
            } else {
                throw ex
            }
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Code that needs an attached window can be queued in pendingRunnables and is run here once
     * attachedToWindow becomes true.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachedToWindow = true
        for (runnable in pendingRunnables) {
            runnable.run()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        handleBack(false)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The class loader is set on the intent extras and the saved bundle before super.onCreate
        // reads them, so parcelables of the app's own classes can be unmarshalled.
        val currentIntent = intent
        val classLoader = this.classLoader
        currentIntent?.setExtrasClassLoader(classLoader)
        savedInstanceState?.setClassLoader(classLoader)
        super.onCreate(savedInstanceState)
        if (isExternalEntryPoint()) {
            AppHelpers.preloadSettings(this)
        }
        if (UtilsCommon.isNavigationBarColorSupported() && shouldColorNavigationBar()) {
            window.navigationBarColor = AppHelpers.getNavigationBarColor(this)
        }
        checkAppVersion()
        // An instance assigned before super.onCreate is kept.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        }
        HiAnalytics.getInstance(applicationContext)
        // The @State flags are restored before binding to the event bus, so an event delivered
        // once binding happens sees the saved values.
        Icepick.restoreInstanceState(this, savedInstanceState)
        EventBusUtils.bindToActivity(this)
        created = true
        // On a fresh start mLastHasPro becomes true, which makes handle skip its one-time branch.
        // After recreation the restored value is kept.
        if (savedInstanceState == null) mLastHasPro = true
        WebBannerActivity.showProTutorialBanner(this)
        if (savedInstanceState != null) mUpgrading = savedInstanceState.getBoolean("mUpgrading")
    }

    /**
     * A blocked version redirects and skips the update check. Otherwise the check runs at most
     * once per process, and only when Settings requires it.
     */
    open fun checkAppVersion() {
        if (AppVersionChecker.redirectIfBlocked(this)) {
            return
        }
        if (!AppVersionChecker.updateChecked && Settings.isCheckUpdateRequired(
                this
            )
        ) {
            // The static flag is set before the check starts, so later screens in the same process
            // skip it even while this check is still running or if it fails.
            AppVersionChecker.updateChecked = true
            AppVersionChecker.checkForUpdate(this, AppVersionChecker.versionCode, null)
        }
    }

    public override fun onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window.
        dismissProgressDialog()
        if (billingWrapper != null) {
            billingWrapper = null
        }
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attachedToWindow = false
    }

    public override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        PrefsPreloader.preloadPrefs(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each notification permission in the result sends one notification_request event, with
        // accept set to accept or decline. Other permissions are ignored.
        for (i in permissions.indices) {
            if ("com.google.android.c2dm.permission.RECEIVE" == permissions[i] || "com.google.android.c2dm.permission.SEND" == permissions[i]) {
                // A grantResults array shorter than permissions, such as the empty one from an
                // interrupted request, would otherwise be indexed out of range.
                if (grantResults.size > i) {
                    val resultString = if (grantResults[i] == PackageManager.PERMISSION_GRANTED) "accept" else "decline"
                    val manager = AnalyticsWrapper.getAnalyticManager(this)
                    val builder = EventParams.builder()
                    builder.putString("accept", resultString)
                    manager.sendEvent("notification_request", builder.params, false)
                }
            }
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Icepick.saveInstanceState(this, outState)
    }

    public override fun onStop() {
        super.onStop()
    }

    /**
     * Starts the parent screen (clearing the screens above it) and finishes this one; false when
     * there is no parent.
     */
    open fun navigateToParent(): Boolean {
        val parentIntent = getParentIntent() ?: return false
        parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(applyExtraTheme(parentIntent))
        finish()
        return true
    }

    open fun trackBackPressed(accepted: Boolean) {
        AnalyticsEvent.logBackButton(this, accepted, AnalyticsUtils.getComponentScreenName(this))
    }

    open fun setDefaultStatusBarColor() {
        // Falls back to -1 when the theme does not define colorPrimaryContainer.
        setStatusBarColor(MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimaryContainer, -1))
    }

    open fun getMainActivityIntent(): Intent? {
        return MainActivity.createMainIntent(this)
    }

    open fun applyStatusBarColor(context: Context) {
        setStatusBarColor(getStatusBarColor(context))
    }

    /**
     * Uses the theme's colorSurface, or -1 when it is missing, when UtilsCommon.isKitKat() holds.
     * Otherwise it uses the fixed gray_status_bar color.
     */
    open fun getStatusBarColor(context: Context): Int {
        return if (UtilsCommon.isKitKat()) {
            MaterialColors.getColor(this, R.attr.colorSurface, -1)
        } else {
            resources.getColor(R.color.gray_status_bar)
        }
    }

    /**
     * When UtilsCommon.isKitKat() holds, the light-status-bar flag follows the color. A light
     * color sets the flag so the icons are drawn dark, and a dark color clears it. Every other
     * visibility bit is kept.
     */
    open fun setStatusBarColor(color: Int) {
        window.statusBarColor = color
        if (UtilsCommon.isKitKat()) {
            val decorView = window.decorView
            var vis = decorView.systemUiVisibility
            if (MaterialColors.isColorLight(color)) {
                vis = vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                vis = vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            decorView.systemUiVisibility = vis
        }
    }

    /**
     * Prefers the parent declared for this activity. The main screen is used only when no parent
     * is declared and this activity is the task root. Otherwise the result is null and
     * navigateToParent reports false.
     */
    open fun getParentIntent(): Intent? {
        var parentIntent = NavUtils.getParentActivityIntent(this)
        if (parentIntent == null && isTaskRoot) {
            val intent = getMainActivityIntent()
            parentIntent = intent
        }
        return parentIntent
    }

    interface OnBackPressedListener {
        // return true if handled
        fun handleBackPressed(backPressed: Boolean): Boolean
    }

    private inner class RestoreInventoryListener : BillingWrapper.OnQueryInventoryListener {}

    /**
     * Any earlier dialog is dismissed first, so only one progress dialog is held at a time. The
     * dialog cannot be closed by an outside touch, but it can be canceled with back.
     */
    fun showRestoreProgress(){
        dismissProgressDialog()
        val progressDialogView = layoutInflater.inflate(R.layout.wait_progressbar, null, false)
        val text = progressDialogView.findViewById<TextView>(android.R.id.text1)
        val progressBar = progressDialogView.findViewById<ProgressBar>(android.R.id.progress)
        text.setText(R.string.inapp_restore_in_progress)
        AppHelpers.tintProgressBar(progressBar)
        progressDialog = MaterialAlertDialogBuilder(this, R.style.Theme_Photo_Styled_Dialog_SlowShow)
            .setView(progressDialogView)
            .create()
        progressDialog?.setCanceledOnTouchOutside(false)
        progressDialog?.setCancelable(true)
        // Canceling drops the billing wrapper, so the next restore or upgrade creates a new one.
        progressDialog?.setOnCancelListener {
            if (billingWrapper != null) {
                billingWrapper = null
            }
        }
        // Clearing the field when the dialog is dismissed stops dismissProgressDialog from acting
        // on a dialog that is already gone.
        progressDialog?.setOnDismissListener { progressDialog = null }
        progressDialog?.show()
    }

    /**
     * Shows the progress dialog, then creates a BillingWrapper only if none exists. If creation
     * throws, the progress dialog is replaced by a message dialog when the activity is still
     * alive. Failures outside that inner block are reported to analytics instead.
     */
    open fun restorePurchases(){
        try {
            val inventoryListener = RestoreInventoryListener()
            showRestoreProgress()
            try {
                val setupFinishedListener =
                    object : BillingWrapper.OnSetupFinishedListener {}
                // An existing wrapper is reused, so a repeated restore does not construct a second
                // one.
                if (billingWrapper == null) {
                    billingWrapper = BillingWrapper(
                        this,
                        false,
                        false,
                        setupFinishedListener,
                        inventoryListener
                    )
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                val message = t.message
                if (!isDead()) {
                    dismissProgressDialog()
                    if (!isDead()) {
                        // The exception message becomes the dialog text and may be null.
                        MaterialAlertDialogBuilder(this, R.style.Theme_Photo_Styled_Dialog)
                            .setMessage(message)
                            .setNeutralButton(R.string.ok, null)
                            .show()
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            AnalyticsUtils.reportException(t, this)
        }
    }

    open fun restoreWithSource(source: String?){
        AnalyticsEvent.logButtonTappedForScreen(applicationContext,"restore", source)
        restorePurchases()
    }

    /**
     * Acts only when in-app purchase is enabled. A subscription that is not cancelled gets the
     * already-purchased tip. Otherwise the method marks mUpgrading, which handle clears on the
     * next purchase event, and creates a wrapper if none exists.
     */
    open fun upgradeSubscription(
        sub: String?, oldSub: String?, newSub: String?
    ) {
        if (Settings.isGoProInAppEnable(this)) {
            if (!SubscriptionState.isCancelled(this, sub)){
                Utils.showToast(this, R.string.inapp_already_purchased, ToastType.TIP)
            } else {
                mUpgrading = true
                if (billingWrapper == null) {
                    billingWrapper = BillingWrapper()
                }
            }
        }
    }

    companion object {
        val TAG: String = UtilsCommon.createTag(BaseActivity::class.java.simpleName)
    }
}
