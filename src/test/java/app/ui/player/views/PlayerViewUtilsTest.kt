/*
 * Tests how PlayerViewUtils finds views on OrdersActivity, a host-like screen with two "Create
 * order" buttons. It covers how the root view is resolved, first from the activity
 * MGPlayerApplication tracks and then from a shown dialog. It also covers matching a tour step,
 * parsed from PLayerEventData JSON, to a view by id and text or by content description, the
 * refusal of steps for another activity class, the id search under the decor view, and whether the
 * session's tours include one for this screen in this app.
 */
package app.ui.player.views

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.zenvenix.player.accessibilityService.PLayerEventData
import org.zenvenix.player.example.ExampleHostActivity
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.MGPlayerApplication

@RunWith(RobolectricTestRunner::class)
class PlayerViewUtilsTest {

    /** A host screen like the example's order screen, with a second "Create order" button. */
    class OrdersActivity : AppCompatActivity() {
        /**
         * The two buttons 7002 and 7005 share the text "Create order" and differ only by id, so a
         * match by text alone would be ambiguous.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
            super.onCreate(savedInstanceState)
            setContentView(ExampleHostActivity.screen(this, 7001, "Work orders",
                AppCompatButton(this).apply { id = 7002; text = "Create order" },
                AppCompatEditText(this).apply { id = 7003; hint = "Customer name"; contentDescription = "Customer" },
                AppCompatButton(this).apply { id = 7005; text = "Create order" }))
        }
    }

    private val utils = PlayerViewUtils()

    private fun step(settings: String) = Gson().fromJson(settings, PLayerEventData::class.java)

    @Test
    fun findMatchingViewFindsTheStepTargetOnTheScreenAndInAHostDialog() {
        val activity = Robolectric.buildActivity(OrdersActivity::class.java).setup().get()
        // Before any activity is tracked, no root view is returned.
        assertNull(utils.getRootView())
        MGPlayerApplication.trackActivity(activity)
        val screen = OrdersActivity::class.java.name
        val root = utils.getRootView()
        // With the activity tracked and nothing else shown, the root is the activity's decor view.
        assertSame(activity.window.decorView, root)

        val byTextAndId = step("""{"activityClassName":"$screen","resourceId":"7005","textList":["Create order"],
            "viewClassName":"androidx.appcompat.widget.AppCompatButton","content_desc":""}""")
        // The step names id 7005 and the text, so the match must be the second button and not 7002
        // with the same text; a null activity gives no match.
        assertSame(activity.findViewById<View>(7005), utils.findMatchingView(activity, root, byTextAndId))
        assertNull(utils.findMatchingView(null, root, byTextAndId))
        // With resourceId "0" and no text, only the content description "Customer" and the class
        // name identify the edit text 7003.
        val byDescription = step("""{"activityClassName":"$screen","resourceId":"0","textList":[],
            "viewClassName":"androidx.appcompat.widget.AppCompatEditText","content_desc":"Customer"}""")
        assertSame(activity.findViewById<View>(7003), utils.findMatchingView(activity, root, byDescription))
        val otherScreen = step("""{"activityClassName":"org.example.Other","resourceId":"7002","textList":["Create order"],"content_desc":""}""")
        // The step's activity class is not this screen, so there is no match even though a view
        // with id 7002 exists.
        assertNull(utils.findMatchingView(activity, root, otherScreen))
        assertFalse(utils.hasActiveRoot())

        // Showing a dialog and idling the looper makes getRootView return the dialog's window
        // root, and hasActiveRoot becomes true.
        AlertDialog.Builder(activity).setView(AppCompatButton(activity).apply { id = 7010; text = "Confirm" }).show()
        ShadowLooper.idleMainLooper()
        val dialogRoot = utils.getRootView()!!
        assertTrue(utils.hasActiveRoot())
        val inDialog = step("""{"activityClassName":"$screen","resourceId":"7010","textList":["Confirm"],
            "viewClassName":"androidx.appcompat.widget.AppCompatButton","content_desc":""}""")
        val target = utils.findMatchingView(activity, dialogRoot, inDialog)
        assertEquals("Confirm", (target as AppCompatButton).text)
        // The matched button lies inside the dialog's view tree, not the activity's.
        assertSame(dialogRoot, target.rootView)
    }

    @Test
    fun findChildViewsByIdSearchesTheGroupsAfterTheFirstNestedOne() {
        val activity = Robolectric.buildActivity(OrdersActivity::class.java).setup().get()
        // The decor view holds the screen's content before its action bar.
        val bar = activity.findViewById<View>(androidx.appcompat.R.id.action_bar)
        // Searches the whole decor view from an empty list and expects exactly the action bar view
        // back.
        val found = utils.findChildViewsById(ArrayList(), activity.window.decorView as ViewGroup, androidx.appcompat.R.id.action_bar)
        assertEquals(listOf(bar), found)
    }

    @Test
    fun isTourForCurrentAppNeedsThisScreenAndThisApp() {
        val activity = Robolectric.buildActivity(OrdersActivity::class.java).setup().get()
        val session = AppSessionManager(activity)
        // With no tours saved, the check is false.
        assertFalse(utils.isTourForCurrentApp(activity))
        fun tour(url: String, app: String) =
            Gson().fromJson("""{"tour_id":"1","tour_type":"guide","tour_url":"$url","app_name":"$app"}""", Tour::class.java)
        // Each tour meets only one of the two conditions, this screen's class as tour_url or this
        // package as app_name, so the check stays false until one tour meets both.
        session.tours = listOf(tour(OrdersActivity::class.java.name, "com.other.app"), tour("org.example.Other", activity.packageName))
        assertFalse(utils.isTourForCurrentApp(activity))
        session.tours = listOf(tour(OrdersActivity::class.java.name, activity.packageName))
        assertTrue(utils.isTourForCurrentApp(activity))
    }
}
