/*
 * Hosts one SDK screen per launch, chosen in onCreate from the intent's "fragment" extra: "Entry"
 * builds the login/register pager, "UserInfo" and "UserAbout" each add one fragment to the
 * container, and any other value leaves the container empty. attachBaseContext runs before
 * onCreate and swaps in a context whose locale is the language stored in the SDK preferences, so
 * every string the screens load uses it. Results of purchases started from here come back through
 * onActivityResult and are passed on as local broadcasts.
 */
package com.selrifen.v5.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.ui.fragment.GooglePaymentFragment;
import com.selrifen.v5.ui.fragment.LoginFragment;
import com.selrifen.v5.ui.fragment.RegisterFragment;
import com.selrifen.v5.ui.fragment.UserAboutFragment;
import com.selrifen.v5.ui.fragment.UserInfoFragment;

import java.util.Locale;

/**
 * Hosts the SDK's screens, chosen by the intent's "fragment" extra, in the language the user
 * chose.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        // Only the copy made above is changed, not newBase's own configuration;
        // createConfigurationContext then returns a new context that carries the stored language.
        configuration.setLocale(new Locale(GamotaPreferencesHelper.getInstance().init(newBase).getLang()));
        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fragment = getIntent().getStringExtra("fragment");
        if ("Entry".equals(fragment)) {
            // The pager uses its own layout, so this returns before the base layout is set; the
            // page defaults to 0, the login page.
            showEntry(getIntent().getIntExtra("viewPagerCurentItem", 0));
            return;
        }
        setContentView(R.layout.com_gamota_activity_base);
        // After recreation the fragment manager restores the fragments it held, so adding one
        // again would stack a second copy in the container.
        if (savedInstanceState != null) {
            return;
        }
        Fragment screen = null;
        if ("UserInfo".equals(fragment)) {
            screen = UserInfoFragment.NewInstance(getIntent().getBooleanExtra("isForceUpdate", false));
        } else if ("UserAbout".equals(fragment)) {
            // The tab index defaults to 0, and packageID is passed on as null when the extra is
            // absent.
            screen = UserAboutFragment.NewInstance(getIntent().getIntExtra("tabHostCurentItem", 0),
                    getIntent().getStringExtra("packageID"));
        }
        if (screen != null) {
            getSupportFragmentManager().beginTransaction().add(R.id.com_gamota_container, screen).commit();
        }
    }

    /**
     * The purchase that the payment screen started through this activity answers here; the
     * payment screen takes it as a local broadcast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is forwarded, and a result with no data intent is dropped, so the
        // payment screen then hears nothing.
        if (requestCode == GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT && data != null) {
            Intent result = new Intent(GooglePaymentFragment.GOOGLE_PAYMENT_RESULT_ACTION);
            // The broadcast carries the result's extras, not the result intent itself.
            result.putExtras(data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    /**
     * The sign-in screen: login at page 0 and register at page 1, switched by their titles.
     */
    private void showEntry(int page) {
        setContentView(R.layout.com_gamota_activity_entry);
        ViewPager viewPager = findViewById(R.id.com_gamota_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives the register page; FragmentPagerAdapter keeps
                // the pages it made, so getItem runs only for a page the fragment manager doesn't
                // hold yet.
                return position == 0 ? LoginFragment.newInstance() : RegisterFragment.newInstance();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.com_gamota_login : R.string.com_gamota_register);
            }
        });
        // ViewPager clamps the page into 0..1, so a passed value of 5 shows the register page.
        viewPager.setCurrentItem(page);
    }
}
