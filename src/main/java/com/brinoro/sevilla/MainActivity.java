/*
 * Runs the app's Capacitor activity and registers SharedWebCredentialsPlugin before super.onCreate
 * builds the bridge that loads the page.
 */
package com.brinoro.sevilla;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SharedWebCredentialsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
