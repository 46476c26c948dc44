/*
 * Declares the REST endpoints as a Retrofit interface. Each method returns a Call that the caller
 * enqueues or executes, and bodies and responses go through whatever converter the Retrofit
 * instance was built with. Fixed-path methods resolve against the base URL. Methods with an @Url
 * parameter take their full target per call, as for client registration, client secret, push and
 * raw fetches. Query parameters passed as null are left out of the request by Retrofit, so
 * optional filters can simply be null.
 */
package app.net.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.zenvenix.player.restapi.model.AllApplicationApiResponse
import org.zenvenix.player.restapi.model.ApplicationResponse
import org.zenvenix.player.restapi.model.CDNSignatureResponse
import org.zenvenix.player.restapi.model.CategoryResponse
import org.zenvenix.player.restapi.model.ClientSecretApiResponse
import org.zenvenix.player.restapi.model.ClientSecretBody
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
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit builds the implementation from these annotations, so each method needs a Call return
 * type and exactly one HTTP method annotation. A parameter without a Retrofit annotation is
 * rejected when the method is used.
 */
interface RestApiService {
    /**
     * The first four paths have no leading slash, so they are appended to the base URL's path.
     * Paths starting with a slash keep only the base's scheme and host. For example, with a base
     * path of /api/, sign-in goes to /api/v3/user/signin, while the token request goes to
     * /v3/user/token.
     */
    @POST("v3/user/signin")
    fun signIn(@Body logInBody: LogInBody?): Call<LogInResponse?>?

    @POST("v3/user/signout")
    fun signOut(): Call<LogoutResponse?>?

    @POST("v3/user/signin/edcast")
    fun signInEdcast(@Body logInBody: SSOLoginBody?): Call<LogInResponse?>?

    @POST("v3/user/keyservices/signin")
    fun signInKeyServices(@Body logInBody: LogInBody?): Call<LogInResponse?>?

    @GET("/v3/user/token")
    fun getToken(): Call<TokenApiResponse?>?

    @GET("/v3/application/list")
    fun getApplicationList(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("organization_id") organizationId: String?,
        @Query("type") type: String?
    ): Call<AllApplicationApiResponse?>?

    @GET("/v3/tour")
    fun getTour(@Query("tour_id") tourId: String?): Call<TourApiResponse?>?

    @POST
    fun registerClient(@Url url: String?): Call<RegisterClientApiResponse?>?

    @POST
    fun getClientSecret(
        @Url url: String?,
        @Body clientSecretBody: ClientSecretBody?
    ): Call<ClientSecretApiResponse?>?

    @POST
    fun pushClient(
        @Url url: String?,
        @Body body: RequestBody?
    ): Call<PushClientApiResponse?>

    /**
     * A null organization id drops the organization_id parameter entirely rather than sending it
     * empty, so the server sees the request with no organization filter.
     */
    @GET("/v3/organization/signature")
    fun getCdnSignature(@Query("organization_id") orgId: String?): Call<CDNSignatureResponse?>?

    @POST("/v3/user/verify")
    fun verifyOtp(@Body logInBody: LogInOtpVerifyBody?): Call<LogInResponse?>?

    @POST("/v3/user/otp/resend")
    fun resendOtp(@Body logInBody: LogInResendOtpVerifyBody?): Call<LogInResponse?>?

    @GET("/v3/organization/json")
    fun getOrgJson(
        @Query("organization_id") orgId: String?,
        @Query("app_type") appType: String?
    ): Call<OrgJsonResponse?>?

    @GET
    fun fetchUrl(@Url mediaUrl: String?): Call<ResponseBody?>?

    @GET("/v3/category")
    fun getCategory(@Query("category_id") categoryId: String?): Call<CategoryResponse?>?

    @GET("/v3/tour/list")
    fun getTourList(
        @Query("limit") limit: String?,
        @Query("offset") offset: String?,
        @Query("organization_id") organizationId: String?,
        @Query("category_id") categoryId: String?,
        @Query("published_guides") publishedGuides: String?,
        @Query("application_id") applicationId: String?,
        @Query("type") type: String?
    ): Call<TourListResponse?>?

    @GET("/v3/tour/list")
    fun getTourListByApplication(@Query("application_id") applicationId: String?): Call<ApplicationResponse?>?

}
