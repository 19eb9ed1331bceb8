// Stand-in for Google's Nearby Connections (not served here), working as an in-process medium.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status
import kotlin.random.Random

class Strategy private constructor(private val name: String) {
    override fun toString(): String = name

    /**
     * Only P2P_CLUSTER exists here; the real Strategy also offers P2P_STAR and P2P_POINT_TO_POINT.
     */
    companion object {
        @JvmField
        val P2P_CLUSTER = Strategy("P2P_CLUSTER")
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy): Builder = apply { this.strategy = strategy }
        fun build(): AdvertisingOptions = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy): Builder = apply { this.strategy = strategy }
        fun build(): DiscoveryOptions = DiscoveryOptions(strategy)
    }
}

object ConnectionsStatusCodes {
    const val STATUS_OK = 0
}

/** [status] is the real com.google.android.gms.common.api.Status (play-services-basement): statusCode, isSuccess. */
class ConnectionResolution(val status: Status)

class ConnectionInfo(val endpointName: String)

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)

class Payload private constructor(val id: Long, val type: Int, private val bytes: ByteArray?) {
    /** The bytes of a [Type.BYTES] payload, null for any other type. */
    fun asBytes(): ByteArray? = bytes

    /**
     * Only BYTES is defined; the real Payload.Type also has FILE and STREAM.
     */
    object Type {
        const val BYTES = 1
    }

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray): Payload = Payload(Random.nextLong(), Type.BYTES, bytes)
    }
}

class PayloadTransferUpdate(
    val payloadId: Long,
    val status: Int,
    val totalBytes: Long,
    val bytesTransferred: Long,
) {
    /**
     * Only SUCCESS is defined; the real Status also has FAILURE, IN_PROGRESS and CANCELED.
     */
    object Status {
        const val SUCCESS = 1
    }
}
