/*
 * Runs a guided tour as a foreground service and shows its steps over the current activity's
 * content. A local broadcast starts a guide at a given index. addNextStep removes the previous
 * step and advances the shared iterator, and showStep dispatches on step_type to the image, video,
 * message or inline path. Each path returns to addNextStep from a Next button, a tooltip hide or a
 * delayed runnable. Steps whose activity or target view is not ready are polled each second on the
 * shared stepTimer. The static running flag gates the step paths, tearDownGuide clears it along
 * with every view, and recorded step timings are pushed as analytics when the guide ends or is
 * closed.
 */
package org.zenvenix.player.feature

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.accessibilityService.PLayerEventData
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.InsightAnalyticsStepsDetail
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.TourSteps
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication
import org.zenvenix.player.util.popuptooltip.BubbleView
import org.zenvenix.player.util.popuptooltip.Tooltip
import app.guide.callback.PushListener
import app.guide.constants.GuideConstants
import app.analytics.SdkUtils
import app.analytics.ExoPlayerHelper
import app.analytics.TourStepsHolder
import app.analytics.ImageLoader
import app.analytics.AnalyticsBuilder
import app.analytics.PlayerCallback
import app.analytics.AudioPlayerManager
import app.ui.player.views.PlayerViewUtils
import timber.log.Timber
import java.util.Timer
import java.util.TimerTask

class PlayerService : Service(), PushListener {
    /**
     * Shared tour cursor: after each next() its nextIndex() is copied to currentStepIndex, and the
     * Next/Finish labels ask hasNext() of it after the current step has already been taken.
     */
    private var stepIterator: ListIterator<TourSteps>? = null
    /**
     * Counts polling ticks in startStepTimer and startTooltipTimer; once it passes 10 the polling
     * stops and the no-element dialog is shown. Each new inline or message step resets it to 0.
     */
    private var retryCount: Int = 0
    var viewHelper = PlayerViewUtils()
    /**
     * Single Timer shared by both polling loops. cancelStepTimer nulls it, and a cancelled
     * java.util.Timer cannot schedule again, so callers create a fresh one before scheduling; the
     * safe call in the schedulers does nothing while it is null.
     */
    private var stepTimer: Timer? = null
    private val notificationId = 0x3E9
    private val channelId = "player_service_channel"
    private val channelName = "Player running"
    /**
     * Assigned in onStartCommand; parseStepData and the image and message paths read the user's
     * cdnSignature from it, so a step must not be shown before the service has been started.
     */
    private lateinit var appSessionManager: AppSessionManager
    private var user: User? = null
    /**
     * Assigned in onStartCommand with this service as its PushListener; pushAnalyticsBody sends
     * through it.
     */
    private lateinit var analyticsRepository: PlayerInsightAnalyticsForGuidePlayRepository
    /**
     * Timing entries for the steps shown, appended by recordStepTiming; the whole list goes out
     * with each report, and its first and last entries can supply the event start and end.
     */
    private var stepDetails: ArrayList<InsightAnalyticsStepsDetail> = arrayListOf()
    private lateinit var currentStepDetail: InsightAnalyticsStepsDetail
    /**
     * Event bounds for the analytics body: the start is set when the service starts, and both may
     * be replaced by the first and last entries' values in sendInsightAnalytics.
     */
    private var eventStartTime = 0L
    private var eventEndTime = 0L
    private var stepStartTime = 0L
    /**
     * Start time of the step on screen; recordStepTiming uses it as the entry's start, so each
     * show path sets it when its view appears.
     */
    private var previousStepTime = 0L
    private var stepEndTime = 0L
    private lateinit var tourSteps: List<TourSteps>
    /**
     * One-based position of the step last shown (nextIndex after next()); reportLastStep and
     * reportStepProgress index tourSteps with it minus one.
     */
    private var currentStepIndex: Int? = 0
    private var appClientId: String? = null
    private var sessionId: String? = null
    private var stopped = false
    /**
     * Handler holding the pending nextStepRunnable, kept so cancelHideHandler can remove it;
     * nextStepRunnable nulls it when it runs.
     */
    private var delayHandler: Handler? = null
    private var imageLoadAttempts: Int = 0
    private var appContext: Context? = null
    private var currentStep: TourSteps? = null
    /**
     * Global layout listener added to the decor view by the latest showInlineTooltip; kept so the
     * next show can remove it before adding its own.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * ExoPlayer of the current video step, shared with the receiver and the close handlers so they
     * can pause or release it; null when no video step has one.
     */
    var player: SimpleExoPlayer? = null

    /**
     * Source label passed into the analytics body; the play event's event_source extra replaces
     * it.
     */
    private var analyticsSource: String = "panel"

    /**
     * Created without a looper argument, so it posts to the thread that builds the service, which
     * is the main thread for an Android service. Only retryInlineTooltip posts here, and
     * tearDownGuide drops all its pending work.
     */
    private val mainHandler = Handler()

    /**
     * One shared instance, so cancelHideHandler can remove exactly the runnable scheduleNextStep
     * posted; clearing delayHandler first marks that nothing is pending any more.
     */
    private val nextStepRunnable = Runnable {
        delayHandler = null
        addNextStep()
    }

    private val clearHandlerRunnable = Runnable {
        delayHandler = null
    }

    /**
     * Registered for two actions but dispatches on the event_event extra: a play event starts or
     * restarts the guide, and an app-status event reporting the app as not visible stops step
     * audio and pauses the video.
     */
    private val eventReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("event_event") == "event_play_inline_guide") {
                // Without the extra, the source from an earlier event, or the panel default, stays
                // in effect.
                if (intent.hasExtra("event_source")) {
                    val source = intent.getStringExtra("event_source")
                    if (source != null) {
                        analyticsSource = source
                    }
                }
                // Restarts the iterator from the step the event names (the first if it names
                // none), even if a guide is already in progress.
                startGuide(TourStepsHolder.steps, intent.getIntExtra("event_step_index", 0))
            } else if (intent.getStringExtra("event_event") == GuideConstants.appStatusEvent
                && !intent.getBooleanExtra(GuideConstants.IS_APP_VISIBLE_KEY, false)) {
                // A missing visibility extra counts as not visible, because the default passed is
                // false; failures while stopping playback are only logged, and only in debug
                // builds.
                try {
                    val playerController = AudioPlayerManager.obtainInstance(appContext)
                    playerController?.stopAudio()
                    if (player != null) {
                        pausePlayer()
                    }
                } catch (ex: Exception) {
                    if (CommonUtil.isDebugEnvironment)
                        Timber.d("Exception caught while media player stopping $ex.message")
                }
            }
        }
    }

    /**
     * Not bindable; the service is driven only through start intents and local broadcasts.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Kept as a Context for the audio manager in paths that may run with no current activity, such
     * as removeStepViews and the receiver.
     */
    override fun onCreate() {
        super.onCreate()
        appContext = this
    }

    /**
     * Serves two requests: a stop request from the notification tap tears the guide down, and any
     * other start registers the receiver, reads the session and moves the service to the
     * foreground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (intent != null && intent.hasExtra(GuideConstants.STOP_SERVICE_ACTION)) {
            // Progress is reported before tearDownGuide, because reportStepProgress requires the
            // running flag that tearDownGuide clears.
            cancelStepTimer()
            reportStepProgress()
            tearDownGuide()
            stopSelf()
            return START_STICKY
        }

        // A start while running registers the receiver anew, not a second time.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver)
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(eventReceiver, IntentFilter("event_play_inline_guide"))
        // Every step path checks this flag, and tearDownGuide resets it.
        PlayerService.running = true
        appSessionManager = AppSessionManager(applicationContext)
        // The user is only replaced when the session has one, so a session without a user leaves
        // the earlier value.
        appSessionManager.user?.let {
            user = it
        }
        appClientId = appSessionManager.appClientId
        // Without a session id, sendInsightAnalytics builds no body and nothing is sent.
        sessionId = appSessionManager.sessionId

        analyticsRepository = PlayerInsightAnalyticsForGuidePlayRepository(this)
        analyticsRepository.setResponseInterface(this)

        // Default event start for analytics when no step entry supplies one.
        eventStartTime = System.currentTimeMillis()

        val stopIntent = Intent(this, PlayerService::class.java)
        // Only the presence of this extra is checked at the top of onStartCommand, not its value.
        stopIntent.putExtra(GuideConstants.STOP_SERVICE_ACTION, 1011)
        // An explicit mutability flag is required for PendingIntents from Android 12 on.
        val pendingIntent: PendingIntent =
            PendingIntent.getService(this, 1011, stopIntent, PendingIntent.FLAG_IMMUTABLE)

        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O; on older versions the id is passed to the builder
        // but no channel is created.
        val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(notificationManager)
        } else {
            channelId
        }

        val builder = NotificationCompat.Builder(this, channel)

        val notification: Notification = builder.setOngoing(true)
            .setSmallIcon(R.drawable.ipsdk_player_ic_sdk_launcher)
            .setContentText(getString(R.string.tap_to_stop))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(pendingIntent)
            .build()

        // The notification's tap sends the stop intent back into onStartCommand.
        startForeground(notificationId, notification)

        // Listen for the event that stops media playback
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(eventReceiver, IntentFilter(GuideConstants.appStatusEvent))

        // The SDK's own tooltip is hidden while a guide runs; restoreStepOverlay shows it again at
        // teardown.
        viewHelper.getCurrentActivity()?.let {
            PlayerSDKUtils.getInstance().hideTooltip(it)
        }
        return START_STICKY
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(notificationManager: NotificationManager): String {
        val notifyChannel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_HIGH
        )
        // The importance is lowered to LOW (shown, without sound) before the channel is registered,
        // so the HIGH value passed to the constructor never takes effect.
        notifyChannel.importance = NotificationManager.IMPORTANCE_LOW
        // The notification's content is hidden on a secure lock screen.
        notifyChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        notificationManager.createNotificationChannel(notifyChannel);
        return channelId;
    }

    /**
     * listIterator(stepIndex) makes the first next() return tourConfig[stepIndex]; for example,
     * index 2 of five steps shows the third step and sets currentStepIndex to 3. An index outside
     * 0..size throws IndexOutOfBoundsException. tourSteps is set before addNextStep because the
     * show paths read its size.
     */
    private fun startGuide(tourConfig: List<TourSteps>, stepIndex: Int) {
        stepIterator = tourConfig.listIterator(stepIndex)
        this.tourSteps = tourConfig
        addNextStep()
    }

    /**
     * Advances the tour: the previous step's views and audio are removed first, even when the
     * guide has stopped, then the running flag is checked, the overlay hidden and the next step
     * shown. Past the end it stops the service, sends the final analytics and shows a finish
     * toast.
     */
    private fun addNextStep() {

        removeStepViews()
        // Stop when the guide is no longer running
        if (!PlayerService.running) {
            tearDownGuide()
            return
        }
        hideStepOverlay()

        if (stepIterator != null && stepIterator!!.hasNext()) {
            val step = stepIterator?.next()
            // Example: with three steps, the third next() leaves nextIndex() at 3, which equals
            // tourSteps.size and lets reportLastStep send the completion report.
            currentStepIndex = stepIterator?.nextIndex()
            if (step != null) {
                showStep(step)
            }
        } else {
            // stopSelf only requests the stop; reportLastStep and the toast still run in this
            // call.
            stopSelf()
            reportLastStep()
            Toast.makeText(applicationContext, getString(R.string.finish_guide), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stores the step for onConfigurationChanged and retryInlineTooltip, then dispatches on
     * step_type; any other type shows nothing and does not advance the tour. Inline steps begin
     * 2000 ms later.
     */
    private fun showStep(stepTour: TourSteps) {

        currentStep = stepTour

        when (stepTour.step_type) {
            "image" -> showImageStep(stepTour)
            "video" -> showVideoStep(stepTour)
            "inline" -> Handler(Looper.getMainLooper()).postDelayed({ playInlineStep(stepTour) }, 2000)
            "message" -> playMessageStep(stepTour)
        }
    }

    /**
     * Shows the message now if the current activity's class name matches the step's
     * activityClassName, and otherwise polls each second until it does; with no current activity
     * nothing happens.
     */
    private fun playMessageStep(stepTour: TourSteps) {

        val data = parseStepData(stepTour)

        retryCount = 0

        // Any earlier polling task is cancelled first, so only one timer task runs for the step.
        cancelStepTimer()

        if (data != null) {
            viewHelper.getCurrentActivity()?.let {

                if (data.activityClassName == it.javaClass.name) {
                    showMessageView(data)
                } else {
                    // Needed because cancelStepTimer just nulled the timer, and startStepTimer
                    // schedules only on a non-null one.
                    if (stepTimer == null) {
                        stepTimer = Timer()
                    }
                    startStepTimer(data)
                }
            }
        }
    }

    /**
     * Builds the message overlay but does not attach it: MediaCompletionCallback adds it to the
     * content view when the step audio is prepared or fails, records timing on prepare, and
     * schedules the next step when the audio ends.
     */
    private fun showMessageView(data: PLayerEventData) {

        val rootView = viewHelper.getRootView()
        val parentView = rootView?.findViewById<ViewGroup>(android.R.id.content)
        val messageView = viewHelper.inflateMessageStepView(viewHelper.getCurrentActivity()!!)
        val tvMessageTitle = messageView?.findViewById<AppCompatTextView>(R.id.tvMessageTitle)
        val tvMessageDescription = messageView?.findViewById<AppCompatTextView>(R.id.tvMessageDescription)
        val messageStepcloseIcon = messageView?.findViewById<AppCompatImageView>(R.id.messageStepcloseIcon)
        val btMessageNextStep = messageView?.findViewById<AppCompatButton>(R.id.btMessageNextStep)
        val messageStepLayout = messageView?.findViewById<LinearLayout>(R.id.messageStepLayout)
        val messageStepViewContainer = messageView?.findViewById<LinearLayout>(R.id.messageStepViewContainer)
        val cl_messageStep_imageContainer = messageView?.findViewById<ConstraintLayout>(R.id.cl_messageStep_imageContainer)
        val ivMessageImage = messageView?.findViewById<AppCompatImageView>(R.id.ivMessageImage)
        val tvMessageStepNo = messageView?.findViewById<AppCompatTextView>(R.id.btMessageStepNo)
        val progressBar_message_image = messageView?.findViewById<ProgressBar>(R.id.progressBar_message_image)

        messageStepcloseIcon?.visibility = View.VISIBLE

        btMessageNextStep?.isAllCaps = false
        // The container fills its parent with weight 1, so the top or bottom gravity set by
        // setMessagePosition places the inner layout inside the full area.
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        params.weight = 1.0f
        messageStepViewContainer?.layoutParams = params
        if (messageStepLayout != null) {
            // A null position falls back to top; setMessagePosition treats any value other than
            // top as bottom.
            val msgPosition = data.message_position ?: "top"
            setMessagePosition(msgPosition, messageStepLayout)
        }

        btMessageNextStep?.visibility = View.VISIBLE
        // hasNext() is asked after this step was taken, so true means a later step exists and the
        // button reads Next, and otherwise Finish.
        if (stepIterator != null && stepIterator!!.hasNext()) {
            btMessageNextStep?.text = getString(R.string.ipsdk_bt_next)
        } else {
            btMessageNextStep?.text = getString(R.string.ipsdk_finish_step)
        }

        tvMessageTitle?.text = data.stepTitle
        tvMessageDescription?.text = data.stepDescription
        messageStepcloseIcon?.setImageResource(R.drawable.ipsdk_ic_close_icon)
        // Tapping Next advances without recording timing here; for message steps the entry is
        // written by recordStepEvent when the audio is prepared.
        btMessageNextStep?.setOnClickListener {
            addNextStep()
        }
        if (tvMessageStepNo != null) {
            val stepCounter = formatStepCounter(data.step_order, tourSteps.size)
            tvMessageStepNo.text = stepCounter
        }

        val imageUrl = data.image_message_step
        if (!imageUrl.isNullOrEmpty()) {
            cl_messageStep_imageContainer?.visibility = View.VISIBLE
            ivMessageImage?.visibility = View.VISIBLE
            // The user's cdnSignature is appended to the image URL before loading.
            val imagePath = (data.image_message_step + appSessionManager.user?.cdnSignature)
            loadImageAsync(imagePath, ivMessageImage, progressBar_message_image)
        }
        // Closing reports progress while the running flag still holds, removes the step and stops
        // the service, whose onDestroy runs tearDownGuide.
        messageStepcloseIcon?.setOnClickListener {
            reportPendingStep()
            removeStepViews()
            stopSelf()
        }
        // A clickable container consumes taps, so they do not reach the app views beneath the
        // message.
        messageStepViewContainer?.isClickable = true

        //Calculate step duration
        stepStartTime = System.currentTimeMillis()
        previousStepTime = System.currentTimeMillis()

        // With a delay the user cannot close or advance; scheduleNextStep moves on delay seconds
        // after the audio ends or fails.
        if (data.delay > 0) {
            messageStepcloseIcon?.visibility = View.GONE
            btMessageNextStep?.visibility = View.GONE
        }
        val playerController = AudioPlayerManager.obtainInstance(viewHelper.getCurrentActivity())
        // The view passed here appears only after the audio player reports prepared or error.
        playerController?.playAudioWithCallback(data.audioUrl, MediaCompletionCallback(parentView, messageView, this, data, messageStepcloseIcon, btMessageNextStep))
    }

    /**
     * Posts the load to the main looper and hides the progress bar when the bitmap arrives;
     * nothing is loaded when the view is null.
     */
    private fun loadImageAsync(imagePath: String, view: AppCompatImageView?, bar: ProgressBar?) {
        if (view != null) {
            bar?.visibility = View.VISIBLE
            Handler(Looper.getMainLooper()).post {
                ImageLoader.loadImage(applicationContext, imagePath, view, object : ImageLoader.ImageLoadCallback {
                    override fun onLoaded(bitmap: Bitmap) {
                        bar?.visibility = View.GONE
                    }
                })
            }
        }
    }

    /**
     * Loads the step image and, through ImageLoadingCallback, plays the audio only after the
     * bitmap arrives and only if the image step view is still attached. imageLoadAttempts must be
     * below 1 for the load to start; showImageStep resets it to 0.
     */
    private fun loadImageThenAudio(audioPath: String, imagePath: String, view: AppCompatImageView?, bar: ProgressBar) {
        if (view != null && imageLoadAttempts < 1) {
            bar.visibility = View.VISIBLE

            val imageCallback = ImageLoadingCallback(bar, this, view, audioPath)

            Handler(Looper.getMainLooper()).post {
                ImageLoader.loadImage(applicationContext, imagePath, view, imageCallback)
            }
        }
    }

    /**
     * Inflates the image step card, sizes it to the screen, attaches it at once and starts the
     * image and audio load.
     */
    private fun showImageStep(stepTour: TourSteps) {
        val rootView: ViewGroup? = viewHelper.getRootView()
        val parentView = rootView?.findViewById<ViewGroup>(android.R.id.content)
        val inflatedView = viewHelper.inflateImageStepView(viewHelper.getCurrentActivity()!!)
        val cardView: CardView? = inflatedView?.findViewById(R.id.cv_imageStepPlayer_container)
        val photoView: AppCompatImageView? = inflatedView?.findViewById(R.id.iv_imageStepPlayer_imageView)
        val btnNextImage: AppCompatButton? = inflatedView?.findViewById(R.id.btn_imageStepPlayer_next)
        val progress_bar: ProgressBar? = inflatedView?.findViewById(R.id.progress_bar)
        val tvImageStepNo: AppCompatTextView? = inflatedView?.findViewById(R.id.tv_imageStepPlayer_imageStepNo)
        val ivImageStepPlayerClose: AppCompatImageView? = inflatedView?.findViewById(R.id.iv_imageStepPlayer_close)

        btnNextImage?.isAllCaps = false
        btnNextImage?.visibility = View.VISIBLE
        if (stepIterator != null && stepIterator!!.hasNext()) {
            btnNextImage?.text = getString(R.string.ipsdk_bt_next)
        } else {
            btnNextImage?.text = getString(R.string.ipsdk_finish_step)
        }

        viewHelper.getCurrentActivity()?.let {

            val screenWidth = CommonUtil.getScreenWidth(it)
            val screenHeight = CommonUtil.getScreenHeight(it)
            //15% margin
            val percentageValue = 15
            // Integer arithmetic: a 1080 px wide screen gives 1080 - 162 = 918, and a 2340 px high
            // screen with a 63 px status bar gives 2340 - 351 - 63 = 1926.
            val width = screenWidth - ((screenWidth*percentageValue)/100)
            val height = screenHeight - ((screenHeight*percentageValue)/100) - CommonUtil.getStatusBarHeight(it)
            val frameLayoutParams = FrameLayout.LayoutParams(width, height)
            frameLayoutParams.gravity = Gravity.CENTER
            inflatedView?.layoutParams = frameLayoutParams
        }

        // The card is attached before any image is loaded; the load only runs when image_url is
        // non-empty.
        parentView?.addView(inflatedView)
        if (tvImageStepNo != null) {
            val stepCounter = formatStepCounter(stepTour.step_order, tourSteps.size)
            tvImageStepNo.text = stepCounter
        }
        btnNextImage?.setOnClickListener {
            addNextStep()
        }
        val imagePath = stepTour.image_url
        if (!imagePath.isNullOrEmpty()) {
            inflatedView?.visibility = View.VISIBLE

            // Timing is recorded as the step appears, before previousStepTime is reset below, so
            // this entry starts at the time left by the step before and ends now.
            recordStepTiming(stepTour.step_id, stepTour.step_title, stepTour.step_order)

            progress_bar?.let {
                it.visibility = View.VISIBLE
                imageLoadAttempts = 0
                // Both the audio URL and the screen image URL get the user's cdnSignature
                // appended.
                loadImageThenAudio((stepTour.step_audio + appSessionManager.user?.cdnSignature), (stepTour.screen_url + appSessionManager.user?.cdnSignature), photoView, it)
            }
        }

        // Same close path as the message step: report progress, remove the views, stop the
        // service.
        ivImageStepPlayerClose?.setOnClickListener {
            reportPendingStep()
            removeStepViews()
            stopSelf()
        }

        //Calculate step duration
        stepStartTime = System.currentTimeMillis()
        previousStepTime = System.currentTimeMillis()
    }

    /**
     * Same card layout as the image step but with an ExoPlayer view; timing is recorded only when
     * Next is tapped, so the entry spans from this show to that tap.
     */
    private fun showVideoStep(stepTour: TourSteps) {

        val rootView: ViewGroup? = viewHelper.getRootView()

        val parentView = rootView?.findViewById<ViewGroup>(android.R.id.content)

        val inflatedView = viewHelper.inflateVideoStepView(viewHelper.getCurrentActivity()!!)

        val videoView: PlayerView? = inflatedView?.findViewById(R.id.epv_video_step_player)

        // The video layout is searched with the image step's ids for its Next button, progress bar
        // and counter.
        val btnNextImage: AppCompatButton? = inflatedView?.findViewById(R.id.btn_imageStepPlayer_next)
        val progress_bar: ProgressBar? = inflatedView?.findViewById(R.id.progress_bar)
        val tvImageStepNo: AppCompatTextView? = inflatedView?.findViewById(R.id.tv_imageStepPlayer_imageStepNo)
        val ivVideoStepPlayerClose: AppCompatImageView? = inflatedView?.findViewById(R.id.iv_videoStepPlayer_close)

        btnNextImage?.isAllCaps = false
        btnNextImage?.visibility = View.VISIBLE
        if (stepIterator != null && stepIterator!!.hasNext()) {
            btnNextImage?.text = getString(R.string.ipsdk_bt_next)
        } else {
            btnNextImage?.text = getString(R.string.ipsdk_finish_step)
        }

        viewHelper.getCurrentActivity()?.let {

            val screenWidth = CommonUtil.getScreenWidth(it)
            val screenHeight = CommonUtil.getScreenHeight(it)
            //15% margin
            val percentageValue = 15
            val width = screenWidth - ((screenWidth*percentageValue)/100)
            val height = screenHeight - ((screenHeight*percentageValue)/100) - CommonUtil.getStatusBarHeight(it)
            val frameLayoutParams = FrameLayout.LayoutParams(width, height)
            frameLayoutParams.gravity = Gravity.CENTER
            inflatedView?.layoutParams = frameLayoutParams
        }

        parentView?.addView(inflatedView)
        if (tvImageStepNo != null) {
            val stepCounter = formatStepCounter(stepTour.step_order, tourSteps.size)
            tvImageStepNo.text = stepCounter
        }
        btnNextImage?.setOnClickListener {
            // The player is released before advancing, so the shared player field is free for a
            // later video step.
            releasePlayer()
            recordStepTiming(stepTour.step_id, stepTour.step_title, stepTour.step_order)
            addNextStep()
        }

        // Closing releases the player and reports progress before stopping the service; the view
        // is left to the teardown that follows.
        ivVideoStepPlayerClose?.setOnClickListener {
            releasePlayer()
            reportPendingStep()
            stopSelf()
        }
        val videoUrl = stepTour.step_video_url
        if (!videoUrl.isNullOrEmpty()) {
            progress_bar?.visibility = View.VISIBLE
            videoView?.visibility = View.VISIBLE
            // The video URL is signed with the cdnSignature of the user read in onStartCommand, and
            // stays unsigned when the session holds no user.
            player = ExoPlayerHelper.createPlayer(viewHelper.getCurrentActivity()!!, videoView!!)
            // ProgressBarCallback shows the bar while buffering and hides it once playback is
            // ready, ended or idle.
            ExoPlayerHelper.prepareMediaSource(
                Uri.parse(stepTour.step_video_url + user?.cdnSignature.orEmpty()),
                viewHelper.getCurrentActivity()!!,
                player!!,
                ProgressBarCallback(progress_bar)
            )
        }

        //Calculate step duration
        stepStartTime = System.currentTimeMillis()
        previousStepTime = System.currentTimeMillis()
    }

    // Hides the step controls and moves on to the next step after the given delay in seconds
    internal fun scheduleNextStep(delay: Int, closeIcon: AppCompatImageView?, nextButton: AppCompatButton?) {
        // With delay 0 nothing is scheduled and the step waits for its controls; a delay of 3
        // posts nextStepRunnable after 3000 ms.
        if (delay > 0) {
            closeIcon?.visibility = View.GONE
            nextButton?.visibility = View.GONE
            val handler = Handler(Looper.getMainLooper())
            delayHandler = handler
            handler.postDelayed(nextStepRunnable, (delay * 1000).toLong())
        }
    }

    /**
     * Removes a pending delayed advance; after nextStepRunnable has run, delayHandler is null and
     * this does nothing.
     */
    private fun cancelHideHandler() {
        delayHandler?.removeCallbacks(nextStepRunnable)
    }

    /**
     * Bottom unless position is exactly top, with wrap-content height and weight 1 inside its
     * LinearLayout parent.
     */
    private fun setMessagePosition(position: String, layout: LinearLayout) {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.weight = 1.0f
        params.gravity = if (position == "top") Gravity.TOP else Gravity.BOTTOM
        layout.layoutParams = params
    }

    // Stops the step audio and removes the step views added to the content view
    private fun removeStepViews() {
        val playerController = AudioPlayerManager.obtainInstance(appContext)
        playerController?.stopAudio()
        val rootView: ViewGroup? = viewHelper.getRootView()
        val parentView = rootView?.findViewById<ViewGroup>(android.R.id.content)
        // Views are found by fixed ids, and each removal is posted to the main looper, so they are
        // still attached when this method returns.
        val stepView = parentView?.findViewById<View>(4988)
        val imageStepView = parentView?.findViewById<View>(4987)
        if (stepView != null) {
            Handler(Looper.getMainLooper()).post {
                parentView?.removeView(stepView)
            }
        }
        if (imageStepView != null) {
            Handler(Looper.getMainLooper()).post {
                parentView?.removeView(imageStepView)
            }
        }
    }

    // Waits until the step's activity is in front, then shows the message step
    private fun startStepTimer(data: PLayerEventData) {
        if (!PlayerService.running) {
            tearDownGuide()
            return
        }
        // Runs on the Timer thread every 1000 ms, the first time at once. retryCount grows only on
        // ticks where an activity exists, viewHelper reports no active root and the app is in the
        // foreground; the 11th such tick without the matching activity cancels polling and shows
        // the no-element dialog.
        stepTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                val activity = viewHelper.getCurrentActivity()
                if (activity != null && !viewHelper.hasActiveRoot() && viewHelper.isAppInForeground(activity)) {
                    retryCount++
                }
                hideStepOverlay()
                if (data.activityClassName == viewHelper.getCurrentActivity()!!.javaClass.name) {
                    retryCount = 0
                    cancelStepTimer()
                    showMessageView(data)
                } else {
                    if (stepTimer == null) {
                        stepTimer = Timer()
                    }
                    if (retryCount > 10) {
                        cancelStepTimer()
                        showNoElementDialog()
                    }
                }
            }
        }, 0, 1000)
    }

    /**
     * Parses the step_settings JSON with Gson, then overwrites title, description, ids, order and
     * a signed audio URL from the step row itself.
     */
    private fun parseStepData(stepTour: TourSteps?): PLayerEventData? {

        val data = Gson().fromJson(stepTour?.step_settings, PLayerEventData::class.java)
        if (stepTour != null) {
            data.stepTitle = stepTour.step_title
            data.audioUrl = stepTour.step_audio + appSessionManager.user?.cdnSignature
            data.tour_id = stepTour.tour_id
            data.application_id = stepTour.application_id
            data.step_id = stepTour.step_id
            data.step_order = stepTour.step_order
            data.stepDescription = stepTour.step_description
        }
        return data
    }

    /**
     * Shows the inline step at once when its target view is found and visible on screen, starting
     * its timing there; otherwise polls each second through startTooltipTimer.
     */
    private fun playInlineStep(stepTour: TourSteps?) {
        val data = parseStepData(stepTour)
        retryCount = 0
        if (data != null) {
            val targetView = viewHelper.getCurrentActivity()?.let {
                viewHelper.findMatchingView(it, viewHelper.getRootView(), data)
            }
            if (targetView != null && viewHelper.isViewVisibleOnScreen(targetView)) {
                cancelStepTimer()
                stepStartTime = System.currentTimeMillis()
                previousStepTime = System.currentTimeMillis()
                playStepAudio(targetView, data)
            } else {
                if (stepTimer == null) {
                    stepTimer = Timer()
                }
                startTooltipTimer(data)
            }
        }
    }

    //Remove inline tooltip if it is displayed
    private fun removeTooltipView() {
        val rootView: ViewGroup? = viewHelper.getRootView()
        val tooltipView = rootView?.findViewWithTag<View>(GuideConstants.tooltipTag)

        rootView?.removeView(tooltipView)
    }

    private fun scrollParentsToView(
        parentScrollableViews: ArrayList<View>,
        viewGroup: ViewGroup?,
        targetView: View?): ArrayList<View>? {
        if (viewGroup == null || targetView == null) return null

        val childCount = viewGroup.childCount
        val rect = viewHelper.getViewBounds(targetView)
        val rootView = viewGroup.findViewById<ViewGroup>(android.R.id.content)
        for (i in 0 until childCount) {

            val childView: View = viewGroup.getChildAt(i)

            if (childView is ViewGroup && childView is NestedScrollView) {

                childView.smoothScrollTo(0, rect.bottom)
                parentScrollableViews.add(targetView)

            } else if (childView is ViewGroup && childView is ScrollView) {

                childView.smoothScrollTo(0, rect.bottom)
                parentScrollableViews.add(targetView)
            }

            // Only the first child ViewGroup is searched further
            if (childView is ViewGroup) {
                return scrollParentsToView(parentScrollableViews, childView, targetView)
            }
        }
        return parentScrollableViews
    }

    /**
     * purge drops cancelled tasks and cancel lets a running task finish but schedules nothing
     * more; nulling makes the next scheduler build a new Timer, since a cancelled one throws on
     * schedule.
     */
    private fun cancelStepTimer() {
        stepTimer?.purge()
        stepTimer?.cancel()
        stepTimer = null
    }

    /**
     * Plays the step audio for a visible target and shows the tooltip when the audio is prepared,
     * or right away if the audio fails; completion does nothing, so advancing is left to the
     * tooltip. A target not on screen restarts polling while retryCount is below 10.
     */
    private fun playStepAudio(view: View, data: PLayerEventData) {
        if (!PlayerService.running) {
            cancelStepTimer()
            return
        }
        if (viewHelper.isViewVisibleOnScreen(view)) {

            // Try to scroll if view is on recyclerview
            if (view.parent.parent.parent is RecyclerView) {
                val recyclerView = view.parent.parent.parent as RecyclerView
                // The target's grandparent is taken as the list item, so its adapter position is
                // the one scrolled to; errors from scrolling are only logged in debug builds.
                val viewPosition = recyclerView.getChildAdapterPosition(view.parent.parent as View)
                try {
                    recyclerView.smoothScrollToPosition(viewPosition)
                } catch (e: Exception) {
                    if (CommonUtil.isDebugEnvironment)
                        Timber.e("Exception caught in playStep %s", e.message)
                }
            }

            val playerController = AudioPlayerManager.obtainInstance(viewHelper.getCurrentActivity())
            playerController?.playAudioWithCallback(data.audioUrl, object : PlayerCallback {
                override fun onPrepared(mediaPlayer: MediaPlayer?) {
                    // The target is looked up again, since the screen may have changed while the
                    // audio prepared; if it is gone, the no-element dialog is shown instead.
                    if (findStepTargetView(data) != null) {
                        showTooltipAfterLayout(data, view)
                    } else {
                        showNoElementDialog()
                    }
                }

                override fun onCompletion(mediaPlayer: MediaPlayer?) {
                }

                override fun onError() {
                    showTooltipAfterLayout(data, view)
                }
            })
        } else if (retryCount < 10) {
            startTooltipTimer(data)
        }
    }

    private fun findStepTargetView(data: PLayerEventData?): View? {
        return viewHelper.getCurrentActivity()?.let {
            viewHelper.findMatchingView(it, viewHelper.getRootView(), data)
        }
    }

    /**
     * Posts the tooltip 10 ms later; hiding it records the step's timing and advances the tour.
     */
    private fun showTooltipAfterLayout(data: PLayerEventData, view: View) {
        if (!PlayerService.running) {
            tearDownGuide()
            return
        }

        Handler(Looper.getMainLooper()).postDelayed({
            val shown = showInlineTooltip(
                viewHelper.getCurrentActivity(),
                data,
                data.stepDescription,
                view,
                viewHelper.getRootView(),
                object : Tooltip.OnHideListener {
                    override fun onHide() {
                        recordStepEvent(data)
                        addNextStep()
                    }
                })
            if (!shown) {
                if (stepTimer == null) {
                    stepTimer = Timer()
                }
                startTooltipTimer(data)
            }
        }, 10)
    }

    /**
     * Builds the tooltip content, anchors it to the target and registers a decor layout listener
     * that re-shows it on later layout passes. Its Next button, shown only for EditText or WebView
     * targets or on the last step, hides the tooltip and so triggers the onHide listener.
     */
    private fun showInlineTooltip(context: Context?, data: PLayerEventData?, text: String?, targetView: View, layoutRoot: ViewGroup?, listener: Tooltip.OnHideListener): Boolean {
        val inflater = LayoutInflater.from(context)
        val customView = inflater.inflate(R.layout.ipsdk_player_tooltipview, null)

        val tvTooltipTitle = customView.findViewById<AppCompatTextView>(R.id.tvTooltipTitle)
        tvTooltipTitle.text = data?.stepTitle
        val tvTooltipDescription = customView.findViewById<AppCompatTextView>(R.id.tvTooltipDescription)
        tvTooltipDescription.visibility = View.VISIBLE
        tvTooltipDescription.text = text
        val btCallNextStep = customView.findViewById<AppCompatTextView>(R.id.btCallNextStep)
        val tvMessageStepNo = customView.findViewById<AppCompatTextView>(R.id.btMessageStepNo)

        btCallNextStep?.isAllCaps = false

        val iconView = customView.findViewById<AppCompatImageView>(R.id.iv_inlineStepPlayer_close)
        iconView.visibility = View.VISIBLE
        // The close icon releases any video player, reports progress while the guide still runs,
        // and stops the service.
        iconView.setOnClickListener {
            releasePlayer()
            reportPendingStep()
            stopSelf()
        }

        val steps = tourSteps

        tvMessageStepNo.visibility = View.VISIBLE
        data?.let {
            tvMessageStepNo.text = formatStepCounter(it.step_order, steps.size)
        }

        val isInputTarget: Boolean
        // Text and web targets get a visible Next button, take focus and make the tooltip
        // focusable; other targets get no Next button.
        if (targetView !is EditText && targetView !is WebView) {
            btCallNextStep.visibility = View.GONE
            isInputTarget = false
        } else {
            btCallNextStep.visibility = View.VISIBLE
            isInputTarget = true
            targetView.requestFocus()
        }

        // On the last step the button is shown as Finish, whatever the target type.
        if (stepIterator != null && !stepIterator!!.hasNext()) {
            btCallNextStep?.visibility = View.VISIBLE
            btCallNextStep?.text = getString(R.string.ipsdk_finish_step)
        }

        // The later check wins, so 4 overrides TOP. With a root height of 2000 and a target top of
        // 1200, 1200 > 1000 gives TOP, unless isAbove80Percent also holds.
        var orientation = BubbleView.BOTTOM
        val bounds = viewHelper.getViewBounds(targetView)
        if (bounds.top > (layoutRoot!!.measuredHeight / 2)) {
            orientation = BubbleView.TOP
        }
        if (viewHelper.isAbove80Percent(layoutRoot.measuredHeight, targetView.measuredHeight)) {
            orientation = 4
        }

        val tooltip = Tooltip.Builder(context!!)
            .anchor(targetView, orientation)
            .content(customView)
            .container(layoutRoot)
            .nextButton(btCallNextStep)
            .closeButton(iconView)
            .withArrow(true)
            .focusable(isInputTarget)
            .cancelable(false)
            .outsideTouchable(false)
            .onHideListener(listener)
            .decoration(Tooltip.Decoration(35, 30, Color.WHITE))
            .show()
        // The tag lets removeTooltipView and retryInlineTooltip find this tooltip in the root
        // view.
        tooltip?.tag = GuideConstants.tooltipTag

        // Hiding fires the onHide listener from showTooltipAfterLayout, which records timing and
        // calls addNextStep.
        btCallNextStep.setOnClickListener {
            tooltip?.hide()
        }

        // Both branches retry, so every layout pass of the decor view leads to retryInlineTooltip.
        // With a decor height of 2400, the comparison threshold is about 335.8 px.
        // Each show replaces the listener of the previous one, and skips the layout pass its own attach
        // brings (the tooltip is in the decor view's tree): re-showing on that pass would never end.
        val decorObserver = viewHelper.getCurrentActivity()?.window?.decorView?.viewTreeObserver
        layoutListener?.let { decorObserver?.removeOnGlobalLayoutListener(it) }
        var ownLayoutPass = true
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            if (ownLayoutPass) {
                ownLayoutPass = false
                return@OnGlobalLayoutListener
            }
            val rect = Rect()
            viewHelper.getCurrentActivity()?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
            val decorHeight = viewHelper.getCurrentActivity()?.window?.decorView?.height
            if (decorHeight != null) {
                if (decorHeight - rect.bottom > decorHeight * 0.1399) {
                    retryInlineTooltip(context, data, text, targetView, layoutRoot, listener)
                } else {
                    retryInlineTooltip(context, data, text, targetView, layoutRoot, listener)
                }
            }
        }.also { decorObserver?.addOnGlobalLayoutListener(it) }
        return true

    }

    /**
     * Debounces re-shows: each call drops every pending mainHandler task and posts a new one 1 ms
     * later, so a burst of layout passes ends in one re-show. It acts only while the guide runs
     * and the tooltip's step is still the current one, and only replaces a tooltip that is shown
     * and whose target can still be found.
     */
    private fun retryInlineTooltip(context: Context?, data: PLayerEventData?, text: String?, targetView: View, layoutRoot: ViewGroup?, listener: Tooltip.OnHideListener) {
        if (currentStep?.step_id == data?.step_id && isRunning()) {
            mainHandler.removeCallbacksAndMessages(null)
            mainHandler.postDelayed({
                val shownTooltip = viewHelper.getRootView()?.findViewWithTag<Tooltip>(GuideConstants.tooltipTag)
                if (shownTooltip != null && shownTooltip.isShown) {
                    viewHelper.getRootView()?.removeView(shownTooltip)
                    if (findStepTargetView(data) != null && data != null) {
                        showInlineTooltip(context, data, text, targetView, layoutRoot, listener)
                    }
                }
            }, 1)
        }
    }

    // Retries once per second until the target view is visible, at most about ten times
    private fun startTooltipTimer(data: PLayerEventData) {
        if (!PlayerService.running) {
            tearDownGuide()
            return
        }
        // Every tick counts, the first at once and then one each 1000 ms; a visible target resets
        // the count, cancels polling and plays the audio, while the 11th failed tick shows the
        // no-element dialog.
        stepTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                retryCount++
                hideStepOverlay()
                val targetView = viewHelper.findMatchingView(viewHelper.getCurrentActivity(), viewHelper.getRootView(), data)
                if (targetView != null && viewHelper.isViewVisibleOnScreen(targetView)) {
                    retryCount = 0
                    cancelStepTimer()
                    playStepAudio(targetView, data)
                } else {
                    if (targetView != null) {
                        findParentView(targetView, targetView)
                    }

                    if (stepTimer == null) {
                        stepTimer = Timer()
                    }

                    if (retryCount > 10) {
                        cancelStepTimer()
                        showNoElementDialog()
                    }
                }
            }
        }, 0, 1000)
    }

    /**
     * Example: step_order "2" with 5 steps gives "2/5" followed by the counter suffix string.
     */
    private fun formatStepCounter(stepOrder: String?, size: Int): String {
        return "$stepOrder/$size ${getString(R.string.ipsdk_step_counter_suffix)}"
    }

    /**
     * Posted to the main looper because the polling timers call it from the Timer thread; OK on
     * the dialog stops the service.
     */
    private fun showNoElementDialog() {
        Handler(Looper.getMainLooper()).post {
            CommonUtil.showAlertDialog(
                viewHelper.getCurrentActivity(),
                getString(R.string.no_element_found),
                getString(R.string.ipsdk_ok),
                DialogInterface.OnClickListener { _, _ -> stopSelf() },
                false
            )
        }
    }

    /**
     * Clears the running flag first, so pending timer ticks, delayed posts and callbacks that
     * check it stop; then it cancels handlers, timer and player, removes the step views and the
     * foreground notification, stops audio, unregisters the receiver from both actions, removes
     * the tooltip and restores the overlay.
     */
    private fun tearDownGuide() {

        // stop guide running flag
        PlayerService.running = false

        currentStep = null

        mainHandler.removeCallbacksAndMessages(null)

        cancelHideHandler()

        cancelStepTimer()

        releasePlayer()

        removeStepViews()

        // stopForeground with STOP_FOREGROUND_REMOVE needs Android N; on older versions this call
        // is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }

        if (viewHelper.getCurrentActivity() != null) {
            val playerController = AudioPlayerManager.obtainInstance(viewHelper.getCurrentActivity())
            playerController?.stopAudio()
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver)

        removeTooltipView()

        restoreStepOverlay()
    }

    /**
     * If the step overlay view exists, it is made visible again after 500 ms; otherwise the app's
     * activity lifecycle callback is replayed for the current activity. Either way the SDK tooltip
     * hidden at start is shown again.
     */
    private fun restoreStepOverlay() {
        val rootView: ViewGroup? = viewHelper.getRootView()
        val overlayView = rootView?.findViewById<View>(4989)

        if (overlayView != null) {
            Handler(Looper.getMainLooper()).postDelayed({
                showView(overlayView)
            }, 500)
        }
        if (overlayView == null) {
            viewHelper.getCurrentActivity()?.let {
                MGPlayerApplication.activityLifecycleCallback?.onActivityStarted(it)
            }
        }
        viewHelper.getCurrentActivity()?.let {
            PlayerSDKUtils.getInstance().showTooltip(it)
        }
    }

    private fun reportPendingStep() {
        reportStepProgress()
    }

    /**
     * Internal so MediaCompletionCallback can record a message step's timing; a null data records
     * nothing.
     */
    internal fun recordStepEvent(data: PLayerEventData?) {
        data?.let { recordStepTiming(it.step_id, it.stepTitle, it.step_order) }
    }

    /**
     * Writes one entry from previousStepTime to now; for example, a step shown at 10000 and
     * recorded at 14500 gives start 10000 and end 14500. currentStepDetail holds the latest entry.
     */
    private fun recordStepTiming(stepId: String?, stepName: String?, stepOrder: String?) {
        stepEndTime = System.currentTimeMillis()

        // Event step detail
        currentStepDetail =
        createStepDetail(stepId, stepName, stepOrder, previousStepTime, stepEndTime)

        stepDetails.add(currentStepDetail)
    }

    private fun createStepDetail(
        stepId: String?,
        stepName: String?,
        stepOrder: String?,
        stepStartTime: Long,
        stepEndTime: Long): InsightAnalyticsStepsDetail {
        // The constructor order here is order, id, name, start, end, which differs from this
        // method's parameter order.
        return InsightAnalyticsStepsDetail(
            stepOrder,
            stepId,
            stepName,
            stepStartTime,
            stepEndTime
        )
    }

    /**
     * Sends the completion report (flag 1) only when the step last shown is the final one in the
     * list; with 4 steps, currentStepIndex 4 takes the tour and application ids from tourSteps[3].
     * A guide started part way through still qualifies once it reaches the end.
     */
    private fun reportLastStep() {
        val index = currentStepIndex
        if (index != null && index > 0 && index == tourSteps.size) {
            sendInsightAnalytics(stepDetails, 1, tourSteps[index - 1].tour_id, tourSteps[index - 1].application_id)
        }
    }

    /**
     * Sends a partial report (flag 0) with the tour ids of the step last shown; it needs the
     * running flag, so callers run it before tearDownGuide.
     */
    private fun reportStepProgress() {
        // Report the steps played so far while the guide is still running
        if (PlayerService.running && !stopped && currentStepIndex != null) {
            val index = currentStepIndex!!
            // Guards against a stop request arriving before any guide has set tourSteps.
            if (::tourSteps.isInitialized) {
                sendInsightAnalytics(
                    stepDetails,
                    0,
                    tourSteps[index - 1].tour_id,
                    tourSteps[index - 1].application_id)
            }
        }
    }

    /**
     * Takes the event start and end from the first and last entries when they carry them, and
     * otherwise keeps the service's own values. A body is built only when there is a current
     * activity and a session id; otherwise nothing is sent.
     */
    private fun sendInsightAnalytics(stepDetails: ArrayList<InsightAnalyticsStepsDetail>, flag: Int, tourId: String?, appId: String?) {
        if (stepDetails.size > 0) {

            stepDetails[0].eventStartTime?.let { eventStartTime = it.toLong() }

            stepDetails[stepDetails.size - 1].eventEndTime?.let { eventEndTime = it.toLong() }

        }

        // Build the body to push
        val activity = viewHelper.getCurrentActivity()
        val session = sessionId
        val insightAnalyticsPushClientBody = if (activity != null && session != null) {
            AnalyticsBuilder.getOrCreateInstance()?.createStepsBody(
                user,
                appClientId,
                session,
                activity,
                stepDetails,
                tourId,
                appId,
                eventStartTime,
                eventEndTime,
                flag,
                "mi_guide_play",
                analyticsSource
            )
        } else {
            null
        }
        if (insightAnalyticsPushClientBody != null) {
            pushAnalyticsBody(insightAnalyticsPushClientBody)
        }
    }

    private fun pushAnalyticsBody(body: InsightAnalyticsPushClientBody) {
        // Recorded through SdkUtils.logBody before being handed to analyticsRepository.
        SdkUtils.logBody(this, body)
        analyticsRepository.pushAnalytics(body)
    }

    /**
     * Push results and errors are not acted on.
     */
    override fun onPushResponse(response: PushClientApiResponse) {
    }

    override fun onError(error: String?) {
    }

    /**
     * Only inline steps are rebuilt on a configuration change: the tooltip is removed and the same
     * step is shown again 1000 ms later, plus the 2000 ms inline delay in showStep, about 3 s in
     * all. The iterator is not advanced.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val data = currentStep
        if (data != null && data.step_type == "inline") {
            removeTooltipView()
            Handler(Looper.getMainLooper()).postDelayed({
                showStep(data)
            }, 1000)
        }
    }

    // Walks up the parent chain; returns null once a parent is missing or not a View
    fun findParentView(view: View, targetView: View): View? {
        val parentView: View
        try {
            parentView = view.parent as View
        } catch (e: Exception) {
            if (CommonUtil.isDebugEnvironment)
                Timber.e("Exception caught in findParentRecursively %s", e.message)
            return null
        }
        return findParentView(parentView, targetView)
    }

    /**
     * Teardown also runs here, after the stopSelf of any stop path.
     */
    override fun onDestroy() {
        super.onDestroy()
        tearDownGuide()
    }

    /**
     * Progress is reported before teardown, since reportStepProgress requires the running flag.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        reportStepProgress()
        tearDownGuide()
    }

    /**
     * Hides the step overlay, posting to the main looper because polling ticks call this from the
     * Timer thread, and hides the SDK tooltip; restoreStepOverlay undoes both.
     */
    fun hideStepOverlay() {
        val rootView: ViewGroup? = viewHelper.getRootView()
        val overlayView = rootView?.findViewById<View>(4989)
        if (overlayView != null) {
            Handler(Looper.getMainLooper()).post {
                hideView(overlayView)
            }
        }
        viewHelper.getCurrentActivity()?.let {

            PlayerSDKUtils.getInstance().hideTooltip(it)
        }
    }

    private fun hideView(placeView: View) {
        placeView.visibility = View.GONE
    }

    private fun showView(placeView: View) {
        placeView.visibility = View.VISIBLE
    }

    /**
     * Pausing keeps the player and its position; resumePlayer continues from there.
     */
    fun pausePlayer() {
        player?.let { p ->
            p.playWhenReady = false
            p.playbackState
        }
    }

    fun resumePlayer() {
        player?.let { p ->
            p.playWhenReady = true
            p.playbackState
        }
    }

    /**
     * Nulling the field after release lets later calls skip it and lets a later video step create
     * a new player.
     */
    fun releasePlayer() {
        player?.let { p ->
            p.release()
            player = null
        }
    }

    /**
     * The running flag is static, so isRunning gives the guide state to other code without an
     * instance; only this class can change it.
     */
    companion object {
        private var running: Boolean = false

        fun isRunning(): Boolean {
            return running
        }
    }
}
