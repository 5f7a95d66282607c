package ru.torrotia.app

/** Особенности прошивок. */
object DeviceCompat {
    /** Прошивка, которая без ручного автозапуска глушит фоновую работу: те фирмы, для которых у Autostart есть инструкция. */
    fun isAggressiveOem(): Boolean = Autostart.brand() != Autostart.Brand.OTHER
}
