/*
 * Room access for the UnfurledMedia table: inserting, upserting by the event id and url key,
 * loading all rows for one event, and clearing the table.
 */
package com.melvinia.beacon.internal.data.local.db

import android.database.sqlite.SQLiteConstraintException
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import timber.log.Timber

@Dao
internal interface UnfurledMediaDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(entity: UnfurledMediaDB)

    /**
     * REPLACE deletes the conflicting row and inserts this one, so every column is overwritten,
     * including with nulls.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun update(entity: UnfurledMediaDB)

    /**
     * Tries a plain insert first; a constraint exception, such as an existing event id and url
     * pair, falls back to the replacing insert, all within one transaction.
     */
    @Transaction
    fun upsert(entity: UnfurledMediaDB) {
        try {
            insert(entity)
        } catch (e: SQLiteConstraintException) {
            Timber.d("Updating $entity")
            update(entity)
        }
    }

    @Query("select UnfurledMedia.* from UnfurledMedia where UnfurledMedia.event_id == :eventId")
    fun loadAllUnfurledMediaFromEvent(eventId: String): List<UnfurledMediaDB>

    @Query("DELETE FROM UnfurledMedia")
    fun deleteAll()
}
