/*
 * Declares the renderer contract and supplies shared helpers: one builds an agent Person with an
 * optional bitmap avatar, and two turn HTML strings into trimmed styled text.
 */
package com.melvinia.beacon.notification.renderer

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat.Builder
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.melvinia.beacon.internal.presentation.common.ImageViewLoader
import com.melvinia.beacon.internal.presentation.extensions.fromHtml
import com.melvinia.beacon.internal.presentation.extensions.fromHtmlCompact

internal interface NotificationRenderer {
    fun createUserPerson(): Person
    /**
     * Callers that omit notificationId all get request code 0 for their content intent.
     */
    fun createNotificationBuilder(
        onPressLaunchActivityIntent: Intent,
        channelId: String,
        notificationId: Int = 0
    ): Builder

    fun showNotification(
        id: Int,
        notificationBuilder: Builder,
        title: String,
        message: String,
        sender: Person? = null,
        intent: Intent? = null
    )

    /**
     * Returns true only when it posted an updated notification. False means nothing was posted.
     */
    fun updateActiveNotification(
        id: Int,
        activeNotification: Notification,
        notificationBuilder: Builder,
        title: String? = null,
        message: String,
        sender: Person,
        intent: Intent? = null
    ): Boolean

    fun dismissNotification(id: Int)
    fun addMarkAsReadAction(id: Int, builder: Builder)
    fun addReplyAction(messageReplyIntent: Intent, builder: Builder)

    fun createAgentPerson(
        context: Context,
        agentName: String,
        avatarUrl: String?
    ): Person {
        // When avatarUrl is null, or the loader yields null, the person is built with a name and
        // no icon.
        val agentAvatar = avatarUrl?.let {
            ImageViewLoader.BitmapLoader.load(context, it)
        }
        val personBuilder = Person.Builder().apply {
            setName(agentName)
            agentAvatar?.let {
                val icon = IconCompat.createWithBitmap(it)
                setIcon(icon)
            }
        }
        return personBuilder.build()
    }

    /**
     * Null input gives null. Otherwise the whitespace left around the converted HTML is trimmed
     * off.
     */
    fun formatCompactHtml(html: String?): CharSequence? {
        return html?.fromHtmlCompact()?.trim()
    }

    fun formatHtml(html: String?): CharSequence? {
        return html?.fromHtml()?.trim()
    }
}
