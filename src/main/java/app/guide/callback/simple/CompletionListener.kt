/*
 * Signals completion without a result, or reports a possibly null error message.
 */
package app.guide.callback.simple

interface CompletionListener {

    fun onComplete()

    fun onError(error: String?)
}
