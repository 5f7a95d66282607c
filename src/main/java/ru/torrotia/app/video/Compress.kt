package ru.torrotia.app.video

import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Чистая математика сжатия видео: уровни, план кодирования, оценка размера.
 *
 * Без Android-зависимостей.
 */
object Compress {

    data class Level(
        val key: String,
        val title: String,
        val hint: String,
        val longSide: Int,
        val bpp: Double,
        val fpsCap: Double,
        val audioKbps: Int,
        val audioChannels: Int,
    )

    data class Plan(
        val level: String,
        val width: Int,
        val height: Int,
        val outFps: Double,
        val videoKbps: Int,
        val audioKbps: Int,
        val audioChannels: Int,
    ) {
        val totalKbps: Int get() = videoKbps + audioKbps
    }

    data class Info(
        val size: Long,
        val duration: Double,
        val width: Int,
        val height: Int,
        val fps: Double = DEFAULT_FPS,
        val hasAudio: Boolean = true,
        val audioChannels: Int = 2,
        val hdr: Boolean = false,
    ) {
        /**
         * Decimal kbit/s: 5,000,000 bytes over 10 s gives 4000.
         */
        val sourceKbps: Double
            get() = if (duration > 0) (size * 8.0 / duration) / 1000.0 else 0.0
    }

    val LEVELS: List<Level> = listOf(
        // bpp — бит на пиксель за кадр; fpsCap — потолок FPS уровня.
        Level("strong", "Сильно", "480p — для переписки", 854, 0.085, 30.0, 64, 1),
        Level("medium", "Средне", "720p — разумная середина", 1280, 0.105, 30.0, 96, 2),
        Level("light", "Слабо", "1080p — почти как оригинал", 1920, 0.110, 60.0, 128, 2),
    )

    const val DEFAULT_LEVEL = "medium"
    const val MIN_GAIN = 0.05
    const val MIN_VIDEO_KBPS = 64

    /** Расчётный размер = битрейт × длительность × надбавка на контейнер. */
    const val MUX_FACTOR = 1.02
    const val MUX_FLOOR = 64 * 1024L

    /** Расширение частичного файла сжатия. */
    const val PART_EXT = ".part"

    /**
     * FPS выхода. Неизвестный FPS источника (0 и меньше) берётся как
     * DEFAULT_FPS; источник выше потолка уровня (с запасом 0.5) режется
     * до потолка.
     */
    fun outputFps(srcFps: Double, cap: Double): Double {
        val f = if (srcFps > 0) srcFps else DEFAULT_FPS
        // The 0.5 margin keeps sources like 30.4 fps unchanged.
        return if (f <= cap + 0.5) f else cap
    }

    /**
     * Гейт результата: принимаем вывод только если он не больше 95% исходника,
     * иначе остаётся исходник. Коэффициент 0.95 тот же, что в worthCompressing.
     */
    fun resultIsWorthKeeping(srcSize: Long, outSize: Long): Boolean =
        outSize > 0 && srcSize > 0 && outSize <= srcSize * 0.95

    /**
     * Unknown keys fall back to DEFAULT_LEVEL, which must exist in LEVELS or first throws.
     */
    fun levelByKey(key: String): Level =
        LEVELS.firstOrNull { it.key == key } ?: LEVELS.first { it.key == DEFAULT_LEVEL }

    /**
     * Rounds to the nearest integer, then drops an odd result by one, never below 2: 479.6 gives
     * 480, 481.4 gives 480.
     */
    fun even(value: Double): Int {
        val i = value.roundToInt()
        return maxOf(2, i - i % 2)
    }

    /**
     * Ширина/высота выхода: cap ограничивает ДЛИННУЮ сторону, пропорции и
     * ориентация сохраняются, обе стороны чётные и не меньше 2.
     */
    fun outputSize(cap: Int, width: Int, height: Int): Pair<Int, Int> {
        // Zero or negative sizes become 2, so the division below never divides by zero.
        val w = maxOf(2, width)
        val h = maxOf(2, height)
        val long = maxOf(w, h)
        // Never upscales; sides within the cap are only made even, so 1919 becomes 1918.
        if (long <= cap) return even(w.toDouble()) to even(h.toDouble())
        // Both sides scale by one factor, so the aspect ratio holds: 1080x1920 with cap 854 gives
        // 480x854.
        val k = cap.toDouble() / long
        return even(w * k) to even(h * k)
    }

    /** Видео-битрейт по пикселям, fps и bpp, не ниже MIN_VIDEO_KBPS. */
    fun videoKbpsFor(width: Int, height: Int, fps: Double, bpp: Double): Int =
        maxOf(MIN_VIDEO_KBPS, (bpp * width * height * fps / 1000.0).roundToInt())

    /** Аудио-битрейт и каналы — по уровню и каналам источника; без звука — 0 и 0. */
    fun audioFor(level: Level, hasAudio: Boolean, channels: Int): Pair<Int, Int> {
        if (!hasAudio) return 0 to 0
        // Unknown channel counts (0 or less) count as stereo, capped by the level and kept at
        // least 1.
        val ch = maxOf(1, minOf(level.audioChannels, channels.takeIf { it > 0 } ?: 2))
        return level.audioKbps to ch
    }

    /** План сжатия для выбранного уровня и исходных свойств. */
    fun makePlan(info: Info, levelKey: String): Plan {
        val lv = levelByKey(levelKey)
        val (ow, oh) = outputSize(lv.longSide, info.width, info.height)
        val fps = outputFps(info.fps, lv.fpsCap)
        val (ak, ach) = audioFor(lv, info.hasAudio, info.audioChannels)
        // Medium at 1280x720 and 30 fps gives 0.105 × 921600 × 30 / 1000 = 2903 kbit/s for video.
        return Plan(lv.key, ow, oh, fps, videoKbpsFor(ow, oh, fps, lv.bpp), ak, ach)
    }

    /**
     * Прикинутый размер выхода по плану = видео+аудио кбит/с × длительность ×
     * надбавка на контейнер, не меньше MUX_FLOOR.
     */
    fun estimateBytes(plan: Plan, duration: Double): Long {
        // Unknown duration gives 0, skipping MUX_FLOOR, so levelForLimit then picks light for any
        // non-negative limit.
        if (duration <= 0) return 0
        // A plan of 2999 kbit/s over 10 s gives 3,748,750 bytes, or 3,823,725 with MUX_FACTOR.
        val bits = plan.totalKbps * 1000.0 * duration
        val bytes = bits / 8.0 * MUX_FACTOR
        return maxOf(MUX_FLOOR, bytes.roundToLong())
    }

    /**
     * Стоит ли перекодировать. Без данных о длительности или размере — да.
     * Иначе — только если план что-то ухудшает и расчётный размер меньше
     * 95% исходника.
     */
    fun worthCompressing(info: Info, plan: Plan): Boolean {
        if (info.duration <= 0 || info.size <= 0) return true
        // План не ниже исходника ни по разрешению, ни по битрейту —
        // перекодирование ничего не выиграет.
        val degradesQuality =
            plan.width < info.width || plan.height < info.height ||
                plan.totalKbps < info.sourceKbps * 0.90
        if (!degradesQuality) return false
        return estimateBytes(plan, info.duration) < info.size * 0.95
    }

    /**
     * Самый мягкий уровень (по списку от light к strong), чей расчётный
     * размер влезает в [limitBytes]; если ни один не влезает — strong.
     */
    fun levelForLimit(info: Info, limitBytes: Long): Level {
        // Walks LEVELS back to front, so LEVELS must stay ordered from strongest to lightest.
        for (lv in LEVELS.asReversed()) {
            if (estimateBytes(makePlan(info, lv.key), info.duration) <= limitBytes) return lv
        }
        // Returned even when its estimate still exceeds the limit.
        return levelByKey("strong")
    }

    /**
     * Человекочитаемый размер: ГБ и МБ — с одной десятой, КБ и Б — целые.
     */
    fun humanSize(bytes: Long): String {
        return when {
            bytes >= 1024L * 1024 * 1024 -> "%.1f ГБ".format(
                bytes.toDouble() / 1024 / 1024 / 1024,
            )
            bytes >= 1024L * 1024 -> "%.1f МБ".format(bytes.toDouble() / 1024 / 1024)
            // Integer division truncates: 1536 bytes shows as 1 КБ.
            bytes >= 1024L -> "${bytes / 1024} КБ"
            else -> "$bytes Б"
        }
    }

    /** FPS по умолчанию, когда FPS источника неизвестен. */
    const val DEFAULT_FPS = 30.0
}
