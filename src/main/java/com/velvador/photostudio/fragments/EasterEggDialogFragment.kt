/*
 * Shows a settings dialog whose controls read and write hidden preferences, mostly in one private
 * SharedPreferences file named by prefsName, plus values passed to RestClient and to the
 * "remote_config" file. onCreate captures the starting values, onCreateView binds views and builds
 * one check box per registered CheckBoxController, and onViewCreated fills every control before
 * attaching listeners, so filling them writes nothing. Most radio groups and all check boxes store
 * a change at once, while text fields are compared with their starting values and stored only in
 * onDestroy. Changes that need a fresh process set restartNeeded, and onDestroy then shows a toast
 * and restarts the app after 800 ms.
 */
package com.velvador.photostudio.fragments

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.color.DynamicColors
import com.google.android.material.color.MaterialColors
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.activities.BaseActivity
import com.velvador.photostudio.client.RestClient
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.services.WebBannerPreloaderService
import com.velvador.photostudio.sync.SyncConfigService
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType
import com.velvador.stickers.utils.toast.ToastUtils
import com.velvador.photostudiopro.R
import com.waynejo.androidndkgif.GifEncoder

import java.util.Locale
import java.util.Random

import kotlin.properties.Delegates

import kotlinx.coroutines.GlobalScope

import unnamed.ErrorMessageCallback
import unnamed.ExpireImagesTask
import unnamed.DeleteCachedImagesTask
import unnamed.DeleteCachedImagesCallback
import unnamed.MemoryLongClickListener

/**
 * Implements all four listener interfaces itself, so every control is given this fragment as its
 * listener and each callback dispatches by view or group id.
 */
class EasterEggDialogFragment : BaseDialogFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener,
    RadioGroup.OnCheckedChangeListener, View.OnFocusChangeListener {
    /**
     * Reads and writes one nullable string under key in the prefsName file. getValue falls back to
     * getDefaultValue, which subclasses can override to compute a default from the context.
     * setValue uses apply(), so the value is visible to later reads in this process at once while
     * the disk write happens asynchronously.
     */
    open class StringPrefsWrapper(val key: String, open val defaultValue: String?) {
        fun getValue(context: Context): String? {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getString(key, getDefaultValue(context))
        }

        open fun setValue(context: Context, value: String?) {
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit().putString(key, value).apply()
        }

        open fun getDefaultValue(context: Context) = defaultValue
    }

    class IntPrefsWrapper(key: String, defaultValue: Int)

    /**
     * Describes one check box: label is its text, key its boolean preference, and restartsApp
     * decides whether a change makes onDestroy restart the app. Construction appends the instance
     * to checkBoxControllers, so list order is display order and every controller ever built gets
     * a check box.
     */
    open class CheckBoxController(val label: String, val key: String, open val defaultValue: Boolean,
                                  val restartsApp: Boolean) {
        init {
            checkBoxControllers.add(this)
        }

        /**
         * Falls back to getDefaultValue when the key was never stored; open so subclasses can
         * change how the value is read.
         */
        open fun getValue(context: Context): Boolean {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getBoolean(key, getDefaultValue(context))
        }

        /**
         * Called from onCheckedChanged as soon as the box is toggled, not when the dialog closes;
         * subclasses may override it to store nothing.
         */
        open fun setValue(context: Context, value: Boolean) {
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).apply()
        }

        open fun getDefaultValue(context: Context) = defaultValue
    }

    lateinit var androidIdEdit: EditText
    lateinit var aidEdit: EditText
    lateinit var currentConfigText: TextView
    lateinit var configGroup: RadioGroup
    lateinit var configTestRadio: RadioButton
    lateinit var configDevRadio: RadioButton
    lateinit var configProdRadio: RadioButton
    /**
     * Read in onCreate and used only to preselect a radio in onViewCreated; user changes are
     * written to preferences directly.
     */
    lateinit var configType: SyncConfigService.ConfigType

    /**
     * Delegates.notNull throws IllegalStateException if this is read before onCreate assigns it.
     */
    var useTestServer: Boolean by Delegates.notNull()
    lateinit var compositionGroup: RadioGroup
    lateinit var compositionTestRadio: RadioButton
    lateinit var compositionProdRadio: RadioButton

    /**
     * 0 follows the real subscription, 1 forces it on, 2 forces it off; loaded in onCreate from
     * "force_sbscr".
     */
    var forcedSubscription: Int = 0
    lateinit var subscriptionGroup: RadioGroup
    lateinit var subsStateGroup: RadioGroup
    lateinit var subsStateActiveRadio: RadioButton
    lateinit var subsStateCancelledRadio: RadioButton
    lateinit var subsStateInGraceRadio: RadioButton
    lateinit var subsStateOnHoldRadio: RadioButton
    lateinit var subsStatePausedRadio: RadioButton
    lateinit var subsStateExpiredRadio: RadioButton
    lateinit var subsStateText: TextView
    lateinit var subsSkuText: TextView
    lateinit var subsSkuEdit: EditText
    /**
     * Baseline for the SKU field; onDestroy stores the field only when it differs from this.
     */
    var initialSubsSku: String? = null

    var initialGeoIpCountry: String? = null
    lateinit var geoIpCountryEdit: EditText
    lateinit var geoIpCountryCleanButton: Button

    lateinit var eventTestEdit: EditText
    lateinit var eventTestButton: Button

    lateinit var checkBoxContainer: LinearLayout
    lateinit var gdprGroup: RadioGroup
    lateinit var gdprUnknownRadio: RadioButton
    lateinit var gdprNonPersonRadio: RadioButton
    lateinit var gdprPersonRadio: RadioButton

    var initialWebTabUrl: String? = null
    lateinit var webTabUrlEdit: EditText
    lateinit var webTabUrlTestButton: Button
    lateinit var webTabUrlCleanButton: Button

    lateinit var deleteImagesButton: AppCompatButton
    lateinit var crashAppButton: AppCompatButton
    lateinit var nativeCrashAppButton: AppCompatButton
    lateinit var expireImagesButton: AppCompatButton
    lateinit var copyTokenButton: AppCompatButton
    lateinit var copyStoredParamsButton: AppCompatButton
    lateinit var consumeInAppPurchaseButton: AppCompatButton
    lateinit var mediationTestButton: AppCompatButton
    lateinit var memoryButton: AppCompatButton

    /**
     * Set by config and composition radio changes and by onDestroy's comparisons; acted on only in
     * onDestroy.
     */
    var restartNeeded = false
    /**
     * Check box values as restored in onViewCreated, indexed like checkBoxControllers; onDestroy
     * compares against them.
     */
    lateinit var checkBoxInitialStates: BooleanArray
    /**
     * Baselines captured in onCreate; any difference from the trimmed field text in onDestroy
     * stores the new value and requests a restart.
     */
    var initialAndroidId: String? = null
    var initialAid: String? = null

    /**
     * Maps the toggled box to its controller by position. onCreateView adds boxes in
     * checkBoxControllers order, so child i belongs to controller i; the container must hold only
     * these boxes for the indexes to match. The value is stored at once, and whether a restart
     * follows is decided in onDestroy.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Callbacks can arrive after the fragment is detached, when requireContext would throw
        // IllegalStateException; such calls are ignored.
        if (UtilsCommon.isDestroyedOrDetached(this)) return
        val context = requireContext()
        val checkBoxIndex = checkBoxContainer.indexOfChild(buttonView)
        val checkBoxController = checkBoxControllers[checkBoxIndex]
        checkBoxController.setValue(context, isChecked)
    }

    /**
     * Listeners are attached only after onViewCreated selects the saved values, so this runs for
     * user changes and for checks made by updateSubscriptionVisibility.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        if (UtilsCommon.isDestroyedOrDetached(this)) return
        val context = requireContext()
        when (group!!.id) {
            R.id.easter_egg_rg_choose_config -> {
                // TEST and DEV map to their radios; any other id, including the prod radio, gives
                // PROD.
                val configType = when (checkedId) {
                    configTestRadio.id -> SyncConfigService.ConfigType.TEST
                    configDevRadio.id -> SyncConfigService.ConfigType.DEV
                    else -> SyncConfigService.ConfigType.PROD
                }
                // Stored as the enum ordinal, so reordering ConfigType changes what saved values
                // mean; the new type applies after the restart triggered in onDestroy.
                context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
                    .edit().putInt(SyncConfigService.ConfigType.EXTRA, configType.ordinal).apply()
                restartNeeded = true
            }
            R.id.easter_egg_rg_choose_composition -> {
                // Any id other than the test radio selects the production server.
                val useTestServer = checkedId == compositionTestRadio.id
                RestClient.setUseTestServer(context, useTestServer)
                restartNeeded = true
            }
            R.id.easter_egg_rg_subscription -> {
                // Unknown ids fall back to 0, following the real subscription.
                val newForcedSubscription = when (checkedId) {
                    R.id.easter_egg_rb_subscription_actual -> 0
                    R.id.easter_egg_rb_subscription_on -> 1
                    R.id.easter_egg_rb_subscription_off -> 2
                    else -> 0
                }
                // For modes 1 and 2 this checks active or expired in the state group, which fires
                // this listener again and stores that state under subs_state.
                updateSubscriptionVisibility(newForcedSubscription)
                // Modes 0 and 2 reset the pro tutorial banner flag; forcing the subscription on
                // leaves it.
                if (newForcedSubscription != 1) {
                    Settings.resetProTutorialBannerShowed(context)
                }
                // Same "force_sbscr" key that onCreate reads; no restart is requested for this
                // group.
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .edit().putInt("force_sbscr", newForcedSubscription).apply()
            }
            R.id.easter_egg_rg_subs_state -> {
                val state = when (checkedId) {
                    R.id.easter_egg_rb_subs_state_active -> "active"
                    R.id.easter_egg_rb_subs_state_cancelled -> "cancelled"
                    R.id.easter_egg_rb_subs_state_in_grace -> "in_grace"
                    R.id.easter_egg_rb_subs_state_on_hold -> "on_hold"
                    R.id.easter_egg_rb_subs_state_paused -> "paused"
                    R.id.easter_egg_rb_subs_state_expired -> "expired"
                    else -> null
                }
                // An id outside the six radios stores null, which removes the key.
                subsStatePref.setValue(context, state)
                // Re-enqueues banner preloading and notifies observers of the banner/all content
                // URI, so they are told to reload without an app restart.
                WebBannerPreloaderService.enqueueAll(context)
                val allBannersUri = Utils.buildContentUri("banner/all")
                context.contentResolver.notifyChange(allBannersUri, null)
            }
            R.id.easter_egg_rg_choose_gdpr -> {
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onClick(view: View?) {
        if (UtilsCommon.isDestroyedOrDetached(this)) return
        val context = requireContext()
        when (view!!.id) {
            // Tapping the dialog background hides the soft keyboard.
            R.id.easter_egg_container -> Utils.hideKeyboard(activity, androidIdEdit)
            R.id.easter_egg_btn_copy_token -> {
                val token = Utils.getLastFcmToken(context)
                // A missing token copies an empty string instead of null.
                Utils.copyToClipboard(context, "Cloud Messaging token", if (token != null) token else "")
            }
            // Copies the analytics manager's common params in their toString form.
            R.id.easter_egg_btn_copy_stored_params -> Utils.copyToClipboard(
                context,
                "Params:",
                AnalyticsWrapper.getAnalyticManager(context).commonParams.toString()
            )
            R.id.easter_egg_btn_del_imgs -> {
                // Task and callback get the application context, so work launched in GlobalScope
                // does not hold the dialog and can finish after it closes.
                val applicationContext = context.applicationContext
                val task = DeleteCachedImagesTask(applicationContext)
                val callback = DeleteCachedImagesCallback(applicationContext)
                KtUtils.executeAsync(
                    "DeleteCachedImages", GlobalScope, task, callback
                )
            }
            R.id.easter_egg_btn_expire_imgs -> {
                val applicationContext = context.applicationContext
                val task = ExpireImagesTask(applicationContext)
                val callback = ErrorMessageCallback(applicationContext)
                KtUtils.executeAsync(
                    "ForceExpireClicked", GlobalScope, task, callback
                )
            }
            R.id.easter_egg_btn_native_crash_app -> GifEncoder().a()
            // Nothing in this handler catches the exception, so it propagates out of the click and
            // ends the process.
            R.id.easter_egg_btn_crash_app -> throw NullPointerException()
            R.id.easter_egg_btn_consume_in_app_purchase ->
                requireActivity() as BaseActivity
            R.id.easter_egg_btn_web_tab_url_test ->
                webTabUrlEdit.setText("http://test.example/hackathon_2018_10/callback.html")
            R.id.easter_egg_btn_web_tab_url_clean ->
                webTabUrlEdit.setText("")
            R.id.easter_egg_btn_geoip_country_clean ->
                geoIpCountryEdit.setText("")
            R.id.easter_egg_btn_event_test -> {
                // Text that does not parse as an int falls back to 6000.
                val len: Int = UtilsCommon.parseIntOrDefault(
                    eventTestEdit.getText().toString(), 6_000
                )
                // Capacity is clamped at 0 because StringBuilder rejects a negative capacity; for
                // such a len the loop below runs zero times.
                val evt_sb = StringBuilder(len.coerceAtLeast(0))
                // Builds len / 10 zero-padded 10-digit counters. The default 6000 gives 600 chunks
                // ("0000000001", "0000000002", …) and 6000 chars. A len that is not a multiple of
                // 10 is rounded down, and a negative len gives an empty
                // string.
                for (i in 1..len / 10) {
                    evt_sb.append(String.format("%010d", i))
                }
                // The whole string goes out as the single "test" parameter of a "test" event, so
                // the typed number sets the parameter length.
                val analyticManager = AnalyticsWrapper.getAnalyticManager(context)
                val paramsBuilder = EventParams.builder()
                paramsBuilder.putString("test", evt_sb.toString())
                analyticManager.sendEvent("test", paramsBuilder.params, false)
            }
            R.id.easter_egg_btn_memory -> {
                // Each tap allocates 5000 × 2000 pixels × 4 bytes = 40,000,000 bytes, about 38 MB.
                val image = Bitmap.createBitmap(5_000, 2_000, Bitmap.Config.ARGB_8888)
                // Filling with a random colour writes every pixel of the new bitmap.
                image.eraseColor(Random().nextInt())
                // Held in the companion list, so the memory stays in use after the dialog closes,
                // for as long as the process lives and the list keeps it.
                allocatedBitmaps.add(image)
                // Refreshes the button label so the drop in available memory shows after each tap.
                updateMemoryInfo()
            }
        }
    }

    /**
     * Reads starting values before any view exists; they become the selections applied in
     * onViewCreated and the baselines onDestroy compares against.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only affects a dialog that has not been created yet, which is why it runs here.
        setStyle(STYLE_NORMAL, R.style.EasterEggDialogStyle)
        val context = requireContext()
        initialAndroidId = Utils.getAndroidId(context, true)
        initialAid = Utils.getDeviceIdentifier(context)
        configType = SyncConfigService.getConfigType(context)
        useTestServer = RestClient.isUseTestServer(context)
        initialGeoIpCountry = geoIpCountryPref.getValue(context)
        initialSubsSku = subsSkuPref.getValue(context)
        initialWebTabUrl = webTabUrlPref.getValue(context)
        // Read straight from "force_sbscr", the key the subscription radio group writes.
        forcedSubscription = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getInt("force_sbscr", 0)
    }

    /**
     * Inflates the layout, binds every view field and builds the check boxes; values are filled
     * later in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.dialog_easter_egg, container, false)
        androidIdEdit  = root.findViewById(R.id.easter_egg_et_android_id)
        aidEdit = root.findViewById(R.id.easter_egg_et_aid)
        currentConfigText =  root.findViewById(R.id.easter_egg_tv_current_config)
        configGroup = root.findViewById(R.id.easter_egg_rg_choose_config)
        configTestRadio = root.findViewById(R.id.easter_egg_rb_config_test)
        configDevRadio = root.findViewById(R.id.easter_egg_rb_config_dev)
        configProdRadio= root.findViewById(R.id.easter_egg_rb_config_prod)
        compositionGroup = root.findViewById(R.id.easter_egg_rg_choose_composition)
        compositionTestRadio = root.findViewById(R.id.easter_egg_rb_composition_test)
        compositionProdRadio = root.findViewById(R.id.easter_egg_rb_composition_prod)
        subscriptionGroup = root.findViewById(R.id.easter_egg_rg_subscription)
        // The subscription group and its label start hidden, and nothing in this class shows them
        // again; updateSubscriptionVisibility changes only the state and SKU controls.
        subscriptionGroup.setVisibility(View.GONE)
        root.findViewById<View>(R.id.easter_egg_tv_subscription).setVisibility(View.GONE)
        subsStateGroup = root.findViewById(R.id.easter_egg_rg_subs_state)
        subsStateActiveRadio  = root.findViewById(R.id.easter_egg_rb_subs_state_active)
        subsStateCancelledRadio  = root.findViewById(R.id.easter_egg_rb_subs_state_cancelled)
        subsStateInGraceRadio = root.findViewById(R.id.easter_egg_rb_subs_state_in_grace)
        subsStateOnHoldRadio = root.findViewById(R.id.easter_egg_rb_subs_state_on_hold)
        subsStatePausedRadio = root.findViewById(R.id.easter_egg_rb_subs_state_paused)
        subsStateExpiredRadio = root.findViewById(R.id.easter_egg_rb_subs_state_expired)
        subsStateText = root.findViewById(R.id.easter_egg_tv_subs_state)
        subsSkuText = root.findViewById(R.id.easter_egg_tv_subs_sku)
        subsSkuEdit = root.findViewById(R.id.easter_egg_et_subs_sku)
        geoIpCountryEdit = root.findViewById(R.id.easter_egg_et_geoip_country)
        geoIpCountryCleanButton = root.findViewById(R.id.easter_egg_btn_geoip_country_clean)
        eventTestEdit = root.findViewById(R.id.easter_egg_et_event_test)
        eventTestButton = root.findViewById(R.id.easter_egg_btn_event_test)
        checkBoxContainer = root.findViewById(R.id.easter_egg_check_box_container)
        gdprGroup = root.findViewById(R.id.easter_egg_rg_choose_gdpr)
        gdprUnknownRadio = root.findViewById(R.id.easter_egg_rb_gdpr_unknown)
        gdprNonPersonRadio = root.findViewById(R.id.easter_egg_rb_gdpr_non_person)
        gdprPersonRadio = root.findViewById(R.id.easter_egg_rb_gdpr_person)
        deleteImagesButton = root.findViewById(R.id.easter_egg_btn_del_imgs)
        crashAppButton = root.findViewById(R.id.easter_egg_btn_crash_app)
        nativeCrashAppButton = root.findViewById(R.id.easter_egg_btn_native_crash_app)
        expireImagesButton = root.findViewById(R.id.easter_egg_btn_expire_imgs)
        copyTokenButton = root.findViewById(R.id.easter_egg_btn_copy_token)
        copyStoredParamsButton = root.findViewById(R.id.easter_egg_btn_copy_stored_params)
        consumeInAppPurchaseButton = root.findViewById(R.id.easter_egg_btn_consume_in_app_purchase)
        consumeInAppPurchaseButton.setVisibility(View.GONE)
        mediationTestButton = root.findViewById(R.id.easter_egg_btn_mediation_test)
        memoryButton = root.findViewById(R.id.easter_egg_btn_memory)
        // Needs memoryButton bound first, which is why it follows that line.
        updateMemoryInfo()
        webTabUrlEdit = root.findViewById(R.id.easter_egg_et_web_tab_url)
        webTabUrlTestButton = root.findViewById(R.id.easter_egg_btn_web_tab_url_test)
        webTabUrlCleanButton = root.findViewById(R.id.easter_egg_btn_web_tab_url_clean)
        // Adjust layout
        if (resources.getBoolean(R.bool.easter_egg_two_columns)) {
            // With the two-column resource set, the gdpr group is aligned to the top of the check
            // box container at the parent's right edge, its bottom and left constraints cleared
            // with UNSET, and the web tab clean button is placed below the container.
            var lp = gdprGroup.getLayoutParams() as ConstraintLayout.LayoutParams
            lp.topToTop = checkBoxContainer.id
            lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            lp.topToBottom = ConstraintLayout.LayoutParams.UNSET
            lp.leftToLeft = ConstraintLayout.LayoutParams.UNSET
            lp = webTabUrlCleanButton.getLayoutParams() as ConstraintLayout.LayoutParams
            lp.topToBottom = checkBoxContainer.id
        }
        // Add check boxes
        val context = root.getContext()
        val container: ViewGroup? = checkBoxContainer
        // One AppCompatCheckBox per controller in list order; this order lets onCheckedChanged and
        // onDestroy map child index i to checkBoxControllers[i].
        for (checkBoxController in checkBoxControllers) {
            val resources = context.resources
            // Tint comes from the accentTintAlias theme attribute, or black if the theme does not
            // define it.
            val buttonTintList = ColorStateList.valueOf(
                MaterialColors.getColor(
                    context, R.attr.accentTintAlias,
                    Color.BLACK
                )
            )
            val textColor = resources.getColor(R.color.easter_egg_text)
            val checkBox = AppCompatCheckBox(context)
            checkBox.setText(checkBoxController.label)
            // Set here and again in onViewCreated; no listener is attached yet, so neither call
            // stores anything.
            checkBox.setChecked(checkBoxController.getValue(context))
            // Padding values are raw pixels, not dp.
            checkBox.setPadding(0, 6, 0, 0)
            checkBox.setTextColor(textColor)
            checkBox.setButtonTintList(buttonTintList)
            container!!.addView(checkBox)
        }
        return root
    }

    /**
     * Stores changed text fields, decides whether a restart is needed, and schedules it before
     * calling super.onDestroy.
     */
    override fun onDestroy() {
        // Field text is trimmed before being compared with the untrimmed values captured in
        // onCreate.
        val androidId = androidIdEdit.getText().toString().trim()
        val aid = aidEdit.getText().toString().trim()
        val geoIpCountry = geoIpCountryEdit.getText().toString().trim()
        val webTabUrl = webTabUrlEdit.getText().toString().trim()
        val subsSku: String = subsSkuEdit.getText().toString().trim()
        val context = requireContext()
        // Any difference, including an emptied field, stores the new text and requests a restart;
        // Kotlin != compares string contents.
        if (initialAndroidId != androidId) {
            customAndroidIdPref.setValue(context, androidId)
            restartNeeded = true
        }
        if (initialAid != aid) {
            customAidPref.setValue(context, aid)
            restartNeeded = true
        }
        // Stores only on a real change: null and "" count as equal through the emptiness check, so
        // initial null with an empty field writes nothing, while initial "DE" with an empty field
        // writes null and clears the key. geoIpCountryPref upper-cases what it stores, so "de" is
        // saved as "DE".
        if (!TextUtils.equals(initialGeoIpCountry, geoIpCountry)
            && (!TextUtils.isEmpty(initialGeoIpCountry) || !TextUtils.isEmpty(geoIpCountry))
        ) {
            geoIpCountryPref.setValue(context, if (TextUtils.isEmpty(geoIpCountry)) null else geoIpCountry)
        }
        // Same rule as the country field, without upper-casing and without requesting a restart.
        if (!TextUtils.equals(initialSubsSku, subsSku)
            && (!TextUtils.isEmpty(initialSubsSku) || !TextUtils.isEmpty(subsSku))
        ) {
            subsSkuPref.setValue(context, if (TextUtils.isEmpty(subsSku)) null else subsSku)
        }
        // Unlike the two fields above, an emptied field is stored as "" rather than null, and any
        // change requests a restart.
        if (!TextUtils.equals(initialWebTabUrl, webTabUrl)
            && (!TextUtils.isEmpty(initialWebTabUrl) || !TextUtils.isEmpty(webTabUrl))
        ) {
            webTabUrlPref.setValue(context, webTabUrl)
            restartNeeded = true
        }
        // Local copy so the loop can break early; written back to the field afterwards.
        var restartNeeded = restartNeeded
        // Only boxes with restartsApp count, compared with the states captured in onViewCreated;
        // the first difference is enough. A box toggled and toggled back matches its initial state
        // and triggers nothing.
        for (i in checkBoxContainer.childCount - 1 downTo 0) {
            val checkBoxController =
                checkBoxControllers[i]
            if (!checkBoxController.restartsApp) continue
            val checkBox = checkBoxContainer.getChildAt(i) as CheckBox
            if (checkBox.isChecked != checkBoxInitialStates[i]) {
                restartNeeded = true
                break
            }
        }
        this.restartNeeded = restartNeeded
        if (restartNeeded) {
            // showToast uses the application context, so the message still shows after the dialog
            // goes away.
            showToast(context, "Application will now restart")
            // Handler() binds to the current thread's looper; RestartAppRunnable keeps only the
            // application context, taken here while the fragment is still attached, so the delayed
            // restart does not hold the fragment.
            Handler().postDelayed(RestartAppRunnable(this), 800)
        }
        super.onDestroy()
    }

    /**
     * Only the two id fields react; focus on any other view returns early.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (UtilsCommon.isDestroyedOrDetached(this)) return
        val editText: EditText
        when (view!!.id) {
            R.id.easter_egg_et_android_id -> editText = androidIdEdit
            R.id.easter_egg_et_aid -> editText = aidEdit
            else -> return
        }
        if (hasFocus) {
            // Posted so the whole text is selected after the current focus event has been handled,
            // ready to be replaced by typing.
            editText.post { editText.selectAll() }
        }
    }

    /**
     * Fills controls from the values read in onCreate and from preferences, then attaches
     * listeners; this order keeps the initial checks from firing listeners, writing preferences or
     * setting restartNeeded.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context
        androidIdEdit.setText(initialAndroidId)
        aidEdit.setText(initialAid)
        currentConfigText.text = SyncConfigService.getConfigVersion(context)
        when (configType) {
            SyncConfigService.ConfigType.TEST -> configTestRadio.isChecked = true
            SyncConfigService.ConfigType.DEV -> configDevRadio.isChecked = true
            SyncConfigService.ConfigType.PROD -> configProdRadio.isChecked = true
            else -> {}
        }
        if (useTestServer) compositionTestRadio.isChecked = true else compositionProdRadio.isChecked =
            true
        subscriptionGroup.check(
            when (forcedSubscription) {
                1 -> R.id.easter_egg_rb_subscription_on
                2 -> R.id.easter_egg_rb_subscription_off
                else -> R.id.easter_egg_rb_subscription_actual
            }
        )
        // This also checks active or expired in the state group; the check just below replaces
        // that with the stored state.
        updateSubscriptionVisibility(forcedSubscription)
        val state = subsStatePref.getValue(context)
        subsStateGroup.check(
            when {
                "active" == state -> R.id.easter_egg_rb_subs_state_active
                "cancelled" == state -> R.id.easter_egg_rb_subs_state_cancelled
                "in_grace" == state -> R.id.easter_egg_rb_subs_state_in_grace
                "on_hold" == state -> R.id.easter_egg_rb_subs_state_on_hold
                "paused" == state -> R.id.easter_egg_rb_subs_state_paused
                "expired" == state -> R.id.easter_egg_rb_subs_state_expired
                // Without a stored state, forced off selects expired and any other mode selects
                // active; e.g. forcedSubscription 2 with subs_state null selects expired.
                forcedSubscription == 2 -> R.id.easter_egg_rb_subs_state_expired
                else -> R.id.easter_egg_rb_subs_state_active
            }
        )
        // A null SKU is shown as an empty field.
        subsSkuEdit.setText(initialSubsSku ?: "")
        geoIpCountryEdit.setText(initialGeoIpCountry)
        // The hint shows the country SyncConfigService reports, visible while no override is
        // typed.
        geoIpCountryEdit.setHint(SyncConfigService.getGeoipCountry(context))
        webTabUrlEdit.setText(initialWebTabUrl)
        // Restore configs
        val container: ViewGroup? = checkBoxContainer
        val length: Int = checkBoxControllers.size
        // Baselines for onDestroy, indexed like checkBoxControllers and the container's children.
        checkBoxInitialStates = BooleanArray(length)
        for (i in length - 1 downTo 0) {
            val checkBoxController =
                checkBoxControllers[i]
            val checkBoxValue: Boolean = checkBoxController.getValue(view.context)
            checkBoxInitialStates[i] = checkBoxValue
            (container!!.getChildAt(i) as CheckBox).setChecked(checkBoxValue)
        }
        // Set listeners
        androidIdEdit.setOnFocusChangeListener(this)
        aidEdit.setOnFocusChangeListener(this)
        configGroup.setOnCheckedChangeListener(this)
        compositionGroup.setOnCheckedChangeListener(this)
        subscriptionGroup.setOnCheckedChangeListener(this)
        subsStateGroup.setOnCheckedChangeListener(this)
        geoIpCountryCleanButton.setOnClickListener(this)
        eventTestButton.setOnClickListener(this)
        gdprGroup.setOnCheckedChangeListener(this)
        copyTokenButton.setOnClickListener(this)
        copyStoredParamsButton.setOnClickListener(this)
        deleteImagesButton.setOnClickListener(this)
        expireImagesButton.setOnClickListener(this)
        crashAppButton.setOnClickListener(this)
        nativeCrashAppButton.setOnClickListener(this)
        consumeInAppPurchaseButton.setOnClickListener(this)
        mediationTestButton.setOnClickListener(this)
        webTabUrlTestButton.setOnClickListener(this)
        webTabUrlCleanButton.setOnClickListener(this)
        memoryButton.setOnClickListener(this)
        memoryButton.setOnLongClickListener(MemoryLongClickListener(this))
        view.findViewById<View>(R.id.easter_egg_container)
            .setOnClickListener(this)
        // Attached after the states above are restored, so restoring does not call setValue.
        for (i in checkBoxContainer.childCount - 1 downTo 0) {
            val checkBox = checkBoxContainer.getChildAt(i) as CheckBox
            checkBox.setOnCheckedChangeListener(this)
        }
        // The touchable overlay is removed one second after the view is created; the guard skips
        // the removal if the fragment is destroyed or detached by then.
        view.postDelayed(object : Runnable {
            override fun run() {
                if (UtilsCommon.isDestroyedOrDetached(this@EasterEggDialogFragment)) return
                val overlay: View = view.findViewById(R.id.easter_egg_touchable_overlay)
                overlay.visibility = View.GONE
            }
        }, 1000)
        val resources: Resources = view.getContext().getResources()
        // getIdentifier returns 0 when the platform has no status_bar_height dimen, and then 24 dp
        // on Marshmallow and later, or 25 dp before, is used.
        val statNrhId: Int =
            resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight: Int =
            if (statNrhId > 0) resources.getDimensionPixelSize(
                statNrhId
            ) else UtilsCommon.dpToPx(
                if (UtilsCommon.hasMarshmallow()) 24 else 25
            )
        // The overlay covers status bar plus toolbar; e.g. a 72 px status bar and a 168 px toolbar
        // give 240 px.
        val toolbarHeight: Int =
            statusBarHeight + resources.getDimensionPixelSize(R.dimen.toolbar_height)
        val bottomOverlay: View = view.findViewById(R.id.easter_egg_toolbar_overlay)
        val lp = bottomOverlay.layoutParams
        // The height is applied only when the view has layout params; setLayoutParams requests a
        // new layout pass.
        if (lp != null) {
            lp.height = toolbarHeight
            bottomOverlay.setLayoutParams(lp)
        }
    }

    /**
     * Requires an attached fragment because of requireContext. The label shows available memory
     * then total in parentheses, e.g. "1.2 GB(3.7 GB)", with sizes formatted for the context.
     */
    fun updateMemoryInfo() {
        val context = requireContext()
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        val availMem: String =
            Formatter.formatShortFileSize(context, memoryInfo.availMem)
        val totalMem: String =
            Formatter.formatShortFileSize(context, memoryInfo.totalMem)
        val threshold: String =
            Formatter.formatShortFileSize(context, memoryInfo.threshold)
        memoryButton.setText(availMem + "(" + totalMem + ")")
    }

    /**
     * Mode 0 hides the state and SKU controls. Mode 1 shows active, cancelled and in_grace and
     * selects active; mode 2 shows on_hold, paused and expired and selects expired. Once listeners
     * are attached that selection fires onCheckedChanged and replaces any stored state.
     */
    fun updateSubscriptionVisibility(forcedSubscription: Int) {
        subsStateGroup.visibility = if (forcedSubscription == 0) View.GONE else View.VISIBLE
        subsStateText.visibility = if (forcedSubscription == 0) View.GONE else View.VISIBLE
        subsSkuText.visibility = if (forcedSubscription == 0) View.GONE else View.VISIBLE
        subsSkuEdit.visibility = if (forcedSubscription == 0) View.GONE else View.VISIBLE
        if (forcedSubscription != 0) {
            subsStateActiveRadio.visibility = if (forcedSubscription == 1) View.VISIBLE else View.GONE
            subsStateCancelledRadio.visibility = if (forcedSubscription == 1) View.VISIBLE else View.GONE
            subsStateInGraceRadio.visibility = if (forcedSubscription == 1) View.VISIBLE else View.GONE
            subsStateOnHoldRadio.visibility = if (forcedSubscription == 2) View.VISIBLE else View.GONE
            subsStatePausedRadio.visibility = if (forcedSubscription == 2) View.VISIBLE else View.GONE
            subsStateExpiredRadio.visibility = if (forcedSubscription == 2) View.VISIBLE else View.GONE
            subsStateGroup.check(
                if (forcedSubscription == 1) R.id.easter_egg_rb_subs_state_active else R.id.easter_egg_rb_subs_state_expired
            )
        }
    }

    /**
     * Companion properties and init blocks run in declaration order when the class is initialized,
     * which fixes the box order: Use HTTPS, Test advertisement, Strict Mode, Without camera, the
     * three banner boxes, Unlock screenshots, Low memory device, Trial subs, Dynamic colors, 11 in
     * all.
     */
    companion object {
        /**
         * Every wrapper and controller reads and writes this file name, and isEnabled inspects the
         * same file.
         */
        @JvmField
        val prefsName: String = UtilsCommon.getTag(EasterEggDialogFragment::class.java.simpleName)

        @JvmField
        val customAndroidIdPref = StringPrefsWrapper("custom_android_id", null)
        @JvmField
        val customAidPref = StringPrefsWrapper("custom_aid", null)
        /**
         * Upper-cases with the default locale before storing; null passes through, and putString
         * with null removes the key.
         */
        @JvmField
        val geoIpCountryPref = object : StringPrefsWrapper("geoip_country", null) {
            override fun setValue(context: Context, value: String?) {
                super.setValue(context, value?.uppercase(Locale.getDefault()))
            }
        }
        /**
         * Filled by CheckBoxController's init, so it must be declared before the first controller
         * below is constructed.
         */
        @JvmField
        val checkBoxControllers = ArrayList<CheckBoxController>()
        /**
         * The only box that defaults to true; changing it restarts the app.
         */
        @JvmField
        val httpsCheckBox = CheckBoxController("Use HTTPS", "use_https", true, true)

        init {
            CheckBoxController("Test advertisement", "test_ad", false, true)
            // Only shows a hint, the value is not stored
            object : CheckBoxController("Strict Mode", "strict_mode", false, true) {
                override fun setValue(context: Context, value: Boolean) {
                    showToast(context, "Debug only")
                }
            }
            // Changing this box does not trigger a restart, as restartsApp is false.
            CheckBoxController("Without camera", "without_hardware_camera", false, false)
        }

        @JvmField
        val testPlacementsCheckBox = CheckBoxController("Banners: test placement", "test_placements", false, false)

        @JvmField
        val alwaysShowOnLaunchCheckBox = CheckBoxController(
            "Banners: always show on_launch", "on_launch_always", false, true)

        @JvmField
        val alreadyShownCheckBox = CheckBoxController(
            "banners: suppress already_shown", "already_shown", false, true)

        @JvmField
        val unlockScreenshotsCheckBox = CheckBoxController("Unlock screenshots", "unlock_screenshots", false, true)

        @JvmField
        val lowMemoryCheckBox = CheckBoxController(
            "Low memory device", "low_memory", false, true)

        @JvmField
        val webTabUrlPref = StringPrefsWrapper("web_tab_url", null)

        @JvmField
        val forceSubscriptionPref = IntPrefsWrapper("force_sbscr", 0)

        @JvmField
        val subsStatePref = StringPrefsWrapper("subs_state", null)
        @JvmField
        val subsSkuPref = StringPrefsWrapper("subs_sku", null)

        init {
            CheckBoxController("Trial subs", "subs_trial", false, true)
        }

        /**
         * Keeps every bitmap made by the memory button reachable for the life of the process.
         */
        @JvmField
        val allocatedBitmaps = arrayListOf<Bitmap>()

        @JvmStatic
        fun isDynamicColorAvailable(context: Context?): Boolean {
            return DynamicColors.isDynamicColorAvailable()
        }

        @JvmField
        val dynamicColorsCheckBox = CheckBoxController("Dynamic colors", "dynamic_colors", false, true)

        @JvmStatic
        fun isDynamicColorsEnabled(context: Context?): Boolean {
            // Short-circuits: a null context or no dynamic colour support gives false without
            // reading the preference.
            return context != null && isDynamicColorAvailable(context) && dynamicColorsCheckBox.getValue(context)
        }

        /**
         * True once any easter egg setting has been stored.
         */
        @JvmStatic
        fun isEnabled(context: Context): Boolean {
            // Toggling one check box or the subscription group writes a key, so this stays true
            // even after the setting is switched back.
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).all.isNotEmpty()
        }

        /**
         * Holds only the application context taken at construction, so it can run after the
         * fragment is destroyed.
         */
        private class RestartAppRunnable : Runnable {
            private val mApplicationContext: Context

            constructor(fragment: EasterEggDialogFragment) {
                mApplicationContext = fragment.requireContext().applicationContext
            }

            override fun run() {
                KtUtils.restartApp(mApplicationContext)
            }
        }

        /**
         * Uses the application context, so it can be called from onDestroy and from controller
         * overrides with any context.
         */
        @JvmStatic
        fun showToast(context: Context, message: String) {
            ToastUtils.makeToast(
                context.applicationContext,
                message,
                ToastType.TIP
            )
                .show()
        }
    }
}
