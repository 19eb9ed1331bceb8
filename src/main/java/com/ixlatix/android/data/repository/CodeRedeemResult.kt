package com.ixlatix.android.data.repository

import com.ixlatix.android.data.network.CircleDto
import com.ixlatix.android.data.network.TrustedContactDto

/**
 * Result of redeeming a code; either a [CircleDto] or a [TrustedContactDto] may be present.
 */
data class CodeRedeemResult(val circle: CircleDto? = null, val friend: TrustedContactDto? = null)
