/*
 * Shows a draggable overlay button and a trash target in the activity's window through
 * WindowManager, with a grid menu attached to the button. The constructors build both views, add
 * them to the window and install the touch listener; commit() must then be called to build the
 * menu, since hide(), removeAllViews() and the menu handlers read what it creates. A touch-down
 * shows the trash and makes the icon opaque, moves shift the button's window x and y and test it
 * against the trash, and a release is judged as a click, a drop into the trash or a drag that
 * snaps the button to its nearest screen edge. A drop hides the button with an animation or a
 * confirm dialog, and the accelerometer listener shows it again when the device lies face down.
 * Menu item taps are dispatched by type to a logout event, account screens in BaseActivity or a
 * custom tab. One LayoutParams object, lpWindowManager, holds the button's window position and is
 * shared by dragging, setPosition and the park step after a drop.
 */
package com.selrifen.v5.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.adapter.FloatMenuGridAdapter;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.customtabsclient.CustomTabsActivityHelper;
import com.selrifen.v5.libs.customtabshelper.CustomTabsHelperFragment;
import com.selrifen.v5.libs.encryptedpreferences.EncryptedPreferences;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.squareup.picasso.Picasso;
import com.selrifen.v5.model.FloatMenuModel;
import com.selrifen.v5.ui.BaseActivity;

import java.util.List;

/**
 * Although it extends FrameLayout, the views it shows, the trash and the floating button, are
 * added to the WindowManager themselves rather than as children of this layout. It listens to menu
 * open and close to switch the icon's opacity, and to the accelerometer to bring the button back.
 */
public final class FloatingButton extends FrameLayout implements
		FloatingActionMenu.MenuStateChangeListener, SensorEventListener,
		View.OnClickListener {

	/**
	 * Marks that no pointer is tracked; mActivePointerId is set back to it on every release.
	 */
	private static final int INVALID_POINTER = -1;
	/**
	 * Reused scratch coordinates: the view-local touch point on down, the button's screen position
	 * on release, and in checkMoveDirection the x may be shifted by the trash x.
	 */
	protected float mLastMotionX;
	protected float mLastMotionY;
	/**
	 * Screen position of the button at the last touch-down, the start point of the path angle in
	 * checkMoveDirection.
	 */
	protected float mDownLastMotionX;
	protected float mDownLastMotionY;
	/**
	 * Id of the first pointer at touch-down, used on release to read that pointer's velocity.
	 */
	protected int mActivePointerId = INVALID_POINTER;
	/**
	 * Created on the first touch event of a gesture and recycled on release or cancel, so it is
	 * null between gestures.
	 */
	protected VelocityTracker mVelocityTracker;
	/**
	 * Upper bound in pixels per second passed to computeCurrentVelocity, taken from the scaled
	 * fling maximum of ViewConfiguration.
	 */
	protected int mMaximumVelocity;
	/**
	 * Click threshold in square pixels, compared with the growth of the button's area in the
	 * release test.
	 */
	private static final int SENSITIVITY = 2000;
	private WindowManager windowManager;
	private FloatingActionButton floatingButton;
	private FloatingActionMenu floatingMenu;
	private ChatheadListener onChatHeadListener;
	/**
	 * Single params object for both windows: the gravity is set to top-center before adding the
	 * trash and to top-start before adding the button, and afterwards its x and y are the button's
	 * window position, changed by dragging, setPosition and the park step after a drop.
	 */
	private WindowManager.LayoutParams lpWindowManager;
	private SensorManager sensorManager;
	/**
	 * True while the last move event left the button inside the trash box; read on release through
	 * isDestroyView.
	 */
	private boolean willViewRemove = false;
	/**
	 * Set by registerSensorListener and cleared by unRegisterSensorListener.
	 */
	private boolean isReceiversRegistered = false;
	private ImageView ivFloating;
	private boolean draggable = true;
	/**
	 * Screen position of the trash image, filled by checkMoveDirection on each release and used as
	 * the end point of the drop animation.
	 */
	private int[] trashLocations = new int[2];
	/**
	 * Legs and angles of the two triangles worked out in checkMoveDirection; the angles are in
	 * degrees between 0 and 90.
	 */
	private double oposite;
	private double adjacent;
	private double rightPathAngle;
	private double currentPathAngle;
	private int offsetAngle = 15;
	/**
	 * Screen size in pixels; -1 means not yet measured, and isTrashMeets fills both fields through
	 * getDisplayWidth the first time it finds -1.
	 */
	private int widthScreen = -1, heighScreen;
	/**
	 * Scratch array for the button's screen position when a gesture ends.
	 */
	int[] upCoor = new int[2];
	/**
	 * True while the trash shows its hover drawable and enlarged scale, so the meet animation
	 * starts once on entry instead of on every move event.
	 */
	private boolean isScaleMeet = false;
	/**
	 * Holds the flag that chooses between the animated drop and the confirm dialog.
	 */
	private EncryptedPreferences pref;
	private TrashView trashView;
	/**
	 * Length in milliseconds of the trash grow animation that runs during a drop.
	 */
	private int animationDuration = 1000;
	private ScaleAnimation scaleTrashAnimation;
	private ScaleAnimation scaleTrash4MeetAnimation;
	private DisplayMetrics displayMetrics;
	/**
	 * Opacity of the icon when it was created; the icon is shown at this value while touched or
	 * while the menu is open, and at a third of it when idle.
	 */
	private float alpha;
	private boolean isHideFloatingButton = false;
	/**
	 * Posts alphaOnRelease, which dims the icon 1.5 s after a snap animation ends.
	 */
	private Handler handler = new Handler();
	private Picasso picasso;
	private List<FloatMenuModel> menuList;
	/**
	 * Created in commit() and read by the menu handlers for the login state and login type.
	 */
	private EncryptedPreferences encryptedPreferences;
	private boolean useSmallSize = false;
	@SuppressWarnings("unused")
	private FloatingActionMenu.Builder floatingMenuBuilder;
	/**
	 * Time of the last accepted tap on the user info or payment entry, in elapsedRealtime
	 * milliseconds; both methods share it for a one second guard.
	 */
	private long mLastClickTime = 0;
	private Activity mActivity;
	private CustomTabsIntent mCustomTabsIntent;
	/**
	 * Used when a custom tab cannot be opened: the link is sent as a plain ACTION_VIEW, and a
	 * missing handler is only logged.
	 */
	private final CustomTabsActivityHelper.CustomTabsFallback mCustomTabsFallback = new CustomTabsActivityHelper.CustomTabsFallback() {
		@Override
		public void openUri(Activity activity, Uri uri) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	};
	private CustomTabsHelperFragment mCustomTabsHelperFragment;

	/**
	 * Construct FloatingButton
	 * 
	 * @param activity
	 *            activity
	 * @param menuList
	 *            menu list
	 * @param useSmallSize
	 *            small size.
	 */
	public FloatingButton(Activity activity, boolean isHideFloatingButton,
			boolean useSmallSize, List<FloatMenuModel> menuList) {
		super(activity);
		// doInit reads this field when it builds the button, so it has to be set before that call;
		// the two-argument constructor leaves it false.
		this.useSmallSize = useSmallSize;

		this.menuList = menuList;

		mActivity = activity;

		// Built once and reused by every redirectBrowser call: toolbar colored from the blue
		// resource, the URL bar hides on scroll and the page title is not shown.
		CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder()
				.enableUrlBarHiding().setToolbarColor(
						ContextCompat.getColor(activity, R.color.blue))
				.setShowTitle(false);
		mCustomTabsIntent = intentBuilder.build();

		doInit(activity, isHideFloatingButton);
	}

	/**
	 * Construct FloatingButton
	 * 
	 * @param activity
	 *            activity
	 */
	public FloatingButton(Activity activity, boolean isHideFloatingButton) {
		// This form leaves menuList, mActivity and mCustomTabsIntent unset, and commit() and
		// redirectBrowser read them, so the menu needs the four-argument constructor.
		super(activity);
		doInit(activity, isHideFloatingButton);
	}

	/**
	 * Builds and places both overlay views. Order matters: the button must exist before the touch
	 * listener is installed, the trash must exist before hideTrash, and the trash is added to the
	 * window before the button.
	 */
	@SuppressWarnings("unused")
	private void doInit(Activity activity, boolean isHideFloatingButton) {
		Log.e("FloatingButton", "init floating button");
		this.isHideFloatingButton = isHideFloatingButton;
		windowManager = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
		// An application panel window sits above the activity's own window; FLAG_NOT_FOCUSABLE
		// keeps key input with the activity, and TRANSLUCENT lets the dimmed icon show what is
		// under it.
		lpWindowManager = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		sensorManager = (SensorManager) activity
				.getSystemService(Context.SENSOR_SERVICE);

		// The flag starts false on a new instance, so the listener is registered here even when
		// the button starts hidden, which lets a face-down device show it.
		if (!isReceiversRegistered) {
			registerSensorListener();
		}

		ivFloating = new ImageView(activity);
		ivFloating.setClickable(true);
		ivFloating.setFocusable(true);
		ivFloating.setFocusableInTouchMode(true);
		ivFloating.setScaleType(ImageView.ScaleType.FIT_XY);
		ivFloating.setId(R.id.float_view_id);
		ivFloating.setImageResource(R.drawable.floating_icon);

		RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		ivParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ivFloating.setLayoutParams(ivParams);

		ViewConfiguration configuration = ViewConfiguration.get(activity);
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

		pref = new EncryptedPreferences.Builder(activity)
				.withEncryptionPassword("ENCRYPTION_PASSWORD_PLACEHOLDER").build();

		// Taken from a fresh view, so this is its default opacity, normally 1; the idle icon is
		// then shown at a third of it, about 0.33.
		alpha = ViewCompat.getAlpha(ivFloating);

		ViewCompat.setAlpha(ivFloating, alpha / 3);

		floatingButton = new FloatingActionButton.Builder(activity)
				.setContentView(ivFloating, useSmallSize).build();

		// Only the builder is made here; the menu itself is built in commit(), and until then
		// floatingMenu is null.
		floatingMenuBuilder = new FloatingActionMenu.Builder(activity);

		// Starting hidden does not stop the sensor registered above.
		floatingButton.setVisibility(isHideFloatingButton ? View.GONE
				: View.VISIBLE);

		this.trashView = new TrashView(activity);
		// Gravity is set per view before each addView: the trash is centered at the top, while the
		// button is placed from the top-left at x 0 and y 100.
		lpWindowManager.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		windowManager.addView(trashView, lpWindowManager);
		lpWindowManager.gravity = Gravity.TOP | Gravity.START;
		lpWindowManager.x = 0;
		lpWindowManager.y = 100;
		windowManager.addView(floatingButton, lpWindowManager);

		// Grows the trash to 1.2 times its size around its center while the button flies into it.
		scaleTrashAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		scaleTrashAnimation.setDuration(animationDuration);

		// Grows the trash to 1.5 times in 500 ms when the button first overlaps it; fillAfter
		// keeps it enlarged until the move handler clears the animation.
		scaleTrash4MeetAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scaleTrash4MeetAnimation.setDuration(500);
		scaleTrash4MeetAnimation.setFillAfter(true);

		setButtonOnTouchListener();

		// The trash stays hidden until a touch-down shows it.
		hideTrash();

	}

	/**
	 * Call this method to release resources
	 */
	public void cleanResources() {
		// The accelerometer is released first. Each removal has its own try, so a failure on one
		// still removes the other. Afterwards show(), hide() and getFloatingButtonVisibility()
		// would dereference the cleared fields, so they must not be called.
		unRegisterSensorListener();
		if (windowManager != null) {
			if (trashView != null) {
				try {
					windowManager.removeView(trashView);
					Log.i("Button", "Remove button2");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (floatingButton != null) {
				try {
					windowManager.removeView(floatingButton);
					Log.i("Button", "Remove button1");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The fields are cleared only when a window manager exists; alphaOnRelease and
			// onSensorChanged then see a null button and do nothing.
			trashView = null;
			floatingButton = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.i("ExampleGameSDK", "detach from window");
		super.onDetachedFromWindow();
	}

	/**
	 * An overload taking a boolean, not View.setVisibility(int). Hiding closes an open menu, sets
	 * the button GONE and unregisters the sensor, so a face-down device no longer brings it back;
	 * showing re-registers it. Once the button has been cleared, only the flag changes.
	 */
	public void setVisibility(boolean visibility) {
		isHideFloatingButton = !visibility;
		if (floatingButton != null) {
			if (isHideFloatingButton) {
				if (floatingMenu != null && floatingMenu.isOpen()) {
					floatingMenu.closeMenu();
				}
				floatingButton.setVisibility(View.GONE);
				unRegisterSensorListener();
			} else {
				floatingButton.setVisibility(View.VISIBLE);
				registerSensorListener();
			}
		}

	}

	/**
	 * Register Sensor
	 */
	public void registerSensorListener() {
		// Readings arrive at game rate in onSensorChanged; with no sensor manager this does
		// nothing.
		if (sensorManager != null) {
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
			isReceiversRegistered = true;
		}
	}

	/**
	 * Unregister and disconect sensor.
	 */
	public void unRegisterSensorListener() {
		// Removes this listener from every sensor it was registered for.
		if (sensorManager != null) {
			isReceiversRegistered = false;

			sensorManager.unregisterListener(this);
		}
	}

	/**
	 * On Chathead listener
	 * 
	 * @param onChatHeadListener
	 *            listener
	 */
	public void setOnChatheadClickListener(ChatheadListener onChatHeadListener) {
		this.onChatHeadListener = onChatHeadListener;
	}

	/**
	 * Builds the grid menu from menuList and attaches it to the button. It creates picasso for the
	 * adapter and encryptedPreferences, which showUserInfoView and showPaymentView read, so those
	 * public methods also need this call first. Calling it again builds a new menu from the same
	 * builder and replaces floatingMenu.
	 */
	public void commit() {

		final Context context = getContext();

		picasso = Picasso.with(context);

		encryptedPreferences = new EncryptedPreferences.Builder(context)
				.withEncryptionPassword("ENCRYPTION_PASSWORD_PLACEHOLDER").build();

		LayoutInflater inflater = LayoutInflater.from(context);

		View menuView = inflater.inflate(R.layout.layout_function_buttons,
				null, false);

		GridView gridView = menuView.findViewById(R.id.gridView1);
		gridView.setAdapter(new FloatMenuGridAdapter(context, menuList, picasso));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					final int position, long id) {

				// Items are dispatched on their type string: lo posts the logout event, ng opens
				// the payment view, pr opens the user info view when its link is empty and the
				// link otherwise, and fp or any other type opens the link in a custom tab.
				if (menuList.get(position).getType().equals("lo")) {
					doLogout(context);
				} else if (menuList.get(position).getType().equals("ng")) {
					showPaymentView(context);
				} else if (menuList.get(position).getType().equals("pr")) {
					if (TextUtils.isEmpty(menuList.get(position).getLink())) {
						showUserInfoView(context);
					} else {
						redirectBrowser(menuList.get(position).getTitle(),
								menuList.get(position).getLink());
					}
				} else if (menuList.get(position).getType().equals("fp")) {
					redirectBrowser(menuList.get(position).getTitle(),
							menuList.get(position).getLink());

				} else {
					redirectBrowser(menuList.get(position).getTitle(),
							menuList.get(position).getLink());
				}

			}

		});

		// Both specs are 0, which is MeasureSpec UNSPECIFIED, so the view reports its natural
		// size; that size is handed to the menu item.
		menuView.measure(0, 0);

		FloatingActionMenu.Item menuItemView = new FloatingActionMenu.Item(
				menuView, menuView.getMeasuredWidth(), menuView.getMeasuredHeight());

		// noticeClickCallback is handed over with the button, and this object receives open and
		// close events, which switch the icon's opacity.
		floatingMenu = floatingMenuBuilder.setMenuView(menuItemView)
				.attachTo(floatingButton, noticeClickCallback)
				.setStateChangeListener(this).build();

	}

	private void newFacebookIntent(PackageManager pm, String url) {
		Uri uri = Uri.parse(url);
		// The plain URL is used unless the named package is installed and enabled, in which case
		// the URL becomes the href query of that app's scheme; a missing package is ignored.
		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo(
					"com.facebook.katana", 0);
			if (applicationInfo.enabled) {
				uri = Uri.parse("fb://facewebmodal/f?href=" + url);
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
		facebookIntent.setData(uri);
		mActivity.startActivity(facebookIntent);

	}

	private void doLogout(Context context) {
		// Only posts true under the EventLogout tag on the default bus; the subscribers do the
		// work.
		EventBus.getDefault().post(true, "EventLogout");
	}

	public void showUserInfoView(Context context) {
		// One second guard shared with showPaymentView: after an accepted tap at 5000 ms, a tap at
		// 5800 ms is dropped and one at 6000 ms goes through, since 6000 minus 5000 is not below
		// 1000.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();

		redirectInfoUser(false, context);

	}

	private void redirectInfoUser(boolean isForceUpdate, Context context) {
		// Make sure user is logged in
		if (encryptedPreferences.getBoolean("isLogin", false)) {
			encryptedPreferences.getInt("firstLogin", 0);
			String loginType = encryptedPreferences.getString("loginType",
					"");

			if (loginType.equals("login_quick")) {

				Intent intent = new Intent(context, BaseActivity.class);
				intent.putExtra("fragment", "UserInfo");
				intent.putExtra("isForceUpdate", isForceUpdate);
				context.startActivity(intent);
			} else {
				// other user infomation
				Intent intent = new Intent(context, BaseActivity.class);
				intent.putExtra("fragment", "UserAbout");
				intent.putExtra("tabHostCurentItem", 1);
				intent.putExtra("packageID", "");
				context.startActivity(intent);
			}
		} else {
			// User not login
			Intent intent = new Intent(context, BaseActivity.class);
			intent.putExtra("fragment", "Entry");
			intent.putExtra("viewPagerCurentItem", 0);
			context.startActivity(intent);
		}
	}

	public void showPaymentView(Context context) {
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();

		// Make sure user is logged in
		if (encryptedPreferences.getBoolean("isLogin", false)) {

			Intent intent = new Intent(context, BaseActivity.class);
			intent.putExtra("fragment", "UserAbout");
			intent.putExtra("tabHostCurentItem", 0);
			intent.putExtra("packageID", "");
			context.startActivity(intent);

		} else {
			// User not login
			Intent intent = new Intent(context, BaseActivity.class);
			intent.putExtra("fragment", "Entry");
			intent.putExtra("viewPagerCurentItem", 0);
			context.startActivity(intent);
		}
	}

	private void redirectBrowser(String title, final String url) {
		// The title is not passed on; the helper opens the link in a custom tab and calls
		// mCustomTabsFallback when it cannot.
		CustomTabsActivityHelper.openCustomTab(mActivity, mCustomTabsIntent, Uri.parse(url), mCustomTabsFallback);
	}

	/**
	 * Show FloatingButton
	 */
	public void show() {
		// Only changes visibility; it neither registers the sensor nor touches the trash, and
		// needs a button that cleanResources has not cleared.
		floatingButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Hide FloatingButton
	 */
	public void hide() {
		// Needs commit() to have run, since floatingMenu is read here. Unlike
		// setVisibility(false), the sensor stays registered, so a face-down device shows the
		// button again.
		if (floatingMenu.isOpen()) {
			floatingMenu.closeMenu();
		}

		floatingButton.setVisibility(View.GONE);
		trashView.setVisibility(View.GONE);

	}

	/**
	 * Remove all elements from screen, This method kills FloatingButton
	 */
	@Override
	public void removeAllViews() {

		// Overrides the FrameLayout method but removes the overlay windows instead of child views,
		// and needs commit() to have run. Both removals share one try, so if removing the button
		// throws, the trash removal is skipped; the fields keep their values.
		if (floatingMenu.isOpen()) {
			floatingMenu.closeMenu();
		}

		try {
			if (floatingButton != null) {
				windowManager.removeView(floatingButton);
			}

			if (this.trashView != null) {
				windowManager.removeView(this.trashView);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void setDraggable(boolean draggable) {
		// When false, move events are not consumed and the button does not follow the finger; the
		// release logic still runs.
		this.draggable = draggable;
	}

	public int getFloatingButtonVisibility() {
		return floatingButton.getVisibility();
	}

	public void setPosition(int posX, int posY) {
		// Coordinates are window offsets from the top-left, following the gravity set for the
		// button; the button is removed and added again with them.
		lpWindowManager.x = posX;
		lpWindowManager.y = posY;

		if (floatingButton != null) {
			windowManager.removeView(floatingButton);
		}
		windowManager.addView(floatingButton, lpWindowManager);

	}

	@Override
	public void onMenuOpened(FloatingActionMenu menu) {
		// Full opacity while the menu is open; onMenuClosed goes back to a third.
		ViewCompat.setAlpha(ivFloating, alpha);
		int coor[] = new int[2];
		ivFloating.getLocationOnScreen(coor);
	}

	@Override
	public void onMenuClosed(FloatingActionMenu menu) {
		ViewCompat.setAlpha(ivFloating, alpha / 3);
	}

	public void visibleTrash() {
		trashView.setVisibility(View.VISIBLE);
	}

	public void hideTrash() {
		trashView.setVisibility(View.GONE);
	}

	/**
	 * Installs the gesture handler on the button. The listener keeps its drag origin in its own
	 * fields: the button's window position and the raw finger position, both taken at touch-down.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void setButtonOnTouchListener() {
		this.floatingButton.setOnTouchListener(new OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;
			// Scratch array for the button's screen position, reused on down and on release.
			private int coor[] = new int[2];

			@Override
			@SuppressLint("NewApi")
			public boolean onTouch(View v, MotionEvent event) {

				// Every event, the down included, is fed to the tracker so the velocity on release
				// covers the whole gesture.
				if (mVelocityTracker == null) {
					mVelocityTracker = VelocityTracker.obtain();
				}
				mVelocityTracker.addMovement(event);

				switch (event.getAction()) {

				case MotionEvent.ACTION_UP:

					final VelocityTracker velocityTracker = mVelocityTracker;
					// Units of 1000 give pixels per second, capped at mMaximumVelocity.
					velocityTracker.computeCurrentVelocity(1000,
							mMaximumVelocity);
					final int initialVelocityX = (int) VelocityTrackerCompat
							.getXVelocity(velocityTracker, mActivePointerId);
					final int initialVelocityY = (int) VelocityTrackerCompat
							.getYVelocity(velocityTracker, mActivePointerId);

					floatingButton.getLocationOnScreen(coor);

					// Must run before the drop branch below: it stores the trash position in
					// trashLocations, which doHideFloatingButton uses as the target.
					checkMoveDirection(Math.abs(initialVelocityX),
							Math.abs(initialVelocityY));

					// Reset so the next gesture starts with a new tracker.
					mActivePointerId = INVALID_POINTER;
					if (mVelocityTracker != null) {
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}

					// The trash is hidden on every release; doHideFloatingButton shows it again
					// for its drop animation.
					hideTrash();
					invalidate();

					int initialArea = floatingButton.getWidth()
							* floatingButton.getHeight();

					int afterArea = (floatingButton.getWidth() + Math.abs((int) (event
							.getRawX() - initialTouchX)))
							* (floatingButton.getHeight() + Math.abs((int) (event
									.getRawY() - initialTouchY)));

					// Click test in square pixels: the button's area is compared with its area
					// grown by the finger's distance on each axis, whichever way it moved, so
					// offsets cannot cancel. For a 100×100 button, moving 20 px on one
					// axis gives 120×100 = 12000, a difference of 2000, so it is still a click.
					// Moving 21 px gives 2100 and counts as a drag.
					boolean isClick = (Math.abs(afterArea - initialArea) <= SENSITIVITY);

					if (isClick) {
						// A click goes through the button's own click handling, and break leads to
						// return false at the end of onTouch.
						v.performClick();
						break;
					} else {

						// Any drag closes an open menu before the button moves.
						if (floatingMenu.isOpen()) {
							floatingMenu.closeMenu();
						}

						if (onChatHeadListener != null)
							onChatHeadListener.onStopDrag(floatingButton);

						// True when the last move ended with the button inside the trash box.
						if (isDestroyView()) {

							// With no stored value the default true selects the animated drop; the
							// dialog runs only when false is stored.
							if (pref.getBoolean(
									"dont_show_float_button_hint_again", true)) {
								doHideFloatingButton();
							} else {
								showConfirmDialog();
							}

						} else {

							// coor holds the button's screen position from this release; the snap
							// compares it against the screen halves.
							mLastMotionX = coor[0];
							mLastMotionY = coor[1];

							Log.e("bounce", "mLastMotionX:" + mLastMotionX
									+ ",widthScreen/2:" + widthScreen / 2);
							// Snap rules: the half of the screen picks the candidate side edge and
							// the candidate top or bottom edge, and the nearer of the two wins.
							// For example, on a 1080 by 1920 screen, a button at 900, 1500 is 180
							// from the right and 420 from the bottom, so x animates from 900 to
							// 1080 minus its width.
							if (mLastMotionX > widthScreen / 2) {
								Log.e("bounce", "1");

								if (mLastMotionY > heighScreen / 2) {
									Log.e("bounce", "1a");
									// Right lower quarter: distances to the bottom and to the
									// right edge.
									float ay = heighScreen - mLastMotionY;
									float ax = widthScreen - mLastMotionX;

									if (ay > ax) {
										Log.e("bounce", "1aa");

										// The animator produces int values and the update listener
										// writes each into the window x through updateViewLayout,
										// since the window position is what places the button.
										ObjectAnimator animation = ObjectAnimator
												.ofInt(floatingButton,
														"translationX",
														(int) mLastMotionX,
														widthScreen
																- floatingButton
																		.getWidth());

										animation
												.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
													@Override
													public void onAnimationUpdate(
															ValueAnimator valueAnimator) {
														int val = (Integer) valueAnimator
																.getAnimatedValue();
														updateViewLayout(
																floatingButton,
																val, null,
																null, null);
													}
												});

										animation
												.addListener(new Animator.AnimatorListener() {
													@Override
													public void onAnimationStart(
															Animator animation) {

													}

													@Override
													public void onAnimationRepeat(
															Animator animation) {

													}

													@Override
													public void onAnimationEnd(
															Animator animation) {
														// After the snap, any pending dim is removed and a
														// new one posted for 1.5 s, so only one is queued.
														handler.removeCallbacks(alphaOnRelease);
														handler.postDelayed(
																alphaOnRelease,
																1500);
													}

													@Override
													public void onAnimationCancel(
															Animator animation) {
													}
												});

										// CustomBounceInterpolator accelerates, so the 250 ms snap
										// starts slow and arrives fast.
										animation
												.setInterpolator(new CustomBounceInterpolator(
														600));
										animation.setDuration(250);

										animation.start();

									} else {

										Log.e("bounce", "1ab");
										// Same setup on y, ending with the button's bottom on the
										// screen's bottom edge.
										ObjectAnimator animation = ObjectAnimator
												.ofInt(floatingButton,
														"translationY",
														(int) mLastMotionY,
														heighScreen
																- floatingButton
																		.getHeight());

										animation
												.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
													@Override
													public void onAnimationUpdate(
															ValueAnimator valueAnimator) {
														int val = (Integer) valueAnimator
																.getAnimatedValue();
														updateViewLayout(
																floatingButton,
																null, val,
																null, null);
													}
												});

										animation
												.addListener(new Animator.AnimatorListener() {
													@Override
													public void onAnimationStart(
															Animator animation) {

													}

													@Override
													public void onAnimationRepeat(
															Animator animation) {

													}

													@Override
													public void onAnimationEnd(
															Animator animation) {
														handler.removeCallbacks(alphaOnRelease);
														handler.postDelayed(
																alphaOnRelease,
																1500);
													}

													@Override
													public void onAnimationCancel(
															Animator animation) {
													}
												});

										animation
												.setInterpolator(new CustomBounceInterpolator(
														600));
										animation.setDuration(250);

										animation.start();

									}
								} else {
									// Right upper quarter: the distance to the top is the y
									// itself.
									float ay = mLastMotionY;
									float ax = widthScreen - mLastMotionX;
									Log.e("bounce", "1b");
									if (ay > ax) {
										Log.e("bounce", "1ba");

										// Right edge is nearer: x moves to the screen width minus
										// the button width.
										ObjectAnimator animation = ObjectAnimator
												.ofInt(floatingButton,
														"translationX",
														(int) mLastMotionX,
														widthScreen
																- floatingButton
																		.getWidth());

										animation
												.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
													@Override
													public void onAnimationUpdate(
															ValueAnimator valueAnimator) {
														int val = (Integer) valueAnimator
																.getAnimatedValue();
														updateViewLayout(
																floatingButton,
																val, null,
																null, null);
													}
												});

										animation
												.addListener(new Animator.AnimatorListener() {
													@Override
													public void onAnimationStart(
															Animator animation) {

													}

													@Override
													public void onAnimationRepeat(
															Animator animation) {

													}

													@Override
													public void onAnimationEnd(
															Animator animation) {
														handler.removeCallbacks(alphaOnRelease);
														handler.postDelayed(
																alphaOnRelease,
																1500);
													}

													@Override
													public void onAnimationCancel(
															Animator animation) {
													}
												});

										animation
												.setInterpolator(new CustomBounceInterpolator(
														600));
										animation.setDuration(250);

										animation.start();

									} else {
										Log.e("bounce", "1bb");
										// Top edge is nearer: y runs from half a button above its
										// current value to 0.
										ObjectAnimator animation = ObjectAnimator
												.ofInt(floatingButton,
														"translationY",
														(int) mLastMotionY
																- floatingButton
																		.getHeight()
																/ 2, 0);

										animation
												.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
													@Override
													public void onAnimationUpdate(
															ValueAnimator valueAnimator) {
														int val = (Integer) valueAnimator
																.getAnimatedValue();
														updateViewLayout(
																floatingButton,
																null, val,
																null, null);
													}
												});

										animation
												.addListener(new Animator.AnimatorListener() {
													@Override
													public void onAnimationStart(
															Animator animation) {

													}

													@Override
													public void onAnimationRepeat(
															Animator animation) {

													}

													@Override
													public void onAnimationEnd(
															Animator animation) {
														handler.removeCallbacks(alphaOnRelease);
														handler.postDelayed(
																alphaOnRelease,
																1500);
													}

													@Override
													public void onAnimationCancel(
															Animator animation) {
													}
												});

										animation
												.setInterpolator(new CustomBounceInterpolator(
														600));
										animation.setDuration(250);

										animation.start();
									}
								}

							} else {
								Log.e("bounce", "2");
								if (mLastMotionY > heighScreen / 2) {
									// Here the bottom distance also subtracts the button height.
									// If the left edge is nearer, x slides to 0; otherwise y
									// animates to the screen height minus the button height.
									float ay = heighScreen - mLastMotionY
											- floatingButton.getHeight();
									float ax = mLastMotionX;
									Log.e("bounce", "2a");
									if (ax < ay) {
										Log.e("bounce", "2aa");
										// Left edge is nearer: x slides to 0.
										ObjectAnimator animation = ObjectAnimator
												.ofInt(floatingButton,
														"translationX",
														(int) mLastMotionX, 0);

										animation
												.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
													@Override
													public void onAnimationUpdate(
															ValueAnimator valueAnimator) {
														int val = (Integer) valueAnimator
																.getAnimatedValue();
														updateViewLayout(
																floatingButton,
																val, null,
																null, null);
													}
												});

										animation
												.addListener(new Animator.AnimatorListener() {
													@Override
													public void onAnimationStart(
															Animator animation) {

													}

													@Override
													public void onAnimationRepeat(
															Animator animation) {

													}

													@Override
													public void onAnimationEnd(
															Animator animation) {
														handler.removeCallbacks(alphaOnRelease);
														handler.postDelayed(
																alphaOnRelease,
																1500);
													}

													@Override
													public void onAnimationCancel(
															Animator animation) {
													}
												});

										animation
												.setInterpolator(new CustomBounceInterpolator(
														600));
										animation.setDuration(250);

										animation.start();

									} else {
										// Bottom edge is nearer: y moves to the screen height
										// minus the button height.
										ObjectAnimator animation = ObjectAnimator
												.ofInt(floatingButton,
														"translationY",
														(int) mLastMotionY,
														heighScreen
																- floatingButton
																		.getHeight());

										animation
												.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
													@Override
													public void onAnimationUpdate(
															ValueAnimator valueAnimator) {
														int val = (Integer) valueAnimator
																.getAnimatedValue();
														updateViewLayout(
																floatingButton,
																null, val,
																null, null);
													}
												});

										animation
												.addListener(new Animator.AnimatorListener() {
													@Override
													public void onAnimationStart(
															Animator animation) {

													}

													@Override
													public void onAnimationRepeat(
															Animator animation) {

													}

													@Override
													public void onAnimationEnd(
															Animator animation) {
														handler.removeCallbacks(alphaOnRelease);
														handler.postDelayed(
																alphaOnRelease,
																1500);
													}

													@Override
													public void onAnimationCancel(
															Animator animation) {
													}
												});

										animation
												.setInterpolator(new CustomBounceInterpolator(
														600));
										animation.setDuration(250);

										animation.start();

									}
								} else if (mLastMotionY > mLastMotionX) {

									// Left upper quarter: y is the distance to the top and x to
									// the left edge; here the left edge is nearer, so x slides to
									// 0.
									ObjectAnimator animation = ObjectAnimator
											.ofInt(floatingButton,
													"translationX",
													(int) mLastMotionX, 0);

									animation
											.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
												@Override
												public void onAnimationUpdate(
														ValueAnimator valueAnimator) {
													int val = (Integer) valueAnimator
															.getAnimatedValue();
													updateViewLayout(
															floatingButton,
															val, null, null,
															null);
												}
											});

									animation
											.addListener(new Animator.AnimatorListener() {
												@Override
												public void onAnimationStart(
														Animator animation) {

												}

												@Override
												public void onAnimationRepeat(
														Animator animation) {

												}

												@Override
												public void onAnimationEnd(
														Animator animation) {
													handler.removeCallbacks(alphaOnRelease);
													handler.postDelayed(
															alphaOnRelease, 1500);
												}

												@Override
												public void onAnimationCancel(
														Animator animation) {
												}
											});

									animation
											.setInterpolator(new CustomBounceInterpolator(
													600));
									animation.setDuration(250);

									animation.start();

								} else {
									Log.e("bounce", "2bb");

									// Top edge is nearer: y runs from half a button above its
									// current value to 0.
									ObjectAnimator animation = ObjectAnimator
											.ofInt(floatingButton,
													"translationY",
													(int) mLastMotionY
															- floatingButton
																	.getHeight()
															/ 2, 0);

									animation
											.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
												@Override
												public void onAnimationUpdate(
														ValueAnimator valueAnimator) {
													int val = (Integer) valueAnimator
															.getAnimatedValue();
													updateViewLayout(
															floatingButton,
															null, val, null,
															null);
												}
											});

									animation
											.addListener(new Animator.AnimatorListener() {
												@Override
												public void onAnimationStart(
														Animator animation) {

												}

												@Override
												public void onAnimationRepeat(
														Animator animation) {

												}

												@Override
												public void onAnimationEnd(
														Animator animation) {
													handler.removeCallbacks(alphaOnRelease);
													handler.postDelayed(
															alphaOnRelease, 1500);
												}

												@Override
												public void onAnimationCancel(
														Animator animation) {
												}
											});

									animation
											.setInterpolator(new CustomBounceInterpolator(
													600));

									animation.setDuration(250);

									animation.start();

								}

							}

						}
					}

					// A drag release is consumed here; within the release case only the click path
					// reaches return false.
					return true;
				case MotionEvent.ACTION_DOWN:
					// The trash appears at touch-down so it can be seen while dragging.
					visibleTrash();

					// A pending dim is dropped so the icon stays opaque while touched.
					handler.removeCallbacks(alphaOnRelease);
					// Window position at touch-down, the base to which move events add the
					// finger's travel.
					initialX = lpWindowManager.x;
					initialY = lpWindowManager.y;

					// View-local coordinates of the touch; the release overwrites them with screen
					// positions.
					mLastMotionX = event.getX();
					final int index = MotionEventCompat.getActionIndex(event);
					mLastMotionY = MotionEventCompat.getY(event, index);

					floatingButton.getLocationOnScreen(coor);

					// Start point for the path angle in checkMoveDirection.
					mDownLastMotionX = coor[0];
					mDownLastMotionY = coor[1];

					Log.e("onTouchDown", "mLastDownX:" + mDownLastMotionX
							+ ",mLastDownY:" + mDownLastMotionY);

					// Raw screen coordinates, so the measured travel does not change as the window
					// moves under the finger.
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();

					mActivePointerId = MotionEventCompat.getPointerId(event, 0);

					ViewCompat.setAlpha(ivFloating, alpha);
					ivFloating.invalidate();

					if (onChatHeadListener != null)
						onChatHeadListener.onTouch(floatingButton);

					return true;
				// Cancel recycles the tracker and then falls into the move branch, placing the
				// button at the cancel event's position.
				case MotionEvent.ACTION_CANCEL:
					if (mVelocityTracker != null) {
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}
					// falls through to the move handling
				case MotionEvent.ACTION_MOVE:

					if (draggable) {

						// Worked example: down with the window at 0, 100 and the finger at raw 30,
						// 140; a move to raw 130, 400 gives x 0 + 100 = 100 and y 100 + 260 = 360.
						int x = initialX + (int) (event.getRawX() - initialTouchX);
						int y = initialY + (int) (event.getRawY() - initialTouchY);
						lpWindowManager.x = x;
						lpWindowManager.y = y;

						windowManager.updateViewLayout(floatingButton, lpWindowManager);
						// The overlap test runs on each move. On entering, the hover drawable and
						// the 1.5 times scale start once; on leaving, the animation is cleared and
						// the normal drawable restored. willViewRemove reflects only the latest
						// move.
						if (isTrashMeets(lpWindowManager.x, lpWindowManager.y)) {

							if (!isScaleMeet) {

								trashView
										.getImageView()
										.setBackgroundResource(
												R.drawable.com_gamota_ic_trash_hover);
								trashView.getImageView().startAnimation(
										scaleTrash4MeetAnimation);
								isScaleMeet = true;
							}
							willViewRemove = true;

						} else {
							willViewRemove = false;
							trashView.getImageView().clearAnimation();
							isScaleMeet = false;
							trashView.getImageView().setBackgroundResource(
									R.drawable.com_gamota_ic_trash);

						}

						return true;
					}
					// Not draggable: the move is left unconsumed.
					return false;
				default:
					break;
				}
				// Other actions, such as a second pointer, are not handled.
				return false;
			}
		});
	}

	/**
	 * Animates the floating button into the trash. When the animation ends,
	 * the trash and the button are hidden and the button is moved back to the
	 * top-left.
	 */
	@SuppressLint("NewApi")
	protected void doHideFloatingButton() {
		// Relies on trashLocations filled by checkMoveDirection earlier in the same release.
		floatingButton.getLocationOnScreen(upCoor);

		mLastMotionX = upCoor[0];
		mLastMotionY = upCoor[1];

		Log.e("doHideFloatingButton", "Hoorray!!! doHideFloatingButton floating position " +
				"mLastMotionX:" + mLastMotionX + ",mLastMotionY:" + mLastMotionY +
				",trashLocations[0]:" + trashLocations[0] + ",trashLocations[1]:" +
				trashLocations[1] +
				",mDownloadLastY:" + mDownLastMotionY);

		// hideTrash ran just before, so the trash is shown again; its meet animation is cleared
		// before the grow animation starts.
		trashView.setVisibility(View.VISIBLE);
		trashView.getImageView().clearAnimation();
		trashView.getImageView().startAnimation(scaleTrashAnimation);

		// Both y values are moved up by half the trash image height. Worked example: button at
		// 400, 300, trash at 500, 80, image height 60: x runs 400 to 500 and y 270 to 50.
		overlayAnimation(floatingButton, (int) mLastMotionX, trashLocations[0],
				(int) mLastMotionY - trashView.getImageView().getHeight() / 2,
				trashLocations[1] - trashView.getImageView().getHeight() / 2);

	}

	/**
	 * Changes a window through its WindowManager.LayoutParams, so the view must be one added to
	 * the window manager. A null argument leaves that field as it is, and a width or height is set
	 * only when above 0, so WRAP_CONTENT and MATCH_PARENT cannot be set through it.
	 */
	public void updateViewLayout(View view, Integer x, Integer y, Integer w,
			Integer h) {
		if (view != null) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view
					.getLayoutParams();
			if (x != null)
				lp.x = x;
			if (y != null)
				lp.y = y;
			if (w != null && w > 0)
				lp.width = w;
			if (h != null && h > 0)
				lp.height = h;
			windowManager.updateViewLayout(view, lp);
		}
	}

	/**
	 * Dims the icon back to a third; does nothing after cleanResources has cleared the button.
	 */
	private Runnable alphaOnRelease = new Runnable() {
		@Override
		public void run() {
			if (floatingButton != null) {
				ViewCompat.setAlpha(ivFloating, alpha / 3);
			}
		}
	};

	/**
	 * Moves a window from one point to another over 1000 ms with two animators played together,
	 * each writing only its own coordinate. When done, the trash and button are hidden and the
	 * shared params are parked at 24, 96, where a face-down device shows the button again.
	 */
	@SuppressLint("NewApi")
	public void overlayAnimation(final View view2animate, final int viewX,
			final int endX, final int viewY, final int endY) {

		Log.e("overlayAnimation", "viewX:" + viewX + ",endX:" + endX +
				",viewY:" + viewY + ",endY:" + endY +
				",trashX:" + trashLocations[0] + ",trashY:" + trashLocations[1]);

		ObjectAnimator translateX = ObjectAnimator.ofInt(view2animate,
				"translationX", viewX, endX);

		final ObjectAnimator translateY = ObjectAnimator.ofInt(view2animate,
				"translationY", viewY, endY);

		translateX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int val = (Integer) valueAnimator.getAnimatedValue();
				updateViewLayout(view2animate, val, null, null, null);
			}
		});

		translateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Reads the value by the animator's property name, the same value
				// getAnimatedValue() gives.
				int valY = (Integer) valueAnimator
						.getAnimatedValue("translationY");
				updateViewLayout(view2animate, null, valY, null, null);
			}
		});

		translateX.setDuration(1000);
		translateY.setDuration(1000);

		AnimatorSet animSetXY = new AnimatorSet();
		animSetXY.playTogether(translateX, translateY);
		animSetXY.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				Log.e("FloatingButton", "start animation..");
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				Log.e("FloatingButton", "on animation end..");
				trashView.setVisibility(View.GONE);
				floatingButton.setVisibility(View.GONE);

				// The park position goes through lpWindowManager, so later drags start from it.
				lpWindowManager.x = 24;
				lpWindowManager.y = 96;

				windowManager.updateViewLayout(floatingButton, lpWindowManager);

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

		animSetXY.start();
	}

	/**
	 * Records the trash image and button screen positions, then works out two angles in degrees.
	 * The first is the slope of the line from the touch-down position to the trash: down at 100,
	 * 900 and trash at 500, 100 give atan(800 / 400), about 63.4. The legs are doubles, so a zero
	 * adjacent leg gives Infinity and 90, or NaN when both legs are zero.
	 */
	private void checkMoveDirection(double velocityX, double velocityY) {
		trashView.getImageView().getLocationOnScreen(trashLocations);

		floatingButton.getLocationOnScreen(upCoor);

		mLastMotionX = upCoor[0];
		mLastMotionY = upCoor[1];

		Log.e("FloatingButton", "trashView pos:" + trashLocations[0] + ","
				+ trashLocations[1] + ",mLastMotionY:" + mLastMotionY
				+ ",mDownY:" + mDownLastMotionY + ",mLastMotionX:"
				+ mLastMotionX + ",mDownX:" + mDownLastMotionX);

		oposite = trashLocations[1] - mDownLastMotionY;
		adjacent = trashLocations[0] - mDownLastMotionX;

		// calculate right path angle
		rightPathAngle = Math.atan(Math.abs(oposite) / Math.abs(adjacent));

		rightPathAngle = Math.toDegrees(rightPathAngle);

		Log.e("FloatingButton", "right angle:" + rightPathAngle);

		// When the button is right of the trash, its x is measured from the trash x; the second
		// angle then uses the button's y over that x.
		if (mLastMotionX > trashLocations[0]) {
			mLastMotionX -= trashLocations[0];
		}

		// calculate current path angle
		oposite = mLastMotionY;
		adjacent = mLastMotionX;

		currentPathAngle = Math.atan(Math.abs(oposite) / Math.abs(adjacent));

		currentPathAngle = Math.toDegrees(currentPathAngle);
	}

	/**
	 * Reads the current display metrics into the reused DisplayMetrics and stores the width and
	 * height in the fields that the snap and trash logic read.
	 */
	private int getDisplayWidth() {
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
		}

		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		widthScreen = displayMetrics.widthPixels;
		heighScreen = displayMetrics.heightPixels;

		Log.e("infoScreen", "width:" + widthScreen + ",height:" + heighScreen);

		return displayMetrics.widthPixels;
	}

	/**
	 * Output equals that of a default AccelerateInterpolator, t squared: at half the time the
	 * value is 0.25.
	 */
	public class CustomBounceInterpolator implements Interpolator {
		private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
		private BounceInterpolator bounceInterpolator = new BounceInterpolator();
		private float timeDivider;

		public CustomBounceInterpolator(float timeDivider) {
			this.timeDivider = timeDivider;
		}

		@Override
		public float getInterpolation(float t) {
			return accelerateInterpolator.getInterpolation(t);
		}
	}

	/**
	 * Show confirm dialog
	 */
	private void showConfirmDialog() {
		// Builds the dialog in code: a guide text, a don't-show-again checkbox, a divider and a
		// row of Cancel and OK split by a vertical line. Cancel only dismisses, leaving the button
		// where it was dropped.
		Context context = getContext();
		// 8 dp in pixels, added to the checkbox's left padding.
		int p = Util.convertDPToPixels(context, 8);
		final Dialog dialog = new Dialog(context);
		dialog.setCanceledOnTouchOutside(false);
		// The window feature is requested before setContentView below, and the transparent
		// background leaves the white content as the visible box.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		LinearLayout contentView = new LinearLayout(context);
		contentView.setBackgroundColor(Color.WHITE);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		TextView txtGuide = new TextView(context);

		String textGuild = context.getString(R.string.guild_show_sdk_button_again);
		String notShowAgain = context.getString(R.string.dont_show_again);

		// Built-in English text is used when the resource strings are empty.
		if (TextUtils.isEmpty(textGuild)) {
			textGuild = "Place the device face down to show floating button again!";
		}

		if (TextUtils.isEmpty(notShowAgain)) {
			notShowAgain = "Don't show again";
		}

		txtGuide.setText(textGuild);
		txtGuide.setTextColor(Color.parseColor("#8e8e93"));
		txtGuide.setTextSize(14);
		txtGuide.setGravity(Gravity.CENTER);
		txtGuide.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Util
				.convertDPToPixels(context, 36)));

		final CheckBox checkBox = new CheckBox(context);
		checkBox.setText(notShowAgain);
		checkBox.setTextSize(14);
		checkBox.setTextColor(Color.parseColor("#8e8e93"));
		checkBox.setPadding(checkBox.getPaddingLeft() + p,
				checkBox.getPaddingTop(), checkBox.getPaddingRight(),
				checkBox.getPaddingBottom());
		checkBox.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		View line1 = new View(context);
		line1.setBackgroundColor(Color.parseColor("#8e8e93"));
		line1.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Util
				.convertDPToPixels(context, 1)));
		((FrameLayout.LayoutParams) line1.getLayoutParams()).bottomMargin = Util
				.convertDPToPixels(context, 15);

		LinearLayout layoutAction = new LinearLayout(context);
		layoutAction.setOrientation(LinearLayout.HORIZONTAL);
		layoutAction.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Util
				.convertDPToPixels(context, 36)));

		Button btnCancel = new Button(context);
		btnCancel.setText(R.string.cancel);
		btnCancel.setTextSize(14);
		btnCancel.setTextColor(Color.parseColor("#8e8e93"));
		btnCancel.setLayoutParams(new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));
		btnCancel.setBackgroundResource(R.drawable.com_gamota_bg_click);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		View line2 = new View(context);
		line2.setBackgroundColor(Color.parseColor("#8e8e93"));
		line2.setLayoutParams(new FrameLayout.LayoutParams(Util
				.convertDPToPixels(context, 1), LayoutParams.MATCH_PARENT));

		Button btnAgree = new Button(context);
		btnAgree.setBackgroundResource(R.drawable.com_gamota_bg_click);
		btnAgree.setText(R.string.ok);
		btnAgree.setTextSize(14);
		btnAgree.setTextColor(Color.parseColor("#8e8e93"));
		btnAgree.setLayoutParams(new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));
		btnAgree.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The flag is written only when the box is checked; apply() saves it in the
				// background.
				if (checkBox.isChecked()) {
					pref.edit()
							.putBoolean("dont_show_float_button_hint_again",
									true).apply();
				}

				// Then the same end state as the drop animation: both views hidden and the button
				// parked at 24, 96.
				floatingButton.setVisibility(View.GONE);
				trashView.setVisibility(View.GONE);
				lpWindowManager.x = 24;
				lpWindowManager.y = 96;
				windowManager.updateViewLayout(floatingButton, lpWindowManager);
			}
		});

		layoutAction.addView(btnCancel);
		layoutAction.addView(line2);
		layoutAction.addView(btnAgree);

		contentView.addView(txtGuide);
		contentView.addView(checkBox);
		contentView.addView(line1);
		contentView.addView(layoutAction);
		dialog.setContentView(contentView);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Check if button is over the trash and will be removed on release.
	 * 
	 * @return true if the button will be removed
	 */
	public boolean isDestroyView() {
		// Reflects only the last move event's overlap test.
		return willViewRemove;
	}

	/**
	 * User interface for Chathead listener
	 */
	public interface ChatheadListener {
		public abstract void onTouch(FloatingActionButton v);

		public abstract void onDragging(FloatingActionButton v);

		public abstract void onTrashMeets(FloatingActionButton v);

		public abstract void onTrashNotMeets(FloatingActionButton v);

		public abstract void onStopDrag(FloatingActionButton v);

		public abstract void onDestoryView(FloatingActionButton v);

		public abstract void onClick(FloatingActionButton v);
	}

	/**
	 * Checks whether the floating button at the given position lies inside
	 * the trash area.
	 */
	private boolean isTrashMeets(int positionX, int positionY) {

		// The box reaches half of trashView.getRight() above the frame top and below its bottom,
		// and spans that value on each side of the screen center. Worked example: width 1080,
		// right 200, frame 40 to 240: x from 340 to 740 and y from -60 to 340; a 120 by 120 button
		// at 400, 100 fits, as 520 < 740 and 220 <= 340.
		int trashTopPos = trashView.getTrashFrame().getTop()
				- trashView.getRight() / 2;
		int trashBottomPos = trashView.getTrashFrame().getBottom()
				+ trashView.getRight() / 2;

		// Measures the screen on first use.
		if (widthScreen == -1)
			getDisplayWidth();

		int trashLeftPos = widthScreen / 2 - trashView.getRight();
		int trashRightPos = trashLeftPos + trashView.getRight() * 2;

		if (positionX >= trashLeftPos
				&& positionX + floatingButton.getWidth() < trashRightPos
				&& positionY >= trashTopPos
				&& positionY + floatingButton.getHeight() <= trashBottomPos) {
			return true;
		}
		return false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (floatingButton != null) {
			// Copies the readings so the event array is left as it is, then scales the vector to
			// length 1.
			float[] g = event.values.clone();
			double norm_Of_g = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2]
					* g[2]);
			// Normalize the accelerometer vector
			g[0] = (float) (g[0] / norm_Of_g);
			g[1] = (float) (g[1] / norm_Of_g);
			g[2] = (float) (g[2] / norm_Of_g);
			// Angle between the device's z axis and the measured vector: about 0 lying face up and
			// 180 face down. Readings 0, 0, -9.8 give z -1 and 180, over 155, so the button shows.
			// A zero vector gives NaN, which Math.round turns into 0, so nothing happens.
			int inclination = (int) Math.round(Math.toDegrees(Math
					.acos(g[2])));
			if (inclination > 155
					&& (!floatingButton.isShown() || !ivFloating.isShown())) {
				// The icon is made visible as well, in case it alone was hidden.
				floatingButton.setVisibility(View.VISIBLE);
				ivFloating.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Handed to the menu in commit() through attachTo.
	 */
	public interface NoticeClickCallback {
		void onClickMenu();
		void onMenuItemClick(String type);
	}

	private NoticeClickCallback noticeClickCallback = new NoticeClickCallback() {
		@Override
		public void onClickMenu() {
			// Flashes the icon at full opacity for 200 ms, then dims it to a third again.
			ViewCompat.setAlpha(ivFloating, alpha);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ViewCompat.setAlpha(ivFloating, alpha / 3);
				}
			}, 200);
		}

		@Override
		public void onMenuItemClick(String type) {
			// Closes the menu whatever the type.
			floatingMenu.closeMenu();
			if(type.equals("news")){

			}else{

			}
		}
	};

}
