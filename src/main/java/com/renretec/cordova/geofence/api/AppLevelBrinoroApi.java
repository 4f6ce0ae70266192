/*
 * Reads geofences. Each public method takes a Retrofit Callback, builds its call through
 * getApiEndpoints() and enqueues it, so the result reaches the callback asynchronously instead of
 * being returned. The credentials supply the host, the program key and the bearer app token.
 */
package com.renretec.cordova.geofence.api;

import com.renretec.cordova.geofence.api.model.ApiCredentials;
import com.renretec.cordova.geofence.api.model.GetGeofencesResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Callback;

public class AppLevelBrinoroApi extends RetrofitGenerator {

    public AppLevelBrinoroApi(ApiCredentials apiCredentials) {
        super(apiCredentials);
        // Called only after super(...) has received the credentials that the overrides below read.
        initRetrofit();
    }

    public void getGeofences(Callback<GetGeofencesResponse> callback) {
        // The program key comes from the credentials, not from the caller.
        getApiEndpoints().getGeofences(apiCredentials.getProgramKey()).enqueue(callback);
    }

    public void getGeofenceById(String geofenceId, Callback<GetGeofencesResponse.GetGeofencesResponseItem> callback) {
        getApiEndpoints().getGeofenceById(geofenceId).enqueue(callback);
    }

    @Override
    protected String getApiUrl() {
        return apiCredentials.getApiUrl();
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-api-version", "3.0");
        // Sends the app token, not the access token. A null token produces the literal header
        // value "Bearer null".
        headers.put("Authorization", "Bearer " + apiCredentials.getAppToken());
        return headers;
    }

}
