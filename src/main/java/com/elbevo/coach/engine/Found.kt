package com.elbevo.coach.engine

/** Valor encontrado e o que sobrou do texto. */
private data class Found(val value: String, val leftover: String)
