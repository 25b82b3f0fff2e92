/*
 * An Android activity that performs a single WeChat action picked by the static
 * MainActivity.doSomeThing: a login request, a web page or image share, or a payment. Payment runs
 * in stages: order fields are read from JSON and signed with MD5 using the static mch_secret. The
 * signed XML is kept in payInfoData and posted to the unified-order endpoint on a worker thread.
 * The reply is parsed and a second signed PayReq goes out through MainActivity.api. Every branch
 * reads its input from static MainActivity fields that must be set before this activity starts.
 */
package com.welvebex.com;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendToWX extends Activity{
	//商户密钥key
	public static String mch_secret = "";

	/**
	 * The first three values form one if/else chain, while the payment check is a separate if
	 * evaluated after it; if doSomeThing matches none of them, nothing happens and the activity
	 * stays open.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("驾考S", "doSomeThing : " + MainActivity.doSomeThing);

        if(MainActivity.doSomeThing == "LogIn")
        {
            LogInWX();
        }
        else if(MainActivity.doSomeThing == "ShareWebPage") //分享页面
        {
        	ShareWebPage(MainActivity.shareContent);
        }
        else if(MainActivity.doSomeThing == "ShareImageToWX")  //分享图片
        {
        	ShareImageToWX(MainActivity.shareImageContent);
        }
    	
        //从微信支付
        if(MainActivity.doSomeThing == "SendOrderToWeChat")
        {
        	GetPayInfoFromWx(MainActivity.sendOrderToWeChat);
        }
    }
	
	/**
	 * Compares the API level reported by the installed WeChat app with the SDK's payment
	 * threshold, so a level equal to the threshold counts as supported.
	 */
	private boolean IsSupportWxPay()
	{
		if (MainActivity.api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT) {
			return true;
		}
		return false;
	}
	
	/**
	 * Written by GetPayInfoFromWx before Post_PrePay starts its thread, which reads it as the POST
	 * body.
	 */
	private String payInfoData = "";
	/**
	 * Expects a JSON object; optString turns any missing key into an empty string, which is then
	 * sent and signed as an empty value.
	 */
	private void GetPayInfoFromWx(String _content)
	{
		if (!TextUtils.isEmpty(_content)) {
				Toast.makeText(this, "正在拉起微信支付", Toast.LENGTH_LONG).show();
			 try {
					JSONObject jsonObj = new JSONObject(_content);	 
					String _attach = jsonObj.optString("attach");
					String _body = jsonObj.optString("body");
					String _out_trade_no = jsonObj.optString("out_trade_no");
					String _total_fee = jsonObj.optString("total_fee");//金额
					String _spbill_create_ip = jsonObj.optString("spbill_create_ip");
					String _notify_url = jsonObj.optString("notify_url");
					
					// Yields a number from 0 to 99, e.g. Math.random() 0.537 gives "53".
					String _nonce_str = String.valueOf((int) (Math.random() * 100));
					
					// Must be set before CreateMd5Sign runs below; the later signing in PayInWx
					// reuses this same value.
					mch_secret = jsonObj.optString("mch_secret");
							
					Hashtable<String, String> _needSendData = new Hashtable<String, String>();
					_needSendData.put("appid","YOUR_WX_APP_ID");
					_needSendData.put("attach",_attach);
					_needSendData.put("body",_body);
					_needSendData.put("detail", _body);
					_needSendData.put("fee_type", "CNY");
					_needSendData.put("mch_id", "YOUR_MCH_ID");
					_needSendData.put("nonce_str", _nonce_str);
					_needSendData.put("notify_url", _notify_url);
					_needSendData.put("out_trade_no", _out_trade_no);
					_needSendData.put("sign_type", "MD5");
					_needSendData.put("spbill_create_ip", _spbill_create_ip);
					// The offsets -1 and 2 are interpreted by Constants.StampToDate to produce the
					// start and expiry times.
					_needSendData.put("time_start",Constants.StampToDate(String.valueOf(System.currentTimeMillis()), -1));
					_needSendData.put("time_expire",Constants.StampToDate(String.valueOf(System.currentTimeMillis()), 2));
					_needSendData.put("total_fee",_total_fee);
					_needSendData.put("trade_type", "APP");
					_needSendData.put("limit_pay", "no_credit");
					_needSendData.put("goods_tag", "WXG");
					_needSendData.put("scene_info", "{\"store_id\": \"jiakao\", \"store_name\":\"ddz\"}");
					// The sign is not put into the table, so it is computed over every other field
					// and passed separately to the XML builder.
					String _sign = CreateMd5Sign(_needSendData);
					payInfoData = Constants.ParseString2Xml(_needSendData,_sign);
					Log.d("驾考S", "payInfoData：" +payInfoData);

					// Post_PrePay only starts a thread, so this catch sees errors from starting
					// it; network failures are caught inside the thread.
					try {
						Post_PrePay();
					} catch (Exception e) {
						Log.e("驾考S", "异常：" + e.getMessage());
						Toast.makeText(this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
			 } catch (JSONException e) {
					e.printStackTrace();
			 }
					
		} else {
			Toast.makeText(this, "拉起微信支付失败", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sorts entries by key with String.compareTo, joins them as key=value&, appends
	 * key=mch_secret, then MD5-hashes and uppercases the result. Example: {b=2, a=1} with secret s
	 * hashes "a=1&b=2&key=s". Empty values still appear as "k=&". Hashtable.put throws
	 * NullPointerException on a null value, so callers must supply non-null values.
	 */
	private String CreateMd5Sign(Hashtable<String, String> parameters)
	{
		//按Key值的字典序排序
		List<Map.Entry<String, String>> _list = new ArrayList<Map.Entry<String,String>>(parameters.entrySet());
		Collections.sort(_list, new Comparator<Map.Entry<String, String>>() {
		  @Override
		  public int compare(Map.Entry<String, String> object1, Map.Entry<String, String> object2) {
		     return object1.getKey().compareTo(object2.getKey());
		  }
		});
		
		StringBuilder _sb = new StringBuilder();
		for (Map.Entry<String, String> _l : _list) {
			_sb.append(_l.getKey() + "=" + _l.getValue() + "&");
		}
		_sb.append("key=" + mch_secret);
		
		// The secret is masked with replace before logging, so it does not appear in the log line.
		Log.d("驾考S", "MD5加密前：" + _sb.toString().replace("key=" + mch_secret, "key=***"));

        String _sign = Constants.stringToMD5(_sb.toString()).toUpperCase();
        Log.d("驾考S", "MD5加密后：" +_sign);
        return  _sign;
	}
	
	/**
	 * Network I/O runs on a new thread because Android forbids it on the main thread; PayInWx, and
	 * therefore finish(), is called from that worker thread.
	 */
	private void Post_PrePay() throws IOException
	{
		new Thread() 
		{
			@Override
			public void run()
			{
				try
				{
					byte[] data = payInfoData.getBytes();//post请求的数据
					URL url = new URL("https://api.mch.weixin.qq.com/pay/unifiedorder");
			        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			        // Only the connect timeout is set, at 2000 ms; reads use the connection's
			        // default.
			        httpConn.setConnectTimeout(2000);
			        httpConn.setDoOutput(true);
			        httpConn.setDoInput(true);
			        httpConn.setUseCaches(false);
			        httpConn.setRequestMethod("POST");
			        // The length is the byte count of payInfoData in the platform default charset,
			        // which can differ from its character count for non-ASCII text.
			        httpConn.setRequestProperty("Content-length",""+ data.length);
			        httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			        OutputStream outputStream = httpConn.getOutputStream(); //获取一个输出流，向服务端写数据	        
			        outputStream.write(data);
			        outputStream.close();

			        int responseCode = httpConn.getResponseCode();            //获取响应码
			        // Any other response code is ignored: PayInWx is not called, so the activity
			        // is not finished on this path.
			        if(HttpURLConnection.HTTP_OK == responseCode)
			        {   
			            StringBuffer sb = new StringBuffer();
			            String readLine;
			            BufferedReader responseReader=new BufferedReader(new InputStreamReader(httpConn.getInputStream(),"UTF-8"));  
			            while ((readLine = responseReader.readLine()) != null) 
			            {  
			                // Lines are rejoined with "\n" because readLine strips line endings
			                // before DecodeXml parses the text.
			                sb.append(readLine).append("\n");  
			            } 
			            Log.e("驾考S","HTTP_OK" + sb.toString());
			            responseReader.close();
			            PayInWx(sb.toString());
			        }
				}
				catch(Exception _e)
				{
					Log.d("驾考S", "出现异常");
					_e.printStackTrace();
				}
			}	
		}.start();	
	}
	
	/**
	 * The parsed reply must contain both return_code and return_msg, since their values are
	 * dereferenced directly; only SUCCESS together with OK, in any letter case, leads to a payment
	 * request.
	 */
	private void PayInWx(String _content)
	{	
		if (!TextUtils.isEmpty(_content)) {
			Map<String, String> map = Constants.DecodeXml(_content);
			Log.e("驾考S", "appid:" + map.get("appid"));
			Log.e("驾考S", "prepayid:" + map.get("prepay_id"));
			if(map.get("return_code").equalsIgnoreCase("SUCCESS") && map.get("return_msg").equalsIgnoreCase("OK"))
			{
				// The second signature sorts to appid, noncestr, package, partnerid, prepayid,
				// timestamp; if prepay_id is absent, the Hashtable put throws.
				String _nonce_str = String.valueOf((int) (Math.random() * 100));
				Hashtable<String, String> _needSendData = new Hashtable<String, String>();
				_needSendData.put("appid","YOUR_WX_APP_ID");
				_needSendData.put("partnerid", "YOUR_MCH_ID");
				_needSendData.put("prepayid", map.get("prepay_id"));
				_needSendData.put("package", "Sign=WXPay");
				_needSendData.put("noncestr", _nonce_str);
				_needSendData.put("timestamp", String.valueOf(System.currentTimeMillis()));
				String _sign = CreateMd5Sign(_needSendData);
				
				// Each field is copied from the signed table, so the values sent match the values
				// that were hashed.
				PayReq request = new PayReq();
				request.appId = _needSendData.get("appid");
				request.partnerId =_needSendData.get("partnerid");
				request.prepayId = _needSendData.get("prepayid");
				request.packageValue = _needSendData.get("package");
				request.nonceStr = _needSendData.get("noncestr");
				request.timeStamp = _needSendData.get("timestamp");
				request.sign = _sign;
				MainActivity.api.sendReq(request);
			}
		}
		// Runs whether or not payment was requested, including when the content is empty.
		finish();
	}
	
    /**
     * The state value is "驾考S" plus a number from 0 to 99, stored in MainActivity.logState where
     * other code can read it back.
     */
    private void LogInWX()
    {

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        MainActivity.logState = "驾考S" + (int)(Math.random() * 100) ;
        Log.d("驾考S", "MainActivity.logState : " + MainActivity.logState);
        req.state = MainActivity.logState;
        MainActivity.api.sendReq(req);
        finish();
    }
	
    /**
     * Reads url, title, des and isSession from JSON; empty content or bad JSON leaves the activity
     * open.
     */
    private void ShareWebPage(String content)
    {

        if (!TextUtils.isEmpty(content)) {

            try {
                JSONObject jsonObj = new JSONObject(content);

                String url = jsonObj.optString("url");
                String title = jsonObj.optString("title");
                String des = jsonObj.optString("des");
                String isSession = jsonObj.optString("isSession");
                Log.d("驾考S", "Url: " + url + " title " + title + " des " + des + " isSession " + isSession);
                Share(url,title,des,isSession);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    
    /**
     * The "content" value is used as a file path for BitmapFactory.decodeFile in ShareImage.
     */
    private void ShareImageToWX(String content)
    {

        if (!TextUtils.isEmpty(content)) {

            try {
                JSONObject jsonObj = new JSONObject(content);

                String m_content = jsonObj.optString("content");

                String isSession = jsonObj.optString("isSession");
                Log.d("驾考S", "分享图片：" + isSession);
                ShareImage(m_content,isSession);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * A path that does not decode to a bitmap finishes the activity without sending anything.
     */
    private void ShareImage(String content,String isSession)
    {
    	Bitmap bmp = BitmapFactory.decodeFile(content);
    	if (bmp == null) {
    		finish();
    		return;
    	}
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // Scaled to exactly 160x90 without filtering, so the aspect ratio of the source is not
        // kept.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 160, 90, false);
        if(bmp != null && !bmp.isRecycled()){
               bmp.recycle();
        }

        msg.thumbData = Constants.Bitmap2Bytes(thumbBmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        // Only the exact string "WXSceneSession" selects a chat; any other value, including empty,
        // posts to the timeline. MainActivity.isShareToFriend records 1 or 0 accordingly.
        if(isSession.equals("WXSceneSession"))
        {
        	MainActivity.isShareToFriend = 1;
        	req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        else
        {
        	MainActivity.isShareToFriend = 0;
        	req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        MainActivity.api.sendReq(req);
        finish();
    }   
    
    private void Share(String url,String title,String des,String isSession)
    {
    	  WXWebpageObject webpage = new WXWebpageObject();
          webpage.webpageUrl = url;
          WXMediaMessage msg = new WXMediaMessage(webpage);
          msg.title = title;
          msg.description = des;
          // The thumbnail always comes from the bundled drawable, scaled with filtering to
          // 150x150, whatever the shared page is.
          Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.wechatsharelogo);
          Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
          msg.thumbData = Constants.bmpToByteArray(thumbBmp, true,100);
          SendMessageToWX.Req req = new SendMessageToWX.Req();
          req.transaction = buildTransaction("webpage");
          req.message = msg;   
          if(isSession.equals("WXSceneSession"))
          {
          	MainActivity.isShareToFriend = 1;
          	req.scene = SendMessageToWX.Req.WXSceneSession;
          }
          else
          {
          	MainActivity.isShareToFriend = 0;
          	req.scene = SendMessageToWX.Req.WXSceneTimeline;
          }    
          MainActivity.api.sendReq(req);
          finish();
    }
    
    
    /**
     * Appends the current millisecond count to the type, e.g. "webpage" followed by the digits; a
     * null type yields the number alone.
     */
    private String buildTransaction(final String type) {  
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();  
    } 
}
