// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): a signed-in Google account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public final class GoogleSignInAccount {
    private final Account account;

    GoogleSignInAccount(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
