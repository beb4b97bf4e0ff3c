/*
 * Tests the account screen (BaseActivity showing "UserAbout"), its payment grid and the user info
 * screen against the running server. openAccount builds the screen straight from an intent
 * carrying a tab index and a package filter. packages waits for the grid's adapter. buy clicks the
 * first package and hands the launched purchase to the billing object, whose answer is delivered
 * back through deliverResult. Some tests stop the server partway through to observe network errors
 * and receipt logging, then start a new one on the same port so teardown has a live server to
 * stop.
 */
package com.selrifen.v5.ui.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Base64;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selrifen.v5.R;
import com.selrifen.v5.SdkTestSupport;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.database.LogReceiptHelper;
import com.selrifen.v5.model.PackagesModel;
import com.selrifen.v5.ui.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends SdkTestSupport {

    /**
     * Extra names are used as the screen reads them. Tab 0 opens the payment tab and 1 the info
     * tab. An empty packageID lists every package, while a package id narrows the list to that
     * one.
     */
    private BaseActivity openAccount(int tab, String packageId) {
        Intent intent = new Intent(game, BaseActivity.class).putExtra("fragment", "UserAbout")
                .putExtra("tabHostCurentItem", tab).putExtra("packageID", packageId);
        return build(intent);
    }

    private GridView packages(BaseActivity screen) {
        GridView grid = fragment(screen, GooglePaymentFragment.class).getView().findViewById(R.id.packagesItem);
        // The adapter is set only after the packages arrive from the server, so the grid is empty
        // until then.
        waitFor(() -> grid.getAdapter() != null);
        return grid;
    }

    private Intent buy(BaseActivity screen, PlayBillingStandIn billing) throws Exception {
        GridView grid = packages(screen);
        // Buys the item at position 0, the first package. The purchase must be launched as an
        // intent sender under REQUEST_GOOGLE_PAYMENT, and the billing object turns the started
        // activity into the result intent.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        return billing.answer(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void accountScreenSwitchesTabsKeepsThemAndShowsProfileInHeader() throws Exception {
        configure();
        SelriFen.getInstance().showPaymentView();
        // Before anyone signs in, showPaymentView starts the "Entry" screen instead of the account
        // screen.
        assertEquals("Entry", shadowOf(game).getNextStartedActivity().getStringExtra("fragment"));
        signIn("player05", "secret5");
        SelriFen.getInstance().showPaymentView();
        BaseActivity screen = startNext(game);
        UserAboutFragment about = fragment(screen, UserAboutFragment.class);
        GooglePaymentFragment payment = fragment(screen, GooglePaymentFragment.class);

        click(about, R.id.btnTabInfo);
        UserProfileFragment profile = fragment(screen, UserProfileFragment.class);
        TextView header = about.getView().findViewById(R.id.tvUsername);
        // The header's user name comes from the server, so it is waited for.
        waitFor(() -> "player05".equals(header.getText().toString()));
        assertEquals("player05@mail.vn",
                ((TextView) profile.getView().findViewById(R.id.com_gamota_tv_email)).getText().toString());

        click(about, R.id.btnTabTopUp);
        // Switching tabs reuses the fragment instances: the hidden one is detached, and the same
        // object comes back when its tab is chosen again.
        assertSame(payment, fragment(screen, GooglePaymentFragment.class));
        assertFalse(payment.isDetached());
        assertTrue(profile.isDetached());
        click(about, R.id.btnTabInfo);
        assertSame(profile, fragment(screen, UserProfileFragment.class));
        click(about, R.id.btnTabTopUp);
        click(about, R.id.com_gamota_btnClose);
        // Closing the account screen reports closePayment and finishes the activity.
        assertTrue(calls.contains("closePayment"));
        assertTrue(screen.isFinishing());

        // Opened on tab 1, the info fragment starts attached. Clicking the first tab view and then
        // closing yields exactly one event, because calls was cleared just before.
        BaseActivity infoFirst = openAccount(1, "");
        about = fragment(infoFirst, UserAboutFragment.class);
        assertFalse(fragment(infoFirst, UserProfileFragment.class).isDetached());
        calls.clear();
        ((TabHost) about.getView().findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
        click(about, R.id.com_gamota_btnClose);
        assertEquals("[closePayment]", calls.toString());
    }

    @Test
    public void packagesLoadDecryptedFilteredOrShowNetworkError() throws Exception {
        signIn("player06", "secret6");
        GridView all = packages(openAccount(0, ""));
        // The full list holds 3 packages, the first named "50 Kim cương"; filtering by
        // "com.selrifen.v5.gem_120" leaves one package priced "49000".
        assertEquals(3, all.getAdapter().getCount());
        assertEquals("50 Kim cương", ((PackagesModel) all.getAdapter().getItem(0)).getName());
        GridView one = packages(openAccount(0, "com.selrifen.v5.gem_120"));
        assertEquals(1, one.getAdapter().getCount());
        assertEquals("49000", ((PackagesModel) one.getAdapter().getItem(0)).getAmount());

        // With the server stopped, loading the packages fails with the network error toast; a new
        // server is started on the same port for the teardown.
        server.stop();
        BaseActivity offline = openAccount(0, "");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(offline.getString(R.string.com_gamota_network_error), ShadowToast.getTextOfLatestToast());
        server = SdkServer.start(port);
    }

    @Test
    public void purchaseUnpaidCancelsPaidIsConfirmedConsumedAndFailedConfirmationIsLoggedOnce() throws Exception {
        signIn("player07", "secret7");
        PlayBillingStandIn billing = bindBilling();
        BaseActivity screen = openAccount(0, "");
        // Bought before billing.pay, the purchase is unpaid: the toast shows billing response code
        // 1, the screen finishes and nothing is consumed.
        deliverResult(screen, GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT, Activity.RESULT_OK, buy(screen, billing));
        assertEquals(screen.getResources().getStringArray(R.array.billing_response_codes)[1], ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(billing.consumed.isEmpty());

        billing.pay();
        screen = openAccount(0, "");
        deliverResult(screen, GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT, Activity.RESULT_OK, buy(screen, billing));
        // A paid purchase is confirmed with the server and then consumed, so both closePayment and
        // exactly one consumption are awaited.
        waitFor(() -> calls.contains("closePayment") && billing.consumed.size() == 1);
        assertTrue(calls.contains("payment com.selrifen.v5.gem_50"));
        // The server records the package id followed by "username:<name>|userid:<id>" for the
        // signed-in player.
        assertEquals("com.selrifen.v5.gem_50 username:player07|userid:" + lastLogin.getUserId(), server.payments.get(0));
        assertTrue(FirebaseAnalytics.events.stream().anyMatch(e -> e.startsWith("app_purchase")));
        assertTrue(screen.isFinishing());

        billing.pay();
        screen = openAccount(0, "");
        Intent paid = buy(screen, billing);
        // The server is stopped after the purchase but before its result, so confirmation fails
        // and the receipt is logged under its signature.
        server.stop();
        deliverResult(screen, GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT, Activity.RESULT_OK, paid);
        String signature = paid.getStringExtra("INAPP_DATA_SIGNATURE");
        LogReceiptHelper receipts = new LogReceiptHelper(screen);
        waitFor(() -> signature.equals(receipts.getLogReceipt(signature).getSignature()));
        // Delivering the same result again shows a confirming dialog. Once it closes, log_receipt
        // still holds one row, so a repeated failure does not log the receipt twice.
        deliverResult(screen, GooglePaymentFragment.REQUEST_GOOGLE_PAYMENT, Activity.RESULT_OK, paid);
        Dialog confirming = ShadowDialog.getLatestDialog();
        waitFor(() -> !confirming.isShowing());
        assertEquals(1, DatabaseUtils.queryNumEntries(receipts.getReadableDatabase(), "log_receipt"));
        server = SdkServer.start(port);
    }

    @Test
    public void userInfoLoadsChecksFieldsSavesAndChangesPassword() throws Exception {
        // Signs in with "play now" so the account starts without a password or email;
        // isForceUpdate false opens the info screen in its normal mode.
        click(fragment(openLogin(), LoginFragment.class), R.id.com_gamota_btnPlay);
        waitFor(() -> lastLogin != null);
        Intent intent = new Intent(game, BaseActivity.class).putExtra("fragment", "UserInfo").putExtra("isForceUpdate", false);
        BaseActivity screen = build(intent);
        UserInfoFragment info = fragment(screen, UserInfoFragment.class);
        TextView name = info.getView().findViewById(R.id.com_gamota_editUserName);
        waitFor(() -> lastLogin.getUserName().equals(name.getText().toString()));

        // The checks come in order: password, then email, then an empty user name, each shown as
        // its own toast until it is filled.
        click(info, R.id.com_gamota_btn_update);
        assertEquals("Bạn phải cập nhật mật khẩu", ShadowToast.getTextOfLatestToast());
        setText(info, R.id.com_gamota_edit_password, "newpass1");
        click(info, R.id.com_gamota_btn_update);
        assertEquals("Bạn phải cập nhật email", ShadowToast.getTextOfLatestToast());
        setText(info, R.id.com_gamota_editEmail, "p8@mail.vn");
        setText(info, R.id.com_gamota_editUserName, "");
        click(info, R.id.com_gamota_btn_update);
        assertEquals("Tên đăng nhập không được để trống", ShadowToast.getTextOfLatestToast());
        setText(info, R.id.com_gamota_editUserName, "player08");
        click(info, R.id.com_gamota_btn_update);
        // A successful update finishes the screen and saves the new user name and the
        // Base64-encoded password for quick login; it also clears shouldUpdateInfo.
        waitFor(screen::isFinishing);
        assertEquals("Cập nhật thành công", ShadowToast.getTextOfLatestToast());
        assertEquals("player08", prefs().getQuickLoginUsername());
        assertEquals("newpass1", new String(Base64.decode(prefs().getQuickLoginPassword(), Base64.DEFAULT)));
        assertFalse(session().getBoolean("shouldUpdateInfo", true));

        screen = build(intent);
        info = fragment(screen, UserInfoFragment.class);
        TextView email = info.getView().findViewById(R.id.com_gamota_editEmail);
        waitFor(() -> email.getText().length() > 0);
        // Saving again with the password field left empty keeps the stored quick-login password as
        // "newpass1".
        click(info, R.id.com_gamota_btn_update);
        waitFor(screen::isFinishing);
        assertEquals("newpass1", new String(Base64.decode(prefs().getQuickLoginPassword(), Base64.DEFAULT)));

        screen = build(intent);
        info = fragment(screen, UserInfoFragment.class);
        click(info, R.id.com_gamota_btn_change_pass);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With both fields empty, the dialog answers with the generic error toast.
        dialog.findViewById(R.id.com_gamota_btn_update).performClick();
        assertEquals("Có lỗi xảy ra, vui lòng thử lại", ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.com_gamota_edit_old_pass)).setText("wrong1");
        ((TextView) dialog.findViewById(R.id.com_gamota_edit_new_pass)).setText("newpass2");
        dialog.findViewById(R.id.com_gamota_btn_update).performClick();
        // A wrong old password is rejected by the server and the dialog stays open; the right one
        // closes it with the success toast.
        waitFor(() -> "Mật khẩu cũ không đúng".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.com_gamota_edit_old_pass)).setText("newpass1");
        dialog.findViewById(R.id.com_gamota_btn_update).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("Cập nhật thành công", ShadowToast.getTextOfLatestToast());
        assertEquals(dialog.getContext().getString(R.string.com_gamota_close),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
