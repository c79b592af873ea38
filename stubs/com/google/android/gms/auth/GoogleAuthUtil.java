// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): OAuth tokens. A token is granted for any account of type
// "com.google" that Android's AccountManager holds: "token-" + account name, whatever the scope.
// An account it doesn't hold gives GoogleAuthException; a null or empty account name gives
// IllegalArgumentException. There is no token cache, so clearToken has nothing to do.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        // No main-thread check here, unlike the library, whose getToken throws
        // IllegalStateException when called on the main thread.
        if (accountName == null || accountName.isEmpty()) {
            throw new IllegalArgumentException("Account name must not be empty");
        }
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "token-" + accountName;
            }
        }
        throw new GoogleAuthException("Unknown account: " + accountName);
    }

    /** Same as getToken; the extras, sync authority and sync bundle are not needed. */
    public static String getTokenWithNotification(Context context, String accountName, String scope,
            Bundle extras, String authority, Bundle syncBundle)
            throws IOException, UserRecoverableNotifiedException, GoogleAuthException {
        return getToken(context, accountName, scope);
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
