/*
 * Rewrites every outgoing OkHttp request using endpoint settings fetched from ServerEndpointStore
 * on each call. A non-blank, parseable base URL supplies the scheme, host and port and prefixes
 * its path, keeping the original query. A non-blank API key becomes the x-api-key header.
 * Otherwise the URL and headers are left as sent.
 */
package com.ixlatix.android.data.network

import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

class ServerEndpointInterceptor(
    private val store: ServerEndpointStore,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // The store is read on each request rather than cached here, blocking the calling thread
        // until it answers.
        val settings = runBlocking { store.snapshot() }
        val request = chain.request()
        val builder = request.newBuilder()

        settings.baseUrl
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { baseUrl ->
                val target = normalizeBaseUrl(baseUrl).toHttpUrlOrNull()
                if (target != null) {
                    // For example, base path /api/ and request path /v1/items merge to
                    // /api/v1/items, and the regex collapses any doubled slashes.
                    val originalUrl = request.url
                    // Prefix the request path with the configured base path
                    val mergedPath = (target.encodedPath.trimEnd('/') +
                        "/" +
                        originalUrl.encodedPath.trimStart('/'))
                        .replace(Regex("/{2,}"), "/")

                    builder.url(
                        originalUrl.newBuilder()
                            .scheme(target.scheme)
                            .host(target.host)
                            .port(target.port)
                            .encodedPath(mergedPath)
                            .build(),
                    )
                }
            }

        settings.apiKey
            ?.takeIf { it.isNotBlank() }
            ?.let {
                builder.header("x-api-key", it)
            }

        return chain.proceed(builder.build())
    }

    private fun normalizeBaseUrl(value: String): String =
        if (value.endsWith("/")) value else "$value/"
}
