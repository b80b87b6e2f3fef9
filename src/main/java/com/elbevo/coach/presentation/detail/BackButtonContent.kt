/*
 * Wraps an icon button showing the back arrow as a composable function object, so it can fill a
 * slot that takes no parameters; a click runs onBack.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.elbevo.coach.i18n.t

internal class BackButtonContent(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips in right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = t("comum.voltar"),
            )
        }
    }
}
