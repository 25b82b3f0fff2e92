/*
 * Helpers for the WeChat Pay and sharing code: they format order times in Beijing time, build the
 * unified-order XML and read WeChat Pay's XML answers, hash strings to MD5 hex, and compress
 * bitmaps to byte arrays. The static logcode field holds the authorization code from a WeChat
 * login.
 */
package com.welvebex.com;

import android.graphics.Bitmap;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public class Constants {

	// 微信授权返回的code
	public static String logcode;

	// 毫秒时间戳偏移若干小时，转为微信支付的时间格式 yyyyMMddHHmmss（北京时间）
	public static String StampToDate(String millis, int offset) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		// The offset is shifted to milliseconds as a long, so large hour counts don't overflow
		// int; for example "0" with -1 gives 1969-12-31 23:00 UTC, printed in GMT+8 as
		// 19700101070000.
		return format.format(new Date(Long.parseLong(millis) + offset * 3600000L));
	}

	// 统一下单的请求参数转为XML
	public static String ParseString2Xml(Hashtable<String, String> parameters, String sign) {
		StringBuilder sb = new StringBuilder("<xml>");
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			// Each value goes inside CDATA, so characters such as < and & in a product body reach
			// the server unescaped; keys are written as given, in the Hashtable's own order.
			sb.append("<" + entry.getKey() + "><![CDATA[" + entry.getValue() + "]]></" + entry.getKey() + ">");
		}
		// The sign is appended last, outside CDATA, after all the signed fields.
		sb.append("<sign>" + sign + "</sign></xml>");
		return sb.toString();
	}

	public static String stringToMD5(String string) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// Masking with 0xff keeps negative bytes positive, and %02x pads each one to two
				// lowercase hex digits, giving 32 characters for the 16-byte digest.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// 解析微信支付返回的XML
	public static Map<String, String> DecodeXml(String content) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(content));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// Each element's text is stored under its tag name, and the root <xml> is skipped;
				// a tag that repeats keeps its last value.
				if (event == XmlPullParser.START_TAG && !"xml".equals(parser.getName())) {
					map.put(parser.getName(), parser.nextText());
				}
				event = parser.next();
			}
		} catch (Exception e) {
			// On a parse error the entries read so far are still returned, which is an empty map
			// when nothing could be read.
			e.printStackTrace();
		}
		return map;
	}

	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle, int quality) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
		// Recycling happens only after compression has copied the pixels, and the caller must not
		// use the bitmap again once needRecycle is true.
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
