package ru.torrotia.app

/** Телефон для ввода: хранится всегда как "+7XXXXXXXXXX". */
object PhoneFmt {

    /** Что печатает пользователь (любой мусор внутри) → "+7"+цифры, до 11 цифр.
     * Ведущая 8 заменяется на 7. */
    fun formatInput(raw: String?): String {
        var d = (raw ?: "").filter { it.isDigit() }
        if (d.isEmpty()) return ""
        if (d[0] == '8') d = "7" + d.substring(1)
        // "912" becomes "+7912", and "8912" becomes "+7912".
        if (d[0] != '7') d = "7$d"  // ввёл без кода — поставим код сами
        if (d.length > 11) d = d.substring(0, 11)
        return "+$d"
    }

    /** Из поля в чистый формат для сервера: "+7XXXXXXXXXX". Пусто если не вышло. */
    fun normalize(raw: String?): String {
        var d = (raw ?: "").filter { it.isDigit() }
        if (d.length == 11 && d[0] == '8') d = "7" + d.substring(1)
        // "9123456789" becomes "+79123456789". Any other result gives "".
        if (d.length == 10) d = "7$d"
        return if (d.length == 11 && d[0] == '7') "+$d" else ""
    }
}
