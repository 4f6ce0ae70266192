/*
 * Checks SharedWebCredentialsPlugin's getCredentials call against accounts saved in Android's
 * AccountManager. An account with a password comes back as account, password and domain. An
 * account without one gives a failed answer with a message.
 */
package com.brinoro.sevilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedWebCredentialsPluginTest {

    /**
     * Sends the call, then parses the JSON payload cut from the answer script between its first
     * '{' and its last '}'.
     */
    private static JSONObject answer(Page page) throws Exception {
        String script = page.answer(page.callPlugin("SharedWebCredentialsPlugin", "getCredentials"));
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
    }

    @Test
    public void answersTheSavedPassword() throws Exception {
        Page page = new Page();
        AccountManager.get(page.activity).addAccountExplicitly(
                new Account("ana@example.com", "example.com"), "s3cret", null);

        JSONObject answer = answer(page);

        JSONObject data = answer.getJSONObject("data");
        assertEquals("ana@example.com", data.getString("account"));
        assertEquals("s3cret", data.getString("password"));
        assertEquals("example.com", data.getString("domain"));
    }

    @Test
    public void rejectsWhenNoPasswordIsSaved() throws Exception {
        Page page = new Page();
        // The account is saved with no password, so no credential can be answered.
        AccountManager.get(page.activity).addAccountExplicitly(new Account("no-password", "example.com"), null, null);

        JSONObject answer = answer(page);

        assertFalse(answer.getBoolean("success"));
        assertEquals("No saved credential on this device", answer.getJSONObject("error").getString("message"));
    }
}
