package com.ironsource.adapters.applovin

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType

/**
 * AppLovin's error codes as the adapters report them.
 */
class AppLovinAdapter {
    companion object {
        /**
         * 204 is the only code treated as no fill. The negative codes below only pick a message.
         */
        private const val NO_FILL = 204

        /**
         * Any code not listed maps to "Unknown error", including positive codes other than 204.
         */
        fun getErrorString(errorCode: Int): String = when (errorCode) {
            NO_FILL -> "No fill"
            -1 -> "Unspecified error"
            -6 -> "Unable to render ad"
            -7 -> "Invalid zone"
            -8 -> "Invalid ad token"
            -102 -> "Fetch ad timeout"
            -103 -> "No network"
            else -> "Unknown error"
        }

        /** Only AppLovin's no-fill code is a no fill; every other load error is internal. */
        fun getLoadErrorType(errorCode: Int): AdapterErrorType =
            if (errorCode == NO_FILL) AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
            else AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
    }
}
