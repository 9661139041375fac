/*
 * Wraps one changed row for upload: toJson nests the row's data under "data", next to its id, base
 * version, update time and deletion flag.
 */
package it.cytelin.pos.data

import org.json.JSONObject

data class OutgoingRecord(
    val entity: String, val id: String, val baseVersion: Long,
    val updatedAt: Long, val deleted: Boolean, val data: JSONObject,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("entity", entity).put("id", id).put("baseVersion", baseVersion)
        .put("updatedAt", updatedAt).put("deleted", deleted).put("data", data)
}
