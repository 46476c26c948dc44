/*
 * Holds the notification state of one tour: its status text, how often it was shown and a
 * watch-later time. Both numbers start at 0.
 */
package org.zenvenix.player.restapi.model

/**
 * Stored per tour id. No SerializedName here: the property names are the JSON keys, and the
 * notification list reads "notificationStatus" and "notificationDisplayCount" by name.
 */
class NotificationStatus {
    var notificationStatus: String? = null
    var tourId: String? = null
    var notificationDisplayCount: Int = 0
    var watchLaterTime: Long = 0L
}
