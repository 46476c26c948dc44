/*
 * Carries one category id, which the constructor requires.
 */
package org.zenvenix.player.restapi.model

data class CategoryRequestData(var category_id: String)
