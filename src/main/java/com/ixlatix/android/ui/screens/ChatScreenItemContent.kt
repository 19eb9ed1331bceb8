package com.ixlatix.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.ixlatix.android.data.mesh.MeshMessage
import com.ixlatix.android.ui.MainUiState

class ChatScreenItemContent(
    private val items: List<MeshMessage>,
    private val uiState: MainUiState,
  ) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
      scope: LazyItemScope,
      index: Int,
      composer: Composer,
      changed: Int,
    ) {
      // Example: changed = 0 gives dirty = 2 or 16 = 18; 18 and 0x93 is 18, not 146, so the body
      // runs.
      var dirty = changed
      // Scope bits already set in changed are kept.
      if ((changed and 6) == 0) {
        dirty = dirty or (if (composer.changed(scope)) 4 else 2)
      }
      if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changed(index)) 32 else 16)
      }
      // Skip recomposition when neither the scope nor the index changed
      if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
        val message: MeshMessage = items[index]
        // This group is opened only on the executing branch and must be closed before returning.
        composer.startReplaceGroup(1185484622)
        // A session without a userId matches senders whose id is "anonymous-local-peer".
        ChatMessageItem(
          senderLabel = message.senderLabel,
          body = message.body,
          isOutgoing = message.senderUserId == (uiState.session.userId ?: "anonymous-local-peer"),
          relayed = message.relayed,
          sentAtEpochMillis = message.sentAt,
          receivedAtEpochMillis = message.receivedAt,
          composer,
          0,
        )
        composer.endReplaceGroup()
      } else {
        composer.skipToGroupEnd()
      }
    }
  }
