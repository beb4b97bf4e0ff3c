/*
 * Robolectric tests for the floating button shown after sign-in, which lives in its own window
 * with a grid menu window and a trash window. showButton configures the SDK, registers an
 * accelerometer on the game's sensor manager, signs in and asks the SDK to show the button; every
 * test calls it first. Touches are dispatched straight to the button view and window positions are
 * read from its WindowManager layout params, so taps, drags, edge snapping and trash drops can be
 * checked by coordinates. faceDown feeds accelerometer events to whatever listeners the button
 * registered.
 */
package com.selrifen.v5.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;

import com.selrifen.v5.R;
import com.selrifen.v5.SdkTestSupport;
import com.selrifen.v5.SelriFen;
import com.selrifen.v5.ui.fragment.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatingButtonTest extends SdkTestSupport {
    /**
     * Sensor manager captured by showButton; faceDown and the listener check after destroySDK read
     * it, so they need showButton to have run.
     */
    private SensorManager sensors;

    private void showButton() throws Exception {
        configure();
        sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = Shadow.extract(sensors);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        signIn("player09", "secret9");
        SelriFen.getInstance().setSDKButtonVisibility(true);
        idle();
    }

    /**
     * Builds one event at the current uptime with no meta state, dispatches it to the view and
     * recycles it.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Finds the grid menu among the open windows; null means the menu is not shown.
     */
    private GridView menu() {
        for (View view : windows()) {
            GridView grid = view.findViewById(R.id.gridView1);
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }

    private WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /**
     * Moves the main looper clock 1001 ms ahead before clicking the item at position, then runs
     * the resulting work; the menu must be open or the grid lookup fails.
     */
    private void clickItem(int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        GridView grid = menu();
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    /**
     * Sends one accelerometer reading with z at -9.7 to every registered listener.
     */
    private void faceDown() {
        ShadowSensorManager shadowSensors = Shadow.extract(sensors);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0f, 0.5f, -9.7f}).build());
    }

    /**
     * A down at (10,110) and up at (12,111) still counts as a tap and opens the 4-item menu,
     * placed so its window's x is the button's x plus its width. An unmoved tap closes it, and a
     * release a full width and half a height away opens nothing.
     */
    @Test
    public void buttonShowsAfterLoginAndTapTogglesMenu() throws Exception {
        showButton();
        FloatingActionButton button = window(FloatingActionButton.class);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNull(menu());
        touch(button, MotionEvent.ACTION_DOWN, 10, 110);
        touch(button, MotionEvent.ACTION_UP, 12, 111);
        GridView menu = menu();
        assertEquals(4, menu.getAdapter().getCount());
        assertEquals(params(button).x + button.getWidth(), params((View) menu.getParent()).x);
        touch(button, MotionEvent.ACTION_DOWN, 10, 110);
        touch(button, MotionEvent.ACTION_UP, 10, 110);
        assertNull(menu());
        touch(button, MotionEvent.ACTION_DOWN, 10, 110);
        touch(button, MotionEvent.ACTION_UP, 10 + button.getWidth(), 110 - button.getHeight() / 2);
        assertNull(menu());
    }

    /**
     * Logged in, items 0 and 1 open UserAbout on tabs 1 and 0, item 2 opens a link and item 3 logs
     * out and hides both windows. Logged out, item 0 opens Entry; after a quick-play login it
     * opens UserInfo.
     */
    @Test
    public void menuItemsLogOutOpenPaymentProfileOrLink() throws Exception {
        showButton();
        FloatingActionButton button = window(FloatingActionButton.class);
        touch(button, MotionEvent.ACTION_DOWN, 10, 110);
        touch(button, MotionEvent.ACTION_UP, 10, 110);

        clickItem(0);
        Intent profile = shadowOf(game).getNextStartedActivity();
        assertEquals("UserAbout", profile.getStringExtra("fragment"));
        assertEquals(1, profile.getIntExtra("tabHostCurentItem", -1));
        clickItem(1);
        Intent payment = shadowOf(game).getNextStartedActivity();
        assertEquals("UserAbout", payment.getStringExtra("fragment"));
        assertEquals(0, payment.getIntExtra("tabHostCurentItem", -1));
        clickItem(2);
        Intent link = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://support.vendor.example/fanpage", link.getDataString());

        clickItem(3);
        assertEquals("logout", calls.get(calls.size() - 1));
        assertEquals(View.GONE, button.getVisibility());
        assertNull(menu());
        SelriFen.getInstance().setSDKButtonVisibility(true);
        touch(button, MotionEvent.ACTION_DOWN, 10, 110);
        touch(button, MotionEvent.ACTION_UP, 10, 110);
        clickItem(0);
        assertEquals("Entry", shadowOf(game).getNextStartedActivity().getStringExtra("fragment"));

        // lastLogin is cleared so waitFor can tell when the quick-play login has finished.
        lastLogin = null;
        click(fragment(openLogin(), LoginFragment.class), R.id.com_gamota_btnPlay);
        waitFor(() -> lastLogin != null);
        clickItem(0);
        assertEquals("UserInfo", shadowOf(game).getNextStartedActivity().getStringExtra("fragment"));
    }

    /**
     * Pressing shows the trash; moving the finger to (50,400) places the button at (40,390). On
     * release it snaps so its bottom is at y 470 and the trash hides. Dragging over the trash at
     * (110,34) switches it to the hover image, and releasing there hides the button and the trash.
     */
    @Test
    public void dragFollowsFingerSnapsToNearEdgeOrDropsIntoTrash() throws Exception {
        showButton();
        FloatingActionButton button = window(FloatingActionButton.class);
        TrashView trash = window(TrashView.class);
        touch(button, MotionEvent.ACTION_DOWN, 10, 110);
        assertEquals(View.VISIBLE, trash.getVisibility());
        touch(button, MotionEvent.ACTION_MOVE, 50, 400);
        idle();
        assertEquals(40, params(button).x);
        assertEquals(390, params(button).y);
        touch(button, MotionEvent.ACTION_UP, 50, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(470 - button.getHeight(), params(button).y);
        assertEquals(View.GONE, trash.getVisibility());

        touch(button, MotionEvent.ACTION_DOWN, 50, 400);
        touch(button, MotionEvent.ACTION_MOVE, 110, 34);
        idle();
        assertEquals(R.drawable.com_gamota_ic_trash_hover, shadowOf(trash.getImageView().getBackground()).getCreatedFromResId());
        touch(button, MotionEvent.ACTION_UP, 110, 34);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.GONE, trash.getVisibility());
    }

    /**
     * A face-down reading shows a hidden button only while the SDK wants it shown; after
     * setSDKButtonVisibility(false) it is ignored, and destroySDK removes all sensor listeners.
     */
    @Test
    public void faceDownShowsHiddenButtonUntilSdkHidesIt() throws Exception {
        showButton();
        FloatingActionButton button = window(FloatingActionButton.class);
        button.setVisibility(View.GONE);
        faceDown();
        assertEquals(View.VISIBLE, button.getVisibility());

        SelriFen.getInstance().setSDKButtonVisibility(false);
        assertEquals(View.GONE, button.getVisibility());
        faceDown();
        assertEquals(View.GONE, button.getVisibility());
        SelriFen.getInstance().setSDKButtonVisibility(true);
        assertEquals(View.VISIBLE, button.getVisibility());
        SelriFen.getInstance().destroySDK();
        assertTrue(((ShadowSensorManager) Shadow.extract(sensors)).getListeners().isEmpty());
    }
}
