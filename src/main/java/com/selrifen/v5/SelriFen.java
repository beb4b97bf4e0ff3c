/*
 * Singleton entry point to the login and payment SDK. configure stores the game's activity and
 * callback, registers for EventBus events, applies the saved language, fetches client settings and
 * can open the login screen. Later calls use the stored activity, so configure must run first.
 * Login state lives in an encrypted preferences store that session() reads. EventBus posts from
 * the SDK's screens become GMOSDKCallback calls or a logout. destroySDK releases the floating
 * button and the event registration.
 */
package com.selrifen.v5;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.eventbus.Subscriber;
import com.selrifen.v5.model.FloatMenuModel;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.ui.BaseActivity;
import com.selrifen.v5.ui.fragment.BaseFragment;
import com.selrifen.v5.widget.FloatingButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * The SDK's entry point for the game: configure it with the game's activity and a callback, then
 * open its screens.
 */
public class SelriFen {
    /**
     * Eager singleton, so every caller shares the same activity, callback and floating button.
     */
    private static final SelriFen INSTANCE = new SelriFen();

    /**
     * Null until configure runs; logout and the login-success handler check it for null before
     * calling it.
     */
    public GMOSDKCallback sdkCallback;
    private Activity activity;
    /**
     * Read only inside configure, so it must be set before configure to stop the login screen from
     * opening.
     */
    private boolean autoShowLoginDialog = true;
    private FloatingButton floatingButton;
    /**
     * A shared no-op callback for tracking posts whose answer the SDK ignores.
     */
    private static final CancelableCallback<ResponseBody> IGNORED = new CancelableCallback<ResponseBody>() {
        @Override
        public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
        }

        @Override
        public void onFailure(Throwable error) {
        }
    };

    public static SelriFen getInstance() {
        return INSTANCE;
    }

    public void setAutoShowLoginDialog(boolean autoShowLoginDialog) {
        this.autoShowLoginDialog = autoShowLoginDialog;
    }

    public void configure(Activity activity, GMOSDKCallback callback) {
        this.activity = activity;
        this.sdkCallback = callback;
        // Registering here lets the @Subscriber methods below receive LoginSuccess, EventLogout
        // and ChangeLanguageSuccess posts; destroySDK unregisters them.
        EventBus.getDefault().register(this);
        applyLanguage();
        final GamotaPreferencesHelper preferencesHelper = GamotaPreferencesHelper.getInstance().init(activity);
        // The settings fetch is asynchronous, so until it answers, the stored settings stay in
        // use, or their defaults such as an empty float menu.
        NetworkOperator.getInstance().init(activity).getClientSettings(new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                // Only a response with status true that also carries data replaces the stored
                // settings; on any other answer, or on failure, the previous values stay.
                if (jsonObject != null && jsonObject.optBoolean("status") && jsonObject.has("data")) {
                    preferencesHelper.setClientSettings(jsonObject.optJSONObject("data"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
        // When the flag is true, the login screen opens right after the fetch starts, without
        // waiting for its answer.
        if (autoShowLoginDialog) {
            showLoginView();
        }
    }

    public void showLoginView() {
        // Opens BaseActivity with the Entry fragment name and page 0 as extras.
        Intent intent = new Intent(activity, BaseActivity.class);
        intent.putExtra("fragment", "Entry");
        intent.putExtra("viewPagerCurentItem", 0);
        activity.startActivity(intent);
    }

    /**
     * The account screen on its payment tab for a signed-in user, the sign-in screen otherwise.
     */
    public void showPaymentView() {
        // A missing isLogin key counts as signed out, so the user is sent to the sign-in screen
        // instead.
        if (!session().getBoolean("isLogin", false)) {
            showLoginView();
            return;
        }
        Intent intent = new Intent(activity, BaseActivity.class);
        intent.putExtra("fragment", "UserAbout");
        intent.putExtra("tabHostCurentItem", 0);
        intent.putExtra("packageID", "");
        activity.startActivity(intent);
    }

    private EncryptedPreferences session() {
        // A fresh handle is built on every call, using BaseFragment.ENCRYPTION_PASSWORD.
        return new EncryptedPreferences.Builder(activity).withEncryptionPassword(BaseFragment.ENCRYPTION_PASSWORD).build();
    }

    /**
     * Shows or hides the floating button over the configured activity, making it the first time
     * with the menu from the client settings.
     */
    public void setSDKButtonVisibility(boolean visible) {
        // The button is created on first use. Hiding it before it exists does nothing. The first
        // show builds it with the menu stored at that moment, so later menu changes only reach a
        // button built after destroySDK clears this one.
        if (floatingButton == null) {
            if (!visible) {
                return;
            }
            floatingButton = new FloatingButton(activity, false, false, floatMenu());
            floatingButton.commit();
        }
        floatingButton.setVisibility(visible);
    }

    private List<FloatMenuModel> floatMenu() {
        List<FloatMenuModel> menu = new ArrayList<>();
        try {
            // The stored menu is a JSON array string, which is "[]" until settings arrive; that
            // gives an empty menu.
            JSONArray items = new JSONArray(GamotaPreferencesHelper.getInstance().init(activity).getFloatMenu());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // type and title are required, while link and icon fall back to empty strings. A
                // malformed item throws, which ends the loop and keeps the items read before it.
                menu.add(new FloatMenuModel(item.getString("type"), item.getString("title"),
                        item.optString("link"), item.optString("icon")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return menu;
    }

    public void logout() {
        // Clears only the sign-in flag and the token, so the user id and names that currentUser
        // reads remain.
        session().edit().putBoolean("isLogin", false).putString("accessToken", "").apply();
        if (floatingButton != null) {
            // Only hides the button, which stays built for the next show.
            floatingButton.setVisibility(false);
        }
        if (sdkCallback != null) {
            sdkCallback.onUserLogout("");
        }
    }

    public void trackLevel(int level) {
        Bundle params = new Bundle();
        params.putInt("level", level);
        // Logged to Firebase Analytics and also posted to the SDK server as level_up with the
        // level as text; the server's answer is ignored.
        FirebaseAnalytics.getInstance(activity).logEvent("level_up", params);
        NetworkOperator.getInstance().init(activity).saveEventTracking("level_up", String.valueOf(level), IGNORED);
    }

    public void setRoleWithRoleName(String roleName, String roleId, String serverName, String serverId) {
        Bundle params = new Bundle();
        params.putString("role_name", roleName);
        params.putString("role_id", roleId);
        params.putString("server_name", serverName);
        params.putString("server_id", serverId);
        FirebaseAnalytics.getInstance(activity).logEvent("set_role", params);
        try {
            // The role goes to the server as one JSON string. If building it throws, the Firebase
            // event has already been logged but no server post is made.
            String role = new JSONObject().put("role_name", roleName).put("role_id", roleId)
                    .put("server_name", serverName).put("server_id", serverId).toString();
            NetworkOperator.getInstance().init(activity).saveEventTracking("set_role", role, IGNORED);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void shareScreenFacebook(String text) {
        shareScreen(text, "com.facebook.katana");
    }

    public void shareScreenMessenger(String text) {
        shareScreen(text, "com.facebook.orca");
    }

    /**
     * Shares a capture of the game's screen with the text to the given app; the game hears whether
     * the app took it.
     */
    private void shareScreen(String text, String appPackage) {
        try {
            View screen = activity.getWindow().getDecorView().getRootView();
            // Math.max keeps each side at least 1 pixel, because createBitmap rejects a size of 0,
            // as for a view that has not been laid out yet.
            Bitmap capture = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(capture));
            // Every share overwrites this same file in the external cache.
            File file = new File(activity.getExternalCacheDir(), "share_screen.png");
            FileOutputStream out = new FileOutputStream(file);
            capture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The file is shared through the FileProvider with this authority, and the read-grant
            // flag lets the receiving app open the URI.
            Uri uri = FileProvider.getUriForFile(activity, "com.obvifen.x3dgame.lib.fileprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").setPackage(appPackage)
                    .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, text)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // resolveActivity gives null when no activity in that package handles the intent, and
            // the code then falls through to the fail callback. Success here means only that the
            // share screen was started.
            if (share.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(share);
                sdkCallback.onShareFacebookSuccess(currentUser());
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when no app takes the intent or when writing the capture throws IOException.
        sdkCallback.onShareFacebookFail(currentUser());
    }

    /**
     * Rebuilt from the encrypted session on each call, with missing keys read as empty strings.
     * After logout, the id and names remain but the token is empty.
     */
    private GMOUserLoginResult currentUser() {
        EncryptedPreferences session = session();
        GMOUserLoginResult user = new GMOUserLoginResult();
        user.setUserId(session.getString("userId", ""));
        user.setUserName(session.getString("userName", ""));
        user.setEmail(session.getString("userEmail", ""));
        user.setLoginType(session.getString("loginType", ""));
        user.setAccessToken(session.getString("accessToken", ""));
        user.setPackageName(activity.getPackageName());
        return user;
    }

    /**
     * Releases the floating button and the SDK's registrations.
     */
    public void destroySDK() {
        if (floatingButton != null) {
            floatingButton.cleanResources();
            // Set to null so that a later setSDKButtonVisibility(true) builds a new button with
            // the current menu.
            floatingButton = null;
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this for posts tagged LoginSuccess, and the result is passed to the game
     * unchanged.
     */
    @Subscriber(tag = "LoginSuccess")
    private void onLoginSuccess(GMOUserLoginResult result) {
        if (sdkCallback != null) {
            sdkCallback.onUserLoginSuccess(result);
        }
    }

    /**
     * The Boolean payload is ignored, so any EventLogout post logs the user out.
     */
    @Subscriber(tag = "EventLogout")
    private void onEventLogout(Boolean logout) {
        logout();
    }

    /**
     * The login screen stored the new language; the SDK's screens open in it from now on.
     */
    @Subscriber(tag = "ChangeLanguageSuccess")
    private void onChangeLanguage(String lang) {
        // The language is applied again and the login screen reopened, so that screen appears in
        // the new language.
        applyLanguage();
        showLoginView();
    }

    /**
     * Puts the stored language in force for what the SDK shows over the game; its own screens
     * take it when they start.
     */
    private void applyLanguage() {
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        // Uses the stored language, or "vi" when none is saved, and updates the activity's
        // resources in place, so later lookups through them use that locale.
        configuration.setLocale(new Locale(GamotaPreferencesHelper.getInstance().init(activity).getLang()));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
