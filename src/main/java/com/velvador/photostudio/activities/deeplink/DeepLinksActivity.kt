/*
 * Entry activity for deep links and push taps. `onCreate` turns the launch intent into a
 * `ProcessorResult` and then does one of four things: finishes, falls back to `MainActivity`, acts
 * at once, or shows a fullscreen loading screen while config is awaited. In the waiting case
 * `mResult` is kept, `onStart` asks for a config sync, and `followLink` runs either at once or
 * when a `ConfigLoadingEndEvent` arrives. `processResult` either starts the result's intent or
 * launches a job whose LiveData is observed. The companion also handles in-app scheme URIs and
 * builds push intents.
 */
package com.velvador.photostudio.activities.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

import com.velvador.photostudio.activities.BaseActivity
import com.velvador.photostudio.activities.MainActivity
import com.velvador.photostudio.events.ConfigLoadingEndEvent
import com.velvador.photostudio.fragments.WebErrorAlertDialog
import com.velvador.photostudio.livedata.StatedData
import com.velvador.photostudio.sync.SyncConfigService
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon

import icepick.State

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.DeepLinkJobResultObserver

class DeepLinksActivity : BaseActivity() {

    /**
     * An empty callback, attached in `onCreate` to a `WebErrorAlertDialog` that already exists.
     */
    private var errorCallback: WebErrorAlertDialog.Callback? = object : WebErrorAlertDialog.Callback {}

    @JvmField @State var mResult: ProcessorResult? = null
    /**
     * Stays true after the first follow, so a later `onStart` or config event cannot start the
     * result a second time.
     */
    @JvmField @State var mFollowed: Boolean = false
    /**
     * Holds the current job's LiveData so that its observers can be removed before a new job
     * replaces it.
     */
    private var liveData: LiveData<StatedData<Array<Intent>>>? = null

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: ConfigLoadingEndEvent) {
        // Reacts only while this activity is alive and a result is waiting for config; otherwise
        // the event is ignored.
        if (!UtilsCommon.isFinishingOrDestroyed(this) && mResult?.waitConfig == true)
            followLink()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved bundle is passed to the superclass; the result below is rebuilt from the
        // intent on every creation.
        super.onCreate(savedInstanceState)

        val intent = intent

        // A null intent gives a null result, which falls into the `MainActivity` fallback branch
        // below.
        val result = if (intent != null) {
            // The extra keys read here are the same ones `createPushIntent` writes.
            DeepLinkProcessor.processDeepLink(this, intent.data,
                    intent.getStringExtra("push_action"),
                    intent.getBooleanExtra("is_push", false),
                    intent.getStringExtra("push_v1"),
                    intent.getStringExtra("push_v2"),
                    intent.getBooleanExtra("push_in_foreground", false),
                    false)
        } else null

        // The order matters: `finishWork` is checked first, so a result that carries both
        // `finishWork` and an intent only finishes.
        when {
            result?.finishWork == true -> {
                finish()
            }

            // Past this branch, `result` is known to be non-null and non-empty.
            result == null || result.isEmpty -> {
                if (!isFinishing) {
                    //возврат в основную активити (стандартный поведение)
                    Utils.startIfResolvable(this, addNewTaskFlags(
                            MainActivity.createMainIntent(this).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)))
                    finish()
                }
            }

            // Results that need no config are acted on and the activity closes at once.
            !result.waitConfig -> {
                processResult(result)
                finish()
            }

            else -> {
                //ждем загрузки конфига, пока показываем экран загрузки
                mResult = result
                // The theme is set before `setContentView` so the loading layout inflates with it.
                setTheme(R.style.Theme_Photo_Styled)
                setContentView(R.layout.loading_fullscreen_content)
                findViewById<View>(R.id.fullscreen_loading).visibility = View.VISIBLE
            }
        }

        //важно: для случая переворота, когда ошибка
        val callback = errorCallback
        // Re-links the callback to a dialog that the fragment manager brought back.
        if (!UtilsCommon.isFinishingOrDestroyed(this@DeepLinksActivity)) {
            val fragment = supportFragmentManager.findFragmentByTag(WebErrorAlertDialog.TAG)
            if (fragment is WebErrorAlertDialog)
                fragment.callback = callback
        }
    }

    override fun onStart() {
        super.onStart()

        val result = mResult
        // When `scheduleConfigSync` returns true, the activity waits for `ConfigLoadingEndEvent`.
        // `onStart` runs on every start, but `mFollowed` stops a repeat follow.
        if (result?.waitConfig == true
                && !SyncConfigService.scheduleConfigSync(this, true, TAG)) {
            //если скачивать не надо, сразу продолжаем
            followLink()
        }
    }

    private fun followLink() {
        if (mFollowed) return
        mFollowed = true

        val result = mResult
        // A restored state may hold an empty result; in that case the follow is spent but nothing
        // is started.
        if (result == null || result.isEmpty) return

        processResult(result)
        // With `waitConfig` true and `syncFollow` false, the activity stays open on the loading
        // screen after processing.
        if (!result.waitConfig || result.syncFollow)
            finish()
    }

    private fun processResult(result: ProcessorResult) {
        val intent = result.intent
        if (intent != null) {
            // `setFlags` replaces all existing flags with `CLEAR_TOP`; `addNewTaskFlags` then adds
            // `NEW_TASK` and `CLEAR_TASK` on top.
            Utils.startIfResolvable(this, addNewTaskFlags(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)))
        } else if (result.jobInputData != null) {
            // Detaches the previous job's LiveData so its results stop reaching this activity.
            liveData?.removeObservers(this)
            liveData = DeepLinkJobLauncher.launchJob(this, result.jobInputData!!)
            liveData!!.observe(this, DeepLinkJobResultObserver(this))
        }
    }

    companion object {

        private val TAG = UtilsCommon.getTag(DeepLinksActivity::class.java.simpleName)


        @JvmStatic
        fun addNewTaskFlags(intent: Intent): Intent {
            // Uses `addFlags`, so flags already on the intent are kept.
            return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }

        @JvmStatic
        fun handleDeepLink(context: Context, owner: LifecycleOwner?, uri: Uri): Boolean {
            // Returns false only when the URI is empty or its scheme differs from
            // `deep_links_scheme`. Every other URI counts as handled, even when nothing is
            // started.
            if (UtilsCommon.isUriEmpty(uri)) return false
            if (context.getString(R.string.deep_links_scheme) != uri.scheme) return false

            val resultHandler = InternalDeepLinkProcessor(context, owner, uri)
            val result = DeepLinkProcessor.processDeepLink(context, uri, null, false, null, null, false, false)
            if (!result.finishWork) {
                if (result.intent != null)
                    Utils.startIfResolvable(context, result.intent!!)
                else if (result.jobInputData != null) {
                    // Jobs started from inside the app are marked async before launch.
                    result.jobInputData!!.async = true

                    val res = DeepLinkJobLauncher.launchJob(context, result.jobInputData!!)
                    resultHandler.resultData = res
                    // Without an owner, the subscription lasts until `InternalDeepLinkProcessor`
                    // removes itself on OK or ERROR.
                    if (owner == null) res.observeForever(resultHandler)//глобально подписываемся либо пока получим результат
                    else res.observe(owner, resultHandler)
                }
            }
            return true
        }

        @JvmStatic
        fun createPushIntent(context: Context, action: String?, v1: String?, v2: String?, inForeground: Boolean, isPush: Boolean): Intent {
            // The extras put here are read back in `onCreate`.
            return Intent(context, DeepLinksActivity::class.java).also { intent ->
                intent.putExtras(Bundle().also {
                    it.putString("push_action", action)
                    it.putString("push_v1", v1)
                    it.putString("push_v2", v2)
                    it.putBoolean("push_in_foreground", inForeground)
                    it.putBoolean("is_push", isPush)
                })
            }
        }
    }
}
