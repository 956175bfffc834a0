/*
 * Wraps Android runtime permission requests for an activity or fragment. Construction registers
 * one multiple-permission launcher and a lifecycle observer that unregisters it and drops the
 * pending callback on destroy. The three public request methods all funnel into
 * requestPermissionsInternal. It returns true straight away when nothing needs asking. Otherwise
 * it stores the caller's callback in resultCallback, launches the request and returns false; the
 * result reaches the caller through PermissionResultCallback(this). Shared preferences named by
 * tag track which permissions once showed a rationale, so a "never ask again" denial can be
 * spotted and the user pointed to settings.
 */
package com.velvador.photostudio.utils

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.velvador.photostudio.activities.ToolbarActivity
import com.velvador.photostudio.utils.lifecycle.ActivityOrFragment
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import unnamed.OpenSettingsDialogListener
import unnamed.OpenSettingsListener
import unnamed.PermissionResultCallback

/**
 * Must be constructed while registerForActivityResult is still allowed, which in AndroidX means
 * before the owner reaches STARTED.
 */
class PermissionHelper(@JvmField val activityOrFragment: ActivityOrFragment) {

    @JvmField
    val permissionLauncher: ActivityResultLauncher<Array<String>>
    @JvmField
    var resultCallback: ActivityResultCallback<Map<String, Boolean>>? = null

    init {
        // The observer is added before permissionLauncher is assigned, but onDestroy only reads
        // the field later, once construction has finished.
        activityOrFragment.lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    permissionLauncher.unregister()
                    resultCallback = null
                }
            })
        permissionLauncher = activityOrFragment.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            PermissionResultCallback(this))
    }

    fun requestPermission(
        permissions: String,
        extraPermission: String?,
        checkNeverAsk: Boolean,
        resultCallback: ActivityResultCallback<Map<String, Boolean>>
    ): Boolean {
        // The extra permission is appended to the launched request but is never checked for grant
        // status or never-ask state.
        return requestPermissionsInternal(arrayOf(permissions), if (extraPermission != null) arrayOf(extraPermission) else null, checkNeverAsk, resultCallback)
    }

    fun requestPermission(
        permissions: String,
        checkNeverAsk: Boolean,
        resultCallback: ActivityResultCallback<Map<String, Boolean>>,
    ): Boolean {
        return requestPermissionsInternal(arrayOf(permissions), null, checkNeverAsk, resultCallback)
    }

    fun requestPermissions(
        permissions: Array<String>,
        checkNeverAsk: Boolean,
        resultCallback: ActivityResultCallback<Map<String, Boolean>>
    ): Boolean {
        return requestPermissionsInternal(permissions, null, checkNeverAsk, resultCallback)
    }
    fun requestPermissionsInternal(
        permissions: Array<String>,
        extraPermissions: Array<String>?,
        checkNeverAsk: Boolean,
        resultCallback: ActivityResultCallback<Map<String, Boolean>>
    ): Boolean {
        if (!UtilsCommon.isMarshmallowOrHigher()) {
            // Below Marshmallow, permissions are granted at install time, so the caller may
            // proceed at once and no callback will run.
            return true
        }
        // Both checks throw IllegalStateException, so callers must pass at least one permission
        // and a live host.
        check(permissions.isNotEmpty()) { "No permission to check!" }
        check(!activityOrFragment.isDead()) { "Dead context!" }
        val context = activityOrFragment.getContext()!!
        val noGranted = ArrayList<String>()
        for (p in permissions) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                noGranted.add(p)
            }
        }
        // When all are granted, the return is true and resultCallback is neither stored nor
        // invoked.
        if (noGranted.isEmpty()) return true
        val neverAskPermissions = ArrayList<String>()
        // Remembers permissions whose rationale was shown once; a later denial without rationale means "never ask again"
        val neverAskPreferences = context.getSharedPreferences(tag, Context.MODE_PRIVATE)
        val iterator = noGranted.iterator()
        while (iterator.hasNext()) {
            val p = iterator.next()
            val activity = activityOrFragment.getActivity()!!
            val shouldShowRequest = Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(p)
            // A permission counts as never-ask when it showed a rationale before but no longer
            // does, since the system stops showing rationales after "don't ask again".
            if (neverAskPreferences.getBoolean(p, false) && !shouldShowRequest) {
                neverAskPermissions.add(p)
            }
            if (shouldShowRequest) {
                neverAskPreferences.edit().putBoolean(p, true).apply()
            }
            // Without checkNeverAsk, permissions that could show a rationale are dropped from this
            // request; if all are dropped, nothing launches and false is returned with no callback
            // stored.
            if (!checkNeverAsk && shouldShowRequest) {
                iterator.remove()
            }
        }
        // The settings hint appears only when every ungranted permission is in never-ask state,
        // and the request is still launched afterwards.
        if (checkNeverAsk && neverAskPermissions.size == noGranted.size && neverAskPermissions.isNotEmpty()) {
            if (neverAskPermissions.isNotEmpty()) {
                var neverAskResId = R.string.never_ask_permission_text_all
                // A specific message is used only for a lone camera or storage permission; any
                // other single permission or several together use the generic text.
                if (neverAskPermissions.size == 1) {
                    if (Manifest.permission.CAMERA == neverAskPermissions[0]) {
                        neverAskResId = R.string.never_ask_permission_text_camera
                    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE == neverAskPermissions[0]) {
                        neverAskResId = R.string.never_ask_permission_text_storage
                    }
                }
                showNeverAskHint(neverAskResId)
            }
        }

        if (noGranted.isNotEmpty()) {
            // Extras go after the ungranted ones, e.g. noGranted [CAMERA] with extras [X] launches
            // [CAMERA, X].
            val permList = if (extraPermissions != null && extraPermissions.isNotEmpty()) {
                Array(noGranted.size + extraPermissions.size) { i ->
                    if (i < noGranted.size) noGranted[i] else extraPermissions[i - noGranted.size]
                }
            } else {
                noGranted.toTypedArray()
            }
            this.resultCallback = resultCallback
            permissionLauncher.launch(permList, null)
        }
        return false
    }

    private fun showNeverAskHint(neverAskResourceId: Int)
    {
        val neverAskListener = OpenSettingsListener(this)
        val activity = activityOrFragment.getActivity()!!
        // Prefers the toolbar activity's coordinator layout as the snackbar parent, then the
        // window content view, and falls back to a dialog when neither exists.
        var rootView : View? = if(activity is ToolbarActivity) activity.getCoordinatorLayout() else null
        if(rootView == null)
            rootView = activity.findViewById(android.R.id.content)
        if(rootView != null)
        {
            val snackbar = Snackbar.make(rootView, neverAskResourceId, Snackbar.LENGTH_LONG)
                .setAction(R.string.never_ask_permission_settings, neverAskListener)

            // Lets the snackbar message wrap to four lines at 14dp so longer never-ask texts are
            // not cut off.
            var tv = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
            if (tv != null) {
                tv.maxLines = 4
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            }
            tv = snackbar.view.findViewById(R.id.snackbar_action)
            if (tv != null) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            }
            snackbar.show()
        }
        else
        {
            val context = activityOrFragment.getContext()!!
            // The dialog's positive button routes to the same OpenSettingsListener the snackbar
            // action uses.
            MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                .setMessage(context.getString(neverAskResourceId))
                .setPositiveButton(R.string.never_ask_permission_open_settings, OpenSettingsDialogListener(neverAskListener))
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show()
        }
    }

    companion object {
        @JvmField
        val tag = KtUtils.getTag2(PermissionHelper::class)

        @JvmStatic
        @TargetApi(23)
        fun hasCameraPermission(context: Context): Boolean {
            return !UtilsCommon.isMarshmallowOrHigher()
                    || context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        }
        @JvmStatic
        fun isCameraGranted(result: Map<String, Boolean>) =
            result[Manifest.permission.CAMERA] == true

        @JvmStatic
        @TargetApi(23)
        fun hasStoragePermission(context: Context): Boolean {
            return !UtilsCommon.isMarshmallowOrHigher()
                    || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }

        @JvmStatic
        fun isStorageGranted(result: Map<String, Boolean>) =
            result[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true

        @JvmField
        val storageUri: Uri = Utils.buildContentUri("storage")
    }
}
