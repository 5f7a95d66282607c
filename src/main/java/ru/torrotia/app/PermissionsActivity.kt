/*
 * Shows a checklist of permissions and background-work settings, each row carrying a status mark,
 * an explanation and a button that either opens a runtime permission dialog or sends the user to a
 * system settings screen. items() builds the list from the current system state every time it is
 * called. render() rebuilds every row from that list and counts the required entries that are
 * still missing for the summary line. render() runs in onResume and after every permission-dialog
 * result, so status refreshes whenever the user comes back from a dialog or a settings screen. All
 * runtime requests go through the single launcher ask.
 */
package ru.torrotia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ru.torrotia.app.databinding.ActivityPermissionsBinding
import ru.torrotia.app.databinding.ItemPermissionBinding

/**
 * Экран разрешений и фоновой работы. Для каждого пункта написано простыми
 * словами, зачем оно нужно и что сломается без него.
 */
class PermissionsActivity : AppCompatActivity() {

    private lateinit var b: ActivityPermissionsBinding

    /**
     * Created as a field initializer because AndroidX requires result launchers to be registered
     * before the activity is started. The callback ignores the returned grant map and simply
     * redraws, since items() rereads every state anyway.
     */
    private val ask = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        render()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before render() touches it; onResume always follows onCreate, so
        // the first render sees it.
        b = ActivityPermissionsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.back.setOnClickListener { finish() }
        b.grantAll.setOnClickListener { askRuntimeBatch() }
        b.siteGuide.setOnClickListener {
            // runCatching swallows the failure to start the intent, for example when no app can
            // handle ACTION_VIEW, so the screen stays open instead of crashing.
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/setup")))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Settings screens opened by item actions return no result here, so redrawing on resume is
        // the only way their changes show up.
        render()
    }

    /**
     * granted is a snapshot taken when items() runs. A null action hides the button. required
     * selects the cross mark and the danger colour, and it counts toward the missing total.
     */
    private data class Item(
        val title: String,
        val why: String,
        val granted: Boolean,
        val required: Boolean,
        val action: (() -> Unit)?,
    )

    /**
     * The order of additions is the order rows appear on screen.
     */
    private fun items(): List<Item> {
        val list = mutableListOf<Item>()

        list += Item(
            title = "Уведомления",
            why = "Без них Android глушит все сообщения: показ уведомления просто ничего не делает.",
            granted = notificationsEnabled(),
            required = true,
            action = {
                if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
                    // From API 33, notifications need a runtime grant. If that grant is already
                    // held, or the device is older, but notifications are still off (for example,
                    // API 33 with the permission granted but notifications switched off by the
                    // user), only the settings screen can re-enable them.
                    ask.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                } else {
                    openAppNotificationSettings()
                }
            },
        )

        list += Item(
            title = "Работа в фоне (батарея)",
            why = "Без послабления система усыпляет соединение, и сообщения приходят пачкой " +
                "через час, когда вы сами откроете приложение.",
            granted = batteryUnrestricted(),
            required = true,
            action = { requestBatteryExemption() },
        )

        list += Item(
            title = "Звонок поверх блокировки",
            why = "Иначе входящий звонок покажется маленьким уведомлением, а не экраном звонка. " +
                "Нужны две вещи: разрешение на полноэкранные уведомления и канал «Звонки» " +
                "с важностью «Срочные».",
            granted = LockScreenCalls.ready(this),
            required = true,
            action = { LockScreenCalls.prompt(this) },
        )

        list += Item(
            title = "Микрофон",
            why = "Голосовые сообщения и звонки.",
            granted = granted(Manifest.permission.RECORD_AUDIO),
            required = false,
            action = { ask.launch(arrayOf(Manifest.permission.RECORD_AUDIO)) },
        )

        list += Item(
            title = "Камера",
            why = "Снять фото или видео прямо в чате.",
            granted = granted(Manifest.permission.CAMERA),
            required = false,
            action = { ask.launch(arrayOf(Manifest.permission.CAMERA)) },
        )

        /**
         * mediaGranted() needs every entry from mediaPermissions(). On API 33, images granted but
         * video denied still reads as not granted.
         */
        list += Item(
            title = "Фото и видео на устройстве",
            why = "Чтобы прикладывать снимки из галереи.",
            granted = mediaGranted(),
            required = false,
            action = { ask.launch(mediaPermissions()) },
        )

        /**
         * Contacts are requested only from this row; askRuntimeBatch leaves them out.
         */
        list += Item(
            title = "Контакты",
            why = "Необязательно. С доступом участники подписаны так, как записаны у вас в " +
                "телефоне, а не никами. Номера уходят только для сверки и на сервере не " +
                "сохраняются.",
            granted = granted(Manifest.permission.READ_CONTACTS),
            required = false,
            action = { ask.launch(arrayOf(Manifest.permission.READ_CONTACTS)) },
        )

        list += Item(
            title = "Установка обновлений",
            why = "Приложение обновляет себя само — Android спрашивает на это отдельное согласие.",
            granted = Updater.canInstall(this),
            required = false,
            action = { Updater.openInstallPermission(this) },
        )

        // Состояние автозапуска программно не узнать, поэтому пункт всегда
        // показан невыполненным, а нажатие ведёт к подсказке по настройкам.
        if (DeviceCompat.isAggressiveOem()) {
            // granted is the constant false, so on these devices this row always adds one to
            // missingRequired and always shows its button.
            list += Item(
                title = "Автозапуск (${Build.MANUFACTURER})",
                why = "На этой прошивке приложение без автозапуска не поднимется после " +
                    "перезагрузки и может быть закрыто «очисткой памяти». Проверить состояние " +
                    "программно нельзя — включите вручную. Нажмите: покажем, что именно " +
                    "нажать на вашем телефоне.",
                granted = false,
                required = true,
                action = { Autostart.prompt(this) },
            )
        }

        return list
    }

    private fun render() {
        // Clearing first keeps repeated renders from stacking duplicate rows.
        b.list.removeAllViews()
        val inflater = LayoutInflater.from(this)
        var missingRequired = 0

        items().forEach { item ->
            val row = ItemPermissionBinding.inflate(inflater, b.list, false)
            // Granted gives a check; missing and required gives a cross; missing and optional
            // gives a bullet. The colour below follows the same three cases.
            val mark = when {
                item.granted -> "✓"
                item.required -> "✕"
                else -> "•"
            }
            row.state.text = mark
            row.state.setTextColor(
                ContextCompat.getColor(
                    this,
                    when {
                        item.granted -> R.color.ok
                        item.required -> R.color.danger
                        else -> R.color.muted
                    },
                ),
            )
            row.title.text = item.title
            row.why.text = item.why
            // The button is hidden once the item is granted. The listener is still set, but a
            // hidden view receives no taps.
            row.action.visibility = if (item.granted || item.action == null) View.GONE else View.VISIBLE
            row.action.setOnClickListener { item.action?.invoke() }
            // Only required items that are not granted are counted. Missing optional items never
            // affect the summary.
            if (!item.granted && item.required) missingRequired++
            b.list.addView(row.root)
        }

        b.summary.text = when {
            // Example: notifications off on an aggressive-OEM device gives a count of 2, with one
            // from notifications and one from the constant autostart row.
            missingRequired == 0 ->
                "Всё настроено — сообщения и звонки будут приходить и при закрытом приложении."
            else ->
                "Не хватает важных разрешений: $missingRequired. Пока они не выданы, уведомления " +
                    "в фоне могут не приходить."
        }
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun notificationsEnabled(): Boolean =
        NotificationManagerCompat.from(this).areNotificationsEnabled()

    private fun batteryUnrestricted(): Boolean {
        // If PowerManager is unavailable, the app is treated as unrestricted: the row shows
        // granted and askRuntimeBatch skips the exemption request.
        val pm = getSystemService(PowerManager::class.java) ?: return true
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    private fun mediaPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    private fun mediaGranted(): Boolean = mediaPermissions().all { granted(it) }

    /**
     * Одним нажатием запрашивает недостающие разрешения, которые выдаются
     * диалогом, и следом открывает запрос на работу в фоне.
     */
    private fun askRuntimeBatch() {
        val needed = mutableListOf<String>()
        // POST_NOTIFICATIONS exists as a runtime permission only from API 33, so it is not
        // requested on older devices.
        if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        if (!granted(Manifest.permission.RECORD_AUDIO)) needed += Manifest.permission.RECORD_AUDIO
        if (!granted(Manifest.permission.CAMERA)) needed += Manifest.permission.CAMERA
        needed += mediaPermissions().filterNot { granted(it) }
        // When nothing is missing, no dialog opens and no callback fires; onResume still refreshes
        // the rows.
        if (needed.isNotEmpty()) ask.launch(needed.toTypedArray())

        // This starts right after the dialog launch, without waiting for its result, so the
        // battery prompt and the permission dialog can overlap.
        if (!batteryUnrestricted()) requestBatteryExemption()
    }

    private fun requestBatteryExemption() {
        // The package: URI aims the request at this app alone, opening the per-app exemption
        // prompt rather than the full list.
        val direct = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName"),
        )
        try {
            // Any failure to start the direct prompt falls back to the general optimization list.
            // If that also fails, runCatching drops the failure silently.
            startActivity(direct)
        } catch (e: Exception) {
            // Если прямой диалог недоступен, ведём пользователя в общий список оптимизации.
            runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
        }
    }

    private fun openAppNotificationSettings() {
        // EXTRA_APP_PACKAGE selects this app's page within the notification settings.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            runCatching {
                // This fallback opens the app's details page, from which notification settings can
                // be reached.
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            }
        }
    }
}
