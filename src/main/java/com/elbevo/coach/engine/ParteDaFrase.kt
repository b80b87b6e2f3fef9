package com.elbevo.coach.engine

/**
 * Uma parte falável do discurso de uma volta, com seu peso. [confirmar]
 * é chamado quando a parte é de fato falada.
 */
class ParteDaFrase(val importancia: Int, val texto: String, val confirmar: () -> Unit = {})
