/*
 * Observer at the end of the category zip that only logs: it prints the combined list on onNext,
 * and prints errors and completion only when CommonUtil logging is enabled.
 */
package org.zenvenix.player.feature.autoSync

import com.google.gson.Gson
import org.zenvenix.player.restapi.model.CategoryData
import org.zenvenix.player.util.CommonUtil
import rx.Observer
import timber.log.Timber

class CategoryListObserver : Observer<List<CategoryData>?> {
    override fun onNext(value: List<CategoryData>?) {

        Timber.e("list response ${Gson().toJson(value)}")

    }

    override fun onError(e: Throwable) {
        if (CommonUtil.isLoggingEnabled)
            Timber.e("onError : ${e.message}")
    }

    override fun onCompleted() {

        if (CommonUtil.isLoggingEnabled)
            Timber.e("onCompleted : Request completed")

    }
}
