/*
 * Registers background pulse sync with WorkManager: a periodic job every 15 minutes plus a one-off
 * run right away, both held until a network is connected. Repeated calls do not stack jobs, since
 * both are enqueued under fixed unique names.
 */
package com.ixlatix.android.data.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object PulseBackgroundScheduler {
    fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // UPDATE keeps an existing periodic job and applies this request's settings, so a repeat
        // call does not cancel it or restart its 15-minute cycle.
        workManager.enqueueUniquePeriodicWork(
            "pulse-sync-periodic",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<PulseSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build(),
        )

        // REPLACE cancels any still-pending immediate run and enqueues this one, so only one
        // immediate sync waits at a time.
        workManager.enqueueUniqueWork(
            "pulse-sync-immediate",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<PulseSyncWorker>()
                .setConstraints(constraints)
                .build(),
        )
    }
}
