package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

/** Опрос в сообщении; mine у варианта — голос текущего пользователя. */
data class PollDto(
    val id: Long = 0,
    val question: String = "",
    val options: List<PollOptionDto> = emptyList(),
    @SerializedName("total_votes") val totalVotes: Int = 0,
    @SerializedName("is_closed") val isClosed: Boolean = false,
)

data class PollOptionDto(
    val id: Long = 0,
    val text: String = "",
    val votes: Int = 0,
    val mine: Boolean = false,
)
