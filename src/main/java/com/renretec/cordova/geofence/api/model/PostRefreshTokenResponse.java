package com.renretec.cordova.geofence.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the OAuth token endpoint. An app-level token comes without a refresh token.
 */
public class PostRefreshTokenResponse {

    @Expose
    @SerializedName("access_token")
    String accessToken;

    @Expose
    @SerializedName("refresh_token")
    String refreshToken;

    @Expose
    @SerializedName("expires_in")
    long secondsValidFor;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getSecondsValidFor() {
        return secondsValidFor;
    }
}
