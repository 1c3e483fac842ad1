/*
 * Persists the two docs cookie values in a private SharedPreferences file and exposes them through
 * SessionPreferences. Each setter writes its value with apply, and userName joins both stored
 * values back into one cookie string.
 */
package com.melvinia.beacon.cookie

import android.content.Context
import com.melvinia.beacon.internal.core.api.session.SessionPreferences
import com.melvinia.beacon.internal.data.extensions.getStringOrEmpty

internal class SharedPrefsCookieStore(context: Context) : SessionPreferences {

    private val prefs = context.getSharedPreferences(
        COOKIE_PREF_NAME,
        Context.MODE_PRIVATE
    )

    val docsSessionId: String
        get() = prefs.getStringOrEmpty(KEY_DOCS_SESSION)

    override fun setSessionId(value: String) {
        prefs.edit().putString(KEY_DOCS_SESSION, value).apply()
    }

    val docsVisit: String
        get() = prefs.getStringOrEmpty(KEY_DOCS_VISIT)

    override fun setUserName(value: String) {
        prefs.edit().putString(KEY_DOCS_VISIT, value).apply()
    }

    /**
     * True when either stored value is non-empty, so a single stored cookie is enough.
     */
    override val isLoggedIn: Boolean
        get() = docsVisit.isNotEmpty() || docsSessionId.isNotEmpty()

    /**
     * Gives, for example, "beacon_docs_session_id=abc;beacon_docs_visit=xyz"; an empty value still
     * appears as a bare name= pair.
     */
    override val userName: String
        get() = "beacon_docs_session_id=$docsSessionId;beacon_docs_visit=$docsVisit"

    companion object {
        private const val COOKIE_PREF_NAME =
            "com.melvinia.beacon.cookie_prefs"
        const val KEY_DOCS_SESSION =
            "com.melvinia.beacon.DOCS_SESSION_ID"
        private const val KEY_DOCS_VISIT =
            "com.melvinia.beacon.DOCS_VISIT"
    }
}
