/*
 * Loads the English page of a section and leaves extracting the countries to
 * ElbeVoParsers.parseCountries.
 */
package com.elbevo.coach.data.remote

import org.jsoup.Jsoup

// ── country list for a given section ───────────────────────────────────
internal fun fetchCountries(section: String): List<CountryOption> {
    val doc = Jsoup.connect("${ElbeVoHttpApi.BASE}/en/$section")
        .userAgent(ElbeVoHttpApi.UA).timeout(15000).get()
    return ElbeVoParsers.parseCountries(doc)
}
