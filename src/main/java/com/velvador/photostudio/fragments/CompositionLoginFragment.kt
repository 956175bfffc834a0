/*
 * Runs the login screen that signs a user in with Facebook or Google and trades the provider's
 * token for the app's own token. onViewCreated reads the launch arguments and shows only the
 * providers that settings allow. Google also needs Play services to be available. It then sets the
 * texts and registers a single Facebook callback. Both providers end in ApiHelper.auth. A good
 * reply is stored with UserToken and then either opens the Instagram migrate dialog, when
 * mIsMigrateIg is set, or goes to onLoginSuccess. mPendingNotifySuccess carries a login through
 * the migrate dialog until notifyProfileChanged announces it and clears it.
 */
package com.velvador.photostudio.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.AccessTokenManager
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.velvador.photostudio.activities.CompositionLoginActivity
import com.velvador.photostudio.activities.CompositionLoginActivity.From
import com.velvador.photostudio.activities.ToolbarActivity
import com.velvador.photostudio.activities.UserProfileActivity
import com.velvador.photostudio.client.ApiHelper
import com.velvador.photostudio.client.CompositionAPI
import com.velvador.photostudio.client.Profile
import com.velvador.photostudio.client.UserToken
import com.velvador.photostudio.loaders.FeedLoader
import com.velvador.photostudio.login.HuaweiLoginHelper
import com.velvador.photostudio.models.SocialProvider
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.ErrorHandler
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType
import icepick.State
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Logins, token refreshes and network replies can arrive after the view is gone, so most
 * asynchronous handlers here check UtilsCommon.isDead first and drop the result.
 */
class CompositionLoginFragment : ToolbarFragment(), View.OnClickListener {
    /**
     * Records which screen opened the login. It picks the texts in bindLoginTexts and goes into
     * each analytics call here. When it equals From.Default, onLoginSuccess also opens the user's
     * profile.
     */
    @State
    @JvmField
    var mFrom: From? = null

    /**
     * When true, the flag is sent to ApiHelper.auth, and a successful exchange shows the Instagram
     * merge dialog instead of finishing the login at once.
     */
    @State
    @JvmField
    var mIsMigrateIg: Boolean = false

    /**
     * showMigrateDialog sets this to the provider that just logged in. Non-null means a profile
     * change still has to be announced. migrateCallback finishes the login only while it is set.
     */
    @State
    @JvmField
    var mPendingNotifySuccess: SocialProvider? = null

    /**
     * Created once in onViewCreated, whether or not a user token exists. loginWithFacebook
     * asserts it non-null.
     */
    var callbackManager: CallbackManager? = null
    /**
     * Stays null when that provider is hidden. setLoadingState hides the container while a request
     * runs. fbContainer is also the anchor for every error snackbar here, Google ones included.
     */
    var fbContainer: View? = null
    var googleContainer: View? = null

    /**
     * Created only in the Facebook-enabled branch, so it stays null when Facebook is disabled.
     * onClick checks it before logging.
     */
    var huaweiLoginHelper: HuaweiLoginHelper? = null

    /**
     * Fires Profile.notifyChanged at most once per pending migrate login. Clearing the field makes
     * a second call, from onDestroyView or onLoginSuccess, do nothing.
     */
    fun notifyProfileChanged() {
        if (UtilsCommon.isDead(this)) {
            return
        }
        if (null != mPendingNotifySuccess) {
            Profile.notifyChanged(requireContext())
            mPendingNotifySuccess = null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onDestroyView() {
        // Runs before super.onDestroyView, so a migrate login that never reached onLoginSuccess
        // still announces the profile change when the view goes away.
        notifyProfileChanged()
        super.onDestroyView()
    }

    /**
     * Chooses header, body and footer texts by mFrom. Like and Create keep the footer. Migrate and
     * any other value, null included, hide it. The Like, Create and default bodies are built by
     * Utils.getStringWithAppName from the resources.
     */
    fun bindLoginTexts(root: View) {

        val headerView = root.findViewById<TextView>(R.id.login_text_header)
        val bodyView = root.findViewById<TextView>(R.id.login_text_body)
        val footerView = root.findViewById<TextView>(R.id.login_text_footer)

        // Read once into a local. Each branch compares against it by identity with ===.
        val from = mFrom

        when {
            from === From.Like -> {
                headerView.setText(R.string.mixes_login_text_header)
                bodyView.text = Utils.getStringWithAppName(resources, R.string.mixes_login_text_body)

                footerView.setText(R.string.mixes_login_text_footer_like)
            }
            from === From.Create -> {
                headerView.setText(R.string.mixes_login_text_header_share)
                bodyView.text =
                    Utils.getStringWithAppName(resources, R.string.mixes_login_text_body_share)

                footerView.setText(R.string.mixes_login_text_footer_share)

            }
            from === From.Migrate -> {
                headerView.setText(R.string.migrate_ig_to_fb_dialog1_title)
                bodyView.setText(R.string.migrate_ig_to_fb_dialog4_account_found)

                footerView.visibility = View.GONE
            }
            else -> {
                headerView.setText(R.string.mixes_login_profile_header)
                bodyView.text =
                    Utils.getStringWithAppName(resources, R.string.mixes_login_text_body_share)

                footerView.visibility = View.GONE
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val arguments = arguments
        // Arguments are read only when there is no saved state, so on recreation they do not
        // overwrite fields that were already restored. A missing migrate_ig key reads as false.
        if (savedInstanceState == null && arguments != null) {
            mFrom = arguments.getParcelable<From>(From.EXTRA)
            mIsMigrateIg = arguments.getBoolean("migrate_ig")
        }

        val context = requireContext()

        // A null provider config enables every provider. Otherwise each provider is checked with
        // isEnable.
        val providers = Settings.getLoginProviders(context)
        if (providers == null || providers.isEnable(providers.facebook)) {

            fbContainer = view.findViewById(R.id.containerFbLogin)
            view.findViewById<View>(R.id.btnLoginWithFb).setOnClickListener(this)

            huaweiLoginHelper = HuaweiLoginHelper(
                this,
                mFrom,
                8888,
                object : HuaweiLoginHelper.HuaweiCallback {})
        }

        if (providers == null || providers.isEnable(providers.google)) {
            // Google sign-in is shown only when Play services report SUCCESS for the required
            // version code. Otherwise googleContainer stays null and no click listener is set.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                    context,
                    GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
                ) == ConnectionResult.SUCCESS
            ) {
                googleContainer = view.findViewById(R.id.containerGoogleLogin)
                view.findViewById<View>(R.id.btnLoginWithGoogle).setOnClickListener(this)
            }
        }

        bindLoginTexts(view)

        // The screen starts with the provider buttons visible and the toolbar progress bar hidden.
        // hasToken below is only logged.
        setLoadingState(false)
        val hasToken = UserToken.hasToken(context)
        Log.i(TAG, "refreshFb hasToken=$hasToken")
        // The Facebook callback is registered at most once per instance. Each handler returns
        // early if the fragment is dead, because LoginManager can report
        // after the view is gone.
            if (null == callbackManager) {
                // CallbackManagerImpl is built directly and registered with the LoginManager
                // singleton, so Facebook login results reach the three handlers below.
                val cm: CallbackManager = CallbackManagerImpl()
                callbackManager = cm
                LoginManager.getInstance().registerCallback(cm,
                    object : FacebookCallback<LoginResult> {
                        override fun onSuccess(result: LoginResult) {
                            if (UtilsCommon.isDead(this@CompositionLoginFragment)) {
                                return
                            }
                            // The access token from the LoginResult goes straight to the backend
                            // exchange in authWithFacebook.
                            authWithFacebook(
                                this@CompositionLoginFragment,
                                getContext(),
                                result.accessToken
                            )
                        }

                        override fun onCancel() {
                            if (UtilsCommon.isDead(this@CompositionLoginFragment)) {
                                return
                            }
                            Log.i(TAG, "FBLoginManager onCancel")
                            // A cancelled Facebook dialog is logged as a skip, with null for the
                            // extra detail.
                            AnalyticsEvent.logCompositionLoginSkip(
                                getContext(),
                                mFrom,
                                null,
                                AnalyticsEvent.LoginScreenOwner.Facebook
                            )
                        }

                        override fun onError(e: FacebookException) {
                            if (UtilsCommon.isDead(this@CompositionLoginFragment)) {
                                return
                            }
                            Log.w(TAG, "FBLoginManager onError", e)
                            // The context is captured once, so the snackbar's retry action reuses
                            // it later.
                            val errorContext = requireContext()
                            AnalyticsEvent.logCompositionLoginError(
                                errorContext,
                                mFrom,
                                AnalyticsEvent.LoginScreenOwner.Facebook,
                                "provider",
                                e.toString()
                            )
                            // Retry restarts the whole Facebook flow in loginWithFacebook,
                            // including the network check and the token check.
                            ErrorHandler.showErrorSnackbar(
                                errorContext,
                                e,
                                fbContainer,
                                View.OnClickListener {
                                    if (UtilsCommon.isDead(this@CompositionLoginFragment)) {
                                        return@OnClickListener
                                    }
                                    loginWithFacebook(errorContext)
                                },
                                false
                            )
                        }
                    })
            }

        // If a migrate dialog is already showing, its callback is rebound to this instance's
        // migrateCallback so that its result reaches this fragment.
        val migrateDialog = InstagramMigrateDialogFragment.findExisting(getBaseActivity())
        if (null != migrateDialog) {
            migrateDialog.callback = migrateCallback
        }
    }

    /**
     * Receives the migrate dialog's outcome. Success without an error continues the login. An
     * error hides the loader and shows a snackbar whose retry only re-runs onComplete. A cancel
     * logs out of Facebook whatever the provider, but only when a Facebook callback was
     * registered.
     */
    val migrateCallback: InstagramMigrateDialogFragment.Callback =
        object : InstagramMigrateDialogFragment.Callback {
            // The guard makes a repeated completion harmless. onLoginSuccess calls
            // notifyProfileChanged, which clears mPendingNotifySuccess, so a later call does
            // nothing.
            private fun onComplete(provider: SocialProvider) {
                if (null != mPendingNotifySuccess) {
                    onLoginSuccess(provider)
                }
            }

            override fun onMigrateSuccess(provider: SocialProvider, t: Throwable?) {
                Log.i(TAG, "onMigrateSuccess provider=" + provider + " ex=" + t)
                if (UtilsCommon.isDead(this@CompositionLoginFragment)) {
                    return
                }
                if (null == t) {
                    onComplete(provider)
                } else {
                    // The loader is switched off before the snackbar appears, so the buttons come
                    // back while the error is shown.
                    setLoadingState(false)
                    val context = requireContext()
                    ErrorHandler.showErrorSnackbar(
                        context, t, fbContainer,
                        View.OnClickListener { onComplete(provider) },
                        true
                    )
                }
            }

            override fun onMigrateCancel(provider: SocialProvider) {
                Log.i(TAG, "onMigrateCancel provider=$provider")
                // Skipped when this instance never registered a Facebook callback.
                if (null == callbackManager) {
                    return
                }
                LoginManager.getInstance().logOut()
            }
        }

    /**
     * Routes each click by view id. The Huawei branch only logs the login-shown event, and only
     * when huaweiLoginHelper exists.
     */
    override fun onClick(v: View) {
        if (UtilsCommon.isDead(this)) {
            return
        }
        val context = requireContext()
        if (v.id == R.id.btnLoginWithFb) {
            loginWithFacebook(context)
        } else if (v.id == R.id.btnLoginWithGoogle) {
            loginWithGoogle(context)
        } else if (v.id == R.id.btnLoginWithHuawei) {
            val huawei = huaweiLoginHelper
            if (null != huawei) {
                AnalyticsEvent.logCompositionLoginShown(
                    context,
                    mFrom,
                    AnalyticsEvent.LoginScreenOwner.Huawei
                )
            }
        }
    }

    /**
     * Needs network access and the callbackManager set in onViewCreated. A current AccessToken
     * that is missing, expired or has a null token string opens the permission dialog. A usable
     * token is refreshed first, and a failed refresh falls back to the dialog. Every success path
     * ends in authWithFacebook.
     */
    fun loginWithFacebook(context: Context) {
        Log.i(TAG, "onFbLoginClick")
        if (!UtilsCommon.isNetworkAvailable(context)) {
            Utils.showToast(
                context,
                R.string.no_connection,
                ToastType.MESSAGE
            )
            return
        }
        AnalyticsEvent.logCompositionLoginShown(
            context,
            mFrom,
            AnalyticsEvent.LoginScreenOwner.Facebook
        )

        val token = AccessToken.getCurrentAccessToken()
        // Any of the three conditions is enough to force a fresh login. Only a live, non-empty
        // token goes on to be refreshed.
        if (null == token || token.isExpired || token.token == null) {
            Log.i(TAG, "FbLoginManager logInWithReadPermissions")
            LoginManager.getInstance().logInWithReadPermissions(this, callbackManager!!, FB_PERMISSIONS)
        } else {
            Log.i(TAG, "FbAccessToken refreshCurrentAccessTokenAsync")
            val fbCallback: AccessToken.AccessTokenRefreshCallback =
                object : AccessToken.AccessTokenRefreshCallback {
                    override fun OnTokenRefreshed(accessToken: AccessToken?) {
                        if (UtilsCommon.isDead(this@CompositionLoginFragment)) {
                            return
                        }
                        Log.i(TAG, "FbAccessToken OnTokenRefreshed $accessToken")
                        authWithFacebook(this@CompositionLoginFragment, getContext(), accessToken!!)
                    }

                    override fun OnTokenRefreshFailed(exception: FacebookException?) {
                        if (UtilsCommon.isDead(this@CompositionLoginFragment)) {
                            return
                        }
                        Log.w(TAG, "FbAccessToken OnTokenRefreshFailed -> logInWithReadPermissions ", exception)
                        LoginManager.getInstance()
                            .logInWithReadPermissions(
                                this@CompositionLoginFragment,
                                callbackManager!!,
                                FB_PERMISSIONS
                            )
                    }
                }

            // The refresh runs asynchronously. The result arrives in fbCallback, which repeats the
            // isDead guard.
            AccessTokenManager.getInstance().refreshCurrentAccessToken(fbCallback)
        }
    }

    /**
     * Asks for an ID token for the web client id and for the email, because the backend exchange
     * uses the ID token. If an account is already signed in, it is signed out first, and the
     * sign-in intent starts only once the sign-out completes. Either way the result returns
     * through onActivityResult with REQUEST_CODE_GOOGLE_SIGN_IN.
     */
    fun loginWithGoogle(context: Context) {
        Log.i(TAG, "onGoogleLoginClick")
        AnalyticsEvent.logCompositionLoginShown(
            context,
            mFrom,
            AnalyticsEvent.LoginScreenOwner.Google
        )
        val options =
            GoogleSignInOptions.DEFAULT_SIGN_IN
        // The builder starts from DEFAULT_SIGN_IN, so the default sign-in scopes are kept and the
        // ID token and email requests are added on top.
        val gso =
            GoogleSignInOptions.Builder(
                options
            )
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        val googleSignInClient = GoogleSignIn.getClient(context, gso)
        val lastAccount =
            GoogleSignIn.getLastSignedInAccount(context)
        if (null == lastAccount) {
            Log.i(TAG, "GoogleSignInClient.SignIn")
            val signInIntent = googleSignInClient.signInIntent
            startActivityForResult(
                signInIntent,
                REQUEST_CODE_GOOGLE_SIGN_IN
            )
        } else {
            Log.i(TAG, "GoogleSignInClient.signOut")
            googleSignInClient.signOut().addOnCompleteListener(
                activity!!,
                OnCompleteListener<Void> {
                    if (UtilsCommon.isDead(this@CompositionLoginFragment)) {
                        return@OnCompleteListener
                    }
                    Log.i(TAG, "GoogleSignInClient.signOut onComplete -> SignIn")
                    val signInIntent = googleSignInClient.signInIntent
                    startActivityForResult(
                        signInIntent,
                        REQUEST_CODE_GOOGLE_SIGN_IN
                    )
                }
            )
        }
    }

    /**
     * Shows the toolbar progress bar while loading and gives the provider containers the opposite
     * visibility. Nothing happens when the host is not a ToolbarActivity, and a null container is
     * skipped.
     */
    fun setLoadingState(isLoading: Boolean) {
        if (getBaseActivity() is ToolbarActivity) {
            val progressBar = (getBaseActivity() as ToolbarActivity).progressBar
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
            if (null != fbContainer) {
                fbContainer!!.visibility = if (isLoading) View.GONE else View.VISIBLE
            }
            if (null != googleContainer) {
                googleContainer!!.visibility = if (isLoading) View.GONE else View.VISIBLE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(TAG, "onActivityResult resultCode=" + resultCode + " requestCode=" + requestCode)

        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            // The Google result is parsed whatever resultCode is. A cancel or a failure comes out
            // of getResult as an ApiException.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)

            try {
                val result = task.getResult(ApiException::class.java)
                // If the fragment died while the account chooser was open, the account is dropped
                // without contacting the backend.
                if (!UtilsCommon.isDead(this)) {
                    Log.i(TAG, "authGoogle")
                    setLoadingState(true)
                    val context = requireContext()
                    val idToken = result.idToken
                    val provider = SocialProvider.Google
                    // Exchanges the Google ID token for the app's token. mIsMigrateIg goes along
                    // so the backend sees the migrate request.
                    ApiHelper.auth(context, provider, idToken, mIsMigrateIg).enqueue(object :
                        Callback<CompositionAPI.AuthResult> {
                        override fun onFailure(call: Call<CompositionAPI.AuthResult>, t: Throwable) {
                            if (UtilsCommon.isDead(this@CompositionLoginFragment)) {
                                return
                            }
                            Log.w(TAG, "authGoogle onFailure", t)
                            val context = requireContext()
                            AnalyticsEvent.logCompositionLoginError(
                                context,
                                mFrom,
                                AnalyticsEvent.LoginScreenOwner.Google,
                                "photolab",
                                t.toString()
                            )
                            setLoadingState(false)
                            // The snackbar is anchored on fbContainer. Its retry restarts
                            // loginWithGoogle, so the user goes through the chooser again.
                            ErrorHandler.showErrorSnackbar(
                                context,
                                t,
                                fbContainer,
                                View.OnClickListener {
                                    if (UtilsCommon.isDead(this@CompositionLoginFragment)) {
                                        return@OnClickListener
                                    }
                                    loginWithGoogle(context)
                                },
                                false
                            )
                        }

                        override fun onResponse(
                            call: Call<CompositionAPI.AuthResult>,
                            response: Response<CompositionAPI.AuthResult>
                        ) {
                            if (UtilsCommon.isDead(this@CompositionLoginFragment)) {
                                return
                            }
                            setLoadingState(false)
                            val context = requireContext()
                            // handleResponseError returns true for a usable reply. False leads to
                            // the else branch, which logs the error message and leaves the buttons
                            // visible.
                            if (ErrorHandler.handleResponseError(context, response)) {
                                Log.i(TAG, "authGoogle onResponse Successful")
                                val authResult = response.body()

                                // The finally block stores the token and moves on even if reading
                                // the account or logging analytics throws.
                                try {
                                    var email: String? = null
                                    var countryCode: String? = null
                                    var locale: String? = null
                                    // A Google account carries no country or locale, so both stay null.
                                    // Account field reads are guarded so a failure there cannot
                                    // block the login. Failures only go to analytics.
                                    try {
                                        email = result.email
                                    } catch (t: Throwable) {
                                        t.printStackTrace()
                                        AnalyticsUtils.logMessage("Google login call = $call")
                                        AnalyticsUtils.logMessage("Google login response = $response")
                                        AnalyticsUtils.reportException(t, context)
                                    }
                                    AnalyticsEvent.logCompositionLoginDone(
                                        context,
                                        mFrom,
                                        provider,
                                        locale,
                                        email,
                                        countryCode,
                                        null,
                                        null
                                    )
                                } finally {
                                    // The token is saved before the migrate dialog or
                                    // onLoginSuccess runs, so anything they trigger already sees
                                    // the logged-in state.
                                    UserToken.setToken(context, provider, authResult, null)
                                    if (mIsMigrateIg) {
                                        showMigrateDialog(this@CompositionLoginFragment, provider)
                                    } else {
                                        onLoginSuccess(provider)
                                    }
                                }
                            } else {
                                AnalyticsEvent.logCompositionLoginError(
                                    context, mFrom, AnalyticsEvent.LoginScreenOwner.Google, "photolab",
                                    ErrorHandler.getErrorMessage(response)
                                )
                                setLoadingState(false)
                            }
                        }
                    })
                }
            } catch (e: ApiException) {
                // SIGN_IN_CANCELLED counts as a skip. Any other code is logged and shown as a
                // toast, formatted as the number, a colon and the name from getStatusCodeString.
                val statusCode = e.statusCode
                Log.w(TAG, "signInResult:failed code=$statusCode")
                val context = requireContext()
                if (statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    val message = statusCode.toString() + ": " +
                        GoogleSignInStatusCodes.getStatusCodeString(statusCode)
                    AnalyticsEvent.logCompositionLoginError(
                        context,
                        mFrom,
                        AnalyticsEvent.LoginScreenOwner.Google,
                        "provider",
                        message
                    )
                    Utils.showToastText(context, message, ToastType.ERROR)
                } else {
                    AnalyticsEvent.logCompositionLoginSkip(
                        getContext(),
                        mFrom,
                        null,
                        AnalyticsEvent.LoginScreenOwner.Google
                    )
                }
            }
        }
    }

    /**
     * Finishes a login. It refreshes the feed and the profile. A CompositionLoginActivity host
     * gets RESULT_OK and is finished; any other host only gets the loader hidden. The From.Default
     * check runs in both cases.
     */
    fun onLoginSuccess(provider: SocialProvider) {
        if (UtilsCommon.isDead(this)) {
            return
        }
        Log.i(TAG, "onSuccess provider=$provider")
        val activity = activity!!
        FeedLoader.notifyFeedChanged(activity)
        notifyProfileChanged()
        if (activity is CompositionLoginActivity) {
            val intent = Intent()
            // The result carries the fragment's own arguments, that is the From, the user id and
            // the flags put in by newInstance.
            intent.putExtras(arguments!!)
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        } else {
            setLoadingState(false)
        }
        // For From.Default the user's own profile opens once its intent is built. A null intent is
        // ignored, and the theme extra is added before starting it.
        if (mFrom === From.Default) {
            UserProfileActivity.openProfileFromTabs(
                activity, activity,
                object : UserProfileActivity.BuildMeCallback {
                    override fun onIntentBuilt(intent: Intent?) {
                        if (null == intent) {
                            return
                        }
                        ToolbarActivity.withThemeExtra(getBaseActivity(), intent)
                        activity.startActivity(intent)
                    }
                },
                null
            )
        }
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag(
            CompositionLoginFragment::class.java.simpleName
        )

        /**
         * Read permissions asked for by the Facebook dialog. The me-request in authWithFacebook
         * asks for the matching email, gender and birthday fields.
         */
        @JvmField
        val FB_PERMISSIONS: List<String> = listOf(
            "public_profile",
            "email",
            "user_birthday",
            "user_gender"
        )

        /**
         * Only identifies the Google chooser result in onActivityResult.
         */
        private const val REQUEST_CODE_GOOGLE_SIGN_IN = 9022

        /**
         * Marks the provider as pending before the dialog opens, so that migrateCallback accepts
         * the dialog's success. Google maps to MERGE_GOOGLE, and any other provider maps to
         * MERGE_FB.
         */
        @JvmStatic
        fun showMigrateDialog(
            fragment: CompositionLoginFragment,
            provider: SocialProvider
        ) {
            if (UtilsCommon.isDead(fragment)) {
                return
            }
            fragment.mPendingNotifySuccess = provider
            InstagramMigrateDialogFragment.show(
                fragment.getBaseActivity(),
                if (provider === SocialProvider.Google) InstagramMigrateDialogFragment.Type.MERGE_GOOGLE else InstagramMigrateDialogFragment.Type.MERGE_FB,
                fragment.migrateCallback
            )
        }

        /**
         * Takes the fragment explicitly, so the failure snackbar can call it again with the same
         * access token. It exchanges the Facebook token with the backend, starts a Graph
         * me-request whose reply is only logged, then stores the token and continues the same way
         * as the Google path.
         */
        @JvmStatic
        fun authWithFacebook(
            fragment: CompositionLoginFragment,
            context: Context?,
            accessToken: AccessToken
        ) {
            if (UtilsCommon.isDead(fragment)) {
                return
            }
            fragment.setLoadingState(true)
            val provider = SocialProvider.Facebook
            ApiHelper.auth(context, provider, accessToken.token, fragment.mIsMigrateIg)
                .enqueue(object : Callback<CompositionAPI.AuthResult> {
                    override fun onResponse(
                        call: Call<CompositionAPI.AuthResult>,
                        response: Response<CompositionAPI.AuthResult>
                    ) {
                        if (UtilsCommon.isDead(fragment)) {
                            return
                        }
                        // From here on the fragment's own context is used, not the one passed in.
                        val context = fragment.requireContext()
                        if (ErrorHandler.handleResponseError(context, response)) {
                            val authResult = response.body()
                            Log.i(TAG, "authFacebook onResponse Successful")
                            try {
                                val graphAdapter = object :
                                    GraphRequest.GraphJSONObjectCallback {
                                        override fun onCompleted(
                                            jsonObject: JSONObject?,
                                            response: GraphResponse?
                                        ) {
                                            Log.i(TAG, "onCompleted: $jsonObject")
                                        }
                                    }
                                // The Graph request does not hold up the login. Its JSON only
                                // reaches the log, and an exception while setting it up is caught
                                // and printed.
                                val r = GraphRequest.newMeRequest(
                                    accessToken,
                                    graphAdapter
                                )
                                val bundle = Bundle()
                                bundle.putString(
                                    GraphRequest.FIELDS_PARAM,
                                    "email,id,name,gender,birthday"
                                )
                                r.parameters = bundle
                                r.executeAsync()
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            } finally {
                                // As in the Google branch: the token is stored and the flow goes
                                // on whether or not the Graph request could start.
                                fragment.setLoadingState(false)
                                UserToken.setToken(
                                    context,
                                    provider,
                                    authResult,
                                    null
                                )
                                if (fragment.mIsMigrateIg) {
                                    showMigrateDialog(fragment, provider)
                                } else {
                                    fragment.onLoginSuccess(provider)
                                }
                            }
                        } else {
                            // A rejected exchange is logged to analytics with the server's
                            // message, and the buttons come back. No snackbar is shown.
                            Log.w(TAG, "authFacebook onResponse Fail")
                            AnalyticsEvent.logCompositionLoginError(
                                context,
                                fragment.mFrom,
                                AnalyticsEvent.LoginScreenOwner.Facebook,
                                "photolab",
                                ErrorHandler.getErrorMessage(response)
                            )
                            fragment.setLoadingState(false)
                        }
                    }

                    // On a transport failure, the retry resends the same access token to the
                    // backend without reopening Facebook.
                    override fun onFailure(call: Call<CompositionAPI.AuthResult>, t: Throwable) {
                        if (UtilsCommon.isDead(fragment)) {
                            return
                        }
                        Log.w(TAG, "authFacebook onResponse onFailure", t)
                        fragment.setLoadingState(false)
                        AnalyticsEvent.logCompositionLoginError(
                            context,
                            fragment.mFrom,
                            AnalyticsEvent.LoginScreenOwner.Facebook,
                            "photolab",
                            t.toString()
                        )
                        ErrorHandler.showErrorSnackbar(
                            fragment.context,
                            t,
                            fragment.fbContainer,
                            View.OnClickListener {
                                if (UtilsCommon.isDead(fragment)) {
                                    return@OnClickListener
                                }
                                authWithFacebook(fragment, fragment.context, accessToken)
                            },
                            false
                        )
                    }
                })
        }

        /**
         * Packs the launch values into arguments. onViewCreated reads back only From and
         * migrate_ig. onLoginSuccess hands the whole bundle to the host activity.
         */
        @JvmStatic
        fun newInstance(
            from: From?,
            userId: Long,
            proceedLogin: Boolean,
            migrateIg: Boolean
        ): CompositionLoginFragment {
            val fragment =
                CompositionLoginFragment()
            val arguments = Bundle()
            arguments.putParcelable(From.EXTRA, from)
            arguments.putLong(Intent.EXTRA_UID, userId)
            arguments.putBoolean("from_menu", proceedLogin)
            arguments.putBoolean("migrate_ig", migrateIg)
            fragment.arguments = arguments
            return fragment
        }
    }
}
