/*
 * Builds the community screen's dialogs in code and passes what the user entered to suspend work
 * launched in the activity's lifecycleScope. Each method stacks fields into a Form, shows it in an
 * AlertDialog, and on the positive button checks the required inputs, showing a toast and stopping
 * if they are missing. Only after that check does it launch the work, passing the widgets
 * themselves, or the icon getter, rather than copied values.
 */
package ru.torrotia.app

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.torrotia.app.net.CommunityDto

/** Диалоги экрана сообщества: создание, настройки, разделы, опросы, события, поиск людей. */
object CommunityDialogs {
    /**
     * Pairs of policy code and label. A spinner position is an index into this list, so position 1
     * maps back to "approve".
     */
    internal val JOIN_POLICIES = listOf(
        "open" to "По ссылке — сразу",
        "approve" to "По заявке — с одобрением",
        "invite" to "Только приглашением администратора"
    )

    fun create(activity: AppCompatActivity, icons: List<String>, onDone: () -> Unit) {
        val form = Form(activity)
        val title = form.field("Название", "Например, «Двор на Ленина»")
        val desc = form.field("Описание", "О чём это сообщество")
        val icon = form.icons("Иконка", icons, "💬")
        val public = form.check("Показывать в публичном каталоге")
        val join = form.choice("Кто может вступать", JOIN_POLICIES.map { it.second })
        AlertDialog.Builder(activity)
            .setTitle("Новое сообщество").setView(form.view)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Создать") { _, _ ->
                val name = title.text.toString().trim()
                // A blank or whitespace-only title returns from the button lambda before any
                // coroutine starts, so nothing is sent and the toast is the only feedback.
                if (name.isBlank()) {
                    toast(activity, "Укажите название"); return@setPositiveButton
                }
                // Because the work runs in lifecycleScope, it is cancelled if the activity is
                // destroyed before it finishes.
                activity.lifecycleScope.launch {
                    CreateCommunityAction(activity, onDone, name, desc, icon, public, join).run()
                }
            }.show()
    }

    fun settings(activity: AppCompatActivity, c: CommunityDto, icons: List<String>, onDone: () -> Unit) {
        val form = Form(activity)
        val title = form.field("Название", "", c.title)
        val desc = form.field("Описание", "", c.description)
        val icon = form.icons("Иконка", icons, c.icon)
        val public = form.check("Показывать в публичном каталоге", c.isPublic)
        // indexOfFirst gives -1 for a code not in JOIN_POLICIES, and coerceAtLeast(0) then
        // preselects the first entry instead of passing an invalid position.
        val join = form.choice("Кто может вступать", JOIN_POLICIES.map { it.second },
            JOIN_POLICIES.indexOfFirst { it.first == c.joinPolicy }.coerceAtLeast(0))
        // Any invitePolicy other than "admins", including an unknown one, preselects position 0.
        val invite = form.choice("Кто может звать", listOf("Любой участник", "Только администраторы"),
            if (c.invitePolicy == "admins") 1 else 0)
        AlertDialog.Builder(activity)
            .setTitle("Настройки «${c.title}»").setView(form.view)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Сохранить") { _, _ ->
                activity.lifecycleScope.launch {
                    // Unlike create, this path checks no field. The widgets and the original DTO
                    // are passed on together.
                    saveSettings(onDone, activity, c, title, desc, icon, public, join, invite)
                }
            }.show()
    }

    fun newSection(activity: AppCompatActivity, c: CommunityDto, icons: List<String>,
                   onDone: () -> Unit) {
        val form = Form(activity)
        val title = form.field("Название", "Например, «Объявления»")
        val icon = form.icons("Иконка", icons, "💬")
        val write = form.choice("Кто пишет", listOf("Обсуждение — пишут все", "Объявления — только администраторы"))
        AlertDialog.Builder(activity)
            .setTitle("Новый раздел").setView(form.view)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Создать") { _, _ ->
                val name = title.text.toString().trim()
                if (name.isBlank()) { toast(activity, "Укажите название"); return@setPositiveButton }
                activity.lifecycleScope.launch {
                    sendNewSection(onDone, activity, c, name, icon, write)
                }
            }.show()
    }

    fun notifyMode(activity: AppCompatActivity, c: CommunityDto, onDone: () -> Unit) {
        // The chosen row index is passed along with this list so it can be mapped back to a code.
        // An unknown current mode checks the first row.
        val modes = listOf("all" to "Все сообщения", "mentions" to "Только упоминания", "off" to "Выключены")
        AlertDialog.Builder(activity)
            .setTitle("Уведомления «${c.title}»")
            .setSingleChoiceItems(modes.map { it.second }.toTypedArray(),
                modes.indexOfFirst { it.first == c.notifyMode }.coerceAtLeast(0)) { d, i ->
                d.dismiss()
                // The dialog is dismissed before the coroutine starts, so a single tap both closes
                // it and applies the choice, with no confirm step.
                activity.lifecycleScope.launch { setNotifyMode(onDone, activity, c, modes, i) }
            }.show()
    }

    fun invite(activity: AppCompatActivity, c: CommunityDto) {
        activity.lifecycleScope.launch { showInviteDialog(activity, c) }
    }

    fun newPoll(activity: AppCompatActivity, sectionId: Long) {
        val form = Form(activity)
        val question = form.field("Вопрос", "Когда собираемся?")
        val options = form.field("Варианты, по одному в строке", "Суббота\nВоскресенье")
        // Replaces the single-line type that Form.field sets, so the options box accepts line
        // breaks.
        options.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        options.minLines = 3
        val multi = form.check("Можно выбрать несколько")
        AlertDialog.Builder(activity)
            .setTitle("Новый опрос").setView(form.view)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Создать") { _, _ ->
                val opts = options.text.toString().split("\n").map { it.trim() }.filter { it.isNotBlank() }
                // Options are split on newlines, trimmed, and blank lines are dropped, so "Sat\n\n
                // Sun " yields [Sat, Sun]. Hints are not text, so an untouched form has no
                // question and zero options and is rejected.
                if (question.text.isBlank() || opts.size < 2) {
                    toast(activity, "Нужен вопрос и минимум два варианта"); return@setPositiveButton
                }
                activity.lifecycleScope.launch { sendNewPoll(activity, sectionId, question, opts, multi) }
            }.show()
    }

    fun newEvent(activity: AppCompatActivity, sectionId: Long) {
        val form = Form(activity)
        val title = form.field("Название", "Субботник")
        val date = form.field("Когда (ДД.ММ.ГГГГ ЧЧ:ММ)", "05.09.2026 10:00")
        val place = form.field("Место", "У детской площадки")
        val desc = form.field("Описание", "")
        AlertDialog.Builder(activity)
            .setTitle("Новое событие").setView(form.view)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Создать") { _, _ ->
                val start = parseDate(date.text.toString().trim())
                // parseDate returns null when the text contains no date pattern, and that case is
                // rejected together with a blank title.
                if (title.text.isBlank() || start == null) {
                    toast(activity, "Укажите название и дату в виде 05.09.2026 10:00"); return@setPositiveButton
                }
                activity.lifecycleScope.launch { sendNewEvent(activity, sectionId, title, start, place, desc) }
            }.show()
    }

    /** ДД.ММ.ГГГГ ЧЧ:ММ → ISO "ГГГГ-ММ-ДДTЧЧ:ММ", либо null. */
    private fun parseDate(text: String): String? {
        // find searches anywhere in the text, so surrounding characters are ignored. Day, month
        // and hour may have one or two digits, minutes exactly two.
        val m = Regex("""(\d{1,2})\.(\d{1,2})\.(\d{4})\s+(\d{1,2}):(\d{2})""").find(text) ?: return null
        val (d, mo, y, h, mi) = m.destructured
        // Each part is zero-padded into ISO order, so "5.9.2026 10:00" becomes "2026-09-05T10:00".
        return "%04d-%02d-%02dT%02d:%02d".format(y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt())
    }

    fun findPeople(activity: AppCompatActivity, onPicked: (Long, Long) -> Unit) {
        // A bare EditText replaces Form here, with padding given in raw pixels.
        val query = EditText(activity).apply {
            hint = "Ник или email, минимум 3 символа"
            setPadding(40, 30, 40, 30)
        }
        AlertDialog.Builder(activity)
            .setTitle("Написать человеку").setView(query)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Найти") { _, _ ->
                val q = query.text.toString().trim()
                // Queries shorter than three characters after trimming, such as "ab", are rejected
                // before any search starts.
                if (q.length < 3) { toast(activity, "Слишком короткий запрос"); return@setPositiveButton }
                activity.lifecycleScope.launch { FindPeopleAction(activity, q, onPicked).run() }
            }.show()
    }

    /** Набор полей формы. */
    private class Form(val activity: Activity) {
        /**
         * Every builder appends to this one layout, so the order of the calls is the order on
         * screen.
         */
        private val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad(), pad(), pad(), 0)
        }
        /**
         * This ScrollView is what callers put into the dialog, so long forms can scroll.
         */
        val view: View = ScrollView(activity).apply { addView(root) }

        /**
         * Converts 18 dp to pixels, so a density of 2.0 gives 36 px. Labels use half of this as
         * their top spacing.
         */
        private fun pad() = (18 * activity.resources.displayMetrics.density).toInt()

        private fun label(text: String) {
            root.addView(TextView(activity).apply {
                this.text = text
                textSize = 13f
                setPadding(0, pad() / 2, 0, 0)
            })
        }

        /**
         * Adds a label and then an EditText prefilled with value. Callers may change the returned
         * field afterwards, as newPoll does.
         */
        fun field(title: String, hint: String, value: String = ""): EditText {
            label(title)
            return EditText(activity).apply {
                this.hint = hint
                setText(value)
                inputType = InputType.TYPE_CLASS_TEXT
                root.addView(this)
            }
        }

        /**
         * A checkbox gets no separate label; its own text serves as one.
         */
        fun check(title: String, checked: Boolean = false) =
            CheckBox(activity).apply { text = title; isChecked = checked }
                .also { root.addView(it) }

        /**
         * selected must be a valid position in options, which is why callers coerce their computed
         * indexes first.
         */
        fun choice(title: String, options: List<String>, selected: Int = 0): Spinner {
            label(title)
            return Spinner(activity).apply {
                adapter = ArrayAdapter(activity,
                    android.R.layout.simple_spinner_dropdown_item, options)
                setSelection(selected)
                root.addView(this)
            }
        }

        companion object {
            /**
             * Used when the caller supplies an empty icon list.
             */
            private val DEFAULT_ICONS = listOf(
                "💬", "📢", "📌", "🗳", "📅", "📷", "🎬", "🎵",
                "📁", "❓", "🛠", "⚽", "🎮", "🍕", "🚗", "🏠"
            )
        }

        /** Сетка иконок: 8 в ряд, выбранная подсвечена. */
        fun icons(title: String, icons: List<String>, selected: String): () -> String {
            val shown = icons.ifEmpty { DEFAULT_ICONS }
            // current is captured by the click listeners and by the returned lambda, so the getter
            // reports the latest tap. If selected is not among the shown icons, no cell is
            // highlighted and the getter returns selected until a cell is tapped.
            var current = selected
            label(title)
            val grid = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            var row: LinearLayout? = null
            val cells = mutableListOf<TextView>()
            // A new row starts at every multiple of 8. Ten icons give rows of 8 and 2, and the 16
            // defaults give two full rows.
            shown.forEachIndexed { i, icon ->
                if (i % 8 == 0) {
                    row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
                    grid.addView(row)
                }
                val cell = TextView(activity).apply {
                    text = icon
                    textSize = 20f
                    gravity = Gravity.CENTER
                    setPadding(10, 10, 10, 10)
                    // The selected icon is fully opaque and the others are dimmed to 0.45.
                    alpha = if (icon == current) 1f else 0.45f
                    setOnClickListener {
                        current = icon
                        // On each tap every cell is compared again by its text, so all cells
                        // showing the tapped icon become opaque and the rest are dimmed.
                        for (other in cells) other.alpha = if (other.text == current) 1f else 0.45f
                    }
                }
                cells.add(cell)
                // row is a captured var, so the safe call is needed even though it is set on the
                // first iteration.
                row?.addView(cell)
            }
            root.addView(grid)
            // Returns a getter instead of a value, so the choice is read whenever the getter is
            // called, such as after the dialog's button is pressed.
            return { current }
        }
    }
}
