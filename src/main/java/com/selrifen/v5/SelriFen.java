package com.selrifen.v5;

import android.app.Activity;
import android.content.Intent;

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

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * The SDK's entry point for the game: configure it with the game's activity and a callback, then
 * open its screens.
 */
public class SelriFen {
    private static final SelriFen INSTANCE = new SelriFen();

    public GMOSDKCallback sdkCallback;
    private Activity activity;
    private boolean autoShowLoginDialog = true;
    private FloatingButton floatingButton;

    public static SelriFen getInstance() {
        return INSTANCE;
    }

    public void setAutoShowLoginDialog(boolean autoShowLoginDialog) {
        this.autoShowLoginDialog = autoShowLoginDialog;
    }

    public void configure(Activity activity, GMOSDKCallback callback) {
        this.activity = activity;
        this.sdkCallback = callback;
        EventBus.getDefault().register(this);
        final GamotaPreferencesHelper preferencesHelper = GamotaPreferencesHelper.getInstance().init(activity);
        NetworkOperator.getInstance().init(activity).getClientSettings(new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null && jsonObject.optBoolean("status") && jsonObject.has("data")) {
                    preferencesHelper.setClientSettings(jsonObject.optJSONObject("data"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
        if (autoShowLoginDialog) {
            showLoginView();
        }
    }

    public void showLoginView() {
        Intent intent = new Intent(activity, BaseActivity.class);
        intent.putExtra("fragment", "Entry");
        intent.putExtra("viewPagerCurentItem", 0);
        activity.startActivity(intent);
    }

    /**
     * The account screen on its payment tab for a signed-in user, the sign-in screen otherwise.
     */
    public void showPaymentView() {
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
        return new EncryptedPreferences.Builder(activity).withEncryptionPassword(BaseFragment.ENCRYPTION_PASSWORD).build();
    }

    /**
     * Shows or hides the floating button over the configured activity, making it the first time
     * with the menu from the client settings.
     */
    public void setSDKButtonVisibility(boolean visible) {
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
            JSONArray items = new JSONArray(GamotaPreferencesHelper.getInstance().init(activity).getFloatMenu());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                menu.add(new FloatMenuModel(item.getString("type"), item.getString("title"),
                        item.optString("link"), item.optString("icon")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return menu;
    }

    public void logout() {
        session().edit().putBoolean("isLogin", false).putString("accessToken", "").apply();
        if (floatingButton != null) {
            floatingButton.setVisibility(false);
        }
        if (sdkCallback != null) {
            sdkCallback.onUserLogout("");
        }
    }

    /**
     * Releases the floating button and the SDK's registrations.
     */
    public void destroySDK() {
        if (floatingButton != null) {
            floatingButton.unRegisterSensorListener();
            floatingButton.cleanResources();
            floatingButton = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscriber(tag = "LoginSuccess")
    private void onLoginSuccess(GMOUserLoginResult result) {
        if (sdkCallback != null) {
            sdkCallback.onUserLoginSuccess(result);
        }
    }

    @Subscriber(tag = "EventLogout")
    private void onEventLogout(Boolean logout) {
        logout();
    }

    /**
     * The login screen stored the new language; the SDK's screens open in it from now on.
     */
    @Subscriber(tag = "ChangeLanguageSuccess")
    private void onChangeLanguage(String lang) {
        showLoginView();
    }
}
