/*
 * Robolectric tests that drive the sign-in screen's fragments through their view ids and check
 * what each login path leaves behind: toasts, the text entries appended to calls, lastLogin, the
 * session and prefs stores, and whether the screen finishes. Password, quick-play, Facebook,
 * Google and register logins are covered, plus the language spinner, forgot-password, support menu
 * and age warning. Each test opens a fresh screen with openLogin, fills and clicks views, then
 * blocks with waitFor on the expected outcome, because those outcomes are only checked after a
 * wait. Server accounts and settings are set up through server before the click that needs them.
 */
package com.selrifen.v5.ui.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selrifen.v5.R;
import com.selrifen.v5.SdkTestSupport;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.libs.facebook.login.LoginManager;
import com.selrifen.v5.ui.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends SdkTestSupport {
    /**
     * Generic error toast that a cancelled Facebook login and a Google result with an empty email
     * both produce.
     */
    private static final String DEFAULT_ERROR = "Có lỗi xảy ra, vui lòng thử lại";

    /**
     * Fills the name and password fields and presses the login button; the fragment's view must
     * already exist, so pass a fragment taken from an open screen.
     */
    private void login(LoginFragment login, String name, String password) {
        setText(login, R.id.com_gamota_editLoginName, name);
        setText(login, R.id.com_gamota_editPassword, password);
        click(login, R.id.com_gamota_btnLogin);
    }

    /**
     * A wrong password gives an error toast, and a good one reports the user, stores the session
     * and closes the screen; with no active network the same login is refused.
     */
    @Test
    public void passwordLoginReportsUserAndKeepsSession() throws Exception {
        server.register("player01", "secret1", "p1@mail.vn");
        BaseActivity screen = openLogin();
        LoginFragment login = fragment(screen, LoginFragment.class);

        login(login, "player01", "wrong1");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Tên đăng nhập hoặc mật khẩu không đúng", ShadowToast.getTextOfLatestToast());

        // calls.get(0) being this login shows the earlier wrong-password attempt added nothing to
        // calls.
        login(login, "player01", "secret1");
        waitFor(() -> !calls.isEmpty());
        // A calls entry has the form "login <user> <login type>"; a password login reports type
        // login_appota.
        assertEquals("login player01 login_appota", calls.get(0));
        assertFalse(lastLogin.getAccessToken().isEmpty());
        // The session store keeps isLogin and the same access token the callback received in
        // lastLogin.
        assertTrue(session().getBoolean("isLogin", false));
        assertEquals(lastLogin.getAccessToken(), session().getString("accessToken", ""));
        assertEquals("player01", prefs().getCacheLoginSessionUsername());
        assertTrue(screen.isFinishing());

        // Clearing the active network info makes the next click fail with the network toast; it is
        // read without waitFor, so the check happens during the click.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login = fragment(openLogin(), LoginFragment.class);
        login(login, "player01", "secret1");
        assertEquals("Bạn hãy kiểm tra lại kết nối mạng", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Quick play makes one guest and reuses it, uses stored quick-login credentials when they
     * work, and falls back to a new guest, clearing the stored name, when they fail.
     */
    @Test
    public void quickLoginKeepsOneGuestPerDeviceAndStartsOverWhenStoredCredentialsFail() throws Exception {
        click(fragment(openLogin(), LoginFragment.class), R.id.com_gamota_btnPlay);
        waitFor(() -> calls.size() == 1);
        String guest = lastLogin.getUserName();
        assertEquals("login " + guest + " login_quick", calls.get(0));
        // firstLogin is 1 and shouldUpdateInfo is set only on the guest's first quick login; the
        // second tap reports the same guest with firstLogin 0.
        assertEquals(1, session().getInt("firstLogin", 0));
        assertTrue(session().getBoolean("shouldUpdateInfo", false));

        click(fragment(openLogin(), LoginFragment.class), R.id.com_gamota_btnPlay);
        waitFor(() -> calls.size() == 2);
        assertEquals("login " + guest + " login_quick", calls.get(1));
        assertEquals(0, session().getInt("firstLogin", 1));

        server.register("player02", "secret2", "p2@mail.vn");
        prefs().setQuickLoginUsername("player02");
        prefs().setQuickLoginPassword("secret2");
        // With a registered account's name and password stored for quick login, the play button
        // logs in as that account with type login_appota instead of as the guest.
        click(fragment(openLogin(), LoginFragment.class), R.id.com_gamota_btnPlay);
        waitFor(() -> calls.size() == 3);
        assertEquals("login player02 login_appota", calls.get(2));

        // A stored password the server rejects leads to a fresh guest whose name differs from the
        // first one, and the stored quick-login name becomes empty.
        prefs().setQuickLoginPassword("changed");
        click(fragment(openLogin(), LoginFragment.class), R.id.com_gamota_btnPlay);
        waitFor(() -> calls.size() == 4);
        assertEquals("login_quick", lastLogin.getLoginType());
        assertNotEquals(guest, lastLogin.getUserName());
        assertEquals("", prefs().getQuickLoginUsername());

        prefs().setQuickLoginUsername("player02");
        prefs().setQuickLoginPassword("secret2");
        LoginFragment login = fragment(openLogin(), LoginFragment.class);
        // The online network info is saved so it can be restored after the offline click.
        ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // Offline, this quick-play tap must not reach the server; calls stays at 4 below.
        click(login, R.id.com_gamota_btnPlay);
        shadowOf(network).setActiveNetworkInfo(online);
        // A failed manual login leaves the stored quick-login name in place, unlike the failed
        // quick login above.
        login(login, "player02", "wrong2");
        waitFor(() -> "Tên đăng nhập hoặc mật khẩu không đúng".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, calls.size());
        assertEquals("player02", prefs().getQuickLoginUsername());
    }

    /**
     * The Facebook button starts an activity for result with LoginManager.LOGIN_ACTION; the test
     * answers it directly through the shadow activity.
     */
    @Test
    public void facebookLoginReachesServerAndCancelShowsDefaultError() {
        BaseActivity screen = openLogin();
        LoginFragment login = fragment(screen, LoginFragment.class);
        click(login, R.id.com_gamota_btn_fb);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginManager.LOGIN_ACTION, request.intent.getAction());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(DEFAULT_ERROR, ShadowToast.getTextOfLatestToast());

        click(login, R.id.com_gamota_btn_fb);
        request = shadowOf(screen).getNextStartedActivityForResult();
        // A RESULT_OK with an access_token extra reaches the server as a user named "fb" plus
        // digits with type login_facebook.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "EAAB-1"));
        waitFor(() -> !calls.isEmpty());
        assertTrue(calls.get(0).matches("login fb\\d+ login_facebook"));
    }

    /**
     * A cancelled Google sign-in shows no toast and keeps the screen open; an empty email shows
     * the generic error; a real email logs in as "gg" plus digits and keeps the email.
     */
    @Test
    public void googleLoginReachesServerAndFailedSignInLeavesScreen() {
        BaseActivity screen = openLogin();
        LoginFragment login = fragment(screen, LoginFragment.class);
        click(login, R.id.com_gamota_btn_gg);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Auth.GoogleSignInApi.SIGN_IN_ACTION, request.intent.getAction());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // idle() runs pending main-thread work so the absent toast and unfinished screen are
        // checked after any delayed handling.
        idle();
        assertNull(ShadowToast.getLatestToast());
        assertFalse(screen.isFinishing());

        click(login, R.id.com_gamota_btn_gg);
        request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("email", ""));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(DEFAULT_ERROR, ShadowToast.getTextOfLatestToast());

        click(login, R.id.com_gamota_btn_gg);
        request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("email", "gamer@mail.vn"));
        waitFor(() -> !calls.isEmpty());
        assertTrue(calls.get(0).matches("login gg\\d+ login_google"));
        assertEquals("gamer@mail.vn", lastLogin.getEmail());
    }

    /**
     * Each client-side rule is hit once without any server call, then a taken name gives a server
     * error toast and a new name logs in and logs a sign_up event.
     */
    @Test
    public void registerShowsEachFieldRuleThenLogsInWithNewAccount() throws Exception {
        BaseActivity screen = openLogin();
        RegisterFragment register = fragment(screen, RegisterFragment.class);
        // Rows are username, password, email, the id of the field that must show the error, and
        // the string id of its text; ids are stored as strings and parsed back. The rows show a
        // 5-character name and a 17-character name rejected, a 5-character password rejected and 7
        // accepted, spaces in a password rejected, and empty or malformed email rejected.
        String[][] cases = {
                {"short", "secret1", "a@mail.vn", "" + R.id.com_gamota_edit_username, "" + R.string.username_characters},
                {"seventeen_chars_x", "secret1", "a@mail.vn", "" + R.id.com_gamota_edit_username, "" + R.string.username_characters},
                {"player03", "12345", "a@mail.vn", "" + R.id.com_gamota_editPassword, "" + R.string.password_characters},
                {"player03", "sec ret1", "a@mail.vn", "" + R.id.com_gamota_editPassword, "" + R.string.password_contain_white_space},
                {"player03", "secret1", "", "" + R.id.com_gamota_edit_email, "" + R.string.email_empty},
                {"player03", "secret1", "a@", "" + R.id.com_gamota_edit_email, "" + R.string.email_invalid},
        };
        for (String[] c : cases) {
            // All three errors are cleared first so an error left by an earlier row cannot satisfy
            // this row's assert.
            for (int id : new int[] {R.id.com_gamota_edit_username, R.id.com_gamota_editPassword, R.id.com_gamota_edit_email}) {
                ((EditText) register.getView().findViewById(id)).setError(null);
            }
            setText(register, R.id.com_gamota_edit_username, c[0]);
            setText(register, R.id.com_gamota_editPassword, c[1]);
            setText(register, R.id.com_gamota_edit_email, c[2]);
            click(register, R.id.com_gamota_btn_register);
            EditText field = register.getView().findViewById(Integer.parseInt(c[3]));
            // The failure message lists the row's inputs so a failing case can be identified.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], screen.getString(Integer.parseInt(c[4])), String.valueOf(field.getError()));
        }
        assertTrue(calls.isEmpty());

        // Registering player03 on the server first makes the form's own attempt with that name
        // fail as already taken.
        server.register("player03", "other11", "o@mail.vn");
        setText(register, R.id.com_gamota_edit_username, "player03");
        setText(register, R.id.com_gamota_editPassword, "secret16charsxx");
        setText(register, R.id.com_gamota_edit_email, "p3@mail.vn");
        click(register, R.id.com_gamota_btn_register);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Tên đăng nhập đã tồn tại", ShadowToast.getTextOfLatestToast());

        // Only the username changes; password and email keep their earlier values. The
        // 16-character name is accepted, so 16 is within the name limit.
        setText(register, R.id.com_gamota_edit_username, "player04_sixteen");
        click(register, R.id.com_gamota_btn_register);
        waitFor(() -> !calls.isEmpty());
        assertEquals("login player04_sixteen login_appota", calls.get(0));
        // FirebaseAnalytics.events records each logged event as its name and parameters; sign_up
        // has none.
        assertTrue(FirebaseAnalytics.events.contains("sign_up {}"));
    }

    /**
     * Choosing spinner position 1 stores "en", finishes the screen and switches the app's strings;
     * the next started screen shows English and keeps position 1.
     */
    @Test
    public void choosingEnglishReopensLoginInEnglish() {
        BaseActivity screen = openLogin();
        LoginFragment login = fragment(screen, LoginFragment.class);
        assertEquals("Đăng nhập", ((Button) login.getView().findViewById(R.id.com_gamota_btnLogin)).getText().toString());
        ((Spinner) login.getView().findViewById(R.id.spinner)).setSelection(1);
        idle();
        assertEquals("en", prefs().getLang());
        assertTrue(screen.isFinishing());
        assertEquals("Login", game.getString(R.string.com_gamota_login));

        BaseActivity english = startNext(game);
        login = fragment(english, LoginFragment.class);
        assertEquals("Login", ((Button) login.getView().findViewById(R.id.com_gamota_btnLogin)).getText().toString());
        assertEquals(1, ((Spinner) login.getView().findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    /**
     * Without a browser that supports custom tabs, forgot-password opens a plain view intent.
     * After a browser package that answers both the http view intent and the custom-tabs service
     * is registered, and the forgot_password setting is removed and configure() rerun, it opens a
     * custom tab in that package with a session extra and a different address.
     */
    @Test
    public void forgotPasswordOpensAddressInCustomTabOrBrowser() throws Exception {
        BaseActivity screen = openLogin();
        click(fragment(screen, LoginFragment.class), R.id.tvForgotPassword);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://id.vendor.example/reset", browser.getDataString());

        ResolveInfo activity = new ResolveInfo();
        activity.activityInfo = new ActivityInfo();
        activity.activityInfo.packageName = "browser.app";
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "browser.app";
        // The package manager is taught that "browser.app" handles a bare http view intent and
        // also offers the custom-tabs connection service.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), activity);
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("browser.app"), service);
        server.settings.getJSONObject("support").remove("forgot_password");
        configure();
        screen = openLogin();
        click(fragment(screen, LoginFragment.class), R.id.tvForgotPassword);
        Intent tab = shadowOf(screen).getNextStartedActivity();
        assertEquals("browser.app", tab.getPackage());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals("https://id.vendor.example/forgot_password", tab.getDataString());
    }

    /**
     * The support button shows a two-item dialog; item 1 opens its address in a new activity after
     * idle() lets the click run.
     */
    @Test
    public void supportMenuListsItemsThatOpenTheirAddresses() {
        BaseActivity screen = openLogin();
        click(fragment(screen, LoginFragment.class), R.id.com_gamota_btn_support);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hỗ trợ", shadowOf(menu).getTitle().toString());
        assertEquals(2, shadowOf(menu).getItems().length);
        shadowOf(menu).clickOnItem(1);
        idle();
        assertEquals("https://support.vendor.example/group", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /**
     * Default client settings show the age-18 logo and warning text; after age_warning status is
     * set false and configure is rerun, waitFor holds until prefs reflect it, and a newly opened
     * screen hides the logo.
     */
    @Test
    public void ageWarningFollowsClientSettings() throws Exception {
        LoginFragment login = fragment(openLogin(), LoginFragment.class);
        assertEquals(View.VISIBLE, login.getView().findViewById(R.id.ln_com_gamota_logo_age18).getVisibility());
        assertEquals("Trò chơi dành cho người từ 18 tuổi trở lên.",
                ((TextView) login.getView().findViewById(R.id.tvWarningMessage)).getText().toString());

        server.settings.getJSONObject("age_warning").put("status", false);
        SelriFen.getInstance().configure(game, callback);
        waitFor(() -> !prefs().getAgeWarningStatus());
        login = fragment(openLogin(), LoginFragment.class);
        assertEquals(View.GONE, login.getView().findViewById(R.id.ln_com_gamota_logo_age18).getVisibility());
    }
}
