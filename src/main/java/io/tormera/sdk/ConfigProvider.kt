package io.tormera.sdk

/**
 * The settings of the latest manifest.
 */
internal fun interface ConfigProvider {
    fun getMeta(): MetaDTO?
}
