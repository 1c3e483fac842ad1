/*
 * Room DAO for stored users, with suspend calls to insert or replace, delete, and load all users
 * or one by id.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface UserDao {

    /**
     * On a key conflict the old row is replaced, and the returned Long is the inserted row's id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(user: UserDB): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(users: List<UserDB>)

    @Delete
    suspend fun delete(user: UserDB)

    @Query("select * from user")
    suspend fun loadAllUsers(): List<UserDB>

    /**
     * Returns null when no row has this id.
     */
    @Query("select * from user where id = :id")
    suspend fun loadUserById(id: Long): UserDB?
}
