package com.melvinia.beacon.internal.core.api.session

/**
 * The docs session cookies: setSessionId stores beacon_docs_session_id, setUserName
 * beacon_docs_visit, and userName is the Cookie header built from both.
 */
internal interface SessionPreferences {
    fun setSessionId(value: String)
    fun setUserName(value: String)
    val isLoggedIn: Boolean
    val userName: String
}
