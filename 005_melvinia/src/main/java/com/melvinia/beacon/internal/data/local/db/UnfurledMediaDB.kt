/*
 * Room table holding media details for each url found in a chat event. Rows are keyed by event id
 * plus url, and are removed automatically when their parent chat event row is deleted.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey

@Entity(
    tableName = "UnfurledMedia",
    primaryKeys = ["event_id", "url"],
    foreignKeys = arrayOf(ForeignKey(
        entity = ChatEventDB::class,
        parentColumns = ["id"],
        childColumns = ["event_id"],
        onDelete = ForeignKey.CASCADE
    ))
)
internal data class UnfurledMediaDB(

    @ColumnInfo(name = "event_id", index = true)
    val eventId: String,

    var url: String,

    var type: String? = null,

    var title: String? = null,

    var description: String? = null,

    var thumbnailUrl: String? = null,

    var mime: String? = null,

    var html: String? = null
) {

    // Built from the data class hashCode, which is computed from every constructor field. Equal
    // rows therefore give the same string, and changing any var changes it.
    fun id() = hashCode().toString()
}
