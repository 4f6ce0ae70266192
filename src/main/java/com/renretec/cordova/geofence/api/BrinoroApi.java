/*
 * User-level API client: it builds Retrofit on the stored API URL and sends visit events as JSON,
 * with each request carrying API version 3.0 and the user's bearer token.
 */
package com.renretec.cordova.geofence.api;

import com.renretec.cordova.geofence.api.model.ApiCredentials;
import com.renretec.cordova.geofence.api.model.PostVisitRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Callback;

/**
 * User-level client of the API URL: it sends the user's access token.
 */
public class BrinoroApi extends RetrofitGenerator {

    public BrinoroApi(ApiCredentials apiCredentials) {
        super(apiCredentials);
        // Retrofit is built in the constructor, so a base URL that Retrofit rejects throws here,
        // not at send time.
        initRetrofit();
    }

    public void sendVisitEvent(String visitType, String eventOn, List<String> geofences, Callback<ResponseBody> callback) {
        getApiEndpoints().sendVisit(new PostVisitRequest(visitType, eventOn, geofences)).enqueue(callback);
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
        // The interceptor asks for these headers on every request, so the token is read from
        // apiCredentials each time a call is sent.
        headers.put("Authorization", "Bearer " + apiCredentials.getAccessToken());
        return headers;
    }

}
