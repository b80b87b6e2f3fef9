package com.elbevo.coach.data.remote

/** One country choice: id + name. */
data class CountryOption(val id: Int, val name: String)
