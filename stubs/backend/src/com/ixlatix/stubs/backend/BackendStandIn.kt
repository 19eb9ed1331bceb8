// Stand-in for the app's server: the real NoirApi backend can't be had, so this is a small working
// server of our own (JDK HttpServer + kotlinx.serialization) with real in-memory state. It serves
// exactly the routes of com.ixlatix.android.data.network.NoirApi and reuses the app's DTOs as its
// request and response bodies. Run on its own: see stubs/backend/README.md.
package com.ixlatix.stubs.backend

import com.ixlatix.android.data.network.*
import com.ixlatix.android.data.repository.MeshRelayDownlinkPayload
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A code "sent" by mail (or, for phone numbers, by SMS): printed to stdout and kept in the outbox. */
data class Mail(
    val to: String,
    val subject: String,
    val code: String,
    val body: String,
    /** The email challenge token the code belongs to; null for phone codes. */
    val challengeToken: String? = null,
)

class HttpError(val status: Int, message: String) : RuntimeException(message)

/**
 * Usage in a test: `val server = BackendStandIn().start()`, point the app at [baseUrl], read codes
 * with [latestCode] (or [outbox]), `server.stop()` at the end.
 */
class BackendStandIn(port: Int = 0, private val apiKey: String? = null) {
    private val requestedPort = port
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }
    private val random = SecureRandom()
    private val lock = Any()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Time source for every timestamp and expiry; a test may swap it (e.g. Clock.offset) to age codes. */
    @Volatile
    var clock: Clock = Clock.systemUTC()

    private val sentMail = CopyOnWriteArrayList<Mail>()
    private val log = CopyOnWriteArrayList<String>()

    /** Every code mailed or texted so far, oldest first. */
    val outbox: List<Mail> get() = sentMail.toList()

    /** Lines "METHOD path -> status", oldest first (also printed to stdout). */
    val requestLog: List<String> get() = log.toList()

    /** The newest code sent to [to] (an email address or a phone number), or null. */
    fun latestCode(to: String): String? = sentMail.lastOrNull { it.to.equals(to.trim(), ignoreCase = true) }?.code

    val port: Int get() = server?.address?.port ?: error("BackendStandIn is not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(): BackendStandIn {
        check(server == null) { "BackendStandIn already started" }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        http.createContext("/") { handle(it) }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ---- state (guarded by lock) ----

    private class Challenge(
        val token: String,
        val userId: String,
        val target: String,
        val code: String?,
        val expiresAt: Instant,
        val pendingDeviceId: String? = null,
        var used: Boolean = false,
    )

    private class JoinCode(val circleId: String, val code: String, val expiresAt: Instant, var used: Boolean = false)

    private val users = LinkedHashMap<String, UserDto>()
    private val recoveryHashes = HashMap<String, String>()
    private val devices = LinkedHashMap<String, DeviceDto>()
    private val sessions = HashMap<String, SessionDto>() // by access token
    private val phoneCodes = HashMap<String, Challenge>() // by user id
    private val emailChallenges = HashMap<String, Challenge>()
    private val recoveryChallenges = HashMap<String, Challenge>() // code == null: recovery-code-hash kind
    private val circles = LinkedHashMap<String, CircleDto>()
    private val memberships = ArrayList<CircleMembershipDto>()
    private val joinCodes = HashMap<String, JoinCode>()
    private val invites = LinkedHashMap<String, TrustInviteDto>()
    private val contacts = ArrayList<TrustedContactDto>()
    private val checkIns = ArrayList<Pair<String, VenueCheckInDto>>() // (userId, check-in)
    private val incidents = LinkedHashMap<String, SafetyIncidentDto>()
    private val events = HashMap<String, MutableList<SafetyEventDto>>()
    private val journeys = LinkedHashMap<String, JourneySessionDto>()
    private val notifications = LinkedHashMap<String, Pair<String, NotificationDto>>() // id -> (userId, dto)
    private val packets = LinkedHashMap<String, RelayPacketDto>()

    // ---- HTTP plumbing ----

    private class Call(val session: SessionDto?, val params: List<String>, val body: String)

    private class Route(val method: String, val pattern: List<String>, val open: Boolean, val handler: (Call) -> String)

    private val routes = ArrayList<Route>()

    private fun get(path: String, handler: (Call) -> String) {
        routes += Route("GET", path.split('/'), false, handler)
    }

    private fun post(path: String, open: Boolean = false, handler: (Call) -> String) {
        routes += Route("POST", path.split('/'), open, handler)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val (status, text) = try {
            val body = exchange.requestBody.use { it.readBytes().decodeToString() }
            200 to dispatch(exchange, path, body)
        } catch (e: HttpError) {
            e.status to errorJson(e.message)
        } catch (e: Exception) {
            500 to errorJson(e.toString())
        }
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        val line = "${exchange.requestMethod} $path -> $status"
        log += line
        println("[backend] $line")
    }

    private fun errorJson(message: String?) =
        json.encodeToString(JsonObject(mapOf("error" to JsonPrimitive(message ?: "error"))))

    private fun dispatch(exchange: HttpExchange, path: String, body: String): String {
        if (apiKey != null && exchange.requestHeaders.getFirst("x-api-key") != apiKey) {
            throw HttpError(401, "missing or wrong x-api-key")
        }
        // Mounted at "/": anything before the "v1" segment (a base-path prefix) is ignored.
        val raw = path.split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
        val segments = raw.drop(raw.indexOf("v1").coerceAtLeast(0))
        val matching = routes.filter { r ->
            r.pattern.size == segments.size && r.pattern.indices.all { r.pattern[it] == "{}" || r.pattern[it] == segments[it] }
        }
        if (matching.isEmpty()) throw HttpError(404, "no route for $path")
        val route = matching.firstOrNull { it.method == exchange.requestMethod }
            ?: throw HttpError(405, "method ${exchange.requestMethod} not allowed on $path")
        val params = route.pattern.indices.filter { route.pattern[it] == "{}" }.map { segments[it] }
        return synchronized(lock) {
            val session = if (route.open) null else authenticate(exchange)
            route.handler(Call(session, params, body))
        }
    }

    private fun authenticate(exchange: HttpExchange): SessionDto {
        val header = exchange.requestHeaders.getFirst("Authorization")
            ?: throw HttpError(401, "missing bearer token")
        val token = header.removePrefix("Bearer").trim()
        val session = sessions[token] ?: throw HttpError(401, "unknown session")
        if (Instant.parse(session.expiresAt).isBefore(now())) throw HttpError(401, "session expired")
        return session
    }

    private inline fun <reified T> Call.read(): T = try {
        json.decodeFromString<T>(body.ifBlank { "{}" })
    } catch (e: IllegalArgumentException) {
        throw HttpError(400, "bad request body: ${e.message?.lineSequence()?.firstOrNull()}")
    }

    private inline fun <reified T> ok(value: T): String = json.encodeToString(value)

    private val Call.uid: String get() = session?.userId ?: throw HttpError(401, "no session")
    private val Call.user: UserDto get() = users.getValue(uid)

    private fun need(condition: Boolean, message: String) {
        if (!condition) throw HttpError(400, message)
    }

    private fun notFound(what: String): Nothing = throw HttpError(404, "$what not found")

    // ---- helpers ----

    private fun now(): Instant = clock.instant()

    private fun newId(prefix: String) = "$prefix-${UUID.randomUUID()}"

    private fun token(): String = ByteArray(24).also(random::nextBytes)
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun sixDigits(): String = "%06d".format(random.nextInt(1_000_000))

    /** "C-" (circle) or "T-" (trust) plus six characters, as the app's own codes, so it infers the kind. */
    private fun uniqueCode(prefix: String): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val code = prefix + (1..6).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
            if (code !in joinCodes && invites.values.none { it.inviteCode == code }) return code
        }
    }

    private fun checkEmail(email: String) = need(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email), "invalid email address")

    private fun mail(to: String, subject: String, code: String, challengeToken: String?) {
        val mail = Mail(to, subject, code, "$subject: dein Code lautet $code", challengeToken)
        sentMail += mail
        println("[backend] MAIL to=$to subject=\"$subject\" code=$code")
    }

    private fun sendPhoneCode(user: UserDto) {
        val phone = user.phoneNumber ?: return
        // The app has no field for the SMS code and always sends "000000", so that is the code texted.
        val challenge = Challenge(token(), user.id, phone, "000000", now() + Duration.ofHours(24))
        phoneCodes[user.id] = challenge
        mail(phone, "SMS-Code fuer deine Telefonnummer", challenge.code!!, null)
    }

    /** 409 once used, 400 when expired or the code is wrong (a wrong code leaves it usable). */
    private fun redeem(challenge: Challenge, code: String?) {
        if (challenge.used) throw HttpError(409, "code already used")
        need(!now().isAfter(challenge.expiresAt), "code expired")
        need(challenge.code == null || challenge.code == code?.trim(), "wrong code")
        challenge.used = true
    }

    private fun addDevice(
        userId: String, label: String, publicKey: String, signingPublicKey: String?, signedPreKey: String?,
        signedPreKeySignature: String?, pushToken: String?, status: String,
    ): DeviceDto {
        need(label.isNotBlank() && publicKey.isNotBlank(), "device label and publicKey are required")
        val device = DeviceDto(
            id = newId("dev"), userId = userId, label = label.trim(), publicKey = publicKey,
            signingPublicKey = signingPublicKey, signedPreKey = signedPreKey,
            signedPreKeySignature = signedPreKeySignature, pushToken = pushToken?.ifBlank { null }, status = status,
        )
        devices[device.id] = device
        return device
    }

    private fun newSession(userId: String, deviceId: String): SessionDto {
        val session = SessionDto(newId("ses"), token(), token(), userId, deviceId, "ACTIVE", (now() + Duration.ofDays(30)).toString())
        sessions[session.accessToken] = session
        return session
    }

    private fun completeRecovery(challengeToken: String, code: String?): String {
        val challenge = recoveryChallenges[challengeToken] ?: notFound("recovery challenge")
        redeem(challenge, code)
        val device = devices.getValue(challenge.pendingDeviceId!!).copy(status = "ACTIVE")
        devices[device.id] = device
        return ok(AuthRegisterResponse(users.getValue(challenge.userId), device, newSession(challenge.userId, device.id)))
    }

    private fun Call.ownDevice(deviceId: String): DeviceDto =
        devices[deviceId]?.takeIf { it.userId == uid } ?: notFound("device $deviceId")

    private fun membersOf(circleId: String?): Set<String> =
        memberships.filter { it.circleId == circleId && it.status == "ACTIVE" }.map { it.userId }.toSet()

    private fun circlesOf(userId: String): List<CircleDto> =
        circles.values.filter { userId in membersOf(it.id) }

    private fun contactsOf(userId: String): Set<String> =
        contacts.filter { it.ownerUserId == userId }.map { it.contactUserId }.toSet()

    /** Trusted contacts plus members of every circle the user is in, never the user. */
    private fun safetyRecipients(userId: String): Set<String> =
        contactsOf(userId) + circlesOf(userId).flatMap { membersOf(it.id) } - userId

    private fun Call.memberCircle(circleId: String): CircleDto =
        circles[circleId]?.takeIf { uid in membersOf(it.id) } ?: notFound("circle $circleId")

    private fun addMember(circleId: String, userId: String, role: String) {
        memberships += CircleMembershipDto(newId("mem"), circleId, userId, role, "ACTIVE")
    }

    private fun circleDetail(circleId: String) =
        CircleDetailDto(circles.getValue(circleId), memberships.filter { it.circleId == circleId })

    private fun link(ownerUserId: String, contactUserId: String) {
        if (contacts.none { it.ownerUserId == ownerUserId && it.contactUserId == contactUserId }) {
            contacts += TrustedContactDto(newId("con"), ownerUserId, contactUserId, users.getValue(contactUserId).pseudonym, "ACTIVE")
        }
    }

    private fun addNotification(userId: String, type: String, title: String, body: String, incidentId: String?) {
        val dto = NotificationDto(newId("ntf"), incidentId, type, title, body, "DELIVERED", now().toString())
        notifications[dto.id] = userId to dto
    }

    private fun notifySafety(userId: String, type: String, title: String, body: String, incidentId: String?, extra: Set<String> = emptySet()) {
        (safetyRecipients(userId) + extra - userId).forEach { addNotification(it, type, title, body, incidentId) }
    }

    private fun addEvent(incidentId: String, type: String, note: String?) {
        events.getOrPut(incidentId) { ArrayList() } += SafetyEventDto(newId("evt"), incidentId, type, note, now().toString())
    }

    private fun incidentDetail(incident: SafetyIncidentDto) =
        IncidentDetailResponse(incident, events[incident.id].orEmpty().toList(), emptyList())

    private fun SafetyIncidentDto.toListItem() = SafetyIncidentListItemDto(
        id, userId, deviceId, status, severity, localOnly, nextAction, nextUserAction, connectivityStage, lastKnownLocation,
    )

    private fun createIncident(call: Call, status: String, severity: String): String {
        val request = call.read<CreateIncidentRequest>()
        val user = call.user
        val sos = status == "SOS_TRIGGERED"
        val incident = SafetyIncidentDto(
            id = newId("inc"), userId = user.id, deviceId = call.session!!.deviceId, status = status,
            severity = severity, localOnly = request.localOnly, nextAction = "Trusted contacts notified",
            nextUserAction = if (sos) "Remain visible and wait for acknowledgement." else "Stay reachable and keep moving.",
            connectivityStage = "server", lastKnownLocation = request.lastKnownLocation?.ifBlank { null },
        )
        incidents[incident.id] = incident
        val note = listOfNotNull(incident.lastKnownLocation, request.sessionId?.let { "journey $it" }).joinToString("; ")
        addEvent(incident.id, status, note.ifBlank { null })
        val where = incident.lastKnownLocation?.let { " Letzter Standort: $it." } ?: ""
        notifySafety(
            user.id, "INCIDENT_ALERT",
            if (sos) "SOS von ${user.pseudonym}" else "Panikmodus: ${user.pseudonym}",
            (if (sos) "${user.pseudonym} braucht Hilfe." else "${user.pseudonym} hat den Panikmodus aktiviert.") + where,
            incident.id,
        )
        return ok(incidentDetail(incident))
    }

    // ---- routes: exactly NoirApi's ----

    init {
        post("v1/auth/register", open = true) { c ->
            val r = c.read<RegisterRequest>()
            need(r.pseudonym.isNotBlank(), "pseudonym is required")
            val email = r.email?.trim()?.ifBlank { null }?.also(::checkEmail)
            val user = UserDto(newId("usr"), r.pseudonym.trim(), r.phoneNumber?.trim()?.ifBlank { null }, phoneVerified = false, email = email)
            val device = addDevice(user.id, r.deviceLabel, r.publicKey, r.signingPublicKey, r.signedPreKey, r.signedPreKeySignature, r.pushToken, "ACTIVE")
            users[user.id] = user
            r.recoveryCodeHash?.ifBlank { null }?.let { recoveryHashes[user.id] = it }
            sendPhoneCode(user)
            ok(AuthRegisterResponse(user, device, newSession(user.id, device.id)))
        }
        post("v1/auth/refresh", open = true) { c ->
            val r = c.read<RefreshRequest>()
            val old = sessions.values.firstOrNull { it.refreshToken == r.refreshToken } ?: throw HttpError(401, "unknown refresh token")
            sessions.remove(old.accessToken)
            ok(newSession(old.userId, old.deviceId))
        }
        post("v1/auth/phone/verify") { c ->
            val r = c.read<VerifyPhoneRequest>()
            val challenge = phoneCodes[c.uid] ?: throw HttpError(400, "no phone verification pending")
            redeem(challenge, r.verificationCode)
            val user = c.user.copy(phoneVerified = true)
            users[user.id] = user
            ok(user)
        }
        post("v1/auth/email/start") { c ->
            val email = c.read<StartEmailRequest>().email?.trim()?.ifBlank { null } ?: c.user.email
                ?: throw HttpError(400, "no email address")
            checkEmail(email)
            val challenge = Challenge(token(), c.uid, email, sixDigits(), now() + Duration.ofMinutes(15))
            emailChallenges[challenge.token] = challenge
            mail(email, "Bestaetige deine E-Mail-Adresse", challenge.code!!, challenge.token)
            ok(EmailChallengeResponse(challenge.token, email, challenge.expiresAt.toString()))
        }
        post("v1/auth/email/verify") { c ->
            val r = c.read<VerifyEmailRequest>()
            val challenge = emailChallenges[r.challengeToken]?.takeIf { it.userId == c.uid } ?: notFound("email challenge")
            redeem(challenge, r.verificationCode)
            val user = c.user.copy(email = challenge.target, emailVerified = true, emailVerifiedAt = now().toString())
            users[user.id] = user
            ok(user)
        }
        get("v1/auth/me") { c ->
            val uid = c.uid
            val contactIds = contactsOf(uid)
            val active = devices.values.filter { it.status == "ACTIVE" }
            ok(
                MeResponse(
                    user = c.user,
                    devices = devices.values.filter { it.userId == uid },
                    contacts = contacts.filter { it.ownerUserId == uid },
                    circles = circlesOf(uid),
                    trustedDevices = active.filter { it.userId in contactIds },
                    globalChatDevices = active.filter { it.userId != uid },
                ),
            )
        }
        post("v1/auth/recovery/challenge", open = true) { c ->
            val r = c.read<StartRecoveryRequest>()
            val user = users.values.lastOrNull { it.pseudonym == r.pseudonym.trim() && recoveryHashes[it.id] == r.recoveryCodeHash }
                ?: notFound("account for this pseudonym and recovery code")
            val device = addDevice(user.id, r.deviceLabel, r.publicKey, r.signingPublicKey, r.signedPreKey, r.signedPreKeySignature, r.pushToken, "PENDING")
            val challenge = Challenge(token(), user.id, user.pseudonym, null, now() + Duration.ofMinutes(15), device.id)
            recoveryChallenges[challenge.token] = challenge
            ok(RecoveryChallengeResponse(challenge.token, device.id, challenge.expiresAt.toString()))
        }
        post("v1/auth/recovery/complete", open = true) { c ->
            completeRecovery(c.read<CompleteRecoveryRequest>().challengeToken, null)
        }
        post("v1/auth/recovery/email/start", open = true) { c ->
            val r = c.read<StartEmailRecoveryRequest>()
            val email = r.email.trim()
            val user = users.values.lastOrNull { it.pseudonym == r.pseudonym.trim() && it.email.equals(email, ignoreCase = true) }
                ?: notFound("account for this pseudonym and email")
            val device = addDevice(user.id, r.deviceLabel, r.publicKey, r.signingPublicKey, r.signedPreKey, r.signedPreKeySignature, r.pushToken, "PENDING")
            val challenge = Challenge(token(), user.id, email, sixDigits(), now() + Duration.ofMinutes(15), device.id)
            recoveryChallenges[challenge.token] = challenge
            mail(user.email!!, "Konto-Wiederherstellung", challenge.code!!, challenge.token)
            ok(RecoveryChallengeResponse(challenge.token, device.id, challenge.expiresAt.toString()))
        }
        post("v1/auth/recovery/email/complete", open = true) { c ->
            val r = c.read<CompleteEmailRecoveryRequest>()
            completeRecovery(r.challengeToken, r.verificationCode)
        }
        post("v1/devices/{}/keys/rotate") { c ->
            val r = c.read<RotateDeviceKeysRequest>()
            need(r.publicKey.isNotBlank(), "publicKey is required")
            val device = c.ownDevice(c.params[0])
            val rotated = device.copy(
                publicKey = r.publicKey,
                signingPublicKey = r.signingPublicKey ?: device.signingPublicKey,
                signedPreKey = r.signedPreKey ?: device.signedPreKey,
                signedPreKeySignature = r.signedPreKeySignature ?: device.signedPreKeySignature,
                keyBundleVersion = device.keyBundleVersion + 1,
            )
            devices[rotated.id] = rotated
            ok(rotated)
        }
        post("v1/devices/{}/push-token") { c ->
            val r = c.read<UpdatePushTokenRequest>()
            need(r.pushToken.isNotBlank(), "pushToken is required")
            val device = c.ownDevice(c.params[0]).copy(pushToken = r.pushToken)
            devices[device.id] = device
            ok(device)
        }
        post("v1/relay/packets") { c ->
            val r = c.read<RelayPacketRequest>()
            need(r.packetId.isNotBlank() && r.envelopeType.isNotBlank() && r.payloadCiphertext.isNotEmpty(), "packetId, envelopeType and payloadCiphertext are required")
            need(r.ttlSeconds > 0, "ttlSeconds must be positive")
            val stamp = now().toString()
            packets[r.packetId]?.let { old ->
                val seen = old.copy(relayCount = old.relayCount + 1, lastSeenAt = stamp, gatewayReached = old.gatewayReached || r.gatewayReached)
                packets[seen.packetId] = seen
                return@post ok(RelayPacketResponse(seen, deduplicated = true))
            }
            val packet = RelayPacketDto(
                r.packetId, r.incidentId, r.envelopeType, r.priority, r.ttlSeconds, r.payloadCiphertext,
                r.gatewayReached, 1, r.recipientClass, stamp, stamp,
            )
            packets[packet.packetId] = packet
            // A gateway may bridge someone else's envelope: the author (if known) decides "contacts".
            val sender = r.senderUserId?.takeIf { it in users } ?: c.uid
            val circle = r.targetCircleId?.let { circles[it] }
            val recipients = (when {
                r.targetUserIds.isNotEmpty() -> r.targetUserIds.filter { it in users }.toSet()
                circle != null -> membersOf(circle.id)
                r.recipientClass.equals("GLOBAL", ignoreCase = true) -> users.keys.toSet()
                r.recipientClass.equals("LOCAL_GROUP", ignoreCase = true) -> safetyRecipients(sender)
                else -> contactsOf(sender)
            }) - sender - c.uid - setOfNotNull(r.senderUserId)
            val downlink = MeshRelayDownlinkPayload(
                packetId = r.packetId, envelopeType = r.envelopeType, recipientClass = r.recipientClass,
                senderUserId = r.senderUserId ?: c.uid, senderDeviceId = r.senderDeviceId ?: c.session!!.deviceId,
                targetCircleId = r.targetCircleId, targetUserIds = r.targetUserIds, transportVersion = r.transportVersion,
                contentHash = r.contentHash, payloadCiphertext = r.payloadCiphertext, roomId = r.targetCircleId,
                roomName = circle?.name, packetCreatedAt = stamp,
            )
            val body = "MESH:" + Base64.getEncoder().encodeToString(json.encodeToString(downlink).toByteArray())
            val title = when (r.envelopeType.uppercase()) {
                "CHAT" -> "Mesh Chat"
                "CONTEXT" -> if (circle != null) "Circle Context" else "Friend Context"
                "SOS" -> "Mesh SOS"
                else -> "Mesh Status"
            }
            val incidentId = r.incidentId?.takeIf { it in incidents }
            recipients.forEach { addNotification(it, "MESH_RELAY", title, body, incidentId) }
            ok(RelayPacketResponse(packet, deduplicated = false))
        }
        get("v1/circles") { c -> ok(circlesOf(c.uid)) }
        post("v1/circles") { c ->
            val r = c.read<CreateCircleRequest>()
            need(r.name.isNotBlank(), "name is required")
            val circle = CircleDto(newId("cir"), c.uid, r.name.trim(), "ACTIVE")
            circles[circle.id] = circle
            addMember(circle.id, c.uid, "OWNER")
            // Ids that are not users here (e.g. the app's local placeholder contacts) are skipped.
            r.memberUserIds.distinct().filter { it != c.uid && it in users }.forEach { addMember(circle.id, it, "MEMBER") }
            ok(circleDetail(circle.id))
        }
        post("v1/circles/{}/codes") { c ->
            val circle = c.memberCircle(c.params[0])
            val minutes = c.read<CreateCircleCodeRequest>().expiresInMinutes ?: 10
            need(minutes in 1..10_080, "expiresInMinutes must be between 1 and 10080")
            val code = JoinCode(circle.id, uniqueCode("C-"), now() + Duration.ofMinutes(minutes.toLong()))
            joinCodes[code.code] = code
            ok(CircleJoinCodeDto(circle.id, code.code, code.expiresAt.toString(), "ACTIVE"))
        }
        post("v1/circles/join") { c ->
            val key = c.read<JoinCircleByCodeRequest>().code.trim().uppercase()
            val code = joinCodes[key] ?: notFound("circle code")
            if (code.used) throw HttpError(409, "circle code already used")
            need(!now().isAfter(code.expiresAt), "circle code expired")
            // A member redeeming a code of their own circle leaves it unused.
            if (c.uid !in membersOf(code.circleId)) {
                code.used = true
                addMember(code.circleId, c.uid, "MEMBER")
            }
            ok(circleDetail(code.circleId))
        }
        get("v1/trust/contacts") { c -> ok(contacts.filter { it.ownerUserId == c.uid }) }
        post("v1/trust/invites") { c ->
            val invitee = c.read<CreateTrustInviteRequest>().inviteeUserId?.trim()?.ifBlank { null }
            if (invitee != null) {
                if (invitee !in users) notFound("user $invitee")
                need(invitee != c.uid, "cannot invite yourself")
            }
            val invite = TrustInviteDto(newId("inv"), c.uid, invitee, uniqueCode("T-"), "PENDING")
            invites[invite.id] = invite
            ok(invite)
        }
        post("v1/trust/invites/accept") { c ->
            val r = c.read<AcceptTrustInviteRequest>()
            val key = r.inviteCode?.trim()?.uppercase()?.ifBlank { null }
            need(!r.inviteId.isNullOrBlank() || key != null, "inviteId or inviteCode is required")
            val invite = r.inviteId?.let { invites[it] } ?: key?.let { k -> invites.values.firstOrNull { it.inviteCode == k } }
                ?: notFound("trust invite")
            if (invite.status == "ACCEPTED") throw HttpError(409, "trust invite already used")
            need(invite.inviterUserId != c.uid, "cannot accept your own invite")
            if (invite.inviteeUserId != null && invite.inviteeUserId != c.uid) notFound("trust invite")
            invites[invite.id] = invite.copy(inviteeUserId = c.uid, status = "ACCEPTED")
            link(invite.inviterUserId, c.uid)
            link(c.uid, invite.inviterUserId)
            ok(AcceptTrustInviteResponse(invite.id, invite.inviterUserId, c.uid, "ACCEPTED"))
        }
        post("v1/venues/check-ins") { c ->
            val sessionId = c.read<VenueCheckInRequest>().venueSessionId.trim()
            need(sessionId.isNotEmpty(), "venueSessionId is required")
            val venue = sessionId.substringBefore(':')
            val checkIn = VenueCheckInDto(newId("chk"), "venue-${venue.lowercase()}", sessionId, "Venue $venue")
            checkIns += c.uid to checkIn
            ok(checkIn)
        }
        get("v1/safety/incidents") { c -> ok(incidents.values.filter { it.userId == c.uid }.map { it.toListItem() }) }
        get("v1/safety/incidents/{}") { c ->
            val incident = incidents[c.params[0]]?.takeIf { it.userId == c.uid || c.uid in safetyRecipients(it.userId) }
                ?: notFound("incident ${c.params[0]}")
            ok(incidentDetail(incident))
        }
        post("v1/safety/incidents/sos") { c -> createIncident(c, "SOS_TRIGGERED", "critical") }
        post("v1/safety/incidents/panic") { c -> createIncident(c, "PANIC_ARMED", "high") }
        post("v1/safety/incidents/{}/events") { c ->
            val r = c.read<UpdateIncidentRequest>()
            val type = r.type.trim().uppercase()
            need(type.isNotEmpty(), "type is required")
            val incident = incidents[c.params[0]]?.takeIf { it.userId == c.uid } ?: notFound("incident ${c.params[0]}")
            val cancelling = type.startsWith("CANCEL") && incident.status != "CANCELLED"
            val updated = incident.copy(
                status = if (cancelling) "CANCELLED" else incident.status,
                nextAction = if (cancelling) "Incident closed" else incident.nextAction,
                nextUserAction = if (cancelling) null else incident.nextUserAction,
                localOnly = r.localOnly ?: incident.localOnly,
                connectivityStage = if (r.gatewayReached == true) "gateway" else incident.connectivityStage,
            )
            incidents[updated.id] = updated
            addEvent(updated.id, type, null)
            if (cancelling) {
                val name = c.user.pseudonym
                notifySafety(c.uid, "RESOLUTION_UPDATE", "Entwarnung von $name", "$name hat den Alarm zurueckgenommen.", updated.id)
            }
            ok(incidentDetail(updated))
        }
        post("v1/safety/journeys") { c ->
            val r = c.read<StartJourneyRequest>()
            need(r.originLabel.isNotBlank() && r.destinationLabel.isNotBlank(), "originLabel and destinationLabel are required")
            need(r.etaMinutes in 1..1440, "etaMinutes must be between 1 and 1440")
            val circleId = r.circleId?.ifBlank { null }?.also { c.memberCircle(it) }
            val journey = JourneySessionDto(
                id = newId("jrn"), userId = c.uid, circleId = circleId, originLabel = r.originLabel.trim(),
                destinationLabel = r.destinationLabel.trim(), etaMinutes = r.etaMinutes, status = "ACTIVE",
                selectedCircleIds = listOfNotNull(circleId),
            )
            journeys[journey.id] = journey
            ok(journey)
        }
        post("v1/safety/journeys/{}/arrive") { c ->
            val journey = journeys[c.params[0]]?.takeIf { it.userId == c.uid } ?: notFound("journey ${c.params[0]}")
            if (journey.status == "ARRIVED") return@post ok(journey)
            val arrived = journey.copy(status = "ARRIVED")
            journeys[arrived.id] = arrived
            val name = c.user.pseudonym
            notifySafety(
                c.uid, "RESOLUTION_UPDATE", "$name ist sicher angekommen",
                "Heimweg nach ${journey.destinationLabel} beendet.", null, membersOf(journey.circleId),
            )
            ok(arrived)
        }
        get("v1/notifications") { c -> ok(notifications.values.filter { it.first == c.uid }.map { it.second }) }
        post("v1/notifications/{}/ack") { c ->
            val entry = notifications[c.params[0]]?.takeIf { it.first == c.uid } ?: notFound("notification ${c.params[0]}")
            val acked = entry.second.copy(status = "ACKNOWLEDGED")
            notifications[acked.id] = entry.first to acked
            ok(acked)
        }
    }
}

/** `--port N` (default 0: a free port) and `--api-key K`; binds 127.0.0.1 and blocks. */
fun main(args: Array<String>) {
    var port = 0
    var apiKey: String? = null
    var i = 0
    fun usage(): Nothing {
        System.err.println("usage: BackendStandInKt [--port N] [--api-key KEY]")
        kotlin.system.exitProcess(2)
    }
    while (i < args.size) {
        when (args[i]) {
            "--port" -> port = args.getOrNull(++i)?.toIntOrNull() ?: usage()
            "--api-key" -> apiKey = args.getOrNull(++i)?.takeIf { it.isNotBlank() } ?: usage()
            else -> usage()
        }
        i++
    }
    val server = BackendStandIn(port, apiKey).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Backend stand-in listening on ${server.baseUrl}" + if (apiKey != null) " (x-api-key required)" else "")
    Thread.currentThread().join()
}
