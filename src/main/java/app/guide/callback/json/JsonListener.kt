/*
 * Receives JSONObject responses, a completion signal, or a nullable error.
 */
package app.guide.callback.json

import org.json.JSONObject

interface JsonListener {
    fun onJsonResponse(json: JSONObject)

    fun onComplete()
    fun onError(error: String?)

}
