/*
 * Every flag defaults to false and frequencyNumber to null. Settings text without
 * mobileNotificationSettings gives a null here, and settings lacking a flag's key read that flag
 * as off.
 */
package org.zenvenix.player.restapi.model

/**
 * The parsed tour_settings JSON text of a tour. As in TutorialStepSettings, the property names are
 * the JSON keys. Only the mobile notification part is read.
 */
class TourSettings {
    var mobileNotificationSettings: MobileNotificationSettings? = null

    class MobileNotificationSettings {
        var isVideoNotification: Boolean = false
        var isFrequencyEnabled: Boolean = false
        var isAutoStartNotification: Boolean = false

        /**
         * How many times the notification is shown, as text such as "3".
         */
        var frequencyNumber: String? = null
    }
}
