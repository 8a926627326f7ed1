/*
 * Gathers an item's non-blank category_paths. When none remain, it falls back to the single
 * category_path. Duplicates are dropped, and first-seen order is kept.
 */
@file:JvmName("VideoCatalogApiKt")

package cn.solvelor.oraltrainer.sdk

import org.json.JSONObject

fun parseCategoryPaths(item: JSONObject): List<String> {
    val paths = ArrayList<String>()

    val categoryPaths = item.optJSONArray("category_paths")
    if (categoryPaths != null) {
        for (i in 0 until categoryPaths.length()) {
            val path = categoryPaths.optString(i)
            if (path.isNotBlank() && !categoryPaths.isNull(i)) {
                paths.add(path)
            }
        }
    }

    if (paths.isEmpty()) {
        val categoryPath = item.optString("category_path")
            .takeIf { it.isNotBlank() && it != "null" }
        paths.addAll(listOfNotNull(categoryPath))
    }

    return paths.distinct()
}
