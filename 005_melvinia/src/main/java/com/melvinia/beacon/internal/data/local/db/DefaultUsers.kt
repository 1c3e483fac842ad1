/*
 * Fixed author records for system-authored events and for a placeholder customer. Each record is
 * defined once as a UserDB row and mirrored as a UserApi with photo set to null, so the local and
 * remote forms share id, type, name and initials.
 */
package com.melvinia.beacon.internal.data.local.db

import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.UserApi

internal object DefaultUsers {
    const val SYSTEM_USER_ID = 1L
    /**
     * Long.MAX_VALUE serves as the placeholder customer's id. SYSTEM_AUTHOR repeats the literal 1L
     * instead of SYSTEM_USER_ID, so the two must be kept equal by hand.
     */
    const val PLACEHOLDER_CUSTOMER_USER_ID = Long.MAX_VALUE

    internal val SYSTEM_AUTHOR: UserDB = UserDB(
        id = 1L,
        type = AuthorType.system,
        displayName = "",
        initials = "HB",
    )
    val SYSTEM_AUTHOR_API: UserApi = UserApi(
        id = SYSTEM_AUTHOR.id,
        type = SYSTEM_AUTHOR.type,
        displayName = SYSTEM_AUTHOR.displayName,
        initials = SYSTEM_AUTHOR.initials,
        photo = null,
    )

    val PLACEHOLDER_CUSTOMER_DB: UserDB = UserDB(
        id = PLACEHOLDER_CUSTOMER_USER_ID,
        type = AuthorType.customer,
        displayName = "",
        initials = "PH"
    )

    val PLACEHOLDER_CUSTOMER_API: UserApi = UserApi(
        id = PLACEHOLDER_CUSTOMER_DB.id,
        type = PLACEHOLDER_CUSTOMER_DB.type,
        displayName = PLACEHOLDER_CUSTOMER_DB.displayName,
        initials = PLACEHOLDER_CUSTOMER_DB.initials,
        photo = null,
    )
}
