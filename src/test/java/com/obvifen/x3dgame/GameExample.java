package com.obvifen.x3dgame;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obvifen.x3dgame.lib.IQdSDKAbstract;
import com.obvifen.x3dgame.lib.PlatformInterfaceManager;
import com.selrifen.v5.R;
import com.selrifen.v5.SdkTestSupport;
import com.selrifen.v5.ui.fragment.LoginFragment;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's example: the game activity under Robolectric with the stand-ins from stubs/
 * running, and the game's part, as its scripts call the bridge. Run: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample extends SdkTestSupport {

    @Test
    public void play() throws Exception {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        IQdSDKAbstract sdk = PlatformInterfaceManager.Instance().GetSdk();

        sdk._QdopenLogin();
        // The player takes "play now" on the SDK's sign-in screen.
        click(fragment(startNext(game), LoginFragment.class), R.id.com_gamota_btnPlay);
        waitFor(() -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("GameMain.LoginResult")));

        sdk._QdsetUserInfo(1, 5, 77, "", "", "S5", "Hero", 1, "");
        sdk._QdSendStatistic(1, "2");
        sdk._QdopenPay(1, 60, 22000, 1, 5, 77, "", "", "S5", "gem", 1f, "Hero", "", "", "", "");
        sdk._Qdlogout("");
        sdk._QddoSdkQuit(null);
        // The player cancels the quit dialog; its confirm would end the process.
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("quit dialog: " + quit.isShowing());
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> server.reports.size() >= 6);

        System.out.println("GameMain received: " + UnityPlayer.messages);
        synchronized (server) {
            System.out.println("statistics server got: " + server.reports);
        }
    }
}
