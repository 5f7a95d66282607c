package ru.torrotia.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/** Поле для ввода телефона: по мере печати ввод приводится
 * к виду "+7XXXXXXXXXX" (другие коды — "+" и до 15 цифр). */
object PhoneField {

    /** Сырой ввод → "+7XXXXXXXXXX"; другие коды — "+" и до 15 цифр; "" если нет ни цифр, ни "+". */
    fun format(raw: String?): String {
        val digits = (raw ?: "").filter { it.isDigit() }
        // A leading "+" means the country code is typed: only +7 is rewritten below.
        val intl = raw?.trimStart()?.startsWith('+') == true
        if (digits.isEmpty()) return if (intl) "+" else ""
        if (intl && digits.first() != '7') return "+" + digits.take(15)
        // "8 912 345-67-89" drops the 8 and becomes "+79123456789". "912" keeps all its digits:
        // "+7912". Any other first digit keeps up to 15 digits.
        val local = when (digits.first()) {
            '8', '7' -> digits.drop(1).take(10)
            '9' -> digits.take(10)
            else -> return "+" + digits.take(15)
        }
        // Formatting the output again returns it unchanged, so the watcher settles after one
        // rewrite.
        return "+7" + local
    }

    /** Автоматом форматируем текст EditText по мере печати. */
    fun attach(input: EditText) {
        input.addTextChangedListener(object : TextWatcher {
            private var busy = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // setText below fires afterTextChanged again, and busy stops that nested call.
                if (busy) return
                val masked = format(s?.toString())
                if (masked == s?.toString()) return
                busy = true
                input.setText(masked)
                input.setSelection(masked.length)
                busy = false
            }
        })
    }
}
