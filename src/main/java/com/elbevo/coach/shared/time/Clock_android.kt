/*
 * Provides current wall-clock time and random identifiers using JVM library calls.
 */
package com.elbevo.coach.shared.time

import java.util.UUID

/**
 * Epoch milliseconds; jumps if the system clock is changed.
 */
fun nowMs(): Long = System.currentTimeMillis()

/**
 * Random version-4 UUID as a 36-character hyphenated string.
 */
fun uuidString(): String = UUID.randomUUID().toString()
