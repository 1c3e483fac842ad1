/*
 * JSON request body that subscribes a device to push notifications by its device id.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

internal data class SubscribePushRequestBodyApi(@Json(name = "deviceId") val deviceId: String)
