package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcelable

/** The typed extensions VastExtensionParser makes of the types it knows. */
abstract class BaseExtension : VastExtension, Parcelable
