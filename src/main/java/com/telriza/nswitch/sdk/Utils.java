/*
 * Static helpers that hash strings to fixed-width hex (MD5, SHA-1) or unsigned decimal (32- and
 * 64-bit FNV-1a). They also URL-encode and decode in UTF-8, format the current time, and read the
 * active network from ConnectivityManager. The URL helpers map null or empty input to "". The
 * network helpers fall back to offline or "unknown" when the lookup throws.
 */
package com.telriza.nswitch.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 用于操作的静止功能
 */
public class Utils {
	
	/**
	 * 检索指定字符串的MD5 digest
	 * @param src 字符串
	 * @return MD5 digest String
	 */
	public static String md5(String src) {

		String result = null;
		
		try {
			if (src!=null && src.length() > 0) {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(src.getBytes(StandardCharsets.UTF_8));
				// BigInteger with signum 1 reads the 16 digest bytes as non-negative. %032x
				// left-pads with zeros, so a digest starting with a zero byte still gives 32 hex
				// digits.
				result = String.format("%032x", new BigInteger(1, messageDigest.digest()));
			}
		} catch (NoSuchAlgorithmException nsae) {

			// Without an MD5 provider, the first 32 characters of the input stand in for the
			// digest.
			result = src.substring(0, 32);
		}

		while (result.length() < 32) result = "0" + result;
		return result;
	}
	
	/**
	 * 检索指定字符串的SHA-1 digest
	 * @param src 字符串
	 * @return SHA-1 digest String
	 */
	public static String sha1(String src) {

		String result = null;

		try {
			if (src!=null && src.length() > 0) {
				MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
				messageDigest.update(src.getBytes(StandardCharsets.UTF_8));
				// Same scheme as md5 but over 20 digest bytes, padded to 40 hex digits.
				result = String.format("%040x", new BigInteger(1, messageDigest.digest()));
			}
		} catch (NoSuchAlgorithmException nsae) {

			result = src.substring(0, 40);
		}
		
		while (result.length() < 40) result = "0" + result;
		return result;
	}
	
	/**
	 * 检索指定字符串的FNV1-a digest
	 * @param str 字符串
	 * @return FNV1-a digest String
	 */
	public static String fnv32(String str) {
		
		int FNV_32_INIT = 0x811c9dc5;
		int FNV_32_PRIME = 0x01000193;
		 
		int hash = FNV_32_INIT;
		final int len = str.length();
		for(int i=0; i < len; i++){
			// FNV-1a order: XOR each UTF-16 char into the hash, then multiply. Int overflow wraps
			// modulo 2^32, as the algorithm expects.
			hash ^= str.charAt(i);
			hash *= FNV_32_PRIME;
		}
		 
		// Masking with a long widens the hash to its unsigned value. An empty string returns the
		// offset basis, 2166136261.
		return String.valueOf(hash & 0xffffffffL);
	}

	/**
	 * 检索指定字符串的FNV1-a digest
	 * @param str 字符串
	 * @return FNV1-a digest String
	 */
	public static String fnv64(String str) {

		
		long FNV_64_INIT = 0xcbf29ce484222325L;
		long FNV_64_PRIME = 0x100000001b3L;
		 
		long hash = FNV_64_INIT;
		 
		final int len = str.length();
		for(int i=0; i < len; i++){
			// Same XOR-then-multiply step, with 64-bit wraparound.
			hash ^= str.charAt(i);
			hash *= FNV_64_PRIME;
		}
		 
		// remove the sign to value.
		BigInteger unsignedHash = BigInteger.valueOf(hash);
		// A hash past 2^63 reads as a negative long. Adding 2^64 restores the unsigned value, so
		// the output lies between 0 and 18446744073709551615 in decimal.
		if (unsignedHash.signum() < 0) {
			unsignedHash = unsignedHash.add (BigInteger.ONE.shiftLeft(64));
		}
		return unsignedHash.toString();
	}

	/**
	 * 编码String Url
	 * @param src 字符串
	 */
	public static String encodeUrl(String src) {

		if (src==null || src.length()<=0) return "";

		try {
			// URLEncoder form-encodes, so a space becomes + rather than %20.
			return URLEncoder.encode(src, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	/**
	 * 解码String Url
	 * @param src 字符串
	 */
	public static String decodeUrl(String src) {

		if (src==null || src.length()<=0) return "";

		try {
			return URLDecoder.decode(src, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	/**
	 * 获取现在DateString
	 * @param format DateFormat字符串
	 * @return 指定格式的日期时间字符串
	 */
	public static String getDateNow(String format) {
		
		if (format != null) {
			Calendar cal = Calendar.getInstance();
			cal.setLenient(true);
			Locale locale = Locale.getDefault();
			// The pattern uses SimpleDateFormat syntax, e.g. "yyyyMMdd". The default locale
			// decides month and day names, and an invalid pattern throws IllegalArgumentException
			// here.
			SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
			return sdf.format(cal.getTime());
		}
		
		return "";
	}
	
	/**
	 * 检查设备是否在线状态
	 * @param context Context
	 * @return 指示设备是否在线状态的boolean值
	 */
	public static boolean isNetworkConnected(Context context) {

		NetworkInfo mobNetInfo = null;
		NetworkInfo wifiNetInfo = null;
		NetworkInfo wmaxNetInfo = null;
		boolean online = false;

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();

			// The cases have no break. A mobile network fills all three slots, wifi fills the wifi
			// and wimax slots, and wimax fills only its own. Any of these counts as online below
			// when connected. A null active network throws inside the try and leaves every slot
			// null, giving false.
			switch (info.getType()) {

				case ConnectivityManager.TYPE_MOBILE:
					mobNetInfo = info;
				case ConnectivityManager.TYPE_WIFI:
					wifiNetInfo = info;
				case ConnectivityManager.TYPE_WIMAX:
					wmaxNetInfo = info;
			}
		} catch (Exception e) {

			online = false;
		}

		if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
			online = true;
		} else if (mobNetInfo != null && mobNetInfo.isConnected()) {
			online = true;
		} else if (wmaxNetInfo != null && wmaxNetInfo.isConnected()) {
			online = true;

		} else {
			online = false;
		}

		return online;
	}

	/**
	 * 获取网络状态
	 * @param context Context
	 * @return 网络状态字符串
	 */
	public static String getNetworkStatus(Context context) {

		NetworkInfo mobNetInfo = null;
		NetworkInfo wifiNetInfo = null;
		NetworkInfo wmaxNetInfo = null;
		
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			switch (info.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
				mobNetInfo = info;
				break;
			case ConnectivityManager.TYPE_WIFI:
				wifiNetInfo = info;
				break;
			case ConnectivityManager.TYPE_WIMAX:
				wmaxNetInfo = info;
				break;
			}
		} catch (Exception e) {
			
		}
		
		// Priority is wifi, then wimax, then mobile. For mobile, the subtype name such as "LTE" is
		// returned when present; anything else gives "unknown".
		if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
			return "wifi";

		} else if (wmaxNetInfo != null && wmaxNetInfo.isConnected()) {
			return "wimax";
			
		} else if (mobNetInfo != null && mobNetInfo.isConnected()) {
			
			if (mobNetInfo.getSubtypeName()!=null) return mobNetInfo.getSubtypeName();
			return "mobile";
		} else  {

			return "unknown";
		}
	}

	/**
	 * 更换所有空白到underbars
	 * @param src 字符串
	 * @return 输入字符串，修改空间到underbars
	 */
	public static String whiteToUnderbar(String src) {
				
		if (src!=null && src.length() > 0) {
			
			src = src.trim();
			// Trimming first drops the leading and trailing whitespace. Each remaining whitespace
			// character then becomes one underscore, e.g. " a b\tc " gives "a_b_c". Null or empty
			// input is returned unchanged.
			src = src.replaceAll("[\\p{Space}\\t\\n\\r]", "_");
		}

		return src;
	}

}
