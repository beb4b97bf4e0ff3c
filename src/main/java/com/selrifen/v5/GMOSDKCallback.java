/*
 * Callbacks the game implements to hear from SelriFen: login and logout, share outcomes, closed
 * screens, payments and phone number updates.
 */
package com.selrifen.v5;

import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.GMOUserLoginResult;

/**
 * What the SDK tells the game.
 */
public interface GMOSDKCallback {
    void onUserLoginSuccess(GMOUserLoginResult result);

    /**
     * SelriFen.logout passes an empty string here.
     */
    void onUserLogout(String customInfo);

    void onShareFacebookFail(GMOUserLoginResult result);

    void onShareFacebookSuccess(GMOUserLoginResult result);

    void onCloseLoginView();

    void onClosePaymentView();

    void onPaymentSuccess(GMOPaymentResult paymentResult, String packageId);

    void onUpdatePhonenumber(String customInfo);
}
