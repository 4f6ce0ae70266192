// Stand-in for Google's saved-password service (a sign-in service, not rebuilt): a saved password.
package com.google.android.gms.auth.api.credentials;

public class Credential {
    private final String id;
    private final String password;
    private final String accountType;

    Credential(String id, String password, String accountType) {
        this.id = id;
        this.password = password;
        this.accountType = accountType;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public String getAccountType() {
        return accountType;
    }
}
