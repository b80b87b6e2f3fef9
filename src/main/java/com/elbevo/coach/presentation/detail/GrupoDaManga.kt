/*
 * Holds one named group together with its race report rows, kept in list order.
 */
package com.elbevo.coach.presentation.detail

data class GrupoDaManga(
    val nome: String,
    val linhas: List<LinhaDaManga>,
)
