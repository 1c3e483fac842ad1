/*
 * Declares a fixed set of three enum constants, with ordinals 0 to 2 in declaration order.
 */
package com.melvinia.beacon.internal.core.model

enum class FocusMode {
    SELF_SERVICE,
    NEUTRAL,
    ASK_FIRST
}
