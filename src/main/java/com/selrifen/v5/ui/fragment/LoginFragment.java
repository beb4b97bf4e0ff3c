/*
 * Shows the sign-in screen and runs four ways of logging in: username and password, a device-bound
 * quick login, Facebook and Google. Each path ends in a backend call through NetworkOperator. A
 * successful reply is saved to encryptedPreferences, reported to Firebase Analytics and the
 * tracking call, and posted on the EventBus under "LoginSuccess", and then the hosting activity is
 * finished. The shared loginType field must be set before each request, because the success
 * handler reads it to label the stored session and the event. One click timestamp debounces all
 * four login buttons, and a progress dialog covers each network call. Google login goes through a
 * sign-in activity and then a background token fetch, and it may need a consent activity whose
 * result restarts that fetch.
 */
package com.selrifen.v5.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrifen.v5.GMOFBEventTracking;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.Util;
import butterknife.ButterKnife;
import com.selrifen.v5.libs.customtabshelper.CustomTabsHelperFragment;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.libs.facebook.CallbackManager;
import com.selrifen.v5.libs.facebook.FacebookCallback;
import com.selrifen.v5.libs.facebook.FacebookException;
import com.selrifen.v5.libs.facebook.FacebookSdk;
import com.selrifen.v5.libs.facebook.login.LoginManager;
import com.selrifen.v5.libs.facebook.login.LoginResult;
import com.selrifen.v5.libs.kayvannj.PermissionUtil;
import com.squareup.picasso.Picasso;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own Facebook login callback, registered with LoginManager in initVariables.
 * onSuccess, onCancel and onError below receive the Facebook outcome once onActivityResult passes
 * results into callbackManager.
 */
public class LoginFragment extends BaseFragment implements FacebookCallback<LoginResult>,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code for the Google sign-in activity. onActivityResult tells it apart from
     * REQ_SIGN_IN_REQUIRED by this value, after every result has first been handed to
     * callbackManager.
     */
    private static final int RC_SIGN_IN = 0;
    private static final String TAG = "GamotaSDK_" + LoginFragment.class.getSimpleName();
    /**
     * Request code for the consent screen that starts when the token fetch needs user approval.
     * Only a RESULT_OK return with this code restarts the fetch.
     */
    private static final int REQ_SIGN_IN_REQUIRED = 55664;
    private ProgressDialog progressDialog;
    private CallbackManager callbackManager;
    private EditText editPassword;
    private EditText editUserName;
    private Button btnLogin;
    private ImageButton btnLoginFacebook;
    private ImageButton btnLoginGoogle;
    private Button btnPlayNow;
    private TextView tvForgotPassword;
    private ImageButton btnSupport;
    private LinearLayout layoutAge18;
    private ImageView logoAge18;
    private TextView tvWarningMessage;

    private Spinner spinner;
    private PermissionUtil.PermissionRequestObject mRequestObject;
    private NetworkOperator networkOperator;
    private GoogleApiClient mGoogleApiClient;

    //lock login button multi click
    private long mLastClickTime = 0;

    /**
     * Label of the current login path: "login_appota" for username and password, or
     * "login_google", "login_facebook" or "login_quick". It is set before each request and read
     * when the reply arrives, so loginSuccess stores and tracks whatever value is current at that
     * moment.
     */
    private String loginType = "login_appota";
    private GamotaPreferencesHelper preferenceHelper;
    /**
     * Track login firebase
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * True only while the stored quick-login credentials are being replayed. login reads it to
     * decide whether a rejected reply clears those credentials and falls back to quickLogin,
     * instead of showing the server message.
     */
    private boolean isQuickLogin = false;
    /** The Google account whose token is fetched again once the user has given consent. */
    private String googleAccountName;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void initVariables() {
        // onCreateView reads preferenceHelper right away and the login paths use networkOperator
        // and the dialog, so these objects must exist before the view is built.
        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(getActivity());
        // A non-cancelable dialog cannot be dismissed by the user, so only dimissDialog closes it
        // once a request completes.
        progressDialog.setCancelable(false);

        FacebookSdk.sdkInitialize(mContext);
        callbackManager = CallbackManager.Factory.create();
        preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);

        // Routes Facebook results to this fragment's onSuccess, onCancel and onError, but only for
        // results fed into callbackManager, which onActivityResult does.
        LoginManager.getInstance().registerCallback(callbackManager, this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    @Override
    public void loadData() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_login, container, false);
        ButterKnife.bind(this, mParent);
        editUserName = ButterKnife.findById(mParent, R.id.com_gamota_editLoginName);
        editPassword = ButterKnife.findById(mParent, R.id.com_gamota_editPassword);
        btnSupport = ButterKnife.findById(mParent, R.id.com_gamota_btn_support);
        btnLogin = ButterKnife.findById(mParent, R.id.com_gamota_btnLogin);
        btnLoginFacebook = ButterKnife.findById(mParent, R.id.com_gamota_btn_fb);
        btnLoginGoogle = ButterKnife.findById(mParent, R.id.com_gamota_btn_gg);
        btnPlayNow = ButterKnife.findById(mParent, R.id.com_gamota_btnPlay);
        layoutAge18 = ButterKnife.findById(mParent, R.id.ln_com_gamota_logo_age18);
        logoAge18 = ButterKnife.findById(mParent, R.id.com_gamota_logo_age18);
        tvWarningMessage = ButterKnife.findById(mParent, R.id.tvWarningMessage);
        tvForgotPassword = ButterKnife.findById(mParent, R.id.tvForgotPassword);
        spinner = ButterKnife.findById(mParent, R.id.spinner);
        spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        spinner.getBackground().setColorFilter(Color.parseColor("#6C6D6F"), PorterDuff.Mode.SRC_ATOP);
        // Selecting the position for the stored language means that when the listener reports this
        // selection, it finds no change and leaves the activity open. A stored value other than
        // "vi" or "en" keeps the default position, which the listener maps to "vi".
        if (preferenceHelper.getLang().equals("vi")) {
            spinner.setSelection(0);
        } else if (preferenceHelper.getLang().equals("en")) {
            spinner.setSelection(1);
        }
        // requestEmail is needed because handleSignInResult uses the account email as the account
        // name for the token fetch.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // signIn uses this client to build the Google sign-in intent.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        // The 18+ block stays hidden unless the stored flag is on. When it is on, the block shows
        // the stored message and the stored image, with the avatar drawable shown while loading
        // and on error; the bundled age18 drawable is used when no image address is stored.
        boolean isAge18 = preferenceHelper.getAgeWarningStatus();
        layoutAge18.setVisibility(View.GONE);
        if (isAge18) {
            layoutAge18.setVisibility(View.VISIBLE);
            tvWarningMessage.setText(preferenceHelper.getAgeWarningMessage());
            if (!TextUtils.isEmpty(preferenceHelper.getAgeWarningImage())) {
                Picasso.with(mContext)
                        .load(preferenceHelper.getAgeWarningImage())
                        .placeholder(R.drawable.avatar)
                        .error(R.drawable.avatar)
                        .into(logoAge18);
            } else {
                Picasso.with(mContext)
                        .load(R.drawable.age18)
                        .placeholder(R.drawable.age18)
                        .into(logoAge18);
            }
        }
        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty stored support address replaces this built-in default. The page
                // opens through mCustomTabsIntent, with mCustomTabsFallback used as the fallback.
                String webForgotPassword = "https://id.vendor.example/forgot_password";
                if (!TextUtils.isEmpty(preferenceHelper.getSupportForgotPassword())) {
                    webForgotPassword = preferenceHelper.getSupportForgotPassword();
                }

                CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(webForgotPassword), mCustomTabsFallback);
            }
        });
        // The prefill happens before the text watchers are attached, so on its own it does not
        // enable the login button.
        if (!TextUtils.isEmpty(preferenceHelper.getCacheLoginSessionUsername())) {
            editUserName.setText(preferenceHelper.getCacheLoginSessionUsername());
        }
        editUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The button is enabled only while both fields are non-empty. Each watcher checks
                // its own new text plus the other field, so typing in either field keeps the state
                // current.
                if (TextUtils.isEmpty(editable.toString()) || TextUtils.isEmpty(editPassword.getText())) {
                    btnLogin.setEnabled(false);
                } else {
                    btnLogin.setEnabled(true);
                }
            }
        });
        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString()) || TextUtils.isEmpty(editUserName.getText())) {
                    btnLogin.setEnabled(false);
                } else {
                    btnLogin.setEnabled(true);
                }
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shared debounce: mLastClickTime is common to all four login buttons, so a tap
                // within 1000 ms of any earlier accepted tap is dropped. For example, a tap at
                // 5600 ms after one accepted at 5000 ms gives 600 < 1000, and the handler returns.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Only a replay of the stored quick-login credentials starts over on failure.
                isQuickLogin = false;
                login(editUserName.getText().toString(), editPassword.getText().toString());
            }
        });

        btnLoginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Clearing the cached username means the name field is not prefilled the next time
                // this screen is built, after a social login.
                preferenceHelper.clearCacheLoginSessionUsername();
                loginFacebook();
            }
        });
        btnLoginGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                preferenceHelper.clearCacheLoginSessionUsername();
                // Set here and not in signIn, because the Google reply arrives later through
                // onActivityResult and the token task, and loginSuccess reads this value only
                // then.
                loginType = "login_google";
                signIn();
            }
        });
        btnPlayNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                preferenceHelper.clearCacheLoginSessionUsername();
                // quick login
                isQuickLogin = true;
                // When both stored values are present, the saved account is replayed through
                // login, with the password stored as Base64 and decoded first. Otherwise the
                // server is asked for a new quick account. Because isQuickLogin is now true, a
                // rejected replay clears the stored values and falls back to quickLogin.
                if (!TextUtils.isEmpty(preferenceHelper.getQuickLoginUsername())
                        && !TextUtils.isEmpty(preferenceHelper.getQuickLoginPassword())) {
                    byte[] decodeValue = Base64.decode(preferenceHelper.getQuickLoginPassword(), Base64.DEFAULT);
                    login(preferenceHelper.getQuickLoginUsername(), new String(decodeValue));
                } else {
                    quickLogin();
                }

            }
        });
        btnSupport.setVisibility(View.VISIBLE);
        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelp(false, R.menu.menu_support);
            }
        });
        return mParent;
    }

    /**
     * When offline, it posts "LoginError" on the EventBus and shows the same message, without
     * touching the dialog. Otherwise it resets loginType to the password label, even when called
     * from the quick-login replay, so a successful replay is stored and tracked as a normal login.
     */
    private void login(String user, String password) {
        if (!Util.isNetworkConnected(mContext)) {
            EventBus.getDefault().post("Bạn hãy kiểm tra lại kết nối mạng", "LoginError");
            showErrorWithMessage("Bạn hãy kiểm tra lại kết nối mạng");
            return;
        }
        showDialog();
        loginType = "login_appota";
        networkOperator.login(user, password, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();
                // When the body yields no JSON object, the dialog is already closed and no message
                // is shown.
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        boolean status = jsonObject.getBoolean("status");
                        int errCode = jsonObject.getInt("error_code");
                        // Success requires both status true and error_code 0. The user fields may
                        // sit under "data" or at the top level, and loginSuccess reads them from
                        // whichever object results.
                        if (status && errCode == 0) {
                            // success
                            if (jsonObject.has("data")) {
                                jsonObject = jsonObject.getJSONObject("data");
                            }
                            loginSuccess(jsonObject);
                        } else if (isQuickLogin) {
                            // Drops the device id and the stored credentials before asking for a
                            // fresh quick account. quickLogin never goes back through login, so
                            // this fallback happens at most once per tap.
                            preferenceHelper.clearGmoDeviceId();
                            preferenceHelper.clearQuickLoginUsername();
                            preferenceHelper.clearQuickLoginPassword();
                            preferenceHelper.clearForceUpdateInfoQuickLogin();
                            // again quick login
                            quickLogin();
                        } else {
                            // fail
                            showErrorWithMessage(jsonObject.getString("message"));
                        }
                    } catch (Exception e) {
                        // Any exception, including a missing key or a JSONException thrown inside
                        // loginSuccess, ends in the generic error toast.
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
     * Throws JSONException when access_token, user_id, username or email is missing. The lookups
     * run while the editor chain is being built, so a missing key stops before apply and nothing
     * is stored; callers catch the exception and show the generic error.
     */
    private void loginSuccess(JSONObject jsonObject) throws JSONException {
        encryptedPreferences.edit()
                .putString("accessToken", jsonObject.getString("access_token"))
                .putString("userId", jsonObject.getString("user_id"))
                .putString("userName", jsonObject.getString("username"))
                .putString("userEmail", jsonObject.getString("email"))
                .putString("loginType", loginType)
                .putBoolean("isLogin", true)
                .apply();
        GMOUserLoginResult result = new GMOUserLoginResult();
        result.setUserName(jsonObject.getString("username"));
        result.setLoginType(loginType);
        result.setUserId(jsonObject.getString("user_id"));
        result.setEmail(jsonObject.getString("email"));
        result.setAccessToken(jsonObject.getString("access_token"));
        result.setPackageName(mContext.getPackageName());
        // track event login
        String keyLogEvent = loginType;
        // Password logins are reported as "login_normal". The other labels, such as "login_google"
        // or "login_facebook", are reported unchanged.
        if (loginType.equals("login_appota")) {
            keyLogEvent = "login_normal";
        }
        trackEventLogin(keyLogEvent, jsonObject.getString("user_id"));

        EventBus.getDefault().post(result, "LoginSuccess");

        // Only a password login caches the id and name used for prefilling, and the social and
        // quick buttons clear that cache when tapped.
        if (loginType.equals("login_appota")) {
            preferenceHelper.setCacheLoginSessionUserID(encryptedPreferences.getString("userId", ""));
            preferenceHelper.setCacheLoginSessionUsername(encryptedPreferences.getString("userName", ""));
        }
        // The success event is posted before the activity is finished, which closes the login
        // screen.
        getActivity().finish();
    }

    /**
     * Function track login event
     */
    private void trackEventLogin(String keyLogEvent, String user_id) {
        // Logs the event to Firebase Analytics and then sends it to the backend tracking call with
        // empty parameters; the backend result is ignored.
        GMOFBEventTracking.trackEventLogin(mFirebaseAnalytics, keyLogEvent, user_id);

        saveEventTracking(keyLogEvent, "");
    }

    /**
     * Asks the server for a device-bound account. When offline, it shows the string-resource toast
     * instead of the EventBus post that login makes.
     */
    private void quickLogin() {
        if (!Util.isNetworkConnected(mContext)) {
            ErrorNotifier.showErrorToast(mContext, getString(R.string.no_network_connection));
            return;
        }
        showDialog();
        loginType = "login_quick";

        networkOperator.quickLogin(new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        JSONObject object;
                        JSONObject token;
                        // A successful reply carries an array under "data", and only its first
                        // element is used. The token is nested under "token" in that element,
                        // while first_login is read from the top level. An empty array shows the
                        // server message instead.
                        if (jsonObject.getBoolean("status") && jsonObject.getInt("error_code") == 0) {
                            // success
                            JSONArray array = jsonObject.getJSONArray("data");
                            if (array.length() > 0) {
                                object = array.getJSONObject(0);
                                token = object.getJSONObject("token");
                                // Unlike loginSuccess, this path also stores whether the account
                                // must set a password and the first-login flag. It does not cache
                                // the username for prefilling.
                                encryptedPreferences.edit()
                                        .putString("accessToken", token.getString("access_token"))
                                        .putString("userId", object.getString("user_id"))
                                        .putString("userName", object.getString("username"))
                                        .putString("userEmail", object.getString("email"))
                                        .putString("loginType", loginType)
                                        .putBoolean("shouldUpdateInfo", object.getBoolean("require_update_password"))
                                        .putBoolean("isLogin", true)
                                        .putInt("firstLogin", jsonObject.getInt("first_login"))
                                        .apply();

                                GMOUserLoginResult result = new GMOUserLoginResult();
                                result.setUserName(object.getString("username"));
                                result.setLoginType(loginType);
                                result.setUserId(object.getString("user_id"));
                                result.setEmail(object.getString("email"));
                                result.setAccessToken(token.getString("access_token"));
                                result.setPackageName(mContext.getPackageName());
                                // track event login quick
                                trackEventLogin(loginType, object.getString("user_id"));

                                EventBus.getDefault().post(result, "LoginSuccess");

                                getActivity().finish();
                            } else {
                                showErrorWithMessage(jsonObject.getString("message"));
                            }
                        } else {
                            // fail
                            showErrorWithMessage(jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showErrorDefault();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
                dimissDialog();
                showErrorDefault();
            }
        });
    }

    /**
     * Asks for public_profile, email and user_friends. The outcome comes back through
     * onActivityResult and callbackManager to onSuccess, onCancel or onError below.
     */
    private void loginFacebook() {
        if (!Util.isNetworkConnected(mContext)) {
            showErrorWithMessage("Bạn hãy kiểm tra lại kết nối mạng");
            return;
        }
        loginType = "login_facebook";
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // The Facebook access token is exchanged for a backend session in loginToFacebook.
        String fbToken = loginResult.getAccessToken().getToken();
        loginToFacebook(fbToken);
    }

    @Override
    public void onCancel() {
        // A cancel by the user is shown with the same generic error as a failure.
        showErrorDefault();
    }

    @Override
    public void onError(FacebookException error) {
        error.printStackTrace();
        showErrorDefault();
    }

    /**
     * Parses the reply like login does, but with no quick-login fallback. loginType is still
     * "login_facebook" from loginFacebook, and loginSuccess stores that value.
     */
    private void loginToFacebook(String token) {
        showDialog();
        networkOperator.loginFacebook(token, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();
                JSONObject jsonObject = JsonUtil.getResponseData(response);
                if (jsonObject != null) {
                    try {
                        boolean status = jsonObject.getBoolean("status");
                        int errCode = jsonObject.getInt("error_code");
                        if (status && errCode == 0) {
                            // success
                            if (jsonObject.has("data")) {
                                jsonObject = jsonObject.getJSONObject("data");
                            }
                            loginSuccess(jsonObject);
                        } else {
                            // fail
                            showErrorWithMessage(jsonObject.getString("message"));
                        }
                    } catch (Exception e) {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to callbackManager before the Google request codes are checked.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (requestCode == REQ_SIGN_IN_REQUIRED && resultCode == Activity.RESULT_OK) {
            new RetrieveTokenTask().execute(googleAccountName);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mRequestObject.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void signIn() {
        // Starts the Google account picker, whose result arrives in onActivityResult with
        // RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // A failed or cancelled sign-in does nothing and shows no message. On success, the email
        // is kept for a possible consent retry and the token fetch starts in the background.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            googleAccountName = acct.getEmail();
            new RetrieveTokenTask().execute(googleAccountName);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void saveEventTracking(String eventKey, String eventParams) {
        // Fire-and-forget: both callbacks are empty, so a tracking failure never reaches the user.
        networkOperator.saveEventTracking(eventKey, eventParams, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Throwable error) {

            }
        });
    }

    private void showDialog() {
        // Both dialog helpers check isShowing, so showing twice, or dismissing when nothing is
        // shown, has no extra effect.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dimissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showErrorDefault() {
        ErrorNotifier.showErrorToast(mContext, "Có lỗi xảy ra, vui lòng thử lại");
    }

    private void showErrorWithMessage(String message) {
        ErrorNotifier.showErrorToast(mContext, message);
    }

    /**
     * Custom drop down list
     */
    private class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.color_logout));
            // Position 0 maps to "vi" and 1 to "en"; any other position keeps "vi".
            String lang = "vi";
            if (pos == 0) {
                lang = "vi";
            } else if (pos == 1) {
                lang = "en";
            }

            // Only a real change saves the language, posts "ChangeLanguageSuccess" and finishes
            // the activity. Reselecting the current language does nothing.
            if (!preferenceHelper.getLang().equals(lang)) {
                preferenceHelper.setLang(lang);
                EventBus.getDefault().post(lang, "ChangeLanguageSuccess");
                getActivity().finish();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Takes the account email as its only parameter and yields the Google access token, or null
     * when the fetch failed. When the user must consent first, the task is cancelled and the token
     * is fetched again from onActivityResult.
     */
    private class RetrieveTokenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String accountName = params[0];
            String accessToken = null;
            String scopes = "oauth2:profile email";
            try {
                // Runs in doInBackground because GoogleAuthUtil.getToken blocks on network access
                // and must not run on the main thread.
                accessToken = GoogleAuthUtil.getToken(mContext, accountName, scopes);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } catch (UserRecoverableAuthException e) {
                // Cancelling keeps onPostExecute from running, so no error toast appears while the
                // consent activity started here is on screen. onActivityResult restarts the task
                // if that activity returns RESULT_OK.
                cancel(false);
                startActivityForResult(e.getIntent(), REQ_SIGN_IN_REQUIRED);
            } catch (GoogleAuthException e) {
                Log.e(TAG, e.getMessage());
            }
            // Stays null after an IOException or a GoogleAuthException, and onPostExecute reports
            // that with the generic error.
            return accessToken;
        }

        @Override
        protected void onPostExecute(String accessToken) {
            super.onPostExecute(accessToken);
            if (accessToken == null) {
                showErrorDefault();
                return;
            }
            showDialog();
            // loginType was set to "login_google" when the button was tapped, and loginSuccess
            // stores that value. Unlike the other paths, the dialog here closes after the reply is
            // handled, not before.
            networkOperator.loginGoogle(accessToken, new CancelableCallback<ResponseBody>(TAG) {
                @Override
                public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                    JSONObject jsonObject = JsonUtil.getResponseData(response);
                    if (jsonObject != null) {
                        try {
                            boolean status = jsonObject.getBoolean("status");
                            int errCode = jsonObject.getInt("error_code");
                            if (status && errCode == 0) {
                                // success
                                if (jsonObject.has("data")) {
                                    jsonObject = jsonObject.getJSONObject("data");
                                }
                                loginSuccess(jsonObject);
                            } else {
                                // fail
                                showErrorWithMessage(jsonObject.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showErrorDefault();
                        }
                    }
                    dimissDialog();
                }

                @Override
                public void onFailure(Throwable error) {
                    dimissDialog();
                    showErrorDefault();
                }
            });
        }
    }

}
