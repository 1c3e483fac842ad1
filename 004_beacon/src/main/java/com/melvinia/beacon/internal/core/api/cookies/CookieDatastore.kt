package com.melvinia.beacon.internal.core.api.cookies

/**
 * A Beacon entity to define a cookie datastore for our Helpcenter cookies
 */
internal interface CookieDatastore {

    /**
     * Flag to know if the cookies have been initialized
     *
     * @return true if cookies are there, false otherwise
     */
    fun getInitialized(): Boolean

    /**
     * Getter for the Helpcenter cookies
     *
     * @return the Helpcenter cookies
     */
    fun getCookie(): String

    /**
     * Getter for the Session ID
     *
     * @return the Session id
     */
    fun getSessionId(): String

    /**
     * Setter for the Session ID
     *
     * @param sessionId to set
     */
    fun setSessionId(sessionId: String)

    /**
     * Getter for the visit
     *
     * @return the visit
     */
    fun getVisit(): String

    /**
     * Setter for the visit
     *
     * @param visit to set
     */
    fun setVisit(visit: String)
}
