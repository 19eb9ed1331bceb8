/*
 * Serializable room record holding id, name and createdAt, each as a String.
 */
package com.ixlatix.android.data.mesh

import kotlinx.serialization.Serializable

@Serializable
data class MeshRoom(
    val id: String,
    val name: String,
    val createdAt: String,
)
