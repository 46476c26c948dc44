// The example run, the README's start command `mvn -B test -Dtest=ExampleHostRun` (left out of the normal test
// run by the pom): the example host under Robolectric against the server stand-in (stubs/server). Prints the user
// the SDK logged in, the launcher button on the host screen and its badge, and, after a tap on the button, the
// guide titles of the home screen.
package org.zenvenix.player.example

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.zenvenix.player.R
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.stubs.server.StandInServer
import org.zenvenix.player.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {

    /** Runs the main looper (and the SDK's delayed posts) while the SDK's background work goes on, up to 30 s. */
    private fun waitFor(what: String, server: StandInServer, done: () -> Boolean) {
        // The deadline is checked on each pass, and the failure lists the requests served so far.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; requests served: ${server.requests}" }
            // Each pass advances the main looper 100 ms, then sleeps 20 ms of real time so that
            // background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val server = StandInServer().start()
        // The SDK reads the server URL from this system property, which is cleared in finally even
        // if the run fails.
        System.setProperty("player.server.url", server.url)
        try {
            // Granted at install on a device (a normal permission); Robolectric grants it on request only.
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
            // On a device the manifest's startup provider initializes WorkManager (the guide list schedules the sync).
            try { WorkManager.getInstance(app) } catch (e: IllegalStateException) { WorkManager.initialize(app, Configuration.Builder().build()) }
            val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
            val session = AppSessionManager(host)
            val decor = host.window.decorView
            // Login is done once the user and organization JSON are saved and the decor view holds
            // a view with id 4989, which the run then uses as the launcher button.
            waitFor("the login", server) { session.user != null && session.orgJson != null && decor.findViewById<View>(4989) != null }
            val user = session.user
            println("Logged in: ${user.firstName} ${user.lastName} <${user.userEmail}>, user ${user.userId} of organization ${user.organizationId}")

            val button = decor.findViewById<View>(4989)!!
            // The badge may be absent, in which case it prints as hidden.
            val badge = button.findViewById<View>(R.id.tv_binaryIndicator)
            println("Launcher button on ${host.javaClass.simpleName}: ${if (button.visibility == View.VISIBLE) "shown" else "hidden"}" +
                ", badge ${if (badge?.visibility == View.VISIBLE) "shown" else "hidden"}")

            button.performClick()
            // The click only records the started intent; the home activity is built from it.
            val intent = shadowOf(host.application).nextStartedActivity
            val home = Robolectric.buildActivity(IPSDKPlayerHomeActivity::class.java, intent).setup().get()
            val list = home.findViewById<RecyclerView>(R.id.rv_guide_list)!!
            waitFor("the guide list", server) { (list.adapter?.itemCount ?: 0) > 0 }
            // The unchecked cast lets createViewHolder and bindViewHolder be called with a plain
            // ViewHolder.
            @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            // Each position is bound into a fresh holder of its own view type, so the titles cover
            // rows that were never laid out.
            val titles = (0 until adapter.itemCount).map { i ->
                val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
                adapter.bindViewHolder(holder, i)
                holder.itemView.findViewById<TextView>(R.id.tvTourTitle)!!.text.toString()
            }
            println("Guides for ${session.getCurrentUrl()}: ${titles.joinToString("; ")}")
        } finally {
            // Clears the property and stops the server whether or not the run succeeded.
            System.clearProperty("player.server.url")
            server.shutdown()
        }
    }
}
