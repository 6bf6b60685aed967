/*
 * Collects device and app facts (model, OS release, carrier, screen size, locale, app version,
 * rotation and an emulator flag) from Build constants and system services. It packs them either
 * into one URL-encoded JSON string or into a query string. Each getter that takes a context
 * returns "" for a null context, and so do both packers. getDeviceUDID separately turns an
 * advertising ID into a hashed device key through Utils.md5.
 */
package com.telriza.nswitch.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * User Device 定义作为静态函数在客户端上获得User Device数据
 *
 */
public class UserDevice {
	
	/**
	 * 获得User Device唯一标识符
	 * @param context Context
	 * @param advertisingId Google Advertising ID
	 * @return User Device唯一标识符字符串
	 */
	public static String getDeviceUDID(Context context, String advertisingId) {
		if (context==null) return "";
		
		String udid = "";

		if(advertisingId!=null && advertisingId.length()>0){
			// Only the part after the last underscore is hashed. For example "x_abc" hashes "abc",
			// and an ID with no underscore is hashed whole.
			String[] tempIdList = advertisingId.split("_");
			udid = udid + Utils.md5(tempIdList[tempIdList.length-1]);
		}

		if(udid != ""){
			// The prefix is added only when a hash was appended. A null or empty ID yields "", and
			// any other ID yields "g_" plus 32 hex digits, 34 characters in all.
			udid= "g_"+ udid;
		}

		return udid;
	}
	
	/**
	 * 获得OS类型
	 * @return OS类型 (iOS, Android, ...)
	 */
	public static String getOS() {
		return "Android";
	}
	
	/**
	 * 获得OS版本
	 * @return OS版本
	 */
	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
    }
	
	/**
	 * 获得设备硬件型号
	 * @return 设备硬件型号
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	/**
	 * 获得设备分辨率
	 * @param context Context
	 * @return 设备分辨率
	 */
	@SuppressWarnings("deprecation")
	public static String getResolution(Context context) {
		
		if (context==null) return "";
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// Formats the size as width x height in pixels, e.g. 1080x1920.
			return new StringBuilder().append(metrics.widthPixels).append("x").append(metrics.heightPixels).toString();
		}
		
		return "";
	}
	
	/**
	 * 获得载体名称
	 * @param context Context
	 * @return 载体名称
	 */
	public static String getCarrier(Context context) {
		
		if (context==null) return "";

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns the network operator name exactly as TelephonyManager reports it.
		return tm.getNetworkOperatorName();
	}
	
	/**
	 * 获得区域
	 * @param context Context
	 * @return 区域
	 */
	public static String getLocale(Context context) {
		
		if (context==null) return "";
		
		Locale locale = Locale.getDefault();
		// Joins the language and country codes of the default locale, e.g. en_US.
		return new StringBuilder().append(locale.getLanguage()).append("_").append(locale.getCountry()).toString();
	}
	
	/**
	 * 获得应用版本
	 * @param context Context
	 * @return 应用版本
	 */
	public static String getAppVersion(Context context) {
		
		if (context==null) return "";
		
		String version = "1.0";
		try {
			// Takes versionName from the package's own info; a NameNotFoundException leaves the
			// "1.0" fallback.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
	
			version = "1.0";
		}

		return version;
	}
	
	/**
	 * 获得定向
	 * @param context Context
	 * @return 定向
	 */
	@SuppressWarnings("deprecation")
	public static String getOrientation(Context context) {
		
		if (context==null) return "";

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		
		int orien = 0;
		int sdk = android.os.Build.VERSION.SDK_INT;
		// Display.getOrientation is used below FROYO and getRotation from FROYO on; both yield a
		// Surface.ROTATION_* value.
		if (sdk < android.os.Build.VERSION_CODES.FROYO)
			orien = d.getOrientation();
		else
			orien = d.getRotation(); 
			
		// Collapses the rotation to two values: 0 and 180 degrees give "0", 90 and 270 give "1",
		// and any other value falls through to "".
		switch(orien) {
		
		case Surface.ROTATION_0:
			return "0";
		case Surface.ROTATION_90:
			return "1";
		case Surface.ROTATION_180:
			return "0";
		case Surface.ROTATION_270:
			return "1";
		}
		
		return "";
	}

	/**
	 * 检查设备是否为Emulator
	 * @return 指示设备是否为Emulator的boolean值
	 */
	public static boolean isEmulator() {
	
		// The emulator flag needs all three Build fields to match; a single differing field gives
		// false.
		if (android.os.Build.BOARD.equals("unknown") &&
				android.os.Build.DEVICE.equals("generic") &&
				android.os.Build.BRAND.equals("generic")) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * 获得User Device以JSON数据类型
	 * @param context Context
	 * @return JSON数据类型的User Device信息字符串
	 */
	public static String getUserDeviceToJson(Context context) {
		
		if (context==null) return "";

		String json = "{";
		json += "\"dm\":\"" + getDeviceModel() + "\"";
		json += ",\"os\":\"" + getOS() + "\"";
		json += ",\"ov\":\"" + getOSVersion() + "\"";
		json += ",\"cr\":\"" + getCarrier(context) + "\"";
		json += ",\"rs\":\"" + getResolution(context) + "\"";
		json += ",\"lo\":\"" + getLocale(context) + "\"";
		json += ",\"av\":\"" + getAppVersion(context) + "\"";
		json += ",\"or\":\"" + getOrientation(context) + "\"";
		// The em key appears only on an emulator; on other devices it is left out rather than sent
		// as 0.
		if (isEmulator()==true) {
			json += ",\"em\":\"1\"";
		}
		json += "}";
		try {
			// The whole JSON text, braces and quotes included, is URL-encoded as one value. If
			// UTF-8 were unsupported, the raw text is returned.
			json = URLEncoder.encode(json, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return json;
	}
	
	/**
	 * 获得User Device以URI
	 * @param context Context
	 * @return URI的User Device信息字符串
	 */
	public static String getUserDeviceToUri(Context context) {
		
		if (context==null) return "";
		
		String uri = "";
		// Each guard adds "&" only after something is already written, so the first pair has no
		// leading separator. Values are encoded one by one by Utils.encodeUrl, so an empty value
		// shows as key= with nothing after it.
		if (uri.length() > 0) uri += "&";
		uri += "dm=" + Utils.encodeUrl(getDeviceModel());
		if (uri.length() > 0) uri += "&";
		uri += "os=" + Utils.encodeUrl(getOS());
		if (uri.length() > 0) uri += "&";
		uri += "ov=" + Utils.encodeUrl(getOSVersion());
		if (uri.length() > 0) uri += "&";
		uri += "cr=" + Utils.encodeUrl(getCarrier(context));
		if (uri.length() > 0) uri += "&";
		uri += "rs=" + Utils.encodeUrl(getResolution(context));
		if (uri.length() > 0) uri += "&";
		uri += "lo=" + Utils.encodeUrl(getLocale(context));
		if (uri.length() > 0) uri += "&";
		uri += "av=" + Utils.encodeUrl(getAppVersion(context));
		if (uri.length() > 0) uri += "&";
		uri += "or=" + Utils.encodeUrl(getOrientation(context));
		if (isEmulator()==true) {
			if (uri.length() > 0) uri += "&";
			uri += "em=1";
		}

		return uri;
	}

}
