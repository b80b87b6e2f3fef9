package com.elbevo.coach.session

// Default content type for list items: always null.
internal object TeamPilotEventNullKey : ((Any?) -> Nothing?) {
    /**
     * Every item gets the same null type, so all rows share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
