/*
 * Declares a Retrofit service of suspend HTTP calls to the alert-system backend, and every call
 * sends the user's token as the wf_token query parameter. The hello, signIn and signOut calls all
 * hit the same hello path and differ only in which query parameters they send, with the event
 * parameter telling sign-in and sign-out apart. Alert settings are read with one GET and written
 * with PUT at three scopes: general, current location and a single spot. A spot's settings are
 * removed with a DELETE. Calls with no return type ignore the response body, but Retrofit still
 * throws for a non-2xx response.
 */
package com.calvarix.android.alerts

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface AlertSystemService {
    @GET("wxengine/rest/alertsystem/hello")
    suspend fun hello(
        @Query("wf_token") wfToken: String,
        @Query("fcm_registration_id") fcmRegistrationId: String,
        @Query("lat") latitude: Double,
        @Query("lon") longitude: Double,
        @Query("location_name") locationName: String,
        @Query("device_name") deviceName: String,
        @Query("timezone_name") timeZoneName: String,
    )

    /**
     * Uses the same path as hello, but the event parameter defaults to "signin" so callers can
     * leave it out, and no timezone_name is sent.
     */
    @GET("wxengine/rest/alertsystem/hello")
    suspend fun signIn(
        @Query("wf_token") wfToken: String,
        @Query("fcm_registration_id") fcmRegistrationId: String,
        @Query("lat") latitude: Double,
        @Query("lon") longitude: Double,
        @Query("location_name") locationName: String,
        @Query("device_name") deviceName: String,
        @Query("event") event: String = "signin",
    )

    /**
     * Sends only the token, the registration id and the event "signout", with no location.
     */
    @GET("wxengine/rest/alertsystem/hello")
    suspend fun signOut(
        @Query("wf_token") wfToken: String,
        @Query("fcm_registration_id") fcmRegistrationId: String,
        @Query("event") event: String = "signout",
    )

    @GET("wxengine/rest/alertsystem/userAlertSettings")
    suspend fun getUserAlertSettings(
        @Query("wf_token") wfToken: String,
        @Query("fcm_registration_id") fcmRegistrationId: String,
    ): UserAlertSettingsResponse

    @PUT("wxengine/rest/alertsystem/userAlertSettings")
    suspend fun updateUserAlertSettings(
        @Query("wf_token") wfToken: String,
        @Body request: UpdateUserAlertSettingsRequest,
    )

    @PUT("wxengine/rest/alertsystem/userAlertSettings/currentLocation")
    suspend fun updateUserAlertSettingsCurrentLocation(
        @Query("wf_token") wfToken: String,
        @Body request: UpdateUserAlertSettingsRequest,
    )

    /**
     * The spot id replaces {spot_id} in the path, so each spot's settings have their own URL.
     */
    @PUT("wxengine/rest/alertsystem/userAlertSettings/spot/{spot_id}")
    suspend fun updateUserAlertSettingsForSpot(
        @Path("spot_id") spotId: Int,
        @Query("wf_token") wfToken: String,
        @Body request: UpdateUserAlertSettingsRequest,
    )

    /**
     * Besides the spot in the path, the alert_type query parameter is required and is passed
     * through as the given string.
     */
    @DELETE("wxengine/rest/alertsystem/userAlertSettings/spot/{spot_id}")
    suspend fun deleteUserAlertSettingsForSpot(
        @Path("spot_id") spotId: Int,
        @Query("wf_token") wfToken: String,
        @Query("alert_type") alertType: String,
    )
}
