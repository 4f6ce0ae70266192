package com.brinoro.sevilla;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.getcapacitor.MessageHandler;
import com.google.android.gms.location.Geofence;
import com.renretec.cordova.geofence.ReceiveTransitionsReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.RestApiStandIn;

/**
 * Plays the hosts of the app in tests: the page's JavaScript, which posts to MainActivity's
 * bridge, and Play services, which sends geofence transitions.
 */
public class Page {
    public final MainActivity activity;
    private final MessageHandler bridge;
    private int lastCallbackId;

    public Page() {
        RecordingWebView.scripts.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    public static RestApiStandIn startApi() throws Exception {
        return RestApiStandIn.start(Path.of("stubs/api-data.json"));
    }

    /**
     * The nine settings that the page hands in, pointing at the API stand-in.
     */
    public static Object[] settings(String url, String accessToken, String refreshToken) {
        return new Object[]{null, accessToken, refreshToken, "sevilla-app", "sevilla-secret", url, url, "SEVILLA", "es"};
    }

    /**
     * Calls a Capacitor plugin method and returns the call's id.
     */
    public String callPlugin(String pluginId, String method) throws Exception {
        String id = String.valueOf(++lastCallbackId);
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
                .put("methodName", method).put("options", new JSONObject()).toString());
        return id;
    }

    /**
     * Calls a Cordova plugin action and returns the call's id.
     */
    public String callCordova(String service, String action, Object... args) throws Exception {
        String id = "GeofencePlugin" + (++lastCallbackId);
        bridge.postMessage(new JSONObject().put("type", "cordova").put("callbackId", id).put("service", service)
                .put("action", action).put("actionArgs", new JSONArray(args).toString()).toString());
        return id;
    }

    /**
     * Waits for the answer to the call: Capacitor's script, or Cordova's callback from its id on.
     */
    public String answer(String callbackId) {
        String cordovaId = "'" + callbackId + "'";
        String[] found = new String[1];
        await(() -> (found[0] = script("\"callbackId\":\"" + callbackId + "\"", cordovaId)) != null);
        int start = found[0].indexOf(cordovaId);
        return start < 0 ? found[0] : found[0].substring(start, found[0].indexOf(");", start));
    }

    /**
     * The first script run in the page that holds one of the given texts.
     */
    public static String script(String... texts) {
        for (String script : RecordingWebView.scripts) {
            for (String text : texts) {
                if (script.contains(text)) {
                    return script;
                }
            }
        }
        return null;
    }

    /**
     * Hands the receiver the broadcast that Play services sends for a transition of the geofences.
     */
    public static void transition(Context context, int transition, String... geofenceIds) {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : geofenceIds) {
            Geofence geofence = new Geofence.Builder().setRequestId(id).setCircularRegion(37.38, -5.99, 100)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        Intent intent = new Intent(context, ReceiveTransitionsReceiver.class)
                .putExtra("gms_error_code", -1)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", new Location("gps"));
        new ReceiveTransitionsReceiver().onReceive(context, intent);
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds. Off Android,
     * Retrofit answers on OkHttp's threads, so wait for the last effect of an answer.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
