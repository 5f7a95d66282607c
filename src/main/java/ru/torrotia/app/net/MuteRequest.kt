package ru.torrotia.app.net

/** Мьют участника на minutes минут; 0 снимает мьют. */
data class MuteRequest(val minutes: Int)
