// Server stand-in (a replacement of the SDK's backend, for the tests and the example run): its data, read from
// stubs/server/data/data.json, and the JSON shapes computed from it in the form the SDK's models read
// (org.zenvenix.player.restapi.model: OrgJsonResponse, Tour, TourSteps, CategoryData, ApplicationData, User).
package org.zenvenix.player.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/** An organization of the data, with the keys a host app starts the SDK with. */
class StandInOrganization(
    val organizationId: String,
    val name: String,
    val orgKey: String,
    val secretKey: String,
    /** The SSO token and team URL of the organization's first SSO entry. */
    val ssoToken: String,
    val teamUrl: String,
    /** The user a key login (org key + secret key) signs in as. */
    val keyLoginUser: StandInUser,
    /** The user the first SSO entry signs in as. */
    val ssoUser: StandInUser
)

class StandInUser(
    val userId: String,
    val organizationId: String,
    val firstName: String,
    val lastName: String,
    val email: String,
    val role: String
)

class StandInTour(
    val tourId: String,
    val title: String,
    val type: String,
    /** The activity class name the tour plays on (Tour.tour_url). */
    val screen: String,
    val published: Boolean,
    val categoryId: String,
    val applicationId: String,
    val organizationId: String,
    val modificationDate: String
)

internal class StandInData(file: File) {
    private val root: JsonObject = file.reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }

    val organizations: List<JsonObject> = objects("organizations")
    val users: List<JsonObject> = objects("users")
    val applications: List<JsonObject> = objects("applications")
    val categories: List<JsonObject> = objects("categories")
    val tours: List<JsonObject> = objects("tours")

    private fun objects(name: String): List<JsonObject> = root.getAsJsonArray(name).map { it.asJsonObject }

    fun organization(id: String?) = organizations.find { it.str("organization_id") == id }
    fun user(id: String?) = users.find { it.str("user_id") == id }
    fun application(id: String?) = applications.find { it.str("application_id") == id }
    fun category(id: String?) = categories.find { it.str("category_id") == id }
    fun tour(id: String?) = tours.find { it.str("tour_id") == id }

    fun categoryOf(tour: JsonObject) = category(tour.str("category_id"))!!
    fun applicationOf(category: JsonObject) = application(category.str("application_id"))!!
    fun organizationIdOfTour(tour: JsonObject) = applicationOf(categoryOf(tour)).str("organization_id")
    fun applicationsOf(orgId: String) = applications.filter { it.str("organization_id") == orgId }
    fun categoriesOf(appId: String) = categories.filter { it.str("application_id") == appId }
    fun toursOf(categoryId: String) = tours.filter { it.str("category_id") == categoryId }
        .sortedWith(compareBy({ it.str("tour_order").toIntOrNull() ?: 0 }, { it.str("tour_id") }))

    fun isPublished(tour: JsonObject) = tour.str("is_published") == "1"

    /** A category counts as changed whenever one of its tours changed. */
    fun categoryModificationDate(category: JsonObject): String =
        (toursOf(category.str("category_id")).map { it.str("modification_date") } + category.str("modification_date"))
            .maxByOrNull { it.toLong() }!!

    /** The newest modification date anywhere in the organization. */
    fun lastUpdatedTime(orgId: String): String {
        val dates = mutableListOf(organization(orgId)!!.str("modification_date"))
        applicationsOf(orgId).forEach { app ->
            dates += app.str("modification_date")
            categoriesOf(app.str("application_id")).forEach { dates += categoryModificationDate(it) }
        }
        return dates.maxByOrNull { it.toLong() }!!
    }

    /** Newer than every date in the data and not before now, so a change always compares as newer. */
    fun nextModificationDate(): String {
        val newest = (organizations + applications + categories + tours).maxOf { it.str("modification_date").toLong() }
        return maxOf(System.currentTimeMillis() / 1000, newest + 1).toString()
    }

    // ---- the shapes the models read ----

    /** User (LogInData.user); the tokens and the CDN signature are the session's. */
    fun userJson(user: JsonObject, accessToken: String, refreshToken: String, cdnSignature: String): JsonObject {
        val org = organization(user.str("organization_id"))!!
        val out = JsonObject()
        out.addProperty("user_id", user.str("user_id"))
        out.addProperty("user_key", user.str("user_key"))
        out.addProperty("organization_id", user.str("organization_id"))
        out.addProperty("first_name", user.str("first_name"))
        out.addProperty("last_name", user.str("last_name"))
        out.addProperty("user_email", user.str("user_email"))
        out.addProperty("image_url", user.str("image_url"))
        out.addProperty("role", user.str("role"))
        out.addProperty("accesstoken", accessToken)
        out.addProperty("refreshtoken", refreshToken)
        out.addProperty("cdn_signature", cdnSignature)
        val orgJson = JsonObject()
        orgJson.addProperty("organization_id", org.str("organization_id"))
        orgJson.addProperty("name", org.str("name"))
        orgJson.addProperty("image_url", org.str("image_url"))
        out.add("organization", orgJson)
        // Roles per application where they differ from role, when the data gives them.
        user.get("app_roles")?.let { out.add("app_roles", it.deepCopy()) }
        return out
    }

    /** ApplicationData, without its categories. */
    fun applicationJson(app: JsonObject): JsonObject {
        val out = app.deepCopy()
        out.remove("type")
        out.addProperty("image_path", pathOf(app.str("image_url")))
        out.addProperty("image_id", fileOf(app.str("image_url")))
        return out
    }

    /** CategoryData; with its published tours when withTours. */
    fun categoryJson(category: JsonObject, withTours: Boolean): JsonObject {
        val app = applicationOf(category)
        val published = toursOf(category.str("category_id")).filter { isPublished(it) }
        val out = category.deepCopy()
        out.addProperty("organization_id", app.str("organization_id"))
        out.addProperty("modification_date", categoryModificationDate(category))
        out.addProperty("total_publish_tour", published.size.toString())
        if (withTours) out.add("tours", JsonArray().apply { published.forEach { add(tourJson(it)) } })
        return out
    }

    /** Tour (and TourPostTour): every String field present, the settings as JSON strings, the steps filled in. */
    fun tourJson(tour: JsonObject): JsonObject {
        val category = categoryOf(tour)
        val app = applicationOf(category)
        val creator = user(tour.str("creator_id"))
        val out = JsonObject()
        for (name in TOUR_FIELDS) out.addProperty(name, "")
        for ((name, value) in tour.entrySet()) if (name != "steps" && name != "tour_settings") out.add(name, value)
        out.addProperty("tour_settings", tour.get("tour_settings")?.toString() ?: "{}")
        out.addProperty("application_id", app.str("application_id"))
        out.addProperty("organization_id", app.str("organization_id"))
        out.addProperty("app_name", app.str("name"))
        out.addProperty("category_title", category.str("category_title"))
        out.addProperty("user_id", tour.str("creator_id"))
        out.addProperty("user_first_name", creator?.str("first_name") ?: "")
        out.addProperty("user_last_name", creator?.str("last_name") ?: "")
        out.addProperty("user_email", creator?.str("user_email") ?: "")
        out.addProperty("tour_image", fileOf(tour.str("image_url")))
        out.addProperty("tour_thumbnail", fileOf(tour.str("thumbnail_url")))
        out.addProperty("image_path", pathOf(tour.str("image_url")))
        out.addProperty("thumbnail_path", pathOf(tour.str("thumbnail_url")))
        val steps = tour.getAsJsonArray("steps") ?: JsonArray()
        out.addProperty("step_count", steps.size().toString())
        out.add("steps", JsonArray().apply { steps.forEach { add(stepJson(it.asJsonObject, tour, app)) } })
        // TourPostTour's media_files: the tour's video, when it has one.
        val media = JsonArray()
        if (tour.str("video_url").isNotEmpty()) media.add(JsonObject().apply { addProperty("video", tour.str("video_url")) })
        out.add("media_files", media)
        return out
    }

    private fun stepJson(step: JsonObject, tour: JsonObject, app: JsonObject): JsonObject {
        val out = JsonObject()
        for (name in STEP_FIELDS) out.addProperty(name, "")
        for ((name, value) in step.entrySet()) if (name != "step_settings") out.add(name, value)
        out.addProperty("step_settings", step.get("step_settings")?.toString() ?: "{}")
        out.addProperty("tour_id", tour.str("tour_id"))
        out.addProperty("application_id", app.str("application_id"))
        out.addProperty("image_path", pathOf(step.str("image_url")))
        out.addProperty("step_image", fileOf(step.str("image_url")))
        out.addProperty("step_screen", fileOf(step.str("screen_url")))
        out.addProperty("step_video", fileOf(step.str("step_video_url")))
        return out
    }

    companion object {
        val TOUR_FIELDS = listOf("tour_id", "category_id", "user_id", "organization_id", "tour_title", "tour_description",
            "tour_image", "tour_thumbnail", "tour_type", "tour_settings", "tour_url", "tour_order", "is_private",
            "is_published", "is_active", "creation_date", "modification_date", "application_id", "is_locked",
            "creator_id", "image_path", "thumbnail_path", "user_first_name", "user_last_name", "user_email",
            "category_title", "step_count", "image_url", "thumbnail_url", "type", "app_name", "video_url",
            "notificationStatus")
        val STEP_FIELDS = listOf("step_id", "tour_id", "application_id", "image_url", "image_path", "step_title",
            "step_order", "step_description", "screen_url", "step_settings", "step_audio_text", "step_audio",
            "step_type", "step_screen", "step_image", "step_video", "step_video_url")

        private fun pathOf(url: String) = url.replace(Regex("^\\{\\{server}}|^[a-z]+://[^/]+"), "")
        private fun fileOf(url: String) = url.substringAfterLast('/')
    }
}

internal fun JsonObject.str(name: String): String {
    val e: JsonElement? = get(name)
    return if (e == null || e.isJsonNull) "" else if (e.isJsonPrimitive) e.asString else e.toString()
}
