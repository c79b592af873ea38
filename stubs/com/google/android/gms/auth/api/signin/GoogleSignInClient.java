// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): starts a sign-in: Android's own account chooser, limited to
// "com.google" accounts.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;

public final class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null,
                new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
    }
}
