// Stand-in for Google's Nearby Connections (not served here), working as an in-process medium.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

/** Entry point, as in the real library. Each call gives a NEW client: one client is one "device" on [NearbyMedium]. */
object Nearby {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getConnectionsClient(context: Context): ConnectionsClient = NearbyMedium.newClient()
}
