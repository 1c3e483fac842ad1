/*
 * A Room callback that, when the database is first created, launches ChatDatabase.prePopulate on
 * the IO dispatcher in GlobalScope. Any exception from that coroutine is logged by the attached
 * handler and does not propagate.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import timber.log.Timber

internal  class PrePopulateRoomCallback : RoomDatabase.Callback() {

    private val reducerScope =
        GlobalScope + CoroutineExceptionHandler { _, exception ->
            Timber.e(exception, "CoroutineExceptionHandler in PrePopulateRoomCallback caught $exception")
        }

    override fun onCreate(db: SupportSQLiteDatabase) {
        super.onCreate(db)
        reducerScope.launch (Dispatchers.IO){
            // The safe call skips prePopulate when INSTANCE is still null at this point.
            ChatDatabase.INSTANCE?.prePopulate()
        }
    }
}
