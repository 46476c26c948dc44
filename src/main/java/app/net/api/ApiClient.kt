package app.net.api

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.zenvenix.player.restapi.model.AllApplicationApiResponse
import org.zenvenix.player.restapi.model.ApplicationResponse
import org.zenvenix.player.restapi.model.CDNSignatureResponse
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
import org.zenvenix.player.restapi.model.TokenApiResponse
import org.zenvenix.player.restapi.model.TourApiResponse
import org.zenvenix.player.restapi.model.TourListResponse
import org.zenvenix.player.restapi.model.TourRequest
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the HTTP client and the Retrofit service used for the player's REST calls.
 */
class ApiClient private constructor() {
    /**
     * Must be set before buildService. Retrofit rejects a null base URL, and one with a path must
     * end in "/".
     */
    private var baseUrl: String? = null
    /**
     * Stays null until buildService runs. Every wrapper below uses ?. on it, so a call made
     * earlier sends nothing and its callback never fires.
     */
    var service: RestApiService? = null
        private set
    private var client: OkHttpClient? = null
    /**
     * Lenient parsing lets response JSON with minor syntax deviations still deserialize.
     */
    private val gson = GsonBuilder().setLenient().create()

    /**
     * A method to set the BASE_URL.
     *
     * @param mBaseUrl Base Url
     */
    fun setBaseUrl(mBaseUrl: String?) {
        baseUrl = mBaseUrl
    }

    /**
     * Must be set before buildService. Retrofit's builder rejects a null client, and the client is
     * captured when the service is built.
     */
    fun setClient(client: OkHttpClient?) {
        this.client = client
    }

    /**
     * Call after setBaseUrl and setClient. Later changes to either take effect only if this is
     * called again.
     */
    fun buildService() {
        service = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .build()
            .create(RestApiService::class.java)
    }

    fun setInterceptor(interceptor: Interceptor?) {
        if (client == null) {
            Log.e("Error", "Please initialize HTTP client first!")
            return
        }
    }

    /**
     * fetch user token
     *
     * @param callback token response callback
     */
    fun getToken(callback: Callback<TokenApiResponse?>?) {
        // enqueue runs the request off the caller's thread. On Android, Retrofit delivers the
        // callback on the main thread.
        service?.getToken()?.enqueue(callback)
    }

    /**
     * signIn
     *
     * @param body       sign-in request body
     * @param callback   callback log in response
     */
    fun signIn(body: LogInBody?, callback: Callback<LogInResponse?>?) {
        service?.signIn(body)?.enqueue(callback)
    }

    /**
     * signIn through key services
     *
     * @param body       sign-in request body
     * @param callback   callback log in response
     */
    fun signInKeyServices(body: LogInBody?, callback: Callback<LogInResponse?>?) {
        service?.signInKeyServices(body)?.enqueue(callback)
    }

    /**
     * signOut
     *
     * @param callback   callback log out response
     */
    fun signOut(callback: Callback<LogoutResponse?>?) {
        service?.signOut()?.enqueue(callback)
    }

    /**
     * signIn through SSO
     *
     * @param body       SSO sign-in request body
     * @param callback   callback log in response
     */
    fun signInEdcast(body: SSOLoginBody?, callback: Callback<LogInResponse?>?) {
        service?.signInEdcast(body)?.enqueue(callback)
    }


    /**
     * verifyOtp
     *
     * @param body       OTP verification request body
     * @param callback   callback log in response
     */
    fun verifyOtp(body: LogInOtpVerifyBody?, callback: Callback<LogInResponse?>?) {
        service?.verifyOtp(body)?.enqueue(callback)
    }

    /**
     * resendOtp
     *
     * @param body       OTP resend request body
     * @param callback   callback log in response
     */
    fun resendOtp(body: LogInResendOtpVerifyBody?, callback: Callback<LogInResponse?>?) {
        service?.resendOtp(body)?.enqueue(callback)
    }


    /**
     * Get all application in a paginated manner
     * @param limit Limit
     * @param offset Offset
     * @param callback Response callback
     */
    fun getApplicationList(
        limit: Int,
        offset: Int,
        organizationId: String?,
        type: String?,
        callback: Callback<AllApplicationApiResponse?>?
    ) {
        // Values are sent unchanged. For example, limit 20 with offset 40 asks for 20 items after
        // the first 40.
        service?.getApplicationList(
            limit,
            offset,
            organizationId,
            type
        )?.enqueue(callback)
    }

    fun getTour(tourId: String?, callback: Callback<TourApiResponse?>?) {
        service?.getTour(tourId)?.enqueue(callback)
    }

    /**
     * Register client
     * @param url Client Registration Url
     * @param callback Response callback
     */
    fun registerClient(url: String?, callback: Callback<RegisterClientApiResponse?>?) {
        service?.registerClient(url)?.enqueue(callback)
    }

    /**
     * Get Client Secret
     * @param clientRegUrl Client Registration Url
     * @param clientBody POJO containing Client Secret Body
     * @param callback Response callback
     */
    fun getClientSecret(
        clientRegUrl: String?,
        clientBody: ClientSecretBody?,
        callback: Callback<ClientSecretApiResponse?>?
    ) {
        service?.getClientSecret(clientRegUrl, clientBody)
            ?.enqueue(callback)
    }

    /**
     * Push Client
     * @param url Client Pushing Url
     * @param clientBody POJO containing Client Push Body
     * @param callback Response callback
     */
    fun pushClient(
        url: String?,
        clientBody: InsightAnalyticsPushClientBody?,
        callback: Callback<PushClientApiResponse?>?
    ) {
        // Serialized with a default Gson, not the lenient instance used for responses. A null
        // clientBody becomes the JSON text "null".
        val json = Gson().toJson(clientBody)
        service?.let {
            // The charset in the content type makes the string encode as UTF-8.
            val body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), json
            )
            it.pushClient(url, body).enqueue(callback)
        }
    }

    fun pushClientRaw(
        url: String?,
        clientBody: String?,
        callback: Callback<PushClientApiResponse?>?
    ) {
        // Unlike pushClient, the string is sent as-is and not re-serialized, so it must already be
        // JSON.
        service?.let {
            var requestBody: RequestBody? = null
            if (clientBody != null) {
                requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), clientBody
                )
            }
            it.pushClient(url, requestBody).enqueue(callback)
        }
    }

    fun getCdnSignature(organizationId: String?, callback: Callback<CDNSignatureResponse?>?) {
        service?.getCdnSignature(organizationId)?.enqueue(callback)
    }


    /**
     * fetchOrgJson of organization
     *
     * @param organizationId organization id
     * @param appType application type
     * @param callback Response callback
     */
    fun getOrgJson(
        organizationId: String?,
        appType: String?,
        callback: Callback<OrgJsonResponse?>?
    ) {
        service?.getOrgJson(organizationId, appType)?.enqueue(callback)
    }

    fun fetchUrl(url: String?, callback: Callback<ResponseBody?>?) {
        service?.fetchUrl(url)?.enqueue(callback)
    }

    fun getCategory(categoryId: String?, callback: Callback<CategoryResponse?>?) {
        service?.getCategory(categoryId)?.enqueue(callback)
    }

    fun getTourList(tourRequest: TourRequest, callback: Callback<TourListResponse?>?) {
        // TourRequest fields go out as strings. Any null field is left out of the query.
        service?.getTourList(
            tourRequest.limit,
            tourRequest.offset,
            tourRequest.organizationId,
            tourRequest.categoryId,
            tourRequest.publishedGuides,
            tourRequest.applicationId,
            tourRequest.type
        )?.enqueue(callback)
    }

    /**
     * Uses the same "/v3/tour/list" endpoint as getTourList with only application_id, but parses
     * the reply as ApplicationResponse.
     */
    fun getTourListByApplication(applicationId: String?, callback: Callback<ApplicationResponse?>?) {
        service?.getTourListByApplication(applicationId)?.enqueue(callback)
    }

    companion object {
        private lateinit var sPlayerRestServices: ApiClient

        /**
         * Created on first access and then shared, so base URL, client and service set through it
         * are seen by every caller.
         */
        val instance: ApiClient
            get() {
                if (!::sPlayerRestServices.isInitialized) {
                    synchronized(ApiClient::class.java) { sPlayerRestServices = ApiClient() }
                }
                return sPlayerRestServices
            }
    }
}
