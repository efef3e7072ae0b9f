package tech.jalvalor.cracklertbsdk.vast4

/** Which companions of a `<CompanionAds>` must be shown. */
enum class Required {
    ALL, ANY, NONE
}
