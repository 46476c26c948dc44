/*
 * Holds the shared string keys, event names, content types, roles, endpoint URLs and numeric
 * settings used across the guide code, for example by InlineGuideLauncher. Most entries are const
 * val, which Kotlin inlines into each caller at compile time, so changing one needs its users
 * rebuilt. A few entries are plain var fields that can be changed at runtime. Values are compared
 * as plain strings, so entries with equal text are interchangeable.
 */
package app.guide.constants

object GuideConstants {
    const val enabled = true
    const val TOKEN_KEY = "token"
    const val EMAIL_ID_KEY = "email_id"
    const val MOBILE_TYPE = "mobile"
    const val PPT_TYPE = "ppt"
    const val VIDEO_TYPE = "video"

    const val SHOWME_PLAY_EVENT = "mi_showme_play"
    const val GUIDE_PLAY_EVENT = "mi_guide_play"
    const val TUTORIAL_GUIDE_PLAY_EVENT = "mi_tutorial_guide_play"
    const val SEARCH_EVENT = "mi_search"
    const val TOOLTIP_SHOWN_EVENT = "mi_tooltip_shown"
    const val CREATE_TUTORIAL_GUIDE_EVENT = "create_tutorial_guide"
    const val UPLOAD_TUTORIAL_SAME_TAB_EVENT = "upload_tutorial_guide_same_tab"
    const val GOOGLE_URL = "https://google.com"
    const val INLINE_TYPE = "inline"
    const val PDF_TYPE = "pdf"
    const val HTTP_PREFIX = "http://"
    const val HTTPS_PREFIX = "https://"
    const val PLATFORM_ANDROID = "Android"
    const val PLAYER_VERSION_PREFIX = "mgMobAndroidPlayer_v"
    const val PLAYER_VERSION = "1.0"
    const val PANEL_TYPE = "panel"
    const val EVENT_SOURCE_KEY = "event_source"
    const val PUSH_NOTIFICATION_SOURCE = "push_notification"
    /**
     * All three endpoints share one host and path prefix and end with a slash, so changing the
     * host means editing each of them.
     */
    const val CLIENT_REGISTER_URL = "https://v3-analytics.vendor.example/event/v1/client/register/"
    const val CLIENT_SECRET_URL = "https://v3-analytics.vendor.example/event/v1/client/secret/"
    const val PUSH_URL = "https://v3-analytics.vendor.example/event/v1/push/"

    const val TOUR_ID_KEY = "tour_id"
    const val TOUR_TITLE_KEY = "tour_title"
    const val SPACE = " "
    const val USER_ROLE = "user"
    const val DUAL_AUTH_ENABLED_KEY = "dual_auth_enable"
    const val CREATOR_ROLE = "creator"
    const val OWNER_ROLE = "owner"
    const val APP_ADMIN_ROLE = "app_admin"
    const val USER_TYPE = "user"
    const val MG_ADMIN_ROLE = "mg_admin"
    const val PARTNER_ADMIN_ROLE = "partner_admin"
    const val ORGANIZATION_KEY = "organization"

    /**
     * InlineGuideLauncher uses INLINE_GUIDE_PLAY_EVENT both as the broadcast action and as the
     * value stored under EVENT_EVENT_KEY.
     */
    const val EVENT_EVENT_KEY = "event_event"
    const val INLINE_GUIDE_PLAY_EVENT = "event_play_inline_guide"
    const val NAVIGATION_TYPE_KEY = "navigation_type"
    const val NAVIGATE_TO_STEP_LIST = "navigate_to_step_list"

    const val REQUEST_CODE_FIRST = 4989
    const val REQUEST_CODE_SECOND = 4988
    const val REQUEST_CODE_THIRD = 4987
    const val REQUEST_CODE_FOURTH  = 4987

    /**
     * Unlike the const entries above, these are mutable vars, so any code may reassign them and
     * later readers see the new value.
     */
    var tooltipTag = "ipsdk_tooltip_tag"
    @JvmField var appStatusEvent = "event_ipsdk_app_status"
    var updateScreenEvent = "event_ipsdk_update_screen"
    var forceUpdateScreenEvent = "event_ipsdk_force_update_screen"

    @JvmField var IS_APP_VISIBLE_KEY = "is_app_visible"
    @JvmField var STOP_SERVICE_ACTION = "stop_service"

    /**
     * Several entries share text with others, such as the three video values and the two top
     * values, so they compare equal; editing one leaves the others unchanged.
     */
    const val VIDEO_MEDIA_TYPE = "video"
    const val MOBILE_ANDROID_PLATFORM = "mobile_android"
    const val LOGOUT_EVENT = "mi_logout"
    const val INLINE_MEDIA_TYPE = "inline"
    const val MESSAGE_TYPE = "message"
    const val IMAGE_TYPE = "image"
    const val TOP_POSITION = "top"
    const val IMAGE_MEDIA_TYPE = "image"
    const val VIDEO_CONTENT_TYPE = "video"
    const val AUDIO_TYPE = "audio"
    const val VALUE_ONE = "1"
    const val ANDROID_SOURCE = "android"
    /**
     * The HTTP OK status code.
     */
    const val SUCCESS_CODE = 200
    const val NO_URL_VALUE = "no_url"
    /**
     * Two seconds, typed Long for millisecond delay APIs.
     */
    const val DELAY_MS  = 2000L
    const val DONT_SHOW_AGAIN_KEY  = "dont_show_again"
    const val WATCH_LATER_KEY   = "watch_later"
    const val OVERLAY_GUIDE_TYPE   = "overlay_guide"
    const val SMART_TIP_TYPE = "smartTip"
    const val LEFT_POSITION  = "left"
    const val TOP_EDGE = "top"
    const val RIGHT_POSITION = "right"
    const val BOTTOM_POSITION= "bottom"
    const val ON_SCREEN_LOAD_TRIGGER  = "on_screen_load"
    const val TEXT_TYPE = "text"
    const val PDF_MEDIA_TYPE = "pdf"
    const val ONBOARDING_TOUR_TYPE = "onboarding_tour"
    const val DISABLE_ELEMENT_ACTION = "disableElement"
}
