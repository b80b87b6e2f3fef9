package com.elbevo.coach.engine

/**
 * Estilo ao falar o nome do piloto.
 */
enum class PilotNameStyle {
    /**
     * Declaration order fixes each ordinal; reordering changes which ordinal maps to which style.
     */
    SHORT,
    FULL,
}
