/*
 * Handles package-installer status broadcasts: a pending status launches the system confirmation
 * screen from EXTRA_INTENT, success does nothing, and any other status shows a long toast that
 * includes the installer's message when it is present.
 */
package ru.torrotia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/**
 * Принимает статус установки из [PackageInstaller]. При STATUS_PENDING_USER_ACTION в
 * Intent лежит EXTRA_INTENT — системный диалог подтверждения, который надо запустить.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status reads as -1, which matches neither named case and so ends in the
        // failure toast.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm: Intent? =
                    if (Build.VERSION.SDK_INT >= 33)
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                // A receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // When the extra is absent, confirm!! throws inside runCatching and the error is
                // dropped, as is any launch error.
                runCatching { context.startActivity(confirm!!) }
            }
            PackageInstaller.STATUS_SUCCESS -> Unit
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Toast.makeText(
                    context,
                    "Не удалось установить обновление" + if (!msg.isNullOrBlank()) ": $msg" else "",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    companion object {
        const val ACTION = "ru.torrotia.app.INSTALL_RESULT"
    }
}
