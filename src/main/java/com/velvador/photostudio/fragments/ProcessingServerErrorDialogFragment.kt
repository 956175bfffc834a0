/*
 * Decides whether a processing failure counts as a server error and, if so, shows a single tagged
 * dialog fragment about it, sending analytics when it first appears and when a button or back
 * closes it. showServerErrorDialog finds or creates the fragment under TAG and passes the error in
 * its arguments. onCreateDialog reads the error back, and onDismiss hands it to the current
 * ErrorFinalizer. The finalizer is a plain field, not part of the arguments, so setFinalizer
 * exists to attach one again to a fragment that is already present.
 */
package com.velvador.photostudio.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photo.opeapi.exceptions.InProgressTimeoutException
import com.velvador.photo.opeapi.exceptions.OpeApiException
import com.velvador.photostudio.exceptions.HttpException
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudiopro.R

import unnamed.DialogShowListener

class ProcessingServerErrorDialogFragment : BaseDialogFragment(),
    DialogInterface.OnDismissListener {
    /**
     * Callback run on every dismissal with the error the dialog was built from; that error may be
     * null.
     */
    interface ErrorFinalizer {
        fun onError(error: Throwable?)
    }

    companion object {
        /**
         * Key used both to add the fragment and to find it again, so at most one instance is
         * looked up per fragment manager.
         */
        val TAG: String = KtUtils.getTag2(ProcessingServerErrorDialogFragment::class)

        @JvmStatic
        fun setFinalizer(activity: FragmentActivity, finalizer: ErrorFinalizer?) {
            val fm = activity.supportFragmentManager
            val f = fm.findFragmentByTag(TAG)
            if (f is ProcessingServerErrorDialogFragment) {
                f.finalizer = finalizer
            }
        }

        @JvmStatic
        fun isServerError(error: Throwable?): Boolean {
            when (error) {
                is HttpException -> {
                    // A null code falls through to false.
                    val code = error.code
                    if (code != null) {
                        if (code.toInt() in 500..600) {
                            return true
                        }
                    }
                }
                is OpeApiException -> {
                    // Only these two exact code strings count; every other OpeApiException code is
                    // false.
                    if ("-5" == error.code || "-7" == error.code) {
                        return true
                    }
                }
                is InProgressTimeoutException -> {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun showServerErrorDialog(
            activity: FragmentActivity,
            error: Throwable?,
            finalizer: ErrorFinalizer?,
        ): Boolean {
            // The return value tells the caller whether the error was treated here, even when an
            // existing dialog was reused.
            val result: Boolean = isServerError(error)
            if (result) {
                val fm = activity.supportFragmentManager
                val f = fm.findFragmentByTag(TAG)
                // An existing dialog keeps its original error and only takes the new finalizer, so
                // repeated failures neither stack dialogs nor send the shown event again.
                if (f is ProcessingServerErrorDialogFragment) {
                    f.finalizer = finalizer
                } else {
                    AnalyticsWrapper.getAnalyticManager(activity).run {
                        val params = EventParams.builder()
                        params.add("name", "alert_server_error")
                        sendEvent(
                            "popup_shown",
                            params.params,
                            false,
                        )
                    }
                    val bundle = Bundle()
                    // The error must be Serializable to survive in the arguments; onCreateDialog
                    // reads it back by the same key.
                    bundle.putSerializable("error", error)
                    val dialogFragment = ProcessingServerErrorDialogFragment()
                    dialogFragment.finalizer = finalizer
                    dialogFragment.arguments = bundle
                    val t: FragmentTransaction = fm.beginTransaction()
                    t.add(dialogFragment, TAG)
                    t.commit()
                }
            }
            return result
        }
    }

    private var error: Throwable? = null

    /**
     * Lost when the fragment is recreated, because it is not saved in the arguments.
     */
    private var finalizer: ErrorFinalizer? = null

    /**
     * Set by any tracked tap, so onDismiss can tell a button close from a back or outside close.
     */
    private var buttonTapped: Boolean = false

    /**
     * Marks the dialog as handled before logging, which stops onDismiss from logging "back"
     * afterwards.
     */
    fun trackPopupButtonTapped(cx: Context, name: String) {
        buttonTapped = true
        AnalyticsWrapper.getAnalyticManager(cx).run {
            val params = EventParams.builder()
            params.add("action", name)
            sendEvent(
                "popup_button_tapped",
                params.params,
                false,
            )
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.apply {
            error = getSerializable("error") as Throwable?
        }
        // Without an error there is nothing to show, so the fragment dismisses itself and falls
        // back to the base dialog.
        if (arguments != null && error != null) {
            val cx: Context = requireContext()
            val cv: View =
                LayoutInflater.from(cx).inflate(R.layout.processing_server_error_dialog, null, false)
            val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(cx, R.style.Theme_Photo_Styled_Dialog)
            builder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { _, _ ->
                trackPopupButtonTapped(cx, "ok")
                // State-loss dismissal lets the tap work even after the activity has saved its
                // state.
                dismissAllowingStateLoss()
            })
            // The neutral button's click handler is attached once the dialog is shown
            builder.setNeutralButton(
                R.string.processing_server_error_instagram,
                null
            )
            builder.setView(cv)
            val dialog: AlertDialog = builder.create()
            // The show listener gets the dialog, this fragment and the context.
            dialog.setOnShowListener(DialogShowListener(dialog, this, cx))
            dialog.setOnDismissListener(this)
            return dialog
        } else {
            dismissAllowingStateLoss()
            return super.onCreateDialog(savedInstanceState)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The context check skips tracking once the fragment is detached, because requireContext
        // would throw there.
        if (!buttonTapped && context != null) {
            val cx: Context = requireContext()
            trackPopupButtonTapped(cx, "back")
        }
        // Runs after the analytics, whether or not a button was tapped.
        finalizer?.onError(error)
    }
}
