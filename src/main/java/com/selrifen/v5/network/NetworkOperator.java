/*
 * Wraps a Retrofit interface for the SDK server. init builds the client once from a base URL in
 * the app's manifest meta-data, and each public method enqueues one call with the given callback.
 * A custom callback executor posts every result to the main looper. The instance is a process-wide
 * singleton, and init must run before any call, since api is null until then and a call would
 * throw NullPointerException. quickLogin and clientGetPaymentConfig also rely on the stored
 * application context, for a device id and for the package name.
 */
package com.selrifen.v5.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.selrifen.v5.commons.GamotaPreferencesHelper;

import java.util.concurrent.Executor;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The SDK server's calls. The server's address is the manifest meta-data "SelriFen_ApiUrl";
 * answers arrive on the main thread.
 */
public class NetworkOperator {
    private static final NetworkOperator INSTANCE = new NetworkOperator();
    private Api api;
    private Context context;

    public static NetworkOperator getInstance() {
        return INSTANCE;
    }

    public NetworkOperator init(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
        // The client is built only on the first init. Later calls replace the context but keep the
        // first base URL.
        if (api == null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            api = new Retrofit.Builder()
                    .baseUrl(readBaseUrl(this.context))
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // Retrofit's callback executor decides where onResponse and onFailure
                            // run. Posting to the main looper lets callbacks touch views directly.
                            mainHandler.post(command);
                        }
                    })
                    .build()
                    .create(Api.class);
        }
        return this;
    }

    private static String readBaseUrl(Context context) {
        try {
            // Reads the string meta-data from the application info. Retrofit requires the base URL
            // to end in "/", so that relative paths such as "user/login" resolve beneath it, and
            // it throws IllegalArgumentException otherwise.
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("SelriFen_ApiUrl");
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup of the app's own package is not expected to fail. If it does, the exception
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public void login(String username, String password, CancelableCallback<ResponseBody> callback) {
        api.login(username, password).enqueue(callback);
    }

    public void quickLogin(CancelableCallback<ResponseBody> callback) {
        // The device id comes from the preferences helper, which is initialized with the stored
        // context on every call.
        api.quickLogin(GamotaPreferencesHelper.getInstance().init(context).getGmoDeviceId()).enqueue(callback);
    }

    public void loginFacebook(String token, CancelableCallback<ResponseBody> callback) {
        api.loginFacebook(token).enqueue(callback);
    }

    public void loginGoogle(String token, CancelableCallback<ResponseBody> callback) {
        api.loginGoogle(token).enqueue(callback);
    }

    public void register(String username, String password, String email, CancelableCallback<ResponseBody> callback) {
        api.register(username, password, email).enqueue(callback);
    }

    public void saveEventTracking(String eventKey, String eventParams, CancelableCallback<ResponseBody> callback) {
        // The event parameters travel as one string field, and any encoding inside it is up to the
        // caller.
        api.saveEventTracking(eventKey, eventParams).enqueue(callback);
    }

    public void getClientSettings(CancelableCallback<ResponseBody> callback) {
        api.getClientSettings().enqueue(callback);
    }

    public void getUserInfo(String accessToken, CancelableCallback<ResponseBody> callback) {
        api.getUserInfo(accessToken).enqueue(callback);
    }

    public void updateUserInfo(String accessToken, String data, String oldPassword, CancelableCallback<ResponseBody> callback) {
        // The token, the new data and the old password are all sent as form fields in one POST.
        api.updateUserInfo(accessToken, data, oldPassword).enqueue(callback);
    }

    public void clientGetPaymentConfig(CancelableCallback<ResponseBody> callback) {
        // The app's own package name is sent so the server returns the payment settings for this
        // app.
        api.clientGetPaymentConfig(context.getPackageName()).enqueue(callback);
    }

    public void confirmPayment(String data, String signature, String state, String target,
                               CancelableCallback<ResponseBody> callback) {
        // The argument order here is data, signature, state, target, which differs from
        // logReceiptConfirm, where signature comes last.
        api.confirmPayment(data, signature, state, target).enqueue(callback);
    }

    public void logReceiptConfirm(String data, String state, String target, String signature,
                                  CancelableCallback<ResponseBody> callback) {
        api.logReceiptConfirm(data, state, target, signature).enqueue(callback);
    }

    interface Api {
        @FormUrlEncoded
        @POST("user/login")
        Call<ResponseBody> login(@Field("username") String username, @Field("password") String password);

        @FormUrlEncoded
        @POST("user/quick_login")
        Call<ResponseBody> quickLogin(@Field("device_id") String deviceId);

        @FormUrlEncoded
        @POST("user/login_facebook")
        Call<ResponseBody> loginFacebook(@Field("fb_token") String token);

        @FormUrlEncoded
        @POST("user/login_google")
        Call<ResponseBody> loginGoogle(@Field("google_token") String token);

        @FormUrlEncoded
        @POST("user/register")
        Call<ResponseBody> register(@Field("username") String username, @Field("password") String password,
                                    @Field("email") String email);

        @FormUrlEncoded
        @POST("event/tracking")
        Call<ResponseBody> saveEventTracking(@Field("event_key") String eventKey,
                                             @Field("event_params") String eventParams);

        @GET("client/settings")
        Call<ResponseBody> getClientSettings();

        /**
         * The access token is sent in the query string, not in a body.
         */
        @GET("user/info")
        Call<ResponseBody> getUserInfo(@Query("access_token") String accessToken);

        @FormUrlEncoded
        @POST("user/update")
        Call<ResponseBody> updateUserInfo(@Field("access_token") String accessToken, @Field("data") String data,
                                          @Field("old_password") String oldPassword);

        @GET("payment/config")
        Call<ResponseBody> clientGetPaymentConfig(@Query("package_name") String packageName);

        @FormUrlEncoded
        @POST("payment/confirm")
        Call<ResponseBody> confirmPayment(@Field("data") String data, @Field("signature") String signature,
                                          @Field("state") String state, @Field("target") String target);

        @FormUrlEncoded
        @POST("payment/log_receipt")
        Call<ResponseBody> logReceiptConfirm(@Field("data") String data, @Field("state") String state,
                                             @Field("target") String target, @Field("signature") String signature);
    }
}
