/*
 * Builds the shared dependency container once per process and schedules background work. It then
 * sends the current push token to the repository on an IO coroutine.
 */
package com.ixlatix.android

import android.app.Application
import com.google.firebase.messaging.FirebaseMessaging
import com.ixlatix.android.data.AppContainer
import com.ixlatix.android.data.work.PulseBackgroundScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

open class IxlaTixApplication : Application() {
    /**
     * SupervisorJob keeps one failed token sync from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var appContainer: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // This is assigned before the token listener is registered, because its callback reads
        // appContainer.
        appContainer = AppContainer(this)
        PulseBackgroundScheduler.schedule(this)
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            scope.launch {
                appContainer.repository.syncPushToken(token)
            }
        }
    }
}
