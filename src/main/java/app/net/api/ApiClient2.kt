/*
 * Configures the shared ApiClient object with a base URL and an OkHttp client whose one
 * interceptor rewrites every request's headers from state held here. getInstance creates a single
 * instance lazily. Its init sets the base URL and builds the interceptor and then the client,
 * handing both to ApiClient before buildService. buildHeaders reads the token and header-mode
 * fields again on each request, so a change affects all later calls. On a 401 whose JSON body
 * carries code 1007 or 1003, intercept updates the tokens, from a refresh call or the stored
 * session, and retries the request once.
 */
package app.net.api

import android.content.Context
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import org.zenvenix.player.restapi.model.TokenApiResponse
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

/**
 * The private constructor leaves getInstance as the only way to create an instance.
 */
class ApiClient2 private constructor(context: Context) {
    /**
     * Holds the ApiClient.instance object that initialize configures.
     */
    var apiClient: ApiClient? = null
        private set
    private var interceptor: Interceptor? = null
    private var httpClient: OkHttpClient? = null
    /**
     * Sent as the AccessToken header when non-null; intercept replaces it after a successful
     * refresh or a 1003 retry.
     */
    var accessToken: String? = null

    /**
     * Sent under HEADER_PLATFORM_TOKEN when non-null.
     */
    var platformToken: String? = null

    /**
     * Sent only while tokenRefreshEnabled is true; intercept loads it from the stored session
     * before a refresh.
     */
    var refreshToken: String? = null

    var authorization: String? = null

    private var multipartEnabled = false
    private var sessionManager: AppSessionManager? = null

    init {
        initialize(context)
    }

    /**
     * Order matters: the interceptor must exist before createHttpClient runs, and ApiClient must
     * receive the client and interceptor before buildService.
     */
    private fun initialize(context: Context) {
        // Writes the companion field that getInstance also overwrites.
        appContext = context.applicationContext
        apiClient = ApiClient.instance
        apiClient?.setBaseUrl(API_BASE_URL)
        createInterceptor(context)
        createHttpClient(context)
        sessionManager = AppSessionManager(context)
        apiClient?.setClient(httpClient)
        apiClient?.setInterceptor(interceptor)
        apiClient?.buildService()
    }

    private fun createHttpClient(context: Context) {
        httpClient = OkHttpClient()
        // The let yields null when interceptor is null, so httpClient stays null unless
        // createInterceptor ran first; the plain client built just above is replaced in both
        // cases.
        httpClient =
            interceptor?.let {
                OkHttpClient.Builder()
                    .addInterceptor(it)
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build()
            }
    }


    /**
     * Multipart, blob type and MIME type persist across requests until cleared, so set them before
     * the call that needs them and clear them afterwards, or later requests inherit them.
     */
    private var blobType: String? = null
    private var mimeType: String? = null

    fun clearAccessToken() {
        accessToken = null
    }

    fun clearPlatformToken() {
        platformToken = null
    }

    fun clearAuthorization() {
        authorization = null
    }

    fun clearBlobType() {
        blobType = null
    }

    fun clearMimeType() {
        mimeType = null
    }

    fun disableMultipart() {
        multipartEnabled = false
    }

    fun enableMultipart() {
        multipartEnabled = true
    }

    fun useBlockBlobType() {
        blobType = BLOB_TYPE_BLOCK
    }

    fun useVideoMimeType() {
        mimeType = MIME_VIDEO_MP4
    }

    private fun createInterceptor(context: Context) {
        // The lambda captures this instance, so each request sees this object's current tokens and
        // modes.
        interceptor = Interceptor { chain -> intercept(this, chain) }
    }

    /**
     * set replaces an earlier value for the same name. When multipart is enabled, its Content-Type
     * overrides the JSON one, and a set MIME type overrides both. intercept installs these with headers(), which drops any headers the
     * request already carried.
     */
    private fun buildHeaders(): Headers.Builder {
        val builder = Headers.Builder()
        builder.set(HEADER_APP_KEY, APP_KEY)
        // With refresh disabled, no JSON Content-Type or Accept is set, so Content-Type appears
        // only when multipart or a MIME type is on, and RefreshToken is never added.
        if (tokenRefreshEnabled) {
            builder.set(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON)
            builder.set(HEADER_ACCEPT, ACCEPT_JSON)
        }

        if (multipartEnabled) {
            builder.set(HEADER_CONTENT_TYPE, CONTENT_TYPE_MULTIPART)
        }
        if (mimeType != null) {
            builder.set(HEADER_CONTENT_TYPE, mimeType!!)
        }
        if (blobType != null) {
            builder.set(HEADER_BLOB_TYPE, blobType!!)
        }
        if (accessToken != null) {
            builder.set(HEADER_ACCESS_TOKEN, accessToken!!)
        }
        if (platformToken != null) {
            builder.set(HEADER_PLATFORM_TOKEN, platformToken!!)
        }
        if (refreshToken != null && tokenRefreshEnabled) {
            builder.set(HEADER_REFRESH_TOKEN, refreshToken!!)
        }
        if (authorization != null) {
            builder.set(HEADER_AUTHORIZATION, authorization!!)
        }
        return builder
    }

    /**
     * Runs the token call synchronously on the calling thread, which is the network thread when
     * intercept calls it. Returns null when the service is null, when the response has no body, or
     * when execution throws IOException; other exceptions propagate.
     */
    fun requestTokenRefresh(): TokenApiResponse? {
        return try {
            val call = ApiClient.instance.service?.getToken()
            val response = call?.execute()
            response?.body()
        } catch (t: IOException) {
            if (CommonUtil.loggingEnabled) Timber.e("Exception caught in refreshToken %s", t.message)
            null
        }
    }

    companion object {
        private const val API_BASE_URL = "https://api-v3.example/"
        private const val APP_KEY = "YOUR_APP_KEY"
        const val ANALYTICS_BASE_URL = "https://v3-analytics.example/"
        const val CDN_BASE_URL_PREFIX = "https://cdn.example/organization-v3-"

        private const val HEADER_CONTENT_TYPE = "Content-Type"
        private const val HEADER_ACCEPT = "Accept"
        private const val HEADER_USER_AGENT = "User-Agent"
        private const val HEADER_VERSION_NUMBER = "X-Version-Number"
        private const val HEADER_BUILD_NUMBER = "X-Build-Number"
        private const val HEADER_AUTH_TOKEN = "X-Auth-Token"
        private const val CONTENT_TYPE_JSON = "application/json"
        private const val ACCEPT_JSON = "application/json"
        private const val USER_AGENT_VALUE = "Example-Android"

        private const val HEADER_APP_KEY = "AppKey"
        private const val HEADER_USER_KEY = "UserKey"
        private const val HEADER_REFRESH_TOKEN = "RefreshToken"
        private const val HEADER_AUTHORIZATION = "Authorization"
        private const val HEADER_ACCESS_TOKEN = "AccessToken"
        private const val HEADER_GOOGLE_TOKEN = "GoogleToken"
        private const val CONTENT_TYPE_MULTIPART = "multipart/form-data"
        private const val HEADER_BLOB_TYPE = "x-ms-blob-type"
        private const val BLOB_TYPE_BLOCK = "BlockBlob"
        private const val MIME_VIDEO_MP4 = "video/mp4"
        private const val HEADER_PLATFORM_TOKEN = "EdcastToken"

        /**
         * Overwritten on every getInstance call with the application context of the caller.
         */
        private var appContext: Context? = null

        @Volatile
        private var instance: ApiClient2? = null

        /**
         * Shared by every instance and read on each request by buildHeaders and by the retry paths
         * in intercept.
         */
        private var tokenRefreshEnabled = true

        fun isTokenRefreshEnabled(): Boolean {
            return tokenRefreshEnabled
        }

        fun setTokenRefreshEnabled(tokenRefreshEnabled: Boolean) {
            this.tokenRefreshEnabled = tokenRefreshEnabled
        }

        /**
         * The volatile instance is read without a lock and checked again inside synchronized on
         * the ApiClient class object, so concurrent first calls create one instance. The context
         * only matters on the first call.
         */
        fun getInstance(context: Context): ApiClient2? {
            appContext = context.applicationContext
            if (instance == null) {
                synchronized(ApiClient::class.java) {
                    if (instance == null) {
                        instance = ApiClient2(context)
                    }
                }
            }
            return instance
        }

        @Throws(Throwable::class)
        private fun intercept(client: ApiClient2, chain: Interceptor.Chain): Response {
            val response: Response
            return try {
                // The system property player.server.url, when set, sends every request to that server:
                // scheme, host and port replaced, path and query kept.
                val server = System.getProperty("player.server.url")?.let { HttpUrl.parse(it) }
                // When the property omits a port, HttpUrl supplies the scheme default, such as 80
                // for http, so the request's own port is not kept.
                val request = chain.request().let { r -> if (server == null) r else r.newBuilder().url(r.url().newBuilder()
                    .scheme(server.scheme()).host(server.host()).port(server.port()).build()).build() }
                val headers = client.buildHeaders()
                val requestBuilder = request.newBuilder()
                requestBuilder.headers(headers.build())
                val newRequest = requestBuilder.build()
                response = chain.proceed(newRequest)
                // Both retry paths start from exactly these sent headers and change only the token
                // headers.
                val sentHeaders = newRequest.headers()
                // Only 401 responses reach the token logic.
                if (response.code() != 401) {
                    return response
                }

                // peekBody reads at most 2048 bytes without consuming the body, so the response
                // stays readable if returned. A body that is not a JSON object is returned
                // unchanged.
                val body = response.peekBody(2048)
                // The return inside the catch leaves intercept directly. For example, a 3000-byte
                // JSON body is cut to 2048 bytes, fails to parse, and the 401 goes back as is.
                val jsonResponse = try { JSONObject(body.string()) } catch (e: JSONException) { return response }
                // optString turns a numeric code into text, so both 1007 and "1007" match.
                if (jsonResponse.has("code")
                    && jsonResponse.optString("code") == "1007"
                ) {
                    // Code 1007: refresh the tokens, store them and retry the request
                    val session = client.sessionManager?.getUser()
                    // Loading the stored refresh token first means headers that buildHeaders makes
                    // from here on carry it.
                    client.refreshToken = session?.refreshtoken
                    val retryHeaders: Headers.Builder?
                    val tokenApiResponse = client.requestTokenRefresh()
                    // The original 401 is still readable here because its body was only peeked.
                    if (tokenApiResponse == null || tokenApiResponse.error) {
                        return response
                    } else {
                        // The new tokens go to both this client and the stored session, so later
                        // requests and later 1003 retries use them.
                        client.accessToken = tokenApiResponse.data.accesstoken
                        client.refreshToken = tokenApiResponse.data.refreshtoken
                        val user = client.sessionManager?.getUser()
                        user?.accesstoken = "${client.accessToken}"
                        user?.refreshtoken = "${client.refreshToken}"
                        client.sessionManager?.saveUser(user)
                        // Only AccessToken and, with refresh enabled, RefreshToken are overridden.
                        // The retried response is returned without another check, so each pass
                        // retries at most once.
                        retryHeaders = sentHeaders.newBuilder()
                        if (client.accessToken != null) {
                            retryHeaders.set(HEADER_ACCESS_TOKEN, client.accessToken!!)
                        }
                        if (client.refreshToken != null && tokenRefreshEnabled) {
                            retryHeaders.set(HEADER_REFRESH_TOKEN, client.refreshToken!!)
                        }
                        val retryBuilder = newRequest.newBuilder()
                        retryBuilder.headers(retryHeaders.build())
                        // The 401 is closed before proceeding again so its body and connection are
                        // released.
                        response.close()
                        return chain.proceed(retryBuilder.build())
                    }
                } else {
                    // A 401 whose JSON has no code field is returned unchanged.
                    if (!jsonResponse.has("code")) {
                        return response
                    }
                    // Unlike 1007, this makes no network call: it reuses the tokens already saved
                    // in the session, with the same header overrides and single retry.
                    if (jsonResponse.optString("code") == "1003") {
                        // Code 1003: retry with the tokens kept in the stored session
                        val session = client.sessionManager?.getUser()
                        // Without a stored session there are no tokens to retry with.
                        if (session == null) {
                            return response
                        } else {
                            client.accessToken = session.accesstoken
                            client.refreshToken = session.refreshtoken
                            val retryHeaders = sentHeaders.newBuilder()
                            if (client.accessToken != null) {
                                retryHeaders.set(HEADER_ACCESS_TOKEN, client.accessToken!!)
                            }
                            if (client.refreshToken != null && tokenRefreshEnabled) {
                                retryHeaders.set(HEADER_REFRESH_TOKEN, client.refreshToken!!)
                            }
                            val retryBuilder = newRequest.newBuilder()
                            retryBuilder.headers(retryHeaders.build())
                            response.close()
                            return chain.proceed(retryBuilder.build())
                        }
                    } else {
                        // A 401 with any other code is returned unchanged.
                        return response
                    }
                }
            } catch (t: Throwable) {
                // This also catches IOException from chain.proceed and any non-IOException
                // exception thrown by the refresh call.
                Timber.e("Exception caught in DefaultInterceptor intercept ==>> %s ", t.message)
                // A network error reaches callers as it is; any other failure as
                // UnknownHostException, whose original message appears only in the log.
                throw if (t is IOException) t else UnknownHostException()
            }
        }
    }
}
