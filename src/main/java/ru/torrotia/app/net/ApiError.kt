package ru.torrotia.app.net

import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response

/**
 * Текст ошибки из ответа сервера: поле error (или message) тела ошибки, а у успешного ответа —
 * его собственное поле error; иначе код HTTP.
 */
fun apiError(response: Response<*>): String {
    val json = runCatching {
        if (response.isSuccessful) Gson().toJsonTree(response.body()).asJsonObject
        else Gson().fromJson(response.errorBody()?.string(), JsonObject::class.java)
    }.getOrNull()
    fun text(key: String) = runCatching { json?.get(key)?.asString }.getOrNull()?.takeIf { it.isNotBlank() }
    return text("error") ?: text("message") ?: "Ошибка сервера (${response.code()})"
}

@JvmName("apiErrorOf")
fun Response<*>.apiError(): String = apiError(this)

/** Путь файла с сервера ("/files/…") → полный адрес; полный адрес возвращается как есть. */
fun absUrl(url: String): String = when {
    url.isBlank() -> ""
    url.startsWith("http://") || url.startsWith("https://") -> url
    else -> Api.baseUrl.trimEnd('/') + "/" + url.trimStart('/')
}
