package com.melvinia.beacon.internal.presentation.push

/**
 * Makes sure the SDK's notification channels exist before a notification is posted.
 */
internal interface NotificationChannelsCreator {
    fun createChannels()
}

/**
 * Before Android 8 (API 26) there are no notification channels, so there is nothing to create.
 */
internal object NoNotificationChannels : NotificationChannelsCreator {
    override fun createChannels() = Unit
}
