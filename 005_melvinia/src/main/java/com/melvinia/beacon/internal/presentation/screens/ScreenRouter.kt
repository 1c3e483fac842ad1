/*
 * Picks the ScreenState to show for a screen selector. It first loads the Beacon config using a
 * fetch strategy. Unless the chat state is active, it then identifies the customer and maps the
 * selected screen and the config flags to a state. Failures from config loading, identification or
 * routing are returned as Error and are not thrown to the caller.
 */
package com.melvinia.beacon.internal.presentation.screens

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.api.FetchStrategy
import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.config.fetch.ConfigLoader
import com.melvinia.beacon.config.fetch.ConfigLoader.Result.Failure
import com.melvinia.beacon.config.fetch.ConfigLoader.Result.Success
import com.melvinia.beacon.config.fetch.IdentifyCustomerUseCase
import com.melvinia.beacon.chat.init.ChatHistoryChecker
import com.melvinia.beacon.internal.presentation.screens.ScreenRouter.ScreenState.Docs
import com.melvinia.beacon.internal.presentation.screens.ScreenRouter.ScreenState.Error
import com.melvinia.beacon.internal.presentation.screens.ScreenRouter.ScreenState.GoToArticle
import com.melvinia.beacon.internal.presentation.screens.ScreenRouter.ScreenState.Hidden
import com.melvinia.beacon.internal.presentation.screens.ScreenRouter.ScreenState.Idle
import com.melvinia.beacon.internal.presentation.screens.ScreenRouter.ScreenState.Messaging

class ScreenRouter internal constructor(
    private val datastore: BeaconDatastore,
    private val chatState: ChatStateManager,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase,
    private val chatAgentAvailabilityUseCase: ChatHistoryChecker,
    private val getConfigUseCase: ConfigLoader
) {

    /**
     * Sets the signature and then loads the requested screen using [FetchStrategy.CACHE].
     */
    suspend fun loadScreen(
        selector: BeaconScreenSelector,
        signature: String
    ): ScreenState {
        // The signature is written to the datastore before the config load, so it stays set even
        // when loading then returns Error.
        datastore.signature = signature
        return loadScreen(selector, FetchStrategy.CACHE)
    }

    internal suspend fun loadScreen(
        selector: BeaconScreenSelector,
        fetchStrategy: FetchStrategy
    ): ScreenState {
        // A config failure returns Error at once, so the customer is never identified on that
        // path.
        return when (val result = getConfigUseCase.loadConfig(fetchStrategy)) {
            is Success -> loadScreenWithConfig(selector, result.beaconConfig)
            is Failure -> Error(result.exception)
        }
    }

    /**
     * Routes to the requested screen given an already-loaded [config].
     * Returns [ScreenState.Idle] if the chat state is active.
     */
    internal suspend fun loadScreenWithConfig(
        selector: BeaconScreenSelector,
        config: BeaconConfigApi
    ): ScreenState {
        // When the chat state is active, this returns Idle before identifying the customer and
        // ignores the selector.
        if (chatState.isActive) return Idle
        // Catching Throwable also turns routing failures into Error, such as the
        // IllegalArgumentException for unsupported screens or a bad args[0] on the article route.
        return try {
            identifyCustomerUseCase.identifyCustomer()
            routeScreen(selector, config.messagingEnabled, config.docsEnabled, config.messaging.chatEnabled)
        } catch (throwable: Throwable) {
            Error(throwable)
        }
    }

    internal suspend fun routeScreen(
        selector: BeaconScreenSelector,
        messagingEnabled: Boolean,
        docsEnabled: Boolean,
        chatEnabled: Boolean
    ): ScreenState = when (selector.screen) {
        // The first selector argument must be the article id as a String. If args is empty or
        // holds another type, this throws, and the caller turns that into Error.
        BeaconScreens.ARTICLE_SCREEN -> ifEnabled(docsEnabled, GoToArticle(selector.args[0] as String))
        BeaconScreens.DOCS -> ifEnabled(messagingEnabled, Docs)
        BeaconScreens.MESSAGING -> ifEnabled(messagingEnabled, Messaging)
        // Chat is the only route here whose result depends on a further suspending check.
        BeaconScreens.CHAT -> resolveChatAvailability(messagingEnabled, chatEnabled)
        else -> throw IllegalArgumentException(
            "The ${selector.screen} route is handled by the AskAnswers(home) screen."
        )
    }

    /**
     * The checks run in order. Chat disabled gives Hidden even if messages exist, and existing
     * chat messages give Idle. Otherwise the result falls back to Docs, gated by messagingEnabled.
     * For example, chatEnabled=true with no messages and messagingEnabled=false gives Hidden.
     */
    internal suspend fun resolveChatAvailability(
        messagingEnabled: Boolean,
        chatEnabled: Boolean
    ): ScreenState = when {
        !chatEnabled -> Hidden
        chatAgentAvailabilityUseCase.hasChatMessages() -> Idle
        else -> ifEnabled(messagingEnabled, Docs)
    }

    /**
     * Every gated route uses this helper, so a disabled flag always yields Hidden instead of the
     * target state.
     */
    private fun ifEnabled(enabled: Boolean, screenState: ScreenState): ScreenState =
        if (!enabled) Hidden else screenState

    /**
     * The outcome of a [loadScreen] call.
     */
    sealed class ScreenState {
        /**
         * Idle is returned when the chat state is active or chat messages already exist.
         */
        object Idle : ScreenState()

        object Docs : ScreenState()

        object Messaging : ScreenState()

        /** The requested screen is disabled in the current configuration. */
        object Hidden : ScreenState()

        /** Deep-link to a specific article. */
        data class GoToArticle(val id: String) : ScreenState()

        /** An error occurred; [exception] describes what went wrong. */
        data class Error(val exception: Throwable) : ScreenState()
    }
}
