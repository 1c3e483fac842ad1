package com.melvinia.beacon.internal.chat.model

/**
 * type defaults to unknown, so isSystem and isCustomer are both false unless type is given.
 */
internal data class AuthorUi(
    val id: Long?,
    val type: AuthorType = AuthorType.unknown,
    val displayName: String?,
    val initials: String?,
    val photo: String?
) {

    /**
     * Get the initials that should be displayed to the user.
     * If there are no initials, DEFAULT_INITIALS is displayed.
     */
    fun initialsForDisplay() = initials ?: DEFAULT_INITIALS

    val isSystem get() = type == AuthorType.system

    val isCustomer get() = type == AuthorType.customer

    companion object {
        const val DEFAULT_INITIALS = "NA"

        /**
         * Agent placeholder with id 0. Its initials are non-null, so initialsForDisplay never
         * falls back to DEFAULT_INITIALS.
         */
        fun emptyAgent() = AuthorUi(
            id = 0,
            type = AuthorType.agent,
            displayName = "",
            initials = "",
            photo = ""
        )
    }
}
