/*
 * Pairs an ad with its session controller; the controller may be null.
 */
package io.tormera.sdk

internal class AdSlot(val ad: Advertising, val options: AdSessionController?)
