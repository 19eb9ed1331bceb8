package com.ixlatix.android.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.Sos
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixlatix.android.IxlaTixApplication
import com.ixlatix.android.data.journey.JourneyLocationPoint
import com.ixlatix.android.ui.MainUiState
import com.ixlatix.android.ui.PendingJourneyStart
import com.ixlatix.android.ui.components.NoirSectionCard
import com.ixlatix.android.ui.components.StatusBadge
import java.io.File
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay

/**
 * The Safety tab: journey home and the panic button. Its fixed texts are in SafetyScreenTexts.
 */
@Composable
fun SafetyScreen(
    uiState: MainUiState,
    onRefreshOrigin: () -> Unit,
    onStartJourney: (JourneyLocationPoint, Int, List<String>, List<String>) -> Unit,
    onArriveJourney: (String) -> Unit,
    onArmPanic: (String?) -> Unit,
    onTriggerSos: (String?) -> Unit,
    onDisarmPanic: () -> Unit,
    onCancelIncident: (String) -> Unit,
) {
    val texts = SafetyScreenTexts
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The app's one location service, as AppContainer builds it.
    val journeyLocationService = (context.applicationContext as IxlaTixApplication).appContainer.journeyLocationService
    val addressQuery = rememberSaveable { mutableStateOf("") }
    val destination = remember { mutableStateOf<JourneyLocationPoint?>(null) }
    // The map dialog's tap result; "Ziel uebernehmen" copies it into destination.
    val mapPoint = remember { mutableStateOf<JourneyLocationPoint?>(null) }
    val statusText = remember { mutableStateOf<String?>(null) }
    val etaInput = rememberSaveable { mutableStateOf("") }
    val friendIds = rememberSaveable { mutableStateOf(emptyList<String>()) }
    val circleIds = rememberSaveable { mutableStateOf(emptyList<String>()) }
    val showMap = rememberSaveable { mutableStateOf(false) }
    val showShare = rememberSaveable { mutableStateOf(false) }
    val pendingStart = remember { mutableStateOf<PendingJourneyStart?>(null) }
    val locationHint = rememberSaveable { mutableStateOf("") }
    val panicUiState = remember { mutableStateOf(PanicUiState.Idle) }
    // Remembered, so recompositions during a press keep the same handler.
    val panicPressHandler = remember { PanicPressHandler(onTriggerSos, onArmPanic, panicUiState, locationHint) }
    val contacts = uiState.me?.contacts.orEmpty()
    val circles = uiState.me?.circles.orEmpty()
    val start = { request: PendingJourneyStart ->
        onStartJourney(request.destination, request.etaMinutes, request.friendIds, request.circleIds)
    }
    // Either permission is enough, as in JourneyLocationService; a denial drops the pending start.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        pendingStart.value?.takeIf { grants.values.any { granted -> granted } }?.let(start)
        pendingStart.value = null
    }
    val journey = uiState.journeys.lastOrNull()
    val incident = uiState.lastIncident?.incident
    val armed = incident?.status.equals("ARMED", true) || incident?.status.equals("PANIC_ARMED", true)

    // The ETA is prefilled whenever origin or destination change and stays editable.
    LaunchedEffect(uiState.journeyOrigin, destination.value) {
        val origin = uiState.journeyOrigin ?: return@LaunchedEffect
        val target = destination.value ?: return@LaunchedEffect
        etaInput.value = journeyLocationService.etaMinutes(origin, target).toString()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            NoirSectionCard(title = "Heimweg", icon = Icons.Rounded.Route) {
                OutlinedTextField(
                    value = uiState.journeyOrigin?.label.orEmpty(),
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = texts.originLabel,
                )
                Button(onClick = onRefreshOrigin, enabled = !uiState.journeyOriginLoading, content = texts.currentLocationButton)
                if (uiState.journeyOriginLoading) Text("Standort wird ermittelt ...")
                uiState.journeyOriginError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                OutlinedTextField(
                    value = addressQuery.value,
                    onValueChange = { addressQuery.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = texts.addressLabel,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { scope.launch { geocodeAddress(journeyLocationService, addressQuery, destination, statusText) } },
                        enabled = addressQuery.value.isNotBlank(),
                        content = texts.searchAddressButton,
                    )
                    OutlinedButton(onClick = { showMap.value = true }, content = texts.pickDestinationOnMapButton)
                }
                OutlinedTextField(
                    value = destination.value?.label.orEmpty(),
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = texts.destinationLabel,
                )
                statusText.value?.let { Text(it) }
                OutlinedTextField(
                    value = etaInput.value,
                    onValueChange = { etaInput.value = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(),
                    label = texts.etaLabel,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                OutlinedButton(onClick = { showShare.value = true }, content = texts.chooseShareTargetsButton)
                val sharedWith = contacts.filter { it.contactUserId in friendIds.value }.map { it.displayName } +
                    circles.filter { it.id in circleIds.value }.map { it.name }
                if (sharedWith.isNotEmpty()) Text(sharedWith.joinToString(", "))
                val eta = etaInput.value.toIntOrNull()?.takeIf { it > 0 }
                Button(
                    onClick = {
                        val request = PendingJourneyStart(destination.value!!, eta!!, friendIds.value, circleIds.value)
                        if (journeyLocationService.hasLocationPermission()) {
                            start(request)
                        } else {
                            pendingStart.value = request
                            permissionLauncher.launch(
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                            )
                        }
                    },
                    enabled = destination.value != null && eta != null,
                    content = texts.startJourneyButton,
                )
                journey?.let {
                    Text("Heimweg nach ${it.destinationLabel}", fontWeight = FontWeight.Bold)
                    Text("ETA ${it.etaMinutes} min · ${it.status}")
                    if (!it.status.equals("ARRIVED", true)) {
                        Button(onClick = { onArriveJourney(it.id) }, content = texts.arrivedSafelyButton)
                    }
                }
            }
        }
        item {
            NoirSectionCard(title = "Panik", icon = Icons.Rounded.Sos) {
                OutlinedTextField(
                    value = locationHint.value,
                    onValueChange = { locationHint.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = texts.locationHintLabel,
                    placeholder = texts.locationHintPlaceholder,
                )
                // A short press triggers SOS; holding past 900 ms arms, and the release then triggers.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(96.dp)
                        .background(MaterialTheme.colorScheme.error, RoundedCornerShape(24.dp))
                        .pointerInput(Unit, panicPressHandler),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("SOS", color = MaterialTheme.colorScheme.onError, style = MaterialTheme.typography.headlineMedium)
                }
                StatusBadge(panicUiState.value.name)
                if (armed) {
                    Button(
                        onClick = {
                            panicUiState.value = PanicUiState.Idle
                            onDisarmPanic()
                        },
                        content = texts.disarmPanicButton,
                    )
                }
                incident?.takeIf { !it.status.equals("CANCELLED", true) }?.let {
                    Text("Vorfall: ${it.status}", fontWeight = FontWeight.Bold)
                    it.nextUserAction?.let { action -> Text(action) }
                    OutlinedButton(
                        onClick = {
                            panicUiState.value = PanicUiState.Cancelled
                            onCancelIncident(it.id)
                        },
                        content = texts.cancelSosButton,
                    )
                }
            }
        }
    }

    if (showMap.value) {
        AlertDialog(
            onDismissRequest = { showMap.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        destination.value = mapPoint.value
                        showMap.value = false
                    },
                    enabled = mapPoint.value != null,
                    content = texts.confirmMapDestinationButton,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AndroidView(
                        factory = { mapContext ->
                            // osmdroid names itself with the package and caches tiles in the app's files dir.
                            Configuration.getInstance().userAgentValue = mapContext.packageName
                            Configuration.getInstance().osmdroidBasePath = File(mapContext.filesDir, "osmdroid")
                            Configuration.getInstance().osmdroidTileCache = File(mapContext.filesDir, "osmdroid/tiles")
                            MapView(mapContext).apply {
                                setMultiTouchControls(true)
                                // Without a known point the map opens on the whole world.
                                (destination.value ?: uiState.journeyOrigin)?.let {
                                    controller.setZoom(14.0)
                                    controller.setCenter(GeoPoint(it.latitude, it.longitude))
                                }
                                overlays.add(
                                    MapEventsOverlay(
                                        JourneyDestinationMapReceiver(scope, journeyLocationService, mapPoint, statusText),
                                    ),
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(320.dp),
                        onRelease = { it.onDetach() },
                    )
                    mapPoint.value?.let { Text(it.label) }
                }
            },
        )
    }

    if (showShare.value) {
        AlertDialog(
            onDismissRequest = { showShare.value = false },
            confirmButton = { TextButton(onClick = { showShare.value = false }, content = texts.confirmShareSelectionButton) },
            title = texts.shareDialogTitle,
            text = {
                Column {
                    contacts.forEach { contact ->
                        ShareRow(contact.displayName, contact.contactUserId in friendIds.value) {
                            friendIds.value = friendIds.value.toggle(contact.contactUserId)
                        }
                    }
                    circles.forEach { circle ->
                        ShareRow(circle.name, circle.id in circleIds.value) {
                            circleIds.value = circleIds.value.toggle(circle.id)
                        }
                    }
                }
            },
        )
    }
}

@Composable
private fun ShareRow(name: String, checked: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = { onToggle() }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(name)
    }
}

private fun List<String>.toggle(id: String): List<String> = if (id in this) this - id else this + id
