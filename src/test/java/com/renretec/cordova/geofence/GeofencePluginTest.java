/*
 * Drives GeofencePlugin through the page's Cordova calls, against a local API server started per
 * test. setApiCredentials stores the settings and starts a sync of the program's geofences;
 * getAccessToken answers a stored token or refreshes it first. Each test builds a fresh Page, and
 * stopApi stops any server a test started. TokensUtil.isTokenRefreshingInProgress is static, so it
 * is shared across calls and tests.
 */
package com.renretec.cordova.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brinoro.sevilla.Page;
import com.renretec.cordova.geofence.api.model.ApiCredentials;
import com.renretec.cordova.geofence.api.model.PostRefreshTokenResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RestApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class GeofencePluginTest {
    private RestApiStandIn api;

    @After
    public void stopApi() {
        if (api != null) {
            api.stop();
        }
    }

    /**
     * Requires the ",true,1," marker in the answer script, and the assertion message shows the
     * whole script if the marker is missing. It then parses the JSON between the first '{' and the
     * last '}'; that payload may lack access_token when no token could be had.
     */
    private static JSONObject tokenAnswer(String script) throws Exception {
        assertTrue(script, script.contains(",true,1,"));
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
    }

    @Test
    public void settingsAreStoredAndTheProgramsGeofencesSynced() throws Exception {
        api = Page.startApi();
        Page page = new Page();
        Context context = page.activity.getApplicationContext();

        String call = page.callCordova("GeofencePlugin", "setApiCredentials", Page.settings(api.url(), "a", "b"));

        assertTrue(page.answer(call).contains(",true,1,"));
        GeoNotificationManager manager = GeoNotificationManager.getInstance(context);
        // The geofences arrive after the answer, so the test polls until alcazar is stored before
        // checking it and the credentials.
        Page.await(() -> manager.getGeoNotification("alcazar") != null);
        ApiCredentials stored = VisitsUtil.getApiCredentials(context, Logger.getLogger(context));
        assertNotNull(stored.getAppToken());
        assertEquals("SEVILLA", stored.getProgramKey());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cnq_tokens_updated", false));
        // The title, frequency and radius come from the server's data for the program.
        assertEquals("Bienvenido", manager.getGeoNotification("cathedral").notificationEnter.title);
        assertEquals(Notification.Frequency.daily, manager.getGeoNotification("cathedral").notificationExit.frequency);
        assertEquals(150f, manager.getGeoNotification("alcazar").radius, 0);
    }

    @Test
    public void waitingCallsShareOneRefreshAndAValidTokenIsAnsweredAtOnce() throws Exception {
        api = Page.startApi();
        Page page = new Page();
        page.answer(page.callCordova("GeofencePlugin", "setApiCredentials", Page.settings(api.url(), "expired", "user-refresh-token")));

        // Both calls are made before either answer is read. The server removes a refresh token
        // once it is used, so a second refresh with the same token would be refused. Equal tokens
        // therefore show that the two calls shared one refresh.
        String first = page.callCordova("GeofencePlugin", "getAccessToken");
        String second = page.callCordova("GeofencePlugin", "getAccessToken");

        String token = tokenAnswer(page.answer(first)).getString("access_token");
        assertNotEquals("expired", token);
        assertEquals(token, tokenAnswer(page.answer(second)).getString("access_token"));
        // With the server stopped, this third call can only be answered from the stored token,
        // which must be the refreshed one.
        api.stop();
        assertEquals(token, tokenAnswer(page.answer(page.callCordova("GeofencePlugin", "getAccessToken"))).getString("access_token"));
    }

    @Test
    public void aRefusedRefreshAnswersNoToken() throws Exception {
        api = Page.startApi();
        Page page = new Page();
        page.answer(page.callCordova("GeofencePlugin", "setApiCredentials", Page.settings(api.url(), "expired", "revoked")));

        JSONObject answer = tokenAnswer(page.answer(page.callCordova("GeofencePlugin", "getAccessToken")));

        // The refused refresh still gets an answer, without a token, and must leave the static
        // in-progress flag cleared.
        assertFalse(answer.has("access_token"));
        assertFalse(TokensUtil.isTokenRefreshingInProgress);
    }

    @Test
    public void withoutReadableCredentialsATokenCallIsAnsweredAndATokenNotStored() throws Exception {
        Page page = new Page();
        Context context = page.activity.getApplicationContext();

        assertFalse(tokenAnswer(page.answer(page.callCordova("GeofencePlugin", "getAccessToken"))).has("access_token"));

        SharedPreferences prefs = context.getSharedPreferences("geofence_prefs", Context.MODE_PRIVATE);
        // The stored value is the JSON literal null, so there are no credentials to put a new
        // access token into. The pref must be left exactly as it was.
        prefs.edit().putString("api_credentials", "null").commit();
        VisitsUtil.storeApiCredentials(context, Gson.get().fromJson("{\"access_token\":\"t\"}", PostRefreshTokenResponse.class));
        assertEquals("null", prefs.getString("api_credentials", ""));
    }
}
