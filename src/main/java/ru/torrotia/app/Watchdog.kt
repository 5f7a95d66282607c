package ru.torrotia.app

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Раз в ~15 минут проверяет, работает ли ConnectionService, и поднимает его, если нет. */
object Watchdog {
    private const val WORK_NAME = "torrotia-watchdog"

    fun schedule(context: Context) {
        val req = PeriodicWorkRequest.Builder(Check::class.java, 15, TimeUnit.MINUTES).build()
        // KEEP: repeated calls leave the scheduled check and its timing alone.
        runCatching {
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }

    class Check(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
        override fun doWork(): Result {
            ConnectionService.startIfNeeded(applicationContext)
            return Result.success()
        }
    }
}
