/*
 * Renders the mesh chat screen: a scrolling list with a status card, a room picker with a
 * create-room form, and the active room's chat messages, above a fixed input bar. ChatScreen
 * resolves the active room and filters messages from MainUiState. It hands them to chatLazyItems
 * for the list and to ChatInputBar for composing. Every user action leaves through the callbacks
 * ChatScreen receives. Both drafts, the message text and the new room name, live in
 * rememberSaveable state owned by ChatScreen and are passed down as MutableState, so children can
 * edit and clear them.
 */
package com.ixlatix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixlatix.android.data.mesh.MeshMessage
import com.ixlatix.android.data.mesh.MeshMessageType
import com.ixlatix.android.data.mesh.MeshRoom
import com.ixlatix.android.ui.MainUiState
import com.ixlatix.android.ui.components.EmptyState
import com.ixlatix.android.ui.components.NoirSectionCard
import com.ixlatix.android.ui.components.StatusBadge

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun ChatScreen(
    uiState: MainUiState,
    onSendChatMessage: (String) -> Unit,
    onCreateRoom: (String) -> Unit,
    onSelectRoom: (String) -> Unit
) {
    // Both drafts survive configuration changes through rememberSaveable; children clear them only
    // after a successful send or create.
    val messageDraft = rememberSaveable { mutableStateOf("") }
    val roomName = rememberSaveable { mutableStateOf("") }
    // Falls back to the first room when activeRoomId matches no room; because first() throws on an
    // empty list, the screen requires at least one room to exist.
    val activeRoom = uiState.mesh.rooms.firstOrNull { it.id == uiState.mesh.activeRoomId } ?: uiState.mesh.rooms.first()
    // Only CHAT messages for the resolved room appear; other message types and other rooms'
    // messages are left out of this list.
    val chatMessages = uiState.mesh.messages.filter {
        it.type == MeshMessageType.CHAT && it.roomId == activeRoom.id
    }
    val listState = rememberLazyListState()

    // Keyed on message count and room id, so the effect reruns when a message is added or the room
    // changes, but not when an existing message is edited in place.
    LaunchedEffect(chatMessages.size, activeRoom.id) {
        // Skipped when there are no messages, since the list then holds only the two headers and
        // the empty-state item.
        if (chatMessages.isNotEmpty()) {
            // Offset by the two header items above the messages.
            listState.animateScrollToItem(chatMessages.size + 2)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives the list all height left over after the input bar, which keeps the bar
        // pinned at the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            chatLazyItems(
                list = chatMessages,
                state = uiState,
                activeRoom = activeRoom,
                onSelectRoom = onSelectRoom,
                roomName = roomName,
                onCreateRoom = onCreateRoom,
            )
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            tonalElevation = 2.dp
        ) {
            ChatInputBar(
                state = uiState,
                messageDraft = messageDraft,
                activeRoom = activeRoom,
                onSendChatMessage = onSendChatMessage,
            )
        }
    }
}

/**
 * Emits items in a fixed order: status card, room card, then either one empty-state item or one
 * item per message. The scroll target in ChatScreen relies on exactly two header items coming
 * first.
 */
private fun LazyListScope.chatLazyItems(
    list: List<MeshMessage>,
    state: MainUiState,
    activeRoom: MeshRoom,
    onSelectRoom: (String) -> Unit,
    roomName: MutableState<String>,
    onCreateRoom: (String) -> Unit,
) {
    item {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.72f)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatusBadge(if (state.mesh.localModeActive) "mesh aktiv" else "mesh initialisiert")
                    // Counts only peers whose connectionState is exactly the string "connected";
                    // any other value is not counted as connected.
                    StatusBadge("${state.mesh.peers.count { it.connectionState == "connected" }} verbunden")
                    StatusBadge("${state.mesh.queuedMessages} queued")
                }
                // The error line is shown only while lastError is non-null and disappears once it
                // is cleared.
                state.mesh.lastError?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
    item {
        NoirSectionCard(title = "Chaträume", icon = Icons.Rounded.Sync) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Selection compares against the resolved activeRoom, so the fallback first room
                // shows as selected when activeRoomId matches nothing.
                state.mesh.rooms.forEach { room ->
                    RoomChip(
                        room = room,
                        selected = room.id == activeRoom.id,
                        onSelect = onSelectRoom,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = roomName.value,
                    onValueChange = { roomName.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Raumname") },
                )
                // The name is trimmed before it is passed on, so "  Lobby " creates "Lobby". The
                // field is cleared only when a name was actually sent, and a blank or
                // whitespace-only name leaves the button disabled.
                Button(
                    onClick = {
                        val trimmed = roomName.value.trim()
                        if (trimmed.isNotBlank()) {
                            onCreateRoom(trimmed)
                            roomName.value = ""
                        }
                    },
                    enabled = roomName.value.isNotBlank(),
                ) {
                    Text("Erstellen")
                }
            }
        }
    }
    if (list.isEmpty()) {
        item {
            EmptyState("Im Raum ${activeRoom.name} gibt es noch keine Nachrichten.")
        }
    } else {
        // isMe compares the sender with the session user id, or with the fixed id
        // "anonymous-local-peer" when userId is null. This lets messages sent without a signed-in
        // user still align as the local user's.
        items(list) { message ->
            ChatMessageItem(
                sender = message.senderLabel,
                body = message.body,
                isMe = message.senderUserId == (state.session.userId ?: "anonymous-local-peer"),
                relayed = message.relayed,
                sentAt = message.sentAt,
                receivedAt = message.receivedAt
            )
        }
    }
}

/**
 * Input row for the active room; both the text field and the send button are disabled unless local
 * mesh mode is active, so nothing can be typed or sent while it is off.
 */
@Composable
private fun ChatInputBar(
    state: MainUiState,
    messageDraft: MutableState<String>,
    activeRoom: MeshRoom,
    onSendChatMessage: (String) -> Unit
) {
Row(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = messageDraft.value,
                onValueChange = { messageDraft.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Nachricht an ${activeRoom.name} schreiben...") },
                enabled = state.mesh.localModeActive,
                maxLines = 3,
                shape = RoundedCornerShape(24.dp),
            )
            // Sends the trimmed draft, then clears it. The blank check repeats the enabled
            // condition, so a blank draft is never sent even if the click fires.
            IconButton(
                onClick = {
                    if (messageDraft.value.isNotBlank()) {
                        onSendChatMessage(messageDraft.value.trim())
                        messageDraft.value = ""
                    }
                },
                enabled = messageDraft.value.isNotBlank() && state.mesh.localModeActive,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                )
            ) {
                Text("Senden")
            }
        }
}

/**
 * Tints the selected room's chip. Clicking reports the room id even when that room is already
 * selected.
 */
@Composable
private fun RoomChip(
    room: MeshRoom,
    selected: Boolean,
    onSelect: (String) -> Unit
) {
    AssistChip(
        onClick = { onSelect(room.id) },
        label = { Text(room.name) },
        colors = if (selected) {
            AssistChipDefaults.assistChipColors(
                containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
            )
        } else {
            AssistChipDefaults.assistChipColors()
        },
    )
}

/**
 * Draws one message bubble, aligned to the end for the local user and to the start otherwise, at
 * most 300 dp wide.
 */
@Composable
private fun ChatMessageItem(
    sender: String,
    body: String,
    isMe: Boolean,
    relayed: Boolean,
    sentAt: String,
    receivedAt: String,
) {
    val bubbleAlignment = if (isMe) Alignment.End else Alignment.Start

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = bubbleAlignment,
        verticalArrangement = Arrangement.Top
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(18.dp, 18.dp, if (isMe) 4.dp else 18.dp, if (isMe) 18.dp else 4.dp),
            color = if (isMe) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
        ) {
            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                // The sender label is shown only on others' messages, since own messages are
                // already marked by alignment and color.
                if (!isMe) {
                    Text(
                        text = sender,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                }
                Text(text = body)
                // Both timestamps pass through toLocalChatTime, so each shows either a local clock
                // time or the raw string when parsing fails.
                Text(
                    text = "Gesendet ${sentAt.toLocalChatTime()}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = "Empfangen ${receivedAt.toLocalChatTime()}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The relayed badge appears only for messages flagged as relayed.
                if (relayed) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        StatusBadge("relayed")
                    }
                }
            }
        }
    }
}

/**
 * Parses the string as an ISO-8601 instant and formats it as hours, minutes and seconds in the
 * device's default time zone. Any parse failure returns the original string unchanged, so a
 * malformed timestamp is shown as-is rather than crashing the bubble.
 */
private fun String.toLocalChatTime(): String {
    return runCatching {
        // The formatter is built on every call; withZone is required, because an Instant carries
        // no zone and formatting it with hour fields would fail without one.
        DateTimeFormatter.ofPattern("HH:mm:ss")
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(this))
    }.getOrDefault(this)
}
