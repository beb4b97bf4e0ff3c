/*
 * Drives GameActivity under Robolectric the way the game does, through the SDK object that
 * PlatformInterfaceManager returns. The tests check three outputs: the messages the game gets,
 * recorded in UnityPlayer.messages; the reports the server keeps; and the SDK's windows, such as
 * the floating button. Each test calls startGame first, and most then sign in with loginFromGame.
 * The "lost " reports mark steps: 100 at start, 101 after login and 108 once a named role is set,
 * and the tests count them to see which calls sent one.
 */
package com.obvifen.x3dgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.GridView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvifen.commonsdk.UtilMessage;
import com.obvifen.x3dgame.lib.IQdSDKAbstract;
import com.obvifen.x3dgame.lib.ImagePickerHelper;
import com.obvifen.x3dgame.lib.PermissionCallback;
import com.obvifen.x3dgame.lib.PermissionHelper;
import com.obvifen.x3dgame.lib.PlatformInterfaceManager;
import com.selrifen.v5.R;
import com.selrifen.v5.SdkTestSupport;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.ui.fragment.LoginFragment;
import com.selrifen.v5.widget.FloatingActionButton;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest extends SdkTestSupport {
    private IQdSDKAbstract sdk;

    private void startGame() {
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        sdk = PlatformInterfaceManager.Instance().GetSdk();
        // A non-empty "fanpage" support address shows that the client settings have arrived, so
        // later calls see the configured SDK.
        waitFor(() -> !prefs().getSupportAddress("fanpage").isEmpty());
    }

    private List<String> reports(String prefix) {
        List<String> found = new ArrayList<>();
        // Holds the server's lock while scanning, so no report is added mid-loop; the copy can
        // then be read freely.
        synchronized (server) {
            for (String report : server.reports) {
                if (report.startsWith(prefix)) {
                    found.add(report);
                }
            }
        }
        return found;
    }

    /** Waits until the reports with this prefix number count, then returns them. */
    private List<String> awaitReports(String prefix, int count) {
        // The list may hold more than count reports; callers index only within the first count.
        waitFor(() -> reports(prefix).size() >= count);
        return reports(prefix);
    }

    private String lastMessage() {
        // An empty list gives "", so startsWith checks fail instead of throwing.
        return UnityPlayer.messages.isEmpty() ? "" : UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    /** The player takes "play now" on the sign-in screen the game opened. */
    private String loginFromGame() {
        // Counting first makes the wait below ignore a LoginResult left over from an earlier
        // sign-in.
        int before = UnityPlayer.messages.size();
        sdk._QdopenLogin();
        click(fragment(startNext(game), LoginFragment.class), R.id.com_gamota_btnPlay);
        waitFor(() -> UnityPlayer.messages.size() > before && lastMessage().startsWith("GameMain.LoginResult "));
        return lastMessage();
    }

    private void setUserInfo(String roleName) {
        sdk._QdsetUserInfo(1, 5, 77, "", "", "S5", roleName, 3, "");
    }

    @Test
    public void startMakesBridgeThatReportsAndConfiguresSdk() {
        startGame();
        assertSame(game, UnityPlayer.currentActivity);
        assertEquals("119", UtilMessage.Gameid);
        assertTrue(awaitReports("activate ", 1).get(0).contains("ditchid=153 gameid=119"));
        assertTrue(awaitReports("lost ", 1).get(0).contains("step=100"));
        assertNotNull(SelriFen.getInstance().sdkCallback);

        deliverResult(game, ImagePickerHelper.INTENT_GET_PHOTO, Activity.RESULT_CANCELED, null);
        assertEquals("GameMain.ImagePicker_OnPickFinish ", lastMessage());
        game.onRequestPermissionsResult(PermissionCallback.CAMERA, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("NO", PermissionHelper.readPreferences(game, "permission.CAMERA"));
    }

    @Test
    public void loginReachesGameInKeyOrderReportsAndShowsButton() {
        startGame();
        String result = loginFromGame();
        // Example: "GameMain.LoginResult 1||||access_token|abc|user_id|42" matches, and the text
        // after the last '|' gives the id 42, which the login report must carry as uid=42.
        assertTrue(result, result.matches("GameMain\\.LoginResult 1\\|\\|\\|\\|access_token\\|[^|]+\\|user_id\\|(\\d+)"));
        String userId = result.substring(result.lastIndexOf('|') + 1);
        assertTrue(awaitReports("login ", 1).get(0).contains("uid=" + userId));
        assertTrue(awaitReports("lost ", 2).get(1).contains("step=101"));
        assertEquals(View.VISIBLE, window(FloatingActionButton.class).getVisibility());
    }

    @Test
    public void userInfoSendsEnterServerOnceAfterEachLogin() {
        startGame();
        loginFromGame();
        setUserInfo("Hero");
        // Waiting for the third "lost " report and then for the set_role event means the first
        // role call is fully handled before it is repeated.
        assertTrue(awaitReports("lost ", 3).get(2).contains("step=108"));
        waitFor(() -> server.events.stream().anyMatch(e -> e.startsWith("set_role ") && e.contains("Hero")));
        setUserInfo("Hero");
        // The statistic acts as a marker: once its report is in, a second step-108 report from the
        // repeated call would have had time to arrive, yet the count stays at 3.
        sdk._QdSendStatistic(1, "4");
        awaitReports("statis ", 1);
        assertEquals(3, reports("lost ").size());
    }

    @Test
    public void statisticsReportRoleLevelsSelectServerAndShare() {
        startGame();
        loginFromGame();
        // Levels sent before a role is set log Firebase level_up events but no statis report, as
        // the empty check after step 108 shows.
        sdk._QdSendStatistic(1, "1");
        sdk._QdSendStatistic(1, "2");
        assertTrue(FirebaseAnalytics.events.contains("level_up {level=2;}"));
        setUserInfo("Hero");
        awaitReports("lost ", 3);
        assertTrue(reports("statis ").isEmpty());
        sdk._QdSendStatistic(1, "1");
        // With the role set, level 1 is reported as createRole and a higher level as RoleLevelUp,
        // both with the role and server given to setUserInfo.
        assertTrue(awaitReports("statis ", 1).get(0).contains("level=1 roleid=77 rolename=Hero serverid=5 servername=S5 type=createRole"));
        sdk._QdSendStatistic(1, "6");
        assertTrue(awaitReports("statis ", 2).get(1).contains("level=6 roleid=77 rolename=Hero serverid=5 servername=S5 type=RoleLevelUp"));
        assertTrue(FirebaseAnalytics.events.contains("level_up {level=6;}"));
        sdk._QdSendStatistic(12, "1700000000");
        sdk._QdSendStatistic(49, "");
        assertEquals("GameMain.selectS_call 1", lastMessage());

        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "Share";
        // Registering an activity for an image share to this package lets type 72 start it with
        // the text and an image stream.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/png").setPackage("com.facebook.katana"), facebook);
        sdk._QdSendStatistic(72, "Join me");
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        sdk._QdSendStatistic(73, "Join me");
        // Type 73 starts no activity here.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void openPayOpensPaymentView() {
        startGame();
        loginFromGame();
        sdk._QdopenPay(1, 60, 22000, 1, 5, 77, "", "", "S5", "gem", 1f, "Hero", "", "", "", "");
        Intent payment = shadowOf(game).getNextStartedActivity();
        assertEquals("UserAbout", payment.getStringExtra("fragment"));
        // The payment view is the UserAbout screen on tab 0.
        assertEquals(0, payment.getIntExtra("tabHostCurentItem", -1));
    }

    @Test
    public void onlySdkLogoutReachesGameAndRearmsEnterServer() {
        startGame();
        loginFromGame();
        // An empty role name sends no step-108 report, so the count stays at two.
        setUserInfo("");
        sdk._QdSendStatistic(1, "4");
        awaitReports("statis ", 1);
        assertEquals(2, reports("lost ").size());

        FloatingActionButton button = window(FloatingActionButton.class);
        button.performClick();
        GridView menu = null;
        for (View view : windows()) {
            menu = menu == null ? view.findViewById(R.id.gridView1) : menu;
        }
        // Item 3 of the button's grid menu signs out from the SDK side, which the game hears as
        // LogoutCallback; the next sign-in and role call send step 108 again, now as the fourth
        // report.
        menu.performItemClick(null, 3, 3);
        assertEquals("GameMain.LogoutCallback ", lastMessage());
        loginFromGame();
        setUserInfo("Hero");
        assertTrue(awaitReports("lost ", 4).get(3).contains("step=108"));

        // A logout the game asks for clears isLogin and answers with a LoginResult message, not
        // LogoutCallback.
        sdk._Qdlogout("");
        assertFalse(session().getBoolean("isLogin", true));
        assertTrue(lastMessage().startsWith("GameMain.LoginResult "));
    }

    @SuppressWarnings("removal")
    @Test
    public void quitDialogCancelsOrQuitsAndExitReleasesSdk() {
        startGame();
        loginFromGame();
        sdk._QddoSdkQuit(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel closes the dialog without telling the game to quit.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(lastMessage().startsWith("GameMain.QuitGame"));

        sdk._QddoSdkQuit(null);
        // Turns System.exit into a SecurityException that names the status, so the JVM running the
        // tests survives; checkPermission allows everything else, including the reset in finally.
        SecurityManager keepAlive = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        };
        System.setSecurityManager(keepAlive);
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            fail("the process should end");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // QuitGame reaches the game before exit is called.
        assertEquals("GameMain.QuitGame quit", lastMessage());

        sdk._Qdexit();
        assertNull(window(FloatingActionButton.class));
    }

    @Test
    public void channelAndAppIdComeFromConfigAndManifest() {
        startGame();
        assertEquals("1622", sdk._QdgetChannelId());
        assertEquals("1234", sdk._QdgetPlatformAppId());
    }
}
