/*
 * Lists the kinds of sync operation. kotlinx.serialization encodes enum constants by name by
 * default, so renaming a constant changes its encoded form.
 */
package com.ixlatix.android.data.local

import kotlinx.serialization.Serializable

@Serializable
enum class SyncOperationType {
    REGISTER_IDENTITY,
    VERIFY_PHONE,
    CREATE_TRUST_INVITE,
    ACCEPT_TRUST_INVITE,
    CREATE_CIRCLE,
    START_JOURNEY,
    ARRIVE_JOURNEY,
    ARM_PANIC,
    TRIGGER_SOS,
    CANCEL_INCIDENT,
    CHECK_IN_VENUE,
    ACK_NOTIFICATION,
}
