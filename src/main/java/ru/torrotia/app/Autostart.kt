/*
 * Detects the device vendor from build fields and helps the user let the app autostart. prompt()
 * shows a dialog whose text comes from steps(), and its button calls open(). open() walks the
 * component list from candidates() in order, stops at the first screen that launches, and
 * otherwise falls back to this app's details page in system settings. brand() is recomputed on
 * each call, so the instruction text and the launch order follow the same detected brand, and no
 * state is kept between calls.
 */
package ru.torrotia.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog

// Помощник по автозапуску для прошивок Huawei/Honor, Xiaomi, Oppo, Vivo,
// Meizu: пытается открыть экран автозапуска нужной фирмы, а если не
// вышло — настройки приложения; рядом показывается текстовая инструкция.
//
// Публичного способа открыть экран автозапуска конкретной оболочки нет,
// поэтому здесь жёстко зашитый список известных activity-имён по фирмам.
object Autostart {

    /**
     * OTHER is the result whenever no keyword matches; it gets generic text and the same launch
     * order as the first group.
     */
    internal enum class Brand { HUAWEI, XIAOMI, OPPO, VIVO, MEIZU, OTHER }

    internal fun brand(): Brand {
        // Manufacturer and brand are joined into one lowercase string, so a keyword found in
        // either field counts, regardless of letter case.
        val m = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        // Branches are tested top to bottom with substring checks, so if the string holds keywords
        // from two groups, the earlier branch wins.
        return when {
            "huawei" in m || "honor" in m -> Brand.HUAWEI
            "xiaomi" in m || "redmi" in m || "poco" in m -> Brand.XIAOMI
            "oppo" in m || "realme" in m -> Brand.OPPO
            "vivo" in m -> Brand.VIVO
            "meizu" in m -> Brand.MEIZU
            else -> Brand.OTHER
        }
    }

    // Текст инструкции под конкретную фирму; показывается в диалоге
    // (см. prompt()).
    fun steps(): String = when (brand()) {
        // trimIndent removes the blank first and last lines and the common leading whitespace, so
        // each step starts at the left edge while wrapped lines keep their extra indent under the
        // number.
        Brand.HUAWEI -> """
            1. Настройки → Батарея → «Запуск приложений»
               (на части прошивок: Настройки → Приложения → «Запуск приложений»).
            2. Найдите в списке «Чатмастер» и выключите переключатель
               «Управлять автоматически».
            3. В открывшемся окне включите все три: «Автозапуск»,
               «Косвенный запуск», «Работа в фоновом режиме» — и нажмите ОК.
            4. Там же, в Батарее → «Дополнительные настройки», выключите
               «Закрывать приложения после блокировки экрана» — если этот пункт
               есть на вашей версии.
        """.trimIndent()
        Brand.XIAOMI -> """
            1. Безопасность → Разрешения → «Автозапуск» → включите «Чатмастер».
            2. Настройки → Приложения → Чатмастер → «Экономия батареи» →
               «Без ограничений».
            3. В списке недавних задач откройте карточку приложения и повесьте
               замок — так «очистка памяти» её не закроет.
        """.trimIndent()
        Brand.OPPO -> """
            1. Настройки → Батарея → «Управление энергопотреблением» →
               Чатмастер → включите «Автозапуск» и «Работа в фоне».
            2. Настройки → Приложения → Чатмастер → «Экономия энергии» →
               разрешите фоновую работу.
        """.trimIndent()
        Brand.VIVO -> """
            1. i Менеджер → «Управление приложениями» → «Автозапуск» →
               включите «Чатмастер».
            2. Настройки → Батарея → «Высокое потребление в фоне» →
               разрешите для Чатмастера.
        """.trimIndent()
        Brand.MEIZU -> """
            1. Безопасность → Разрешения → «Автозапуск» → включите «Чатмастер».
            2. Настройки → Приложения → Чатмастер → разрешите работу в фоне.
        """.trimIndent()
        // Used for any unrecognised device; its advice matches the app-details fallback that
        // open() ends with.
        Brand.OTHER -> """
            1. Настройки → Приложения → Чатмастер.
            2. Разрешите автозапуск и работу в фоне, снимите ограничения батареи.
        """.trimIndent()
    }

    // Пробует по очереди открыть известные экраны автозапуска. Любая
    // ошибка startActivity (activity нет или она не экспортирована)
    // означает «этот путь не сработал, пробуем следующий».
    fun open(activity: Activity) {
        // Built fresh on every call, so the order always matches the current brand() result.
        val targets = candidates()
        for (cn in targets) {
            try {
                activity.startActivity(
                    Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                // The first component that starts without throwing ends the method; later
                // candidates and the settings fallback are then skipped.
                return
            } catch (_: Throwable) {
                // пробуем следующий вариант
            }
        }
        // Фолбэк: экран сведений о нашем приложении.
        try {
            // Reached only when every candidate threw; the package URI points the details screen
            // at this app itself.
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Throwable) {
            // ничего не открылось — остаётся инструкция из steps()
        }
    }

    // Известные activity экранов автозапуска; первыми идут варианты
    // текущей фирмы.
    private fun candidates(): List<ComponentName> {
        // Each entry is a package-to-class pair, and within a list the pairs are tried in the
        // order written.
        val huawei = listOf(
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.bootstart.BootStartActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.mainscreen.MainScreenActivity"
        )
        val xiaomi = listOf(
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity"
        )
        val oppo = listOf(
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
            "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity"
        )
        val vivo = listOf(
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
        )
        val meizu = listOf(
            "com.meizu.safe" to "com.meizu.safe.security.SHOW_APPSEC"
        )
        // Every branch concatenates all five lists, 12 components in total, so only the priority
        // changes and a misdetected brand still reaches every known screen.
        val ordered = when (brand()) {
            Brand.HUAWEI -> huawei + xiaomi + oppo + vivo + meizu
            Brand.XIAOMI -> xiaomi + huawei + oppo + vivo + meizu
            Brand.OPPO -> oppo + vivo + xiaomi + huawei + meizu
            Brand.VIVO -> vivo + oppo + xiaomi + huawei + meizu
            Brand.MEIZU -> meizu + xiaomi + huawei + oppo + vivo
            // Unknown brands use the same order as the first branch, trying the five-entry list
            // first.
            Brand.OTHER -> huawei + xiaomi + oppo + vivo + meizu
        }
        // Each Pair is destructured into package and class name to build the ComponentName that
        // open() sets on its Intent.
        return ordered.map { (pkg, cls) -> ComponentName(pkg, cls) }
    }

    // Диалог с пошаговой инструкцией (steps()); кнопка ведёт на open().
    fun prompt(activity: Activity) {
        // The title shows the raw manufacturer and model rather than the detected Brand; the null
        // negative listener means that button only dismisses the dialog.
        AlertDialog.Builder(activity)
            .setTitle("Автозапуск · ${Build.MANUFACTURER} ${Build.MODEL}")
            .setMessage(steps())
            .setPositiveButton("Открыть настройки") { _, _ -> open(activity) }
            .setNegativeButton("Закрыть", null)
            .show()
    }
}
