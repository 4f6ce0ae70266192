package com.renretec.cordova.geofence.api;

import com.renretec.cordova.geofence.Gson;
import com.renretec.cordova.geofence.api.model.ApiCredentials;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the API clients: builds Retrofit on a subclass's URL, adding its headers to every
 * request.
 */
public abstract class RetrofitGenerator {
    protected final ApiCredentials apiCredentials;
    private ApiEndpoints apiEndpoints;

    protected RetrofitGenerator(ApiCredentials apiCredentials) {
        this.apiCredentials = apiCredentials;
    }

    /**
     * Throws IllegalArgumentException when the URL is not one that Retrofit takes as a base (it
     * must end in a slash).
     */
    protected void initRetrofit() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder();
                    for (Map.Entry<String, String> header : getRequestHeaders().entrySet()) {
                        request.header(header.getKey(), header.getValue());
                    }
                    return chain.proceed(request.build());
                })
                .build();
        apiEndpoints = new Retrofit.Builder()
                .baseUrl(getApiUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(Gson.get()))
                .build()
                .create(ApiEndpoints.class);
    }

    protected ApiEndpoints getApiEndpoints() {
        return apiEndpoints;
    }

    protected abstract String getApiUrl();

    protected abstract Map<String, String> getRequestHeaders();
}
