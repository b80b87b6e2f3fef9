package com.elbevo.coach.presentation.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elbevo.coach.data.remote.GroupArrangement

// Index-based item content for the grids list.
fun GrelhaItemContent(
    items: List<GroupArrangement>,
    eSeguido: (String, String?) -> Boolean,
    onSeguir: (String, String?) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val disposicao = items[index]
    CartaoDaGrelha(disposicao, eSeguido, onSeguir)
}
