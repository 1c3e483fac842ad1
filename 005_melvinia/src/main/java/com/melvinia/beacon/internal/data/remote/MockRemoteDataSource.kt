/*
 * Stands in for the remote Beacon API by answering each service call from fixed JSON held in the
 * companion object, so screens can run without a server. Most calls suspend for the same simulated
 * delay and then either parse their canned payload into an API model with JsonAdapters or return a
 * fixed literal. The class holds no mutable state, so calls can run in any order and repeated
 * calls give the same data. Writes such as replies, feedback and tags only wait and return, and
 * the two download calls always end by throwing a RuntimeException.
 */
package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.converter.ConverterProvider
import com.melvinia.beacon.core.converter.json.adapter.JsonAdapters
import com.melvinia.beacon.datastore.fromJson
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.agent.FormFieldValues
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.ArticleSuggestionsResponseApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.AgentsApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.BeaconCustomFieldApi
import com.melvinia.beacon.internal.domain.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.ui.model.TokenApi
import com.melvinia.beacon.model.BeaconUser
import kotlinx.coroutines.delay
import okhttp3.ResponseBody

/**
 * [BeaconService] that answers every call with canned JSON after a simulated network delay.
 */
@SuppressWarnings("LargeClass", "MatchingDeclarationName")
internal class MockRemoteDataSource constructor(
    private val parser: ConverterProvider
) : BeaconService {

    /**
     * Raw-string constants hold the canned bodies; their leading spaces and newlines are JSON
     * whitespace, so the adapters parse them as written, and a shape change must still match the
     * API model each one is parsed into.
     */
    companion object {

        /**
         * Parsed into TokenApi by both getSessionToken and getDeviceId; its token field is what
         * those two calls return whenever parsing yields a non-null token.
         */
        private const val tokenResponseJson =
            """
        {
            "token":"YOUR_CHAT_TOKEN"
        }
        """

        /**
         * Parsed by getConfig into BeaconConfigApi; it turns on docs, messaging, chat and a
         * contact form that allows attachments and custom fields, which lets screens that depend
         * on those flags be shown.
         */
        private const val beaconConfigJson =
            """
        {
            "id": "beaconId",
            "name":"Beacon 1",
            "display": {
                "style":"iconAndText",
                "text":"text label",
                "textAlign":"left",
                "iconImage":"beacon",
                "color":"#32a8d9",
                "postiton":"right",
                "zIndex":1050,
                "showPoweredBy":true
            },
            "docsEnabled":true,
            "messagingEnabled": true,
            "messaging": {
                "expectedResponseTime": "hrs",
                "authType":"basic",
                "chatEnabled":true,
                "contactForm":{
                    "showName":false,
                    "showSubject":false,
                    "allowAttachments":true,
                    "customFieldsEnabled":true,
                    "showGetInTouch":true
                }
            },
            "labels": {
                "searchLabel":"What can we help you with?",
                "noResultsLabel":"Our own text for no results"
            }
         }
        """

        /**
         * Parsed by getArticle into ArticleDetailsApi: one article with an HTML body and two
         * related entries, each carrying id, name and url.
         */
        private const val articleDetailsJson =
            """
            {
                "id":"52b467e9e4b0a3b4e5ec644c",
                "name":"Manage multiple Docs sites",
                "text":"<html><body><p> You might want to create different Docs ss.&nbsp</p></body></html>",
                "related":[
                    {
                        "id":"524db929e4b0c2199a391f39",
                        "name":"Email commands ",
                        "url":"http://docs.support.example/article/43-email-commands"
                    },
                    {
                        "id":"52b5b007e4b0a3b4e5ec64da",
                        "name":"How mailboxes work in Support Hub",
                        "url":"http://docs.support.example/article/231-mailboxes"
                    }
                ],
                "url":"http://docs.support.example/article/229-multiple-docs-sites"
            }
        """

        /**
         * Five suggestion items on one line, three of type article and two of type link;
         * getArticles hands each item to the suggestion converter, so it returns five entries.
         */
        private const val articleSuggestionsJson =
            """
            {"items":[{"type":"article","suggestion":{"id":"54f0a3e8e4b086c0c096a1de","name":"Mock working with variables","url":"http://docs.sample.example/article/468-variables"}},{"type":"article","suggestion":{"id":"525552b4e4b0fc33a10a7ca1","name":"Forward from Outlook.com and Office365","url":"http://docs.sample.example/article/76-office-outlook-forwarding"}},{"type":"article","suggestion":{"id":"525216e7e4b00055e61de9d4","name":"Enable and respond to email notifications","url":"http://docs.sample.example/article/67-email-notifications"}},{"type":"link","suggestion":{"url":"http://www.support.example","text":"Support Hub"}},{"type":"link","suggestion":{"url":"http://bbc.co.uk","text":"BBC News"}}]}
        """

        /**
         * Parsed by searchArticles; paging reports page 1 of 4 at 20 per page with 75 in total,
         * consistent because 4 × 20 = 80 covers 75, though only two items are present.
         */
        private const val articleSearchJson =
            """
        {
           "items":[
              {
                 "id":"524db929e4b0c2199a391f39",
                 "name":"Mock Email commands ",
                 "preview":"Email commands allow you to update Support Hub conversations via your email client...",
                 "url":"http://docs.support.example/article/43-email-commands"
              },
              {
                 "id":"52b5b007e4b0a3b4e5ec64da",
                 "name":"Mock How mailboxes work in Support Hub",
                 "preview":"A mailbox in Support Hub is like any other inbox: it holds email. Your support team will work ...",
                 "url":"http://docs.support.example/article/231-mailboxes"
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }
        """

        /**
         * Parsed by getConversations into BeaconConversationsApi: two conversation summaries, each
         * with first and last thread previews and two participants, plus the same page 1 of 4,
         * 75-total paging as the search payload.
         */
        private const val conversationJson =
            """
        {
           "items":[
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"Mock I need help!",
                 "firstThread": {
                    "preview": "I’d like a refund for this month’s subscription as your service has been consistenly crashing",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Sam Carter",
                        "initials": "SC",
                        "image": "https://s3.amazonaws.com/dev.support.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Mock Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Jordan Blake",
                        "initials": "JB",
                        "image": "https://s3.amazonaws.com/dev.support.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Jordan Blake",
                      "initials":"JB",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    },
                    {
                      "name":"Taylor Reed",
                      "initials":"TR",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    }
                 ]
              },
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"I need help!",
                 "firstThread": {
                    "preview": "I need help adding a team member",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Sam Carter",
                        "initials": "SC",
                        "image": "https://s3.amazonaws.com/dev.support.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Jordan Blake",
                        "initials": "JB",
                        "image": "https://s3.amazonaws.com/dev.support.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Jordan Blake",
                      "initials":"JB",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    },
                    {
                      "name":"Taylor Reed",
                      "initials":"TR",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    }
                 ]
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }


            """

        /**
         * Parsed by getConversationThreads; three message threads with empty attachment arrays,
         * and paging at page 3 of 4 with 10 per page and 32 in total (4 × 10 = 40 covers 32).
         */
        private const val conversationThreadsJson =
            """
           {
            "items": [{
                "id": 1637063678,
                "createdAt": "2018-06-08T09:19:16.000Z",
                "body": "Best",
                "type": "message",
                "customerViewed": false,
                "preview": "Best",
                "createdBy": {
                    "type": "self",
                    "name": "Casey",
                    "initials": "C",
                    "image": "https://cdn.support.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637059200,
                "createdAt": "2018-06-08T09:16:11.000Z",
                "body": "Test",
                "type": "message",
                "customerViewed": false,
                "preview": "Test",
                "createdBy": {
                    "type": "self",
                    "name": "Casey",
                    "initials": "C",
                    "image": "https://cdn.support.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637034514,
                "createdAt": "2018-06-08T08:59:46.000Z",
                "body": "This is a ALLL my message",
                "type": "message",
                "customerViewed": false,
                "preview": "This is a ALLL my message",
                "createdBy": {
                    "type": "self",
                    "name": "Casey",
                    "initials": "C",
                    "image": "https://cdn.support.example/customer-avatar/07.png"
                },
                "attachments": []
            }],
            "paging": {
                "page": 3,
                "pages": 4,
                "pageSize": 10,
                "count": 32
            }
        }
        """

        /**
         * Parsed by getConversation into ConversationApi: a conversation with two participants and
         * a nested threads page of two entries, each listing one attachment state.
         */
        private const val conversationDetailsJson =
            """
        {
          "id":1234,
          "subject":"I need help!",
          "participants": [
            {
              "name":"Jordan Blake",
              "initials":"JB",
              "image":"https://static.support.example/users/1.1.jpg"
            },
            {
              "name":"Taylor Reed",
              "initials":"TR",
              "image":"https://static.support.example/users/1.2.jpg"
            }
           ],
           "threads": {
               "items":[
                {
                   "id":1234,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Hello can you help me please ...",
                   "createdBy": {
                      "type": "user",
                      "name": "Jordan Blake",
                      "initials": "JB",
                      "image": "https://s3.amazonaws.com/dev.support.example/users/4.541.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                },
                {
                   "id":1235,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Of course sir, what do you need?",
                   "createdBy": {
                      "type": "user",
                      "name": "Morgan Lee",
                      "initials": "ML",
                      "image": "https://cdn.support.example/users/120359.49685.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                }
             ],
             "paging" : {
                "page" : 1,
                "pages" : 4,
                "pageSize" : 20,
                "count" : 75
             }
          }
        }
        """

        /**
         * Parsed by getAgents into AgentsApi; its five entries become the five BeaconAgent values
         * returned.
         */
        private const val agentsJson =
            """
        {
            "items": [
                {
                    "name": "Riley Quinn",
                    "initials": "RQ",
                    "image": "https://s3.amazonaws.com/dev.support.example/users/4338.494.jpg"
                },
                {
                    "name": "Jamie Park",
                    "initials": "JP",
                    "image": "https://s3.amazonaws.com/dev.support.example/users/4359.536.jpg"
                },
                {
                    "name": "Drew Ellis",
                    "initials": "DE",
                    "image": "https://s3.amazonaws.com/dev.support.example/users/4351.538.jpg"
                },
                {
                    "name": "Avery Stone",
                    "initials": "AS",
                    "image": "https://1.gravatar.com/avatar/00000000000000000000000000000000"
                },
                {
                    "name": "Kai Fischer",
                    "initials": "KF",
                    "image": "https://s3.amazonaws.com/dev.support.example/users/4351.538.jpg"
                }
            ]
        }
        """

        /**
         * Parsed by getCustomFields: an optional single-line field with no options and a required
         * dropdown with two options, so both field kinds can be rendered.
         */
        private const val customFieldsJson =
            """
        {
            "items": [{
              "id":5,
              "required":false,
              "type":"singleline",
              "name":"Trello Card",
              "options":[]
           },
           {
              "id":2,
              "required":true,
              "type":"dropdown",
              "name":"Favorite Color",
              "options":[
                 {
                    "id":1,
                    "label":"red"
                 },
                 {
                    "id":5,
                    "label":"blue"
                 }
              ]
           }
        ]
        }
            """

        /**
         * Parsed by getUnreadCount, which returns only this count, 75.
         */
        private const val conversationsCountJson =
            """
            {
                "count" : 75
            }
            """
    }

    /**
     * Parses the suggestions before waiting, then maps each item through a fresh converter; if
     * parsing yields null the result is an empty list rather than an error.
     */
    override suspend fun getArticles() =
        with(JsonAdapters.forType(ArticleSuggestionsResponseApi::class.java).fromJson(articleSuggestionsJson)) {
            // A new converter is built on each call, so nothing carries over between calls.
            val converter = BeaconArticlesSuggestionConverter()
            // Runs inside the with block, so the caller sees the delay before the mapped list is
            // returned.
            simulateNetworkDelay()
            (this?.items ?: listOf()).map { converter.map(it) }
        }

    /**
     * Parses first, then waits; the non-null assertion runs only after the delay, so a null parse
     * surfaces as a NullPointerException 1.5 seconds into the call.
     */
    override suspend fun searchArticles(query: String, page: Int) =
        JsonAdapters.forType(ArticleSearchResponseApi::class.java).fromJson(articleSearchJson).let {
            // Keeps search timing in line with the other calls so loading states can be seen.
            simulateNetworkDelay()
            // Returns the parsed response itself; its paging block is what callers read to decide
            // whether more pages exist.
            it!!
        }

    /**
     * Waits first and parses afterwards, the reverse of searchArticles; a null parse throws
     * through the non-null assertion.
     */
    override suspend fun getArticle(articleId: String) =
        articleDetailsJson.let {
            simulateNetworkDelay()
            // The result type of the method is inferred from this expression, ArticleDetailsApi.
            JsonAdapters.forType(ArticleDetailsApi::class.java).fromJson(it)!!
        }

    /**
     * Accepts feedback, waits and returns Unit; nothing is kept, so no later call reflects the
     * feedback.
     */
    override suspend fun sendArticleFeedback(articleId: String, api: ArticleFeedbackBodyApi) {
        simulateNetworkDelay()
    }

    /**
     * Waits, then parses the config; the non-null assertion turns a null parse into a
     * NullPointerException instead of a null config.
     */
    override suspend fun getConfig() =
        beaconConfigJson.let {
            simulateNetworkDelay()
            JsonAdapters.forType(BeaconConfigApi::class.java).fromJson(it)!!
        }

    /**
     * The safe call lets a null parse pass out of the let block, but the trailing non-null
     * assertion on items throws if either the parse or its items list is null.
     */
    override suspend fun getAgents(): List<BeaconAgent> =
        agentsJson.let {
            simulateNetworkDelay()
            JsonAdapters.forType(AgentsApi::class.java).fromJson(it)
        }?.items!!

    /**
     * Same pattern as getAgents: wait, parse into BeaconCustomFieldApi, then assert items is
     * non-null, returning the two fields from the canned payload.
     */
    override suspend fun getCustomFields(): List<CustomField> =
        customFieldsJson.let {
            simulateNetworkDelay()
            JsonAdapters.forType(BeaconCustomFieldApi::class.java).fromJson(it)
        }?.items!!

    /**
     * Waits, parses the count payload and returns only its count field, so callers receive 75.
     */
    override suspend fun getUnreadCount() =
        conversationsCountJson.let {
            simulateNetworkDelay()
            JsonAdapters.forType(BeaconConversationsCountApi::class.java).fromJson(it)!!
        }.count

    /**
     * Waits and returns the parsed conversations page, with the two summaries and their paging
     * block.
     */
    override suspend fun getConversations(page: Int) =
        conversationJson.let {
            simulateNetworkDelay()
            JsonAdapters.forType(BeaconConversationsApi::class.java).fromJson(it)!!
        }

    /**
     * Waits and returns the parsed conversation with its nested threads; a null parse throws
     * through the non-null assertion.
     */
    override suspend fun getConversation(conversationId: String) =
        conversationDetailsJson.let {
            simulateNetworkDelay()
            JsonAdapters.forType(ConversationApi::class.java).fromJson(it)!!
        }

    /**
     * Declares ConversationThreadsApi explicitly; after the delay it returns the three-thread page
     * whose paging says page 3 of 4.
     */
    override suspend fun getConversationThreads(conversationId: String, page: Int): ConversationThreadsApi =
        conversationThreadsJson.let {
            simulateNetworkDelay()
            JsonAdapters.forType(ConversationThreadsApi::class.java).fromJson(it)!!
        }

    /**
     * Sending a reply only waits; nothing is stored, so a following getConversation or
     * getConversationThreads returns the same canned threads.
     */
    override suspend fun sendReply(conversationId: String, text: String) {
        simulateNetworkDelay()
    }

    /**
     * Adding tags only waits and returns Unit.
     */
    override suspend fun addConversationTags(conversationId: String, tag: String, tags: List<String>) {
        simulateNetworkDelay()
    }

    /**
     * Creating a conversation waits and returns a fixed id whatever is submitted; that id can be
     * passed to later calls, which answer with the same canned data for any id.
     */
    override suspend fun createConversation(
        formFieldValues: FormFieldValues,
        customFieldValues: List<CustomFieldValue>,
        timelineEvents: List<TimelineEvent>,
        fields: Map<String, String>
    ): String {
        simulateNetworkDelay()
        return "MOCK_CONVO_ID"
    }

    /**
     * Always reports true after the delay.
     */
    override suspend fun checkStatus(conversationId: String): Boolean {
        simulateNetworkDelay()
        return true
    }

    /**
     * Always reports the chat as active after the delay.
     */
    override suspend fun isChatActive(chatId: String): Boolean {
        simulateNetworkDelay()
        return true
    }

    /**
     * Always answers UPDATED after the delay, so flows that branch on customer status take the
     * UPDATED branch.
     */
    override suspend fun getCustomerStatus(user: BeaconUser): BeaconCustomerStatus {
        simulateNetworkDelay()
        return BeaconCustomerStatus.UPDATED
    }

    /**
     * Waits and returns a fixed attachment id for every upload.
     */
    override suspend fun uploadAttachment(attachment: Attachment): String {
        simulateNetworkDelay()
        return "MOCK_ATTACHMENT_ID"
    }

    /**
     * Throws at once, with no delay, so callers must be ready for an exception from this call.
     */
    override suspend fun downloadAttachment(attachmentId: String): ResponseBody {
        throw RuntimeException("MOCK not implemented")
    }

    /**
     * Unlike downloadAttachment, waits 1.5 seconds before throwing.
     */
    override suspend fun downloadFile(url: String, name: String): ResponseBody {
        simulateNetworkDelay()
        throw RuntimeException("MOCK not implemented")
    }

    /**
     * Neither token call waits; parses the token payload and falls back to the literal on the
     * right only when the parse or its token is null.
     */
    override suspend fun getSessionToken(chatId: String) =
        JsonAdapters.forType(TokenApi::class.java).fromJson(tokenResponseJson)?.token
            ?: "chat_token"

    /**
     * Reads the same token payload as getSessionToken, so both calls return the same value; the
     * literal here is used only when the parse or its token is null.
     */
    override suspend fun getDeviceId() =
        JsonAdapters.forType(TokenApi::class.java).fromJson(tokenResponseJson)?.token
            ?: "anonymous_chat_token"

    /**
     * Suspends the calling coroutine without blocking its thread, so concurrent calls on one
     * dispatcher overlap their waits instead of queuing.
     */
    private suspend fun simulateNetworkDelay() {
        // Delay in milliseconds: 1500 ms is 1.5 seconds per call, and a screen that makes two of
        // these calls one after another waits about 3 seconds.
        delay(1500)
    }
}
