package ru.torrotia.app.net

/** Приглашение по адресу почты. */
data class InviteEmailRequest(val email: String)
