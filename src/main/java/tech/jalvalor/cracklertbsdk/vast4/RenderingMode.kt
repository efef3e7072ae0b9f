package tech.jalvalor.cracklertbsdk.vast4

/** When a companion shows: with the video, as its end card, or as the player decides. */
enum class RenderingMode {
    DEFAULT, END_CARD, CONCURRENT
}
