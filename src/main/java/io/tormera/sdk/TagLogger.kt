/*
 * Logger2 implementation that supplies only its fixed log tag.
 */
package io.tormera.sdk

internal class TagLogger(override val logTag: String) : Logger2
