/*
 * Base for the SDK tests. Before each test it reads the API address from the manifest metadata and
 * starts the server on that port; after each test it destroys the SDK, every screen it started,
 * and the server. The helpers act as the game would: configure builds a plain activity and hands
 * the SDK a callback that records each event as a string in calls, and openLogin and signIn go
 * through the login screen. build and startNext turn the intents the SDK starts into live
 * BaseActivity screens. Answers from the server take real time, so waitFor keeps running the main
 * looper until a condition holds.
 */
package com.selrifen.v5;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.selrifen.v5.commons.GamotaPreferencesHelper;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.ui.BaseActivity;
import com.selrifen.v5.ui.fragment.BaseFragment;
import com.selrifen.v5.ui.fragment.LoginFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.SdkServer;

/**
 * Starts the SDK server stand-in at the manifest's address and drives the SDK as the game does.
 */
public abstract class SdkTestSupport {
    /**
     * Tests that stop the server mid-test start a new one and assign it here, so stopServer always
     * stops the current instance.
     */
    protected SdkServer server;
    /** The port of the server's address in the manifest. */
    protected int port;
    /**
     * Null until configure runs or a subclass sets it; openLogin calls configure only while it is
     * null.
     */
    protected Activity game;
    /**
     * One entry per callback event, in order, such as "login <name> <type>", "payment <packageId>"
     * or "closePayment"; tests compare it or check for single entries.
     */
    protected final List<String> calls = new ArrayList<>();
    /**
     * Every controller created by build, kept so each screen can be paused, stopped and destroyed
     * later.
     */
    private final List<ActivityController<BaseActivity>> screens = new ArrayList<>();
    /**
     * Set by each successful login; signIn and other waits rely on it starting as null in a new
     * test instance.
     */
    protected GMOUserLoginResult lastLogin;
    protected final GMOSDKCallback callback = new GMOSDKCallback() {
        public void onUserLoginSuccess(GMOUserLoginResult result) {
            lastLogin = result;
            calls.add("login " + result.getUserName() + " " + result.getLoginType());
        }

        public void onUserLogout(String customInfo) {
            calls.add("logout");
        }

        public void onShareFacebookFail(GMOUserLoginResult result) {
            calls.add("shareFail");
        }

        public void onShareFacebookSuccess(GMOUserLoginResult result) {
            calls.add("shareSuccess");
        }

        public void onCloseLoginView() {
            calls.add("closeLogin");
        }

        public void onClosePaymentView() {
            calls.add("closePayment");
        }

        public void onPaymentSuccess(GMOPaymentResult paymentResult, String packageId) {
            calls.add("payment " + packageId);
        }

        public void onUpdatePhonenumber(String customInfo) {
            calls.add("phone");
        }
    };

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps the paths of the first app it saw; each test has its own folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // 128 is PackageManager.GET_META_DATA, without which metaData would be absent; the port of
        // "SelriFen_ApiUrl" is where the server must listen for the SDK to reach it.
        Uri api = Uri.parse(RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(
                RuntimeEnvironment.getApplication().getPackageName(), 128).metaData.getString("SelriFen_ApiUrl"));
        port = api.getPort();
        server = SdkServer.start(port);
    }

    @After
    public void stopServer() {
        // The SDK is destroyed before the screens and the server so nothing is left bound to a
        // stopped server; destroyScreens(false) ends every screen, not only the finished ones.
        SelriFen.getInstance().destroySDK();
        destroyScreens(false);
        server.stop();
    }

    protected static GamotaPreferencesHelper prefs() {
        // Returns the preferences helper bound to the application, which configure polls for the
        // client settings saved there.
        return GamotaPreferencesHelper.getInstance().init(RuntimeEnvironment.getApplication());
    }

    protected static EncryptedPreferences session() {
        // Opens the encrypted store with the password the fragments use, so tests read the same
        // values the screens wrote.
        return new EncryptedPreferences.Builder(RuntimeEnvironment.getApplication())
                .withEncryptionPassword(BaseFragment.ENCRYPTION_PASSWORD).build();
    }

    /** The game's activity configures the SDK and waits for its client settings. */
    protected void configure() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SelriFen.getInstance().setAutoShowLoginDialog(false);
        SelriFen.getInstance().configure(game, callback);
        // The "fanpage" support address is non-empty only once the client settings have been
        // received and saved.
        waitFor(() -> !prefs().getSupportAddress("fanpage").isEmpty());
    }

    protected BaseActivity openLogin() {
        if (game == null) {
            configure();
        }
        SelriFen.getInstance().showLoginView();
        // Returns the screen started by showLoginView, built from the game's next started intent.
        return startNext(game);
    }

    /** Registers an account on the server and signs in with it through the login screen. */
    protected void signIn(String name, String password) throws Exception {
        server.register(name, password, name + "@mail.vn");
        LoginFragment login = fragment(openLogin(), LoginFragment.class);
        setText(login, R.id.com_gamota_editLoginName, name);
        setText(login, R.id.com_gamota_editPassword, password);
        click(login, R.id.com_gamota_btnLogin);
        // The login finishes through the server, so the test waits for the callback rather than
        // for the click.
        waitFor(() -> lastLogin != null);
    }

    /** Binds the Play billing stand-in under the intent the payment screen binds. */
    protected PlayBillingStandIn bindBilling() {
        PlayBillingStandIn billing = new PlayBillingStandIn(RuntimeEnvironment.getApplication());
        // Any bind of the "com.android.vending" intent with the billing action now connects to
        // this object, which then answers the purchases of the payment screen.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayBillingStandIn.BIND_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayBillingStandIn"), billing);
        return billing;
    }

    protected static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // onActivityResult is protected on Activity, so it is called by reflection; idling
        // afterwards runs whatever the screen posted in response.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, data));
        idle();
    }

    protected BaseActivity startNext(Activity from) {
        return build(shadowOf(from).getNextStartedActivity());
    }

    private void destroyScreens(boolean finishedOnly) {
        for (ActivityController<BaseActivity> screen : screens) {
            // With finishedOnly set, only screens that are finishing are torn down; in both modes
            // screens already destroyed are skipped, so pause, stop and destroy run at most once
            // each.
            if ((!finishedOnly || screen.get().isFinishing()) && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** Starts an SDK screen, first destroying those that finished, as the system would. */
    protected BaseActivity build(Intent intent) {
        // Clears out screens that called finish before the new one starts, as the system would
        // destroy them.
        destroyScreens(true);
        ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Returns the first attached fragment of the given type, or throws an AssertionError that
     * names the type.
     */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The windows added over the game, as the floating button adds its own. */
    protected List<View> windows() {
        // The views the SDK added through the game's window manager, read from Robolectric's
        // shadow.
        ShadowWindowManagerImpl manager = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        return manager.getViews();
    }

    protected <T extends View> T window(Class<T> type) {
        for (View view : windows()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        // Null when no window of that type has been added.
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, as answers arrive from the server. */
    protected static void waitFor(BooleanSupplier condition) {
        // Allows ten seconds of real time. The condition is checked before each idle, so a
        // condition that already holds returns at once; otherwise each round runs the looper and
        // sleeps 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Needs the fragment's view to exist, so it works only after the screen has been set up.
     */
    protected static void setText(Fragment fragment, int id, String text) {
        ((TextView) fragment.getView().findViewById(id)).setText(text);
    }

    /** Clicks after the screens' one-second guard against double taps. */
    protected static void click(Fragment fragment, int id) {
        // Advances the looper clock by 1001 ms, just past the one-second guard, so clicks made
        // back to back are not dropped; the idle that follows runs what the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        View view = fragment.getView().findViewById(id);
        view.performClick();
        idle();
    }
}
