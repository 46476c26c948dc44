/*
 * Bridges a Retrofit callback for a raw response body to an RxJava SingleSubscriber. A successful
 * body is parsed as a JSON object, and HTTP errors and transport failures are sent to onError.
 */
package app.net.api

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.SingleSubscriber

import timber.log.Timber

import java.io.IOException

class JsonBodyCallback(private val subscriber: SingleSubscriber<in JSONObject>,
                       private val manager: PlayerRestManager) : Callback<ResponseBody?> {

    /**
     * A 2xx reply whose body cannot be read, or is not a JSON object, still reaches onSuccess with
     * null, so callers must check for null.
     */
    override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
        if (response.isSuccessful) {
            try {
                val json = JSONObject(response.body()!!.string())
                subscriber.onSuccess(json)
            } catch (e: JSONException) {
                subscriber.onSuccess(null)
            } catch (e: IOException) {
                subscriber.onSuccess(null)
            }
        } else {
            // The error text is the first entry of the body's message array, as read by the
            // manager; it may be null.
            val message = manager.getMessageFromResponse(response.errorBody())
            Timber.e("Auto sync failed due to %s", message)
            subscriber.onError(Throwable(message))
        }
    }

    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
        Timber.e("Auto sync failed due to %s", t.toString())
        subscriber.onError(t)
    }

}
