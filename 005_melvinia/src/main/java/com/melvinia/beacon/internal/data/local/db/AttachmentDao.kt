/*
 * Suspending Room operations on the Attachment table, keyed by attachment id: insert or replace a
 * whole row, delete one, or rewrite its local_uri, its status, or both. An update or delete whose
 * id matches no row changes nothing.
 */
package com.melvinia.beacon.internal.data.local.db

import android.net.Uri
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus

@Dao
internal interface AttachmentDao {

    /**
     * An attachment with an existing id replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAttachment(attachment: AttachmentDB)

    @Query("DELETE FROM Attachment WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Leaves status as stored; the overload below sets both columns in one statement.
     */
    @Query("UPDATE Attachment SET local_uri = :localUri WHERE id = :id")
    suspend fun updateLocalUri(id: String, localUri: Uri?)

    @Query("UPDATE Attachment SET local_uri = :localUri, status = :status WHERE id = :id")
    suspend fun updateLocalUri(id: String, localUri: Uri?, status: ChatAttachmentStatus)

    @Query("UPDATE Attachment SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: String, status: ChatAttachmentStatus)
}
