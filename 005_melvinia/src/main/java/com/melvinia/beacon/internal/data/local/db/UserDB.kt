/*
 * Room table of users keyed by a numeric id; the author type defaults to unknown, and the name,
 * initials and photo may be null.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.melvinia.beacon.internal.data.remote.chat.AuthorType

@Entity(
    tableName = "User"
)
internal data class UserDB constructor(
    @PrimaryKey
    val id:Long,
    val type: AuthorType = AuthorType.unknown,
    val displayName: String? = null,
    var initials: String? = null,
    var photo: String? = null
)
