package p.haeg.mediation

import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.storage.db.entities.DataConvertorLevelPlayMissedAd

/**
 * Manages persistent storage for [LevelPlayMissedAd] instances, keyed by ad format.
 */
internal object LevelPlayMissedAdStore {
    private val dataConvertor = DataConvertorLevelPlayMissedAd()

    /**
     * Persists the given [levelPlayMissedAdData] to the database.
     */
    fun saveMissedAd(levelPlayMissedAdData: LevelPlayMissedAd) {
        // Rows are keyed by the ad_format column. The value stored there is adFormat.toString().
        val dbQuery = DbQuery(
            tableName = "levelplay_table",
            columnNames = arrayOf("ad_format"),
            columnValues = arrayOf(levelPlayMissedAdData.adFormat.toString()),
            value = dataConvertor.convert(levelPlayMissedAdData)
        )
        // Insert errors are not caught here and reach the caller.
        dbQuery.let { AppDatabase.getInstance().insert(it) }

    }

    /**
     * Loads a [LevelPlayMissedAd] from the database with the given [adFormat].
     * @return The [LevelPlayMissedAd] object if found, or null if it doesn't exist or cannot be read.
     */
    fun loadMissedAd(adFormat: AdFormat): LevelPlayMissedAd? {
        return try {
            // The lookup matches ad_format against adFormat.toString(), and the final argument
            // limits the result to one row.
            val dbQuery = DbQuery(
                "levelplay_table",
                arrayOf("ad_format"),
                arrayOf(adFormat.toString()),
                DbQuery.Operator.EQUAL,
                null,
                null,
                1
            )
            val result =
                AppDatabase.getInstance().query(dbQuery, dataConvertor)
            // A result of any other type gives null, like a missing row.
            result as? LevelPlayMissedAd
        } catch (_: Exception) {
            null
        }
    }
}
