/*
 * Room row of the settings table, holding one value string per unique key.
 */
package it.cytelin.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "settings")
data class Setting(
    @PrimaryKey val `key`: String,
    val value: String,
    val updatedAt: Long = 0,
    val dirty: Boolean = false,
    val version: Long = 0
)
