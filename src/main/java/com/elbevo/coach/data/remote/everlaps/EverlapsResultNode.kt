/*
 * A results-tree node whose children nest the same type recursively.
 */
package com.elbevo.coach.data.remote.everlaps

data class EverlapsResultNode(
    val id: Int,
    val name: String,
    val path: String,
    val results: Int,
    val children: List<EverlapsResultNode>,
)
