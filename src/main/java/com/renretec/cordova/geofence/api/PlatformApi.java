/*
 * Requests tokens from the platform host. Both public methods build a PostRefreshTokenRequest from
 * the client id and secret and enqueue the same refreshToken call. They differ only in the grant
 * type and in whether a refresh token is included. The reply goes to the caller's Callback, and
 * nothing here writes the returned tokens back into the credentials.
 */
package com.renretec.cordova.geofence.api;

import com.renretec.cordova.geofence.api.model.ApiCredentials;
import com.renretec.cordova.geofence.api.model.PostRefreshTokenRequest;
import com.renretec.cordova.geofence.api.model.PostRefreshTokenResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Callback;

public class PlatformApi extends RetrofitGenerator {

    public PlatformApi(ApiCredentials apiCredentials) {
        super(apiCredentials);
        initRetrofit();
    }

    public void requestAppLevelToken(Callback<PostRefreshTokenResponse> callback) {
        // Uses the client_credentials grant. The fourth argument is null because this grant sends
        // no earlier refresh token.
        PostRefreshTokenRequest tokenRequestBody = new PostRefreshTokenRequest(
                apiCredentials.getClientId(),
                apiCredentials.getClientSecret(),
                "client_credentials",
                null
        );
        getApiEndpoints().refreshToken(tokenRequestBody).enqueue(callback);
    }

    public void refreshToken(Callback<PostRefreshTokenResponse> callback) {
        // Uses the refresh_token grant and sends the stored refresh token, so getRefreshToken() is
        // expected to hold one.
        PostRefreshTokenRequest tokenRequestBody = new PostRefreshTokenRequest(
                apiCredentials.getClientId(),
                apiCredentials.getClientSecret(),
                "refresh_token",
                apiCredentials.getRefreshToken()
        );
        getApiEndpoints().refreshToken(tokenRequestBody)
                        .enqueue(callback);
    }

    @Override
    protected String getApiUrl() {
        // Uses the platform URL rather than the api URL that AppLevelBrinoroApi uses, so token
        // calls and geofence calls can go to different hosts.
        return apiCredentials.getPlatformUrl();
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Unlike AppLevelBrinoroApi, this adds no Authorization header. The client id and secret
        // travel in the body instead.
        headers.put("Content-Type", "application/json");
        headers.put("x-api-version", "3.0");
        return headers;
    }

}
