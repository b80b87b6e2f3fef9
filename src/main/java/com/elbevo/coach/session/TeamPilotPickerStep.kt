/*
 * Two picker steps in declared order, EVENT then PILOT, so their ordinals are 0 and 1.
 */
package com.elbevo.coach.session

enum class TeamPilotPickerStep { EVENT, PILOT }
