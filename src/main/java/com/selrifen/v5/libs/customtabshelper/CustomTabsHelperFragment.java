package com.selrifen.v5.libs.customtabshelper;

import android.app.Activity;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.selrifen.v5.libs.customtabsclient.CustomTabsActivityHelper;

/**
 * Entry point the screens use to open an address in a custom tab.
 */
public class CustomTabsHelperFragment {

    public static void open(Activity activity, CustomTabsIntent customTabsIntent, Uri uri,
                            CustomTabsActivityHelper.CustomTabsFallback fallback) {
        CustomTabsActivityHelper.openCustomTab(activity, customTabsIntent, uri, fallback);
    }
}
