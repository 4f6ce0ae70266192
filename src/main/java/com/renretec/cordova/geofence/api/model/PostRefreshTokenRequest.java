package com.renretec.cordova.geofence.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the OAuth token endpoint. A null refresh token is left out of the JSON.
 */
public class PostRefreshTokenRequest {

    @Expose
    @SerializedName("client_id")
    String clientId;

    @Expose
    @SerializedName("client_secret")
    String clientSecret;

    @Expose
    @SerializedName("grant_type")
    String grantType;

    @Expose
    @SerializedName("refresh_token")
    String refreshToken;

    public PostRefreshTokenRequest(String clientId, String clientSecret, String grantType, String refreshToken) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.grantType = grantType;
        this.refreshToken = refreshToken;
    }
}
