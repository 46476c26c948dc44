/*
 * Shows the signed-in user's profile screen: name, role, organization, avatar and organization
 * logo, a player-mode switch and logout. onCreateView calls initViews, which fills the lateinit
 * fields that onViewCreated then reads to fill in text and attach listeners, so binding must
 * finish first. View lookups go through findTypedView, which caches each found view by id in
 * viewCache; the cache is cleared in onDestroyView and onDestroy. Logout asks for confirmation,
 * disables the controls, passes the refresh token to ApiClient2 and calls the logout repository.
 * Every callback from that repository turns off player mode and relaunches the host activity.
 */
package app.player.push

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import app.net.api.ApiClient2
import app.net.api.PlayerRestManager
import app.guide.fragment.BaseFragment
import app.user.callback.UserCallback
import app.player.listener.PlayerEventListener
import app.analytics.AnalyticsBuilder
import app.analytics.ImageLoader
import app.analytics.SdkUtils
import org.zenvenix.player.R
import org.zenvenix.player.feature.login.PlayerLoginRepository
import org.zenvenix.player.feature.playerlogout.PlayerLogoutRepository
import org.zenvenix.player.feature.profile.InsightAnalyticsForLogoutRepository
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CirleImageView
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication
import timber.log.Timber

/**
 * Passed as the callback to the logout analytics repository in initViews; onPushError reports
 * failures from it.
 */
class ProfilePageFragment : BaseFragment(), PushClientCallback {


    /**
     * Holds the host activity, set in initViews, so it is not ready before onCreateView runs.
     */
    private lateinit var mContext: Context
    private lateinit var mAppSessionManager: AppSessionManager
    private var toolbar: Toolbar? = null
    private var toolbarTitle: AppCompatTextView? = null
    private lateinit var mIvMyGuideLogo: AppCompatImageView
    private lateinit var mPlayerModeSwitch: SwitchCompat
    private lateinit var mLogoProgressBar: ProgressBar
    /**
     * Points to the same progress_bar id that showProgress and hideProgress reach through
     * findTypedView.
     */
    private var progressBar: ProgressBar?=null
    private lateinit var mPlayerModeSwitchLayout: ConstraintLayout
    private lateinit var mInsightAnalyticsForLogoutRepository: InsightAnalyticsForLogoutRepository
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.player_fragment_profile, container, false)
        // Must run before returning, since onViewCreated reads mAppSessionManager and the other
        // lateinit fields.
        initViews(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        findTypedView<AppCompatTextView>(R.id.tv_profilePage_name)?.let {
            it.text = "${mAppSessionManager.user.firstName} ${mAppSessionManager.user.lastName}"
        }

        findTypedView<AppCompatTextView>(R.id.tv_profilePage_role)?.let {
            // The role label string and original_role are joined directly, with no separator added
            // here.
            it.text = "${getString(R.string.ipsdk_role)}${mAppSessionManager.user.original_role}"
        }

        findTypedView<AppCompatTextView>(R.id.tv_profilePage_profileOrg)?.let {
            it.text = mAppSessionManager.user.organization?.name
        }

        // For SSO sessions both logout views are hidden. The click listeners below are still
        // attached, but a GONE view cannot be tapped.
        if(mAppSessionManager.isSso){
            findTypedView<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.let {
                it.visibility = View.GONE
            }
            findTypedView<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.let {
                it.visibility = View.GONE
            }
        }

        findTypedView<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.let {
            it.setOnClickListener { view ->
                onLogoutLabelClick(view)
            }
        }

        findTypedView<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.let {
            it.setOnClickListener { view ->
                onLogoutImageClick(view)
            }
        }

        // The avatar is loaded only when the user has an image URL; the CDN signature is appended
        // to that URL.
        mAppSessionManager.user.imageUrl?.let {url ->
            val imageView = findTypedView<CirleImageView>(R.id.iv_profilePage_image)!!
            ImageLoader.load(mContext, url + mAppSessionManager.user?.cdnSignature, imageView, R.drawable.ipsdk_image_user)
        }
        // Runs last, after all views are resolved and the session manager exists.
        initPlayerModeSwitch()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the cache again in case onDestroyView did not run first.
        clearViewCache()
    }

    override fun onPushResponse(model: PushClientApiResponse) {
    }

    override fun onPushError(errorMessage: String?) {
        // Shows the message and then hides the spinner that disableLogoutControls showed.
        showMessage(errorMessage)
        hideProgress()
    }

    companion object{
        fun create():ProfilePageFragment{
            return ProfilePageFragment()
        }
    }
    private fun initViews(view: View) {
        // requireActivity throws if the fragment is not attached; the session manager and
        // repository below both depend on this context.
        mContext = requireActivity()
        mAppSessionManager = AppSessionManager(mContext)
        mInsightAnalyticsForLogoutRepository = InsightAnalyticsForLogoutRepository(mContext)
        mInsightAnalyticsForLogoutRepository.setAnalyticsInterface(this)
        mIvMyGuideLogo = view.findViewById(R.id.ivMyGuideLogo)
        mLogoProgressBar = view.findViewById(R.id.logo_progressbar)
        mPlayerModeSwitch = view.findViewById(R.id.switch_profilePage_playerModeSwitch)
        mPlayerModeSwitchLayout = view.findViewById(R.id.linearLayout_profilePage_Switch)
        toolbar = view.findViewById(R.id.toolbar)
        toolbarTitle = view.findViewById(R.id.tv_toolbar_title)
        progressBar= view.findViewById(R.id.progress_bar)
        setupToolbar()
        // Starts loading the logo during binding, before onViewCreated runs.
        loadOrganizationLogo()


    }
    private fun setupToolbar() {

        toolbarTitle?.text = getString(R.string.ipsdk_profile)


        toolbar?.navigationIcon = ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_back_arrow)
        // The back arrow pops the back stack through onBackClick and navigateBack.
        toolbar?.setNavigationOnClickListener { view -> onBackClick(view) }
    }


    private fun initPlayerModeSwitch() {

        // When the check is false the whole switch row is hidden; otherwise it keeps its layout
        // default.
        if (!isPlayerModeSwitchVisible()) {
            mPlayerModeSwitchLayout.visibility = View.GONE
        }
        // The checked state is set before the listener is attached, so restoring the saved state
        // does not trigger onPlayerModeChanged.
        mPlayerModeSwitch.isChecked = mAppSessionManager.isPlayerMode
        mPlayerModeSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onPlayerModeChanged(buttonView, isChecked)
        }
    }

    private fun onPlayerModeChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val user = mAppSessionManager.user

        // Only switching off does anything: the role is rebuilt from the app role for this
        // application id, the app is disabled, and the user is saved before the activity restarts.
        // Switching on has no effect here.
        if (!isChecked) {
            user.role =
                "" + user.getAppRole(mAppSessionManager.applicationId)

            mAppSessionManager.setAppEnabled(false)
            mAppSessionManager.saveUser(user)
            restartHostActivity()
        }
    }

    // Without SSO or a session the switch is shown; otherwise only for a non-"user" role that is not allowed.
    private fun isPlayerModeSwitchVisible(): Boolean {
        // Example: an SSO session whose original_role is "admin" and whose role is not allowed
        // gives true; the same session with original_role "user" gives false.
        return if (!(mAppSessionManager.isSso || mAppSessionManager.hasSession())) {
            true
        } else "user" != mAppSessionManager.user.original_role && !mAppSessionManager.isRoleAllowed()
    }

    private fun onLogoutImageClick(view: View) {
        showLogoutConfirmation()
    }

    private fun onLogoutLabelClick(view: View) {
        showLogoutConfirmation()
    }

    private fun showLogoutConfirmation() {
        // Shows a confirm dialog with OK and Cancel; the listener receives the id of the button
        // that was pressed.
        CommonUtil.showConfirmation(mContext,
            getString(R.string.player_logout_confirmation),
            getString(R.string.ipsdk_ok),
            getString(R.string.cancel),
            DialogInterface.OnClickListener { dialog, which -> onLogoutConfirmed(dialog, which) })
    }

    private fun onLogoutConfirmed(dialog: DialogInterface, which: Int) {
        // Only the positive button logs out; Cancel closes the dialog with no effect.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            performLogout()
        }
    }

    private fun performLogout() {
        val logoutRepository = PlayerLogoutRepository(mContext)
        // All three callbacks lead to the same local reset, so the device leaves player mode even
        // when the server logout reports an error message.
        logoutRepository.setLogoutInterface(object : PlayerEventListener {
            override fun onShow() {
                resetSessionAndExit()
            }

            override fun onHide() {
                resetSessionAndExit()
            }

            override fun onMessage(message: String?) {
                resetSessionAndExit()
            }
        })
        // The controls are disabled and the spinner shown before the request, so repeated taps
        // cannot start a second logout.
        disableLogoutControls()

        // The refresh token is copied to the ApiClient2 instance before logout; if getInstance
        // returns null, this step is skipped.
        ApiClient2.getInstance(mContext)?.let {
            it.refreshToken = mAppSessionManager.user.refreshtoken
        }

        logoutRepository.logout()
    }

    private fun resetSessionAndExit() {
        // Both flags are cleared before the restart, so the relaunched activity starts outside
        // player mode.
        mAppSessionManager.setPlayerMode(false)
        mAppSessionManager.setAppEnabled(false)

        restartHostActivity()
    }

    private fun restartHostActivity() {
        // The intent is captured before finish, then started again, which relaunches the same
        // activity with its original extras; saved search is cleared between the two steps.
        val intent = activity?.intent
        activity?.finish()
        MGPlayerApplication.clearSavedSearch()
        startActivity(intent)
    }

    private fun disableLogoutControls() {
        // Each view is looked up by id; a view that is not found is skipped.
        findTypedView<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.let {
            it.isEnabled = false
        }

        findTypedView<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.let {
            it.isEnabled = false
        }

        progressBar?.let {
            it.visibility = View.VISIBLE
        }
    }
    private fun enableLogoutControls() {
        findTypedView<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.let {
            it.isEnabled = true
        }

        findTypedView<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.let {
            it.isEnabled = true
        }

        progressBar?.let {
            it.visibility = View.GONE
        }
    }
    private fun <T : View> findTypedView(id: Int): T? {
        // The cache is checked first. On a miss the view is searched in the fragment's root view,
        // and only a view that is found is cached. The result is null before the view exists or
        // after it is destroyed.
        var view = viewCache[id] as T?

        if (view == null) {
            view = this.view?.findViewById(id)
            view?.let {
                viewCache[id] = it
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is emptied with the view, so a recreated view is looked up again rather than
        // reusing references to the old one.
        clearViewCache()
    }


    private fun loadOrganizationLogo() {

        // The spinner is hidden in onLoaded, or at once when there is no logo URL.
        mLogoProgressBar.visibility = View.VISIBLE
        // The logo URL also gets the CDN signature; only the success callback hides the spinner.
        mAppSessionManager.user.organization?.imageUrl?.let { url ->
            ImageLoader.load(mContext, url + mAppSessionManager.user.cdnSignature, mIvMyGuideLogo, object :
                ImageLoader.ImageLoadCallback {
                override fun onLoaded(bitmap: Bitmap) {
                    mLogoProgressBar.visibility = View.GONE
                }
            })
        } ?: run { mLogoProgressBar.visibility = View.GONE }
    }
    private fun onBackClick(view: View) {
        navigateBack()
    }

    private fun loginFromCredentials(username: String?, password: String?, context: Context) {

        // Login proceeds only when the combined credentials are neither null nor empty.
        val accessToken = CommonUtil.combineCredentials(username, password)

        if (accessToken != null && accessToken.isNotEmpty()) {
            loginWithAccessToken(accessToken, context)
        }

    }
    private fun loginWithAccessToken(accessToken: String, context: Context) {
        // The combined credentials become the authorization value, and the access and refresh
        // tokens are cleared, so the login request uses the credentials alone.
        PlayerRestManager.factory.restfulService.authorization = accessToken
        PlayerRestManager.factory.restfulService.clearAccessToken()
        PlayerRestManager.factory.restfulService.refreshToken = null
        val loginRepository = PlayerLoginRepository(context)
        loginRepository.setLoginResponseInterface(object : UserCallback {
            override fun onUserResult(resultCode: Int, user: User?, message: String?) {

                // Order matters here. The logout event is sent while the old session is still
                // stored, then the session is cleared and the new user saved. After that the
                // access token replaces the authorization value.
                MGPlayerApplication.cdnSignature = user?.cdnSignature

                sendLogoutEvent()

                mAppSessionManager.clearPreviousSession()
                mAppSessionManager.saveUser(user)
                if(!mAppSessionManager.isKeepSignedIn) {
                    mAppSessionManager.setKeepSignedIn(false)
                }

                PlayerRestManager.factory.restfulService.accessToken = user?.accesstoken
                PlayerRestManager.factory.restfulService.clearAuthorization()
                // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
                requireActivity().supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

                hideProgress()
            }

            override fun onUserError(message: String?) {
                hideProgress()
            }
        })

        loginRepository.loginWithDefaults()


    }



    private fun navigateBack() {
        try {
            // Any exception from popBackStack is only logged, so a failed back press leaves the
            // screen in place.
            requireActivity().supportFragmentManager.popBackStack()
        } catch (e: Exception) {
            Timber.d("Exception caught during navigate to back %s", e.message)
        }
    }

    private fun showProgress() {
        // Uses the cached lookup, so this does nothing once the view is gone.
        findTypedView<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        findTypedView<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE

    }

    private fun showMessage(message: String?) {
        CommonUtil.showMessage(mContext, message)
    }

    private fun sendLogoutEvent() {
        val builder = AnalyticsBuilder.getOrCreateInstance()
        // The analytics body is tagged "mi_logout". It is always logged, but pushed only when it
        // is not null.
        val body = builder?.createBody(mAppSessionManager, mContext, "mi_logout")

        SdkUtils.logBody(mContext, body)
        body?.let {
            mInsightAnalyticsForLogoutRepository.pushEvent(it)
        }
    }
}
