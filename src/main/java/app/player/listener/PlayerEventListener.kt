/*
 * Three callbacks an observer implements for show, hide and message events.
 */
package app.player.listener

interface PlayerEventListener {
    fun onShow()
    fun onMessage(errorMsg: String?)
    fun onHide()
}
