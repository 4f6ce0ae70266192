// Stand-in for Google's saved-password service (a sign-in service, not rebuilt): it answers from
// the passwords saved on the device in Android's AccountManager.
package com.google.android.gms.auth.api.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CredentialsClient {
    private final Context context;

    CredentialsClient(Context context) {
        this.context = context;
    }

    /**
     * Completes with the first account that has a password, or fails when none is saved.
     */
    public Task<CredentialRequestResponse> request(CredentialRequest request) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : request.passwordLoginSupported ? accountManager.getAccounts() : new Account[0]) {
            String password = accountManager.getPassword(account);
            if (password != null) {
                return Tasks.forResult(new CredentialRequestResponse(new Credential(account.name, password, account.type)));
            }
        }
        return Tasks.forException(new Exception("No saved credential on this device"));
    }
}
