package com.elbevo.coach.session

import java.util.concurrent.CancellationException

/**
 * Executa um ramo convertendo exceção em [Result] —
 * [CancellationException] é RE-LANÇADA para não engolir cancelamento de corrotina.
 */
private inline fun <T> tentarRamo(bloco: () -> T): Result<T> =
    try {
        Result.success(bloco())
    } catch (ce: CancellationException) {
        throw ce // nunca capturar: quebra a estrutura de cancelamento
    } catch (e: Exception) {
        Result.failure(e)
    }

/**
 * Une os ramos da busca de eventos. Erro SÓ quando TODOS falharam (lança a
 * falha do primeiro ramo); caso contrário junta os resultados dos ramos
 * bem-sucedidos, ignorando os que falharam.
 */
internal fun <T> unirRamos(ramos: List<Result<List<T>>>): List<T> {
    // An empty list skips the throw, because all() is true for no elements, so zero branches give
    // an empty result.
    if (ramos.isNotEmpty() && ramos.all { it.isFailure }) {
        throw ramos.first().exceptionOrNull() ?: IllegalStateException()
    }
    // Example: [ok([a]), failure, ok([b, c])] gives [a, b, c], in branch order.
    return ramos.mapNotNull { it.getOrNull() }.flatten()
}
