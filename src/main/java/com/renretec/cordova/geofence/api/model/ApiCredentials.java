/*
 * Holds, in mutable form, everything the HTTP clients read: two host URLs, the client id and
 * secret, the program key, the language, three tokens and a token expiry. Each field has a Gson
 * key, so the same object can be read from or written as JSON under those names. @Expose also
 * covers Gson setups that skip unmarked fields. PlatformApi reads the client id, secret, refresh
 * token and platform URL, while AppLevelBrinoroApi reads the app token, program key and api URL.
 */
package com.renretec.cordova.geofence.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiCredentials  {

    @Expose
    @SerializedName("cnq_app_token")
    String appToken;

    @Expose
    @SerializedName("cnq_access_token")
    String accessToken;

    /**
     * The constructor does not set this, so it stays 0 until setTokenValidUntil or JSON parsing
     * supplies a value. Its unit is not fixed by this class.
     */
    @Expose
    @SerializedName("token_valid_until")
    long accessTokenValidUntil;

    @Expose
    @SerializedName("cnq_refresh_token")
    String refreshToken;

    @Expose
    @SerializedName("cnq_client_id")
    String clientId;

    @Expose
    @SerializedName("cnq_client_secret")
    String clientSecret;

    @Expose
    @SerializedName("cnq_platform_url")
    String platformUrl;

    @Expose
    @SerializedName("cnq_api_url")
    String apiUrl;

    @Expose
    @SerializedName("cnq_program_key")
    String programKey;

    @Expose
    @SerializedName("cnq_current_lang")
    String currentLanguage;

    /**
     * The argument order differs from the field order: refreshToken comes third, right after
     * accessToken. Every parameter is a String, so swapped arguments still compile.
     */
    public ApiCredentials(
            String appToken,
            String accessToken,
            String refreshToken,
            String clientId,
            String clientSecret,
            String platformUrl,
            String apiUrl,
            String programKey,
            String currentLanguage
            ) {
        this.appToken = appToken;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.platformUrl = platformUrl;
        this.apiUrl = apiUrl;
        this.programKey = programKey;
        this.currentLanguage = currentLanguage;
    }

    @Override
    public String toString() {
        // Lists every field, including the numeric expiry in quotes. Null fields print as the text
        // null.
        return "ApiCredentials{" +
                "appToken='" + appToken + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", accessTokenValidUntil='" + accessTokenValidUntil + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", clientId='" + clientId + '\'' +
                ", clientSecret='" + clientSecret + '\'' +
                ", platformUrl='" + platformUrl + '\'' +
                ", apiUrl='" + apiUrl + '\'' +
                ", programKey='" + programKey + '\'' +
                ", currentLanguage='" + currentLanguage + '\'' +
                '}';
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    public String getPlatformUrl() {
        return platformUrl;
    }

    public String getProgramKey() {
        return programKey;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * The getter and setter say TokenValidUntil, while the field is accessTokenValidUntil and the
     * JSON key is token_valid_until.
     */
    public long getTokenValidUntil() {
        return accessTokenValidUntil;
    }

    /**
     * Each setter replaces one field and does no checks, so null and empty strings are accepted.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setCurrentLanguage(String currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    public void setPlatformUrl(String platformUrl) {
        this.platformUrl = platformUrl;
    }

    public void setProgramKey(String programKey) {
        this.programKey = programKey;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setTokenValidUntil(long accessTokenValidUntil) {
        this.accessTokenValidUntil = accessTokenValidUntil;
    }

}
