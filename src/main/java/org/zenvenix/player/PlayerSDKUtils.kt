/*
 * Gathers player helpers behind one shared instance, so callers reach screens, tooltips,
 * notifications, tutorials, downloads and insights through a single object. Most methods forward
 * straight to another helper. The current screen is shared state kept in MGPlayerApplication and
 * read and written here. Every member is marked Keep so code shrinking does not remove or rename
 * it.
 */
package org.zenvenix.player

import android.app.Activity
import androidx.annotation.Keep
import app.guide.callback.InlineGuideLauncher
import app.notification.overlay.NotificationOverlayHelper
import app.notification.dialog.NotificationGuideDialog
import app.player.tutorial.TutorialHelper
import app.ui.player.views.PlayerViewUtils
import app.analytics.FileDownloader
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.insights.LogGuideEvent
import org.zenvenix.player.feature.tooltip.IPSDKPlayerTooltipUtils
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.MGPlayerApplication

class PlayerSDKUtils {

    @Keep
    fun getCurrentScreen(): Activity {
        return MGPlayerApplication.currentScreenActivity
    }

    /**
     * Stores the activity that getCurrentScreen later returns.
     */
    @Keep
    fun setCurrentScreen(context: Activity) {
        MGPlayerApplication.currentScreenActivity = context
    }

    @Keep
    fun isBinaryIndicatorVisible(context: Activity): Boolean {
        // A new PlayerViewUtils is made on every call, and the answer is whether a tour exists for
        // the current app.
        val playerViewUtils = PlayerViewUtils()
        return playerViewUtils.isTourForCurrentApp(context)
    }

    @Keep
    fun isPlayerServiceIsRunning(): Boolean {
        return PlayerService.isRunning()
    }

    @Keep
    fun isNotificationIsVisible(): Boolean {
        return NotificationGuideDialog.isGuideShowing()
    }

    @Keep
    fun showTooltip(activity: Activity) {
        // Tours are scheduled only when a guide or a tooltip is active in this activity's session;
        // hideTooltip, by contrast, removes tour steps with no such check.
        if (AppSessionManager(activity).isGuideActive || AppSessionManager(activity).isTooltipActive) {
            IPSDKPlayerTooltipUtils.create().scheduleTours(activity)
        }
    }

    @Keep
    fun hideTooltip(activity: Activity) {
        IPSDKPlayerTooltipUtils.create().removeTourSteps(activity)
    }

    @Keep
    fun findNotification(activity: Activity) {
        NotificationOverlayHelper.showOverlayIfNeeded(activity)
    }

    @Keep
    fun showTutorialView(activity: Activity, tourJsonString: String) {
        TutorialHelper.showTutorial(activity, tourJsonString)
    }

    @Keep
    fun getFileData(filePath: String, downloadListener: FileDownloader.DownloadListener) {
        // Each call builds a new downloader tied to the given listener.
        val downloader = FileDownloader(downloadListener)
        downloader.download(filePath)
    }

    @Keep
    fun getInsightsObject(context: Activity): LogGuideEvent {
        return LogGuideEvent(context)
    }

    /**
     * stepIndex has a default but tourJsonString follows it, so Kotlin callers that omit stepIndex
     * must pass tourJsonString by name.
     */
    @Keep
    fun executeInlineSteps(context: Activity, stepIndex: Int = 0, tourJsonString: String) {
        // stepIndex is the 0-based index of the step the guide starts from
        InlineGuideLauncher.startInlineGuide(context, stepIndex, tourJsonString)
    }

    @Keep
    companion object {
        private var instance: PlayerSDKUtils? = null

        /**
         * Created on the first call and returned on every later call.
         */
        fun getInstance(): PlayerSDKUtils {
            if (instance == null) {
                instance = PlayerSDKUtils()
            }
            return instance!!
        }
    }
}
