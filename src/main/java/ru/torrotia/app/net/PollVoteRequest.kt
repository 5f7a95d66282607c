package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

/** Голос за вариант опроса (повторный голос за тот же вариант его снимает). */
data class PollVoteRequest(@SerializedName("option_id") val optionId: Long)
