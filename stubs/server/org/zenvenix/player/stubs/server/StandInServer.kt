// Server stand-in: a working replacement of the SDK's backend (REST API, CDN JSON, analytics, media) for the tests
// and the example run. okhttp's MockWebServer on 127.0.0.1 does the HTTP; every reply is computed from
// stubs/server/data/data.json (StandInData). Requests are answered by path, whatever host the SDK named: the SDK's
// system property player.server.url sends them here.
package org.zenvenix.player.stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** One analytics event accepted by POST /event/v1/push/ (one element of the body's payload). */
class StandInEvent(
    val appClientId: String,
    /** event_type, e.g. mi_guide_play, mi_tooltip_shown, mi_search, mi_logout. */
    val eventType: String,
    /** entity_code: the tour id for guide events. */
    val entityCode: String,
    val userId: String,
    /** The payload element as sent. */
    val json: String
)

/**
 * Serves the SDK's backend calls from an in-memory copy of the data. handle() logs each request,
 * reads its body and runs route() under one lock, turning any exception into a 500 with code 1500;
 * changeTour, expireAccessTokens and tours take the same lock, so test edits never interleave with
 * a reply. route() answers sign-in, refresh, analytics, media and timestamp.json without a token
 * and needs a live AccessToken for every other /v3/ path: newSession fills byAccess and byRefresh
 * together, while sign-out and refresh remove both entries, refresh issuing a new pair. CDN
 * signatures are md5 of org id, expiry second and a cdnKey drawn anew per instance, so one server
 * rejects another's signatures, and each lapses 24 hours after issue; an analytics push counts
 * only from a client id handed out by registerClient, signed as md5(md5(payload) + that client's
 * secret). Every JSON reply has {{server}} replaced by url, which only start() sets, so start()
 * must come before any request and any read of url.
 */
class StandInServer(dataDir: File = defaultDataDir()) {
    private val mediaDir = File(dataDir, "media")
    private val data = StandInData(File(dataDir, "data.json"))
    private val server = MockWebServer()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()

    private class Session(val userId: String, val orgId: String, val accessToken: String, val refreshToken: String,
                          var expiresAt: Long)

    private val byAccess = HashMap<String, Session>()
    private val byRefresh = HashMap<String, Session>()
    /** Analytics clients: app_client_id to its secret (the md5 signing key of every push). */
    private val clients = HashMap<String, String>()
    private val cdnKey = UUID.randomUUID().toString()
    private val recorded = Collections.synchronizedList(ArrayList<StandInEvent>())
    private val log = Collections.synchronizedList(ArrayList<String>())

    /** The stand-in's own URL, e.g. http://127.0.0.1:41234 (no trailing slash); set by start(). */
    lateinit var url: String
        private set

    val organizations: List<StandInOrganization> = data.organizations.map { org ->
        val sso = org.getAsJsonArray("sso")[0].asJsonObject
        StandInOrganization(org.str("organization_id"), org.str("name"), org.str("org_key"), org.str("secret_key"),
            sso.str("token"), sso.str("team_url"), userOf(org.str("key_login_user")), userOf(sso.str("user_id")))
    }
    /** The keys of the first organization, as a host app passes them to PlayerSDK. */
    val orgKey get() = organizations[0].orgKey
    val secretKey get() = organizations[0].secretKey
    val ssoToken get() = organizations[0].ssoToken
    val teamUrl get() = organizations[0].teamUrl

    val users: List<StandInUser> get() = data.users.map { userOf(it.str("user_id")) }

    val tours: List<StandInTour>
        get() = synchronized(lock) {
            data.tours.map {
                val category = data.categoryOf(it)
                StandInTour(it.str("tour_id"), it.str("tour_title"), it.str("tour_type"), it.str("tour_url"),
                    data.isPublished(it), category.str("category_id"), category.str("application_id"),
                    data.organizationIdOfTour(it), it.str("modification_date"))
            }
        }

    /** The analytics events accepted so far (a push with a bad signature records nothing). */
    val events: List<StandInEvent> get() = synchronized(recorded) { recorded.toList() }

    /** "METHOD path" of every request served so far, in order. */
    val requests: List<String> get() = synchronized(log) { log.toList() }

    fun start(): StandInServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        QUIET.level = Level.WARNING
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${server.port}"
        return this
    }

    fun shutdown() = server.shutdown()

    /**
     * Changes a tour as an author would: the given title and/or published state, and a new modification date,
     * which timestamp.json then shows for the tour's category. Returns the new date.
     */
    fun changeTour(tourId: String, title: String? = null, published: Boolean? = null): String = synchronized(lock) {
        val tour = data.tour(tourId) ?: throw IllegalArgumentException("no tour $tourId")
        title?.let { tour.addProperty("tour_title", it) }
        published?.let { tour.addProperty("is_published", if (it) "1" else "0") }
        val date = data.nextModificationDate()
        tour.addProperty("modification_date", date)
        date
    }

    /** Makes every access token issued so far expired (their refresh tokens stay valid). */
    fun expireAccessTokens() = synchronized(lock) { byAccess.values.forEach { it.expiresAt = 0 } }

    /** Whether this access token is issued, not signed out and not expired. */
    fun isAccessTokenActive(token: String?): Boolean = synchronized(lock) { session(token) != null }

    // ---------------------------------------------------------------------------------------------

    private fun userOf(id: String): StandInUser {
        val user = data.user(id) ?: throw IllegalStateException("data.json: no user $id")
        return StandInUser(user.str("user_id"), user.str("organization_id"), user.str("first_name"), user.str("last_name"),
            user.str("user_email"), user.str("role"))
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val requestUrl = request.requestUrl
        val path = requestUrl.encodedPath()
        log.add("${request.method} $path")
        val body = request.body.readUtf8()
        return try {
            synchronized(lock) { route(request.method ?: "GET", path, request, body) }
        } catch (e: Exception) {
            reply(500, error(1500, "Stand-in failure: ${e.message}"))
        }
    }

    private fun route(method: String, path: String, request: RecordedRequest, body: String): MockResponse {
        val query = { name: String -> request.requestUrl.queryParameter(name) }
        when {
            method == "POST" && path == "/v3/user/keyservices/signin" -> return keyLogin(request.getHeader("Authorization"))
            method == "POST" && path == "/v3/user/signin/edcast" -> return ssoLogin(request.getHeader("EdcastToken"), body)
            method == "GET" && path == "/v3/user/token" -> return refresh(request.getHeader("RefreshToken"))
            method == "POST" && path == "/event/v1/client/register/" -> return registerClient()
            method == "POST" && path == "/event/v1/client/secret/" -> return clientSecret(body)
            method == "POST" && path == "/event/v1/push/" -> return push(body)
            method == "GET" && path.startsWith("/media/") -> return media(path.removePrefix("/media/"), query)
            method == "GET" && TIMESTAMP.matches(path) -> return timestamp(TIMESTAMP.find(path)!!.groupValues[1], query)
        }
        if (!path.startsWith("/v3/")) return reply(404, error(1404, "Not found: $path"))

        // Every other API call needs a live access token.
        val token = request.getHeader("AccessToken")
        if (token.isNullOrEmpty()) return reply(401, error("1003", "Access token missing"))
        val session = session(token) ?: return reply(401, error("1007", "Access token expired or unknown"))

        return when {
            method == "POST" && path == "/v3/user/signout" -> {
                byAccess.remove(session.accessToken); byRefresh.remove(session.refreshToken)
                reply(200, ok("Signed out"))
            }
            method == "GET" && path == "/v3/organization/json" -> orgJson(session, query("organization_id"), query("app_type"))
            method == "GET" && path == "/v3/organization/signature" -> {
                val orgId = query("organization_id")
                if (orgId != session.orgId) return reply(403, error(1004, "Not a member of organization $orgId"))
                reply(200, ok("CDN signature").apply { add("data", obj("cdn_signature" to cdnSignature(orgId))) })
            }
            method == "GET" && path == "/v3/application/list" -> applicationList(session, query)
            method == "GET" && path == "/v3/category" -> {
                val category = data.category(query("category_id"))
                if (category == null || data.applicationOf(category).str("organization_id") != session.orgId)
                    return reply(404, error(1404, "No category ${query("category_id")}"))
                reply(200, ok("Category").apply { add("data", JsonObject().apply { add("category", data.categoryJson(category, false)) }) })
            }
            method == "GET" && path == "/v3/tour" -> {
                val tour = data.tour(query("tour_id"))
                if (tour == null || data.organizationIdOfTour(tour) != session.orgId)
                    return reply(404, error(1404, "No tour ${query("tour_id")}"))
                reply(200, ok("Tour").apply { add("data", JsonObject().apply { add("tour", data.tourJson(tour)) }) })
            }
            method == "GET" && path == "/v3/tour/list" -> tourList(session, query)
            else -> reply(404, error(1404, "Not found: $method $path"))
        }
    }

    // ---- sign-in and tokens ----

    private fun keyLogin(authorization: String?): MockResponse {
        val org = data.organizations.find { authorization != null && authorization == authorizationFor(it.str("org_key"), it.str("secret_key")) }
            ?: return reply(401, error(1001, "Invalid organization key or secret key"))
        return login(data.user(org.str("key_login_user"))!!)
    }

    private fun ssoLogin(edcastToken: String?, body: String): MockResponse {
        val teamUrl = parse(body)?.asJsonObject?.str("team_url") ?: ""
        val entry = data.organizations.flatMap { o -> o.getAsJsonArray("sso").map { it.asJsonObject } }
            .find { it.str("token") == edcastToken }
            ?: return reply(401, error(1001, "Invalid SSO token"))
        if (bareHost(entry.str("team_url")) != bareHost(teamUrl)) return reply(401, error(1001, "Invalid team URL"))
        return login(data.user(entry.str("user_id"))!!)
    }

    private fun login(user: JsonObject): MockResponse {
        val session = newSession(user.str("user_id"), user.str("organization_id"))
        val userJson = data.userJson(user, session.accessToken, session.refreshToken, cdnSignature(session.orgId))
        return reply(200, ok("Login successful", 1000).apply {
            add("data", JsonObject().apply { add("user", userJson); addProperty("token", session.accessToken) })
        })
    }

    private fun refresh(refreshToken: String?): MockResponse {
        // Never 1007 here: the SDK's interceptor would try to refresh the refresh call itself.
        val old = byRefresh[refreshToken ?: ""] ?: return reply(401, error(1005, "Invalid refresh token"))
        byRefresh.remove(old.refreshToken); byAccess.remove(old.accessToken)
        val session = newSession(old.userId, old.orgId)
        return reply(200, ok("Token refreshed").apply {
            add("data", obj("accesstoken" to session.accessToken, "refreshtoken" to session.refreshToken))
        })
    }

    private fun newSession(userId: String, orgId: String): Session {
        val session = Session(userId, orgId, "at-" + random(), "rt-" + random(), System.currentTimeMillis() + ACCESS_LIFETIME_MS)
        byAccess[session.accessToken] = session
        byRefresh[session.refreshToken] = session
        return session
    }

    private fun session(token: String?): Session? =
        byAccess[token ?: ""]?.takeIf { it.expiresAt > System.currentTimeMillis() }

    // ---- organization data ----

    private fun orgJson(session: Session, orgId: String?, appType: String?): MockResponse {
        if (orgId != session.orgId) return reply(403, error(1004, "Not a member of organization $orgId"))
        val org = data.organization(orgId)!!
        val apps = JsonArray()
        data.applicationsOf(orgId).filter { appType.isNullOrEmpty() || it.str("type") == appType }.forEach { app ->
            val appJson = data.applicationJson(app)
            appJson.add("categories", JsonArray().apply {
                data.categoriesOf(app.str("application_id")).forEach { add(data.categoryJson(it, true)) }
            })
            apps.add(appJson)
        }
        val organization = obj("organization_id" to orgId, "name" to org.str("name"), "image_url" to org.str("image_url"),
            "modification_date" to org.str("modification_date"))
        organization.add("applications", apps)
        return reply(200, ok("Organization").apply { add("organization", organization) })
    }

    private fun applicationList(session: Session, query: (String) -> String?): MockResponse {
        val orgId = query("organization_id") ?: session.orgId
        if (orgId != session.orgId) return reply(403, error(1004, "Not a member of organization $orgId"))
        val type = query("type")
        val apps = data.applicationsOf(orgId).filter { type.isNullOrEmpty() || it.str("type") == type }
        val page = page(apps, query)
        return reply(200, ok("Applications").apply {
            add("data", JsonObject().apply {
                add("applications", JsonArray().apply { page.forEach { add(data.applicationJson(it)) } })
                addProperty("total", apps.size)
            })
        })
    }

    private fun tourList(session: Session, query: (String) -> String?): MockResponse {
        val orgId = query("organization_id") ?: session.orgId
        if (orgId != session.orgId) return reply(403, error(1004, "Not a member of organization $orgId"))
        val appId = query("application_id")
        val categoryId = query("category_id")
        val type = query("type")
        val publishedOnly = query("published_guides") == "1"
        val tours = data.applicationsOf(orgId)
            .filter { appId == null || it.str("application_id") == appId }
            .flatMap { data.categoriesOf(it.str("application_id")) }
            .filter { categoryId == null || it.str("category_id") == categoryId }
            .flatMap { data.toursOf(it.str("category_id")) }
            .filter { (!publishedOnly || data.isPublished(it)) && (type.isNullOrEmpty() || it.str("type") == type) }
        val page = page(tours, query)
        return reply(200, ok("Tours").apply {
            add("data", JsonObject().apply {
                add("tours", JsonArray().apply { page.forEach { add(data.tourJson(it)) } })
                addProperty("total", tours.size)
                // Asked by application alone (ApplicationResponse reads data.application).
                data.application(appId)?.takeIf { it.str("organization_id") == orgId }?.let { add("application", data.applicationJson(it)) }
            })
        })
    }

    private fun <T> page(items: List<T>, query: (String) -> String?): List<T> {
        val offset = query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = query("limit")?.toIntOrNull()?.coerceAtLeast(0) ?: items.size
        return items.drop(offset).take(limit)
    }

    // ---- CDN: timestamp.json and media, behind the CDN signature ----

    private fun cdnSignature(orgId: String): String {
        val expires = System.currentTimeMillis() / 1000 + 24 * 3600
        return "?Expires=$expires&Org=$orgId&Signature=" + md5("$orgId:$expires:$cdnKey")
    }

    private fun signatureValid(query: (String) -> String?): Boolean {
        val expires = query("Expires")?.toLongOrNull() ?: return false
        val orgId = query("Org") ?: return false
        return expires > System.currentTimeMillis() / 1000 && query("Signature") == md5("$orgId:$expires:$cdnKey")
    }

    private fun timestamp(orgId: String, query: (String) -> String?): MockResponse {
        if (!signatureValid(query) || query("Org") != orgId) return reply(403, error(1403, "Invalid or expired CDN signature"))
        val org = data.organization(orgId) ?: return reply(404, error(1404, "No organization $orgId"))
        val apps = JsonObject()
        data.applicationsOf(orgId).forEach { app ->
            val appId = app.str("application_id")
            val categories = JsonArray()
            data.categoriesOf(appId).forEach { category ->
                val json = data.categoryJson(category, false)
                categories.add(obj("category_id" to json.str("category_id"), "application_id" to appId,
                    "organization_id" to orgId, "modification_date" to json.str("modification_date"),
                    "total_publish_tour" to json.str("total_publish_tour")))
            }
            apps.add(appId, obj("application_id" to appId, "modification_date" to app.str("modification_date")).apply {
                add("categories", categories)
            })
        }
        val out = obj("organization_id" to orgId, "modification_date" to org.str("modification_date"),
            "last_updated_time" to data.lastUpdatedTime(orgId))
        out.add("applications", apps)
        return reply(200, out)
    }

    /** Media files beside the data; unsigned requests are served (public assets), a bad or expired signature is not. */
    private fun media(name: String, query: (String) -> String?): MockResponse {
        if (query("Signature") != null && !signatureValid(query)) return reply(403, error(1403, "Invalid or expired CDN signature"))
        val file = File(mediaDir, name)
        if (name.contains("..") || name.contains('/') || !file.isFile) return reply(404, error(1404, "No media $name"))
        val type = when (file.extension) {
            "png" -> "image/png"; "pdf" -> "application/pdf"; "wav" -> "audio/wav"; "mp4" -> "video/mp4"
            else -> "application/octet-stream"
        }
        return MockResponse().setResponseCode(200).setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes()))
    }

    // ---- analytics ----

    private fun registerClient(): MockResponse {
        val id = "client-" + random().take(12)
        clients[id] = random()
        return reply(200, obj("status" to "success").apply { add("data", obj("app_client_id" to id)) })
    }

    private fun clientSecret(body: String): MockResponse {
        val id = parse(body)?.asJsonObject?.str("app_client_id")
        val secret = clients[id ?: ""] ?: return reply(400, analyticsError("Unknown app_client_id"))
        return reply(200, obj("status" to "success").apply { add("data", obj("app_client_secret" to secret)) })
    }

    /** Checks the signature as the SDK signs (md5 of md5(payload JSON) + client secret), then records the events. */
    private fun push(body: String): MockResponse {
        val json = parse(body)?.takeIf { it.isJsonObject }?.asJsonObject ?: return reply(400, analyticsError("Body is not JSON"))
        val id = json.str("app_client_id")
        val secret = clients[id] ?: return reply(400, analyticsError("Unknown app_client_id"))
        val payload = json.get("payload")?.takeIf { it.isJsonArray }?.asJsonArray ?: return reply(400, analyticsError("No payload"))
        // The SDK hashes Gson's default serialization of the payload.
        if (json.str("signature") != md5(md5(com.google.gson.Gson().toJson(payload)) + secret))
            return reply(400, analyticsError("Invalid signature"))
        payload.forEach {
            val event = it.asJsonObject
            recorded.add(StandInEvent(id, event.str("event_type"), event.str("entity_code"), event.str("user_id"), it.toString()))
        }
        return reply(200, obj("status" to "success").apply { add("data", obj("message" to "${payload.size()} event(s) recorded")) })
    }

    private fun analyticsError(message: String) = obj("status" to "error").apply { add("data", obj("message" to message)) }

    // ---- helpers ----

    private fun ok(message: String, code: Int = 1000) = JsonObject().apply {
        addProperty("error", false); addProperty("code", code); add("message", JsonArray().apply { add(message) })
    }

    private fun error(code: Any, message: String) = JsonObject().apply {
        addProperty("error", true)
        if (code is String) addProperty("code", code) else addProperty("code", code as Int)
        add("message", JsonArray().apply { add(message) })
    }

    private fun obj(vararg pairs: Pair<String, String?>) = JsonObject().apply { pairs.forEach { addProperty(it.first, it.second) } }

    private fun reply(code: Int, json: JsonElement): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(json).replace("{{server}}", url))

    private fun parse(body: String): JsonElement? = try { JsonParser.parseString(body) } catch (e: Exception) { null }

    companion object {
        private const val ACCESS_LIFETIME_MS = 60 * 60 * 1000L
        /** MockWebServer logs every request at INFO; kept referenced so the level holds. */
        private val QUIET: Logger = Logger.getLogger(MockWebServer::class.java.name)
        private val TIMESTAMP = Regex("^/organization-v3-([^/]+)/json/timestamp\\.json$")

        /** stubs/server/data under the working directory (the project folder in a Maven run), or -Dplayer.stub.data. */
        fun defaultDataDir(): File = File(System.getProperty("player.stub.data") ?: "stubs/server/data").absoluteFile

        /** The Authorization value of a key login: the same rule as CommonUtil.generateToken. */
        fun authorizationFor(orgKey: String, secretKey: String): String =
            "Basic " + java.util.Base64.getEncoder().encodeToString("$orgKey:$secretKey".toByteArray())

        private fun random() = UUID.randomUUID().toString().replace("-", "")

        private fun bareHost(url: String) = url.removePrefix("https://").removePrefix("http://").trimEnd('/')

        private fun md5(s: String): String =
            MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
