/*
 * Once the view exists, loads the signed-in user's profile with the stored access token and fills
 * the username, email and phone fields from the reply's "data" object. The same reply also goes
 * out as a broadcast, limited to this package, that carries fullname, username and avatar.
 */
package com.selrifen.v5.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * The account screen's info tab: the signed-in user's profile, read-only. The profile also goes
 * to the account screen's header through the "com.gamota.sdk.get.userinfo" broadcast.
 */
public class UserProfileFragment extends BaseFragment {
    private NetworkOperator networkOperator;

    @Override
    public void initVariables() {
        // Runs from onCreate, so the operator is ready before loadData runs.
        networkOperator = NetworkOperator.getInstance().init(mContext);
    }

    @Override
    public void loadData() {
        // The token defaults to an empty string when none is stored.
        networkOperator.getUserInfo(encryptedPreferences.getString("accessToken", ""), new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                // A null body, a false or missing status, or a missing root view ends the callback
                // with no change to the fields and no broadcast.
                if (jsonObject == null || !jsonObject.optBoolean("status") || mParent == null) {
                    return;
                }
                JSONObject data = jsonObject.optJSONObject("data");
                ((TextView) mParent.findViewById(R.id.com_gamota_tv_username)).setText(data.optString("username"));
                ((TextView) mParent.findViewById(R.id.com_gamota_tv_email)).setText(data.optString("email"));
                ((TextView) mParent.findViewById(R.id.com_gamota_tv_phone)).setText(data.optString("phone"));
                Intent intent = new Intent("com.gamota.sdk.get.userinfo");
                // Setting the package limits delivery to receivers in this app.
                intent.setPackage(mContext.getPackageName());
                intent.putExtra("fullname", data.optString("fullname"));
                intent.putExtra("username", data.optString("username"));
                intent.putExtra("avatar", data.optString("avatar"));
                mContext.sendBroadcast(intent);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set here, before onViewCreated calls loadData, so the callback has a view to fill.
        mParent = inflater.inflate(R.layout.com_gamota_fragment_user_profile, container, false);
        return mParent;
    }
}
