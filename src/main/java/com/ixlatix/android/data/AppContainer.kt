/*
 * Wires the app's object graph in declaration order, since property initializers run top to
 * bottom. Local stores and services are built from the Context. A single OkHttp client with
 * endpoint, session and logging interceptors backs one Retrofit API, which the mesh controller and
 * repository share together with the same stores.
 */
package com.ixlatix.android.data

import android.content.Context
import com.ixlatix.android.data.crypto.PulseCryptoStore
import com.ixlatix.android.data.journey.JourneyLocationService
import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.local.SessionStore
import com.ixlatix.android.data.mesh.MeshLocalStore
import com.ixlatix.android.data.mesh.NearbyMeshController
import com.ixlatix.android.data.network.ConnectivityMonitor
import com.ixlatix.android.data.network.NoirApi
import com.ixlatix.android.data.network.ServerEndpointInterceptor
import com.ixlatix.android.data.network.ServerEndpointStore
import com.ixlatix.android.data.network.SessionAuthInterceptor
import com.ixlatix.android.data.notifications.PulseNotificationDispatcher
import com.ixlatix.android.data.notifications.PulseNotificationPreferencesStore
import com.ixlatix.android.data.repository.NoirRepository
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

class AppContainer(context: Context) {
    /**
     * Unknown fields in server responses are skipped instead of failing decoding. With
     * explicitNulls off, null properties are left out when encoding, and missing keys decode to
     * null for nullable properties.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    val sessionStore = SessionStore(context)
    val offlineStore = AppOfflineStore(context)
    val meshLocalStore = MeshLocalStore(context)
    val cryptoStore = PulseCryptoStore(context)
    val journeyLocationService = JourneyLocationService(context)
    val connectivityMonitor = ConnectivityMonitor(context)
    val serverEndpointStore = ServerEndpointStore(context)
    val notificationPreferencesStore = PulseNotificationPreferencesStore(context)
    /**
     * This is declared after notificationPreferencesStore, because the dispatcher receives that
     * store in its constructor.
     */
    val notificationDispatcher = PulseNotificationDispatcher(context, notificationPreferencesStore)

    /**
     * Interceptors run in the order added, so the logger sees each request after the endpoint and
     * session interceptors have handled it. BASIC logs only request and response lines, not
     * headers or bodies.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(ServerEndpointInterceptor(serverEndpointStore))
        .addInterceptor(SessionAuthInterceptor(sessionStore))
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BASIC
            }
        )
        .build()

    /**
     * Retrofit needs a base URL to build. Every request goes through okHttpClient, so its
     * interceptors see each call made through api.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl("https://api.backend.example/")
        .client(okHttpClient)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    private val api = retrofit.create(NoirApi::class.java)

    /**
     * This must be declared above repository, which receives it as meshController. Both share the one
     * api instance.
     */
    val meshController = NearbyMeshController(
        context = context,
        sessionStore = sessionStore,
        offlineStore = offlineStore,
        meshLocalStore = meshLocalStore,
        connectivityMonitor = connectivityMonitor,
        api = api,
        notificationDispatcher = notificationDispatcher,
        cryptoStore = cryptoStore
    )
    val repository = NoirRepository(
        api = api,
        sessionStore = sessionStore,
        offlineStore = offlineStore,
        meshLocalStore = meshLocalStore,
        connectivityMonitor = connectivityMonitor,
        notificationDispatcher = notificationDispatcher,
        meshController = meshController,
        cryptoStore = cryptoStore
    )
}
