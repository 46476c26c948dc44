/*
 * Loads one category through PlayerRestManager and reports the result to a single
 * CategoryListener. The request runs on a new thread, and the listener is called on the Android
 * main thread.
 */
package org.zenvenix.player.feature.category.repository

import android.content.Context
import app.guide.callback.category.CategoryListener
import app.net.api.PlayerRestManager
import org.zenvenix.player.restapi.model.CategoryRequestData
import org.zenvenix.player.restapi.model.CategoryResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CategoryRepository(context: Context){

    private val categoryApi= PlayerRestManager.getInstance(context)
    /**
     * As a lateinit field, this must be set through setCategoryCallback before a response arrives,
     * otherwise reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var categoryCallback: CategoryListener

    fun setCategoryCallback(categoryCallback: CategoryListener) {
        this.categoryCallback = categoryCallback
    }

    fun loadCategory(categoryId:String){
        val categoryRequestData= CategoryRequestData(categoryId)
        // If getCategories returns null, the safe calls skip subscribing, so no listener method is
        // ever called.
        categoryApi.getCategories(categoryRequestData)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<CategoryResponse>() {
                // A non-null response with error false and a category goes to onCategoryData. A
                // non-null response flagged as an error, or without a category, goes to onError
                // with its first message. A null response calls onComplete.
                override fun onSuccess(value: CategoryResponse?) {
                    if(value!=null) {
                        val category = value.data?.category;
                        if(!value.error && category!= null){
                            categoryCallback.onCategoryData(category)
                        }else{
                            categoryCallback.onError(value.message?.get(0))
                        }
                    }else{
                        categoryCallback.onComplete()
                    }
                }

                override fun onError(error: Throwable?) {
                    categoryCallback.onError(error?.message)
                }
            })
    }
}
