package com.elbevo.coach.presentation.detail

// Default content type: always null.
object SemChave : Function1<Any?, Nothing?> {
	/**
	 * Ignores its argument, so every item gets the same null content type.
	 */
	override fun invoke(indice: Any?) = null
}
