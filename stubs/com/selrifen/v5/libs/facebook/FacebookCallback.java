/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt). Login starts an activity for
 * result that a run or test answers: RESULT_OK with the extra "access_token" is a success,
 * RESULT_OK with "error" an error, anything else a cancel.
 */
package com.selrifen.v5.libs.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
