/*
 * Receives CategoryData items, a completion signal, and nullable error messages.
 */
package app.guide.callback.category

import org.zenvenix.player.restapi.model.CategoryData

interface CategoryListener {
    
    fun onCategoryData(category: CategoryData)

    fun onComplete()

    fun onError(error: String?)
}
