/*
 * Validates a username, password and email typed into a registration form, sends them to the
 * server through the shared NetworkOperator, and on an accepted reply logs in straight away with
 * the username the server returned and the typed password. After a successful login, the reply's
 * account fields are written to encryptedPreferences, a GMOUserLoginResult built from them is
 * posted on the EventBus under "LoginSuccess", a sign-up event is tracked, and the hosting
 * activity is finished. initVariables must run before the register button is clicked, because it
 * creates the network operator, progress dialog and analytics instance that both requests use. The
 * progress dialog is shown before each request and dismissed as the first step of each callback.
 */
package com.selrifen.v5.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selrifen.v5.GMOFBEventTracking;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.Util;
import butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterFragment  extends BaseFragment{
    private static final String TAG = RegisterFragment.class.getSimpleName();

    //Kiểu đăng nhập được lưu lại sau khi đăng nhập thành công
    private String loginType = "login_appota";

    private EditText editUserName;
    private EditText editPassword;
    private EditText editEmail;
    private Button btnRegister;

    private FirebaseAnalytics mFirebaseAnalytics;
    private ProgressDialog progressDialog;
    private NetworkOperator networkOperator=null;
    private int firstLogin=0;

    public static RegisterFragment newInstance(){
        return new RegisterFragment();
    }
    @Override
    public void initVariables() {
        // Falls back to 0 when the key has never been stored.
        firstLogin=encryptedPreferences.getInt("firstLogin",0);
        networkOperator= NetworkOperator.getInstance().init(mContext);
        progressDialog=new ProgressDialog(mContext);
        // Not cancelable, so back or an outside touch cannot hide it while a request runs; only
        // dimissDialog closes it.
        progressDialog.setCancelable(false);
        mFirebaseAnalytics=FirebaseAnalytics.getInstance(mContext);
    }

    @Override
    public void loadData() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParent=inflater.inflate(R.layout.com_gamota_fragment_register,container,false);
        ButterKnife.bind(this,mParent);

        editUserName=ButterKnife.findById(mParent,R.id.com_gamota_edit_username);
        editPassword=ButterKnife.findById(mParent,R.id.com_gamota_editPassword);
        editEmail=ButterKnife.findById(mParent,R.id.com_gamota_edit_email);
        btnRegister=ButterKnife.findById(mParent,R.id.com_gamota_btn_register);
        // A click only validates; a request is sent only when every check in doRegister passes.
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRegister();
            }
        });

        return mParent;
    }

    /**
     * Kiểm tra dữ liệu nhập vào rồi đăng ký tài khoản
     */
    private void doRegister() {
        // Matches any single whitespace character; find() below rejects a password with one
        // anywhere, e.g. "abc def".
        Pattern pattern = Pattern.compile("\\s");
        // Checks run in order and stop at the first failure, which takes focus and shows an inline
        // error; the username must be 6 to 16 characters inclusive, so "abcde" (5) and any
        // 17-character name fail.
        if(editUserName.getText().toString().length() < 6 || editUserName.getText().toString().length() > 16){
            // Making the field focusable in touch mode lets requestFocus move the cursor there on
            // a touch device.
            editUserName.setFocusableInTouchMode(true);
            editUserName.requestFocus();
            editUserName.setError(mContext.getString(R.string.username_characters));
        } else if(editPassword.getText().toString().length() < 6){
            editPassword.setFocusableInTouchMode(true);
            editPassword.requestFocus();
            editPassword.setError(mContext.getString(R.string.password_characters));
        } else  if(pattern.matcher(editPassword.getText().toString()).find()){
            editPassword.setFocusableInTouchMode(true);
            editPassword.requestFocus();
            editPassword.setError(mContext.getString(R.string.password_contain_white_space));
        } else if(TextUtils.isEmpty(editEmail.getText().toString())){
            editEmail.setFocusableInTouchMode(true);
            editEmail.requestFocus();
            editEmail.setError(mContext.getString(R.string.email_empty));
        } else if(!Patterns.EMAIL_ADDRESS.matcher(editEmail.getText().toString()).matches()){
            editEmail.setFocusableInTouchMode(true);
            editEmail.requestFocus();
            editEmail.setError(mContext.getString(R.string.email_invalid));
        } else {
            register();
        }

    }

    /**
     * Gọi api đăng ký
     */
    private void register() {
        // Without a connection only the generic toast is shown and no request or dialog is
        // started.
        if(!Util.isNetworkConnected(mContext)){
            showErrorDefault();
            return;
        }

        showDialog();
        networkOperator.register(editUserName.getText().toString(), editPassword.getText().toString(), editEmail.getText().toString(), new CancelableCallback<ResponseBody>(TAG) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();
                JSONObject jsonObject= JsonUtil.getResponseData(response);
                if(jsonObject!=null){
                    try {
                        // Success needs both "status" true and "error_code" 0; a missing key makes
                        // getBoolean or getInt throw, which the catch turns into the generic
                        // toast.
                        boolean status=jsonObject.getBoolean("status");
                        int error_code=jsonObject.getInt("error_code");
                        if(status && error_code==0){
                            // Logs in with the username from the server reply, not the typed
                            // field, and reads the password from the field again at reply time.
                            RegisterFragment.this.login(jsonObject.getString("username"),editPassword.getText().toString());
                        } else {
                            showErrorWithMessage(jsonObject.getString("message"));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        showErrorDefault();
                    }

                }
            }

            @Override
            public void onFailure(Throwable error) {
                dimissDialog();
                error.printStackTrace();
                showErrorDefault();
            }
        });
    }


    /**
     * Gọi api đăng nhập cho user sau khi đăng ký thành công
     * @param userName
     * @param password
     */
    private void login(String userName,String password) {
        if(!Util.isNetworkConnected(mContext)){
            // Unlike register, a missing connection here shows a dialog rather than a toast.
            ErrorNotifier.showErrorDialog(mContext,mContext.getString(R.string.no_network_connection));
            return;
        }
        showDialog();
        loginType="login_appota";
        networkOperator.login(userName, password,new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();
                JSONObject jsonObject=JsonUtil.getResponseData(response);
                if(jsonObject!=null){
                    try {
                        boolean status=jsonObject.getBoolean("status");
                        int error_code=jsonObject.getInt("error_code");
                        if(status==true && error_code==0){
                            // If the reply wraps the account fields in "data", that object is
                            // passed on; otherwise loginSuccess reads the top-level object.
                            if(jsonObject.has("data")){
                                jsonObject=jsonObject.getJSONObject("data");
                            }
                            // loginSuccess throws JSONException on a missing field; the catch
                            // below shows the generic toast and the activity stays open.
                            loginSuccess(jsonObject);
                        } else {
                            showErrorWithMessage(jsonObject.getString("message"));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        showErrorDefault();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                dimissDialog();
                error.printStackTrace();
                showErrorDefault();
            }
        });
    }


    /**
     * Nếu đăng nhập thành công thì cập nhật các thông tin liên quan
     * @param jsonObject
     * @throws JSONException
     */
    private void loginSuccess(JSONObject jsonObject) throws JSONException {
        // Every getString in this chain runs before apply, so a missing field throws before
        // anything is saved, leaving earlier login state unchanged.
        encryptedPreferences.edit()
                .putString("accessToken",jsonObject.getString("access_token"))
                .putString("userId",jsonObject.getString("user_id"))
                .putString("userName",jsonObject.getString("username"))
                .putString("userEmail",jsonObject.getString("email"))
                .putString("loginType", loginType)
                .putBoolean("isLogin",true).apply();

        GMOUserLoginResult callbackdata = new GMOUserLoginResult();
        callbackdata.setUserName(jsonObject.getString("username"));
        callbackdata.setLoginType(loginType);
        callbackdata.setUserId(jsonObject.getString("user_id"));
        callbackdata.setEmail(jsonObject.getString("email"));
        callbackdata.setAccessToken(jsonObject.getString("access_token"));
        // Records the package of the host app the SDK runs in.
        callbackdata.setPackageName(mContext.getPackageName());
        GMOFBEventTracking.trackSignUp(mFirebaseAnalytics);
        // Posted under the "LoginSuccess" tag; only subscribers registered for that tag receive
        // it.
        EventBus.getDefault().post(callbackdata,"LoginSuccess");
        getActivity().finish();
    }

    /**
     * Show layout waiting
     */
    private void showDialog(){
        // Skips the call when already showing, so consecutive requests never stack dialogs.
        if(progressDialog!=null && !progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    /**
     * Ẩn layout waiting
     */
    private void dimissDialog(){
        // Does nothing when the dialog is already hidden, so both callbacks can call it
        // unconditionally.
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Show thông báo lỗi mặc định
     */
    private void showErrorDefault(){
        // One fixed message covers connection loss, request failures and replies that cannot be
        // parsed.
        ErrorNotifier.showErrorToast(mContext,"Có lỗi xảy ra, vui lòng thử lại");
    }

    /**
     * Show thông báo lỗi truyền vào message
     * @param message
     */
    private void  showErrorWithMessage(String message){
        ErrorNotifier.showErrorToast(mContext,message);
    }
}
