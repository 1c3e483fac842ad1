/*
 * Turns UI text requests into strings, drawing on Android string resources and, for many entries,
 * on a server-supplied labels object with a hardcoded English fallback. The constructor reads the
 * datastore's config once and adopts its labels only when that config reports itself valid;
 * setLabels can replace them later, and every lookup reads the current labels at call time. Some
 * methods return a resource string directly, while the rest go through resolveString, which
 * returns the first non-blank of local resource, server label and fallback. The four resolveString
 * methods that take a name apply formatName to both the server label and the fallback before the
 * choice is made, and two of them first swap a missing agent name for a default from resources.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.res.Resources
import androidx.annotation.StringRes
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.LabelsConfigApi
import com.melvinia.beacon.internal.presentation.extensions.formatName
import com.melvinia.beacon.ui.R
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

/**
 * Provides localized strings for Beacon UI components. Labels are resolved in this order:
 * 1. Local Resources (the app's Android strings)
 * 2. Server labels (with `{{ name }}` interpolation where applicable)
 * 3. Default fallback
 *
 * @param resources Android resources for local string lookups
 * @param datastore BeaconDatastore for server config access
 */
internal class BeaconStringProvider(
    private val resources: Resources,
    datastore: BeaconDatastore
) {
    /**
     * Starts as a default-constructed LabelsConfigApi. Every resolveString caller reads this field
     * when it runs, so a later setLabels affects only strings requested after it.
     */
    private var labels: LabelsConfigApi = LabelsConfigApi()

    /**
     * Runs before any lookup can happen, so the very first strings already reflect a valid server
     * config.
     */
    init {
        // Read once here. Later datastore changes reach this provider only through setLabels,
        // because nothing else in the class writes the labels field.
        val configWithOverrides = datastore.configWithOverrides
        // When the config is not valid, its labels are ignored and the default from the field
        // initializer stays in place.
        if (configWithOverrides.isValid()) {
            setLabels(configWithOverrides.labels)
        }
    }

    /**
     * Replaces the whole labels object with no merge. A blank field in the new object makes that
     * entry fall through to its fallback whenever the local resource is also missing or blank.
     */
    fun setLabels(labels: LabelsConfigApi) {
        this.labels = labels
    }

    /**
     * Picks the first usable source in a fixed order: local resource, then server value, then
     * fallback. A value counts as usable only when it is non-null and not blank. For example, a
     * local string of "   " is skipped, a server value "Hi" is then returned, and if the server
     * value is "" as well the fallback comes back. The fallback itself is returned unchecked, even
     * if blank.
     */
    private fun resolveString(
        serverValue: String?,
        @StringRes resId: Int,
        fallback: String
    ): String {
        // A missing or zero resource id makes getString throw Resources.NotFoundException.
        // Catching it turns the lookup into null, so the chain continues instead of crashing the
        // caller.
        return try {
            resources.getString(resId)
        } catch (e: Resources.NotFoundException) {
            // The takeIf applies to the result of the whole try expression, so a resource that
            // exists but is blank is treated the same as one that is missing.
            null
        }.takeIf { !it.isNullOrBlank() }
            ?: serverValue?.takeIf { it.isNotBlank() }
            ?: fallback
    }

    // Falls back to the default agent name when none is given
    private fun resolveAgentName(agentName: String?): String {
        // Null, empty and whitespace-only names all count as missing. For example, " " yields
        // agentNameIfMissing(), while any name containing a visible character is returned
        // unchanged, surrounding spaces included.
        return agentName.takeIf { !it.isNullOrBlank() } ?: agentNameIfMissing()
    }

    /**
     * Returns a localized error message when loading more items fails.
     *
     * @return The error message string
     */
    fun loadingMoreErrorText(): String =
        resources.getString(R.string.hs_beacon_error_loading_more)

    // Config loading errors
    fun configErrorTitle(): String =
        resources.getString(R.string.hs_beacon_error_config_title)

    /**
     * Like every method here that calls resources.getString directly, this one ignores server
     * labels and has no fallback. A missing resource would throw Resources.NotFoundException
     * straight to the caller.
     */
    fun configErrorMessage(): String =
        resources.getString(R.string.hs_beacon_error_config)

    // Docs article errors
    fun articleErrorTitle(): String =
        resources.getString(R.string.hs_beacon_error_article_error_title)

    /**
     * Returns fixed resource text, so a server config cannot reword it, unlike articleErrorText
     * further down.
     */
    fun articleNotFoundText(): String =
        resources.getString(R.string.hs_beacon_error_article_not_found)

    fun articleNotFoundGoBackText(): String =
        resources.getString(R.string.hs_beacon_error_article_not_found_go_back)

    /**
     * Returns a localized error message based on the exception type.
     *
     * @param exception The exception that occurred
     * @return An error message appropriate for the exception type
     */
    fun fetchErrorMessage(exception: Throwable): String {
        // Branch order matters. SocketTimeoutException is a subclass of IOException, so testing
        // IOException first would report timeouts as network errors. Retrofit's HttpException is
        // not an IOException and gets the server message. Anything else, including other runtime
        // exceptions, maps to the unknown message.
        val resId = when (exception) {
            is SocketTimeoutException -> R.string.hs_beacon_error_timeout
            is IOException -> R.string.hs_beacon_error_network
            is HttpException -> R.string.hs_beacon_error_server
            else -> R.string.hs_beacon_error_unknown
        }
        // Only the resource id varies with the exception, and the exception's own message never
        // reaches the returned text.
        return resources.getString(resId)
    }

    // Docs/common actions
    fun continueToText(): String =
        resources.getString(R.string.hs_beacon_continue_to)

    fun confirmEmailToViewText(): String =
        resources.getString(R.string.hs_beacon_confirm_email_address_to_view_conversations)

    fun discardText(): String =
        resources.getString(R.string.hs_beacon_discard)

    // Custom field validation
    fun dropdownLeaveBlankText(): String =
        resources.getString(R.string.hs_beacon_customfield_dropdown_leave_blank)

    /**
     * Both custom-field dropdown texts are fixed resources, so server labels never change them.
     */
    fun selectOptionText(): String =
        resources.getString(R.string.hs_beacon_customfield_select_option)

    // Messages and attachments
    fun replySentText(): String =
        resources.getString(R.string.hs_beacon_reply_sent)

    fun openActivityNotFoundText(): String =
        resources.getString(R.string.hs_beacon_error_open_activity_not_found)

    /**
     * The extension is passed as a format argument to the resource string. It appears in the
     * result only if that resource has a matching placeholder.
     */
    fun invalidAttachmentExtensionError(ext: String): String =
        resources.getString(R.string.hs_beacon_message_error_invalid_attachment_extension, ext)

    fun openUnknownErrorText(): String =
        resources.getString(R.string.hs_beacon_error_open_unknown)

    fun tooManyFilesError(): String =
        resources.getString(R.string.hs_beacon_message_error_too_many_files)

    /**
     * fieldName fills the resource's format placeholder. Unlike the name-based label methods, no
     * server label, blank check or fallback is involved here.
     */
    fun customFieldsRequiredError(fieldName: String): String =
        resources.getString(R.string.hs_beacon_custom_fields_required, fieldName)

    fun deletingAttachmentError(): String =
        resources.getString(R.string.hs_beacon_message_error_deleting_attachment)

    /**
     * The filename goes in through getString's format arguments, as in the upload and download
     * error messages below.
     */
    fun attachmentDownloadingText(filename: String): String =
        resources.getString(R.string.hs_beacon_attachment_downloading_please_wait, filename)

    fun uploadingAttachmentError(filename: String): String =
        resources.getString(R.string.hs_beacon_message_error_uploading_attachment, filename)

    /**
     * Upload and download failure messages differ only in resource id. Both format the filename
     * into the text in the same way.
     */
    fun downloadingAttachmentError(filename: String): String =
        resources.getString(R.string.hs_beacon_message_error_downloading_attachment, filename)

    fun noPreviousMessagesError(): String =
        resources.getString(R.string.hs_beacon_message_error_no_previous_messages_found)

    // Chat UI
    fun viewConversationText(): String =
        resources.getString(R.string.hs_beacon_chat_view_conversation)

    fun endChatDialogHeader(): String =
        resources.getString(R.string.hs_beacon_chat_end_chat_dialog_header)

    /**
     * Direct resource lookup with no name. chatEndedText, by contrast, can take server text and
     * inserts an agent name.
     */
    fun chatEndedTitle(): String =
        resources.getString(R.string.hs_beacon_chat_ended_title)

    fun chatEmailHint(): String =
        resources.getString(R.string.hs_beacon_chat_email_hint)

    // Chat image/error
    fun downloadingImageAttachmentText(): String =
        resources.getString(R.string.hs_beacon_chat_downloading_image_attachment)

    fun downloadingImageAttachmentFailedText(): String =
        resources.getString(R.string.hs_beacon_chat_downloading_image_attachment_failed)

    fun tapToRetryText(): String =
        resources.getString(R.string.hs_beacon_chat_tap_to_retry)

    fun chatDownloadErrorText(): String =
        resources.getString(R.string.hs_beacon_chat_download_error)

    fun maxAttachmentsReachedText(): String =
        resources.getString(R.string.hs_beacon_chat_max_attachments_reached)

    fun attachmentUploadErrorText(): String =
        resources.getString(R.string.hs_beacon_chat_attachment_upload_error)

    /**
     * This is the chat counterpart of invalidAttachmentExtensionError. It reads a different
     * resource, so the message-form and chat wording come from separate strings.
     */
    fun chatInvalidExtensionError(ext: String): String =
        resources.getString(R.string.hs_beacon_chat_attachment_invalid_extension_error, ext)

    fun imageDownloadText(): String =
        resources.getString(R.string.hs_beacon_chat_attachment_image_download)

    // System-level
    fun notificationReplyLabel(): String =
        resources.getString(R.string.hs_beacon_notification_reply_action_label)

    fun notificationMarkAsReadLabel(): String =
        resources.getString(R.string.hs_beacon_notification_mark_as_read_action_label)

    fun notificationChannelId(): String =
        resources.getString(R.string.hs_beacon_notification_channel_id)

    fun notificationChannelName(): String =
        resources.getString(R.string.hs_beacon_notification_channel_name)

    fun chatNotificationChannelId(): String =
        resources.getString(R.string.hs_beacon_chat_notification_channel_id)

    /**
     * Reads the same resource as chatNotificationChannelId, so both methods always return equal
     * strings.
     */
    fun chatNotificationChannelIdValue(): String =
        resources.getString(R.string.hs_beacon_chat_notification_channel_id)

    fun agentRepliedDefaultTitle(): String =
        resources.getString(R.string.hs_beacon_chat_notification_agent_replied_default_title)

    fun inactivityNotificationTitle(): String =
        resources.getString(R.string.hs_beacon_chat_notification_inactivity_title)

    fun defaultAgentName(): String =
        resources.getString(R.string.hs_beacon_chat_notification_default_agent_name)

    fun defaultUsersName(): String =
        resources.getString(R.string.hs_beacon_notification_default_users_name)

    fun conversationDefaultTitle(): String =
        resources.getString(R.string.hs_beacon_conversation_notification_default_title)

    fun conversationDefaultAgentName(): String =
        resources.getString(R.string.hs_beacon_conversation_notification_default_agent_name)

    fun showMoreText(): String =
        resources.getString(R.string.hs_beacon_conversation_show_more)

    /**
     * defaultAgentName, conversationDefaultAgentName and this method each read a separate
     * resource. Only this one is used by resolveAgentName in this class.
     */
    fun agentNameIfMissing(): String =
        resources.getString(R.string.hs_beacon_chat_agent_name_if_missing)

    fun ratingSkipButtonText(): String =
        resources.getString(R.string.hs_beacon_chat_rating_button_skip)

    /**
     * Both arguments are evaluated before resolveString runs, so formatName runs on the server
     * label and the fallback even when the local resource wins. The local resource is returned as
     * resolveString fetches it, with no name applied.
     */
    fun botAgentDisconnectedMessage(name: String): String =
        resolveString(
            serverValue = labels.chatbotAgentDisconnectedMessage.formatName(name),
            resId = R.string.hs_beacon_chat_bot_agent_disconnected_message,
            fallback = "{{ name }} has disconnected from the chat. It’s possible they lost their internet connection, so I’m looking for someone else to take over. Sorry for the delay!".formatName(
                name
            )
        )

    /**
     * With resId 0, getString throws inside resolveString and the exception is caught there. The
     * result is therefore the server label when it is non-blank, and otherwise the fallback.
     */
    fun chatHeadingSubtitle(): String =
        resolveString(
            serverValue = labels.chatHeadingSublabel,
            // No local resource backs this text, so the server label and then the fallback apply.
            resId = 0,
            fallback = "We’ll be with you soon"
        )

    fun continueWritingText(): String =
        resolveString(
            serverValue = labels.continueEditing,
            resId = R.string.hs_beacon_continue_writing,
            fallback = "Continue writing…"
        )

    fun invalidEmailMessage(): String =
        resolveString(
            serverValue = labels.emailValidationLabel,
            resId = R.string.hs_beacon_email_not_valid,
            fallback = "Please use a valid email address"
        )

    /**
     * resolveString keeps the trailing space in the fallback, so text appended directly after it
     * stays separated. The server label and the resource get no such padding added.
     */
    fun lastUpdatedText(): String =
        resolveString(
            serverValue = labels.lastUpdated,
            resId = R.string.hs_beacon_last_updated,
            fallback = "Last updated "
        )

    /**
     * Shares its resource id with nothingFoundText, so both return the same local string whenever
     * that resource is non-blank. Their different server labels and fallbacks matter only when the
     * resource is missing or blank.
     */
    fun searchEmptyText(): String =
        resolveString(
            serverValue = labels.docsSearchEmptyText,
            resId = R.string.hs_beacon_nothing_found,
            fallback = "We couldn't find any articles that match your search."
        )

    fun botConfirmationText(): String =
        resolveString(
            serverValue = labels.chatbotConfirmationMessage,
            resId = R.string.hs_beacon_chat_bot_confirm_message,
            fallback = "Thanks! Someone from our team will jump into the chat soon."
        )

    /**
     * Only the server label and fallback set this apart from searchEmptyText, since both read the
     * same resource.
     */
    fun nothingFoundText(): String =
        resolveString(
            serverValue = labels.nothingFound,
            resId = R.string.hs_beacon_nothing_found,
            fallback = "Hmm…"
        )

    fun searchErrorText(): String =
        resolveString(
            serverValue = labels.docsSearchErrorText,
            resId = R.string.hs_beacon_error_article_search,
            fallback = "There was a problem retrieving articles. Please double-check your internet connection and try again."
        )

    fun youText(): String =
        resolveString(
            serverValue = labels.you,
            resId = R.string.hs_beacon_you,
            fallback = "You"
        )

    fun botEmailPromptText(): String =
        resolveString(
            serverValue = labels.chatbotPromptEmail,
            resId = R.string.hs_beacon_chat_bot_email_prompt,
            fallback = "Got it. Real quick, what’s your email address? We’ll use it for any follow-up messages."
        )

    fun getInTouchText(): String =
        resolveString(
            serverValue = labels.getInTouch,
            resId = R.string.hs_beacon_get_in_touch,
            fallback = "Get in touch"
        )

    /**
     * Unlike chatEndedText, the name is not checked for blank here, so an empty name goes straight
     * to formatName for both candidates.
     */
    fun chatConnectedText(name: String): String =
        resolveString(
            serverValue = labels.chatConnected.formatName(name),
            resId = R.string.hs_beacon_chat_connected,
            fallback = "Connected to {{ name }}".formatName(name)
        )

    fun botInactivityPromptText(): String =
        resolveString(
            serverValue = labels.chatbotInactivityPrompt,
            resId = R.string.hs_beacon_chat_bot_inactivity_prompt,
            fallback = "Since the chat has gone idle, I'll end this chat in a few minutes."
        )

    fun tryAgainText(): String =
        resolveString(
            serverValue = labels.tryAgain,
            resId = R.string.hs_beacon_try_again,
            fallback = "Try again"
        )

    /**
     * Like lastUpdatedText, the fallback ends with a space that resolveString does not trim.
     */
    fun receivedText(): String =
        resolveString(
            serverValue = labels.received,
            resId = R.string.hs_beacon_received,
            fallback = "Received. "
        )

    fun tryBroaderTermText(): String =
        resolveString(
            serverValue = labels.tryBroaderTerm,
            resId = R.string.hs_beacon_article_search_empty_try_broader_term,
            fallback = "Try searching a broader term, or"
        )

    fun botGenericErrorText(): String =
        resolveString(
            serverValue = labels.chatbotGenericErrorMessage,
            resId = R.string.hs_beacon_chat_bot_generic_error,
            fallback = "Something went wrong sending your message, please try again in a few minutes."
        )

    fun sendMessageTitle(): String =
        resolveString(
            serverValue = labels.sendAMessage,
            resId = R.string.hs_beacon_send_a_message_title,
            fallback = "Send a message"
        )

    fun attachmentErrorMessage(): String =
        resolveString(
            serverValue = labels.attachmentErrorText,
            resId = R.string.hs_beacon_sorry_attachment_failed,
            fallback = "There was a problem uploading your attachment. Please try again in a moment."
        )

    fun relatedArticlesTitle(): String =
        resolveString(
            serverValue = labels.relatedArticles,
            resId = R.string.hs_beacon_related_articles,
            fallback = "Related Articles"
        )

    fun emailAddressLabel(): String =
        resolveString(
            serverValue = labels.emailLabel,
            resId = R.string.hs_beacon_email_address,
            fallback = "Email address"
        )

    fun attachFileLabel(): String =
        resolveString(
            serverValue = labels.attachAFile,
            resId = R.string.hs_beacon_add_attachment,
            fallback = "Attach a file"
        )

    fun chatButtonDescriptionText(): String =
        resolveString(
            serverValue = labels.chatButtonDescription,
            resId = R.string.hs_beacon_chat_button_description,
            fallback = "Talk to our team in real-time"
        )

    fun attachmentSizeErrorMessage(): String =
        resolveString(
            serverValue = labels.attachmentSizeErrorText,
            resId = R.string.hs_beacon_message_error_attachment_too_large,
            fallback = "Attachments may be no larger than 10MB"
        )

    fun botName(): String =
        resolveString(
            serverValue = labels.chatbotName,
            resId = R.string.hs_beacon_chat_bot_name,
            fallback = "Help Bot"
        )

    fun justNowText(): String =
        resolveString(
            serverValue = labels.justNow,
            resId = R.string.hs_beacon_just_now,
            fallback = "Just Now"
        )

    /**
     * Only this body text can come from the server. articleErrorTitle, shown with it, is always
     * the fixed resource.
     */
    fun articleErrorText(): String =
        resolveString(
            serverValue = labels.docsArticleErrorText,
            resId = R.string.hs_beacon_error_article,
            fallback = "There was a problem retrieving this article. Please double-check your internet connection and try again."
        )

    fun addReplyText(): String =
        resolveString(
            serverValue = labels.addReply,
            resId = R.string.hs_beacon_reply,
            fallback = "Add a reply"
        )

    fun botGreetText(): String =
        resolveString(
            serverValue = labels.chatbotGreet,
            resId = R.string.hs_beacon_chat_bot_greet,
            fallback = "Hi there! You can begin by asking your question below. Someone will be with you shortly."
        )

    fun subjectText(): String =
        resolveString(
            serverValue = labels.subjectLabel,
            resId = R.string.hs_beacon_subject,
            fallback = "Subject"
        )

    fun messageButtonText(): String =
        resolveString(
            serverValue = labels.messageButtonLabel,
            resId = R.string.hs_beacon_message_button,
            fallback = "Message"
        )

    fun noTimeToWaitText(): String =
        resolveString(
            serverValue = labels.noTimeToWaitAround,
            resId = R.string.hs_beacon_no_time_to_wait_around,
            fallback = "No time to wait around? We usually respond within a few hours"
        )

    /**
     * The agent name is resolved first, so a null or blank name still yields a complete sentence.
     * For example, null passes agentNameIfMissing() to formatName for both the server label and
     * the fallback.
     */
    fun chatEndedText(agentName: String?): String {
        val name = resolveAgentName(agentName)
        return resolveString(
            serverValue = labels.chatEnded.formatName(name),
            resId = R.string.hs_beacon_chat_ended,
            fallback = "{{ name }} ended the chat".formatName(name)
        )
    }

    fun nameText(): String =
        resolveString(
            serverValue = labels.nameLabel,
            resId = R.string.hs_beacon_name,
            fallback = "Name"
        )

    fun minimizeChatText(): String =
        resolveString(
            serverValue = labels.beaconButtonChatMinimize,
            resId = R.string.hs_beacon_chat_minimize,
            fallback = "Minimize chat"
        )

    fun chatButtonText(): String =
        resolveString(
            serverValue = labels.chatButtonLabel,
            resId = R.string.hs_beacon_chat_button,
            fallback = "Chat"
        )

    fun responseTimeText(): String =
        resolveString(
            serverValue = labels.responseTime,
            resId = R.string.hs_beacon_respond_within_hours,
            fallback = "We usually respond in a few hours"
        )

    fun addMessagePlaceholder(): String =
        resolveString(
            serverValue = labels.addYourMessageHere,
            resId = R.string.hs_beacon_add_your_message_here,
            fallback = "Add your message here..."
        )

    fun weAreOnItText(): String =
        resolveString(
            serverValue = labels.weAreOnIt,
            resId = R.string.hs_beacon_we_are_on_it,
            fallback = "We're on it!"
        )

    fun howCanWeHelpText(): String =
        resolveString(
            serverValue = labels.howCanWeHelp,
            resId = R.string.hs_beacon_what_help_with,
            fallback = "How can we help?"
        )

    fun waitingForAnswerText(): String =
        resolveString(
            serverValue = labels.waitingForAnAnswer,
            resId = R.string.hs_beacon_waiting_answer,
            fallback = "Waiting for an answer"
        )

    fun searchText(): String =
        resolveString(
            serverValue = labels.searchLabel,
            resId = R.string.hs_beacon_search,
            fallback = "Search"
        )

    /**
     * Its fallback matches howCanWeHelpText's, but the server field and resource differ, so the
     * two methods can still return different text.
     */
    fun messageLabelText(): String =
        resolveString(
            serverValue = labels.messageLabel,
            resId = R.string.hs_beacon_message,
            fallback = "How can we help?"
        )

    fun chatEndWaitingMessage(): String =
        resolveString(
            serverValue = labels.chatEndWaitingCustomerMessage,
            resId = R.string.hs_beacon_chat_end_waiting_message,
            fallback = "Your question has been added to our email queue and we'll get back to you shortly."
        )

    fun previousMessagesText(): String =
        resolveString(
            serverValue = labels.previousMessages,
            resId = R.string.hs_beacon_previous_messages,
            fallback = "Previous messages"
        )

    fun answersText(): String =
        resolveString(
            serverValue = labels.answer,
            resId = R.string.hs_beacon_answers,
            fallback = "Answers"
        )

    fun emailReplyConfirmationText(): String =
        resolveString(
            serverValue = labels.messageConfirmationText,
            resId = R.string.hs_beacon_estimated_usually_response,
            fallback = "You'll receive an email reply within a few hours."
        )

    fun endChatText(): String =
        resolveString(
            serverValue = labels.endChat,
            resId = R.string.hs_beacon_chat_end,
            fallback = "End chat"
        )

    fun askText(): String =
        resolveString(
            serverValue = labels.ask,
            resId = R.string.hs_beacon_ask,
            fallback = "Ask"
        )

    fun suggestedForYouText(): String =
        resolveString(
            serverValue = labels.suggestedForYou,
            resId = R.string.hs_beacon_suggested_for_you,
            fallback = "Instant Answers"
        )

    fun noArticlesFoundText(): String =
        resolveString(
            serverValue = labels.cantFindAnswer,
            resId = R.string.hs_beacon_cant_find_any_articles,
            fallback = "We couldn't find any articles that match your question. Try searching a broader term or Get in Touch"
        )

    /**
     * The fallback stops mid-sentence with no trailing space, unlike lastUpdatedText, so any
     * separator after it has to come from the caller.
     */
    fun viewAndUpdateText(): String =
        resolveString(
            serverValue = labels.viewAndUpdateMessage,
            resId = R.string.hs_beacon_view_and_update,
            fallback = "You can view and update your message in"
        )

    fun chatHeadingTitle(): String =
        resolveString(
            serverValue = labels.chatHeadingTitle,
            resId = R.string.hs_beacon_chat_heading,
            fallback = "Chat with our team"
        )

    /**
     * This sits among the resolveString methods but reads its resource directly, so no server
     * label can override it and a missing resource throws.
     */
    fun chatMessageFailedText(): String =
        resources.getString(R.string.hs_beacon_chat_message_failed)

    /**
     * The heading, message and link of each chat-end callout resolve independently. A server
     * config can therefore override some parts and not others, so one callout may mix sources.
     */
    fun unassignedCalloutHeading(): String =
        resolveString(
            serverValue = labels.chatEndUnassignedCalloutHeading,
            resId = R.string.hs_beacon_chat_end_chat_unassigned_header,
            fallback = "Sorry about that"
        )

    fun unassignedCalloutMessage(): String =
        resolveString(
            serverValue = labels.chatEndUnassignedCalloutMessage,
            resId = R.string.hs_beacon_chat_end_chat_description_unassigned,
            fallback = "It looks like nobody made it to your chat. We'll send you an email response as soon as possible."
        )

    fun endCalloutHeading(): String =
        resolveString(
            serverValue = labels.chatEndCalloutHeading,
            resId = R.string.hs_beacon_chat_end_chat_header_success,
            fallback = "All done!"
        )

    fun endCalloutMessage(): String =
        resolveString(
            serverValue = labels.chatEndCalloutMessage,
            resId = R.string.hs_beacon_chat_end_chat_description_success,
            fallback = "A copy of this conversation will land in your inbox shortly"
        )

    fun endCalloutLink(): String =
        resolveString(
            serverValue = labels.chatEndCalloutLink,
            resId = R.string.hs_beacon_chat_end_call_out_link,
            fallback = "Return home"
        )

    fun preferredChannelText(): String =
        resolveString(
            serverValue = labels.whatMethodWorks,
            resId = R.string.hs_beacon_what_method_works,
            fallback = "What channel do you prefer?"
        )

    fun startConversationText(): String =
        resolveString(
            serverValue = labels.wereHereToHelp,
            resId = R.string.hs_beacon_were_here_to_help,
            fallback = "Start a conversation"
        )

    /**
     * Each escalation text reads its own server field and resource, with no name argument and no
     * shared value between them.
     */
    fun escalationFeedbackQuestion(): String =
        resolveString(
            serverValue = labels.escalationQuestionFeedback,
            resId = R.string.hs_beacon_escalation_question_feedback,
            fallback = "Did this answer your question?"
        )

    fun escalationSearchText(): String =
        resolveString(
            serverValue = labels.escalationSearchText,
            resId = R.string.hs_beacon_escalation_search_text,
            fallback = "Browse our help docs for an answer to your question"
        )

    fun escalationSearchTitle(): String =
        resolveString(
            serverValue = labels.escalationSearchTitle,
            resId = R.string.hs_beacon_escalation_search_title,
            fallback = "Keep searching"
        )

    fun escalationTalkText(): String =
        resolveString(
            serverValue = labels.escalationTalkText,
            resId = R.string.hs_beacon_escalation_talk_text,
            fallback = "Talk with a friendly member of our support team"
        )

    fun escalationTalkTitle(): String =
        resolveString(
            serverValue = labels.escalationTalkTitle,
            resId = R.string.hs_beacon_escalation_talk_title,
            fallback = "Talk to us"
        )

    fun escalationThanksFeedback(): String =
        resolveString(
            serverValue = labels.escalationThanksFeedback,
            resId = R.string.hs_beacon_escalation_thanks_feedback,
            fallback = "Thanks for the feedback"
        )

    fun escalationWhatNext(): String =
        resolveString(
            serverValue = labels.escalationWhatNext,
            resId = R.string.hs_beacon_escalation_whats_next,
            fallback = "What next?"
        )

    // Rating
    fun chatRatingLabelText(agentName: String?): String {
        // Same agent-name defaulting as chatEndedText: null or blank becomes agentNameIfMissing()
        // before formatting.
        val name = resolveAgentName(agentName)
        // formatName is applied to both candidates before the choice. If the local resource wins,
        // it is returned without the name inserted.
        return resolveString(
            serverValue = labels.chatRatingLabel.formatName(name),
            resId = R.string.hs_beacon_chat_rating_label,
            fallback = "How was your chat with {{ name }}?".formatName(name)
        )
    }

    fun ratingCommentsPlaceholder(): String =
        resolveString(
            serverValue = labels.chatRatingCommentsPlaceholder,
            resId = R.string.hs_beacon_chat_rating_comments_placeholder,
            fallback = "Any additional feedback?"
        )

    /**
     * Pairs with ratingSkipButtonText, but only this submit label can come from the server. The
     * skip label is always the local resource.
     */
    fun ratingButtonText(): String =
        resolveString(
            serverValue = labels.chatRatingButton,
            resId = R.string.hs_beacon_chat_rating_button,
            fallback = "Submit"
        )
}
