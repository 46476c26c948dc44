// Test support: the server stand-in on loopback with the SDK's server setting pointed at it, the Android host's
// part that Robolectric leaves out (INTERNET granted as on install, the manifest's startup provider run), and a
// wait that runs the main looper while the SDK's background work goes on.
package org.zenvenix.player.support

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.zenvenix.player.R
import org.zenvenix.player.example.ExampleHostActivity
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.stubs.server.StandInServer
import org.zenvenix.player.util.AppSessionManager

/**
 * Made once per test instance: the constructor starts the server, points the SDK at it and runs
 * the startup provider, while close() clears the property and stops the server, so each test calls
 * close() when done.
 */
class SdkHost {
    val server = StandInServer().start()
    val app = RuntimeEnvironment.getApplication()

    init {
        // Set before the startup provider runs, so whatever it starts already sees this test's
        // server URL.
        System.setProperty("player.server.url", server.url)
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "org.zenvenix.player.androidx-startup")
    }

    /** Runs the main looper and its delayed posts until [done], up to 30 s. */
    fun waitFor(what: String, done: () -> Boolean) {
        // The deadline is wall-clock time; each round advances the looper clock by 100 ms, then
        // sleeps 20 ms of real time so background threads can answer, and a timeout reports the
        // requests the server saw.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; requests: ${server.requests}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Idles the main looper for [millis] of its clock (delayed posts run), letting background work go on. */
    fun idle(millis: Long) {
        // Whole 100 ms rounds, at least one: 250 gives two rounds (200 ms) and 50 gives one.
        repeat((millis / 100).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** The example host's first screen, which starts the SDK in onCreate (key login unless [intent] says otherwise). */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    fun start(intent: Intent? = null): ExampleHostActivity = start(ExampleHostActivity::class.java, intent)

    /** Starts the host and waits until the SDK has logged in, saved the org JSON and put its launcher button up. */
    fun startLoggedIn(): ExampleHostActivity {
        val host = start()
        val session = AppSessionManager(host)
        waitFor("the login") { session.user != null && session.orgJson != null && launcher(host) != null }
        return host
    }

    /** As [startLoggedIn], for a test that drives the host's lifecycle further (pause, resume, destroy). */
    fun startLoggedInController(): ActivityController<ExampleHostActivity> {
        val controller = Robolectric.buildActivity(ExampleHostActivity::class.java).setup()
        val session = AppSessionManager(controller.get())
        waitFor("the login") { session.user != null && session.orgJson != null && launcher(controller.get()) != null }
        return controller
    }

    /**
     * Finds the launcher by its fixed id anywhere under the decor view; null means the screen has
     * no button.
     */
    fun launcher(activity: Activity): View? = activity.window.decorView.findViewById(4989)

    /** Taps the launcher button on [screen] and builds the home screen it starts. */
    fun openHome(screen: Activity): IPSDKPlayerHomeActivity {
        launcher(screen)!!.performClick()
        // Robolectric records a started activity instead of launching it, so the home screen is
        // built from the intent the click recorded; nextStartedActivity also removes that intent
        // from the queue.
        return Robolectric.buildActivity(IPSDKPlayerHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /** The tour titles the home screen's guide list shows. */
    fun titles(home: Activity): List<String> {
        val list = home.findViewById<RecyclerView>(R.id.rv_guide_list)
        // Reads only the rows the list has attached now, without forcing a layout.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvTourTitle).text.toString() }
    }

    fun close() {
        System.clearProperty("player.server.url")
        server.shutdown()
    }
}
