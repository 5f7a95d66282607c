package ru.torrotia.app.net

/** Пропущенный звонок из sync. */
data class MissedCallDto(val id: Long = 0)
