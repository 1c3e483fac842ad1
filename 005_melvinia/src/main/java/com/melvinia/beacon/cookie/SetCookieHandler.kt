/*
 * Reads every Set-Cookie header of an HTTP response and saves the two docs cookies it recognises
 * into SessionPreferences, ignoring all others.
 */
package com.melvinia.beacon.cookie

import com.melvinia.beacon.internal.core.api.session.SessionPreferences
import okhttp3.Response

internal class SetCookieHandler(private val cookieStore: SessionPreferences) {

    fun storeCookies(response: Response) {
        response.headers("Set-Cookie")
            .forEach {
                // Keeps only the name=value part before the first ';', so
                // "beacon_docs_session_id=abc; Path=/" yields the name beacon_docs_session_id and
                // the value abc.
                val key = it.split(";").toTypedArray()[0]
                    .split("=")
                    .toTypedArray()
                val name = key[0]
                val value = key[1]
                if (name == "beacon_docs_session_id") {
                    cookieStore.setSessionId(value)
                }
                if (name == "beacon_docs_visit") {
                    cookieStore.setUserName(value)
                }
            }
    }
}
