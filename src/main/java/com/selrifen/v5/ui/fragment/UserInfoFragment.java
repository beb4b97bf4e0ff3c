/*
 * Loads, shows and saves the signed-in account's profile. initVariables sets up the preferences
 * helper and the network operator. loadData then fetches the profile with the stored access token
 * and fills the username, email and phone fields. onCreateView binds the views and sets them up
 * from the force-update argument and the "shouldUpdateInfo" preference, which decides whether a
 * password is required inline or a separate change-password dialog is offered instead. The update
 * button is checked in onClick, then updateUserInfo sends a JSON payload and, on success, stores
 * the new credentials in the quick-login and encrypted preferences before finishing the host
 * activity.
 */
package com.selrifen.v5.ui.fragment;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.Util;
import butterknife.ButterKnife;
import com.selrifen.v5.libs.fancybuttons.FancyButton;
import com.selrifen.v5.libs.materialdialogs.MaterialDialog;
import com.selrifen.v5.libs.tooltip.Tooltip;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class UserInfoFragment extends BaseFragment implements View.OnClickListener {


    private ImageButton btnClose;
    private ImageButton btnHelp;
    private EditText editUserName;
    private EditText editPassword;
    private EditText editEmail;
    private EditText editPhone;
    private FancyButton btnUpdate;
    private FancyButton btnChangePass;
    private NetworkOperator networkOperator;
    /**
     * Set in onCreateView from the "shouldUpdateInfo" preference; while true, onClick refuses to
     * send an update until the inline password field has text.
     */
    private boolean requireUpdatePassword;
    /**
     * Read in initVariables with 0 as the default; a successful updateUserInfo writes 0 back to
     * the stored "firstLogin" value.
     */
    private int firstLogin;
    /**
     * Copied from the fragment arguments in onCreate; when true, onCreateView hides the close
     * button and tightens the help button's right margin.
     */
    private boolean isForceUpdate;
    private ImageView ivLogo;
    private GamotaPreferencesHelper preferenceHelper;
    private long mLastClickTime = 0;

    /**
     * onCreateView reads firstLogin, and getUserInfo, showChangePass and updateUserInfo all call
     * networkOperator, so these fields must be set before any of those run.
     */
    @Override
    public void initVariables() {
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);
        firstLogin = encryptedPreferences.getInt("firstLogin", 0);
        networkOperator = NetworkOperator.getInstance().init(mContext);
    }

    @Override
    public void loadData() {
        getUserInfo();
    }

    /**
     * Fills the form only when the reply has status true and error_code 0. All three strings are
     * read before anything is written, so a missing email, phone or username key throws
     * JSONException and leaves both the fields and the cached "phone" preference untouched. Parse
     * errors and network failures are only logged, so the user sees no message.
     */
    private void getUserInfo() {
        networkOperator.getUserInfo(encryptedPreferences.getString("accessToken", ""), new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        int code = jsonObject.getInt("error_code");
                        boolean status = jsonObject.getBoolean("status");
                        if (status && code == 0) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String email = data.getString("email");
                            String phone = data.getString("phone");
                            String username = data.getString("username");
                            encryptedPreferences.edit().putString("phone", phone).apply();
                            editUserName.setText(username);
                            editEmail.setText(email);
                            editPhone.setText(phone);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
            }

        });
    }

    public UserInfoFragment() {
        super();
    }

    /**
     * Carries isForceUpdate in the argument bundle so the value is restored with the fragment;
     * onCreate reads it back.
     */
    public static UserInfoFragment NewInstance(boolean isForceUpdate) {
        Bundle args = new Bundle();
        args.putBoolean("isForceUpdate", isForceUpdate);
        UserInfoFragment fragment = new UserInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null for an instance built with the bare constructor, so this line
        // expects the fragment to come from NewInstance.
        isForceUpdate = getArguments().getBoolean("isForceUpdate", false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_user_info, container, false);
        ButterKnife.bind(this, mParent);
        editUserName = ButterKnife.findById(mParent, R.id.com_gamota_editUserName);
        editPassword = ButterKnife.findById(mParent, R.id.com_gamota_edit_password);
        editEmail = ButterKnife.findById(mParent, R.id.com_gamota_editEmail);
        editPhone = ButterKnife.findById(mParent, R.id.com_gamota_editPhone);
        btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btn_close);
        btnHelp = ButterKnife.findById(mParent, R.id.com_gamota_btn_help);
        btnUpdate = ButterKnife.findById(mParent, R.id.com_gamota_btn_update);
        btnChangePass = ButterKnife.findById(mParent, R.id.com_gamota_btn_change_pass);
        ivLogo = ButterKnife.findById(mParent, R.id.com_gamota_logo);
        // The logo is shown only in landscape and removed from the layout in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ivLogo.setVisibility(View.VISIBLE);
        } else {
            ivLogo.setVisibility(View.GONE);
        }
        // In forced mode the close button is removed and the help button gets a 5dp right margin.
        // Otherwise close stays visible and help gets 50dp. Util converts each dp value to pixels
        // for this device before it is applied.
        if (isForceUpdate) {
            btnClose.setVisibility(View.GONE);
            int pxMarginRight = Util.convertDPToPixels(mContext, 5);
            ViewGroup.MarginLayoutParams helpLayoutParams = (ViewGroup.MarginLayoutParams) btnHelp.getLayoutParams();
            helpLayoutParams.setMargins(0, 0, pxMarginRight, 0);
            btnHelp.setLayoutParams(helpLayoutParams);
        } else {

            btnClose.setVisibility(View.VISIBLE);
            int pxMarginRight = Util.convertDPToPixels(mContext, 50);
            ViewGroup.MarginLayoutParams helpLayoutParams = (ViewGroup.MarginLayoutParams) btnHelp.getLayoutParams();
            helpLayoutParams.setMargins(0, 0, pxMarginRight, 0);
            btnHelp.setLayoutParams(helpLayoutParams);
        }
        // All four buttons route to onClick at first. For btnChangePass this is replaced further
        // down whenever the inline password field is hidden, because setOnClickListener keeps only
        // the last listener.
        btnChangePass.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        btnHelp.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        // Both values of firstLogin leave the username field editable and anchor the same
        // dismissible setup-username tooltip to it.
        if (firstLogin == 1) {
            editUserName.setEnabled(true);
            new Tooltip.Builder(editUserName)
                    .setBackgroundColor(ContextCompat.getColor(mContext, R.color.blue))
                    .setTextColor(ContextCompat.getColor(mContext, R.color.white))
                    .setTypeface(Typeface.DEFAULT_BOLD)
                    .setText(getString(R.string.com_gamota_setup_username_notice))
                    .setCancelable(true)
                    .setDismissOnClick(true)
                    .show();
        } else {
            editUserName.setEnabled(true);
            new Tooltip.Builder(editUserName)
                    .setBackgroundColor(ContextCompat.getColor(mContext, R.color.blue))
                    .setTextColor(ContextCompat.getColor(mContext, R.color.white))
                    .setTypeface(Typeface.DEFAULT_BOLD)
                    .setText(getString(R.string.com_gamota_setup_username_notice))
                    .setCancelable(true)
                    .setDismissOnClick(true)
                    .show();
        }
        // When the flag is true, the password must be entered inline and the change-password
        // button is hidden. When false, the field is hidden and the button opens the separate
        // dialog instead.
        boolean shouldUpdatePassword = encryptedPreferences.getBoolean("shouldUpdateInfo", false);
        if (shouldUpdatePassword) {
            editPassword.setVisibility(View.VISIBLE);
            btnChangePass.setVisibility(View.GONE);
            requireUpdatePassword = true;
        } else {
            editPassword.setVisibility(View.GONE);
            requireUpdatePassword = false;
            btnChangePass.setVisibility(View.VISIBLE);
            btnChangePass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showChangePass();
                }
            });
        }
        return mParent;
    }

    /**
     * Builds a standalone dialog from its own layout. Its button shares the id
     * com_gamota_btn_update but is looked up in the inflated view and never registered with
     * onClick, so it only triggers the listener set here. An empty old or new password shows the
     * generic error and sends no request.
     */
    private void showChangePass() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.com_gamota_layout_change_pass, null);
        final EditText editOldPass = view.findViewById(R.id.com_gamota_edit_old_pass);
        final EditText editNewPass = view.findViewById(R.id.com_gamota_edit_new_pass);
        FancyButton btnChangePass = view.findViewById(R.id.com_gamota_btn_update);
        final MaterialDialog materialDialog = new MaterialDialog.Builder(mContext)
                .customView(view, true)
                .negativeText(R.string.com_gamota_close)
                .build();
        // One progress dialog is reused for every attempt made while this change-password dialog
        // is open.
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        btnChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(editOldPass.getText().toString())) {
                    showErrorDefault();
                } else if (TextUtils.isEmpty(editNewPass.getText().toString())) {
                    showErrorDefault();
                } else {
                    progressDialog.show();
                    JSONObject data = new JSONObject();
                    try {
                        // The new password goes in the JSON body and the old one goes as a
                        // separate argument to updateUserInfo. The old password is what
                        // updateUserInfo in this fragment sends as null.
                        data.put("password", editNewPass.getText().toString());
                        networkOperator.updateUserInfo(encryptedPreferences.getString("accessToken", ""),
                                data.toString(), editOldPass.getText().toString(), new CancelableCallback<ResponseBody>() {
                                    @Override
                                    public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        progressDialog.dismiss();
                                        JSONObject jsonObject = JsonUtil.getResponseData(response);
                                        if (jsonObject != null) {
                                            try {
                                                int code = jsonObject.getInt("error_code");
                                                boolean status = jsonObject.getBoolean("status");
                                                // The server's message is toasted for any parsed
                                                // reply, but the dialog closes only on status true
                                                // with error_code 0, so the user can retry after a
                                                // rejection. A reply that JsonUtil cannot parse just
                                                // hides the progress dialog and shows nothing.
                                                Toast.makeText(mContext, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                                if (status && code == 0) {
                                                    materialDialog.dismiss();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                showErrorDefault();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        progressDialog.dismiss();
                                        error.printStackTrace();
                                        showErrorDefault();
                                    }
                                });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        materialDialog.show();

    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.com_gamota_btn_close) {
            getActivity().finish();
        } else if (viewId == R.id.com_gamota_btn_help) {
            showHelp(true,R.menu.menu_support_auth);
        } else if (viewId == R.id.com_gamota_btn_update) {
            String password = null;
            if (requireUpdatePassword) {
                if (TextUtils.isEmpty(editPassword.getText().toString())) {
                    ErrorNotifier.showErrorToast(mContext, "Bạn phải cập nhật mật khẩu");
                    return;
                } else {
                    password = editPassword.getText().toString();
                }
            }

            if(TextUtils.isEmpty(editEmail.getText().toString())){
                ErrorNotifier.showErrorToast(mContext, "Bạn phải cập nhật email");
            }else{
                updateUserInfo(password);
            }


        }
    }

    private void updateUserInfo(String password) {
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.show();
        String email = editEmail.getText().toString();
        String phone = "";
        JSONObject data = new JSONObject();
        try {
            if (!TextUtils.isEmpty(email)) {
                data.put("email", email);
            }
            if (!TextUtils.isEmpty(phone)) {
                data.put("phone", phone);
            }
            if (password != null) {
                data.put("password", password);
            }
            if(TextUtils.isEmpty(editUserName.getText().toString())){
                dialog.dismiss();
                ErrorNotifier.showErrorToast(mContext, "Tên đăng nhập không được để trống");
            }else{
                data.put("username",editUserName.getText().toString());
                // Passes null where showChangePass passes the old password, so this call sends
                // only the JSON fields.
                networkOperator.updateUserInfo(encryptedPreferences.getString("accessToken", ""), data.toString(), null, new CancelableCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                        dialog.dismiss();
                        JSONObject jsonObject = JsonUtil.getResponseData(response);
                        if (jsonObject != null) {
                            try {
                                // Runs for every reply that parses, before status or error_code
                                // are checked, so a rejected update still stores this value.
                                preferenceHelper.setForceUpdateInfoQuickLogin(5);
                                // A missing error_code, status or message key throws JSONException
                                // and falls into the catch, which shows the generic error.
                                int code = jsonObject.getInt("error_code");
                                boolean status = jsonObject.getBoolean("status");
                                Toast.makeText(mContext, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                // Success also clears "shouldUpdateInfo", so the next onCreateView
                                // hides the inline password and offers the change-password dialog.
                                // It resets firstLogin to 0 and stores the login type and username
                                // before closing the screen.
                                if (status && code == 0) {
                                    preferenceHelper.setQuickLoginUsername(editUserName.getText().toString());
                                    // The password is kept only when this update set one.
                                    if (password != null) {
                                        preferenceHelper.setQuickLoginPassword(password);
                                    }
                                    encryptedPreferences.edit().putBoolean("shouldUpdateInfo", false).putInt("firstLogin", 0)
                                            .putString("loginType", "login_appota")
                                            .putString("userName", editUserName.getText().toString()).apply();
                                    if (mContext != null) {
                                        getActivity().finish();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showErrorDefault();
                            }
                        } else {
                            // Unlike the change-password dialog, an unparseable reply here is
                            // reported to the user with the generic error.
                            showErrorDefault();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // The progress dialog is dismissed on failure as well as on success, so it
                        // never stays on screen after the call ends.
                        error.printStackTrace();
                        dialog.dismiss();
                        showErrorDefault();
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared generic error toast, used for failed requests, unparseable replies and empty
     * change-password fields.
     */
    private void showErrorDefault() {
        ErrorNotifier.showErrorToast(mContext, "Có lỗi xảy ra, vui lòng thử lại");
    }

    /**
     * Sends a caller-supplied message through the same notifier.
     */
    private void showErrorWithMessage(String message) {
        ErrorNotifier.showErrorToast(mContext, message);
    }
}
