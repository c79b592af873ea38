// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): what a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(Collections.<Scope>emptySet(), false);

    private final Set<Scope> scopes;
    private final boolean email;

    private GoogleSignInOptions(Set<Scope> scopes, boolean email) {
        this.scopes = Collections.unmodifiableSet(new LinkedHashSet<Scope>(scopes));
        this.email = email;
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<Scope>();
        private boolean email;

        public Builder(GoogleSignInOptions base) {
            scopes.addAll(base.scopes);
            email = base.email;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            Collections.addAll(scopes, more);
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, email);
        }
    }
}
