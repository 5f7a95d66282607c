/*
 * Renders avatar badges onto TextViews and builds an emoji-and-color picker that previews its
 * choice through the same rendering. bind turns a color key into a tint through COLORS. It then
 * shows one of three things: a circle-cropped photo loaded by Glide, a preset emoji, or the first
 * letter of the nickname. buildPicker keeps the chosen emoji and color in locals that its click
 * listeners change, and each click calls repaint, which re-binds the preview and dims the
 * unselected cells. The preset lists are fetched from Api and kept in the two cached fields, so
 * once they are non-empty, later pickers render without a request.
 */
package ru.torrotia.app

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

import kotlinx.coroutines.launch

import ru.torrotia.app.net.Api
import ru.torrotia.app.net.AvatarDto
import ru.torrotia.app.net.absUrl

/** Выбор и отрисовка аватаров: фото, эмодзи-пресет или первая буква ника
 *  на цветном фоне. */
object AvatarPicker {

    /**
     * Keys are the color names stored in AvatarDto.color and returned by the picker; linkedMapOf
     * keeps insertion order, which becomes the swatch order when the server sends no colors.
     */
    val COLORS = linkedMapOf(
        "indigo" to "#4f5bd5",
        "blue" to "#2b7fd8",
        "teal" to "#21908d",
        "green" to "#3d9a5c",
        "amber" to "#b98218",
        "orange" to "#c26a25",
        "red" to "#bd4340",
        "violet" to "#7d4bc4",
    )

    /**
     * Set by the fetch in buildPicker; an empty list means not loaded yet, so the next picker
     * fetches again.
     */
    private var cachedAvatars: List<String> = emptyList()
    private var cachedColors: List<String> = emptyList()

    /**
     * A null or unknown name falls back to indigo, e.g. colorOf("pink") gives indigo's color.
     */
    fun colorOf(name: String?): Int =
        try {
            Color.parseColor(COLORS[name] ?: COLORS.getValue("indigo"))
        } catch (_: Throwable) {
            Color.parseColor(COLORS.getValue("indigo"))
        }

    /** Красит фон бейджа в цвет аватара и показывает фото (через Glide с
     *  круглой обрезкой), эмодзи пресета или первую букву ника. Если фон —
     *  GradientDrawable, меняется только его цвет. */
    fun bind(view: TextView, nickname: String?, avatar: AvatarDto?) {
        val bg = view.background
        val tint = colorOf(avatar?.color)
        // Keeping an existing GradientDrawable keeps its shape and changes only its color; any
        // other background is replaced by a flat color.
        if (bg is GradientDrawable) bg.setColor(tint) else view.setBackgroundColor(tint)
        // A reused view may still be loading an earlier photo, which must not land over this avatar.
        Glide.with(view.context.applicationContext).clear(view)

        // A photo needs both kind "photo" and a non-blank url; otherwise the preset or letter
        // branch runs.
        if (avatar?.kind == "photo" && !avatar.url.isBlank()) {
            // Cleared so that no earlier letter or emoji is drawn over the photo.
            view.text = ""
            Glide.with(view)
                .load(absUrl(avatar.url))
                .apply(RequestOptions.circleCropTransform())
                .into(object : CustomViewTarget<TextView, Drawable>(view) {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // Загруженное фото становится фоном бейджа.
                        view.background = resource
                    }
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        // Фото не загрузилось — показываем первую букву ника.
                        view.text = (nickname ?: "?").take(1).uppercase()
                    }
                    // Nothing is undone on clear; the next bind call sets the background and text
                    // itself.
                    override fun onResourceCleared(placeholder: Drawable?) {}
                })
        } else if (avatar?.kind == "preset" && !avatar.emoji.isBlank()) {
            // Пресет: эмодзи поверх цветного фона.
            view.text = avatar.emoji
        } else {
            // Covers a null avatar, kind "none" and a blank url or emoji; a null nickname shows
            // "?", and "nick" shows "N".
            view.text = (nickname ?: "?").take(1).uppercase()
        }
    }

    /** Строит в container сетку эмодзи и ряд цветов. preview показывает
     *  текущий выбор. Список пресетов кэшируется после первой загрузки.
     *  Возвращает функцию, отдающую выбранные эмодзи и цвет. */
    fun buildPicker(
        activity: AppCompatActivity,
        container: LinearLayout,
        preview: TextView,
        nickname: () -> String,
        selectedEmoji: String = "",
        selectedColor: String = "indigo",
        onChange: (() -> Unit)? = null,
    ): () -> Pair<String, String> {
        // The click listeners, repaint and the returned function all capture these locals, so each
        // buildPicker call has its own selection.
        var currentEmoji = selectedEmoji
        var currentColor = selectedColor
        // Rebuilt by every render, so repaint only touches the cells now in container.
        val emojiViews = mutableListOf<TextView>()
        val colorViews = mutableListOf<View>()

        fun repaint() {
            // Обновляет preview и подсвечивает выбранные ячейки через alpha.
            val sample = AvatarDto(
                kind = if (currentEmoji.isBlank()) "none" else "preset",
                emoji = currentEmoji,
                color = currentColor,
            )
            // A blank emoji gives kind "none", so the preview falls back to the nickname letter,
            // just as bind would elsewhere.
            bind(preview, nickname(), sample)
            // Emoji cells match by their text and color cells by their tag; the selected ones are
            // fully opaque.
            emojiViews.forEach { v -> v.alpha = if (v.text == currentEmoji) 1.0f else 0.45f }
            colorViews.forEach { v -> v.alpha = if (v.tag == currentColor) 1.0f else 0.4f }
            // Runs after every click and at the end of each render.
            onChange?.invoke()
        }

        fun render(avatars: List<String>, colors: List<String>) {
            // Эмодзи — рядами по 8.
            container.removeAllViews()
            emojiViews.clear()
            colorViews.clear()
            var row: LinearLayout? = null
            // Every 8th index starts a new horizontal row: indexes 0–7 fill the first row, 8–15
            // the second, and so on.
            avatars.forEachIndexed { i, e ->
                if (i % 8 == 0) {
                    row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
                    container.addView(row)
                }
                val cell = TextView(activity).apply {
                    text = e
                    textSize = 20f
                    gravity = Gravity.CENTER
                    setPadding(10, 12, 10, 12)
                    setOnClickListener {
                        currentEmoji = e
                        repaint()
                    }
                }
                emojiViews.add(cell)
                // Index 0 always creates a row first; the safe call is needed only because row is
                // a captured var.
                row?.addView(cell)
            }
            // Ряд цветов.
            val colorRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, 14, 0, 0) }
            colors.forEach { c ->
                val cell = View(activity).apply {
                    // The tag holds the color key that repaint compares with currentColor.
                    tag = c
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(colorOf(c)) }
                    setOnClickListener {
                        currentColor = c
                        repaint()
                    }
                }
                // 28 dp in pixels, e.g. 84 px at density 3.0, with a 28 px gap after each swatch.
                val s = (28 * activity.resources.displayMetrics.density).toInt()
                val params = LinearLayout.LayoutParams(s, s).apply { marginEnd = s / 3 }
                colorViews.add(cell)
                colorRow.addView(cell, params)
            }
            container.addView(colorRow)
            // Applies the first highlighting and preview once all cells exist.
            repaint()
        }

        // Если данные уже в кэше — рисуем сразу, иначе загружаем их с сервера.
        if (cachedAvatars.isNotEmpty()) {
            // Cached data renders at once, before buildPicker returns.
            render(cachedAvatars, cachedColors)
        } else {
            // lifecycleScope cancels the request if the activity is destroyed.
            activity.lifecycleScope.launch {
                // Any exception from the call becomes null, which leaves both lists empty.
                val resp = runCatching { Api.service.avatars() }.getOrNull()
                val body = resp?.body()
                cachedAvatars = body?.avatars ?: emptyList()
                // A missing or empty color list falls back to every COLORS key, in map order.
                cachedColors = (body?.colors ?: emptyList()).ifEmpty { COLORS.keys.toList() }
                // With no emoji presets nothing is drawn, and the empty cache makes the next
                // picker request again.
                if (cachedAvatars.isNotEmpty()) {
                    render(cachedAvatars, cachedColors)
                }
            }
        }

        // Reads the live selection, so calling it after clicks gives the latest emoji and color
        // key; the emoji stays empty if none was picked.
        return { currentEmoji to currentColor }
    }
}
