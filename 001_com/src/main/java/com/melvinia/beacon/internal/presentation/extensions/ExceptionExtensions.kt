/*
 * Status-code checks for 404 and 409 on Retrofit HTTP errors.
 */
package com.melvinia.beacon.internal.presentation.extensions

import retrofit2.HttpException

val HttpException.is404
  get() = code() == 404

val HttpException.is409
  get() = code() == 409
