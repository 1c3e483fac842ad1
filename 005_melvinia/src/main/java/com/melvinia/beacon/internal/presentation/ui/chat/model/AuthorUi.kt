/*
 * Holds an author's display data for chat, with initials and role flags computed on read.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.model

import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import java.io.Serializable

data class AuthorUi(
    val id: Long?,
    val type: AuthorType = AuthorType.unknown,
    val displayName: String?,
    private val rawInitials: String?,
    val photo: String?
) : Serializable {
    companion object {
        /**
         * Placeholder author with id 0 and type agent, so isSystem and isCustomer are both false.
         */
        val UNKNOWN_AUTHOR = AuthorUi(0, AuthorType.agent, "", "", "")
    }

    /**
     * Only null falls back to "NA"; an empty string is returned as is.
     */
    val initials: String
        get() = rawInitials ?: "NA"

    val isSystem: Boolean
        get() = type == AuthorType.system

    val isCustomer: Boolean
        get() = type == AuthorType.customer

    override fun toString(): String {
        return "AuthorUi(id=$id, type=$type, displayName=$displayName, initials=$rawInitials, photo=$photo)"
    }
}
