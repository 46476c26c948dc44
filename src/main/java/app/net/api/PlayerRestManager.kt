/*
 * Wraps the player's REST calls in RxJava Singles: on every subscription, each Single hands a
 * Retrofit callback to the shared ApiClient and forwards the reply to its SingleSubscriber. One
 * manager lives in the companion object, built by the first getInstance call that is given a
 * Context, and building it stores the ApiClient2 and ApiClient services the methods use. For a
 * non-2xx reply, some methods use Gson to turn a JSON error body into the expected response type
 * and emit it through onSuccess. Others emit onError with the server's first message or the status
 * code. Every transport failure goes to onError.
 */
package app.net.api

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

import com.google.gson.Gson

import java.io.IOException

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject
import org.zenvenix.player.restapi.model.AllApplicationApiResponse
import org.zenvenix.player.restapi.model.ApplicationRequestData
import org.zenvenix.player.restapi.model.ApplicationResponse
import org.zenvenix.player.restapi.model.CDNSignatureResponse
import org.zenvenix.player.restapi.model.CategoryRequestData
import org.zenvenix.player.restapi.model.CategoryResponse
import org.zenvenix.player.restapi.model.ClientSecretApiResponse
import org.zenvenix.player.restapi.model.ClientSecretBody
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.LogInBody
import org.zenvenix.player.restapi.model.LogInOtpVerifyBody
import org.zenvenix.player.restapi.model.LogInResendOtpVerifyBody
import org.zenvenix.player.restapi.model.LogInResponse
import org.zenvenix.player.restapi.model.LogoutResponse
import org.zenvenix.player.restapi.model.OrgJsonResponse
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.RegisterClientApiResponse
import org.zenvenix.player.restapi.model.SSOLoginBody
import org.zenvenix.player.restapi.model.TourApiResponse
import org.zenvenix.player.restapi.model.TourListResponse
import org.zenvenix.player.restapi.model.TourRequest
import org.zenvenix.player.util.CommonUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.Single
import rx.SingleSubscriber

import timber.log.Timber

/**
 * The constructor is private, so code outside the class gets the manager only through getInstance;
 * the Context is held for the life of the singleton and reused by ssoLogIn.
 */
@Suppress("unused")
class PlayerRestManager  private constructor(@field:SuppressLint(
    value = ["StaticFieldLeak"]) private val context: Context) {

    /**
     * Both companion services are overwritten whenever an instance is built. The `!!` makes
     * construction throw if ApiClient2 returns no instance or has no apiClient.
     */
    init {
        // The same Context is handed to ApiClient2, and restServices is then taken from that
        // client, so right after construction both companion fields refer to one client.
        restfulService = ApiClient2.getInstance(context)!!
        restServices = restfulService.apiClient!!
    }

    /**
     * State shared by all calls. The three lateinit fields stay unset until the first successful
     * construction, and reading any of them earlier throws UninitializedPropertyAccessException.
     */
    companion object factory {
        private lateinit var restServices: ApiClient
        lateinit var restfulService: ApiClient2

        private lateinit var instance: PlayerRestManager

        @JvmStatic
        fun getInstance(context: Context?): PlayerRestManager {
            if (!::instance.isInitialized) {
                synchronized(PlayerRestManager::class.java) {
                    if (context != null) {
                        instance = PlayerRestManager(context)
                    }
                }
            }
            return instance
        }
    }

    /**
     * Reads the entire body as text and parses it as a JSON object. A read failure (IOException)
     * or non-object text (JSONException) is logged only when CommonUtil.DEBUG_MODE is set, and
     * yields null, which callers take as the cue to fall back to onError. A null body throws
     * NullPointerException from the !!, which neither catch handles.
     */
    private fun getResponse(body: ResponseBody?): JSONObject? {
        try {
            return JSONObject(body!!.string())
        } catch (ex: IOException) {
            if (CommonUtil.DEBUG_MODE) {
                Timber.e("Exception caught in getResponse %s", ex.message)
            }
        } catch (ex: JSONException) {
            if (CommonUtil.DEBUG_MODE) {
                Timber.e("Exception caught in getResponse %s", ex.message)
            }
        }
        return null
    }

    /**
     * Extracts the first entry of the "message" array in a JSON error body; for example,
     * {"message":["Invalid OTP","x"]} yields "Invalid OTP". A missing key or a non-array value
     * gives null through optJSONArray. An empty array makes getString(0) throw JSONException,
     * which is caught and also gives null. Internal visibility lets JsonBodyCallback in the same
     * module call it.
     */
    internal fun getMessageFromResponse(body: ResponseBody?): String? {
        try {
            val jsonObject = JSONObject(body!!.string())
            val jsonMessage = jsonObject.optJSONArray("message")
            return jsonMessage?.getString(0)
        } catch (ex: IOException) {
            if (CommonUtil.DEBUG_MODE) {
                Timber.e("Exception caught in getMessageFromResponse %s", ex.message)
            }
        } catch (ex: JSONException) {
            if (CommonUtil.DEBUG_MODE) {
                Timber.e("Exception caught in getMessageFromResponse %s", ex.message)
            }
        }
        return null
    }

    /**
     * Sends logInBody through signIn. A non-2xx reply whose error body is a JSON object is
     * converted to LogInResponse and emitted through onSuccess. Server-side rejections therefore
     * arrive as successes, and callers must inspect the returned fields; only non-JSON error
     * bodies reach onError.
     */
    fun logIn(logInBody: LogInBody?): Single<LogInResponse>? {
        return Single.create { singleSubscriber ->
            try {
                restServices.signIn(logInBody, object : Callback<LogInResponse?> {
                    override fun onResponse(call: Call<LogInResponse?>,
                                            response: Response<LogInResponse?>) {
                        if (response.isSuccessful) {
                            // The body is forwarded as is; Retrofit gives null here when a 2xx
                            // reply has no body, for example a 204, and the subscriber then
                            // receives null.
                            singleSubscriber.onSuccess(response.body())
                        } else {
                            // Kotlin assert is checked only when JVM assertions are enabled, so in
                            // a normal run this line does not keep a null error body from reaching
                            // getResponse.
                            assert(response.errorBody() != null)
                            val jsonObject = getResponse(response.errorBody())
                            if (jsonObject != null) {
                                // This local shadows the Retrofit response only inside the if
                                // branch; the else branch still reads errorBody from the outer
                                // response. Gson fills the LogInResponse fields whose names match
                                // keys in the error JSON and leaves the others unset.
                                val response = Gson().fromJson(
                                    jsonObject.toString(),
                                    LogInResponse::class.java)
                                singleSubscriber.onSuccess(response)
                            } else {
                                singleSubscriber.onError(
                                    Throwable(
                                        getMessageFromResponse(response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<LogInResponse?>, t: Throwable) {
                        Timber.e("logInBody API Response Failure ==>> " + t.message)
                        singleSubscriber.onError(t)
                    }
                })
            } catch (e: Exception) {
                // Exceptions thrown while signIn is being invoked are logged and fail the Single
                // with the same exception.
                Timber.e(e)
                singleSubscriber.onError(e)
            }
        }
    }

    /**
     * Converts error bodies the same way as logIn, but through the SSO sign-in service call.
     * ssoToken is stored as platformToken on the ApiClient2 instance before the request is made,
     * and is cleared once onResponse or onFailure runs.
     */
    fun ssoLogIn(logInBody: SSOLoginBody?,
                 ssoToken: String?): Single<LogInResponse>? {
        return Single.create { singleSubscriber ->
            try {
                // getInstance is called again with the held Context instead of using
                // restfulService; if it returns null, the token is skipped and the request still
                // goes out.
                ApiClient2.getInstance(context)?.platformToken = ssoToken
                restServices.signInEdcast(logInBody, object : Callback<LogInResponse?> {
                    override fun onResponse(call: Call<LogInResponse?>,
                                            response: Response<LogInResponse?>) {
                        if (response.isSuccessful) {
                            singleSubscriber.onSuccess(response.body())
                        } else {
                            val jsonObject = getResponse(response.errorBody())
                            if (jsonObject != null) {
                                val response = Gson().fromJson(
                                    jsonObject.toString(),
                                    LogInResponse::class.java)
                                singleSubscriber.onSuccess(response)
                            } else {
                                singleSubscriber.onError(
                                    Throwable(
                                        getMessageFromResponse(response.errorBody())))
                            }
                        }
                        // Runs after the subscriber has been notified, in both the success and the
                        // error branches.
                        ApiClient2.getInstance(context)?.clearPlatformToken()
                    }

                    override fun onFailure(call: Call<LogInResponse?>, t: Throwable) {
                        if (CommonUtil.DEBUG_MODE) {
                            Timber.e("SSO logInBody API Response Failure ==>> " + t.message)
                        }
                        // In onFailure, the token is cleared before onError is emitted, the
                        // reverse of the order in onResponse.
                        ApiClient2.getInstance(context)?.clearPlatformToken()
                        singleSubscriber.onError(t)
                    }
                })
            } catch (e: Exception) {
                Timber.e(e)
                singleSubscriber.onError(e)
            }
        }
    }

    /**
     * Sends the sign-out request with no body. Error handling matches logIn: a JSON error body
     * becomes a LogoutResponse emitted through onSuccess, and otherwise onError carries the server
     * message.
     */
    fun logOut(): Single<LogoutResponse>? {
        return Single.create { singleSubscriber ->
            try {
                restServices.signOut(object : Callback<LogoutResponse?> {
                    override fun onResponse(call: Call<LogoutResponse?>,
                                            response: Response<LogoutResponse?>) {
                        if (response.isSuccessful) {
                            singleSubscriber.onSuccess(response.body())
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObject = getResponse(response.errorBody())
                            if (jsonObject != null) {
                                val response = Gson().fromJson(
                                    jsonObject.toString(),
                                    LogoutResponse::class.java)
                                singleSubscriber.onSuccess(response)
                            } else {
                                singleSubscriber.onError(
                                    Throwable(
                                        getMessageFromResponse(response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<LogoutResponse?>, t: Throwable) {
                        // Here failure logging happens only in debug mode, whereas logIn calls
                        // Timber unconditionally.
                        if (CommonUtil.DEBUG_MODE) {
                            Timber.e("logInBody API Response Failure ==>> " + t.message)
                        }
                        singleSubscriber.onError(t)
                    }
                })
            } catch (e: Exception) {
                Timber.e(e)
                singleSubscriber.onError(e)
            }
        }
    }

    /**
     * Passes organizationId to the service's getCdnSignature call. As in logIn, a non-2xx JSON
     * error body is converted to CDNSignatureResponse and emitted through onSuccess.
     */
    fun getCdnSignature(organizationId: String?): Single<CDNSignatureResponse>? {
        return Single.create { singleSubscriber ->
            try {
                restServices.getCdnSignature(organizationId,
                    object : Callback<CDNSignatureResponse?> {
                        override fun onResponse(call: Call<CDNSignatureResponse?>,
                                                response: Response<CDNSignatureResponse?>) {
                            if (response.isSuccessful) {
                                singleSubscriber.onSuccess(response.body())
                            } else {
                                assert(response.errorBody() != null)
                                val jsonObject = getResponse(response.errorBody())
                                if (jsonObject != null) {
                                    val response = Gson().fromJson(
                                        jsonObject.toString(),
                                        CDNSignatureResponse::class.java)
                                    singleSubscriber.onSuccess(response)
                                } else {
                                    singleSubscriber.onError(
                                        Throwable(
                                            getMessageFromResponse(response.errorBody())))
                                }
                            }
                        }

                        override fun onFailure(call: Call<CDNSignatureResponse?>, t: Throwable) {
                            Timber.e("cdnSignatureResponse API Response Failure ==>> " + t.message)
                            singleSubscriber.onError(t)
                        }
                    })
            } catch (e: Exception) {
                Timber.e(e)
                singleSubscriber.onError(e)
            }
        }
    }

    /**
     * Sends the OTP verification body and returns a LogInResponse. Non-2xx JSON error bodies are
     * parsed with Gson and delivered through onSuccess, so a rejected code reaches callers as a
     * response object, not as an error.
     */
    fun verifyOtp(logInOtpVerifyBody: LogInOtpVerifyBody?): Single<LogInResponse>? {
        return Single.create { singleSubscriber ->
            try {
                restServices.verifyOtp(logInOtpVerifyBody, object : Callback<LogInResponse?> {
                    override fun onResponse(call: Call<LogInResponse?>,
                                            response: Response<LogInResponse?>) {
                        if (response.isSuccessful) {
                            singleSubscriber.onSuccess(response.body())
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObject = getResponse(response.errorBody())
                            if (jsonObject != null) {
                                val response = Gson().fromJson(
                                    jsonObject.toString(),
                                    LogInResponse::class.java)
                                singleSubscriber.onSuccess(response)
                            } else {
                                singleSubscriber.onError(
                                    Throwable(
                                        getMessageFromResponse(response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<LogInResponse?>, t: Throwable) {
                        Timber.e("Verify Otp API Response Failure ==>> " + t.message)
                        singleSubscriber.onError(t)
                    }
                })
            } catch (e: Exception) {
                Timber.e(e)
                singleSubscriber.onError(e)
            }
        }
    }

    /**
     * Same flow as verifyOtp, but through the service's resendOtp call; transport failures are
     * logged before onError.
     */
    fun resendVerifyOtp(
        logInResendOtpVerifyBody: LogInResendOtpVerifyBody?): Single<LogInResponse>? {
        return Single.create { singleSubscriber ->
            try {
                restServices.resendOtp(logInResendOtpVerifyBody,
                    object : Callback<LogInResponse?> {
                        override fun onResponse(call: Call<LogInResponse?>,
                                                response: Response<LogInResponse?>) {
                            if (response.isSuccessful) {
                                singleSubscriber.onSuccess(response.body())
                            } else {
                                assert(response.errorBody() != null)
                                val jsonObject = getResponse(response.errorBody())
                                if (jsonObject != null) {
                                    val response = Gson().fromJson(
                                        jsonObject.toString(),
                                        LogInResponse::class.java)
                                    singleSubscriber.onSuccess(response)
                                } else {
                                    singleSubscriber.onError(
                                        Throwable(
                                            getMessageFromResponse(response.errorBody())))
                                }
                            }
                        }

                        override fun onFailure(call: Call<LogInResponse?>, t: Throwable) {
                            Timber.e("Resend Verify Otp API Response Failure ==>> " + t.message)
                            singleSubscriber.onError(t)
                        }
                    })
            } catch (e: Exception) {
                Timber.e(e)
                singleSubscriber.onError(e)
            }
        }
    }

    /**
     * Unlike logIn, error bodies are never turned into a response. A reply reaches onSuccess only
     * with a 2xx status, non-null data and code 1000 or 1015. Every other reply is logged and goes
     * to onError with the server's first message.
     */
    fun logInAndValidate(body: LogInBody?): Single<LogInResponse>? {
        return Single.create { singleSubscriber ->
            try {
                restServices.signInKeyServices(body, object : Callback<LogInResponse?> {
                    override fun onResponse(call: Call<LogInResponse?>,
                                            response: Response<LogInResponse?>) {
                        // The first check sends to the failure branch any reply that is not 2xx,
                        // has null data or has code 0. Otherwise the code decides: with data
                        // present, code 1000 or 1015 reaches onSuccess, and another value such as
                        // 1003 reaches onError carrying the body's first message.
                        if (response.isSuccessful && response.body()!!.data != null && response.body()!!.code != 0) {
                            //Success Case i.e /code 1000 and code 1015
                            if (response.body()!!.code == 1000) {
                                singleSubscriber.onSuccess(response.body())
                            } else if (response.body()!!.code == 1015) {
                                singleSubscriber.onSuccess(response.body())
                            } else {
                                // message?.firstOrNull() is null when the list is absent or empty,
                                // and the Throwable then has no message.
                                singleSubscriber.onError(Throwable(response.body()!!.message?.firstOrNull()))
                            }
                        } else {
                            //Failure Case
                            Log.e("PlayerSDK", "OrganizationKey Or SecretKey  Invalid")
                            singleSubscriber.onError(
                                Throwable(getMessageFromResponse(response.errorBody())))
                        }

                    }

                    override fun onFailure(call: Call<LogInResponse?>, t: Throwable) {
                        Timber.e("logInBody API Response Failure ==>> " + t.message)
                        singleSubscriber.onError(t)
                    }
                })
            } catch (e: Exception) {
                // Logs only the exception message, not the stack trace, before failing the Single.
                Timber.e(e.message)
                singleSubscriber.onError(e)
            }
        }
    }

    /**
     * applicationRequestData must not be null because of the !!; its limit, offset,
     * organization_id and type become the four request arguments. A non-2xx JSON error body is
     * converted to AllApplicationApiResponse and emitted through onSuccess. Unlike the login
     * calls, the start of the request is not wrapped in a try.
     */
    fun getApplications(
        applicationRequestData: ApplicationRequestData?): Single<AllApplicationApiResponse>? {
        return Single.create { singleSubscriber ->
            restServices.getApplicationList(applicationRequestData!!.limit,
                applicationRequestData.offset,
                applicationRequestData.organization_id,
                applicationRequestData.type,
                object : Callback<AllApplicationApiResponse?> {
                    override fun onResponse(call: Call<AllApplicationApiResponse?>,
                                            response: Response<AllApplicationApiResponse?>) {
                        if (response.isSuccessful) {
                            singleSubscriber.onSuccess(response.body())
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObject = getResponse(response.errorBody())
                            if (jsonObject != null) {
                                val allAppResponse = Gson().fromJson(
                                    jsonObject.toString(),
                                    AllApplicationApiResponse::class.java)
                                singleSubscriber.onSuccess(allAppResponse)
                            } else {
                                singleSubscriber.onError(
                                    Throwable(
                                        getMessageFromResponse(response.errorBody())))
                            }
                        }
                    }

                    // Transport failures are passed on without logging.
                    override fun onFailure(call: Call<AllApplicationApiResponse?>, t: Throwable) {
                        singleSubscriber.onError(t)
                    }
                })
        }
    }

    /**
     * Sends tourId to the service's getTour call. Error bodies that parse as JSON become a
     * TourApiResponse emitted through onSuccess; other non-2xx replies reach onError with the
     * server message.
     */
    fun getTour(tourId: String?): Single<TourApiResponse>? {
        return Single.create { singleSubscriber ->
            try {
                restServices.getTour(tourId, object : Callback<TourApiResponse?> {
                    override fun onResponse(call: Call<TourApiResponse?>,
                                            response: Response<TourApiResponse?>) {
                        if (response.isSuccessful) {
                            singleSubscriber.onSuccess(response.body())
                        } else {
                            assert(response.errorBody() != null)
                            val jsonObject = getResponse(response.errorBody())
                            if (jsonObject != null) {
                                val response = Gson().fromJson(
                                    jsonObject.toString(),
                                    TourApiResponse::class.java)
                                singleSubscriber.onSuccess(response)
                            } else {
                                singleSubscriber.onError(
                                    Throwable(
                                        getMessageFromResponse(response.errorBody())))
                            }
                        }
                    }

                    override fun onFailure(call: Call<TourApiResponse?>, t: Throwable) {
                        singleSubscriber.onError(t)
                    }
                })
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Non-2xx replies do not read the error body. The status code is logged, and the subscriber
     * receives onError with that text.
     */
    fun registerClient(url: String?): Single<RegisterClientApiResponse>? {
        // The url argument is forwarded to the service's registerClient call unchanged, with no
        // checks or encoding here.
        return Single.create { singleSubscriber ->
            restServices.registerClient(url,
                object : Callback<RegisterClientApiResponse?> {
                    override fun onResponse(call: Call<RegisterClientApiResponse?>,
                                            response: Response<RegisterClientApiResponse?>) {
                        if (response.isSuccessful) {
                            singleSubscriber.onSuccess(response.body())
                        } else {
                            // For example, a 503 reply logs and fails with "Failed to
                            // postRegisterClint Error code503", the status appended with no space.
                            Log.e("error",
                                "Failed to postRegisterClint Error code" + response.code())
                            singleSubscriber.onError(
                                Throwable("Failed to postRegisterClint Error code" + response.code()))
                        }
                    }

                    override fun onFailure(call: Call<RegisterClientApiResponse?>, t: Throwable) {
                        singleSubscriber.onError(t)
                    }
                })
        }
    }

    /**
     * Same error handling as registerClient: the status code is logged and passed to onError.
     */
    fun getClientSecret(url: String?,
                        body: ClientSecretBody?): Single<ClientSecretApiResponse>? {
        // Both url and body go to the service as given, so null arguments are not rejected here.
        return Single.create { singleSubscriber ->
            restServices.getClientSecret(url, body,
                object : Callback<ClientSecretApiResponse?> {
                    override fun onResponse(call: Call<ClientSecretApiResponse?>,
                                            response: Response<ClientSecretApiResponse?>) {
                        if (response.isSuccessful) {
                            singleSubscriber.onSuccess(response.body())
                        } else {
                            // For example, a 401 reply fails with "Failed to getClientSecret Error
                            // code401".
                            Log.e("error",
                                "Failed to getClientSecret Error code" + response.code())
                            singleSubscriber.onError(
                                Throwable("Failed to getClientSecret Error code" + response.code()))
                        }
                    }

                    override fun onFailure(call: Call<ClientSecretApiResponse?>, t: Throwable) {
                        singleSubscriber.onError(t)
                    }
                })
        }
    }

    /**
     * Sends the analytics body to url through pushClient. A non-2xx reply fails with the status
     * appended to a fixed text; for example, 400 gives "Failed to post PushEvent Error code400".
     * Transport failures go to onError unchanged.
     */
    fun postPushEvent(url: String?,
                      body: InsightAnalyticsPushClientBody?): Single<PushClientApiResponse>? {
        return Single.create { singleSubscriber ->
            restServices.pushClient(url, body,
                object : Callback<PushClientApiResponse?> {
                    override fun onResponse(call: Call<PushClientApiResponse?>,
                                            response: Response<PushClientApiResponse?>) {
                        if (response.isSuccessful) {
                            singleSubscriber.onSuccess(response.body())
                        } else {
                            Log.e("error", "Failed to post PushEvent Error code" + response.code())
                            singleSubscriber.onError(Throwable("Failed to post PushEvent Error code" + response.code()))
                        }
                    }

                    override fun onFailure(call: Call<PushClientApiResponse?>, t: Throwable) {
                        singleSubscriber.onError(t)
                    }
                })
        }
    }

    /**
     * Same as postPushEvent except that the body is a raw String sent through pushClientRaw. Both
     * methods use the same failure text, so their log lines look identical.
     */
    fun postPushClient(url: String?,
                       body: String?): Single<PushClientApiResponse>? {
        return Single.create { singleSubscriber ->
            restServices.pushClientRaw(url, body,
                object : Callback<PushClientApiResponse?> {
                    override fun onResponse(call: Call<PushClientApiResponse?>,
                                            response: Response<PushClientApiResponse?>) {
                        if (response.isSuccessful) {
                            singleSubscriber.onSuccess(response.body())
                        } else {
                            Log.e("error", "Failed to post PushEvent Error code" + response.code())
                            singleSubscriber.onError(Throwable("Failed to post PushEvent Error code" + response.code()))
                        }
                    }

                    override fun onFailure(call: Call<PushClientApiResponse?>, t: Throwable) {
                        singleSubscriber.onError(t)
                    }
                })
        }
    }

    /**
     * Passes organizationId and appType to the service's getOrgJson call. Non-2xx replies never
     * become an OrgJsonResponse: onError carries the first entry of the error body's message
     * array, or null when there is none.
     */
    fun getOrgJson(organizationId: String?,
                   appType: String?): Single<OrgJsonResponse>? {
        return Single.create { singleSubscriber ->
            restServices.getOrgJson(organizationId, appType,
                object : Callback<OrgJsonResponse?> {
                    override fun onResponse(call: Call<OrgJsonResponse?>,
                                            response: Response<OrgJsonResponse?>) {
                        if (response.isSuccessful) {
                            singleSubscriber.onSuccess(response.body())
                        } else {
                            singleSubscriber.onError(
                                Throwable(getMessageFromResponse(response.errorBody())))
                        }
                    }

                    override fun onFailure(call: Call<OrgJsonResponse?>, t: Throwable) {
                        singleSubscriber.onError(t)
                    }
                })
        }
    }

    /**
     * signature is appended directly after "timestamp.json", so it must carry its own separator.
     * For example, organizationId "abc" and signature "?v=2" give
     * ".../organization-v3-abc/json/timestamp.json?v=2". A null argument is inserted as the text
     * "null".
     */
    fun fetchTimestamp(organizationId: String?, signature: String?): Single<JSONObject>? {
        // A new URL string is built on every subscription from the current arguments.
        return Single.create { singleSubscriber ->
            val url = "https://cdn.tourplayer.example/organization-v3-$organizationId/json/timestamp.json$signature"
            // Passing this lets JsonBodyCallback call getMessageFromResponse for non-2xx replies.
            // The success value is a plain JSONObject rather than a model class, and it is null
            // when the body is not a JSON object.
            restServices.fetchUrl(url, JsonBodyCallback(singleSubscriber, this))
        }
    }

    /**
     * Sends only category_id from categoryRequestData, which must not be null because of the !!.
     * As in getOrgJson, non-2xx replies go to onError with the error body's first message.
     */
    fun getCategories(
        categoryRequestData: CategoryRequestData?): Single<CategoryResponse>? {
        return Single.create { singleSubscriber ->
            restServices.getCategory(categoryRequestData!!.category_id,
                object : Callback<CategoryResponse?> {
                    override fun onResponse(call: Call<CategoryResponse?>,
                                            response: Response<CategoryResponse?>) {
                        if (response.isSuccessful) {
                            singleSubscriber.onSuccess(response.body())
                        } else {
                            singleSubscriber.onError(
                                Throwable(getMessageFromResponse(response.errorBody())))
                        }
                    }

                    override fun onFailure(call: Call<CategoryResponse?>, t: Throwable) {
                        singleSubscriber.onError(t)
                    }
                })
        }
    }

    /**
     * Sends the whole TourRequest object to the service's getTourList call. With a null request no
     * call is made, and the subscriber receives neither onSuccess nor onError. Non-2xx replies
     * fail with the error body's first message.
     */
    fun getTourList(request: TourRequest?): Single<TourListResponse>? {
        return Single.create { singleSubscriber ->
            if (request != null) {
                restServices.getTourList(request,
                    object : Callback<TourListResponse?> {
                        override fun onResponse(call: Call<TourListResponse?>,
                                                response: Response<TourListResponse?>) {
                            if (response.isSuccessful) {
                                singleSubscriber.onSuccess(response.body())
                            } else {
                                singleSubscriber.onError(
                                    Throwable(getMessageFromResponse(response.errorBody())))
                            }
                        }

                        override fun onFailure(call: Call<TourListResponse?>, t: Throwable) {
                            singleSubscriber.onError(t)
                        }
                    })
            }
        }
    }

    /**
     * Sends appId to getTourListByApplication and emits its ApplicationResponse. Non-2xx replies
     * fail with the first message of the error body, and transport failures are passed on
     * unchanged.
     */
    fun getApplication(appId: String?): Single<ApplicationResponse>? {
        return Single.create { singleSubscriber ->
            restServices.getTourListByApplication(appId,
                object : Callback<ApplicationResponse?> {
                    override fun onResponse(call: Call<ApplicationResponse?>,
                                            response: Response<ApplicationResponse?>) {
                        if (response.isSuccessful) {
                            singleSubscriber.onSuccess(response.body())
                        } else {
                            singleSubscriber.onError(
                                Throwable(getMessageFromResponse(response.errorBody())))
                        }
                    }

                    override fun onFailure(call: Call<ApplicationResponse?>, t: Throwable) {
                        singleSubscriber.onError(t)
                    }
                })
        }
    }
}
