/*
 * Answers every InternalRepository call by decoding a fixed JSON document from its companion
 * object into the matching model type, using one shared Moshi instance, then returning the decoded
 * value or its items list. Each public method is a suspend function that also passes through
 * waitABit, a 1.5-second coroutine delay, so callers see a pause before the result arrives. Some
 * methods delay before decoding and some after, which decides whether a decoding failure shows up
 * at once or only after the pause. No state changes between calls, so the same request always
 * yields the same result, and no call order is required. Decoding failures reach the caller from
 * every method except getSuggestions, which turns them into an empty list.
 */
package com.melvinia.beacon.internal.data

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconAgentsApi
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.model.BeaconConversationsApi
import com.melvinia.beacon.internal.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldApi
import com.squareup.moshi.KotlinJsonAdapterFactory
import com.squareup.moshi.Moshi
import kotlinx.coroutines.experimental.delay
import java.util.concurrent.CancellationException

/**
 * Implements InternalRepository without any network or disk access. Each override reads one of the
 * companion-object strings, so the arguments passed in (article id, conversation id, query, page)
 * do not change the outcome.
 */
internal class JsonBeaconInternalRepository : InternalRepository {

  /**
   * Built once per repository instance and reused by every method. KotlinJsonAdapterFactory lets
   * Moshi construct Kotlin classes reflectively through their constructors. Moshi caches the
   * adapter it creates for each type, so calling moshi.adapter on every request does not rebuild
   * it.
   */
  val moshi: Moshi = Moshi.Builder()
    .add(KotlinJsonAdapterFactory())
    .build()

  /**
   * Named Json so the strings can be referenced either unqualified or as Json.beaconJson, as the
   * later methods do. Being a companion, the strings are created once and shared by all repository
   * instances.
   */
  companion object Json {

    // Raw triple-quoted string, so the JSON quotes need no escaping and the surrounding
    // indentation is just whitespace the JSON reader skips. Decoded as BeaconConfig by
    // getBeaconConfig, it nests display, messaging with its contactForm, and labels objects.
    val beaconJson =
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

    // Single article, decoded as BeaconArticle by getArticleById for any articleId. Its text holds
    // HTML markup as a plain string, and related lists further articles by id, name and url.
    val articleJson =
      """
            {
                "id":"52b467e9e4b0a3b4e5ec644c",
                "name":"Manage multiple Docs sites",
                "text":"<html><body><p> You might want to create different Docs ss.&nbsp</p></body></html>",
                "related":[
                    {
                        "id":"524db929e4b0c2199a391f39",
                        "name":"Email commands ",
                        "url":"http://docs.acmedesk.example/article/43-email-commands"
                    },
                    {
                        "id":"52b5b007e4b0a3b4e5ec64da",
                        "name":"How mailboxes work in Acme Desk",
                        "url":"http://docs.acmedesk.example/article/231-mailboxes"
                    }
                ],
                "url":"http://docs.acmedesk.example/article/229-multiple-docs-sites"
            }
        """

    // Kept on one line. Its items mix entries of type article, with id, name and url, and entries
    // of type link, with url and text. BeaconArticleSuggestion has to decode both shapes, or
    // getSuggestions falls back to an empty list.
    val suggestionsJson =
      """
            {"items":[{"type":"article","suggestion":{"id":"54f0a3e8e4b086c0c096a1de","name":"Working with variables","url":"http://docs.sampleco.example/article/468-variables"}},{"type":"article","suggestion":{"id":"525552b4e4b0fc33a10a7ca1","name":"Forward from Outlook.com and Office365","url":"http://docs.sampleco.example/article/76-office-outlook-forwarding"}},{"type":"article","suggestion":{"id":"525216e7e4b00055e61de9d4","name":"Enable and respond to email notifications","url":"http://docs.sampleco.example/article/67-email-notifications"}},{"type":"link","suggestion":{"url":"http://acmedesk.example","text":"Acme Desk"}},{"type":"link","suggestion":{"url":"http://bbc.co.uk","text":"BBC News"}}]}
        """

    // Two search hits plus a paging block whose numbers agree with each other: 75 results at 20
    // per page need 4 pages (75 / 20 = 3.75, rounded up), and page 1 is the first of them.
    val searchArticlesJson =
      """
        {
           "items":[
              {
                 "id":"524db929e4b0c2199a391f39",
                 "name":"Email commands ",
                 "preview":"Email commands allow you to update Acme Desk conversations via your email client...",
                 "url":"http://docs.acmedesk.example/article/43-email-commands"
              },
              {
                 "id":"52b5b007e4b0a3b4e5ec64da",
                 "name":"How mailboxes work in Acme Desk",
                 "preview":"A mailbox in Acme Desk is like any other inbox: it holds email. Your support team will work ...",
                 "url":"http://docs.acmedesk.example/article/231-mailboxes"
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

    // Two conversation previews, each with a threadCount, first and last thread summaries whose
    // createdBy type is customer or user, and a participants list. They are followed by the same
    // paging block as the article search, whose count of 75 matches the value in
    // conversationsCount.
    val conversationsJson =
      """
        {
           "items":[
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"I need help!",
                 "firstThread": {
                    "preview": "I’d like a refund for this month’s subscription as your service has been consistenly crashing",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Hank Hollis",
                        "initials": "HH",
                        "image": "https://media.acmedesk.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Dana Stone",
                        "initials": "DS",
                        "image": "https://media.acmedesk.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Dana Stone",
                      "initials":"DS",
                      "image":"https://cdn.acmedesk.example/users/120359.49685.png"
                    },
                    {
                      "name":"Noah Fisher",
                      "initials":"NF",
                      "image":"https://cdn.acmedesk.example/users/120359.49685.png"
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
                        "name": "Hank Hollis",
                        "initials": "HH",
                        "image": "https://media.acmedesk.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Dana Stone",
                        "initials": "DS",
                        "image": "https://media.acmedesk.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Dana Stone",
                      "initials":"DS",
                      "image":"https://cdn.acmedesk.example/users/120359.49685.png"
                    },
                    {
                      "name":"Noah Fisher",
                      "initials":"NF",
                      "image":"https://cdn.acmedesk.example/users/120359.49685.png"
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

    // One full conversation for getConversationById, with participants at the top level. Its
    // threads are wrapped in an object holding items and paging rather than a bare array, and each
    // thread carries its own uploadAttachmentStates list.
    val conversationJson =
      """
        {
          "id":1234,
          "subject":"I need help!",
          "participants": [
            {
              "name":"Dana Stone",
              "initials":"DS",
              "image":"https://cdn2.acmedesk.example/users/1.1.jpg"
            },
            {
              "name":"Noah Fisher",
              "initials":"NF",
              "image":"https://cdn2.acmedesk.example/users/1.2.jpg"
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
                      "name": "Dana Stone",
                      "initials": "DS",
                      "image": "https://media.acmedesk.example/users/4.541.png"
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
                      "name": "Dylan Grant",
                      "initials": "DG",
                      "image": "https://cdn.acmedesk.example/users/120359.49685.png"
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

    // Five agents under items, each with name, initials and image, decoded as BeaconAgentsApi by
    // getAvatars.
    val avatarsJson =
      """
        {
            "items": [
                {
                    "name": "Alice Ford",
                    "initials": "AF",
                    "image": "https://media.acmedesk.example/users/4338.494.jpg"
                },
                {
                    "name": "Ben Shaw",
                    "initials": "BS",
                    "image": "https://media.acmedesk.example/users/4359.536.jpg"
                },
                {
                    "name": "Buddy Tester",
                    "initials": "BT",
                    "image": "https://media.acmedesk.example/users/4351.538.jpg"
                },
                {
                    "name": "Cora Ingram",
                    "initials": "CI",
                    "image": "https://avatars.acmedesk.example/avatar/cora-ingram"
                },
                {
                    "name": "Carl Bennett",
                    "initials": "CB",
                    "image": "https://media.acmedesk.example/users/4351.538.jpg"
                }
            ]
        }
        """

    // Two custom fields: an optional singleline field whose options array is empty, and a required
    // dropdown with two labelled options, each option having its own id.
    val customFieldsJson =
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

    // Just the total, 75, read through BeaconConversationsCountApi by getConversationsCount.
    val conversationsCount = """
            {
                "count" : 75
            }
            """
  }

  /**
   * Returns the decoded articleJson whatever articleId is. Decoding happens before the pause, so a
   * malformed document fails immediately rather than after 1.5 seconds.
   */
  override suspend fun getArticleById(articleId: String): BeaconArticle {
    val adapter = moshi.adapter(BeaconArticle::class.java)
    // Moshi's fromJson returns null only when the document is the JSON literal null, and throws on
    // malformed input; either failure reaches the caller here.
    val results = adapter.fromJson(articleJson)
    waitABit()
    // The !! turns a null decode into a NullPointerException instead of returning an absent
    // article.
    return results!!
  }

  override suspend fun getSuggestions(): List<BeaconArticleSuggestion> {
    // Decoding and the delay both sit inside the try, so a failure in either is handled by the
    // catches below.
    try{
      val adapter = moshi.adapter(BeaconArticlesSuggestionsApi::class.java)
      val results = adapter.fromJson(suggestionsJson)
      waitABit()
      // Throws when either the decoded object or its items is null; that exception is caught below
      // and becomes an empty list.
      return results?.items!!
    }catch(e:CancellationException){
      // Checked before the general Exception catch because cancelling the calling coroutine
      // surfaces from delay as a CancellationException. Rethrowing it lets cancellation propagate
      // instead of being turned into an empty list.
      throw e
    }catch(e:Exception){
      // Any other failure, including malformed JSON or an unexpected suggestion shape, yields an
      // empty list, so callers cannot tell a failure from having no suggestions.
      return emptyList()
    }
  }

  /**
   * query and page are not read: every call returns the same two items with paging set to page 1
   * of 4.
   */
  override suspend fun searchForArticles(query: String, page: Int): BeaconArticleSearchApi {
    val adapter = moshi.adapter(BeaconArticleSearchApi::class.java)
    val results = adapter.fromJson(searchArticlesJson)
    waitABit()
    return results!!
  }

  // Messages

  override suspend fun getConversationsCount(): Int {
    // Returns the stored total, 75, independent of how many previews getConversations hands back.
    val adapter = moshi.adapter(BeaconConversationsCountApi::class.java)
    val results = adapter.fromJson(conversationsCount)
    waitABit()
    return results!!.count
  }

  /**
   * Returns only the items list of the decoded BeaconConversationsApi. The paging block is decoded
   * but dropped, so callers get the two previews and no page information.
   */
  override suspend fun getConversations(): List<BeaconConversationPreview> {
    val adapter = moshi.adapter(BeaconConversationsApi::class.java)
    val results = adapter.fromJson(conversationsJson)
    waitABit()
    return results?.items!!
  }

  /**
   * The id argument is not used; every id yields the conversation decoded from conversationJson.
   */
  override suspend fun getConversationById(id: String): BeaconConversation {
    val adapter = moshi.adapter(BeaconConversation::class.java)
    val results = adapter.fromJson(conversationJson)
    waitABit()
    return results!!
  }

  /**
   * Here and in the two methods below, the delay comes first, so even a decoding failure is
   * reported only after 1.5 seconds.
   */
  override suspend fun getBeaconConfig() : BeaconConfig {
    waitABit()
    val jsonAdapter =moshi.adapter(BeaconConfig::class.java)
    val beacon = jsonAdapter.fromJson(Json.beaconJson)
    return beacon!!
  }

  /**
   * Returns the items of BeaconAgentsApi, the five entries of avatarsJson, and throws if items
   * decodes as null.
   */
  override suspend fun getAvatars(): List<BeaconAgent> {
    waitABit()
    val jsonAdapter = moshi.adapter(BeaconAgentsApi::class.java)
    val beacon = jsonAdapter.fromJson(Json.avatarsJson)
    return beacon?.items!!
  }

  /**
   * Same sequence as getAvatars: wait, decode customFieldsJson as BeaconCustomFieldApi, then
   * unwrap its items, here the two fields.
   */
  override suspend fun getCustomFields(): List<BeaconCustomField> {
    waitABit()
    val jsonAdapter = moshi.adapter(BeaconCustomFieldApi::class.java)
    val beaconCustomFields = jsonAdapter.fromJson(Json.customFieldsJson)
    return beaconCustomFields?.items!!
  }

  /**
   * Shared pause used by every public method of the repository.
   */
  private suspend fun waitABit(){
    // The kotlinx.coroutines delay takes milliseconds, so this suspends for 1.5 seconds without
    // blocking the thread. It throws CancellationException if the coroutine is cancelled
    // meanwhile.
    delay(1500)
  }
}
