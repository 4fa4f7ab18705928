package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for Facebook Login (not part of this project). A login asks the login service
 * (whoever answers ACTION_LOGIN: a test plays it) with the permissions wanted; the access token
 * comes from the extras of the result intent it answers with, and a cancelled result is a cancel.
 * The token is the current one until logOut.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 64206;
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** Result extras: the token and its user, or an error text. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ERROR = "error";

    private static LoginManager instance;
    private AccessToken currentToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED || data == null) {
                callback.onCancel();
                return;
            }
            String error = data.getStringExtra(EXTRA_ERROR);
            String token = data.getStringExtra(EXTRA_ACCESS_TOKEN);
            String userId = data.getStringExtra(EXTRA_USER_ID);
            if (error != null || token == null || userId == null) {
                callback.onError(new FacebookException(error != null ? error : "no access token"));
                return;
            }
            currentToken = new AccessToken(token, userId);
            callback.onSuccess(new LoginResult(currentToken));
        });
    }

    public void logOut() {
        currentToken = null;
    }
}
