package org.zenvenix.player.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import app.analytics.AppUtils
import app.guide.constants.GuideConstants
import app.net.api.PlayerRestManager
import app.notification.dialog.NotificationGuideDialog
import app.notification.overlay.NotificationOverlayHelper
import app.ui.player.views.PlayerViewUtils
import app.user.callback.UserCallback
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.autoSync.OrgJsonUtils
import org.zenvenix.player.feature.details.activity.PlayerGuideDetailActivity
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.feature.login.PlayerLoginRepository
import org.zenvenix.player.restapi.model.ClientSecretApiResponse
import org.zenvenix.player.restapi.model.ClientSecretBody
import org.zenvenix.player.restapi.model.RegisterClientApiResponse
import org.zenvenix.player.restapi.model.User
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class MGPlayerApplication private constructor(context: Activity, orgKey: String, secretKey: String, isSSORequest: Boolean) {
    private val overlayHelper: PlayerViewUtils

    private var activityClass:Class<*>?=null
    private val secretKey: String
    private val orgKey: String
    private var sessionManager: AppSessionManager? = null
    private var initialViewX = 0
    private var initialViewY = 0
    private var touchDownRawX = 0f
    private var touchDownRawY = 0f
    private var lastViewX = 0
    private var lastViewY = 0
    private var overlayVisible: Boolean = true


    init {
        if (CommonUtil.isDebug) {
            Timber.plant(Timber.DebugTree())
        }

        this.overlayHelper = PlayerViewUtils()
        this.orgKey = orgKey
        this.secretKey = secretKey
        val application = context.applicationContext as Application
        sessionManager = AppSessionManager(application.applicationContext)

        // A stored orgKey different from this one clears saved data, so a user or keys from
        // another organization are not reused.
        if (orgKey != sessionManager!!.orgKey)
        {
            sessionManager!!.clearData();
        }
        trackActivity(context)

        // The first activity seen becomes activityClass. The check on destroy below relies on it,
        // so it is set once and never replaced.
        if (activityClass==null){
            activityClass=context.javaClass
        }

        sessionManager!!.setPlayerVersion("mgMobAndroidPlayer_v")

        activityLifecycleCallback?.let { application.unregisterActivityLifecycleCallbacks(it) }

        activityLifecycleCallback = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

                trackActivity(activity)

                showTooltipIfNeeded(activity)
                showHintIfNeeded(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                trackActivity(activity)
                if (activityClass==null){
                    activityClass = activity.javaClass
                }
                // The delay is 100 ms, and it reads currentScreenActivity rather than activity, so
                // the button attaches to whichever activity was tracked last when the delay ends.
                Handler().postDelayed({ attachOverlay(currentScreenActivity!!) }, 100)
            }

            override fun onActivityResumed(activity: Activity) {
                trackActivity(activity)
                setOverlayVisible(activity,overlayHelper.isAppInForeground(activity))
                Handler().postDelayed({ attachOverlay(currentScreenActivity!!) }, 100)
            }

            override fun onActivityPaused(activity: Activity) {
                trackActivity(activity)
                setOverlayVisible(activity,overlayHelper.isAppInForeground(activity))
            }

            override fun onActivityStopped(activity: Activity) {
                setOverlayVisible(activity,overlayHelper.isAppInForeground(activity))
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                // No implementation needed.
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Only the destruction of an activity of the class stored in activityClass ends
                // the SDK: the lifecycle callbacks are unregistered and PlayerService is stopped
                // with STOP_SERVICE_ACTION set to 1011. Destroying any other activity changes
                // nothing here.
                if (activityClass!=null && activityClass==activity.javaClass) {
                    application.unregisterActivityLifecycleCallbacks(MGPlayerApplication.activityLifecycleCallback)
                    var intent = Intent(activity, PlayerService::class.java)
                    intent.putExtra(GuideConstants.STOP_SERVICE_ACTION, 1011)
                    application.stopService(intent)
                }
            }
        }
        application.registerActivityLifecycleCallbacks(activityLifecycleCallback)

        apiClient = PlayerRestManager.factory.getInstance(application)
        // Keys are saved only after the comparison above, so the next construction compares
        // against this orgKey.
        this.sessionManager!!.saveKeys(orgKey, secretKey)
        sessionManager!!.setSSORequest(isSSORequest)
        if (sessionManager!!.user != null) {
            showTooltipIfNeeded(context)
            showHintIfNeeded(context)
        }

        // SSO login runs on every construction. Key login runs only when not logged in; otherwise
        // the button is just attached.
        if (isSSORequest) {
            loginWithOrgKey(application, orgKey, secretKey)
        } else {
            if (!sessionManager!!.isLoggedIn()) {
                loginWithKeys(orgKey, secretKey, application)
            } else {
                Handler().postDelayed({ attachOverlay(currentScreenActivity!!) }, 100)
            }
        }
    }

    private fun loginWithKeys(orgKey: String, secretKey: String, context: Context?) {
        // A null or empty token skips login without reporting an error.
        val token = CommonUtil.generateToken(orgKey, secretKey)
        if (!token.isNullOrEmpty()) {
            loginWithToken(token, context)
        }
    }

    private fun loginWithToken(token: String, context: Context?) {
        val restManager = PlayerRestManager.factory
        restManager.restfulService.authorization = token
        restManager.restfulService.apiClient?.buildService()
        // The token is set, the service rebuilt and the session token cleared before login starts,
        // so the login request starts without an earlier session token.
        restManager.restfulService.clearAccessToken()
        val loginRepository = PlayerLoginRepository(context!!)
        loginRepository.setLoginResponseInterface(object : UserCallback {
            override fun onUserResult(statusCode: Int,
                                      user: User?,
                                      message: String?) {
                if (user != null) {
                    onUserLoggedIn(user)
                }
            }

            override fun onUserError(message: String?) {
                Timber.e("%s", message)
            }
        })
        loginRepository.loginWithDefaults()
    }

    private fun loginWithOrgKey(context: Context?, orgKey: String, secretKey: String) {
        val restManager = PlayerRestManager.factory
        // In SSO mode orgKey is used as the token, and secretKey is passed to ssoLogin.
        restManager.restfulService.authorization = orgKey
        restManager.restfulService.apiClient?.buildService()
        restManager.restfulService.clearAccessToken()
        val loginRepository = PlayerLoginRepository(context!!)
        loginRepository.setLoginResponseInterface(object : UserCallback {
            override fun onUserResult(statusCode: Int,
                                      user: User?,
                                      message: String?) {
                if (user != null) {
                    onUserLoggedIn(user)
                }
            }

            override fun onUserError(message: String?) {
                Timber.e("%s", message)
            }
        })
        loginRepository.ssoLogin(secretKey, orgKey)
    }

    private fun onUserLoggedIn(user: User) {
        cdnSignature=user.getCdnSignature()
        // original_role keeps the role received at login before the user is saved.
        user.original_role = user.role
        sessionManager!!.saveUser(user)
        clearSession()
        sessionManager!!.setLoggedIn(true)
        if (!sessionManager!!.isClientRegistered()) {
            sessionManager!!.setClientRegistered(false)
        }
        PlayerRestManager.factory.restfulService.accessToken = user.accesstoken
        // Register client after user authentication success
        registerClient()
        val restfulService = PlayerRestManager.factory.restfulService
        restfulService.clearAuthorization()

        if (currentScreenActivity != null) {
            Handler().postDelayed({ attachOverlay(currentScreenActivity!!) }, 100)
        }


        // The org JSON is fetched only when none is stored.
        if (sessionManager!!.orgJson == null) {
            val orgJsonUtils = OrgJsonUtils.getOrCreateInstance(currentScreenActivity)
            orgJsonUtils.fetchOrgJson(currentScreenActivity!!)
        }
    }

    private fun registerClient() {
        // Registration happens at most once per stored flag. On success the client id is saved,
        // the flag set, and the secret is then fetched with that id. On error the flag stays
        // false, and a failed secret fetch sets it false again, so the next login tries again.
        if (sessionManager!!.isClientRegistered()) {
            return
        } else {
            apiClient?.registerClient("https://v3-analytics.player-sdk.example/event/v1/client/register/")?.subscribeOn(
                Schedulers.newThread())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(object : SingleSubscriber<RegisterClientApiResponse>() {
                override fun onSuccess(sResponse: RegisterClientApiResponse?) {
                    if (sResponse != null) {
                        if (sResponse.status.equals("success")) {
                            if (sessionManager != null) {
                                sessionManager?.setAppClientId(sResponse.data?.appClientId)
                            }
                            sessionManager?.setClientRegistered(true)
                            fetchClientSecret()
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    Log.e("Error", "Error : " + e.message)
                }
            })
        }
    }


    private fun fetchClientSecret() {
        val clientSecretBodyRequest = ClientSecretBody()
        clientSecretBodyRequest.appClientId = sessionManager!!.appClientId
        apiClient?.getClientSecret("https://v3-analytics.player-sdk.example/event/v1/client/secret/",
            clientSecretBodyRequest)?.subscribeOn(Schedulers.newThread())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(object : SingleSubscriber<ClientSecretApiResponse>() {
            override fun onSuccess(sResponse: ClientSecretApiResponse?) {
                if (sResponse != null) {
                    // The secret is stored only when status is "success". Errors are ignored and
                    // leave any earlier secret in place.
                    if (sResponse.status.equals("success") && sessionManager != null) {

                        sessionManager?.setAppClientSecret(sResponse.data?.appClientSecret)
                    }
                }
            }

            override fun onError(e: Throwable) {
                sessionManager?.setClientRegistered(false)
            }
        })
    }



    /**
     * A broadcast is sent only when visibility changes, so repeated pause and resume in the same
     * foreground state send nothing.
     */
    private fun setOverlayVisible(context: Context, visible: Boolean) {
        if (overlayVisible == visible) return // no change
        overlayVisible = visible
        sendOverlayVisibility(context, visible)
    }

    private fun sendOverlayVisibility(context: Context, visible: Boolean) {
        val intent = Intent(GuideConstants.appStatusEvent)
        intent.putExtra(GuideConstants.IS_APP_VISIBLE_KEY, visible)
        intent.putExtra("event_event", GuideConstants.appStatusEvent)
        AppUtils.sendLocalBroadcast(context, intent)
    }

    /**
     * The button, tooltip and hint are never shown over the SDK's own home and detail screens.
     */
    private fun isExcludedActivity(activity: Activity?): Boolean {
        return activity is IPSDKPlayerHomeActivity || activity is PlayerGuideDetailActivity
    }

    fun attachOverlay(activity: Activity?) {
        if (isExcludedActivity(activity)) {
            return
        }
        // Inflate the floating SDK button
        val floatingView = overlayHelper.inflateLauncherView(activity!!)

        /// hide floating button if player is open
        if (PlayerService.isRunning() || NotificationGuideDialog.isGuideShowing())
        {
            // While the player or the notification guide is open, the button is still added but
            // kept hidden.
            floatingView!!.visibility = (View.GONE)
        }
        else
        {
            floatingView!!.visibility = (View.VISIBLE)
        }


        // Get the root decor view of the current activity
        val rootView = activity.window.decorView as ViewGroup

        // Remove existing floating view if already added
        var existingView = rootView.findViewById<View>(4989)
        // Removing the previous button before adding keeps one button per decor view, because
        // attachOverlay runs on every start, resume and login.
        if (existingView != null) {
            rootView.removeView(existingView)
        }

        // This runs after the removal above, so with no saved user any old button is taken off and
        // none is added.
        if (sessionManager!!.user == null) {
            return
        }

        val helper = PlayerViewUtils()
        updateIndicator(floatingView) // Update any dynamic elements on the floating button

        // Initialize bounds, width and height of current screen
        val screenBounds: Rect = helper.getViewBounds(rootView)
        val statusBarHeight: Int = CommonUtil.getStatusBarHeight(activity)
        val navigationBarHeight: Int = CommonUtil.getNavigationBarHeight(activity)
        val floatingViewBounds: Rect = helper.getViewBounds(floatingView)

        // Set initial position of floating button
        if (lastViewX == 0 && lastViewY == 0) {
            // lastViewX and lastViewY both 0 means the button has not been dragged yet. Example: a
            // 1080 x 2000 screen gives x = 830 and y = 1000.
            floatingView.x = (screenBounds.width() - 250).toFloat() // Place near right
            floatingView.y = screenBounds.height() / 2.0f  // Place at vertical center
        } else {
            // Preserve last known position
            floatingView.x = lastViewX.toFloat()
            // If the button's bottom would reach into the navigation bar, y is pulled up and saved
            // as lastViewY. Example: height 2000, bar 100, button 150 gives y = 1750.
            if (floatingViewBounds.bottom > screenBounds.height() - navigationBarHeight) {
                floatingView.y = (screenBounds.height() - navigationBarHeight - floatingViewBounds.height()).also {
                    lastViewY = it
                }.toFloat()
            } else {
                floatingView.y = lastViewY.toFloat()
            }
        }

        // Add the floating button to the root view at the top
        rootView.addView(floatingView)

        // Handle click to open SDK home activity, login, or initialize
        floatingView.setOnClickListener {
            // With a saved user the click opens the home screen with SINGLE_TOP and records the
            // calling activity. Otherwise it retries login with the stored keys.
            if (sessionManager != null) {
                if (sessionManager!!.user != null) {
                    val intent = Intent(activity, IPSDKPlayerHomeActivity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    sessionManager!!.setLastActivityName(activity.javaClass.name)
                    activity.startActivity(intent)
                    return@setOnClickListener
                }
            }
            // The session manager is rebuilt from the activity so the stored keys are read again.
            sessionManager = AppSessionManager(activity)
            sessionManager!!.setLastActivityName(activity.javaClass.name)
            if (sessionManager!!.orgKey != null && sessionManager!!.secretKey != null) {
                if (sessionManager!!.isSSORequest()) {
                    loginWithOrgKey(activity, sessionManager!!.orgKey, sessionManager!!.secretKey)
                } else {
                    loginWithKeys(sessionManager!!.orgKey, sessionManager!!.secretKey, activity)
                }
                Toast.makeText(activity, "Initializing", Toast.LENGTH_SHORT).show()
            }
        }

        // Handle drag and boundary constraints for the floating button
        floatingView.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                // The start positions are recorded so MOVE can offset from them, which keeps the
                // finger's grip point on the button.
                MotionEvent.ACTION_DOWN -> {
                    // Record initial touch and view position
                    initialViewX = floatingView.x.toInt()
                    initialViewY = floatingView.y.toInt()
                    touchDownRawX = motionEvent.rawX
                    touchDownRawY = motionEvent.rawY
                    true
                }
                // Both deltas become absolute pixel distances. Under 5 px on both axes counts as a
                // tap; because this listener returns true, the click is fired by hand.
                MotionEvent.ACTION_UP -> {
                    // Calculate horizontal and vertical move delta
                    var moveX = (motionEvent.rawX - touchDownRawX).toInt()
                    if (moveX < 1) moveX *= -1

                    var moveY = (motionEvent.rawY - touchDownRawY).toInt()
                    if (moveY < 1) moveY *= -1

                    // If movement is very small, treat it as a click
                    if (moveX < 5 && moveY < 5) view.callOnClick()
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Update position of floating button while dragging
                    var newX = initialViewX + (motionEvent.rawX - touchDownRawX).toInt()
                    var newY = initialViewY + (motionEvent.rawY - touchDownRawY).toInt()

                    // Constrain within screen bounds
                    if (newX >= 0 && newY <= screenBounds.height() - navigationBarHeight &&
                        newY >= statusBarHeight && newX <= screenBounds.width() - 155
                    ) {
                        // A move is applied only if both axes are in range. Otherwise the whole
                        // move is dropped and the button stays at its last accepted position. The
                        // right limit is 155 px from the edge, while the first placement uses 250.
                        lastViewX = newX
                        lastViewY = newY
                        floatingView.x = newX.toFloat()
                        floatingView.y = newY.toFloat()
                    }
                    true
                }
                else -> false
            }
        }
    }

    fun updateIndicator(view: View?) {
        // The indicator is changed only when org JSON is present; otherwise it keeps its inflated
        // state.
        if (sessionManager!!.orgJson != null) {
            val isTour = overlayHelper.isTourForCurrentApp(currentScreenActivity)
            val textView = view!!.findViewById<AppCompatTextView>(R.id.tv_binaryIndicator)
            if (isTour) {
                textView.visibility = View.VISIBLE
            } else {
                textView.visibility = View.GONE
            }
        }
    }



        fun showTooltipIfNeeded(activity: Activity?) {
        if (isExcludedActivity(activity)) {
            return
        }

            if (sessionManager!!.user == null) {
                return
            }


        if (!PlayerService.isRunning() && !NotificationGuideDialog.isGuideShowing())
        {
            val instance = PlayerSDKUtils.getInstance()
            instance.showTooltip(activity!!)
        }
    }

    fun showHintIfNeeded(activity: Activity?) {
        if (isExcludedActivity(activity)) {
            return
        }
        if (sessionManager!!.user == null) {
            return
        }

        if (!PlayerService.isRunning() && !NotificationGuideDialog.isGuideShowing())
        {
            NotificationOverlayHelper.showOverlayIfNeeded(activity!!)
        }
    }

    /**
     * Throws IllegalArgumentException for a null context, a missing INTERNET permission, or an
     * empty organizationKey (reported as "Token" in SSO mode). secretKey is not checked.
     */
    class Builder(context: Activity?, private val organizationKey: String, private val secretKey: String, private val isSSORequest: Boolean) {
        private val context: Activity
        private val application: Application?

        init {
            if (context == null) {
                throw IllegalArgumentException("Context must not be null.")
            }

            if (!CommonUtil.hasPermission(context, "android.permission.INTERNET")) {
                throw IllegalArgumentException("INTERNET permission is required.")
            }

            application = context.applicationContext as Application
            this.context = context

            if (application == null) {
                throw IllegalArgumentException("Application context must not be null.")
            }

            if (!isSSORequest) {
                if (CommonUtil.isEmpty(organizationKey)) {
                    throw IllegalArgumentException("organizationKey must not be null or empty.")
                }
            } else {
                if (CommonUtil.isEmpty(organizationKey)) {
                    throw IllegalArgumentException("Token must not be null or empty.")
                }
            }
        }

        fun build(): MGPlayerApplication {
            return MGPlayerApplication(context, organizationKey, secretKey, isSSORequest)
        }
    }

    /**
     * Companion members are process-wide and shared by every instance and every activity.
     */
    companion object {
        var apiClient: PlayerRestManager? = null
        var activityBundle: Bundle? = null
        var pendingToken: String? = null
        var savedFilterType: String? = null
        var savedSearchQuery: String? = null
        var cdnSignature: String? = null
        var activityLifecycleCallback: Application.ActivityLifecycleCallbacks? = null
        lateinit var currentScreenActivity: Activity

        fun trackActivity(activity: Activity) {
            currentScreenActivity = activity
        }

        fun getActivityOrNull(): Activity? {
            // Returns null until an activity is tracked, instead of throwing on the uninitialized
            // lateinit.
            return if (::currentScreenActivity.isInitialized) currentScreenActivity else null
        }

        /**
         * This leaves pendingToken; clearSession clears it but leaves the saved search.
         */
        fun clearSavedSearch() {
            savedSearchQuery = null
            savedFilterType = null
        }

        @JvmStatic
        fun clearSession() {
            activityBundle = null
            pendingToken = null
        }
    }
}
