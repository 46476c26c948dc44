/*
 * Keeps the locally stored organization data in step with a lighter timestamp JSON from the
 * server. isOrgJsonUpdated chooses between two paths. A full reload clears the stored response,
 * sends a forced screen-update broadcast, and leaves fetchOrgJson and saveOrganization to rebuild
 * everything. The incremental path refreshes each application whose modification_date grew, drops
 * vanished categories with their tours, and refetches changed or new ones. Refetched categories
 * are zipped together; each is upserted into AppSessionManager, followed by a tour reload when it
 * has published tours. Each local change to categories or tours sends a non-forced sync broadcast.
 */
package org.zenvenix.player.feature.autoSync

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.guide.callback.category.CategoryListener
import app.guide.constants.GuideConstants
import app.notification.overlay.NotificationOverlayHelper
import app.tour.callback.OrgJsonCallback
import app.tour.callback.TourListCallback
import app.net.api.ApiClient2
import app.analytics.AppUtils
import app.ui.player.views.PlayerViewUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import org.zenvenix.player.R
import org.zenvenix.player.feature.applications.PlayerApplicationRepository
import org.zenvenix.player.feature.category.repository.CategoryRepository
import org.zenvenix.player.feature.playerGuideList.repository.IPSDKPlayerGuideRepository
import org.zenvenix.player.restapi.model.CategoryData
import org.zenvenix.player.restapi.model.OrgJsonResponse
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourRequest
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication
import rx.Observable
import rx.Observer
import rx.schedulers.Schedulers
import timber.log.Timber

class OrgJsonUtils(var context: Context) {

    /** AppSessionManager object*/
    var appSessionManager: AppSessionManager = AppSessionManager(context)

    /**
     * Both are recreated by fetchCategoryDetails for each batch. categoryList collects each
     * category response as it arrives, and it is the value the zip emits once every request has
     * answered.
     */
    var categoryRepository: CategoryRepository? = null
    var categoryList: MutableList<CategoryData>? = null

    /**
     * Compares the modification date of each application between the current JSON and a new JSON.
     *
     * For each application ID provided:
     * - Retrieves the `modification_date` from the new JSON object.
     * - Retrieves the `modification_date` from the current JSON object.
     * - Parses both values into integers.
     * - If the new date is greater than the old date, triggers an application refresh.
     *
     * @param appKeys List of application IDs to check.
     * @param savedOrgJson Current version of the JSON data (used for comparison).
     * @param timeStampOrgJson Incoming or latest version of the JSON data.
     */
    private fun compareApplicationModificationDates(appKeys: MutableList<String>, savedOrgJson: JSONObject, timeStampOrgJson: JSONObject) {

        // Iterate over all application keys (IDs)
        appKeys.forEach { key ->

            // Get JSON object for the specific app ID from new JSON
            val appJson = timeStampOrgJson.optJSONObject("applications")?.optJSONObject(key)

            // Extract the "modification_date" field (expected to be a numeric string)
            val newModificationDate = appJson?.optString("modification_date")
            // The stored orgJson is keyed directly by application id, while the timestamp JSON
            // nests applications under "applications", hence the two lookup paths.
            val oldModificationDate = savedOrgJson.optJSONObject(key).optString("modification_date")

            // Safely convert modification_date strings to integers for comparison
            val newModificationDateInt = parseIntSafely(newModificationDate)
            val oldModificationDateInt = parseIntSafely(oldModificationDate)

            // If the new date is greater than the old date, trigger refresh
            if (newModificationDateInt.minus(oldModificationDateInt) > 0) {
                refreshApplication(key)
            }
        }
    }

    /**
     * Takes a snapshot of the stored orgJson now and hands it to the listener. fetchApplication
     * answers through that listener, which overwrites this application's entry and writes the
     * whole object back.
     */
    private fun refreshApplication(key: String) {
        val playerApplicationRepository = PlayerApplicationRepository(context)
        val savedOrgJson = JSONObject(appSessionManager.orgJson)
        playerApplicationRepository.setSingleAppResponseInterface(ApplicationDataListener(savedOrgJson,this))
        playerApplicationRepository.fetchApplication(key)
    }


    /**
     * For each application, compares the stored categories with the categories array in the
     * timestamp JSON. Once all applications are compared, it removes categories that are gone, and
     * refetches ones that changed or were added, in one batch.
     */
    private fun syncCategories(
        applications: MutableList<String>,
        timeStampOrgJson: JSONObject
    ) {

        // The type token lets Gson build a list of CategoryData from the raw categories array. The
        // three lists accumulate across all applications before anything is removed or fetched.
        val categoryListType = object : TypeToken<List<CategoryData>>() {}.type
        val removedCategoryList = ArrayList<CategoryData>()
        val updatedCategoryList = ArrayList<CategoryData>()
        val currentCategoryList = ArrayList<CategoryData>()

        applications.forEach { appId ->

            val oldCategoryList = appSessionManager.categories.filter {
                it.application_id == appId
            }

            val categoriesArray = timeStampOrgJson.optJSONObject("applications")
                ?.optJSONObject(appId)
                ?.optJSONArray("categories")

            // An application whose timestamp entry has no categories array is skipped, and none of
            // its stored categories count as removed.
            if (categoriesArray != null) {
                val newCategoryList: MutableList<CategoryData> = Gson().fromJson(categoriesArray.toString(), categoryListType)

                // Example: stored {c1 date 5, c2 date 7} and new {c1 date 6, c3 date 1}. c1 comes
                // back as an update and goes to both the updated and current lists. c2 is not
                // found and goes to the removed list. After the removeAll below, c3 is left as an
                // added category.
                oldCategoryList.forEach { old ->

                    val (status, matchedOld, found) =
                        findCategoryChange(newCategoryList, old)

                    if (found) {
                        if (status == "update" && matchedOld != null) {
                            updatedCategoryList.add(matchedOld)
                        }
                        // When found, matchedOld is the instance taken from newCategoryList, so
                        // the updated and current lists hold the server's data and the exact
                        // objects removeAll needs.
                        matchedOld?.let { currentCategoryList.add(it) }

                    } else {
                        // When not found, the triple carries the stored category itself, which
                        // removeCategories then matches by category_id.
                        matchedOld?.let { removedCategoryList.add(it) }
                    }
                }


                Timber.e("Updated category List - ${Gson().toJson(updatedCategoryList)}")
                Timber.e("removed category List - ${Gson().toJson(removedCategoryList)}")
                Timber.e("currentCategory category List - ${Gson().toJson(currentCategoryList)}")

                // The same instances taken from newCategoryList are removed here, so the removal
                // works even with identity equality.
                newCategoryList.removeAll(currentCategoryList)

                Timber.e("added category List - ${Gson().toJson(newCategoryList)}")
                // Whatever remains exists only on the server, so it is fetched the same way as an
                // update.
                updatedCategoryList.addAll(newCategoryList)
            }

        }

        // Runs even when the list is empty, and in that case still sends a sync broadcast.
        removeCategories(removedCategoryList)

        if (updatedCategoryList.isNotEmpty()) {
            fetchCategoryDetails(updatedCategoryList)
        }
    }


    /**
     * Linear search by category_id in which the first match decides. A modification_date that
     * differs, compared as raw values without parsing, gives update; an equal one gives no_change;
     * no match gives remove with found false.
     */
    private fun findCategoryChange(
        newCategories: List<CategoryData>,
        oldCategory: CategoryData
    ): Triple<String, CategoryData?, Boolean> {

        newCategories.forEach { new ->

            if (new.category_id == oldCategory.category_id) {

                return if (new.modification_date != oldCategory.modification_date) {
                    Triple("update", new, true)
                } else {
                    Triple("no_change", new, true)
                }
            }
        }

        return Triple("remove", oldCategory, false)
    }


    /**
     * Builds fresh CategoryData objects that carry only category_id and modification_date from
     * each entry of the given list.
     */
    private fun copyCategories(list: List<CategoryData>): MutableList<CategoryData> {
        return list.map {
            CategoryData().apply {
                modification_date = it.modification_date
                category_id = it.category_id
            }
        }.toMutableList()
    }


    /**
     * Drops the first stored category matching each removed id, then every stored tour in any
     * removed category. Both lists are saved back, followed by a non-forced screen update.
     */
    private fun removeCategories(removedCategoryList: List<CategoryData>){

        val categories = appSessionManager.categories as MutableList<CategoryData>
        val localTourArrayList = appSessionManager.tours as MutableList<Tour>

        val categoryToRemove = mutableListOf<CategoryData>()
        val tourToRemove = ArrayList<Tour>()

        removedCategoryList.forEach { removed ->
            for (old in categories) {
                if (removed.category_id == old.category_id) {
                    categoryToRemove.add(old)
                    break
                }
            }
        }

        categories.removeAll(categoryToRemove)
        appSessionManager.categories = categories

        removedCategoryList.forEach { removed ->
            localTourArrayList.forEach { old ->
                if (removed.category_id == old.category_id) {
                    tourToRemove.add(old)
                }
            }
        }

        localTourArrayList.removeAll(tourToRemove)
        appSessionManager.tours = localTourArrayList
        sendSyncBroadcast(context, false)

    }

    /**
     * The && short-circuits, so toursJson entries are deleted only for tours of this category.
     * removeTourIdFromJson returns true afterwards, so the filter stays a plain category match.
     */
    private fun removeToursForCategory(categoryId: String) {

        val localTourArrayList = appSessionManager.tours as MutableList<Tour>

        val tourToRemove = localTourArrayList.filter { tour ->
            tour.category_id == categoryId && removeTourIdFromJson(tour.tour_id)
        }


        localTourArrayList.removeAll(tourToRemove)
        appSessionManager.tours = localTourArrayList
        sendSyncBroadcast(context, false)



    }


    private fun removeTourIdFromJson(tourId: String): Boolean {
        val listJsonObject = appSessionManager.toursJson
        // The has() check turns an unknown tour id into a no-op.
        if (listJsonObject.has(tourId))
            listJsonObject.remove(tourId)
        return true
    }


    private fun upsertCategory(category: CategoryData){

        val localCategoryArrayList = appSessionManager.categories as MutableList<CategoryData>

        var categoryExists = false
        var index = -1

        // return@forEachIndexed ends only the current iteration, so when ids repeat, index ends at
        // the last match.
        localCategoryArrayList.forEachIndexed { curr, cat ->
            if (cat.category_id == category.category_id) {
                categoryExists = true
                index = curr
                return@forEachIndexed
            }
        }

        // A matching id replaces that stored entry in place; otherwise the category is appended to
        // the end.
        if (categoryExists) {
            localCategoryArrayList[index] = category
        } else {
            localCategoryArrayList.add(category)
        }
        appSessionManager.categories = localCategoryArrayList
        sendSyncBroadcast(context, false)
    }

    /**
     * Appends without de-duplication; fetchTourList clears the category's stored tours first so a
     * reload does not double them.
     */
    private fun addTours(localTourList: List<Tour>){

        val localTourArrayList = appSessionManager.tours as MutableList<Tour>

        localTourArrayList.addAll(localTourList)
        appSessionManager.tours = localTourArrayList
        sendSyncBroadcast(context, false)


    }

    /**
     * Builds one request per category. Observable.create defers each load until
     * zipCategoryRequests subscribes.
     */
    private fun fetchCategoryDetails(category: MutableList<CategoryData>) {

        val categoryObservable = ArrayList<Observable<CategoryData>>()
        categoryRepository = CategoryRepository(context)
        categoryList = ArrayList()

        category.forEach { cat ->
            categoryObservable.add(fetchCategory(cat.category_id))
        }

        zipCategoryRequests(categoryObservable)

    }

    // waits for all category requests and emits the collected category list
    private fun zipCategoryRequests(categoryObservable: ArrayList<Observable<CategoryData>>) {
        // zip emits once every source has produced an item. The zipper ignores the items and
        // returns the shared categoryList, already filled by onCategoryData. An error from any
        // single request ends the whole batch with an error, which showGenericError and
        // CategoryListObserver log.
        Observable.zip(categoryObservable) { _ -> categoryList }
            .doOnError { showGenericError() }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe(categoryObserver)
    }


    private fun fetchCategory(categoryId: String?): Observable<CategoryData> {
        // Wraps one callback-based category load in an Observable that emits a single item and
        // then completes.
        return Observable
            .create<CategoryData> { emitter ->

                val listener = object : CategoryListener {

                    // The category is stored and its tour load started before onNext, so by the
                    // time the zip emits, every category in the batch has been saved locally.
                    override fun onCategoryData(categoryData: CategoryData) {
                        categoryList?.add(categoryData)
                        Timber.e("Category response ${Gson().toJson(categoryData)}")
                        upsertCategory(categoryData)
                        // total_publish_tour is compared as text, so only the exact string "0"
                        // skips the tour request.
                        if (categoryData.total_publish_tour != "0") {
                            fetchTourList(categoryData)
                        }
                        emitter.onNext(categoryData)
                        emitter.onCompleted()
                    }

                    // A listener completion without data is reported as an error that names the
                    // category id.
                    override fun onComplete() {
                        emitter.onError(
                            Throwable("Request failed for $categoryId")
                        )
                    }

                    override fun onError(errorMessage: String?) {
                        emitter.onError(
                            Throwable("Request failed for $errorMessage")
                        )
                    }
                }

                // The listener is set on the shared categoryRepository before loading. A null
                // categoryId sends no request.
                categoryRepository?.setCategoryCallback(listener)
                categoryId?.let { categoryRepository?.loadCategory(it) }

            }
            .doOnError { error ->
                Observable.error<Any>(
                    IllegalStateException(
                        "executeUploadVideoAPI failed",
                        error
                    )
                )
            }
    }

    private fun fetchTourList(data: CategoryData){
        val sdkPlayerGuideRepository = IPSDKPlayerGuideRepository(context)
        sdkPlayerGuideRepository.setGuideListInterface(object : TourListCallback {
            override fun onToursLoaded(tourList: List<Tour>) {
                // The category of the first tour decides which stored tours are replaced; an empty
                // result leaves the stored tours untouched.
                if (tourList.isNotEmpty()) {
                    removeToursForCategory(tourList[0].category_id)
                    addTours(tourList)
                    Timber.e("tourList ${Gson().toJson(tourList)}")

                }

            }

            override fun onError(error: String?) {
                Timber.e("get Error on call tourAPi $error")
            }
        })
        // Requests all published mobile tours of the category in a single page, with limit set to
        // total_publish_tour and offset to 0.
        val filter = TourRequest()
        filter.categoryId = data.category_id
        filter.applicationId = data.application_id
        filter.organizationId = data.organization_id
        filter.limit = data.total_publish_tour
        filter.offset = "0"
        filter.publishedGuides = "1"
        filter.type = "mobile"
        sdkPlayerGuideRepository.fetchTours(filter)
    }
    /**
     * Safely parses a string into an integer.
     * Returns 0 if the string is null or cannot be converted to an integer.
     *
     * @param value Nullable string to be converted.
     * @return Parsed integer or 0 in case of failure.
     */
    private fun parseIntSafely(value: String?): Int {
        // toInt rejects decimals and values outside the Int range, such as "1.5" or "99999999999",
        // and both land in the catch and return 0.
        return try {
            // Try converting the string to an integer if it's not null
            value?.toInt() ?: 0
        } catch (e: Exception) {
            // Log the exception and return 0 if parsing fails
            Timber.e("Exception caught in convertNumberStringToInt  ${e.message} --- Number - $value")
            0
        }
    }

    private fun showGenericError() {
        Timber.e(context.getString(R.string.some_thing_went_wrong))
    }

    /**
     * Returns a new CategoryListObserver on each access.
     */
    private val categoryObserver: Observer<List<CategoryData>?>
        get() = CategoryListObserver()

    //send sync broadcast event
    private fun sendSyncBroadcast(context: Context, isScreenUpdate: Boolean) {
        // isScreenUpdate is true for a forced full reload; local incremental edits send false.
        val intent = Intent(GuideConstants.updateScreenEvent)
        intent.putExtra(GuideConstants.forceUpdateScreenEvent, isScreenUpdate)
        AppUtils.sendLocalBroadcast(context, intent)
    }

    //dispatch update overlay check
    private fun dispatchUpdate(context: Context) {
        // The overlay check runs only when a current activity is available.
        MGPlayerApplication.getActivityOrNull()?.let { NotificationOverlayHelper.showOverlayIfNeeded(it) }
    }

    /**update indicator visibility
     * @param context context */
    fun updateIndicatorVisibility(context: Context) {
        // Nothing changes while no tours are stored. The context must be an Activity because of
        // the cast below.
        if (appSessionManager.tours != null) {
            val playerViewUtils = PlayerViewUtils()
            val visible = playerViewUtils.isTourForCurrentApp((context as Activity))
            val binaryIndicatorText = context.findViewById<AppCompatTextView>(R.id.tv_binaryIndicator)
            if (visible)
                binaryIndicatorText?.visibility = View.VISIBLE
            else
                binaryIndicatorText?.visibility = View.GONE
        }
    }

    /**
     * Flattens the full response: tours are lifted out of categories and categories out of
     * applications, each stripped from its parent. Applications are then stored by application_id
     * in orgJson, and the response itself is saved without them.
     */
    fun saveOrganization(orgJsonResponse: OrgJsonResponse) {
        val tourArrayList = ArrayList<Tour>()
        val categoryArrayList = ArrayList<CategoryData>()
        val finalApplicationList = JSONObject()

        orgJsonResponse.organization.applications?.forEach { application ->
            application.categories?.forEach { category ->
                category.tours?.let { tourArrayList.addAll(it) }
                category.tours = null
                categoryArrayList.add(category)
            }
            application.categories = null
            finalApplicationList.put(application.application_id, JSONObject(Gson().toJson(application)))
        }
        orgJsonResponse.organization.applications = null
        appSessionManager.orgJsonResponse = orgJsonResponse
        appSessionManager.orgJson = finalApplicationList.toString()
        appSessionManager.tours = tourArrayList
        appSessionManager.categories = categoryArrayList
        // applicationId is set from the first tour whose app_name equals this app's package name;
        // when none matches, the previous value stays.
        val findTourInCurrentApp = tourArrayList.find { it.app_name == context.packageName }
        if (findTourInCurrentApp != null)
            appSessionManager.applicationId = findTourInCurrentApp.application_id

    }

    //comparing stored org json with api result to upadation of data
    fun isOrgJsonUpdated(timeStampOrgJson: JSONObject) : Boolean {

        // Returns true only when a full reload is needed, with orgJsonResponse cleared. The false
        // path covers both a missing stored response and the incremental path, and both end in
        // syncCategories.
        val orgJsonResponse = appSessionManager.orgJsonResponse
        // lastUpdatedTime is saved on every call, before any comparison.
        appSessionManager.lastUpdatedTime = timeStampOrgJson.optString("last_updated_time")
        val savedOrgJson = JSONObject(appSessionManager.orgJson)

        val modificationDate = timeStampOrgJson.optString("modification_date")

        val timeStampKeysSet: MutableList<String> = ArrayList()
        val savedKeysSet: MutableList<String> = ArrayList()

        timeStampOrgJson.optJSONObject("applications")?.keys()?.forEach {
            timeStampKeysSet.add(it)
        }
        savedOrgJson.keys().forEach {
            savedKeysSet.add(it)
        }
        // intersect keeps the order of savedKeysSet, so the list comparison below holds exactly
        // when every saved application is still present. Example: saved [a, b] and new [a, c] give
        // [a], a mismatch and a full reload; new [a, b, c] gives [a, b] and continues
        // incrementally.
        val comparedKeySet: Set<String> = savedKeysSet.intersect(timeStampKeysSet)

        // check we have stored orgjson
        if (appSessionManager.orgJsonResponse == null) {
            // With no stored response a forced broadcast is sent, but the method still goes on to
            // syncCategories and returns false.
            sendSyncBroadcast(context, true)
            Timber.e("OrgJson is null")
        } else {

            val lastModificationDate = parseIntSafely(modificationDate)
            val originalModificationDate =
                parseIntSafely(orgJsonResponse?.organization?.modificationDate)
            // Example: a timestamp modification_date of "1700" against a stored "1600" gives 100,
            // so the stored response is cleared and a full reload is forced.
            if (lastModificationDate.minus(originalModificationDate) > 0) {
                appSessionManager.orgJsonResponse = null
                sendSyncBroadcast(context, true)
                Timber.e("OrgJson Updated")
                return true
            }
            //check local and new Json applications are same
            if (comparedKeySet.toList() != savedKeysSet || savedKeysSet.isEmpty()) {
                appSessionManager.orgJsonResponse = null
                Timber.e("Appkey different Updated")
                sendSyncBroadcast(context, true)
                return true
            } else {
                //if data are not change check each applications lastUpdatedTime prop to confrim is there any update available in it
                if (comparedKeySet.toList() == savedKeysSet) {
                    compareApplicationModificationDates(savedKeysSet, savedOrgJson, timeStampOrgJson)
                }
            }
        }
        //update category if any changes available
        syncCategories(savedKeysSet, timeStampOrgJson)

        return false
    }

    //fetch the full organization json if any changes occures in orgJson response
    fun fetchOrgJson(context: Context) {
        // Without a connection, only an alert with a do-nothing OK button is shown.
        val internet = AppUtils.hasInternetConnection(context)
        if (internet) {
            val sdkPlayerGuideRepository = IPSDKPlayerGuideRepository(context)
            val organizationId = appSessionManager.user?.organizationId
            val apiClient = ApiClient2.getInstance(context)
            // The access token is set on the shared ApiClient2 instance before the request is
            // made.
            apiClient?.accessToken = appSessionManager.user?.accesstoken
            // No request is made when no organizationId is stored.
            if (organizationId != null) {
                sdkPlayerGuideRepository.setGuideResponseInterface(object : OrgJsonCallback {
                    override fun onResponse(orgJsonResponse: OrgJsonResponse) {
                        // The response is flattened and stored first, so the indicator and overlay
                        // checks read the new state.
                        saveOrganization(orgJsonResponse)
                        updateIndicatorVisibility(context)
                        dispatchUpdate(context)
                    }

                    override fun onError(error: String?) {
                        Timber.e("Exception found in JsonAPi $error")
                    }
                })
                sdkPlayerGuideRepository.fetchOrgDetails(organizationId, "android")
            }
        } else {
            CommonUtil.showAlertDialog(
                context,
                context.getString(R.string.no_internet_message),
                context.getString(R.string.ipsdk_ok),
                { _, _ -> },
                false
            )
        }
    }


    companion object {

        private var mInstance: OrgJsonUtils? = null

        /**
         * Creates the shared instance lazily; once it exists, the context passed to later calls is
         * ignored.
         */
        fun getOrCreateInstance(context: Context): OrgJsonUtils {
            if (getInstance() == null) {
                setInstance(OrgJsonUtils(context))
            }
            return getInstance()!!
        }

        fun getInstance(): OrgJsonUtils? {
            return mInstance
        }

        /**
         * Passing null lets the next getOrCreateInstance build a fresh instance with a new
         * context.
         */
        fun setInstance(instance: OrgJsonUtils?) {
            this.mInstance = instance
        }
    }

}
