package com.melvinia.beacon.model

/**
 * Screens Beacon can be opened on, passed to `BeaconActivity.open`/`openInSecureMode` with their
 * arguments. ARTICLE_SCREEN takes the article id and SEARCH_SCREEN the search term as first
 * argument.
 */
enum class BeaconScreens {
    /** The home screen (answers and ask). */
    DEFAULT,
    /** The home screen, opened on the results of a search. */
    SEARCH_SCREEN,
    /** One article, when docs are enabled. */
    ARTICLE_SCREEN,
    /** The contact form, when messaging is enabled. */
    DOCS,
    /** The previous conversations, when messaging is enabled. */
    MESSAGING,
    /** The chat, when chat is enabled. */
    CHAT
}
