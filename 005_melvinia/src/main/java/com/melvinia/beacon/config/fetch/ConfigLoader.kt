package com.melvinia.beacon.config.fetch

import com.melvinia.beacon.api.BeaconApi
import com.melvinia.beacon.api.FetchStrategy
import com.melvinia.beacon.internal.core.model.BeaconConfigApi

internal class ConfigLoader(
  private val beaconRepository: BeaconApi
) {

  sealed class Result {
    data class Success(val beaconConfig: BeaconConfigApi) : Result()
    data class Failure(val exception: Exception) : Result()
  }

  suspend fun loadConfig(
    strategy: FetchStrategy = FetchStrategy.DEFAULT
  ): Result {
    return try {
      val beaconConfig = beaconRepository.getConfig(strategy)
      if (beaconConfig.isValid) {
        Result.Success(beaconConfig)
      } else {
        // Only CACHE falls back to a remote fetch; other strategies yield Failure.
        when (strategy) {
          // Config from cache is not valid, fetch a remote one
          FetchStrategy.CACHE -> {
            // Returned as Success without its own isValid check.
            beaconRepository.getConfig(FetchStrategy.REMOTE_ONLY).let {
              Result.Success(it)
            }
          }
          else -> throw InvalidConfigException()
        }
      }
    } catch (exception: Exception) {
      // Failures, including InvalidConfigException and remote retry errors, become Failure rather
      // than being thrown.
      return Result.Failure(exception)
    }
  }

}
