package com.brinoro.sevilla;

import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RestApiStandIn;

/**
 * The README's start command (outside the default test run): starts the API stand-in on
 * 127.0.0.1 and MainActivity, then plays the page and Play services, printing what goes back to
 * the page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        RestApiStandIn api = Page.startApi();
        System.out.println("API stand-in at " + api.url());
        Page page = new Page();

        print("setApiCredentials", page.answer(page.callCordova("GeofencePlugin", "setApiCredentials",
                Page.settings(api.url(), "expired", "user-refresh-token"))));
        print("getAccessToken", page.answer(page.callCordova("GeofencePlugin", "getAccessToken")));
        print("getCredentials", page.answer(page.callPlugin("SharedWebCredentialsPlugin", "getCredentials")));

        Page.await(() -> page.activity.getSharedPreferences("geofence_prefs", 0).contains("last_geo_sync"));
        Page.transition(page.activity.getApplicationContext(), Geofence.GEOFENCE_TRANSITION_ENTER, "cathedral");
        Page.await(() -> api.visits().size() == 1);
        print("transition event", Page.script("onTransitionReceived"));
        System.out.println("visit received by the API: " + api.visits().get(0));
        api.stop();
    }

    private static void print(String what, String answer) {
        System.out.println(what + " -> " + answer);
    }
}
