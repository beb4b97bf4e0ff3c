/*
 * Shows a grid of purchasable packages fetched from the server and runs each chosen package
 * through Play in-app billing (AIDL API version 3). initVariables binds the billing service
 * asynchronously, and the connection callback fills mService, which purchaseItem,
 * isBillingSupported and consumeItem depend on. A purchase result can arrive through
 * onActivityResult or through a local broadcast, and both lead to processPaymentResult. That
 * method then starts the receipt log, the server confirmation and consumption of the purchase
 * together, without waiting for any of them. Progress dialogs wrap the two main server calls, and
 * onDestroy undoes the bind and the receiver registration.
 */
package com.selrifen.v5.ui.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.selrifen.v5.GMOFBEventTracking;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.R;
import com.selrifen.v5.adapter.PackagesGridAdapter;
import com.selrifen.v5.commons.BillingHelper;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.database.LogReceipt;
import com.selrifen.v5.database.LogReceiptHelper;
import butterknife.ButterKnife;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.squareup.picasso.Picasso;
import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.model.PackagesModel;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class GooglePaymentFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code given to startIntentSenderForResult and matched in onActivityResult; the buy
     * intent is started on the host activity, so that activity receives the result first.
     */
    public static final int REQUEST_GOOGLE_PAYMENT = 1001;
    /**
     * Action the GooglePaymentResultReceiver listens for; broadcasts with this action carry the
     * same extras as a billing result intent.
     */
    public static final String GOOGLE_PAYMENT_RESULT_ACTION = "GP_RES_ACT";

    private final String TAG = getClass().getSimpleName();

    private String appPackageName;

    private GooglePaymentResultReceiver googlePaymentResultReceiver;

    // Popup view
    private ImageButton btnClose;
    private ImageButton btnHelp;
    private ImageView ivLogo;
    private GridView packagesItem;

    /**
     * Never reassigned in this class, so every log, confirm and fallback call sends its initial
     * empty value.
     */
    private String state = "";
    /**
     * Read from the fragment arguments in onCreate and passed to JsonUtil.parsePackages together
     * with the server's package data.
     */
    private String packageID;
    private long mLastClickTime = 0;
    /**
     * Set from the successful purchase intent in processPaymentResult.
     */
    private String responseData, signature;

    // Object JSON packages
    List<PackagesModel> packagesList;

    private NetworkOperator networkOperator;

    private Picasso picasso;

    /**
     * Built once in initVariables from the stored user name and id, e.g. "ann" and "42" give
     * "username:ann|userid:42"; missing values leave empty parts, as in "username:|userid:".
     */
    private String target;
    private GamotaPreferencesHelper preferenceHelper;

    // Local payment
    LogReceipt logReceipt;
    LogReceiptHelper db;
    // END Local payment

    private ProgressDialog progressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;

    private EncryptedPreferences encryptedPreferences;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every use must
     * allow for a service that is not yet bound.
     */
    private IInAppBillingService mService;

    /**
     * Only creation path that sets the "packageID" argument; onCreate reads that argument without
     * a null check on getArguments().
     */
    public static GooglePaymentFragment NewInstance(String packageID) {
        Bundle bundle = new Bundle();
        bundle.putString("packageID", packageID);
        GooglePaymentFragment gpFragment = new GooglePaymentFragment();
        gpFragment.setArguments(bundle);
        return gpFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageID = getArguments().getString("packageID");
    }

    @Override
    public void initVariables() {
        // Creates the helpers every later method uses and starts the billing bind; the bind
        // finishes later, so mService can still be null right after this returns.
        networkOperator = NetworkOperator.getInstance().init(mContext);
        picasso = Picasso.with(mContext);

        db = new LogReceiptHelper(mContext);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        preferenceHelper = GamotaPreferencesHelper.getInstance().init(mContext);
        encryptedPreferences = new EncryptedPreferences.Builder(mContext).withEncryptionPassword(ENCRYPTION_PASSWORD).build();
        appPackageName = mContext.getPackageName();

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package is needed because, since Android 5.0, bindService rejects implicit
        // service intents.
        serviceIntent.setPackage("com.android.vending");
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        target = "username:" + encryptedPreferences.getString("userName","") + "|userid:" + encryptedPreferences.getString("userId", "");

        // Sends broadcast results down the same path as onActivityResult results.
        GooglePaymentResultCallback googlePaymentResultCallback = new GooglePaymentResultCallback() {
            @Override
            public void onReceiveResultData(Intent intent) {
                processPaymentResult(intent);
            }
        };

        googlePaymentResultReceiver = new GooglePaymentResultReceiver(googlePaymentResultCallback);
        IntentFilter gpIntentFilter = new IntentFilter();
        gpIntentFilter.addAction(GOOGLE_PAYMENT_RESULT_ACTION);
        // Registered through LocalBroadcastManager, so only in-process broadcasts reach it;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(googlePaymentResultReceiver, gpIntentFilter);
    }

    @Override
    public void loadData() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_google_payment, container, false);
        ButterKnife.bind(this, mParent);
        // Declare popup view
        btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btn_close);
        btnHelp = ButterKnife.findById(mParent, R.id.com_gamota_btn_help);
        ivLogo = ButterKnife.findById(mParent, R.id.com_gamota_logo);
        packagesItem = ButterKnife.findById(mParent, R.id.packagesItem);

        // Both branches hide the logo; only the grid width differs, with 3 columns in landscape
        // and 2 in portrait.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            ivLogo.setVisibility(View.GONE);
            packagesItem.setNumColumns(3);
        } else {
            ivLogo.setVisibility(View.GONE);
            packagesItem.setNumColumns(2);
        }

        btnHelp.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        // Client get payment config
        clientGetPaymentConfig();

        // Tracks the opening of the payment view only for a logged-in user, using values from
        // createLoginResult.
        boolean isLogin = encryptedPreferences.getBoolean("isLogin", false);
        if (isLogin) {
            GMOUserLoginResult userLoginResult = createLoginResult();
            GMOFBEventTracking.trackOpenPaymentView(mFirebaseAnalytics, userLoginResult);
        }

        return mParent;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.com_gamota_btn_close) {
            if (SelriFen.getInstance().sdkCallback != null) {
                SelriFen.getInstance().sdkCallback.onClosePaymentView();
            }
            getActivity().finish();
        } else if (id == R.id.com_gamota_btn_help) {
            showHelp(true, R.menu.menu_support_auth);
        }
    }

    /**
     * Loads the package list: the response must have errorCode 0 and a non-empty "data" string,
     * which is decrypted with a fixed key and parsed as JSON. The grid is filled only when that
     * JSON has "packages". A non-zero code, empty data or missing packages leaves the grid empty
     * and shows no message. A JSONException shows an error dialog, and a network failure shows a
     * toast.
     */
    private void clientGetPaymentConfig() {
        showDialog();
        networkOperator.clientGetPaymentConfig(new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();
                JSONObject jsonEncryptObject = JsonUtil.getResponseData(response);
                if (jsonEncryptObject == null) {
                    ErrorNotifier.showErrorDialog(mContext,
                            mContext.getString(R.string.com_gamota_error) + ". JsonObject = null");
                    return;
                }
                try {
                    int rootCode = jsonEncryptObject.getInt("errorCode");
                    if (rootCode == 0) {
                        String data = jsonEncryptObject.getString("data");
                        if (!TextUtils.isEmpty(data)) {
                            String decrypt_data = Util.getDecryptData("OGZlZjM1MDU5MzI3NjkwNGIyM2U0ODU0ZTgwZWYyMDM=", data);
                            JSONObject jsonData = new JSONObject(decrypt_data);
                            if (jsonData.has("packages")) {
                                packagesList = JsonUtil.parsePackages(jsonData, packageID);
                                packagesItem.setAdapter(new PackagesGridAdapter(mContext, packagesList, picasso));
                                packagesItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // Checked on each tap; while the service is unbound this
                                        // reports no support, so an early tap shows the message
                                        // instead of buying.
                                        if(!isBillingSupported()){
                                            BillingHelper.displayMessage(mContext,getString(R.string.in_app_support));
                                        }else {
                                            purchaseItem(packagesList.get(position).getPackageId(), packagesList.get(position).getAmount());
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorNotifier.showErrorDialog(mContext,
                            mContext.getString(R.string.com_gamota_error) + ". JsonObject = null");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
                dimissDialog();
                ErrorNotifier.showErrorToast(mContext,
                        mContext.getString(R.string.com_gamota_network_error));
            }
        });
    }

    /**
     * Publishes the bound billing interface into mService; binder calls on it can throw
     * RemoteException.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Asks the service for a buy intent with API version 3, type "inapp" and an empty developer
     * payload. It then launches the returned "BUY_INTENT" PendingIntent through the activity.
     * RemoteException and SendIntentException are only printed, so the user sees nothing in those
     * cases.
     */
    private void purchaseItem(String sku, String amount) {
        if (mService == null) {
            showErrorWithMessage("Service is not binded");
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(),
                    sku, "inapp", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                        REQUEST_GOOGLE_PAYMENT, new Intent(), 0, 0, 0);
            } else {
                showErrorWithMessage("BuyIntent is nil");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes the purchase on a background thread because the binder call blocks. The purchase
     * token comes from the purchase JSON through Util.getPurchaseToken. The returned response code
     * is not acted on in onPostExecute.
     */
    private void consumeItem(final String responseData) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                int result = 0;
                try {
                    result = mService.consumePurchase(3, mContext.getPackageName(), Util.getPurchaseToken(responseData));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return result;
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("", "GooglePayment: requestCode:" + requestCode + ",resultCode:" + resultCode + ",data is null?" + (data == null));
        if (requestCode == REQUEST_GOOGLE_PAYMENT && resultCode == Activity.RESULT_OK) {
            processPaymentResult(data);
        } else {
            showErrorWithMessage("Make google payment fail");
            getActivity().finish();
        }
    }

    /**
     * Response code 0 means success, and an absent code also counts as 0, as
     * getResponseCodeFromIntent shows. On success the receipt log, the server confirmation and
     * consumeItem all start right away, so consumption does not wait for the confirmation's
     * outcome. Any other code shows the billing message and finishes the activity.
     */
    private void processPaymentResult(Intent data) {
        int responseCode = getResponseCodeFromIntent(data);
        if (responseCode == 0) {
            responseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Local Payment Sync
            logReceiptConfirm(responseData, state, target, signature);
            // END Local Payment Sync

            requestConfirmPayment(responseData, signature, state, target);
            consumeItem(responseData);
        } else {
            BillingHelper.showResponseCode(mContext, responseCode);
            getActivity().finish();
        }
    }


    /**
     * Local fallback used when the confirm request fails. It stores the receipt with a timestamp
     * from Util.getTimeStamp, but only when the stored entry for this signature does not already
     * hold the same signature.
     */
    private void logGGPM(
            String responseData,
            String state,
            String target,
            String signature
    ) {
        String signatureCheck = db.getLogReceipt(signature).getSignature();
        if (!signatureCheck.equals(signature)) {
            int time = Util.getTimeStamp();
            logReceipt = new LogReceipt(responseData, state, target, signature, Integer.toString(time));
            db.createLogReceipt(logReceipt);
        }
    }

    /**
     * response starts at 1, so an unbound service or a RemoteException counts as unsupported; only
     * a returned code of 0 or less gives true, e.g. 0 gives true and 3 gives false.
     */
    public boolean isBillingSupported(){
        int response = 1;
        try {
            if (mService != null) {
                response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return response <= 0;
    }

    /**
     * Sends the purchase to the server for confirmation. With errorCode 0 it builds a
     * GMOPaymentResult from the purchase JSON, tracks the purchase for a logged-in user and
     * notifies the SDK callback. It then shows the server message and finishes the activity. A
     * non-zero code shows e.g. "msg. Code = [5]" and keeps the view open. A null response only
     * dismisses the dialog.
     */
    private void requestConfirmPayment(final String data, final String signature
            , final String state, final String target) {
        showDialog();
        networkOperator.confirmPayment(data, signature, state, target, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                dimissDialog();
                JSONObject jsonData = JsonUtil.getResponseData(response);
                try {
                    if(jsonData == null) return;
                    int rootCode = jsonData.getInt("errorCode");
                    if (rootCode == 0) {
                        String message = jsonData.getString("message");
                        try {
                            JSONObject objGamotaPayment = new JSONObject(data);
                            GMOPaymentResult gamotaPaymentResult = new GMOPaymentResult();
                            gamotaPaymentResult.setPackageName(objGamotaPayment.getString("packageName"));
                            gamotaPaymentResult.setProductId(objGamotaPayment.getString("productId"));
                            gamotaPaymentResult.setPurchaseTime(objGamotaPayment.getInt("purchaseTime"));
                            gamotaPaymentResult.setPurchaseState(objGamotaPayment.getInt("purchaseState"));

                            boolean isLogin = encryptedPreferences.getBoolean("isLogin", false);
                            if (isLogin) {
                                GMOUserLoginResult userLoginResult = createLoginResult();
                                GMOFBEventTracking.trackAppPurchase(mFirebaseAnalytics, userLoginResult, objGamotaPayment);
                                saveEventTracking("app_purchase", data);
                            }

                            if (SelriFen.getInstance().sdkCallback != null) {
                                SelriFen.getInstance().sdkCallback.onPaymentSuccess(gamotaPaymentResult, objGamotaPayment.getString("productId"));
                                SelriFen.getInstance().sdkCallback.onClosePaymentView();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs even when parsing the purchase data failed, so the server message
                        // is still shown and the activity still closes.
                        showErrorWithMessage(message);
                        getActivity().finish();
                    } else {
                        int code = jsonData.getInt("errorCode");
                        String message = jsonData.getString("message");
                        showErrorWithMessage(message + ". Code = [" + code + "]");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Local Payment Sync
                logGGPM(data, state, target, signature);
                // END Local Payment Sync
                dimissDialog();
            }
        });
    }

    /**
     * Sends the receipt to the server without waiting; both callbacks are empty, so success and
     * failure are treated alike.
     */
    private void logReceiptConfirm(String data, String state, String target, String signature) {
        networkOperator.logReceiptConfirm(data, state, target, signature, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {}

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    /**
     * Accepts an Integer or a Long code, narrowing a Long with intValue; any other type throws,
     * and a missing code is read as 0.
     */
    private int getResponseCodeFromIntent(Intent i) {
        Object code = i.getExtras().get("RESPONSE_CODE");
        if (code == null)
            return 0;

        if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            return ((Long) code).intValue();
        } else {
            throw new RuntimeException("Unexpected type for intent response code: " + code.getClass().getName());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mContext != null) {
            if (mServiceConn != null) {
                mContext.unbindService(mServiceConn);
            }
        }

        if (googlePaymentResultReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(googlePaymentResultReceiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the user info for analytics from encrypted preferences; missing keys fall back to the
     * given defaults.
     */
    private GMOUserLoginResult createLoginResult() {
        GMOUserLoginResult resultUser = new GMOUserLoginResult();
        resultUser.setAccessToken(encryptedPreferences.getString("accessToken", ""));
        resultUser.setEmail(encryptedPreferences.getString("userEmail", ""));
        resultUser.setLoginType(encryptedPreferences.getString("loginType", "login_appota"));
        resultUser.setUserId(encryptedPreferences.getString("userId", ""));
        resultUser.setUserName(encryptedPreferences.getString("userName", ""));
        resultUser.setPackageName(mContext.getPackageName());
        return resultUser;
    }

    /**
     * Sends the event without waiting; the empty callbacks ignore the result.
     */
    private void saveEventTracking(String eventKey, String conversionData) {
        networkOperator.saveEventTracking(eventKey, conversionData, new CancelableCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {}
            @Override
            public void onFailure(Throwable t) {}
        });
    }

    /**
     * The isShowing guard keeps two overlapping requests from showing the dialog twice.
     */
    private void showDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * The guard makes a second dismiss, for example after a failure, a no-op.
     */
    private void dimissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showErrorDefault() {
        ErrorNotifier.showErrorToast(mContext, "Có lỗi xảy ra, vui lòng thử lại");
    }

    /**
     * Every message goes through the error toast, including the server's success message.
     */
    private void showErrorWithMessage(String message) {
        ErrorNotifier.showErrorToast(mContext, message);
    }

    /**
     * Lets the receiver hand results back without referring to the fragment's methods directly.
     */
    private interface GooglePaymentResultCallback {
        void onReceiveResultData(Intent intent);
    }

    private class GooglePaymentResultReceiver extends BroadcastReceiver {

        private GooglePaymentResultCallback googlePaymentResultCallback;

        public GooglePaymentResultReceiver(GooglePaymentResultCallback googlePaymentResultCallback) {
            this.googlePaymentResultCallback = googlePaymentResultCallback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null
                    && intent.getAction().equals(GOOGLE_PAYMENT_RESULT_ACTION)) {
                if (googlePaymentResultCallback != null) {
                    googlePaymentResultCallback.onReceiveResultData(intent);
                }
            }
        }
    }
}
