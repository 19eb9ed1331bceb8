package com.ixlatix.android.data.repository

import com.ixlatix.android.data.crypto.PulseCryptoStore
import com.ixlatix.android.data.local.AppOfflineStore
import com.ixlatix.android.data.network.NoirApi
import com.ixlatix.android.data.network.RotateDeviceKeysRequest
import com.ixlatix.android.data.network.UpdatePushTokenRequest

class NoirRepository(
    private val api: NoirApi,
    private val offlineStore: AppOfflineStore,
    private val cryptoStore: PulseCryptoStore
) {

    suspend fun syncPushToken(pushToken: String) {
        // The id is read once, so the server call and the cached entry use the same device.
        val deviceId = currentDeviceId()
        if (canUseServerSession()) {
            // runCatching discards any server error, so the cache update below always runs.
            runCatching { api.updatePushToken(deviceId, UpdatePushTokenRequest(pushToken)) }
        }
        // The cached device list is updated even when the server call was skipped or failed.
        offlineStore.update { snapshot ->
            val me = snapshot.me ?: return@update snapshot
            snapshot.copy(
                me = me.copy(
                    devices = me.devices.map { device ->
                        if (device.id == deviceId) device.copy(pushToken = pushToken) else device
                    }
                )
            )
        }
    }

    suspend fun rotateKeys() {
        val deviceId = currentDeviceId()
        // The keys rotate locally before the session check, so a skipped upload or a failure
        // swallowed by runCatching leaves the new bundle in place.
        val bundle = cryptoStore.rotateBundle(deviceId)
        if (canUseServerSession()) {
            runCatching {
                api.rotateDeviceKeys(
                    deviceId,
                    RotateDeviceKeysRequest(
                        bundle.publicKey,
                        bundle.signingPublicKey,
                        bundle.signedPreKey,
                        bundle.signedPreKeySignature
                    )
                )
            }
        }
    }

    suspend fun recoveryCode(): String = cryptoStore.recoveryCode()

}
