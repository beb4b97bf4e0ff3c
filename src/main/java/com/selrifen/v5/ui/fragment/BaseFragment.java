/*
 * Gives each SDK screen its context, the encrypted session preferences and a Custom Tabs setup,
 * and fixes the order in which subclasses are called: onAttach fills these fields, onCreate then
 * calls initVariables, the subclass's onCreateView is expected to set mParent, and onViewCreated
 * calls loadData. showHelp and openSupport together turn a support menu resource into a dialog
 * whose items open addresses from the client settings in a custom tab, with a plain view intent as
 * the fallback.
 */
package com.selrifen.v5.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.libs.customtabsclient.CustomTabsActivityHelper;
import com.selrifen.v5.libs.customtabshelper.CustomTabsHelperFragment;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;

/**
 * Base of the SDK's screens. initVariables runs once the context and the session preferences are
 * there, before the view is made; loadData runs once the view exists.
 */
public abstract class BaseFragment extends Fragment {
    /** The password of the session preferences, shared by every reader and writer of the session. */
    public static final String ENCRYPTION_PASSWORD = "ENCRYPTION_PASSWORD_PLACEHOLDER";

    protected Context mContext;
    /**
     * The screen's root view, set by subclasses in onCreateView; showHelp anchors its popup at it.
     */
    protected View mParent;
    protected EncryptedPreferences encryptedPreferences;
    protected CustomTabsIntent mCustomTabsIntent;
    /**
     * Used when a custom tab can't be shown: it hands the address to any app that handles
     * ACTION_VIEW, and if there is none it only prints the stack trace, so the click does nothing
     * visible.
     */
    protected CustomTabsActivityHelper.CustomTabsFallback mCustomTabsFallback = new CustomTabsActivityHelper.CustomTabsFallback() {
        @Override
        public void openUri(Activity activity, Uri uri) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    };

    public abstract void initVariables();

    public abstract void loadData();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Built on each attach with the shared password, so every screen reads the same session
        // keys, such as "userName" and "accessToken".
        encryptedPreferences = new EncryptedPreferences.Builder(context).withEncryptionPassword(ENCRYPTION_PASSWORD).build();
        mCustomTabsIntent = new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(context, R.color.blue))
                .setShowTitle(true)
                .build();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVariables();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
    }

    /**
     * Lists the items of the given support menu; each opens its address from the client
     * settings. For a signed-in user the title names the account.
     */
    public void showHelp(boolean isLogin, int menuRes) {
        // The popup is never shown; it only inflates the menu resource so that its items and ids
        // can be read.
        PopupMenu popupMenu = new PopupMenu(mContext, mParent);
        popupMenu.inflate(menuRes);
        final Menu menu = popupMenu.getMenu();
        // Titles are copied in menu order, so the dialog's index which points at the same item in
        // menu below.
        CharSequence[] titles = new CharSequence[menu.size()];
        for (int i = 0; i < menu.size(); i++) {
            titles[i] = menu.getItem(i).getTitle();
        }
        String title = mContext.getString(R.string.com_gamota_support);
        if (isLogin) {
            // With no stored name, the title ends in " - ".
            title = title + " - " + encryptedPreferences.getString("userName", "");
        }
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSupport(getResources().getResourceEntryName(menu.getItem(which).getItemId()));
                    }
                })
                .show();
    }

    /**
     * Menu item ids are named "support_" and the name of the address in the client settings.
     */
    private void openSupport(String itemName) {
        // An id named "support_fanpage" gives the key "fanpage": the first eight characters, the
        // length of "support_", are cut off.
        String address = GamotaPreferencesHelper.getInstance().init(mContext)
                .getSupportAddress(itemName.substring("support_".length()));
        // A missing or empty address shows an error toast instead of opening anything.
        if (TextUtils.isEmpty(address)) {
            ErrorNotifier.showErrorToast(mContext, mContext.getString(R.string.com_gamota_support_missing));
            return;
        }
        CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse(address), mCustomTabsFallback);
    }
}
