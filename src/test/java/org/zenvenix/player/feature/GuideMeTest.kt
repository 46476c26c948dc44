/*
 * Plays a full guide on a logged-in host activity under Robolectric. The SDK launcher opens the
 * home list, and the row's guide-me button starts PlayerService, which then lays each step over
 * the host's content or decor view. Robolectric starts nothing by itself, so the test takes each
 * started activity or service intent from the application shadow and builds it by hand. Steps, the
 * launcher and analytics pushes all change asynchronously, so each is awaited with sdk.waitFor.
 * The run ends with the finish toast, the service stopping itself and exactly one guide-play event
 * on sdk.server.
 */
package org.zenvenix.player.feature

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.guide.constants.GuideConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.zenvenix.player.R
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.support.SdkHost
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.popuptooltip.Tooltip

@RunWith(RobolectricTestRunner::class)
class GuideMeTest {
    private val sdk = SdkHost()

    /**
     * Every media source reports a 1000 ms duration and no preparation delay, so step audio and
     * video can prepare under the shadow media player.
     */
    @Before
    fun setUp() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

    @After
    fun tearDown() = sdk.close()

    /**
     * Dispatches a down and up pair at the centre of target through root, so the touch takes the
     * normal dispatch path, including any overlay that watches touches, which performClick would
     * skip. For a view at (100, 200) sized 80 by 40, the tap lands at (140, 220), and the up is
     * stamped 50 ms after the down.
     */
    private fun tap(root: View, target: View) {
        val at = IntArray(2)
        target.getLocationOnScreen(at)
        val x = at[0] + target.width / 2f
        val y = at[1] + target.height / 2f
        val now = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun guideMePlaysEveryStepOverTheHostAndPushesTheGuidePlay() {
        val hostController = sdk.startLoggedInController()
        val host = hostController.get()
        val session = AppSessionManager(host)
        // The app secret is only present once the session has fetched it, so the test waits for it
        // before anything that posts analytics.
        sdk.waitFor("the analytics client") { session.getAppSecret() != null }

        sdk.launcher(host)!!.performClick()
        // The launcher click only records a start request; the home activity is built here from
        // that intent.
        val homeController = Robolectric.buildActivity(IPSDKPlayerHomeActivity::class.java,
            shadowOf(sdk.app).nextStartedActivity).setup()
        val list = homeController.get().findViewById<RecyclerView>(R.id.rv_guide_list)
        sdk.waitFor("the guide list") { list.childCount > 0 }
        // The row is picked by its title rather than its position; first throws if no bound row
        // carries that title.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTourTitle).text == "Create a work order" }
        row.findViewById<View>(R.id.iv_guideMe).performClick()

        // peek leaves the intent queued, so the next line can take it.
        sdk.waitFor("the player service start") { shadowOf(sdk.app).peekNextStartedService() != null }
        val serviceIntent = shadowOf(sdk.app).nextStartedService
        assertEquals(PlayerService::class.java.name, serviceIntent.component!!.className)
        // Starting the guide finishes the home activity. Its controller is then taken down, and
        // the host is paused and resumed so that it passes through onResume again before the
        // service renders steps over it.
        assertTrue(homeController.get().isFinishing)
        homeController.pause().stop().destroy()
        hostController.pause().resume()
        val serviceController = Robolectric.buildService(PlayerService::class.java, serviceIntent).create().startCommand(0, 0)
        assertTrue(PlayerService.isRunning())

        val content = host.findViewById<ViewGroup>(android.R.id.content)
        // The step layouts are found by fixed ids under the content view; this waits until the
        // message layout under 4988 exists.
        sdk.waitFor("the message step") { content.findViewById<View>(4988) != null }
        val message = content.findViewById<View>(4988)
        assertEquals("Work orders", message.findViewById<TextView>(R.id.tvMessageTitle).text)
        assertEquals("1/4 steps", message.findViewById<TextView>(R.id.btMessageStepNo).text)
        sdk.idle(200)
        // After 200 ms of idle time, the launcher is hidden while a step is showing.
        assertEquals(View.GONE, sdk.launcher(host)!!.visibility)
        message.findViewById<View>(R.id.btMessageNextStep).performClick()

        val decor = host.window.decorView as ViewGroup
        // The tooltip is attached to the decor view, not the content view, and is found by
        // GuideConstants.tooltipTag.
        sdk.waitFor("the inline tooltip") { decor.findViewWithTag<View>(GuideConstants.tooltipTag) != null }
        val tooltip = decor.findViewWithTag<Tooltip>(GuideConstants.tooltipTag)
        assertEquals("Tap Create order to start a new order.", tooltip.findViewById<TextView>(R.id.tvTooltipDescription).text)
        assertEquals("2/4 steps", tooltip.findViewById<TextView>(R.id.btMessageStepNo).text)
        // This step advances when its target view 7002 on the host is touched, so the test sends a
        // real touch through tap() instead of calling performClick.
        tap(decor, host.findViewById(7002))

        // The image and video steps share container 4987, so each wait also checks for the child
        // that shows which step the container currently holds.
        sdk.waitFor("the image step") { content.findViewById<View>(4987)?.findViewById<View>(R.id.iv_imageStepPlayer_imageView) != null }
        assertNull(decor.findViewWithTag<View>(GuideConstants.tooltipTag))
        val image = content.findViewById<View>(4987)
        assertEquals("3/4 steps", image.findViewById<TextView>(R.id.tv_imageStepPlayer_imageStepNo).text)
        image.findViewById<View>(R.id.btn_imageStepPlayer_next).performClick()

        sdk.waitFor("the video step") { content.findViewById<View>(4987)?.findViewById<View>(R.id.epv_video_step_player) != null }
        val video = content.findViewById<View>(4987)
        assertEquals("Finish", video.findViewById<TextView>(R.id.btn_imageStepPlayer_next).text)
        video.findViewById<View>(R.id.btn_imageStepPlayer_next).performClick()

        assertEquals("Guide finished", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(serviceController.get()).isStoppedBySelf)
        // single() asserts that exactly one guide-play event was recorded; "guide_complete":1 and
        // four "step_id" keys match the four steps played.
        sdk.waitFor("the guide-play push") { sdk.server.events.any { it.eventType == "mi_guide_play" } }
        val push = sdk.server.events.single { it.eventType == "mi_guide_play" }
        assertEquals("501", push.entityCode)
        assertTrue(push.json.contains("\"guide_complete\":1"))
        assertEquals(4, Regex("\"step_id\"").findAll(push.json).count())

        serviceController.destroy()
        // The launcher becomes visible again only after the service is destroyed.
        sdk.waitFor("the launcher back") { sdk.launcher(host)!!.visibility == View.VISIBLE }
    }
}
