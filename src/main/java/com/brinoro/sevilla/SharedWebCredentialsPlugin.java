/*
 * Exposes one Capacitor call that asks Google Play services for a saved password credential and
 * returns it to the JavaScript side as an object with account, password and domain fields. The
 * request runs asynchronously, and the PluginCall is completed from the completion listener,
 * either with that object or with the task's exception message.
 */
package com.brinoro.sevilla;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

@NativePlugin
public class SharedWebCredentialsPlugin extends Plugin {
    @PluginMethod
    public void getCredentials(final PluginCall call) {
        // Password login is the only credential kind enabled, so only saved username and password
        // pairs are requested.
        CredentialRequest credentialRequest = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();
        CredentialsClient credentialsClient = Credentials.getClient(this.bridge.getActivity());
        credentialsClient.request(credentialRequest).addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {
            @Override
            public void onComplete(Task<CredentialRequestResponse> task) {
                if (task.isSuccessful()) {
                    Credential credential = task.getResult().getCredential();
                    JSObject res = new JSObject();
                    res.put("account", credential.getId());
                    res.put("password", credential.getPassword());
                    // The domain field is filled from the credential's account type, not from a
                    // host name.
                    res.put("domain", credential.getAccountType());
                    call.success(res);
                    return;
                }
                call.error(task.getException().getMessage());
            }
        });
    }
}
