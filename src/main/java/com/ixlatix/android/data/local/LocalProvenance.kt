/*
 * Serializable three-value enum naming where local data came from.
 */
package com.ixlatix.android.data.local

import kotlinx.serialization.Serializable

@Serializable
enum class LocalProvenance { LOCAL_ONLY, MESH_RECEIVED, SERVER_SYNCED }
