// Stand-in for Google's saved-password service (a sign-in service, not rebuilt): its entry point.
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;

public class Credentials {
    public static CredentialsClient getClient(Activity activity) {
        return new CredentialsClient(activity);
    }
}
