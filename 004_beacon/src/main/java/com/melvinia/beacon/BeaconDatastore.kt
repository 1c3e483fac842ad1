/*
 * Declares the SDK's persisted settings as mutable properties, plus operations to seed defaults,
 * copy in a BeaconConfig, build contact form options and report login state; BeaconPreferences
 * implements it over SharedPreferences.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm

interface BeaconDatastore {

    var sdkVersion: String

    var beaconId: String

    var userId: String

    var logsEnabled: Boolean

    var docsEnabled: Boolean

    var messagingEnabled: Boolean

    var chatEnabled: Boolean

    var signature: String

    var installId: String

    var authType: BeaconAuthType

    var customFieldsEnabled: Boolean

    var allowAttachments: Boolean

    var showName: Boolean

    var showSubject: Boolean

    var showGetInTouch: Boolean

    /**
     * BeaconPreferences calls this from its initializer, so it runs before any caller reads a
     * property.
     */
    fun setInitialValues()

    fun setBeaconConfig(config: BeaconConfig)

    fun getContactFormOptions(): BeaconContactForm

    fun isLoggedIn(): Boolean
}
