/*
 * Gathers device, locale, network, install, subscription and stored-preference values into a
 * parcelable snapshot, and turns that snapshot into an ordered map of query parameters. The
 * constructor reads every value once. buildParams re-reads the screen metrics, plid and time since
 * first entry, then copies the stored fields. The append and add methods copy the map's non-null
 * entries into Android Uri builders or OkHttp HttpUrl builders. getInstanceWithCallback keeps one
 * cached instance behind a volatile field and a class-level lock, and replaces it whenever
 * matchesCurrent finds a tracked value has changed. The installer name, idfa and ad counters live
 * in the companion and are shared by all instances.
 */
package com.velvador.photostudio.utils.analytics

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log

import com.velvador.photostudio.client.Profile
import com.velvador.photostudio.fragments.EasterEggDialogFragment
import com.velvador.photostudio.models.SubscriptionState
import com.velvador.photostudio.sync.SyncConfigService
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.stickers.utils.UtilsCommon

import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import unnamed.AdvertisingIdUpdater
import unnamed.IdfaNotifyTask

/*
 * Builds analytics parameters describing the device, the app install and its current state,
 * and allows appending them to the passed uri/uri.builder/url.builder.
 * A single cached instance is kept per application.
 */
class AnalyticsDeviceInfo : Parcelable {
    /**
     * Screen and form-factor fields are fixed at construction and travel through the Parcel, but
     * buildParams ignores them and reads the display metrics again.
     */
    val screenDensity: String?
    val screenWidth: String?
    val screenHeight: String?
    val isTablet: String?
    val plid: String?
    val country: String?
    val lang: String?
    val network: String?
    var androidId: String? = null
    /**
     * Config version with spaces replaced by underscores; null when SyncConfigService returns
     * null.
     */
    var configId: String? = null
    /**
     * An empty string rather than null when there is no session index, so the value compares equal
     * to what matchesCurrent recomputes.
     */
    var sessionIdx: String? = null
    var gender: String? = null
    /**
     * Written by saveGenderAndYear as the birth year minus 1905; empty when nothing was saved.
     */
    var decrementedYear: String? = null
    /**
     * Preference counter as text, "0" when the key is absent.
     */
    var notificationsCounter: String? = null
    var localTz: String? = null
    var aid: String? = null
    var src: String? = null
    /**
     * The preference-based country takes priority. configGeoipCountry, from sync config, is used
     * only as a fallback in addGeoipParam and buildParamsWithCountry.
     */
    var geoipCountry: String? = null
    var configGeoipCountry: String? = null
    var lastTab: String? = null
    /**
     * Null until incrementPhotoChooserId has stored a positive value.
     */
    var photoChooserId: String? = null
    var isPro: String? = null
    var subsId: String? = null
    var subsState: String? = null
    /**
     * Either "1" or null, so the append methods leave the parameter out for non-trial states.
     */
    var subsIsTrial: String? = null
    var subsReason: String? = null
    /**
     * Snapshots of the companion counters. Any later change to a counter makes matchesCurrent
     * fail, which forces a new instance.
     */
    var processingAdIdx: String? = null
    var postprocessingAdIdx: String? = null
    var smartFs: String? = null
    /**
     * buildParams and writeToParcel both dereference this with !!, so it must be set before either
     * is called.
     */
    var themeInfo: ThemeInfo? = null

    /**
     * Fills every field from the given context and the shared preferences file. The installer
     * package is looked up here too, but only while the companion field is still null.
     */
    constructor(context: Context) {
        val resources = context.resources
        val metrics = context.resources.displayMetrics
        screenDensity = metrics.density.toString()
        screenWidth = metrics.widthPixels.toString()
        screenHeight = metrics.heightPixels.toString()
        // Devices that must hold portrait report "0"; all others report "1".
        isTablet = if (Utils.shouldHoldPortrait(context)) "0" else "1"
        plid = Utils.getOrCreatePhotolabId(context)
        val configuration = resources.configuration
        country = getCountry(configuration)
        lang = getLanguage(configuration)
        network = getNetworkType(context)
        androidId = getRegionCode(context)
        configId = SyncConfigService.getConfigVersion(context)?.replace(' ', '_')
        val session: Int? = AnalyticsEvent.getSessionIdxOrNull(context)
        sessionIdx = session?.toString() ?: ""
        localTz = getTimeZoneId()
        aid = Utils.getDeviceIdentifier(context)
        src = AnalyticsEvent.getPushSrc(context)
        val pref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        gender = pref.getString("gender", "")
        decrementedYear = pref.getString("decremented_year", "")
        notificationsCounter = pref.getInt("notifications_counter", 0).toString()
        geoipCountry = getGeoipCountry(context)
        configGeoipCountry = SyncConfigService.getGeoipCountry(context)
        lastTab = pref.getString("last_tab", null)
        photoChooserId = getPhotoChooserId(pref)
        isPro = "1"
        subsId = SubscriptionState.getSku(context)
        subsState = SubscriptionState.getState(context)
        subsIsTrial = if (SubscriptionState.isTrial(context)) "1" else null
        subsReason = SubscriptionState.getReason(context)
        processingAdIdx = processingAdCounter.get().toString()
        postprocessingAdIdx = postprocessingAdCounter.get().toString()
        // Reads the same preferences file as pref through a second lookup.
        smartFs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getString("smart_fs", "")
        themeInfo = ThemeInfo.fromContext(context)
        // installer is shared, so only the first successful construction in a process queries the
        // package manager. If the lookup throws, installer stays null and the next construction
        // tries again.
        if (installer == null) {
            try {
                val manager = context.packageManager
                val pkgName = context.packageName
                // API 30 and above use getInstallSourceInfo; older levels use
                // getInstallerPackageName.
                val installerPkg = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val info = manager.getInstallSourceInfo(pkgName)
                    info?.installingPackageName
                }
                else manager.getInstallerPackageName(pkgName)
                // An empty string records that no installer was found, which stops later lookups.
                installer = installerPkg ?: ""
            } catch (ex: Throwable) {
                ex.printStackTrace()
                AnalyticsUtils.reportException(ex, context)
            }
        }
    }

    /**
     * Uses an insertion-ordered map, so keys come out in the same order on every call. Null values
     * stay in the map: appendParams and appendToUri skip them, and addParams uses them to clear a
     * key. Screen values and plid are read from the context here, not from the stored fields.
     */
    fun buildParams(context: Context): LinkedHashMap<String, String?> {
        val params = LinkedHashMap<String, String?>()
        params["idfa"] = idfa
        params["app_id"] = "2"
        params["app_version"] = appVersion
        params["version_code"] = appVersionCode
        params["aid"] = aid
        params["device"] = device
        params["os"] = "android"
        params["os_version"] = osVersion
        params["os_version_code"] = osVersionCode
        val displayMetrics = context.resources.displayMetrics
        params["screen_density"] = displayMetrics.density.toString()
        params["screen_w"] = displayMetrics.widthPixels.toString()
        params["screen_h"] = displayMetrics.heightPixels.toString()
        params["is_tablet"] = if (Utils.shouldHoldPortrait(context)) "0" else "1"
        params["plid"] = Utils.getOrCreatePhotolabId(context)
        params["country"] = country
        params["lang"] = lang
        params["network"] = network
        params["android_id"] = androidId
        params["config_id"] = configId
        params["session_idx"] = sessionIdx
        params["localtz"] = localTz
        params["src"] = src
        params["param0"] = gender
        params["param1"] = decrementedYear
        params["param5"] = notificationsCounter
        // param6 is the number of milliseconds since first_enter_time, or 0 when that key was
        // never written (the -1 default). For example, a first entry at 1000000 with the clock at
        // 1060000 gives "60000".
        val enterTime = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .getLong("first_enter_time", -1)
        val delta = if (enterTime == -1L) 0 else System.currentTimeMillis() - enterTime
        params["param6"] = delta.toString()
        params["last_tab"] = lastTab
        params["photo_chooser_id"] = photoChooserId
        params["is_pro"] = isPro
        params["subs_id"] = subsId
        params["subs_state"] = subsState
        params["subs_is_trial"] = subsIsTrial
        params["subs_reason"] = subsReason
        params["processing_ad_idx"] = processingAdIdx
        params["postprocessing_ad_idx"] = postprocessingAdIdx
        params["smart_fs"] = smartFs
        params["installer"] = installer
        // Throws NullPointerException when themeInfo is null. The append and add methods catch
        // this and report it.
        val theme = themeInfo!!
        params["th_fab_shape"] = "rounded"
        params["th_fab_bg"] = theme.fabBackground
        params["th_fab_ic"] = theme.fabIcon
        params["th_primary"] = theme.primary
        params["th_dark"] = theme.dark
        // Only the preference-based country is added here. The config fallback is applied by
        // addGeoipParam or buildParamsWithCountry.
        if (!TextUtils.isEmpty(geoipCountry)) {
            params["geoip_country"] = geoipCountry
        }
        return params
    }

    /**
     * Appends each non-null parameter without removing existing ones, so a key already on the
     * builder ends up listed twice. On an exception, the builder is returned holding whatever was
     * appended before the failure.
     */
    fun appendParams(context: Context, builder: Uri.Builder): Uri.Builder {
        try {
            val params: LinkedHashMap<String, String?> = buildParams(context)
            for ((key, value) in params.entries) {
                if (value != null) {
                    builder.appendQueryParameter(key, value)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.reportException(e, context)
        }
        return builder
    }

    /**
     * Rebuilds the query in three steps: first the original parameters whose names this class does
     * not supply, then this class's non-null values, then the config geoip fallback. An original
     * parameter whose name is supplied here with a null value is dropped. If anything throws, the
     * unchanged uri is returned.
     */
    fun appendToUri(context: Context, uri: Uri): Uri {
        try {
            val builder = uri.buildUpon().clearQuery()
            val myParams = buildParams(context)
            for (name in uri.queryParameterNames) {
                if (!myParams.containsKey(name)) {
                    // queryParameterNames yields each name once and getQueryParameter returns the
                    // first value, so a name repeated in the original keeps only its first value.
                    builder.appendQueryParameter(name, uri.getQueryParameter(name))
                }
            }
            for ((key, value) in myParams.entries) {
                if (value != null) {
                    builder.appendQueryParameter(key, value)
                }
            }
            return addGeoipParam(context, builder).build()
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.reportException(e, context)
        }
        return uri
    }

    /**
     * Returns null when urlStr does not parse as an http or https URL. Otherwise it returns a
     * builder whose query carries this class's parameters in place of any with the same name.
     */
    fun newUrlBuilder(context: Context, urlStr: String): HttpUrl.Builder? {
        val url: HttpUrl = urlStr.toHttpUrlOrNull() ?: return null
        val builder = url.newBuilder()
        addParams(context, builder)
        return builder
    }

    /**
     * Adds the config country only when the preference country is empty, because buildParams
     * already adds the preference country otherwise.
     */
    fun addGeoipParam(context: Context, builder: Uri.Builder): Uri.Builder {
        return if (!TextUtils.isEmpty(configGeoipCountry) && TextUtils.isEmpty(geoipCountry)) {
            try {
                builder.appendQueryParameter("geoip_country", configGeoipCountry)
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.reportException(e, context)
                builder
            }
        } else builder
    }

    /**
     * Each supplied key is removed from the builder before its value is added, so these values
     * replace the URL's own, and a null value just clears the key. The plain ASCII keys are
     * identical in encoded form, which lets removeAllEncodedQueryParameters match them.
     */
    fun addParams(context: Context, builder: HttpUrl.Builder) {
        try {
            val params: LinkedHashMap<String, String?> = buildParams(context)
            for ((key, value) in params.entries) {
                builder.removeAllEncodedQueryParameters(key)
                if (value != null) {
                    builder.addQueryParameter(key, value)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.reportException(e, context)
        }
    }

    /**
     * Guarantees a geoip_country entry. It takes the preference value first, then the config
     * value, then the locale country. For example, with both geoip values empty and a US locale,
     * the entry is "US".
     */
    fun buildParamsWithCountry(context: Context): LinkedHashMap<String, String?> {
        val params: LinkedHashMap<String, String?> = buildParams(context)
        if (!params.containsKey("geoip_country")) {
            val country: String? = if (!TextUtils.isEmpty(geoipCountry)) geoipCountry
            else if (!TextUtils.isEmpty(configGeoipCountry)) configGeoipCountry else this.country
            params["geoip_country"] = country
        }
        return params
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them, so any new field must be
     * added at the same position in both. A non-null first string overwrites the shared companion
     * idfa.
     */
    private constructor(`in`: Parcel) {
        `in`.readString()?.let { idfa = it }
        screenDensity = `in`.readString()
        screenWidth = `in`.readString()
        screenHeight = `in`.readString()
        isTablet = `in`.readString()
        plid = `in`.readString()
        country = `in`.readString()
        lang = `in`.readString()
        network = `in`.readString()
        androidId = `in`.readString()
        configId = `in`.readString()
        sessionIdx = `in`.readString()
        localTz = `in`.readString()
        aid = `in`.readString()
        src = `in`.readString()
        gender = `in`.readString()
        decrementedYear = `in`.readString()
        notificationsCounter = `in`.readString()
        geoipCountry = `in`.readString()
        configGeoipCountry = `in`.readString()
        lastTab = `in`.readString()
        photoChooserId = `in`.readString()
        isPro = `in`.readString()
        subsId = `in`.readString()
        subsState = `in`.readString()
        subsIsTrial = `in`.readString()
        subsReason = `in`.readString()
        processingAdIdx = `in`.readString()
        postprocessingAdIdx = `in`.readString()
        smartFs = `in`.readString()
        // ThemeInfo's Parcel constructor must consume the four theme strings that writeToParcel
        // writes last.
        themeInfo = ThemeInfo(`in`)
    }

    /**
     * idfa is written from the companion, since it is not stored per instance.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(idfa)
        dest.writeString(screenDensity)
        dest.writeString(screenWidth)
        dest.writeString(screenHeight)
        dest.writeString(isTablet)
        dest.writeString(plid)
        dest.writeString(country)
        dest.writeString(lang)
        dest.writeString(network)
        dest.writeString(androidId)
        dest.writeString(configId)
        dest.writeString(sessionIdx)
        dest.writeString(localTz)
        dest.writeString(aid)
        dest.writeString(src)
        dest.writeString(gender)
        dest.writeString(decrementedYear)
        dest.writeString(notificationsCounter)
        dest.writeString(geoipCountry)
        dest.writeString(configGeoipCountry)
        dest.writeString(lastTab)
        dest.writeString(photoChooserId)
        dest.writeString(isPro)
        dest.writeString(subsId)
        dest.writeString(subsState)
        dest.writeString(subsIsTrial)
        dest.writeString(subsReason)
        dest.writeString(processingAdIdx)
        dest.writeString(postprocessingAdIdx)
        dest.writeString(smartFs)
        val info = themeInfo
        dest.writeString(info!!.fabBackground)
        dest.writeString(info.fabIcon)
        dest.writeString(info.primary)
        dest.writeString(info.dark)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares the device-state fields but not screen size, density, tablet flag, plid or idfa.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as AnalyticsDeviceInfo
        return (country == that.country && lang == that.lang && network == that.network && androidId == that.androidId &&
                configId == that.configId && localTz == that.localTz &&
                sessionIdx == that.sessionIdx && aid == that.aid &&
                TextUtils.equals(src, that.src) &&
                gender == that.gender && decrementedYear == that.decrementedYear &&
                notificationsCounter == that.notificationsCounter &&
                TextUtils.equals(geoipCountry, that.geoipCountry) &&
                TextUtils.equals(configGeoipCountry, that.configGeoipCountry) &&
                TextUtils.equals(lastTab, that.lastTab) &&
                TextUtils.equals(photoChooserId, that.photoChooserId) &&
                TextUtils.equals(isPro, that.isPro) &&
                TextUtils.equals(subsId, that.subsId) &&
                TextUtils.equals(subsState, that.subsState) &&
                TextUtils.equals(subsIsTrial, that.subsIsTrial) &&
                TextUtils.equals(subsReason, that.subsReason) &&
                TextUtils.equals(processingAdIdx, that.processingAdIdx) &&
                TextUtils.equals(postprocessingAdIdx, that.postprocessingAdIdx) &&
                TextUtils.equals(smartFs, that.smartFs) &&
                UtilsCommon.objectsEqual(themeInfo, that.themeInfo))
    }

    companion object {
        /**
         * The single preferences file that holds gender, decremented_year, notifications_counter,
         * last_tab, photo_chooser_id, smart_fs, first_enter_time and last_processing_time.
         */
        @JvmField
        val preferencesName: String = UtilsCommon.getTag("AnalyticsDeviceBasicInfo")
        /**
         * Spaces are replaced by underscores so each value stays a single token in query strings;
         * the same applies to osVersion.
         */
        val appVersion = "3.12.29".replace(' ', '_')
        val appVersionCode = 8051.toString()
        val osVersion: String = Build.VERSION.RELEASE.replace(' ', '_')
        val osVersionCode = Build.VERSION.SDK_INT.toString()
        @JvmField
        val device = UtilsCommon.deviceName

        @Volatile
        var launchTime: Long = System.currentTimeMillis()
        /**
         * Null means not looked up yet; an empty string means looked up and no installer was
         * found.
         */
        var installer: String? = null

        /**
         * Volatile so that the unlocked first read in getInstanceWithCallback sees an instance
         * that has been fully assigned.
         */
        @Volatile
        @JvmField
        var instance: AnalyticsDeviceInfo? = null

        /**
         * Shared by all instances. buildParams and notifyIdfaCallbacks read it, and the Parcel
         * constructor sets it when it reads a non-null value.
         */
        @Volatile
        @JvmField
        var idfa: String? = null
        /**
         * getInstanceWithCallback adds callbacks here, and notifyIdfaCallbacks posts work only
         * while the queue is non-empty.
         */
        @JvmField
        val idfaCallbacks = LinkedBlockingQueue<IdfaCallback>()
        val processingAdCounter = AtomicInteger(0)
        @JvmField
        val postprocessingAdCounter = AtomicInteger(0)

        /** How many results were shown in this run. */
        @JvmField
        val resultShownCount = AtomicInteger(0)

        /**
         * Recomputes each tracked value the same way the constructor does and compares it with the
         * stored one. Screen values, plid, configGeoipCountry and installer are not checked, so a
         * change to those alone keeps the cached instance. Every getInstance call runs this,
         * reading preferences and system services each time.
         */
        fun matchesCurrent(info: AnalyticsDeviceInfo, context: Context): Boolean {
            val resources = context.resources
            val config: Configuration = resources.configuration
            val pref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            return info.network == getNetworkType(context) && info.country == getCountry(config)
                    && info.lang == getLanguage(config) && info.androidId == getRegionCode(context)
                    && info.configId == SyncConfigService.getConfigVersion(context)?.replace(' ', '_')
                    && info.sessionIdx == (AnalyticsEvent.getSessionIdxOrNull(context)?.toString() ?: "")
                    && info.localTz == getTimeZoneId()
                    && info.aid == Utils.getDeviceIdentifier(context)
                    && TextUtils.equals(info.src, AnalyticsEvent.getPushSrc(context))
                    && TextUtils.equals(info.gender, pref.getString("gender", ""))
                    && TextUtils.equals(info.decrementedYear, pref.getString("decremented_year", ""))
                    && TextUtils.equals(info.notificationsCounter, pref.getInt("notifications_counter", 0).toString())
                    && TextUtils.equals(info.geoipCountry, getGeoipCountry(context))
                    && TextUtils.equals(info.lastTab, pref.getString("last_tab", null))
                    && TextUtils.equals(info.photoChooserId, getPhotoChooserId(pref))
                    && TextUtils.equals(info.isPro, "1")
                    && TextUtils.equals(info.subsId, SubscriptionState.getSku(context))
                    && TextUtils.equals(info.subsState, SubscriptionState.getState(context))
                    && TextUtils.equals(info.subsIsTrial, if (SubscriptionState.isTrial(context)) "1" else null)
                    && TextUtils.equals(info.subsReason, SubscriptionState.getReason(context))
                    && TextUtils.equals(info.processingAdIdx, processingAdCounter.get().toString())
                    && TextUtils.equals(info.postprocessingAdIdx, postprocessingAdCounter.get().toString())
                    && TextUtils.equals(info.smartFs, context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
                .getString("smart_fs", ""))
                    && UtilsCommon.objectsEqual(info.themeInfo, ThemeInfo.fromContext(context))
        }

        fun getCountry(configuration: Configuration): String {
            return configuration.locale.country.replace(' ', '_')
        }

        fun getGeoipCountry(context: Context): String? {
            return EasterEggDialogFragment.geoIpCountryPref.getValue(context)
        }

        @JvmStatic
        fun getBestCountry(context: Context): String? {
            val geo: String? = getGeoipCountry(context)
            if (!TextUtils.isEmpty(geo)) return geo
            val geoip: String? = SyncConfigService.getGeoipCountry(context)
            if (!TextUtils.isEmpty(geoip)) return geoip
            val resources = context.resources
            return resources.configuration.locale.country
        }

        fun getLanguage(configuration: Configuration): String {
            return configuration.locale.language.replace(' ', '_')
        }

        fun getRegionCode(context: Context): String {
            val aid = Utils.getAndroidId(context, true)
            // Takes the first five characters in lowercase, or returns an empty string when the id
            // is null or shorter than five characters. For example, "A1B2C3D4" becomes "a1b2c".
            return if (aid != null && aid.length >= 5) aid.substring(0, 5).lowercase(Locale.US) else ""
        }

        fun getTimeZoneId(): String? {
            val tz = TimeZone.getDefault()
            val timezoneID = tz?.id
            // Returns an empty string instead of a null or empty zone id.
            return if (!TextUtils.isEmpty(timezoneID)) timezoneID else ""
        }

        /**
         * A mobile connection reports its subtype name with spaces as underscores, or "mobile"
         * when that name is empty. Wi-Fi reports "wifi". Any other type, no connection, or an
         * exception reports "unknown".
         */
        fun getNetworkType(context: Context): String {
            try {
                val manager: ConnectivityManager? = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                if (manager != null) {
                    val info = manager.activeNetworkInfo
                    if (info != null && info.isConnectedOrConnecting) {
                        when (info.type) {
                            ConnectivityManager.TYPE_MOBILE -> {
                                return if (TextUtils.isEmpty(info.subtypeName)) "mobile" else info.subtypeName.replace(' ', '_')
                            }
                            ConnectivityManager.TYPE_WIFI -> {
                                return "wifi"
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                AnalyticsUtils.reportException(e, context)
                e.printStackTrace()
            }
            return "unknown"
        }

        /**
         * A stored count of zero or less maps to null, so the parameter is left out.
         */
        fun getPhotoChooserId(pref: SharedPreferences): String? {
            return if (pref.getInt("photo_chooser_id", 0) > 0)
                pref.getInt("photo_chooser_id", 0).toString() else null
        }

        @JvmStatic
        fun incrementPhotoChooserId(context: Context) {
            val pref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            val next = pref.getInt("photo_chooser_id", 0) + 1
            pref.edit().putInt("photo_chooser_id", next).apply()
        }

        /**
         * Parses the text after the last '/' as the year; for example, "12/05/1990" gives 1990,
         * which is stored as "85". A year of 1905 or earlier, or text that does not parse, leaves
         * the stored year unchanged. Gender is compared against the stored value with a default of
         * "-1" and written only when it differs. Returns whether anything was written.
         */
        fun saveGenderAndYear(context: Context, g: Profile.Gender, birthday: String?): Boolean {
            var needSave = false
            val pref = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            val edit = pref.edit()
            if (birthday != null) {
                val idx = birthday.lastIndexOf('/')
                if (idx != -1 && birthday.length > idx + 1) {
                    val str1 = birthday.substring(idx + 1)
                    try {
                        var year = Integer.valueOf(str1)
                        // The birth year is stored offset by 1905, not as is
                        if (year > 1905) {
                            year -= 1905
                            val oldDecremented = pref.getString("decremented_year", null)
                            if (year.toString() != oldDecremented) {
                                edit.putString("decremented_year", year.toString())
                                needSave = true
                            }
                        }
                    } catch (e: Throwable) {
                        AnalyticsUtils.reportException(e, context)
                        e.printStackTrace()
                    }
                }
            }
            val stringGender = Profile.Gender.toString(g)
            if (!TextUtils.equals(stringGender, pref.getString("gender", (-1).toString()))) {
                edit.putString("gender", stringGender)
                needSave = true
            }
            if (needSave) {
                edit.apply()
            }
            return needSave
        }

        @JvmStatic
        fun saveLastTab(context: Context, tabName: String?) {
            context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
                .edit()
                .putString("last_tab", tabName)
                .apply()
        }

        fun saveLastProcessingTime(context: Context) {
            context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
                .edit()
                .putLong("last_processing_time", System.currentTimeMillis())
                .apply()
        }

        @JvmStatic
        fun getInstance(context: Context): AnalyticsDeviceInfo {
            return getInstanceWithCallback(context, null)
        }

        /**
         * Double-checked locking: the unlocked check skips the lock while the cache is current,
         * and the repeated check inside the lock keeps concurrent callers from each rebuilding.
         * The first creation in the process starts AdvertisingIdUpdater asynchronously. Later
         * calls that pass a callback trigger notifyIdfaCallbacks at once. The application context
         * is used so the cached instance never holds an activity.
         */
        @JvmStatic
        fun getInstanceWithCallback(context: Context, idfaCallback: IdfaCallback?): AnalyticsDeviceInfo {
            val appContext = context.applicationContext
            if (idfaCallback != null) {
                try {
                    // put on an unbounded LinkedBlockingQueue does not wait for space.
                    idfaCallbacks.put(idfaCallback)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            var localInstance = instance
            var isFirstInstance = false
            if (localInstance == null || !matchesCurrent(localInstance!!, appContext)) {
                synchronized(AnalyticsDeviceInfo::class.java) {
                    localInstance = instance
                    if (localInstance == null || !matchesCurrent(localInstance!!, appContext)) {
                        if (localInstance == null) {
                            isFirstInstance = true
                        }
                        localInstance = AnalyticsDeviceInfo(appContext)
                        instance = localInstance
                    }
                }
            }
            if (isFirstInstance) {
                try {
                    KtUtils.runAsync(AdvertisingIdUpdater(appContext))
                } catch (e: Throwable) {
                    Log.i(preferencesName, "updateIdfa", e)
                }
            } else if (idfaCallback != null) {
                notifyIdfaCallbacks()
            }
            return localInstance!!
        }

        @JvmStatic
        fun notifyIdfaCallbacks() {
            val currentIdfa: String? = idfa
            if (!idfaCallbacks.isEmpty() && currentIdfa != null) {
                Handler(Looper.getMainLooper()).post(IdfaNotifyTask(currentIdfa))
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<AnalyticsDeviceInfo?> = object : Parcelable.Creator<AnalyticsDeviceInfo?> {
            // Delegates to the private constructor, which reads fields in writeToParcel's order.
            override fun createFromParcel(`in`: Parcel): AnalyticsDeviceInfo? {
                return AnalyticsDeviceInfo(`in`)
            }

            override fun newArray(size: Int): Array<AnalyticsDeviceInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Receives the idfa value once notifyIdfaCallbacks has posted it.
     */
    interface IdfaCallback {
        fun onIdfaReceived(idfa: String)
    }
}
