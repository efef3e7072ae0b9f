/*
 * An OkHttp interceptor that stops a request before it is sent when no current network type is
 * reported.
 */
package io.tormera.sdk

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class NetworkCheckInterceptor(val networkMonitor: NetworkMonitor) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        
        // A null network type counts as offline.
        if (networkMonitor.getCurrentNetworkType() == null) {
            throw SdkException2.MessageException("No internet connection")
        }

        return chain.proceed(request)
    }
}
