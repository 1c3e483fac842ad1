package com.melvinia.beacon.config.fetch

/**
 * The Beacon's config could not be had: the stored one is the invalid placeholder.
 */
class InvalidConfigException : Exception("The Beacon config is not valid")
