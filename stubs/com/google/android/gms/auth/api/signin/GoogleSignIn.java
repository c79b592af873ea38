// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): sign-in. Being signed in means the device has a Google account:
// the last signed-in account is the first "com.google" account AccountManager holds, else null.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        return accounts.length > 0 ? new GoogleSignInAccount(accounts[0]) : null;
    }
}
