/*
 * Shows an icon button that runs the given onBack callback when tapped, with lambda_1 as its
 * content.
 */
package com.elbevo.coach.presentation.results

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RunResultBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack, content = ComposableSingletons.RunResultScreenLambdas.lambda_1)
}
