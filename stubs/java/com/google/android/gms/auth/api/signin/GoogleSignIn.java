package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Sign-In (not part of this project). The sign-in intent asks the sign-in
 * service (whoever answers ACTION_SIGN_IN: a test plays it) for an account; the account comes from
 * the extras of the result intent it answers with.
 */
public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_SCOPES = "scopes";
    /** Result extras: the account, or a non-zero status code for a failed sign-in. */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_STATUS_CODE = "status_code";
    public static final int SIGN_IN_CANCELLED = 12501;
    public static final int SIGN_IN_FAILED = 12500;

    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** No result data is a cancelled sign-in; a status code or no account id is a failed one. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Task.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "sign-in cancelled")));
        }
        int status = data.getIntExtra(EXTRA_STATUS_CODE, 0);
        String id = data.getStringExtra(EXTRA_ID);
        if (status != 0 || id == null || id.isEmpty()) {
            return Task.forException(new ApiException(new Status(status != 0 ? status : SIGN_IN_FAILED, "sign-in failed")));
        }
        lastAccount = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME));
        return Task.forResult(lastAccount);
    }
}
