package io.tormera.sdk

import android.content.SharedPreferences
import com.google.gson.JsonSyntaxException
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashSet

internal class SharedPrefsStorage(private val preferences: SharedPreferences, private val logger: Logger2) : BannerHost {

    /**
     * Сохраняет использование инстанса типа рекламы.
     *
     * @param type Тип рекламы.
     * @param usage Использование инстанса типа рекламы.
     */
    override fun saveUsageByType(type: AdType3, usage: AdPickerUsage) {
        put(type.storageKey, usage)
    }

    /**
     * Получает данные хранилища для обеспечения общей функциональности
     */
    override fun getGeneralStorage(): GeneralStorageData {
        return get(StorageKeys.GENERAL_STORAGE_KEY) ?: GeneralStorageData(null)
    }

    /**
     * Возвращает манифест, который хранится в кеше
     */
    override fun getManifest(): ManifestConfig? {
        return get(StorageKeys.MANIFEST_STORAGE_KEY)
    }

    /**
     * Очищает сохраненные баннеры из кеша
     */
    override fun clearBanners() {
        // Clearing stores an empty list rather than removing the key.
        put(StorageKeys.BANNER_STORAGE_KEY, BannerClickUsage(ArrayList()))
    }

    override fun saveGeneralStorage(generalStorageData: GeneralStorageData) {
        put(StorageKeys.GENERAL_STORAGE_KEY, generalStorageData)
    }

    /**
     * Сохраняет манифест в кеш
     *
     * @param manifest Манифест приложения
     */
    override fun saveManifest(manifest: SessionState) {
        // Without a TTL the manifest lives 3600 s. A TTL of 120 expires 120000 ms from now.
        val manifestTimeoutSeconds = manifest.meta?.ttl ?: (60 * 60)
        val expirationDate = Date(Date().time + manifestTimeoutSeconds * 1000)
        put(StorageKeys.MANIFEST_STORAGE_KEY, ManifestConfig(expirationDate, manifest))
    }

    /**
     * Сохраняет данные аналитики использования
     *
     * @param usageStat Данные использования, которые подлежат аналитической отправке
     */
    override fun saveUsageStat(usageStat: AdCounters) {
        put(StorageKeys.USAGE_STAT_STORAGE_KEY, usageStat)
    }

    /**
     * Добавляет или удаляет id кликнутого баннера в кеше
     *
     * @param bannerId Id добавляемого баннера
     * @param add Флаг нужно ли добавить или удалить баннер
     */
    override fun updateBannerId(bannerId: String, add: Boolean) {
        val bannerClickUsage = get<BannerClickUsage>(StorageKeys.BANNER_STORAGE_KEY)
        // With nothing stored, the list starts empty. add does not check for duplicates, and
        // remove drops only the first match.
        val clickedOfflineBannerIdList = bannerClickUsage?.clickedOfflineBannerIdList?.toMutableList() ?: mutableListOf()
        if (add) {
            clickedOfflineBannerIdList.add(bannerId)
        } else {
            clickedOfflineBannerIdList.remove(bannerId)
        }
        put(StorageKeys.BANNER_STORAGE_KEY, BannerClickUsage(clickedOfflineBannerIdList))
    }

    /**
     * Возвращает данные аналитики использования для инстанса типа рекламы.
     *
     * @param type Тип рекламы.
     * @return Данные аналитики использования для инстанса типа рекламы.
     */
    override fun getUsageByType(type: AdType3): AdPickerUsage {
        return get(type.storageKey) ?: AdPickerUsage(LinkedHashSet())
    }

    /**
     * Возвращает данные накопленной аналитики использования
     */
    override fun getUsageStat(): AdCounters? {
        return get(StorageKeys.USAGE_STAT_STORAGE_KEY)
    }

    /**
     * Сохраняет переданную дату по ключу в кеш
     *
     * @param key Ключ, по которому будут храниться данные
     * @param value Значение данных
     */
    override fun <T> put(key: StorageKeys, value: T) {
        preferences.putObject(key, value)
    }

    /**
     * Возвращает данные из кеша по ключу
     *
     * @param key Ключ, по которому хранятся данные
     */
    override fun <T> get(key: StorageKeys): T? {
        // migration func
        val storageKeys = StorageKeys.values().map { it.key }
        // This check runs on every get, before the read. Migration happens only while some stored
        // key is not a StorageKeys key.
        val unknownKeys = preferences.all.keys.toList().filter { !storageKeys.contains(it) }
        if (unknownKeys.isNotEmpty()) {
            logger.log("doing migration for $unknownKeys")
            val newKeys = listOf(
                StorageKeys.USAGE_STAT_STORAGE_KEY,
                StorageKeys.FULLSCREEN_AD_PICKER_STORAGE_KEY,
                StorageKeys.BANNER_AD_PICKER_STORAGE_KEY,
                StorageKeys.MANIFEST_STORAGE_KEY,
                StorageKeys.COOKIE_STORAGE_KEY,
            )
            for (newKey in newKeys) {
                // Keys are read again on each pass because an earlier pass may have moved an
                // entry.
                val keys = preferences.all.keys.toList()
                // Targets that already exist are never overwritten.
                if (keys.contains(newKey.key)) {
                    continue
                }
                val unusedKeys = keys.filterNot { storageKeys.contains(it) }
                if (unusedKeys.isEmpty()) {
                    break
                }
                // The first leftover key that deserializes into the target type is moved to that
                // target. Keys that fail to parse stay where they are.
                for (unusedKey in unusedKeys) {
                    val entity = try {
                        preferences.getString(unusedKey, null)
                            .deserialize(newKey.type)
                    } catch (ex: ClassCastException) {
                        logger.error("migrateKeys - deserialize - $unusedKey [${newKey.type.simpleName}] get class cast exception: ${ex.message}")
                        null
                    } catch (ex: JsonSyntaxException) {
                        logger.error("migrateKeys - deserialize - $unusedKey [${newKey.type.simpleName}]  get json syntax exception: ${ex.message}")
                        null
                    }
                    entity ?: continue
                    preferences.putObject(newKey, entity)
                    preferences.edit().remove(unusedKey).apply()
                    break
                }
            }
        }

        // end migration
        return try {
            preferences.getString(key.key, null)
                .deserialize(key.type) as T?
        } catch (ex: ClassCastException) {
            null
        } catch (ex: JsonSyntaxException) {
            null
        }
    }
}
