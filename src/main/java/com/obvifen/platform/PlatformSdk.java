/*
 * Bridges the game's IQdSDKAbstract calls to the SelriFen SDK. Lifecycle calls are logged and
 * passed to the base class, while login, logout, payment and share requests are posted to the UI
 * thread; SDK callbacks report results back through PlatformHelper. Role data builds up in
 * userInfoMap from _QdsetUserInfo and _QdSendStatistic, and doStatistic turns it into tracking and
 * report calls. Three flags impose order: CanReturnLogin tells a game-started logout apart from
 * one started in the SDK, canenterserver limits the enterServer report to once per login, and
 * haveMessage holds back createRole until _QdsetUserInfo has run.
 */
package com.obvifen.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.selrifen.v5.SelriFen;
import com.selrifen.v5.GMOSDKCallback;
import com.selrifen.v5.model.GMOPaymentResult;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.obvifen.commonsdk.StaticMessageTo;
import com.obvifen.commonsdk.UtilMessage;
import com.obvifen.commonsdk.XComLostReporter;
import com.obvifen.x3dgame.lib.IQdSDKAbstract;
import com.obvifen.x3dgame.lib.PlatformHelper;
import com.obvifen.x3dgame.lib.PlatformInterfaceManager;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlatformSdk extends IQdSDKAbstract {
	// log's tag
	private static final String TAG = PlatformSdk.class.getName();
	
	/**
	 * Activity used for every UI-thread post, dialog and package lookup; set by _Qdinit before
	 * anything else runs.
	 */
	private Activity mContext = null;
	/**
	 * Set to 1 by LoginCheck and to 0 by the SDK logout callback.
	 */
	private int mLoginState = 0;
	/**
	 * Role data keyed by "rid", "sid", "roleName", "serverName", "roleLevel" and others; null
	 * until the first statistic or user-info call, and reset to null on SDK logout.
	 */
	private Map<String, Object> userInfoMap = null;
	private String CommonSDK_AppID = null;
	private String CommonSDK_AppKey = null;
	/**
	 * False only between _Qdlogout and the next LoginCheck, so an SDK logout caused by the game
	 * does not reset state or call back into the game.
	 */
	private boolean CanReturnLogin = true;
	public static boolean isSdkExit=false;
	public static boolean isVisitor=true;
	/**
	 * True until the first _QdsetUserInfo after login; reset to true by the SDK logout callback.
	 */
	private boolean canenterserver=true;
	/**
	 * Set by _QdsetUserInfo; createRole reports are dropped while it is false.
	 */
	private boolean haveMessage=false;

	public PlatformSdk(Activity context) {
		// Construction immediately configures the SDK and sends the init reports.
		_Qdinit(context);
	}
	
	private void print(String msg){
		// Every message is logged at error level under "GamePlatform"; prefixing "" turns a null
		// msg into the text "null".
		Log.e("GamePlatform", ""+msg);
	}

	private void Logout() {
		// Tells the game the user logged out, then re-arms CanReturnLogin for the next SDK logout.
		PlatformHelper.logoutCallback();
		CanReturnLogin = true;
	}

	/***
	 * 用户退出android activity
	 */
	private void exit() {
		// The SDK is destroyed before the activity finishes and the process exits.
		SelriFen.getInstance().destroySDK();
		mContext.finish();
		System.exit(0);
	}
	
	@Override
	public boolean _QdisSdkQuit() {
		return true;
	}
	
	/**
	 * Synchronized because the game may call it from outside the UI thread. The runnables read a
	 * copy of userInfoMap taken when they are queued, so an SDK logout before they run can neither
	 * clear nor change it.
	 */
	private synchronized void doStatistic(String type) 
	{
		Map<String, Object> current = this.userInfoMap;
		final Map<String, Object> userInfoMap = current == null ? null : new HashMap<String, Object>(current);
		// Nothing is reported until some role data exists.
		if(userInfoMap!=null )
		{		
			if(type!=null && type.equals("createRole"))    //创建角色  初次登陆的时候
			{
				// The four role keys read below are filled only by _QdsetUserInfo, so without
				// haveMessage those lookups would hit nulls.
				if(haveMessage==true)
				{
				mContext.runOnUiThread(new Runnable() { 
		            @Override 
		            public void run() 
		            { 
		        		// A new role is tracked at level 1 before the role identity is set.
		        		SelriFen.getInstance().trackLevel(1);
		        		String roleName =  userInfoMap.get("roleName").toString();
		        		String roleID = userInfoMap.get("rid").toString() ;
		        		String serverName = userInfoMap.get("serverName").toString();
		        		String serverID =  userInfoMap.get("sid").toString();
		        		SelriFen.getInstance().setRoleWithRoleName(roleName, roleID, serverName, serverID);
		        		
			        	Log.e(TAG, "vietnam call oversea statistic,createRole");
			        	StaticMessageTo.Getinstance().DoComStatis("createRole",userInfoMap.get("rid").toString(),
							userInfoMap.get("roleName").toString(),userInfoMap.get("sid").toString(),
							userInfoMap.get("serverName").toString(),userInfoMap.get("roleLevel").toString());
		            }
				});
				}
			}
			else 
			 if(type!=null && type.equals("levelChange"))    //等级改变
			{
				mContext.runOnUiThread(new Runnable() { 
		            @Override 
		            public void run() 
		            { 
		        		// roleLevel is the raw msg from _QdSendStatistic, so a non-numeric value
		        		// throws here; for example "12" becomes 12 and is tracked as level 12.
		        		String level = userInfoMap.get("roleLevel").toString();
		        		int levelint = Integer.valueOf(level);
		        		Log.e(TAG, "SelriFen.getInstance().trackLevel(levelInt);");
		        		SelriFen.getInstance().trackLevel(levelint);
		        		// The level-up report needs the role info from _QdsetUserInfo; before it, only
		        		// the level is tracked.
		        		if (userInfoMap.get("rid") == null) {
		        			return;
		        		}
			        	Log.e(TAG, "vietnam call oversea statistic,RoleLevelUp");
			        	StaticMessageTo.Getinstance().DoComStatis("RoleLevelUp",userInfoMap.get("rid").toString(),
					    userInfoMap.get("roleName").toString(),userInfoMap.get("sid").toString(),
						userInfoMap.get("serverName").toString(),userInfoMap.get("roleLevel").toString());
		            }
				});
			}
			else
				if(type!=null && type.equals("enterServer"))    //进入服务器
				{	
					mContext.runOnUiThread(new Runnable() { 
			            @Override 
			            public void run() 
			            { 
			        		String roleName =  userInfoMap.get("roleName").toString();
			            	String roleID = userInfoMap.get("rid").toString() ;
			            	String serverName = userInfoMap.get("serverName").toString();
			            	String serverID =  userInfoMap.get("sid").toString();
			        		// Blank fields skip both the role setup and the report; _QdsetUserInfo
			        		// stores null arguments as the text "null", which passes this check.
			        		if(roleName==null || roleID==null || serverName==null || serverID==null
			        		|| roleName.equals("")||roleID.equals("")||serverName.equals("")||serverID.equals(""))
			        		{
			        			return ;
			        		}
			        		else {
			        			SelriFen.getInstance().setRoleWithRoleName(roleName, roleID, serverName, serverID);
			        			Log.e(TAG, "xinmasdk call oversea statistic,enterServer");
			        			XComLostReporter.Getinstance().doLostReport(108);
			        		}
			            }
				    });
				}
		}	
	}
	
	@Override
	public void _Qdinit(Activity context) {
		// Must be assigned first, because every later call here uses mContext.
		mContext = context;
		
		Log.d(TAG, "qd init call.");
		UtilMessage.Gameid="119";
		UtilMessage.Ditchid="153";
		Log.e(TAG, "xinmasdk call oversea statistic,initgame");
		// The reporters receive the activity here; every later call in this class uses the
		// no-argument Getinstance.
		StaticMessageTo.Getinstance(mContext).DoAdsActivateRequest();
		XComLostReporter.Getinstance(mContext);
		XComLostReporter.Getinstance().doLostReport(100);
		mContext.runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				// With auto-show off, the login view appears only when the game calls
				// _QdopenLogin.
				SelriFen.getInstance().setAutoShowLoginDialog(false);
				SelriFen.getInstance().configure(mContext, 
						new GMOSDKCallback() {
					@Override
					public void onUserLoginSuccess(GMOUserLoginResult result) {
						Log.i(TAG, "onUserLoginSuccess");
						// LoginCheck sorts these keys, so the game receives access_token before
						// user_id.
						Bundle GMOBundle = new Bundle();
						GMOBundle.putString("user_id", result.getUserId());
						GMOBundle.putString("access_token", result.getAccessToken());	
						LoginCheck(GMOBundle);
						
						Log.e(TAG, "koreasdk call oversea statistic,sdklogin success");
						// The user ID is updated before the login report and report 101 are sent.
						UtilMessage.updateUid(result.getUserId());
						StaticMessageTo.Getinstance().DoLogin();
						XComLostReporter.Getinstance().doLostReport(101);
					}
					@Override
					public void onUserLogout(String customInfo) {	
						Log.i(TAG, "onUserLogout");					
						
						// When _Qdlogout started this logout, the flag is false and nothing below
						// runs, so userInfoMap and canenterserver keep their values until the next
						// login.
						if(CanReturnLogin==true){
								print("sdk do logout success");
								mLoginState = 0;
								// Clearing role data and re-arming canenterserver makes the next
								// _QdsetUserInfo report enterServer again.
								userInfoMap = null;
								canenterserver=true;
								haveMessage=false;
								Logout();
						}
						
					}
					public void onGetPhonenumber(String customInfo){
						Log.i(TAG, "onGetPhonenumber");
					}
					@Override
					public void onShareFacebookFail(GMOUserLoginResult result) {
						Log.i(TAG, "onShareFacebookFail");
						
					}
					@Override
					public void onShareFacebookSuccess(GMOUserLoginResult result) {
						Log.i(TAG, "onShareFacebookSuccess");
					}
					@Override
					public void onCloseLoginView() {
						Log.i(TAG, "onCloseLoginView");
						
					}
					@Override
					public void onClosePaymentView() {
						Log.i(TAG, "onClosePaymentView");						
					}
					@Override
					public void onPaymentSuccess(GMOPaymentResult paymentResult, String packageId) {
						Log.i(TAG, "onPaymentSuccess");
					}
					@Override
					public void onUpdatePhonenumber(String customInfo) {
						Log.i(TAG, "onUpdatePhonenumber");
					}
				});
			}
	   });
	}

	/***
	 * 游戏退出sdk后需要做的处理，比如资源释放等
	 */
	@Override
	public void _Qdexit() {
		print("game call sdk exit");
		// Releases the SDK only; unlike exit, the activity and process keep running.
		SelriFen.getInstance().destroySDK();
	}

	/**
	 * Returns the digest as lowercase hex, two characters per byte, or "" if MD5 is unavailable;
	 * the bytes come from the platform default charset.
	 */
	private static String Md5(String plainText) {
		String resultString = "";

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(plainText.getBytes());
			byte b[] = digest.digest();
			int i;
			StringBuffer md5StrBuff = new StringBuffer();
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				// Makes the byte unsigned and pads to two digits: byte -1 becomes 255, giving
				// "ff", and byte 10 becomes "0a".
				if (i < 0)
					i += 256;
				if (i < 16)
					md5StrBuff.append("0");
				md5StrBuff.append(Integer.toHexString(i));
			}
			resultString = md5StrBuff.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return resultString;

	}


	/***
	 * 同游戏onStart
	 */

	@Override
	public void _QdonStart() {
		// Each lifecycle hook only logs and passes through to the base class.
		print("game call sdk onStart");
		super._QdonStart();

	}

	/***
	 * 同游戏onStop
	 */

	@Override
	public void _QdonStop() {
		print("game call sdk onStop");
		super._QdonStop();
	}

	/***
	 * 同游戏onRestart
	 */
	@Override
	public void _QdonRestart() {
		print("game call sdk onRestart");
		super._QdonRestart();
	}

	/***
	 * 同游戏onNewIntent
	 */
	@Override
	public void _QdonNewIntent(Intent intent) {
		print("game call sdk onNewIntent");
		super._QdonNewIntent(intent);
		HashMap<String, Intent> values = new HashMap<String, Intent>();
		values.put("intent", intent);
	}

	/***
	 * 同游戏onResume
	 */
	@Override
	public void _QdonResume() {
		print("game call sdk onResume");
		super._QdonResume();
		Log.d(TAG, "_QdonResume end");
	}
	

	/***
	 * 同游戏onPause
	 */
	@Override
	public void _QdonPause() {
		print("game call sdk onPause"); 
		super._QdonPause();
	}


	/***
	 * 同游戏sdkQuit
	 */
	@Override
	public void _QddoSdkQuit(Runnable run) {
		print("game call sdk quit");
		mContext.runOnUiThread(new Runnable() {

		@Override
		public void run() {
			// The dialog is built on the UI thread, as Android requires for views.
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage("Bạn muốn thoát không? ");
			builder.setTitle("Thông báo");
			builder.setPositiveButton("Đồng Ý", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Log.e("x3dgame", "GameMain -- > QuitGame");
		      	  	// The game is told to quit, then the process is ended right away.
		      	  	UnityPlayer.UnitySendMessage("GameMain", "QuitGame", "quit"); 
		      	  	System.exit(0);
				}
			});
		
	  		builder.setNegativeButton("Hủy", new DialogInterface.OnClickListener(){
	  	
				public void onClick(DialogInterface dialog, int which) {
					// Cancel only closes the dialog, and the game keeps running.
					dialog.dismiss();
				}
	  		});
		
		  		builder.create().show();
		
		
			}

		});

	}

	@Override
	public void _QdonDestory() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	/***
	 * 同游戏onActivityResult
	 */
	@Override
	public void _QdonActivityResult(int requestCode, int resultCode, Intent data) {
		super._QdonActivityResult(requestCode, resultCode, data);
		print("game call sdk on activity result");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("requestCode", requestCode);
		params.put("resultCode", resultCode);
		params.put("data", data);

	}

	/***
	 * 调用第三方登陆界面
	 */
	@Override
	public void _QdopenLogin() {
		print("game call sdk openlogin");
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The result arrives later through onUserLoginSuccess in the callback registered
				// by _Qdinit.
				SelriFen.getInstance().showLoginView();
			}
		});
	}
	
	/***
	 * 注销接口
	 */
	@Override
	public void _Qdlogout(String username) {
		// Cleared before the SDK logout is posted so onUserLogout skips its reset; LoginCheck sets
		// it back to true.
		CanReturnLogin = false;
		print("game call sdk logout");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		mContext.runOnUiThread(new Runnable() { 
	            @Override 
	            public void run() 
	            { 	            						
					SelriFen.getInstance().logout();
	            } 
	    }); 			

		
	}

	/***
	 * 登陆接口，登陆由_QdopenLogin()打开的SDK登陆界面完成
	 */
	@Override
	public void _Qdlogin(String username, String password, String stringParam,
			Object objParam) {
		print("game call sdk login");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		params.put("passwd", password);
		params.put("strparam", stringParam);
		params.put("objparam", objParam);
		mContext.runOnUiThread(new Runnable() { 
	            @Override 
	            public void run() 
	            { 
	            } 
	    }); 		
		
	}


	/***
	 * 返回登陆状态
	 */
	@Override
	public int _QdgetLoginState(String username) {
		print("game call sdk login state");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		mContext.runOnUiThread(new Runnable() { 
	            @Override 
	            public void run() 
	            { 

	        		
	            } 
	    }); 	

		return 0;
	}
	
	@Override
	public String _QdgetError(String username) {
		
		
		return null;
	}

	/***
	 * 用于获取渠道号
	 */
	@Override
	public String _QdgetChannelId() {
		return super._QdgetChannelId();
	}
	
	/***
	 * 用于获取游戏AppID，从meta-data的CommonSDK_AppID中截取
	 * @return
	 */
	@Override
	public String _QdgetPlatformAppId() {
		String id="";
		try {
			// The meta-data value has its first 8 characters dropped, so a 12-character value
			// yields its last 4. Only a missing package gives "error"; a missing key or a value
			// shorter than 8 characters throws instead.
			ApplicationInfo appInfo= mContext.getPackageManager()
			.getApplicationInfo(mContext.getPackageName(),
			PackageManager.GET_META_DATA);
			id= appInfo.metaData.getString("CommonSDK_AppID");
			id=id.substring(8);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			id="error";
		}
		return id;
	}
	
	


	/***
	 * 统计接口
	 * 
	 * @param type：
	 *            统计的类型
	 * @param msg：
	 *            统计信息
	 */
	@Override
	public void _QdSendStatistic(int type, String msg) {
		print("game call SendStatistic");
		// Types other than 1, 12, 49, 72 and 73 are ignored.
		switch (type) {
		case 1:
			// Level "1" counts as role creation, and any other non-null level as a level change; a
			// null msg does nothing. The map is created on demand, so a level can arrive before
			// _QdsetUserInfo.
			if (msg != null && msg.equals("1")) {
				if (userInfoMap != null) {
					userInfoMap.put("roleLevel", msg);
				} else {
					userInfoMap = new HashMap<String, Object>();
					userInfoMap.put("roleLevel", msg);
				}
				doStatistic("createRole");
			}
			else if(msg != null && !msg.equals("1"))
			{
				if (userInfoMap != null) {
					userInfoMap.put("roleLevel", msg);
				} else {
					userInfoMap = new HashMap<String, Object>();
					userInfoMap.put("roleLevel", msg);
				}

				doStatistic("levelChange");
			}
			break;
		case 12:
			if (userInfoMap != null) {
				// The role creation time is stored as given, including null.
				userInfoMap.put("roleCTime", msg);
			} else {
				userInfoMap = new HashMap<String, Object>();
				userInfoMap.put("roleCTime", msg);
			}
			break;
		case 49:
			
			Log.e("SKDSTATIC","49 com in.gogo");
			// 调用unity服务器选择列表
			PlatformInterfaceManager.Instance().CallScriptFunc("selectS_call", "1");
			break;
		case 72:
			Log.e(TAG, "_QdOpenFacebook:"+msg);
			// Types 72 and 73 pass msg to the SDK's Facebook and Messenger share calls.
			SelriFen.getInstance().shareScreenFacebook(msg);
			break;
			
		case 73:
			
			Log.e(TAG, "_QdOpenFacebookMessenger:"+msg);
			SelriFen.getInstance().shareScreenMessenger(msg);
			
			break;

		default:

			break;
		}
	}


	/**
	 * 该接口保留 用户不用实现
	 */
	@Override
	public void _QdopenUserPanel() {
		print("game call openUserPanel");
		mContext.runOnUiThread(new Runnable() { 
	            @Override 
	            public void run() 
	            { 
	            } 
	    }); 		
	}

	/***
	 * 游戏付费接口，打开SDK支付界面
	 */

	@Override
	public void _QdopenPay(int chargeId, int amount, int price, int pid, int sid, int rid,
			String platformUserId, String platformUserName, String serverName, String moneyName,
			float exchange, String roleName, String extra, String ext1, String ext2, String ext3) {
		print("game call sdk open pay");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pid", String.valueOf(pid));
		Log.i("testPay==", " pid is: "+ pid);
		params.put("chargeId", String.valueOf(chargeId));		
		Log.i("testPay==", " chargeId is: "+ chargeId);
		params.put("price", String.valueOf(price));
		Log.i("testPay==", " price is: "+ price);
		params.put("amount", String.valueOf(amount));
		Log.i("testPay==", " amount is: "+ amount);
		params.put("rid", String.valueOf(rid));
		Log.i("testPay==", " rid is: "+ rid);
		params.put("platformUserId", platformUserId);
		Log.i("testPay==", " platformUserId is: "+ platformUserId);
		params.put("platformUserName", platformUserName);
		Log.i("testPay==", " platformUserName is: "+ platformUserName);
		params.put("sid", String.valueOf(sid));
		Log.i("testPay==", " sid is: "+ sid);
		params.put("serverName", serverName);
		Log.i("testPay==", " serverName is: "+ serverName);
		params.put("moneyName", moneyName);
		Log.i("testPay==", " moneyName is: "+ moneyName);
		params.put("exchange", String.valueOf(exchange));
		Log.i("testPay==", " exchange is: "+ exchange);
		params.put("roleName", roleName);
		Log.i("testPay==", " roleName is: "+ roleName);
		params.put("extra", extra);	
		Log.i("testPay==", " extra is: "+ extra);
		params.put("ext1", ext1);	
		Log.i("testPay==", " ext1 is: "+ ext1);
		params.put("ext2", ext2);	
		Log.i("testPay==", " ext2 is: "+ ext2);
		params.put("ext3", ext3);	
		Log.i("testPay==", " ext3 is: "+ ext3);
		
		String gameName = "";
		if( null != gameName && !gameName.equals("") ){
			params.put("gameName", gameName);
		}
		
		mContext.runOnUiThread(new Runnable() { 
            @Override 
            public void run() 
            { 
            	// Only the payment view is opened; the SDK's payment callbacks above just log.
            	SelriFen.getInstance().showPaymentView();
            } 
    	}); 		
	}
	
	
	@Override
	public void _QdplayAnimation() {
		
	}

	/***
	 * 记录角色信息，首次调用时上报进入服务器
	 ***/
	@Override
	public void _QdsetUserInfo(int pid, int sid, int rid, String platformUserId, String platformUserName,
			String serverName, String roleName, int roleLevel, String extraInfo) {
		print("game call sdk set User Info");
		
		if (null == userInfoMap) {
			userInfoMap = new HashMap<String, Object>();
		}
		
		// A blank server name is replaced with the server ID plus "服", for example sid 3 gives
		// "3服".
		if (null == serverName || serverName.length() == 0) {
			serverName = sid + "服";
		}
	
		userInfoMap.put("pid", String.valueOf(pid));
		userInfoMap.put("rid", String.valueOf(rid));
		// String.valueOf stores a null argument as the text "null".
		userInfoMap.put("platformUserId", String.valueOf(platformUserId));
		userInfoMap.put("platformUserName", String.valueOf(platformUserName));
		userInfoMap.put("sid", String.valueOf(sid));
		userInfoMap.put("serverName", String.valueOf(serverName));
		userInfoMap.put("roleName", String.valueOf(roleName));
		userInfoMap.put("roleLevel", String.valueOf(roleLevel));
		// From here on doStatistic may report createRole.
		haveMessage=true;
		// enterServer is reported once per login; later calls only update the stored values.
		if(canenterserver==true)
		{
			doStatistic("enterServer");
			canenterserver=false;
		}
		
		
	}
	
	
	

	@Override
	public void _QdshowDialog(String pTitle, String pMessage) {
		
	}

	private void LoginCheck(Bundle bundle) {
		// Marks the user as logged in; the same state is passed to loginResult below.
		mLoginState = 1;		
		List<String> checkArr = new ArrayList<String>();
		List<String> paramArr = new ArrayList<String>();
		String checkStr = "";
		Set<String> ks = bundle.keySet();
		Iterator<String> it = ks.iterator();  
        while(it.hasNext()){  
		     String key = it.next();
		     checkArr.add(key);
        }  
		// Sorting fixes the key order so the pairs in loginArr do not depend on Bundle iteration
		// order.
		Collections.sort(checkArr);
		for (int i = 0; i < checkArr.size(); i++) {
			String key = checkArr.get(i);
			String value = bundle.getString(key);
			print(key + " : " + value);
			// checkStr joins the values in sorted-key order and is only logged.
			checkStr = checkStr + value;
			paramArr.add(key);
			paramArr.add(value);
		}
		print(checkStr);
		String[] loginArr = new String[paramArr
				.size()];
		loginArr = paramArr
				.toArray(loginArr);
		// loginArr always has an even length because each key adds a key and a value, so i + 1
		// stays in range.
		for (int i = 0; i < loginArr.length; i += 2) {
			print(loginArr[i] + " :  " + loginArr[i + 1]);
		}
		String uname = "";
		String ext = "";
		for (String string : loginArr) {
			print(string);
		}
		// The game receives state 1, an empty message, empty name and extra fields, and the
		// alternating key/value array.
		PlatformHelper.loginResult(mLoginState, "", uname, ext, loginArr);
		SelriFen.getInstance().setSDKButtonVisibility(true);
		// Re-arms the SDK logout callback after any earlier _Qdlogout.
		CanReturnLogin = true;
	}

}
