package com.velrinor.photosync;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableNotifiedException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.BackOffPolicy;
import com.google.api.client.http.ExponentialBackOffPolicy;
import com.velrinor.util.VelrinorLog;

import java.io.IOException;

/**
 * GoogleAccountCredential variant whose token call goes through
 * GoogleAuthUtil.getTokenWithNotification, so a missing grant is reported to the user as a
 * notification.
 */
public class GoogleAccountCredentialAndy extends GoogleAccountCredential
{
    private static final String TAG = "GoogleAccountCredentialAndy";

    public GoogleAccountCredentialAndy(Context context, String scopes)
    {
        super(context, scopes);
    }

    /**
     * Builds the scope string as "oauth2:" followed by the scopes joined by single spaces.
     * Example: ("s1", "s2") gives "oauth2:s1 s2".
     */
    public static GoogleAccountCredentialAndy usingOAuth2(Context context,
            String scope, String... moreScopes) {
        StringBuilder scopesBuilder = new StringBuilder();
        scopesBuilder.append("oauth2:").append(scope);
        for (String otherScope : moreScopes) {
            scopesBuilder.append(' ').append(otherScope);
        }
        return new GoogleAccountCredentialAndy(context, scopesBuilder.toString());
    }


    /**
     * Returns an OAuth 2.0 access token by calling
     * {@link GoogleAuthUtil GoogleAuthUtil.getTokenWithNotification}.
     * I/O errors are retried with exponential back-off until the back-off
     * policy stops or the thread is interrupted; authentication errors are thrown.
     *
     * @param extras extras for the future request
     * @param authority sync authority passed on to Google Play Services
     * @param syncBundle sync extras passed on to Google Play Services
     * @throws GoogleAuthException exception if authentication fails
     * @throws IOException if there is an IO error talking to Google Play
     *             Services (such as no network availability)
     */
    public final String getTokenWithNotification(Bundle extras, String authority, Bundle syncBundle)
            throws IOException, GoogleAuthException {
        // A new policy per call, so each token request starts from the initial back-off interval.
        BackOffPolicy backOff = new ExponentialBackOffPolicy();
        while (true) {
            try {
                // UserRecoverableNotifiedException extends GoogleAuthException, so its catch must
                // stay first or it would be logged as unrecoverable.
                return GoogleAuthUtil.getTokenWithNotification(getContext(),
                        getSelectedAccountName(),
                        getScope(), extras,
                        authority,
                        syncBundle);
            } catch (UserRecoverableNotifiedException e) {
                // the user has been notified to grant access: no token until then
                throw e;
            } catch (GoogleAuthException e) {

                VelrinorLog.e(TAG, "Unrecoverable authentication exception: " + e.getMessage(), e);
                throw e;
            } catch (IOException e) {
                // note that not all auth errors are recoverable with back-off
                long backOffTime = backOff.getNextBackOffMillis();
                if (backOffTime == BackOffPolicy.STOP) {
                    throw e;
                }
                try {
                    Thread.sleep(backOffTime);
                } catch (InterruptedException e1) {
                    // Restores the interrupt flag for callers, then gives up with the last I/O
                    // error.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
}
