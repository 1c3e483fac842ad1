/*
 * Declares the store for the SDK's state: beacon id, user identity and attributes, push token,
 * form drafts, suggested articles, agents and the remote configuration. Configuration comes in
 * through setRawConfig. Separate override setters sit beside the read-only config values and
 * configWithOverrides. Clearing is split across clear, logout, clearSessionAttributes and the two
 * form-clearing methods.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle

interface BeaconDatastore {
  var beaconId: String
  var logsEnabled: Boolean

  var email: String
  var signature: String
  var name: String?

  var pushToken: String

  /**
   * Both attribute maps are mutable and held in var properties, so callers can edit entries in
   * place or replace the whole map.
   */
  var userAttributes: MutableMap<String, String>
  var sessionAttributes: MutableMap<String, String>
  var preFilledForm: PreFilledForm
  val isVisitor: Boolean

  var showPrefilledCustomFields: Boolean
  var hasPreviousConversations: Boolean
  var pushTokenRegistered: Boolean
  val installId: String
  val appId: String
  var shouldIdentifyCustomer: Boolean
  /**
   * The draft is kept apart from preFilledForm and each has its own clear method, so an unsent
   * contact form can be reset without discarding the pre-filled values.
   */
  var contactFormDraft: PreFilledForm

  var suggestionArticles: List<SuggestedArticle>

  val companyName: String?
  val docsEnabled: Boolean
  val messagingEnabled: Boolean
  val enablePreviousMessages: Boolean
  val chatEnabled: Boolean
  val contactFormOptions: ContactFormConfigApi
  val authType: BeaconAuthType
  val chatConfig: ChatConfigApi

  fun setRawConfig(config: BeaconConfigApi)
  var agents: List<BeaconAgent>

  /**
   * The messaging override is a writable property, while the chat and docs overrides can only be
   * set through methods and have no getter here.
   */
  var overrideMessagingEnabled: Boolean
  fun setOverrideChatEnabled(isEnabled: Boolean)
  fun setOverrideDocsEnabled(isEnabled: Boolean)
  fun setBeaconConfigOverrides(overrides: BeaconConfigOverrides)

  fun userHasEmail(): Boolean
  val beaconUser: BeaconUser
  val configWithOverrides: BeaconConfigApi

  fun clear()
  fun logout()

  fun clearContactFormDraft()
  fun clearPrefilledForm()

  /**
   * login takes a required email and an optional name, matching the email and nullable name
   * properties above.
   */
  fun login(email: String, name: String?)
  fun addSpecialAttributes(company: String?, jobTitle: String?, avatar: String?)
  fun clearSessionAttributes()
}
