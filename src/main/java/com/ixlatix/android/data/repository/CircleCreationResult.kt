/*
 * Holds a circle together with an invite code string as one returned value.
 */
package com.ixlatix.android.data.repository

import com.ixlatix.android.data.network.CircleDto

data class CircleCreationResult(val circle: CircleDto, val inviteCode: String)
