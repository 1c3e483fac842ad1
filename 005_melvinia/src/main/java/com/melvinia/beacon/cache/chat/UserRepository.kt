/*
 * Converts API users to database rows through the mapper and stores or loads them through the user
 * DAO, with saveUser returning the DAO's insert result.
 */
package com.melvinia.beacon.cache.chat

import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.local.db.UserDao
import com.melvinia.beacon.internal.data.remote.chat.UserApi

internal class UserRepository(private val userDao: UserDao, private val mapper: ChatEventMapper) {

    suspend fun saveUser(api: UserApi): Long {
        return userDao.insert(mapper.toUserDB(api))
    }

    suspend fun loadUser(id: Long): UserDB? {
        return userDao.loadUserById(id)
    }
}
