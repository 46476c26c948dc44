/*
 * Shows smart-tip overlays for the tours saved in the session. scheduleTours keeps the tours whose
 * URL, app name and type match the current activity, then shows their steps after a delay. Each
 * step's JSON settings become PLayerEventData, which is matched to an on-screen view. That view
 * then gets either a tinted, clickable overlay or an icon that toggles an IPSDKSmartTipView
 * bubble. A tour without steps is fetched through PlayerStepListRepository, and its callback saves
 * the result and renders it. Views are tied to a step by its parsed step id, used as view id, and
 * by a "tooltipTitle_<stepId>" tag, which removeTourSteps uses to remove them.
 */
package org.zenvenix.player.feature.tooltip

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.analytics.AppUtils
import app.analytics.ImageLoader
import app.net.api.ApiClient2
import app.player.tour.callback.TourCallback
import app.ui.player.views.PlayerViewUtils
import com.google.gson.Gson
import org.zenvenix.player.R
import org.zenvenix.player.accessibilityService.PLayerEventData
import org.zenvenix.player.feature.insights.LogGuideEvent
import org.zenvenix.player.feature.steplist.PlayerStepListRepository
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.restapi.model.TourSteps
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.popuptooltip.BubbleView
import org.zenvenix.player.util.popuptooltip.IPSDKSmartTipView

/**
 * Utility class responsible for creating, displaying, and managing smart tooltips
 * overlaid inside a player screen based on Tour & TourSteps configuration.
 *
 * Supports:
 * - Smart tooltip bubbles (arrows + messages)
 * - Guidance icons for on-screen interactions
 * - Element disabling overlays ("duct tape")
 */
class IPSDKPlayerTooltipUtils {

  private val viewHelper = PlayerViewUtils()  // Utility for view queries & bounding box detection
  private var container: ViewGroup? = null    // Parent container on which tooltips are rendered
  private lateinit var tour: Tour             // Current tour being displayed
  /**
   * Assigned only in showTour. The overlay, icon and bubble code all read it, so reaching them
   * before showTour has run throws UninitializedPropertyAccessException.
   */
  private lateinit var context: Context       // Activity context
  /**
   * In dp. createTipIcon converts it with CommonUtil.dpToPx for the icon size, and uses half of it
   * (integer division, 20) to centre the icon on an edge of the target.
   */
  private var iconSize = 40                   // Default icon size


  // ---------------------------------------------------------------------
  // MAIN ENTRY: SHOW A TOUR
  // ---------------------------------------------------------------------
  /**
   * Begin rendering tour steps.
   * If steps are missing, triggers synchronization request.
   */
  private fun showTour(newTour: Tour) {
    // Stored before the activity check, so the tour is recorded even when nothing is rendered.
    tour = newTour

    // Without a current activity there is no rendering and no sync.
    val activity = viewHelper.getCurrentActivity() ?: return
    context = activity
    // Captured once per tour. inflateTooltip and repositionTipIcon read this field to replace old
    // icons and to root the bubbles.
    container = viewHelper.getRootView()

    // Only a null step list triggers a fetch. An empty list renders nothing and requests nothing.
    if (tour.steps != null) {
      // Show each step one-by-one
      for (step in tour.steps) {
        showStep(step)
      }
    } else {
      // Request steps from backend if not already cached
      syncTours(context, tour.tour_id)
    }
  }


  // ---------------------------------------------------------------------
  // STEP RENDERING PROCESS
  // ---------------------------------------------------------------------
  private fun buildEventData(step: TourSteps?): PLayerEventData {
    val gson = Gson()

    // The step_settings JSON carries the matching criteria and smartTipInfo. The TourSteps fields
    // assigned below overwrite any same-named values parsed from it.
    val eventData = gson.fromJson(step?.step_settings, PLayerEventData::class.java)

    if (step !== null) {
      eventData.stepTitle = step.step_title
      eventData.tour_id = step.tour_id
      eventData.application_id = step.application_id
      eventData.step_id = step.step_id
      eventData.step_order = step.step_order
      eventData.stepDescription = step.step_description
    }

    return eventData
  }

  /**
   * Draws a tooltip only when findMatchingView returns a target that is visible on screen. Hidden
   * or unmatched targets are skipped silently.
   */
  private fun showStep(step: TourSteps) {
    val eventData = buildEventData(step);

    var mainView: View? = null

    val activity = viewHelper.getCurrentActivity()

    if (activity != null) {
      mainView = viewHelper.findMatchingView(activity, viewHelper.getRootView(), eventData)
    }

    if (mainView != null && viewHelper.isViewVisibleOnScreen(mainView)) {
      showStepTooltip(mainView, eventData)
    }

    // Adds another global layout listener to the root on every call. Its callback is empty, so its
    // only effect is the tag bookkeeping done in dispatchVisibilityChange.
    viewHelper.getRootView()?.let {
      observeVisibilityChanges(it) {}
    }
  }

  // ---------------------------------------------------------------------
  // TOOLTIP RENDERING & INTERACTION
  // ---------------------------------------------------------------------

  private fun showStepTooltip(view: View, eventData: PLayerEventData) {
    showTooltipView(eventData, view)
  }

  /**
   * Observes visibility changes such as scroll, layout shifts.
   */
  private fun observeVisibilityChanges(view: View, onVisible: (View) -> Unit) {
    // Fires on every layout pass. dispatchVisibilityChange reduces these to actual changes of
    // visibility.
    view.viewTreeObserver.addOnGlobalLayoutListener {
      dispatchVisibilityChange(view, onVisible)
    }
  }

  private fun showTooltipView(eventData: PLayerEventData, view: View) {
    inflateTooltip(
      viewHelper.getCurrentActivity(),
      eventData,
      eventData.stepDescription,
      view,
      viewHelper.getRootView()) {}
  }

  /**
   * Returns false for "disableElement", which gets an overlay and no icon. Returns true otherwise,
   * including when componentEventData is null and nothing is added.
   */
  private fun inflateTooltip(
    context: Context?,
    componentEventData: PLayerEventData?,
    stepDescription: String?,
    mainPinActiveView: View,
    containerView: ViewGroup?,
    param: () -> Unit
  ): Boolean {


    // Inflated without a parent, so the view has no layout params until adjustContainerWidth
    // assigns them.
    val tooltipView = LayoutInflater.from(context).inflate(R.layout.ipsdk_smarttip_view, null)

    val textView = tooltipView.findViewById<AppCompatTextView>(R.id.tvSmartTipTitle)

    // Set the tooltip message text
    textView.text = componentEventData?.smartTipInfo?.guidanceMessage

    // Handle main interaction type
    when (componentEventData?.smartTipInfo?.type) {
      "guidance" -> {
        // Do nothing more for guidance
      }

      "disableElement" -> {
        // The overlay needs a container. Without one, nothing is drawn for this step.
        if (containerView !== null) {
          // Cover the target element with a disabling overlay
          showDisableOverlay(
            mainPinActiveView,
            tooltipView,
            containerView,
            componentEventData
          )

        }
        return false
      }

      else -> {}
    }

    // "guidance" and any unrecognised type both reach this point and get an icon.
    if (componentEventData != null) {
      // Remove existing tooltip icon if present
      val existingTipIcon = container?.findViewById<View>(Integer.parseInt(componentEventData.step_id))
      if (existingTipIcon != null) {
        container?.removeView(existingTipIcon)
      }

      val tipIcon: ImageView = createTipIcon(
        componentEventData.smartTipInfo.smartTipIcon,
        componentEventData.smartTipInfo.smartTipIconPosition,
        mainPinActiveView,
        container
      )

      containerView?.addView(tipIcon)
      // The parsed step id becomes the icon's view id. It is how the lookup above finds and replaces
      // an earlier icon for the same step instead of stacking a duplicate, and how removeStepViews
      // finds it later. step_id must therefore be a decimal integer string, or Integer.parseInt
      // throws NumberFormatException.
      tipIcon.id = Integer.parseInt(componentEventData.step_id)
      tipIcon.tag = componentEventData
      // Matching the target's elevation keeps the icon at the same depth as the element it marks.
      tipIcon.translationZ = mainPinActiveView.translationZ

      // Auto-display tooltip message on screen load
      if (componentEventData.smartTipInfo.smartTipDisplayOn == "on_screen_load") {
        // The bubble is built in a later message on the main looper, after the icon has been added
        // to the container.
        Handler(Looper.getMainLooper()).postDelayed({
          repositionTipIcon(this, tipIcon, componentEventData, tooltipView)
        }, 10)
      }

      // Tap listener to open smart tip text
      tipIcon.setOnClickListener {
        // Each tap toggles the bubble: it dismisses an open one, or opens a new one.
        onTipIconClick(this, componentEventData, tipIcon, tooltipView, it)
      }
    }

    return true
  }

  /**
   * poolId receives the tour id from both callers. messageType tells icon taps ("guidance") apart
   * from overlay taps ("digital_duct_tape").
   */
  private fun logTooltipShown(stepId: String, poolId: String, messageType: String, appId: String) {
    val logGuideEvent = LogGuideEvent(this.context)

    logGuideEvent.addTooltipEvent(stepId, messageType, "https://google.com")

    logGuideEvent.callAnalyticsAPI(
      1,
      poolId,
      appId,
      "mi_tooltip_shown"
    )
  }

  /**
   * Disables an element visually by covering it with a tinted overlay.
   */
  private fun showDisableOverlay(
    mainPinActiveView: View, tooltipView: View, containerView: ViewGroup,
    componentEventData: PLayerEventData
  ) {

    // The overlay copies the target's bounds for its position and size, so it covers the element
    // only when getViewBounds returns coordinates relative to the container.
    val bounds = viewHelper.getViewBounds(mainPinActiveView)
    val disableView = View(context)

    disableView.x = bounds.left.toFloat()
    disableView.y = bounds.top.toFloat()

    // Color.parseColor throws IllegalArgumentException for an unrecognised color string in
    // disableElement.
    disableView.layoutParams =
      ViewGroup.LayoutParams(bounds.width(), bounds.height())

    // Background mask color
    disableView.setBackgroundColor(
      Color.parseColor(componentEventData.smartTipInfo.disableElement)
    )

    // Set transparency level
    disableView.alpha = (componentEventData.smartTipInfo.ductTapeOpacity) / 10f
    // Uses the same id scheme as the icons. This lets removeStepViews find an overlay as well as
    // an icon.
    disableView.id = Integer.parseInt(componentEventData.step_id)
    disableView.tag = componentEventData

    containerView.addView(disableView)

    // Display tooltip message when clicked
    disableView.setOnClickListener {
      onDuctTapeClick(disableView, componentEventData, containerView, it)

    }
  }


  /**
   * Reads any open bubble for the step now, before the delay. showDuctTapeTooltip then either
   * dismisses that bubble or builds a new one.
   */
  private fun scheduleTooltipTitle(
    tipIcon: View,
    mainTipPosition: Int,
    tooltipView: View,
    containerView: ViewGroup,
    stepId: String
  ) {
    val smartTipTitleView = viewHelper.getRootView()?.findViewWithTag<IPSDKSmartTipView>("tooltipTitle_"+stepId)

    Handler(Looper.getMainLooper()).postDelayed({
      showDuctTapeTooltip(tipIcon, mainTipPosition, tooltipView, containerView, smartTipTitleView, stepId)
    }, 10)
  }


  /**
   * Convert string position → int id
   */
  private fun parsePosition(pos: String?): Int {
    // Maps null or unknown positions to TOP, so a bubble always has a valid side.
    return when (pos) {
      "left" -> BubbleView.LEFT
      "top" -> BubbleView.TOP
      "right" -> BubbleView.RIGHT
      "bottom" -> BubbleView.BOTTOM
      else -> BubbleView.TOP
    }
  }

  /**
   * Display a visual SmartTipView arrow + bubble.
   */
  private fun showSmartTipView(
    mainView: View,
    mainTipPosition: Int,
    tooltipView: View,
    containerView: ViewGroup,
    stepId: String,
  ) {
    // Built with a white 35 by 30 arrow and no outside-touch dismissal, so a bubble stays open
    // until its icon is tapped again or the step is removed.
    val smartTipTitle = IPSDKSmartTipView.Builder(context)
      .anchorView(mainView, mainTipPosition)
      .contentView(tooltipView)
      .rootView(containerView)
      .dismissOnOutsideTouch(false)
      .showArrow(true)
      .animated(true)
      .modal(false)
      .transparentOverlay(true)
      .arrowConfig(IPSDKSmartTipView.ArrowConfig(35, 30, Color.WHITE
      )).build()
    // Later lookups find the bubble by this tag.
    smartTipTitle?.tag = "tooltipTitle_$stepId"
    smartTipTitle?.setPadding(10,3,10,3)
    val mainViewRect = viewHelper.getViewBounds(mainView)
    val containerRect = viewHelper.getViewBounds(containerView)

    // After 500 ms the bubble has been laid out, so its real bounds can be compared with the
    // container rect captured here.
    Handler(Looper.getMainLooper()).postDelayed({
      adjustContainerWidth(this, tooltipView, mainTipPosition, containerRect, mainViewRect)
    }, 500)

  }

  /**
   * Places the icon just outside the chosen edge of the target, centred along it. With density 2
   * the icon is 80 px. For "left" and a target at left 100, top 200, height 60: x = 100 - 80 = 20
   * and y = 200 + 30 - 40 = 190. Any other position string leaves the icon at its default offset.
   */
  private fun createTipIcon(
    iconName: String,
    smartTipIconPosition: String,
    mainUIView: View,
    container: ViewGroup?
  ): ImageView {

    // Bounds of the target view inside the parent activity view
    val targetRect: Rect = viewHelper.getViewBounds(mainUIView)
    val tipIcon = ImageView(context)

    tipIcon.layoutParams = LinearLayout.LayoutParams(
      CommonUtil.dpToPx(context, iconSize),
      CommonUtil.dpToPx(context, iconSize)
    )

    ImageLoader.loadImage(
      context, CommonUtil.resolveIconPath(context, iconName), tipIcon
    )

    val x = targetRect.left.toFloat()
    val y = targetRect.top.toFloat()

    when (smartTipIconPosition) {
      "left" -> {
        tipIcon.x = x - (CommonUtil.dpToPx(context, iconSize))
        tipIcon.y = y + targetRect.height() / 2 - (CommonUtil.dpToPx(context, iconSize / 2))
      }

      "right" -> {
        tipIcon.x = x + targetRect.width()
        tipIcon.y = y + targetRect.height() / 2 - (CommonUtil.dpToPx(context, iconSize / 2))
      }

      "top" -> {
        tipIcon.x = x + targetRect.width() / 2 - (CommonUtil.dpToPx(context, iconSize / 2))
        tipIcon.y = y - (CommonUtil.dpToPx(context, iconSize))
      }

      "bottom" -> {
        tipIcon.x = x + targetRect.width() / 2 - (CommonUtil.dpToPx(context, iconSize / 2))
        tipIcon.y = y + targetRect.height()
      }
    }

    return tipIcon
  }


  /**
   *  Request tour data synchronization from backend.
   *  Called only if the tour has no steps loaded.
   */
  private fun syncTours(context: Context, tourId: String) {

    // Initialize session manager
    val sessionManager = AppSessionManager(context)

    // When offline, nothing is requested and no retry is scheduled.
    if (AppUtils.hasInternetConnection(context)) {

      // Attach access token for authenticated API call
      ApiClient2.getInstance(context)
        ?.accessToken = (sessionManager.authInfo.accesstoken)


      // Initialize repository and set callback handler
      val playerStepListRepository = PlayerStepListRepository(context)
      // The callback holds this instance, so the fetched steps are drawn with the context and
      // container that showTour set.
      playerStepListRepository.setPlayerStepListInterface(
        TourPostCallback(
          sessionManager, this
        )
      )


      // Request tour steps from the server
      playerStepListRepository.loadSteps(tourId)

    }


  }

  private class TourPostCallback(
    private val sessionManager: AppSessionManager,
    private val playerTooltipUtils: IPSDKPlayerTooltipUtils
  ) :
    TourCallback {

    /**
     * Errors are ignored, and the tour stays without steps.
     */
    override fun onTourError(message: String?) {}

    override fun onTourPosted(tourDetails: TourPostTour) {

      val savedTours = sessionManager.tours

      for ((i, savedTour) in savedTours.withIndex()) {

        // Saved tour ids are strings, so the posted numeric id is converted before comparing.
        if (savedTour.tour_id == tourDetails.tour_id.toString()) {
          // Convert to JSON to map into Tour object
          val gson = Gson()
          val payload = gson.toJson(tourDetails)
          // The Gson round trip turns the posted TourPostTour into a Tour with the same JSON
          // fields, which replaces the saved entry.
          savedTours[i] = gson.fromJson(payload, Tour::class.java)

          // display the tour steps
          for (step in tourDetails.steps) {

            playerTooltipUtils.showStep(step)

          }
        }
      }

      //update the sessionManager
      sessionManager.tours = savedTours

    }
  }

  /**
   * Keeps only tours whose tour_url equals the activity's class name, whose app_name equals its
   * package, and whose tour_type contains "smartTip". A null or empty saved list gives an empty
   * result.
   */
  private fun getSmartTipTours(activity: Activity): List<Tour> {
    val smartTipTours = mutableListOf<Tour>()

    // Initialize session manager
    val sessionManager = AppSessionManager(activity)

    val tours = sessionManager.tours ?: mutableListOf()

    if (tours.isNotEmpty()) {
      // Keep the smartTip tours that belong to this activity
      smartTipTours.addAll(tours.filter { tour ->
        tour.tour_url == activity.javaClass.name &&
            tour.app_name == activity.packageName &&
            tour.tour_type.contains("smartTip")
      })

    }

    return smartTipTours

  }

  /**
   * Removes currently active SmartTip step from UI
   */
  private fun removeStepViews(activity: Activity, step: TourSteps) {

    val eventData = buildEventData(step)

    // The step id finds either the icon or the overlay, whichever was added. Bubbles are found by
    // tag instead.
    val mainPinView = viewHelper.getRootView()?.findViewById<View>(Integer.parseInt(eventData.step_id))

    val tooltipView = viewHelper.getRootView()?.findViewWithTag<IPSDKSmartTipView>("tooltipTitle_"+eventData.step_id)

    // ViewGroup.removeView has an effect only when the view is a direct child of the root.
    mainPinView?.let { viewHelper.getRootView()?.let { root -> root.removeView(it) } }

    tooltipView?.dismiss()

  }

  private fun showEachTour(
    tours: List<Tour>,
    tooltipUtils: IPSDKPlayerTooltipUtils
  ) {

    if (tours.isNotEmpty()) {

      for (tour in tours) {

        tooltipUtils.showTour(tour)

      }

    }
  }

  /**
   * Invokes the callback when the view's visibility differs from the last recorded one.
   */
  private fun dispatchVisibilityChange(view: View, onChangeVisibility: (View) -> Unit) {
    // Stores the last seen visibility in the view's tag. The first call, with a null tag, always
    // fires. Later calls fire only when the visibility changes, for example from VISIBLE to GONE.
    val visibility = view.visibility
    val previousVisibility = view.tag as Int?
    if (previousVisibility == null || previousVisibility.toInt() != visibility) {
      view.tag = view.visibility
      onChangeVisibility(view)
    }
  }

  /**
   * Does nothing when the container field is null. The bubble is anchored to the icon, not to the
   * target.
   */
  private fun repositionTipIcon(
    tooltipUtils: IPSDKPlayerTooltipUtils,
    tipIcon: ImageView,
    componentEventData: PLayerEventData,
    tooltipView: View
  ) {

    val containerView = tooltipUtils.container
    if (containerView != null) {
      tooltipUtils.showSmartTipView(
        tipIcon,
        parsePosition(componentEventData.smartTipInfo.smartTipTitlePosition),
        tooltipView,
        containerView,
        componentEventData.step_id
      )
    }

  }

  /**
   * Logs "mi_tooltip_shown" on every tap, including taps that close the bubble.
   */
  private fun onTipIconClick(
    tooltipUtils: IPSDKPlayerTooltipUtils, componentEventData: PLayerEventData,
    tipIcon: ImageView, tooltipView: View, clickedView: View
  ) {
    logTooltipShown(componentEventData.step_id, componentEventData.tour_id, "guidance", componentEventData.application_id)

    val smartTipTitleView = tooltipUtils.container?.findViewWithTag<IPSDKSmartTipView>("tooltipTitle_"+tipIcon.tag.let { (it as PLayerEventData).step_id })

    if (smartTipTitleView !== null) {
      smartTipTitleView.dismiss()
    } else {
      // Show the tooltip title for this icon
      if (tooltipUtils.container !== null) {
        val mainTipPosition = parsePosition(((tipIcon.tag as PLayerEventData).smartTipInfo.smartTipTitlePosition))
        tooltipUtils.showSmartTipView(
          tipIcon,
          mainTipPosition,
          tooltipView,
          containerView = tooltipUtils.container!!,
          tipIcon.tag.let { (it as PLayerEventData).step_id }
          )
      }
    }
  }

  /**
   * Inflates new content for each tap and fills it with ductTapeDescription instead of the
   * guidance message. The tap is always logged, but a bubble opens only when showDuctTapeOnClick
   * is true.
   */
  private fun onDuctTapeClick(
    disableView: View, componentEventData: PLayerEventData, containerView: ViewGroup, clickedView: View
  ) {

    val tooltipView = LayoutInflater.from(this.context).inflate(R.layout.ipsdk_smarttip_view, null)

    val textView = tooltipView.findViewById<AppCompatTextView>(R.id.tvSmartTipTitle)

    // Set the tooltip message text
    textView.text = (disableView.tag as PLayerEventData).smartTipInfo?.ductTapeDescription

    logTooltipShown((disableView.tag as PLayerEventData).step_id,
      (disableView.tag as PLayerEventData).tour_id,
      "digital_duct_tape",
      (disableView.tag as PLayerEventData).application_id)

    if ((disableView.tag as PLayerEventData).smartTipInfo.showDuctTapeOnClick)
        scheduleTooltipTitle(disableView, parsePosition(componentEventData.smartTipInfo.smartTipTitlePosition),
            tooltipView,
            containerView,
            componentEventData.step_id
        )
  }

  /**
   * Acts as a toggle. The builder is built only when no bubble for the step is open; otherwise the
   * open bubble is dismissed. Unlike showSmartTipView, this adds a margin of 10.
   */
  private fun showDuctTapeTooltip(
    disableView: View,
    mainTipPosition: Int,
    tooltipView: View,
    containerView: ViewGroup,
    smartTipTitleView: IPSDKSmartTipView?,
    stepId: String
  ) {
    val smartTipTitle =
      IPSDKSmartTipView.Builder(context)
        .anchorView(disableView, mainTipPosition)
        .contentView(tooltipView)
        .rootView(containerView)
        .dismissOnOutsideTouch(false)
        .showArrow(true).margin(10)
        .animated(true)
        .modal(false)
        .transparentOverlay(true)
        .arrowConfig(IPSDKSmartTipView.ArrowConfig(
          35, 30, Color.WHITE
        ))

    if (smartTipTitleView === null) {
      val smartTipTitleDisableElement = smartTipTitle.build()

      smartTipTitleDisableElement?.tag = "tooltipTitle_$stepId"

      smartTipTitleDisableElement?.setPadding(10,3,10,3)
    } else {
      smartTipTitleView.dismiss()
    }
  }


  /**
   * Adjust tooltip width when it exceeds the container bounds.
   */
  private fun adjustContainerWidth(
    tooltipUtils: IPSDKPlayerTooltipUtils,
    toolTipView: View,
    mainTipPosition: Int,
    containerRect: Rect,
    mainViewRect: Rect
  ) {
    // Measured 500 ms after the bubble was built, so these are the laid-out bounds of the content.
    val boundRect = tooltipUtils.viewHelper.getViewBounds(toolTipView)

    //Fix to force the smart tip element to fit the boundary of the container
    when (mainTipPosition) {
      BubbleView.TOP -> {
        toolTipView.layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
      }

      BubbleView.RIGHT -> {

        // Right overflow narrows the content to the space right of the target, less 70 px. For a
        // container right edge of 1080 and a target right edge of 700, the width is 310.
        if ((boundRect.right > containerRect.right)) {
          toolTipView.layoutParams = LinearLayout.LayoutParams(
            containerRect.right - mainViewRect.right - 70,
            LinearLayout.LayoutParams.WRAP_CONTENT
          )
        } else {
          toolTipView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
          )
        }

      }

      BubbleView.LEFT -> {

        // Left overflow narrows the content to the space left of the target, less 70 px. For a
        // target left of 400 and a container left of 0, the width is 330.
        if (boundRect.left < containerRect.left) {
          toolTipView.layoutParams = LinearLayout.LayoutParams(
            mainViewRect.left - containerRect.left - 70,
            LinearLayout.LayoutParams.WRAP_CONTENT
          )
        } else {
          toolTipView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
          )
        }
      }

      else -> {
        toolTipView.layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
      }
    }


  }

  /**
   * Filters tours against this activity now, then renders them after 3000 ms. At that point
   * showTour asks viewHelper for whatever activity is current.
   */
  fun scheduleTours(activity: Activity) {

    val tours = getSmartTipTours(activity)

    Handler(Looper.getMainLooper()).postDelayed({

      showEachTour(tours, this )

    }, 3000)

  }

  /**
   * Removes views only for steps already saved in the session. Tours whose steps are still null
   * are skipped.
   */
  fun removeTourSteps(activity: Activity) {

    val tours = getSmartTipTours(activity)

    for (tour in tours) {

      if (tour.steps !== null) {
        for (step in tour.steps) {
          removeStepViews(activity, step)
        }
      }

    }
  }

  companion object {
    /**
     * Each call returns an instance with its own container, tour and context state.
     */
    fun create(): IPSDKPlayerTooltipUtils {
      return IPSDKPlayerTooltipUtils()
    }
  }

}
