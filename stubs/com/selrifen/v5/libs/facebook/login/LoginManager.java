/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt). Login starts an activity for
 * result that a run or test answers: RESULT_OK with the extra "access_token" is a success,
 * RESULT_OK with "error" an error, anything else a cancel.
 */
package com.selrifen.v5.libs.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.selrifen.v5.libs.facebook.AccessToken;
import com.selrifen.v5.libs.facebook.CallbackManager;
import com.selrifen.v5.libs.facebook.FacebookCallback;
import com.selrifen.v5.libs.facebook.FacebookException;
import com.selrifen.v5.libs.facebook.FacebookSdk;

import java.util.Collection;

public class LoginManager {
    /** The request code of the login activity. */
    public static final int LOGIN_REQUEST_CODE = 64206;
    /** The action of the login activity that a run or test answers. */
    public static final String LOGIN_ACTION = "com.facebook.stand_in.LOGIN";
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (!TextUtils.isEmpty(data.getStringExtra("error"))) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else {
                    callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"))));
                }
            }
        });
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized");
        }
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putExtra("permissions", TextUtils.join(",", permissions));
        fragment.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
