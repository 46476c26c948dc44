/*
 * Runs a tour through PlayerSDKUtils.executeInlineSteps, which takes a start index and the tour as
 * JSON, and checks how PlayerService handles media when the app goes into the background. The app
 * is made to look hidden by changing the importance of the single process the shadow
 * ActivityManager reports and then pausing the host. In that state, step audio is released and
 * video playback is paused. Closing the video early stops the service and pushes a guide-play
 * event with guide_complete 0. A second run starts at index 1 with no user and is ended by the
 * foreground notification's content intent.
 */
package org.zenvenix.player.feature

import android.app.ActivityManager
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.analytics.AudioPlayerManager
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class InlineGuideTest {
    private val sdk = SdkHost()

    @Before
    fun setUp() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }

    @After
    fun tearDown() = sdk.close()

    @Test
    fun inlineStepsPlayStopMediaWhenTheAppIsHiddenReportAnEarlyStopAndStartAtTheGivenStep() {
        val hostController = sdk.startLoggedInController()
        val host = hostController.get()
        val session = AppSessionManager(host)
        sdk.waitFor("the analytics client") { session.getAppSecret() != null }
        val tour = session.tours.first { it.tour_id == "501" }
        // The tour object from session.tours is trimmed in place to its message and video steps,
        // in their original order; the service only receives the JSON made from it.
        tour.steps = tour.steps.filter { it.step_type == "message" || it.step_type == "video" }

        // Index 0 starts at the first remaining step, which makes "1/2 steps" the expected
        // counter.
        PlayerSDKUtils.getInstance().executeInlineSteps(host, 0, Gson().toJson(tour))
        val serviceIntent = shadowOf(sdk.app).nextStartedService
        assertEquals(PlayerService::class.java.name, serviceIntent.component!!.className)
        val serviceController = Robolectric.buildService(PlayerService::class.java, serviceIntent).create().startCommand(0, 0)
        val service = serviceController.get()
        assertTrue(PlayerSDKUtils.getInstance().isPlayerServiceIsRunning())

        val content = host.findViewById<ViewGroup>(android.R.id.content)
        sdk.waitFor("the message step") { content.findViewById<View>(4988) != null }
        assertEquals("1/2 steps", content.findViewById<TextView>(R.id.btMessageStepNo).text)
        assertTrue(AudioPlayerManager.player!!.isPlaying)
        val activityManager = sdk.app.getSystemService(ActivityManager::class.java)
        // single() requires exactly one running process. It is marked IMPORTANCE_CACHED and stored
        // back before the pause, so the pause finds the app in the background, and after 100 ms
        // the audio player has been released to null.
        val process = activityManager.runningAppProcesses.single()
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(activityManager).setProcesses(listOf(process))
        hostController.pause()
        sdk.idle(100)
        assertNull(AudioPlayerManager.player)

        // The same process object is set back to foreground importance before the host resumes.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        hostController.resume()
        content.findViewById<View>(R.id.btMessageNextStep).performClick()
        sdk.waitFor("the video step") { content.findViewById<View>(4987) != null }
        // exo_play is the ExoPlayer UI's play button; pressing it sets playWhenReady on the
        // service's player.
        content.findViewById<View>(com.google.android.exoplayer2.ui.R.id.exo_play).performClick()
        assertTrue(service.player!!.playWhenReady)
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        hostController.pause()
        sdk.idle(100)
        // Unlike the audio, the video player is kept in the background, with playWhenReady set to
        // false.
        assertFalse(service.player!!.playWhenReady)

        // Closing on step 2 of 2 ends the guide early, so the service stops itself and the push
        // carries guide_complete 0.
        content.findViewById<View>(R.id.iv_videoStepPlayer_close).performClick()
        assertTrue(shadowOf(service).isStoppedBySelf)
        sdk.waitFor("the guide-play push") { sdk.server.events.any { it.eventType == "mi_guide_play" } }
        val push = sdk.server.events.single { it.eventType == "mi_guide_play" }
        assertEquals("501", push.entityCode)
        assertTrue(push.json.contains("\"guide_complete\":0"))

        serviceController.destroy()
        assertFalse(PlayerSDKUtils.getInstance().isPlayerServiceIsRunning())

        // From step index 1 (the video), with no signed-in user; the tap-to-stop notification ends it.
        session.user = null
        PlayerSDKUtils.getInstance().executeInlineSteps(host, 1, Gson().toJson(tour))
        val again = Robolectric.buildService(PlayerService::class.java, shadowOf(sdk.app).nextStartedService).create().startCommand(0, 0)
        val notification = shadowOf(again.get()).lastForegroundNotification
        val channel = sdk.app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        // The channel of the foreground notification must not have IMPORTANCE_NONE, which would
        // hide it.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, channel.importance)
        sdk.waitFor("the first step") { content.findViewById<View>(4988) != null || content.findViewById<View>(4987) != null }
        // Starting at index 1 skips the message step, so layout 4988 never appears.
        assertNull(content.findViewById(4988))
        content.findViewById<View>(com.google.android.exoplayer2.ui.R.id.exo_play).performClick()
        assertTrue(again.get().player!!.playWhenReady)
        // Replaying the notification's saved content intent as a new start command releases the
        // player and stops the service.
        again.withIntent(shadowOf(notification.contentIntent).savedIntent).startCommand(0, 0)
        assertNull(again.get().player)
        assertTrue(shadowOf(again.get()).isStoppedBySelf)
    }
}
