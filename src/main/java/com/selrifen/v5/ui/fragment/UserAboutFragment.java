/*
 * Builds a two-tab account screen, payment at index 0 tagged "topup" and user info at index 1
 * tagged "info", whose starting tab comes from the arguments set by NewInstance. A TabHost with
 * placeholder contents tracks the selection, and onTabChanged swaps the real child fragments into
 * realtabcontent by detaching both and then adding or reattaching the chosen one. In landscape the
 * TabWidget is hidden and a separate pair of buttons selects tabs, with OpenTopUp and OpenUserInfo
 * restyling those buttons and the header. A broadcast receiver registered in onCreateView and
 * unregistered in onDestroy fills in the full name, username and avatar from user-info broadcasts.
 */
package com.selrifen.v5.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.selrifen.v5.SelriFen;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.DummyTabContent;
import butterknife.ButterKnife;
import com.selrifen.v5.libs.fancybuttons.FancyButton;
import com.squareup.picasso.Picasso;

/**
 * Màn hình tài khoản của SDK gồm hai tab: tab = 0 là thanh toán, tab = 1 là thông tin người dùng.
 */

public class UserAboutFragment extends BaseFragment implements TabHost.OnTabChangeListener {
    private ImageButton btnClose;
    private ImageButton btnHelp;
    private FancyButton btnInvite;
    private LinearLayout lnTabVertical;
    private LinearLayout lnTabWrap;
    private FrameLayout frTabVertical;
    private FrameLayout realtabcontent;
    Button btnTabTopUp, btnTabInfo;
    private ImageView avatar;
    private TextView tvGameName;
    private TextView tvUsername;

    private TabHost tabHost;
    /**
     * Passed to GooglePaymentFragment when the payment tab's fragment is first created.
     */
    private String packageID;
    /**
     * Starting tab from the arguments, later overwritten by the tab buttons but not by TabWidget
     * selections.
     */
    private int tabHostCurentItem;
    private TextView tvTitle;

    @Override
    public void initVariables() {

    }

    /**
     * The bundle keys must match the ones onCreate reads.
     */
    public static UserAboutFragment NewInstance(int tabHostCurrentItem, String packageID) {
        Bundle bundle = new Bundle();
        bundle.putInt("tabHostCurentItem", tabHostCurrentItem);
        bundle.putString("packageID", packageID);
        UserAboutFragment fragment = new UserAboutFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments set by NewInstance; a missing tab key falls back to 0, the payment
        // tab.
        tabHostCurentItem = getArguments().getInt("tabHostCurentItem", 0);
        packageID = getArguments().getString("packageID");
    }


    @Override
    public void loadData() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_user_about, container, false);
        ButterKnife.bind(this, mParent);
        btnClose = ButterKnife.findById(mParent, R.id.com_gamota_btnClose);
        btnHelp = ButterKnife.findById(mParent, R.id.com_gamota_btn_help);
        btnInvite = ButterKnife.findById(mParent, R.id.com_gamota_btn_invite);
        avatar = ButterKnife.findById(mParent, R.id.com_gamota_logo);
        lnTabVertical =ButterKnife.findById(mParent, R.id.lnTabVertical);
        frTabVertical = ButterKnife.findById(mParent, R.id.frTabVertical);
        realtabcontent = ButterKnife.findById(mParent, R.id.realtabcontent);
        lnTabWrap = ButterKnife.findById(mParent, R.id.lnTabWrap);
        btnTabTopUp = ButterKnife.findById(mParent, R.id.btnTabTopUp);
        btnTabInfo = ButterKnife.findById(mParent, R.id.btnTabInfo);
        tvGameName = ButterKnife.findById(mParent, R.id.tvGameName);
        tvUsername = ButterKnife.findById(mParent, R.id.tvUsername);
        tvTitle = ButterKnife.findById(mParent, R.id.tvTitle);


        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab shown decides, whether it was chosen with the tab buttons or, in
                // portrait, with the TabWidget: onClosePaymentView fires when it is the payment tab.
                if (tabHost.getCurrentTab() == 0) {
                    if (SelriFen.getInstance().sdkCallback != null) {
                        SelriFen.getInstance().sdkCallback.onClosePaymentView();
                    }
                }
                getActivity().finish();
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp(true, R.menu.menu_support_auth);

            }
        });
        tabHost = ButterKnife.findById(mParent, R.id.tabhost);

        // setup is required before adding tabs to a TabHost found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();

        TabWidget tabWidget = tabHost.getTabWidget();

        // Landscape uses the separate tab buttons and hides the TabWidget while keeping its space;
        // portrait shows the TabWidget and removes the button column.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            avatar.setVisibility(View.VISIBLE);
            lnTabVertical.setVisibility(View.VISIBLE);
            btnInvite.setVisibility(View.GONE);
            tabWidget.setVisibility(View.INVISIBLE);
            lnTabWrap.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            btnInvite.setVisibility(View.GONE);
            avatar.setVisibility(View.VISIBLE);
            lnTabWrap.setOrientation(LinearLayout.VERTICAL);
            // Replaces the layout params of both frames, with weights 0.8 and 0.1, so lnTabWrap
            // divides its space between them by weight.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 0.8f;
            frTabVertical.setLayoutParams(params);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params1.weight = 0.1f;
            realtabcontent.setLayoutParams(params1);
            tabWidget.setVisibility(View.VISIBLE);
            lnTabVertical.setVisibility(View.GONE);
        }

        // Set before addTab, so adding the first tab, which TabHost then makes current, already
        // calls onTabChanged("topup") and attaches the payment fragment.
        tabHost.setOnTabChangedListener(this);
        TabHost.TabSpec tSpecTopup = tabHost.newTabSpec("topup");
        tSpecTopup.setIndicator(mContext.getString(R.string.com_gamota_tab_user_top_up));
        // Placeholder content only; the visible content of either tab is the child fragment placed
        // in realtabcontent.
        tSpecTopup.setContent(new DummyTabContent(mContext));
        tabHost.addTab(tSpecTopup);

        TabHost.TabSpec tSpecInfo = tabHost.newTabSpec("info");
        tSpecInfo.setIndicator(mContext.getString(R.string.com_gamota_tab_user_info));
        tSpecInfo.setContent(new DummyTabContent(mContext));
        tabHost.addTab(tSpecInfo);

        // Any value other than 0 or 1 leaves tab 0, made current by addTab, selected without the
        // button styling.
        if (tabHostCurentItem == 0) {
            //mở tab thanh toán
            OpenTopUp();
        } else if (tabHostCurentItem == 1) {
            //mở tab thông tin người dùng
            OpenUserInfo();
        }
        //Bắt tab change
        btnTabTopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Updated before switching so the field mirrors the button choice.
                tabHostCurentItem = 0;
                OpenTopUp();
            }
        });
        btnTabInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabHostCurentItem = 1;
                OpenUserInfo();
            }
        });

        getInfoUserReciver = new GetInfoUserReciver();
        IntentFilter getUserInfoFilter = new IntentFilter();
        getUserInfoFilter.addAction("com.gamota.sdk.get.userinfo");
        mContext.registerReceiver(getInfoUserReciver, getUserInfoFilter);

        return mParent;
    }

    private void OpenTopUp() {
        //Mở tabTopup
        tabHost.setCurrentTab(0);
        btnTabTopUp.setPressed(true);

        btnTabTopUp.setTextColor(getResources().getColor(R.color.blue));
        btnTabTopUp.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));
        btnTabInfo.setTextColor(getResources().getColor(R.color.color_tv_tab));
        btnTabInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
        tvTitle.setVisibility(View.VISIBLE);
        tvGameName.setVisibility(View.GONE);
        tvUsername.setVisibility(View.GONE);
        // OpenUserInfo does not restore the avatar; only the broadcast receiver sets it again.
        avatar.setImageResource(R.drawable.ic_floatbutton_payment);

    }

    private void OpenUserInfo() {
        //Mở tab user info
        tabHost.setCurrentTab(1);
        btnTabInfo.setPressed(true);
        btnTabInfo.setTextColor(getResources().getColor(R.color.blue));
        btnTabInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));
        btnTabTopUp.setTextColor(getResources().getColor(R.color.color_tv_tab));
        btnTabTopUp.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
        tvTitle.setVisibility(View.GONE);
        tvGameName.setVisibility(View.VISIBLE);
        tvUsername.setVisibility(View.VISIBLE);

    }


    @Override
    public void onTabChanged(String tabId) {
        //bắt Sự kiện change giữa 2 tab payment và user info.
        FragmentManager fm = getFragmentManager();
        // The fragment tags match the tab ids, so each tab finds the fragment it created on an
        // earlier switch.
        GooglePaymentFragment googlePaymentFragment = (GooglePaymentFragment) fm.findFragmentByTag("topup");
        UserProfileFragment userProfileFragment = (UserProfileFragment) fm.findFragmentByTag("info");
        FragmentTransaction ft = fm.beginTransaction();
        // Detaching both first leaves only the chosen fragment attached after commit; a detached
        // fragment stays in the manager and keeps its instance, so it is reattached instead of
        // recreated.
        if (googlePaymentFragment != null) {
            ft.detach(googlePaymentFragment);
        }
        if (userProfileFragment != null) {
            ft.detach(userProfileFragment);
        }

        if (tabId.equalsIgnoreCase("topup")) {
            tvTitle.setVisibility(View.VISIBLE);
            tvGameName.setVisibility(View.GONE);
            tvUsername.setVisibility(View.GONE);
            avatar.setImageResource(R.drawable.ic_floatbutton_payment);
            // Created once, on the first switch to this tab, with the package id from the
            // arguments.
            if (googlePaymentFragment == null) {
                //Get payment Package
                ft.add(R.id.realtabcontent, GooglePaymentFragment.NewInstance(packageID), "topup");
            } else {
                ft.attach(googlePaymentFragment);
            }
        } else if (tabId.equalsIgnoreCase("info")) {
            tvTitle.setVisibility(View.GONE);
            tvGameName.setVisibility(View.VISIBLE);
            tvUsername.setVisibility(View.VISIBLE);
            if (userProfileFragment == null) {
                ft.add(R.id.realtabcontent, new UserProfileFragment(), "info");
            } else {
                ft.attach(userProfileFragment);
            }
        }
        // The commit is queued and runs later on the main thread, not before this method returns.
        ft.commit();
    }


    GetInfoUserReciver getInfoUserReciver;

    @Override
    public void onDestroy() {
        super.onDestroy();
    /*
    * Hủy nhận broadcast
    */
        if (getInfoUserReciver != null) {
            // Unregisters from the same context used for registerReceiver in onCreateView.
            mContext.unregisterReceiver(getInfoUserReciver);
        }
    }

    /**
     * Receives the user-info broadcast and writes its extras into the header views, whichever tab
     * is showing.
     */
    private class GetInfoUserReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.gamota.sdk.get.userinfo")) {
                // The extras are expected to carry "fullname", "username" and optionally "avatar".
                tvGameName.setText(intent.getExtras().getString("fullname"));
                tvUsername.setText(intent.getExtras().getString("username"));
                // A missing or empty avatar URL loads the bundled avatar drawable; a URL that
                // fails to load also ends on that drawable through error().
                if (!TextUtils.isEmpty(intent.getExtras().getString("avatar"))) {
                    Picasso.with(mContext)
                            .load(intent.getExtras().getString("avatar"))
                            .placeholder(R.drawable.avatar)
                            .error(R.drawable.avatar)
                            .into(avatar);
                } else {
                    Picasso.with(mContext)
                            .load(R.drawable.avatar)
                            .placeholder(R.drawable.avatar)
                            .into(avatar);
                }
            }

        }
    }


}
