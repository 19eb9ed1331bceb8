/*
 * Declares the app's HTTP API as a Retrofit interface. Each method pairs one verb and path with a
 * suspend call that serializes any @Body argument and decodes the reply into the declared return
 * type. No path starts with a slash, so each one resolves beneath the base URL's path rather than
 * at the host root. None of the methods takes a header parameter, so any credentials must be
 * attached by the client that builds the implementation.
 */
package com.ixlatix.android.data.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface NoirApi {
    /**
     * Register, recovery completion and email recovery completion all decode into the same
     * AuthRegisterResponse type.
     */
    @POST("v1/auth/register")
    suspend fun register(@Body request: RegisterRequest): AuthRegisterResponse

    @POST("v1/auth/refresh")
    suspend fun refresh(@Body request: RefreshRequest): SessionDto

    @POST("v1/auth/phone/verify")
    suspend fun verifyPhone(@Body request: VerifyPhoneRequest): UserDto

    @POST("v1/auth/email/start")
    suspend fun startEmail(@Body request: StartEmailRequest): EmailChallengeResponse

    @POST("v1/auth/email/verify")
    suspend fun verifyEmail(@Body request: VerifyEmailRequest): UserDto

    /**
     * Sends no body or parameters, so which account comes back depends only on what the client
     * attaches to the request.
     */
    @GET("v1/auth/me")
    suspend fun getMe(): MeResponse

    @POST("v1/auth/recovery/challenge")
    suspend fun startRecovery(@Body request: StartRecoveryRequest): RecoveryChallengeResponse

    @POST("v1/auth/recovery/complete")
    suspend fun completeRecovery(@Body request: CompleteRecoveryRequest): AuthRegisterResponse

    @POST("v1/auth/recovery/email/start")
    suspend fun startEmailRecovery(@Body request: StartEmailRecoveryRequest): RecoveryChallengeResponse

    @POST("v1/auth/recovery/email/complete")
    suspend fun completeEmailRecovery(@Body request: CompleteEmailRecoveryRequest): AuthRegisterResponse

    /**
     * Retrofit substitutes deviceId into the path and URL-encodes it, so characters such as '/'
     * cannot add path segments.
     */
    @POST("v1/devices/{deviceId}/keys/rotate")
    suspend fun rotateDeviceKeys(@Path("deviceId") deviceId: String, @Body request: RotateDeviceKeysRequest): DeviceDto

    @POST("v1/devices/{deviceId}/push-token")
    suspend fun updatePushToken(@Path("deviceId") deviceId: String, @Body request: UpdatePushTokenRequest): DeviceDto

    @POST("v1/relay/packets")
    suspend fun ingestRelayPacket(@Body request: RelayPacketRequest): RelayPacketResponse

    /**
     * List endpoints expect a bare JSON array; a non-2xx reply makes the suspend call throw
     * instead of returning an empty list.
     */
    @GET("v1/circles")
    suspend fun listCircles(): List<CircleDto>

    @POST("v1/circles")
    suspend fun createCircle(@Body request: CreateCircleRequest): CircleDetailDto

    @POST("v1/circles/{circleId}/codes")
    suspend fun createCircleCode(@Path("circleId") circleId: String, @Body request: CreateCircleCodeRequest): CircleJoinCodeDto

    @POST("v1/circles/join")
    suspend fun joinCircleByCode(@Body request: JoinCircleByCodeRequest): CircleDetailDto

    @GET("v1/trust/contacts")
    suspend fun listContacts(): List<TrustedContactDto>

    @POST("v1/trust/invites")
    suspend fun createTrustInvite(@Body request: CreateTrustInviteRequest): TrustInviteDto

    @POST("v1/trust/invites/accept")
    suspend fun acceptTrustInvite(@Body request: AcceptTrustInviteRequest): AcceptTrustInviteResponse

    @POST("v1/venues/check-ins")
    suspend fun checkInVenue(@Body request: VenueCheckInRequest): VenueCheckInDto

    @GET("v1/safety/incidents")
    suspend fun listIncidents(): List<SafetyIncidentListItemDto>

    @GET("v1/safety/incidents/{incidentId}")
    suspend fun getIncident(@Path("incidentId") incidentId: String): IncidentDetailResponse

    /**
     * SOS and panic send the same request type and receive the same detail type, so only the path
     * distinguishes them.
     */
    @POST("v1/safety/incidents/sos")
    suspend fun triggerSos(@Body request: CreateIncidentRequest): IncidentDetailResponse

    @POST("v1/safety/incidents/panic")
    suspend fun armPanic(@Body request: CreateIncidentRequest): IncidentDetailResponse

    @POST("v1/safety/journeys")
    suspend fun startJourney(@Body request: StartJourneyRequest): JourneySessionDto

    /**
     * POST with no body; the journey id in the path is the only input.
     */
    @POST("v1/safety/journeys/{journeyId}/arrive")
    suspend fun arriveJourney(@Path("journeyId") journeyId: String): JourneySessionDto

    @POST("v1/safety/incidents/{incidentId}/events")
    suspend fun updateIncident(
        @Path("incidentId") incidentId: String,
        @Body request: UpdateIncidentRequest,
    ): IncidentDetailResponse

    @GET("v1/notifications")
    suspend fun listNotifications(): List<NotificationDto>

    /**
     * Acknowledging sends no body and replies with the full NotificationDto.
     */
    @POST("v1/notifications/{notificationId}/ack")
    suspend fun acknowledgeNotification(@Path("notificationId") notificationId: String): NotificationDto
}
