package tech.jalvalor.cracklertbsdk.vast4

/** An `<Extension>` as VastExtensionParser types it. */
interface VastExtension
