/*
 * Holds one block that can be replaced after the holder is made.
 */
package io.tormera.sdk

internal class BlockHolder(var block: () -> Unit)
