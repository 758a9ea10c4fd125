/*
 * Runs sincronizar in the background under WorkManager and asks for a retry while queued actions
 * remain unsent.
 */
package br.com.veldario.metas

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SyncWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result {
        val ok = Sincronia.sincronizar(applicationContext)
        return if (ok) Result.success() else Result.retry()
    }
}
