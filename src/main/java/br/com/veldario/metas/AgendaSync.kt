/*
 * Schedules background runs of SyncWorker through WorkManager, and both kinds wait for a network
 * connection. periodica keeps one recurring job under a fixed unique name, kept as-is if it
 * already exists. quandoTiverInternet queues a single catch-up run under a different name,
 * replacing any pending one. Because the names differ, the two never displace each other.
 */
package br.com.veldario.metas

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object AgendaSync {

    /**
     * Shared by both requests, so every run waits until some network is connected.
     */
    private val comInternet = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    // Corre a cada 30 minutos, quando houver internet
    fun periodica(c: Context): Operation =
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
            "metas-periodica",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(SyncWorker::class.java, 30, TimeUnit.MINUTES)
                .setConstraints(comInternet)
                .build()
        )

    // Corre assim que voltar a conexão
    fun quandoTiverInternet(c: Context): Operation =
        WorkManager.getInstance(c).enqueueUniqueWork(
            "metas-pendentes",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(comInternet)
                .build()
        )
}
