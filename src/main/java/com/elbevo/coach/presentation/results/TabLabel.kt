/*
 * Renders one tab title in bold when its index matches the shared selection and in medium weight
 * otherwise. Reading intValue here makes the label recompose whenever the selection changes.
 */
package com.elbevo.coach.presentation.results

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun TabLabel(index: Int, title: String, selectedTab: MutableIntState) {
    val weight = if (selectedTab.intValue == index) FontWeight.Bold else FontWeight.Medium
    Text(
        text = title,
        fontSize = 13.sp,
        fontWeight = weight,
        letterSpacing = 1.sp,
    )
}
