/*
 * Declares the presenter contract shared by both notification styles. It also provides default
 * helpers for building an agent person and for turning HTML strings into trimmed text.
 */
package com.melvinia.beacon.notifications

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.melvinia.beacon.internal.presentation.common.ImageLoader
import com.melvinia.beacon.internal.presentation.extensions.fromHtml
import com.melvinia.beacon.internal.presentation.extensions.fromHtmlCompact

interface NotificationPresenter {

    fun createPerson(): Person

    fun createAgentPerson(
        context: Context,
        agentName: String,
        avatarUrl: String?
    ): Person {
        // The avatar is loaded only when a URL is given. Without a bitmap, the person gets a name
        // but no icon.
        val bitmap = avatarUrl?.let { ImageLoader.loadCircleBitmap(context, it) }
        return Person.Builder().apply {
            setName(agentName)
            bitmap?.let {
                setIcon(IconCompat.createWithBitmap(it))
            }
        }.build()
    }

    /**
     * notificationId defaults to 0, which then becomes the tap intent's request code.
     */
    fun createNotificationBuilder(
        onPressLaunchActivityIntent: Intent,
        channelId: String,
        notificationId: Int = 0,
    ): NotificationCompat.Builder

    fun updateActiveNotification(
        id: Int,
        activeNotification: Notification,
        builder: NotificationCompat.Builder,
        title: String? = null,
        body: String,
        person: Person,
        intent: Intent? = null
    ): Boolean

    fun showNotification(
        notificationId: Int,
        notificationBuilder: NotificationCompat.Builder,
        title: String,
        text: String,
        person: Person? = null,
        replyIntent: Intent? = null
    )

    fun dismissNotification(
        notificationId: Int
    )

    fun addMarkAsReadAction(
        notificationId: Int,
        notificationBuilder: NotificationCompat.Builder
    )

    fun addReplyAction(
        replyActionIntent: Intent,
        notificationBuilder: NotificationCompat.Builder
    )

    /**
     * Both helpers return null for null input and trim whitespace left around the converted HTML.
     * The compact form is used for titles, the full form for message bodies.
     */
    fun String?.formatCompactHtml(): CharSequence? {
        return this?.fromHtmlCompact()?.trim()
    }

    fun String?.formatHtml(): CharSequence? {
        return this?.fromHtml()?.trim()
    }
}
