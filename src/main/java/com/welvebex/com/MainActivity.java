/*
 * Hosts the Unity player and links Unity scripts to WeChat login, sharing and auto-login. The
 * share, order and login entry points record the requested action in static fields and then start
 * SendToWX. Post_Get_Token trades an auth code for tokens on a worker thread, and Deal_Token saves
 * the refresh token through FileService before Get_UserInfo fetches the profile. Deal_UserInfo
 * then sends that profile to Unity as JSON. Auto-login reads the saved refresh token and follows
 * the same save-then-fetch path through AuthLogIn and Deal_RefreshToken. All of these steps share
 * the static token fields and need onCreate to have set context, fileService and api first.
 */
package com.welvebex.com;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
	
	/**
	 * Set only in onCreate. WeChatLogOut and AutoLogToWeChat use it to find the files directory,
	 * so both need onCreate to have run first.
	 */
	private static Context context;
	
	public static int isShareToFriend = 1;
	/**
	 * Names the pending action for SendToWX. The shown values are "SendOrderToWeChat", "LogIn",
	 * "ShareWebPage" and "ShareImageToWX".
	 */
	public static String doSomeThing = "";
	public static String shareContent = "";
	public static String shareImageContent = "";
	public static String sendOrderToWeChat = "";
	public static String logState;
	
	public static IWXAPI api;
	private static final int TIMELINE_SUPPORTED_VERSION = Build.TIMELINE_SUPPORTED_SDK_INT;

	/**
	 * Shared between the worker threads of the login flows. The token and profile handlers
	 * overwrite these fields on each successful response.
	 */
	public static String headimgurl;
	public static String access_token;
	public static String refresh_token;
	public static String openid;
	public static String sex;
	public static String nickname;
	public static String unionid;
	/**
	 * Name of the Unity method that receives the profile JSON built in SendUserInfoToUnity.
	 */
	public static final String Get_USERINFO = "GetUserInfoFromWeChat";
	
	private static FileService fileService;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 不是任务栈的根时直接结束，避免重复启动
		if (!this.isTaskRoot()) {  
		  super.onCreate(savedInstanceState);
		  finish();  
		}else {
			// Initialisation happens only in the task-root instance, so a duplicate instance that
			// finishes leaves the earlier static values in place.
			super.onCreate(savedInstanceState);  
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			context = this;
			fileService = new FileService(this);
			// The same app id is used in the token requests built by CreateSign and
			// CreateUpdateTokenStr.
			api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false); 
			api.registerApp("YOUR_WECHAT_APP_ID");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void SendOrderToWeChat(String msg){
		// The fields are set before startActivity so that they already hold the order when
		// SendToWX starts.
		doSomeThing = "SendOrderToWeChat";
		sendOrderToWeChat = msg;
		
		Intent intent = new Intent(this, SendToWX.class);
		startActivity(intent);
	}
	
	/**
	 * Deleting the token file makes the next AutoLogToWeChat report "0". The in-memory token
	 * fields are left untouched.
	 */
	public void WeChatLogOut() {
		// 本地清除
		String fileName = context.getFilesDir().getAbsolutePath() +"/WeChatLog.txt";
		File mFile = new File(fileName);
		if (mFile.exists()) {
			//删除缓存文件
			mFile.delete();
		}
	}
	
	
	public void AutoLogToWeChat() {
		
		// A thread is used because AuthLogIn makes a blocking network call. Unity gets "1" before
		// the token is read, and AuthLogIn sends "0" later if the request throws.
		new Thread() {
			public void run() {
				
				String refreshToken = "";
				try {
					String fileName = context.getFilesDir().getAbsolutePath() +"/WeChatLog.txt";
					File mFile = new File(fileName);
					//存在缓存文件
					if (mFile.exists()) {
						SendToUnity("AutoLogToWeChatHandle", "1");
						// The name already ends in ".txt", so FileService opens exactly the file
						// checked above.
						refreshToken = fileService.read("WeChatLog.txt");
						
						AuthLogIn(refreshToken);
					}
					else {
						SendToUnity("AutoLogToWeChatHandle", "0");
						Log.d("驾考S", "没有找到保存的授权信息");
					}
				} catch (Exception e) {
					Log.d("驾考S", "本地数据读取失败,");
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	
	// 登录微信
	public void LogToWeChat(){
		Log.d("驾考S", "安卓的登录点击事件");
		doSomeThing = "LogIn";
		Intent intent = new Intent(this, SendToWX.class);
		startActivity(intent);
	}
	
	
	// 分享Web页面
	public void ShareWebPage(String msg) {
		doSomeThing = "ShareWebPage";
		shareContent = msg;
		Intent intent = new Intent(this, SendToWX.class);
		startActivity(intent);
	}
	
	
	// 分享图片
	public void ShareImageToWX(String msg) {
		doSomeThing = "ShareImageToWX";
		shareImageContent = msg;
		Intent intent = new Intent(this, SendToWX.class);
		startActivity(intent);
	}
	
	
	public void OpenWX() {
		api.openWXApp();
	}


	public void CheckTimelineSupported() {
	
		// Compares the API level of the installed WeChat with the SDK's minimum level for sending
		// to the timeline.
		if (api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
			Toast.makeText(this, "可以发送到朋友圈 ", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "不支持发送到朋友圈", Toast.LENGTH_LONG).show();
		}
	}
	
	// 拼接请求参数：获取用户信息，或通过code获取token
	private static String CreateSign(Boolean isUser) {
	
		String str;
		if (isUser) {
			str = "access_token=" + access_token + "&" + "openid=" + openid;
		} else {	
			str = "appid=" + "YOUR_WECHAT_APP_ID"
						+ "&secret="+ "YOUR_WECHAT_APP_SECRET" + "&code="+ Constants.logcode 
						+ "&grant_type=authorization_code";
		}
		return str;
	
	}
	
	private String CreateUpdateTokenStr(String tokenStr) {
		// Stores the token in refresh_token as a side effect. Deal_UserInfo later forwards this
		// field unless a refresh response replaces it.
		refresh_token = tokenStr;
		String str = "appid=" + "YOUR_WECHAT_APP_ID"
				+ "&grant_type=refresh_token&refresh_token="+ refresh_token; 
		return str;
	}
	
	// Step 2:通过code获取token
	// getting token 
		public static void Post_Get_Token(final String logcode ){
			 Thread _Thread = new Thread(){
		            public void run(){
		            	// The code has to be stored before CreateSign(false) reads it. A null or
		            	// empty code skips the request entirely.
		            	Constants.logcode = logcode;
		            	if (Constants.logcode != null && Constants.logcode.length() > 0) {
							String tokenStr = CreateSign(false);
							String urlPath = "https://api.weixin.qq.com/sns/oauth2/access_token?"+ tokenStr;
							
							// Logs the endpoint without the query, which carries the app secret
							// and code.
							Log.d("驾考S", "urlPath ："+"https://api.weixin.qq.com/sns/oauth2/access_token");
							try{
								URL url = new URL(urlPath);
								HttpsURLConnection  httpConn = (HttpsURLConnection) url.openConnection();
								
								// Only a 2000 ms connect timeout is set here, so reading the
								// response uses the connection's default.
								httpConn.setConnectTimeout(2000);
								httpConn.setDoInput(true);
								httpConn.setRequestMethod("GET");
								
								httpConn.setRequestProperty("accept", "*/*");  
								httpConn.setRequestProperty("Connection", "Keep-Alive");
								httpConn.setRequestProperty("User-Agent",  
										"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");  
							
								httpConn.connect();
								int responseCode = httpConn.getResponseCode();
								// Any status other than 200 is dropped without a message to Unity.
								if(HttpURLConnection.HTTP_OK == responseCode){
									
									StringBuffer sb = new StringBuffer();
									String readline = "";
									
									BufferedReader responseReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(),"UTF-8"));
									
									while ((readline = responseReader.readLine()) != null) {
										sb.append(readline).append("\n");
									}
									
									Log.d("驾考S", "sb.length() : "+sb.length());
									responseReader.close();
									
									// Deal_Token runs on this worker thread, so the blocking call
									// in Get_UserInfo also stays off the main thread.
									Deal_Token(sb.toString());
								}
							}catch(Exception e){
								Log.d("驾考S", "出现异常 ："+ e);
								e.printStackTrace();
							}
						}
		            }};
		    _Thread.start();
		}
	
		// Step 2: 通过Code获取access_token
		public static void Deal_Token(String reString){
		
			// optString returns "" for missing keys. An error reply therefore leaves the tokens
			// empty, and SaveLocalFile then skips saving.
			if (!TextUtils.isEmpty(reString)) {
				 try {
					JSONObject jsonObj = new JSONObject(reString);
					
					access_token = jsonObj.optString("access_token");
					openid = jsonObj.optString("openid");
					refresh_token = jsonObj.optString("refresh_token");
					
					 // 保存更新后的refreshtoken到本地
					SaveLocalFile(refresh_token);
				
					// 获取用户信息
					Get_UserInfo();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			 }
		}
		
		// Step 3: 获取用户信息
		public static void Get_UserInfo(){
			 // Blocks on network I/O, so it must be called from a background thread, as both token
			 // handlers do. The https URL yields an HttpsURLConnection, which works here through
			 // its HttpURLConnection type.
			 String tokenStr = CreateSign(true);
			 String urlPath = "https://api.weixin.qq.com/sns/userinfo?" + tokenStr;
			try{
				URL url = new URL(urlPath);
				HttpURLConnection  httpConn = (HttpURLConnection) url.openConnection();
				
				httpConn.setConnectTimeout(2000);
				httpConn.setDoInput(true);
				httpConn.setRequestMethod("GET");
				
				httpConn.setRequestProperty("accept", "*/*");  
				httpConn.setRequestProperty("Connection", "Keep-Alive");
				httpConn.setRequestProperty("User-Agent",  
						"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");  
				
				httpConn.connect();
				int responseCode = httpConn.getResponseCode();
				
				if(HttpURLConnection.HTTP_OK == responseCode){
					
					StringBuffer sb = new StringBuffer();
					String readline = "";
					
					BufferedReader responseReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(),"UTF-8"));
					
					while ((readline = responseReader.readLine()) != null) {
						sb.append(readline).append("\n");
					}
					
					Log.d("驾考S", "sb.toString() : "+sb.toString());
					responseReader.close();
					
					Deal_UserInfo(sb.toString());
				}
			}catch(Exception e){
				Log.d("驾考S", "出现异常 ："+ e);
				e.printStackTrace();
			}
		}
		
		public static void Deal_UserInfo(String reString){
			if (!TextUtils.isEmpty(reString)) {
				 try {
					JSONObject jsonObj = new JSONObject(reString);
					nickname = jsonObj.optString("nickname");
					sex = jsonObj.optString("sex");
					headimgurl = jsonObj.optString("headimgurl");
					unionid = jsonObj.optString("unionid");
					
					// Combines openid and refresh_token from the earlier token step with the
					// profile fields just parsed.
					SendUserInfoToUnity(openid, nickname, sex, headimgurl, unionid, refresh_token);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			 }
		}
		
		
		// 本地保存刷新令牌
		private static void SaveLocalFile(String result){
			// An empty token is only logged, which keeps any earlier saved token on disk.
			if (!TextUtils.isEmpty(result)) {
				try {
					// Overwrites the file, so only the most recent refresh token is kept.
					fileService.save("WeChatLog.txt", result);
				} catch (Exception e) {
					Log.d("驾考S", "本地保存数据失败！");
				}
			}
			else {
				Log.d("驾考S", "refresh_token为空！");
			}
		}
		
		// 根据刷新令牌来获取用户授权状态
		// 自动登录
		private void AuthLogIn(String refreshToken) {
			
			// The saved token becomes refresh_token before the request is sent.
			String tokenStr = CreateUpdateTokenStr(refreshToken);
			String urlPath  = "https://api.weixin.qq.com/sns/oauth2/refresh_token?" + tokenStr; 
			
			try {
					URL url = new URL(urlPath);
					HttpURLConnection  httpConn = (HttpURLConnection) url.openConnection();
					
					httpConn.setConnectTimeout(2000);
					httpConn.setDoInput(true);
					httpConn.setRequestMethod("GET");
					
					httpConn.setRequestProperty("accept", "*/*");  
					httpConn.setRequestProperty("Connection", "Keep-Alive");
					httpConn.setRequestProperty("User-Agent",  
							"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");  
					
					httpConn.connect();
					int responseCode = httpConn.getResponseCode();
					
					if(HttpURLConnection.HTTP_OK == responseCode){
						
						StringBuffer sb = new StringBuffer();
						String readline = "";
					
						BufferedReader responseReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(),"UTF-8"));
						
						while ((readline = responseReader.readLine()) != null) {
							sb.append(readline).append("\n");
						}
						
						Log.d("驾考S", "sb.length() : "+sb.length());
						responseReader.close();
						
						// Runs on AutoLogToWeChat's worker thread. A non-200 status sends nothing
						// to Unity, while an exception sends "0" from the catch below.
						Deal_RefreshToken(sb.toString());
						}
					}catch(Exception e){
						Log.d("驾考S", "出现异常 ："+ e);
						e.printStackTrace();
						SendToUnity("AutoLogToWeChatHandle", "0");
				}
		}
		
		public static void Deal_RefreshToken(String reString){
			if (!TextUtils.isEmpty(reString)) {
				try {
					JSONObject jsonObj = new JSONObject(reString);
				
					// An "errcode" key means the refresh was refused, so Unity is told to fall
					// back to manual login. Otherwise the reply follows the same save-then-fetch
					// path as Deal_Token.
					if (jsonObj.has("errcode")) {
						SendToUnity("AutoLogToWeChatHandle", "0");
						Log.d("驾考S", "refreshToken过期，请手动登录");
					}
					else {
						access_token = jsonObj.optString("access_token");
						openid = jsonObj.optString("openid");
						refresh_token = jsonObj.optString("refresh_token");
						
						 // 保存更新后的refreshtoken到本地
						SaveLocalFile(refresh_token);
					
						// 获取用户信息
						Get_UserInfo();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
		}
		
		/**
		 * Renames fields for Unity: openid becomes "userID", nickname becomes "userName" and
		 * headimgurl becomes "userIcon". result stays null only if put throws.
		 */
		public static void SendUserInfoToUnity(String openID, String nickname, String sex, String headImagUrl, String unionid, String refresh_token) {
			JSONObject jsonObj = new JSONObject();
			String result = null;
			
			try {
				jsonObj.put("userID", openID);
				jsonObj.put("userName", nickname);
				jsonObj.put("sex", sex);
				jsonObj.put("userIcon", headImagUrl);
				jsonObj.put("unionid", unionid);
				jsonObj.put("refresh_token", refresh_token);
				
				result = jsonObj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			SendToUnity(MainActivity.Get_USERINFO, result);
		}
	
		// 屏幕横竖屏切换
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
				try {
					super.onConfigurationChanged(newConfig);
					if(MainActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					{
					}
					else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
					{
					}
				}
				catch (Exception ex) {
					
				}
		}
		
		// 回传数据
		public static void SendToUnity (String gameFunc,  String param){
			// Calls the method named gameFunc on the Unity GameObject "PhoneToUnity", passing
			// param as its single string argument.
			UnityPlayer.UnitySendMessage("PhoneToUnity", gameFunc, param);
		}
}
