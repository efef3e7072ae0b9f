/*
 * Successful parse outcome wrapping a VastResponse, printed as Success(response=...).
 */
package tech.jalvalor.cracklertbsdk.vast4

data class VastSuccess(val response: VastResponse) : VastBase() {
    override fun toString(): String = "Success(response=$response)"
}
