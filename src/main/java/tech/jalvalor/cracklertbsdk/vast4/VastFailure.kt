/*
 * Failed parse outcome wrapping a VastException, printed as Failure(error=...).
 */
package tech.jalvalor.cracklertbsdk.vast4

data class VastFailure(val error: VastException) : VastBase() {
    override fun toString(): String = "Failure(error=$error)"
}
