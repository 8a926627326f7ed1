/*
 * Extends JSONObject with lookups that return null or an empty list for absent values.
 */
package cn.solvelor.oraltrainer.sdk

import org.json.JSONObject

internal fun JSONObject.optNullableDouble(name: String): Double? {
    if (!has(name) || isNull(name)) return null
    // optDouble yields NaN for non-numeric values, which also become null.
    return optDouble(name).takeUnless { it.isNaN() }
}

internal fun JSONObject.optStringArray(name: String): List<String> {
    val array = optJSONArray(name) ?: return emptyList()
    return ArrayList<String>(array.length()).apply {
        for (index in 0 until array.length()) {
            add(array.optString(index))
        }
    }
}
