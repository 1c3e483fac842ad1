/*
 * Kinds of custom field; the lowercase constants make each `name` match those exact strings.
 */
package com.melvinia.beacon.internal.domain.model

enum class BeaconCustomFieldType {
    date,
    dropdown,
    multiline,
    number,
    singleline
}
