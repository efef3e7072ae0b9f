package p.haeg.mediation

import kotlinx.coroutines.CoroutineExceptionHandler
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder

/**
 * A utility object for common app operations.
 */
object AppUtils {

    /**
     * Finds a nested object by its key within a [JSONObject].
     *
     * This function searches recursively through a JSON structure that can contain
     * nested [JSONObject]s and [JSONArray]s to find the first value associated with
     * the given [targetKey].
     *
     * @param targetKey The key to search for. An empty key yields null.
     * @return The object associated with the key, or null if the key is not found.
     *         The type must be inferred at the call site.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> JSONObject?.findValueByKey(targetKey: String): T? {
        // Both guards return before any lookup, so a null receiver or empty key never walks the
        // tree.
        if (this == null || targetKey.isEmpty()) {
            return null
        }

        // A direct hit wins over any nested match, so the search is breadth-first only at the top
        // level of each object.
        if (has(targetKey)) {
            // The cast is unchecked; a wrong T fails at the call site's use, not here.
            return get(targetKey) as T?
        }

        // Children are visited in key iteration order and the first non-null match returns, so
        // with duplicate keys the result depends on that order.
        for (key in keys()) {
            val value = get(key)
            if (value is JSONObject) {
                val result = value.findValueByKey<Any>(targetKey)
                if (result != null) {
                    return result as T
                }
            } else if (value is JSONArray) {
                // Also search within JSONObjects inside JSONArrays
                for (i in 0 until value.length()) {
                    // Only JSONObject items are searched; scalars and nested arrays inside an
                    // array are skipped.
                    val arrayItem = value.get(i)
                    if (arrayItem is JSONObject) {
                        val result = arrayItem.findValueByKey<Any>(targetKey)
                        if (result != null) {
                            return result as T
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Finds the first [JSONObject] that contains the given [targetKey] as a direct property.
     *
     * This function searches recursively through this [JSONObject] and its nested structures
     * (both JSONObjects and JSONArrays) to find the nearest parent object of the specified [targetKey].
     *
     * @param targetKey The key to search for.
     * @return The JSONObject that contains the key, or null if the key is not found
     *         or either the object or the key is null.
     */
    @JvmStatic
    fun JSONObject?.findObjectByKey(targetKey: String?): JSONObject? {
        if (this == null || targetKey == null) {
            return null
        }

        // Check if the current object contains the key. If so, this is the parent we're looking for.
        if (has(targetKey)) {
            // The object that holds the key is returned itself, not its value, even if the value
            // is JSON null.
            return this
        }

        // If not, iterate through its values to search recursively.
        for (currentKey in keys()) {
            // opt is used instead of get, so a missing key yields null rather than throwing.
            val value = opt(currentKey)

            if (value is JSONObject) {
                // If the value is a nested object, search within it.
                val result = value.findObjectByKey(targetKey)
                if (result != null) {
                    return result
                }
            } else if (value is JSONArray) {
                // If the value is an array, search within its objects.
                for (i in 0 until value.length()) {
                    val arrayItem = value.opt(i)
                    if (arrayItem is JSONObject) {
                        val result = arrayItem.findObjectByKey(targetKey)
                        if (result != null) {
                            return result
                        }
                    }
                }
            }
        }

        // Key not found in this object or any of its children.
        return null
    }

    /**
     * Creates a [List] containing only the specified [strData].
     *
     * @param strData The string to be included in the list.
     * @return A singleton [List] of [String].
     */
    @JvmStatic
    fun singletonList(strData: String): List<String> {
        return listOf(strData)
    }

    @JvmStatic
    fun asList(vararg listOfStrings: String): List<String> {
        // The spread copies the vararg array, so later writes to a Java caller's array don't reach
        // the list.
        return listOf(*listOfStrings)
    }

    /**
     * A [CoroutineExceptionHandler] that ignores exceptions.
     */
    @JvmStatic
    val exceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, _ ->
    }

    /**
     * A utility function for safely executing a block of code and catching any [Throwable].
     * If an exception occurs, it's logged using [Logger2.log].
     *
     * @param block The code to execute.
     * @return The result of the [block] if successful, or `null` if an exception was thrown.
     */
    @JvmStatic
    fun <R> runCatchingOrNull(block: () -> R?): R? {
        // runCatching also catches Throwable such as Error, so the block's failure is always
        // logged and turned into null.
        return runCatching {
            block()
        }.onFailure { e ->
            Logger2.log(e)
        }.getOrNull()
    }

    /**
     * An extension function on [String] to safely decode a URL-encoded string.
     * On a decoding failure the original string is returned.
     */
    @JvmStatic
    fun String?.decodeUrl(): String? {
        // Use the ?. safe call operator to handle null inputs gracefully.
        // If 'this' is null, the entire expression will evaluate to null.
        this?.let {
            // Only perform the operation if the string likely contains encoded characters.
            if (!it.contains('%') && !it.contains('+')) {
                // Strings without '%' or '+' skip decoding, so plain input is returned as the same
                // instance.
                return it
            }

            // Replacing '+' with "%2B" first makes it decode back to '+'; for example "a+b%20c"
            // decodes to "a+b c" rather than "a b c".
            return try {
                // Keep literal '+' signs instead of decoding them as spaces.
                URLDecoder.decode(it.replace("+", "%2B"), "UTF-8")
            } catch (e: Exception) {
                // A malformed escape such as a trailing '%' makes decode throw; the input is then
                // returned unchanged.
                Logger2.log(e)
                it
            }
        }

        // If 'this' was null, the function will return null safely.
        return null
    }

}
