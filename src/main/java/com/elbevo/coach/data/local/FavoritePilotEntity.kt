package com.elbevo.coach.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Ein lokal als Favorit markierter Pilot.
 */
@Serializable
@Entity(tableName = "favorite_pilots")
data class FavoritePilotEntity(
    /** Schluessel aus [createKey]: "<transponder>_<lowercase_name>", "<transponder>",
     *  "<lowercase_name>" oder ein Zeitstempel. */
    @PrimaryKey val id: String = "",
    val name: String = "",
    val transponder: String = "",
    val club: String = "",
    /** ms seit epoch beim Hinzufuegen. */
    val savedAt: Long = System.currentTimeMillis()
) {
    companion object {
        /** Erzeugt einen Schluessel aus Transponder und Name (lowercase, getrimmt).
         *  Ist nur eines gesetzt, wird dieses genommen; ohne beides die aktuelle Zeit. */
        fun createKey(name: String, transponder: String?): String {
            val n = name.trim().lowercase()
            // A null transponder becomes empty and counts as unset.
            val t = transponder?.trim().orEmpty()
            // With neither value set, the key is the current time, so it never matches an earlier
            // entry.
            return when {
                // Example: " Max Muster " with "1234 " gives "1234_max muster"; only the name is
                // lowercased.
                t.isNotBlank() && n.isNotBlank() -> "${t}_$n"
                t.isNotBlank() -> t
                n.isNotBlank() -> n
                else -> System.currentTimeMillis().toString()
            }
        }
    }
}
