/*
 * Adds session credentials to each outgoing OkHttp request, attaching a bearer Authorization
 * header and an X-Device-Id header only when the stored session has those values.
 */
package com.ixlatix.android.data.network

import com.ixlatix.android.data.local.SessionStore
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class SessionAuthInterceptor(private val sessionStore: SessionStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // intercept is not a suspend function, so runBlocking blocks this thread until the session
        // snapshot is read.
        val snapshot = runBlocking { sessionStore.snapshot() }
        val request = chain.request().newBuilder().apply {
            snapshot.accessToken?.let { token ->
                addHeader("Authorization", "Bearer $token")
            }
            snapshot.deviceId?.let { deviceId ->
                addHeader("X-Device-Id", deviceId)
            }
        }.build()
        return chain.proceed(request)
    }
}
