/*
 * Constants giving the default mesh room's id and display name.
 */
package com.ixlatix.android.data.mesh

const val DEFAULT_MESH_ROOM_ID = "general"
const val DEFAULT_MESH_ROOM_NAME = "General"
