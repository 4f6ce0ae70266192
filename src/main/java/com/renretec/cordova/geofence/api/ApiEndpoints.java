/*
 * Declares the four HTTP calls as a Retrofit interface. Each method returns an unexecuted Call
 * that AppLevelBrinoroApi or PlatformApi then enqueues. Every path is relative to the base URL of
 * the Retrofit instance that builds the interface.
 */
package com.renretec.cordova.geofence.api;

import com.renretec.cordova.geofence.api.model.GetGeofencesResponse;
import com.renretec.cordova.geofence.api.model.PostRefreshTokenRequest;
import com.renretec.cordova.geofence.api.model.PostRefreshTokenResponse;
import com.renretec.cordova.geofence.api.model.PostVisitRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

interface ApiEndpoints {

    /**
     * PlatformApi uses this one call for both token grants. The grant type travels in the request
     * body, not in the path.
     */
    @POST("oauth/v2/token")
    Call<PostRefreshTokenResponse> refreshToken(@Body PostRefreshTokenRequest body);

    /**
     * Returns a raw ResponseBody, so no model is parsed from the reply.
     */
    @POST("app/customer/visit")
    Call<ResponseBody> sendVisit(@Body PostVisitRequest body);

    @GET("app/geofences/{programKey}")
    Call<GetGeofencesResponse> getGeofences(@Path("programKey") String programKey);

    /**
     * Returns a single item, not the wrapping list. The id fills the path segment.
     */
    @GET("app/geofence/{geofenceId}")
    Call<GetGeofencesResponse.GetGeofencesResponseItem> getGeofenceById(@Path("geofenceId") String geofenceId);

}
