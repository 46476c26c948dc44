/*
 * Base class for fragments that adds fragment transaction helpers, error and toast display, and a
 * lookup cache for views. Every helper works on the activity's fragment manager except
 * pushChildToBackStack, which uses this fragment's child manager. Some helpers commit with
 * commitAllowingStateLoss and others with commit, which throws once the activity state is saved.
 * Because they call requireActivity or requireContext, the helpers must run while the fragment is
 * attached.
 */
package app.guide.fragment

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.analytics.AppUtils
import org.zenvenix.player.R
import org.zenvenix.player.util.CommonUtil
import java.util.LinkedHashMap

open class BaseFragment : Fragment() {
    /**
     * Maps view ids to views from this fragment's layout; findCachedView fills it and
     * onDestroyView empties it.
     */
    @JvmField
    var viewCache: MutableMap<Int, View> = LinkedHashMap()
    
    private var screenWidth = 0
    private var screenHeight = 0

    /**
     * Stores the display size in the two fields and returns it with height at index 0 and width at
     * index 1.
     */
    private fun fetchScreenSize(): IntArray {
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
        return intArrayOf(screenHeight, screenWidth)
    }

    /**
     * Replaces the container's contents without a back stack entry, so Back cannot undo it; a null
     * fragment throws at the !! check.
     */
    fun replaceFragment(containerId: Int, fragment: Fragment?, tag: String?) {
        val fragmentTransaction =
            requireActivity().supportFragmentManager
                .beginTransaction()
        fragmentTransaction.replace(containerId, fragment!!, tag)
            .commitAllowingStateLoss()
    }

    /**
     * The back stack entry is named by the tag, so Back restores the previous fragment.
     */
    fun replaceFragmentWithBackStack(containerId: Int, fragment: Fragment?, tag: String?) {
        val fragmentTransaction =
            requireActivity().supportFragmentManager
                .beginTransaction()
        fragmentTransaction.replace(containerId, fragment!!, tag)
            .addToBackStack(tag)
            .commitAllowingStateLoss()
    }

    /**
     * Adds the fragment with no container id, so it gets no place in any view group; Back removes
     * it again.
     */
    fun pushToBackStack(fragment: Fragment?, tag: String?, backStackName: String?) {
        requireActivity().supportFragmentManager.beginTransaction().add(fragment!!, tag)
            .addToBackStack(backStackName)
            .commitAllowingStateLoss()
    }

    /**
     * Uses the child manager, so the added fragment belongs to this fragment and is torn down with
     * it.
     */
    fun pushChildToBackStack(fragment: Fragment?, tag: String?, backStackName: String?) {
        childFragmentManager.beginTransaction().add(fragment!!, tag)
            .addToBackStack(backStackName)
            .commitAllowingStateLoss()
    }

    /**
     * Same class replaces in place without a stack entry, so reopening one screen does not pile up
     * entries; a different class is pushed so Back returns to the old one.
     */
    fun replaceFragmentSmart(containerId: Int, newFragment: Fragment) {
        val fragmentManager = requireActivity().supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val currentFragment = fragmentManager.findFragmentById(containerId)

        if (currentFragment != null && currentFragment::class.java == newFragment::class.java) {
            transaction.replace(containerId, newFragment).commit()
        } else {
            transaction.replace(containerId, newFragment).addToBackStack(null).commit()
        }
    }

    fun addFragmentWithBackStack(containerId: Int, fragment: Fragment, tag: String?) {
        requireActivity().supportFragmentManager.beginTransaction().add(containerId, fragment, tag)
            .addToBackStack(tag).commit()
    }

    fun replaceFragmentByTag(containerId: Int, fragment: Fragment, tag: String?) {
        val fragmentManager = requireActivity().supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // The fragment that holds the tag, if any, is removed first.
        val prev: Fragment? = requireActivity().supportFragmentManager.findFragmentByTag(tag)
        prev?.let { transaction.remove(it) }
        // Adds rather than replaces, so any other fragment in the container stays underneath.
        transaction.add(containerId, fragment, tag).addToBackStack(tag).commit()
    }

    /**
     * Always targets R.id.container and adds no back stack entry.
     */
    fun replaceContainerFragment(fragment: Fragment?, tag: String?) {
        val fragmentTransaction =
            requireActivity().supportFragmentManager
                .beginTransaction()
        fragmentTransaction.replace(R.id.container, fragment!!, tag)
        fragmentTransaction.commitAllowingStateLoss()
    }

    fun popAndAddFragment(containerId: Int, fragment: Fragment, tag: String?) {
        // popBackStack is queued, not run at once; the add below is queued after it, so the top
        // entry is popped before the new fragment goes on.
        requireActivity().supportFragmentManager.popBackStack()
        requireActivity().supportFragmentManager.beginTransaction().add(containerId, fragment, tag)
            .addToBackStack(null).commit()
    }

    fun getFragmentArguments(): Bundle? {
        return arguments
    }

    open fun onFragmentShown() {}

    open fun onFragmentHidden() {}

    fun showToast(content: String) {
        Toast.makeText(requireContext(), content, Toast.LENGTH_SHORT).show()
    }

    /**
     * A null or blank message falls back to the no-internet text when offline, otherwise to a
     * general error text.
     */
    fun showErrorMessage(message: String?) {
        if (message.isNullOrBlank()) {
            if (!AppUtils.hasInternetConnection(requireActivity())) {
                CommonUtil.showMessage(requireActivity(), getString(R.string.no_internet_message))
            } else {
                CommonUtil.showMessage(requireActivity(), getString(R.string.some_thing_went_wrong))
            }
        } else {
            CommonUtil.showMessage(requireActivity(), message)
        }
    }

    open fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Misses are not cached, so a view added later is still found; returns null when the fragment
     * has no view.
     */
    open fun findCachedView(id: Int): View? {
        var cachedView = viewCache[id]
        if (cachedView == null) {
            cachedView = view?.findViewById(id)
            if (cachedView != null) {
                viewCache[id] = cachedView
            }
        }
        return cachedView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared here so the cache never holds views from a destroyed layout once the view is
        // recreated.
        clearViewCache()
    }
}
