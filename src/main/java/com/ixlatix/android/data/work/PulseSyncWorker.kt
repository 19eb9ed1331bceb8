/*
 * Background job that calls the repository's syncPending and then refreshLocalState, asking
 * WorkManager to retry if either throws.
 */
package com.ixlatix.android.data.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixlatix.android.IxlaTixApplication

class PulseSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // If the context is not the app's application class, there is no container to reach, so
        // the job retries instead of failing.
        val application = applicationContext as? IxlaTixApplication ?: return Result.retry()
        return runCatching {
            application.appContainer.repository.syncPending()
            application.appContainer.repository.refreshLocalState()
        }.fold(
            onSuccess = { Result.success() },
            onFailure = { Result.retry() },
        )
    }
}
