package com.melvinia.beacon.internal.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface ChatEnvelopeDAO {

    /**
     * A chat with an existing id replaces the stored row, so a refetched envelope overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(chat: ChatEnvelopeDB)

    /**
     * Not suspend: it runs on the caller's thread, which must not be the main thread.
     */
    @Query("select * from Chat where id = :id")
    fun loadChatDB(id: String): ChatEnvelopeDB?

    @Query("UPDATE Chat SET agent_id = :agentId WHERE id = :chatId")
    suspend fun updateAgent(agentId: Long, chatId: String)
}
