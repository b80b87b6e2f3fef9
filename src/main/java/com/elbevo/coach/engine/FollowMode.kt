/*
 * Lists the three follow modes; FollowConfig defaults its mode to OFF.
 */
package com.elbevo.coach.engine

enum class FollowMode { OFF, SELECTED, ALL }
