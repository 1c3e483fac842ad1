/*
 * Supplies user-facing texts for the beacon screens. Some accessors read an Android string
 * resource directly; others go through resolveString, which takes a non-blank local resource
 * first, then a non-blank server label from the current LabelsConfigApi, then a hard-coded English
 * default. The labels are taken from the datastore's config once at construction, and only when
 * that config is valid; setLabels can replace them later. Each public accessor is a function or a
 * custom getter and stores no result, so every call re-reads the resources and whatever labels
 * object is in place at that moment. The final region maps the names that screens and widgets call
 * onto the accessors above.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.res.Resources
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.LabelsConfigApi
import com.melvinia.beacon.internal.presentation.extensions.formatName
import com.melvinia.beacon.ui.R
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

/**
 * Every lookup goes through the Resources instance passed here. The configuration of that
 * instance, such as its locale, decides which translation each direct resource call returns and
 * whether resolveString finds a local string at all.
 */
internal class BeaconStrings(
    private val resources: Resources,
    datastore: BeaconDatastore
) {

    // region Labels

    private var labels: LabelsConfigApi = LabelsConfigApi()

    /**
     * This block must stay below the labels property. Kotlin runs property initializers and init
     * blocks in textual order, so an initializer placed after this block would run later and reset
     * labels to an empty LabelsConfigApi, discarding the configured labels.
     */
    init {
        // The datastore is a plain constructor parameter, not a stored field. It is read only
        // here, so later changes to its config reach this object only when someone calls
        // setLabels.
        val config = datastore.configWithOverrides
        // An invalid config is ignored completely. In that case labels keeps its
        // default-constructed value, and resolveString falls through to the local resource or the
        // built-in default for whatever that default object does not supply.
        if (config.isValid) {
            setLabels(config.labels)
        }
    }
    // endregion

    // Local resource first, then the API label, then the built-in default
    private fun resolveString(
        apiString: String?,
        stringResId: Int,
        default: String
    ): String {
        // The try covers only the resource lookup and the branches that follow from it. The catch
        // below repeats the label-then-default choice, so a missing resource id and a blank
        // resource lead to the same result.
        return try {
            val localizedString = resources.getString(stringResId)
            // A resource that exists but is empty or only whitespace does not count. For example,
            // if the resource is "  " and the server label is "Hi", the method returns "Hi". If
            // the server label is also blank or null, it returns the default.
            if (localizedString != null && localizedString.isNotBlank()) {
                localizedString
            } else {
                // The server label is used only when the local resource fails the check above.
                // Whenever a non-blank local string exists, it wins over anything the server sends
                // for the same text.
                if (apiString != null && apiString.isNotBlank()) {
                    apiString
                } else {
                    default
                }
            }
        } catch (ex: Resources.NotFoundException) {
            // Reached when the id has no string resource, including an id of 0. The lookup order
            // here is the same as in the try branch: a non-blank API label first, otherwise the
            // hard-coded default.
            if (apiString != null && apiString.isNotBlank()) {
                apiString
            } else {
                default
            }
        }
    }

    /**
     * Replaces the whole labels object; nothing is merged. Because the resolving getters recompute
     * on each read, any text read after this call reflects the new labels, while strings already
     * handed to views keep their old value.
     */
    fun setLabels(labelConfig: LabelsConfigApi) {
        labels = labelConfig
    }

    // region Common
    val errorLoadingMore: String get() {
        // Accessors that call resources.getString directly, like this one, have no server label
        // and no built-in default. A missing id therefore reaches the caller as
        // Resources.NotFoundException instead of falling back.
        return resources.getString(R.string.hs_beacon_error_loading_more)
    }

    fun getErrorConfigTitle(): String {
        return resources.getString(R.string.hs_beacon_error_config_title)
    }

    fun getErrorConfig(): String {
        return resources.getString(R.string.hs_beacon_error_config)
    }

    fun getErrorArticleErrorTitle(): String {
        return resources.getString(R.string.hs_beacon_error_article_error_title)
    }

    fun getErrorArticleNotFound(): String {
        return resources.getString(R.string.hs_beacon_error_article_not_found)
    }

    fun getErrorArticleNotFoundGoBack(): String {
        return resources.getString(R.string.hs_beacon_error_article_not_found_go_back)
    }

    fun getErrorMessage(exception: Throwable): String {
        // The branch order matters. SocketTimeoutException is a subclass of IOException, so it
        // must be tested first; otherwise a timeout would get the generic network message.
        // HttpException is not an IOException, so it reaches its own branch. Any other throwable
        // maps to the unknown-error text.
        val stringResId = when (exception) {
            is SocketTimeoutException -> R.string.hs_beacon_error_timeout
            is IOException -> R.string.hs_beacon_error_network
            is HttpException -> R.string.hs_beacon_error_server
            else -> R.string.hs_beacon_error_unknown
        }
        // Exactly one resource id is chosen per call. For example, a retrofit HttpException for a
        // 500 response returns the server-error text, and a plain IllegalStateException returns
        // the unknown-error text.
        return resources.getString(stringResId)
    }
    // endregion

    // region Crouton
    fun getContinueToText(): String {
        return resources.getString(R.string.hs_beacon_continue_to)
    }

    fun getConfirmEmailToViewConversations(): String {
        return resources.getString(R.string.hs_beacon_confirm_email_address_to_view_conversations)
    }

    fun getDiscardText(): String {
        return resources.getString(R.string.hs_beacon_discard)
    }
    // endregion

    // region Custom Fields
    fun getCustomFieldDropdownLeaveBlank(): String {
        return resources.getString(R.string.hs_beacon_customfield_dropdown_leave_blank)
    }

    fun getCustomFieldSelectOption(): String {
        return resources.getString(R.string.hs_beacon_customfield_select_option)
    }
    // endregion

    // region Message
    val replySentText: String get() {
        return resources.getString(R.string.hs_beacon_reply_sent)
    }
    // endregion

    // region Errors
    val errorOpenActivityNotFound: String get() {
        return resources.getString(R.string.hs_beacon_error_open_activity_not_found)
    }

    fun getInvalidAttachmentExtensionMessage(ext: String): String {
        // getString with arguments formats the stored resource text using the extension as its
        // first argument. Only the format specifiers present in that resource decide where, or
        // whether, the extension appears.
        return resources.getString(R.string.hs_beacon_message_error_invalid_attachment_extension, ext)
    }

    val errorOpenUnknown: String get() {
        return resources.getString(R.string.hs_beacon_error_open_unknown)
    }

    fun getTooManyFilesMessage(): String {
        return resources.getString(R.string.hs_beacon_message_error_too_many_files)
    }

    fun getRequiredFieldsMessage(fieldName: String): String {
        // The field name is substituted into the resource's format string. There is no server
        // label or fallback, so the wording comes only from the local resource.
        return resources.getString(R.string.hs_beacon_custom_fields_required, fieldName)
    }

    fun getDeletingAttachmentError(): String {
        return resources.getString(R.string.hs_beacon_message_error_deleting_attachment)
    }

    fun getDownloadingAttachmentMessage(filename: String): String {
        // The filename is passed as the single format argument. The same pattern is used by the
        // upload and download error messages below.
        return resources.getString(R.string.hs_beacon_attachment_downloading_please_wait, filename)
    }

    fun getUploadingAttachmentError(filename: String): String {
        return resources.getString(R.string.hs_beacon_message_error_uploading_attachment, filename)
    }

    fun getDownloadingAttachmentError(filename: String): String {
        return resources.getString(R.string.hs_beacon_message_error_downloading_attachment, filename)
    }

    val noPreviousMessagesFound: String get() {
        return resources.getString(R.string.hs_beacon_message_error_no_previous_messages_found)
    }
    // endregion

    // region Chat

    fun getChatViewConversation(): String {
        return resources.getString(R.string.hs_beacon_chat_view_conversation)
    }

    fun getChatEndChatDialogHeader(): String {
        return resources.getString(R.string.hs_beacon_chat_end_chat_dialog_header)
    }

    val chatEndedTitle: String get() {
        return resources.getString(R.string.hs_beacon_chat_ended_title)
    }

    fun getChatEmailHint(): String {
        return resources.getString(R.string.hs_beacon_chat_email_hint)
    }

    val downloadingImageAttachment: String get() {
        return resources.getString(R.string.hs_beacon_chat_downloading_image_attachment)
    }

    val downloadingImageAttachmentFailed: String get() {
        return resources.getString(R.string.hs_beacon_chat_downloading_image_attachment_failed)
    }

    val chatTapToRetry: String get() {
        return resources.getString(R.string.hs_beacon_chat_tap_to_retry)
    }

    fun getChatDownloadError(): String {
        return resources.getString(R.string.hs_beacon_chat_download_error)
    }

    fun getChatMaxAttachmentsReached(): String {
        return resources.getString(R.string.hs_beacon_chat_max_attachments_reached)
    }

    val chatAttachmentUploadError: String get() {
        return resources.getString(R.string.hs_beacon_chat_attachment_upload_error)
    }

    fun getChatAttachmentInvalidExtensionError(ext: String): String {
        return resources.getString(R.string.hs_beacon_chat_attachment_invalid_extension_error, ext)
    }

    fun getChatAttachmentImageDownload(): String {
        return resources.getString(R.string.hs_beacon_chat_attachment_image_download)
    }
    // endregion

    // region Chat Notification
    fun getNotificationReplyActionLabel(): String {
        return resources.getString(R.string.hs_beacon_notification_reply_action_label)
    }

    fun getNotificationMarkAsReadActionLabel(): String {
        return resources.getString(R.string.hs_beacon_notification_mark_as_read_action_label)
    }

    val notificationChannelId: String get() {
        return resources.getString(R.string.hs_beacon_notification_channel_id)
    }

    val notificationChannelName: String get() {
        return resources.getString(R.string.hs_beacon_notification_channel_name)
    }

    /**
     * Reads R.string.hs_beacon_chat_notification_channel_id, which is the same resource that
     * chatNotificationChannelIdDefault reads, so the two properties always return equal text.
     */
    val chatNotificationChannelId: String get() {
        return resources.getString(R.string.hs_beacon_chat_notification_channel_id)
    }

    /**
     * Reads the same resource as chatNotificationChannelId above, so it returns identical text.
     */
    val chatNotificationChannelIdDefault: String get() {
        return resources.getString(R.string.hs_beacon_chat_notification_channel_id)
    }

    val chatNotificationAgentRepliedDefaultTitle: String get() {
        return resources.getString(R.string.hs_beacon_chat_notification_agent_replied_default_title)
    }

    val chatNotificationInactivityTitle: String get() {
        return resources.getString(R.string.hs_beacon_chat_notification_inactivity_title)
    }

    val chatNotificationDefaultAgentName: String get() {
        return resources.getString(R.string.hs_beacon_chat_notification_default_agent_name)
    }

    val notificationDefaultUsersName: String get() {
        return resources.getString(R.string.hs_beacon_notification_default_users_name)
    }
    // endregion

    // region Conversation
    val conversationNotificationDefaultTitle: String get() {
        return resources.getString(R.string.hs_beacon_conversation_notification_default_title)
    }

    val conversationNotificationDefaultAgentName: String get() {
        return resources.getString(R.string.hs_beacon_conversation_notification_default_agent_name)
    }

    fun getConversationShowMore(): String {
        return resources.getString(R.string.hs_beacon_conversation_show_more)
    }
    // endregion

    // region API
    fun getChatAgentNameIfMissing(): String {
        // Reads a local resource directly with no fallback. getChatEndedMessage and
        // getChatRatingLabelText use it as the name when the caller gives a null or blank one.
        return resources.getString(R.string.hs_beacon_chat_agent_name_if_missing)
    }
    fun getChatRatingButtonSkip(): String {
        return resources.getString(R.string.hs_beacon_chat_rating_button_skip)
    }

    fun getChatBotAgentDisconnectedMessage(name: String): String {
        // The name is substituted into both the server label and the built-in default before
        // resolution, so whichever of the two wins already contains it. A non-blank local resource
        // is returned as stored, without formatName being applied.
        return resolveString(
            labels.chatbotAgentDisconnectedMessage.formatName(name),
            R.string.hs_beacon_chat_bot_agent_disconnected_message,
            "{{ name }} has disconnected from the chat. It’s possible they lost their internet connection, so I’m looking for someone else to take over. Sorry for the delay!".formatName(name)
        )
    }

    /**
     * No local resource backs this text, so the server label and then the fallback apply.
     */
    fun getChatHeadingSublabelText(): String {
        // Passing 0 as the id makes resources.getString throw Resources.NotFoundException. The
        // catch in resolveString then returns the server label when it is non-blank, or the
        // default otherwise.
        return resolveString(labels.chatHeadingSublabel, 0, "We’ll be with you soon")
    }

    val continueEditingText: String get() {
        // A typical resolved text. If hs_beacon_continue_writing holds non-blank text, that text
        // is returned. If it is blank, labels.continueEditing is returned when non-blank, and
        // "Continue writing…" when it is not.
        return resolveString(labels.continueEditing, R.string.hs_beacon_continue_writing, "Continue writing…")
    }

    val emailNotValidText: String get() {
        return resolveString(labels.emailValidationLabel, R.string.hs_beacon_email_not_valid, "Please use a valid email address")
    }

    val lastUpdatedText: String get() {
        return resolveString(labels.lastUpdated, R.string.hs_beacon_last_updated, "Last updated ")
    }

    fun getDocsSearchEmptyMessage(): String {
        // Shares R.string.hs_beacon_nothing_found with nothingFoundText. When that resource is
        // non-blank, both return the same text; only the server labels and defaults differ.
        return resolveString(labels.docsSearchEmptyText, R.string.hs_beacon_nothing_found, "We couldn't find any articles that match your search.")
    }

    val chatbotConfirmationText: String get() {
        return resolveString(
            labels.chatbotConfirmationMessage,
            R.string.hs_beacon_chat_bot_confirm_message,
            "Thanks! Someone from our team will jump into the chat soon."
        )
    }

    val nothingFoundText: String get() {
        // Same resource id as getDocsSearchEmptyMessage, but it falls back to the
        // labels.nothingFound label and the default "Hmm…" instead.
        return resolveString(labels.nothingFound, R.string.hs_beacon_nothing_found, "Hmm…")
    }

    fun getDocsSearchErrorMessage(): String {
        return resolveString(
            labels.docsSearchErrorText,
            R.string.hs_beacon_error_article_search,
            "There was a problem retrieving articles. Please double-check your internet connection and try again."
        )
    }

    fun getYouText(): String {
        return resolveString(labels.you, R.string.hs_beacon_you, "You")
    }

    fun getChatbotPromptEmail(): String {
        return resolveString(
            labels.chatbotPromptEmail,
            R.string.hs_beacon_chat_bot_email_prompt,
            "Got it. Real quick, what’s your email address? We’ll use it for any follow-up messages."
        )
    }

    fun getGetInTouchText(): String {
        return resolveString(labels.getInTouch, R.string.hs_beacon_get_in_touch, "Get in touch")
    }

    fun getChatConnectedMessage(name: String): String {
        // Like the disconnected message, formatName runs on the API label and on the default with
        // the same name before resolveString chooses between them.
        return resolveString(
            labels.chatConnected.formatName(name),
            R.string.hs_beacon_chat_connected,
            "Connected to {{ name }}".formatName(name)
        )
    }

    val chatbotInactivityPromptText: String get() {
        return resolveString(
            labels.chatbotInactivityPrompt,
            R.string.hs_beacon_chat_bot_inactivity_prompt,
            "Since the chat has gone idle, I'll end this chat in a few minutes."
        )
    }

    fun getTryAgainText(): String {
        return resolveString(labels.tryAgain, R.string.hs_beacon_try_again, "Try again")
    }

    val receivedText: String get() {
        return resolveString(labels.received, R.string.hs_beacon_received, "Received. ")
    }

    fun getTryBroaderTermText(): String {
        return resolveString(labels.tryBroaderTerm, R.string.hs_beacon_article_search_empty_try_broader_term, "Try searching a broader term, or")
    }

    val chatbotGenericErrorText: String get() {
        return resolveString(
            labels.chatbotGenericErrorMessage,
            R.string.hs_beacon_chat_bot_generic_error,
            "Something went wrong sending your message, please try again in a few minutes."
        )
    }

    fun getSendAMessageTitle(): String {
        return resolveString(labels.sendAMessage, R.string.hs_beacon_send_a_message_title, "Send a message")
    }

    val attachmentErrorMessage: String get() {
        return resolveString(
            labels.attachmentErrorText,
            R.string.hs_beacon_sorry_attachment_failed,
            "There was a problem uploading your attachment. Please try again in a moment."
        )
    }

    fun getRelatedArticlesTitle(): String {
        return resolveString(labels.relatedArticles, R.string.hs_beacon_related_articles, "Related Articles")
    }

    fun getEmailLabelText(): String {
        return resolveString(labels.emailLabel, R.string.hs_beacon_email_address, "Email address")
    }

    fun getAttachAFileText(): String {
        return resolveString(labels.attachAFile, R.string.hs_beacon_add_attachment, "Attach a file")
    }

    val chatButtonDescriptionText: String get() {
        return resolveString(
            labels.chatButtonDescription,
            R.string.hs_beacon_chat_button_description,
            "Talk to our team in real-time"
        )
    }

    val attachmentSizeErrorMessage: String get() {
        // The size stated in this default is only text. Nothing in this class checks attachment
        // sizes.
        return resolveString(
            labels.attachmentSizeErrorText,
            R.string.hs_beacon_message_error_attachment_too_large,
            "Attachments may be no larger than 10MB"
        )
    }

    val chatbotNameText: String get() {
        return resolveString(labels.chatbotName, R.string.hs_beacon_chat_bot_name, "Help Bot")
    }

    val justNowText: String get() {
        return resolveString(labels.justNow, R.string.hs_beacon_just_now, "Just Now")
    }

    fun getDocsArticleErrorMessage(): String {
        return resolveString(
            labels.docsArticleErrorText,
            R.string.hs_beacon_error_article,
            "There was a problem retrieving this article. Please double-check your internet connection and try again."
        )
    }

    val addReplyText: String get() {
        return resolveString(labels.addReply, R.string.hs_beacon_reply, "Add a reply")
    }

    val chatbotGreetText: String get() {
        return resolveString(
            labels.chatbotGreet,
            R.string.hs_beacon_chat_bot_greet,
            "Hi there! You can begin by asking your question below. Someone will be with you shortly."
        )
    }

    fun getSubjectLabelText(): String {
        return resolveString(labels.subjectLabel, R.string.hs_beacon_subject, "Subject")
    }

    val messageButtonLabelText: String get() {
        return resolveString(labels.messageButtonLabel, R.string.hs_beacon_message_button, "Message")
    }

    val noTimeToWaitAroundText: String get() {
        return resolveString(
            labels.noTimeToWaitAround,
            R.string.hs_beacon_no_time_to_wait_around,
            "No time to wait around? We usually respond within a few hours"
        )
    }

    fun getChatEndedMessage(name: String?): String {
        // A null, empty or whitespace-only name is replaced by the local agent-name resource. For
        // example, getChatEndedMessage("  ") formats with that resource text, while
        // getChatEndedMessage("Agent") formats with "Agent".
        val _name = if (name.isNullOrBlank()) {
            getChatAgentNameIfMissing()
        } else {
            name
        }

        // The replacement name is applied to both candidates before resolution. The local resource
        // R.string.hs_beacon_chat_ended is returned unformatted when it is non-blank.
        return resolveString(
            labels.chatEnded.formatName(_name),
            R.string.hs_beacon_chat_ended,
            "{{ name }} ended the chat".formatName(_name)
        )
    }

    fun getNameLabelText(): String {
        return resolveString(labels.nameLabel, R.string.hs_beacon_name, "Name")
    }

    fun getChatMinimizeText(): String {
        return resolveString(labels.beaconButtonChatMinimize, R.string.hs_beacon_chat_minimize, "Minimize chat")
    }

    val chatButtonLabelText: String get() {
        return resolveString(labels.chatButtonLabel, R.string.hs_beacon_chat_button, "Chat")
    }

    fun getResponseTimeText(): String {
        return resolveString(labels.responseTime, R.string.hs_beacon_respond_within_hours, "We usually respond in a few hours")
    }

    fun getAddYourMessageHereText(): String {
        return resolveString(labels.addYourMessageHere, R.string.hs_beacon_add_your_message_here, "Add your message here...")
    }

    fun getWeAreOnItText(): String {
        return resolveString(labels.weAreOnIt, R.string.hs_beacon_we_are_on_it, "We're on it!")
    }

    fun getHowCanWeHelpText(): String {
        return resolveString(labels.howCanWeHelp, R.string.hs_beacon_what_help_with, "How can we help?")
    }

    val waitingForAnAnswerText: String get() {
        return resolveString(labels.waitingForAnAnswer, R.string.hs_beacon_waiting_answer, "Waiting for an answer")
    }

    fun getSearchLabelText(): String {
        return resolveString(labels.searchLabel, R.string.hs_beacon_search, "Search")
    }

    fun getMessageLabelText(): String {
        // Its default matches the default of getHowCanWeHelpText, but the two use different
        // resources and server labels, so they can differ once either is set.
        return resolveString(labels.messageLabel, R.string.hs_beacon_message, "How can we help?")
    }

    fun getChatEndWaitingCustomerMessage(): String {
        return resolveString(
            labels.chatEndWaitingCustomerMessage,
            R.string.hs_beacon_chat_end_waiting_message,
            "Your question has been added to our email queue and we'll get back to you shortly."
        )
    }

    val previousMessagesText: String get() {
        return resolveString(labels.previousMessages, R.string.hs_beacon_previous_messages, "Previous messages")
    }

    fun getAnswerText(): String {
        return resolveString(labels.answer, R.string.hs_beacon_answers, "Answers")
    }

    fun getMessageConfirmationText(): String {
        return resolveString(
            labels.messageConfirmationText,
            R.string.hs_beacon_estimated_usually_response,
            "You'll receive an email reply within a few hours."
        )
    }

    fun getEndChatText(): String {
        return resolveString(labels.endChat, R.string.hs_beacon_chat_end, "End chat")
    }

    fun getAskText(): String {
        return resolveString(labels.ask, R.string.hs_beacon_ask, "Ask")
    }

    fun getSuggestedForYouText(): String {
        return resolveString(labels.suggestedForYou, R.string.hs_beacon_suggested_for_you, "Instant Answers")
    }

    fun getCantFindAnswerText(): String {
        return resolveString(
            labels.cantFindAnswer,
            R.string.hs_beacon_cant_find_any_articles,
            "We couldn't find any articles that match your question. Try searching a broader term or Get in Touch"
        )
    }

    fun getViewAndUpdateMessageText(): String {
        return resolveString(
            labels.viewAndUpdateMessage,
            R.string.hs_beacon_view_and_update,
            "You can view and update your message in"
        )
    }

    fun getChatHeadingTitleText(): String {
        return resolveString(labels.chatHeadingTitle, R.string.hs_beacon_chat_heading, "Chat with our team")
    }

    val chatMessageFailedText: String get() {
        // Although this sits in the API region, it reads the resource directly. It has no server
        // label or default, and a missing resource throws.
        return resources.getString(R.string.hs_beacon_chat_message_failed)
    }

    fun getChatEndUnassignedCalloutHeadingText(): String {
        return resolveString(
            labels.chatEndUnassignedCalloutHeading,
            R.string.hs_beacon_chat_end_chat_unassigned_header,
            "Sorry about that"
        )
    }

    fun getChatEndUnassignedCalloutMessageText(): String {
        return resolveString(
            labels.chatEndUnassignedCalloutMessage,
            R.string.hs_beacon_chat_end_chat_description_unassigned,
            "It looks like nobody made it to your chat. We'll send you an email response as soon as possible."
        )
    }

    fun getChatEndCalloutHeadingText(): String {
        return resolveString(labels.chatEndCalloutHeading, R.string.hs_beacon_chat_end_chat_header_success, "All done!")
    }

    fun getChatEndCalloutMessageText(): String {
        return resolveString(
            labels.chatEndCalloutMessage,
            R.string.hs_beacon_chat_end_chat_description_success,
            "A copy of this conversation will land in your inbox shortly"
        )
    }

    fun getChatEndCalloutLinkText(): String {
        return resolveString(labels.chatEndCalloutLink, R.string.hs_beacon_chat_end_call_out_link, "Return home")
    }

    val whatMethodWorksText: String get() {
        // e.g. what medium do you prefer like, email, phone
        return resolveString(labels.whatMethodWorks, R.string.hs_beacon_what_method_works, "What channel do you prefer?")
    }

    val wereHereToHelpText: String get() {
        return resolveString(labels.wereHereToHelp, R.string.hs_beacon_were_here_to_help, "Start a conversation")
    }

    fun getEscalationQuestionFeedbackText(): String {
        return resolveString(
            labels.escalationQuestionFeedback,
            R.string.hs_beacon_escalation_question_feedback,
            "Did this answer your question?"
        )
    }

    fun getEscalationSearchBodyText(): String {
        return resolveString(
            labels.escalationSearchText,
            R.string.hs_beacon_escalation_search_text,
            "Browse our help docs for an answer to your question"
        )
    }

    fun getEscalationSearchTitleText(): String {
        return resolveString(labels.escalationSearchTitle, R.string.hs_beacon_escalation_search_title, "Keep searching")
    }

    fun getEscalationTalkBodyText(): String {
        return resolveString(
            labels.escalationTalkText,
            R.string.hs_beacon_escalation_talk_text,
            "Talk with a friendly member of our support team"
        )
    }

    fun getEscalationTalkTitleText(): String {
        return resolveString(labels.escalationTalkTitle, R.string.hs_beacon_escalation_talk_title, "Talk to us")
    }

    fun getEscalationThanksFeedbackText(): String {
        return resolveString(labels.escalationThanksFeedback, R.string.hs_beacon_escalation_thanks_feedback, "Thanks for the feedback")
    }

    fun getEscalationWhatNextText(): String {
        return resolveString(labels.escalationWhatNext, R.string.hs_beacon_escalation_whats_next, "What next?")
    }

    fun getChatRatingLabelText(name: String?): String {
        // Same name fallback as getChatEndedMessage: a null or blank name becomes the agent-name
        // resource before it is substituted into the label and the default.
        val _name = if (name.isNullOrBlank()) {
            getChatAgentNameIfMissing()
        } else {
            name
        }

        // The local resource R.string.hs_beacon_chat_rating_label, when non-blank, is returned as
        // stored and does not receive the name.
        return resolveString(
            labels.chatRatingLabel.formatName(_name),
            R.string.hs_beacon_chat_rating_label,
            "How was your chat with {{ name }}?".formatName(_name)
        )
    }

    fun getChatRatingCommentsPlaceholderText(): String {
        return resolveString(labels.chatRatingCommentsPlaceholder, R.string.hs_beacon_chat_rating_comments_placeholder, "Any additional feedback?")
    }

    fun getChatRatingButtonText(): String {
        return resolveString(labels.chatRatingButton, R.string.hs_beacon_chat_rating_button, "Submit")
    }
    // endregion

    // region Names the screens and widgets read; each returns the text of the label above
    fun answersTitle(): String = getAnswerText()

    /**
     * Like the other members in this region, this only delegates. Changing the resolution of the
     * target accessor changes the text on every screen that calls either name.
     */
    fun askTitle(): String = getAskText()

    fun noTabsTitle(): String = getHowCanWeHelpText()

    fun messageTitle(): String = getSendAMessageTitle()

    fun messageSubtitle(): String = getHowCanWeHelpText()

    fun messageSubtitle2(): String = getResponseTimeText()

    /**
     * Read directly from resources. It has no server label or default, so a missing resource
     * throws Resources.NotFoundException.
     */
    fun formErrorText(): String = resources.getString(R.string.hs_beacon_form_error)

    fun formNoticeText(): String = resources.getString(R.string.hs_beacon_form_notice)

    /**
     * Returns exactly the form error text, so a missing-field message cannot be worded separately
     * without changing this delegation.
     */
    fun missingFieldError(): String = formErrorText()

    fun attachmentDeletedMessage(filename: String): String =
        resources.getString(R.string.hs_beacon_attachment_deleted, filename)

    fun attachmentLimitMessage(): String = getTooManyFilesMessage()

    /**
     * The count is passed as a getString format argument, not through plural resources, so the
     * stored text itself must handle every count.
     */
    fun attachmentsTitle(count: Int): String =
        resources.getString(R.string.hs_beacon_attachments_title, count)

    fun hint(): String = getAddYourMessageHereText()

    /**
     * Returns the same text as sendReplyText, because both read addReplyText.
     */
    fun title(): String = addReplyText

    fun imageLoadError(): String = downloadingImageAttachmentFailed

    fun imageDownloaded(): String = getChatAttachmentImageDownload()

    fun ratingBarText(): String = getEscalationQuestionFeedbackText()

    fun feedbackText(): String = getEscalationThanksFeedbackText()

    fun escalationTitle(): String = getEscalationWhatNextText()

    fun searchCardTitle(): String = getEscalationSearchTitleText()

    fun searchCardMessage(): String = getEscalationSearchBodyText()

    fun talkCardTitle(): String = getEscalationTalkTitleText()

    fun talkCardMessage(): String = getEscalationTalkBodyText()

    fun nameHint(): String = getNameLabelText()

    fun emailHint(): String = getEmailLabelText()

    fun subjectHint(): String = getSubjectLabelText()

    fun messageHint(): String = getMessageLabelText()

    fun invalidEmailError(): String = emailNotValidText

    /**
     * The placeholder and the required-field label come from direct resources, so custom field
     * texts are never overridden by server labels.
     */
    fun placeholder(): String = getCustomFieldSelectOption()

    fun requiredLabel(fieldName: String): String = getRequiredFieldsMessage(fieldName)

    fun clearOptionText(): String = getCustomFieldDropdownLeaveBlank()

    /**
     * Reads the same dropdown leave-blank resource as clearOptionText, so the date and option
     * clear actions always show identical text.
     */
    fun clearDateText(): String = getCustomFieldDropdownLeaveBlank()

    fun sendNewMessageText(): String = getSendAMessageTitle()

    fun sendReplyText(): String = addReplyText

    fun misconfiguredMessage(): String = getErrorConfig()

    fun retry(): String = getTryAgainText()

    fun answersSearchHint(): String = getSearchLabelText()

    /**
     * Resolves through nothingFoundText, which shares its local resource with emptyStateMessage.
     * When that resource is non-blank, the title and the message are the same string.
     */
    fun answersMessageTitle(): String = nothingFoundText

    fun emptyStateMessage(): String = getDocsSearchEmptyMessage()

    fun emptyStateSuggestion(): String = getTryBroaderTermText()

    fun askLabel(): String = getGetInTouchText()

    fun answersErrorMessage(): String = getDocsSearchErrorMessage()

    fun attachmentTooLarge(): String = attachmentSizeErrorMessage

    fun attachmentInvalidExtension(ext: String): String = getChatAttachmentInvalidExtensionError(ext)

    fun chatEnded(): String = chatEndedTitle

    /**
     * Reads the same resource that getErrorMessage picks for IOException other than timeouts, so
     * both paths show the same network message.
     */
    fun networkError(): String = resources.getString(R.string.hs_beacon_error_network)
    // endregion

}
