/*
 * Builds tracking requests for screen views, purchases, events, goals and installs as URL query
 * strings and uploads them to a server with HTTP GET. Each track method reads the context and the
 * shared profile fields (gender, age, advertising id, session id), updates the session, builds one
 * query string, appends it to a static queue and, when the network is connected, schedules a
 * drain. A single scheduler thread sends the queued strings in order, retrying each one through
 * TryUpload. Nearly all state is static, so every instance and every NSWTracker shares the same
 * queue, session and profile values.
 */
package com.telriza.nswitch.sdk;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NSWTrackManager {
	/**
	 * Created lazily by getInstance without synchronization; all other state is static, so
	 * separate instances would still share it.
	 */
	private static NSWTrackManager sInstance;
	
	/**
	 * FIFO of query strings waiting for upload; the head stays in place until its upload attempt
	 * has finished.
	 */
	private static final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<String>();
	/**
	 * Guards the offer, peek and poll steps so that the drain loop's empty check and its clearing
	 * of isUploading happen together.
	 */
	private static final Object queueLock = new Object();
    
    /**
     * One worker thread, so upload runnables never run at the same time and the queue is drained
     * in insertion order.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Set by the drain loop while it runs so that uploadTrack does not schedule another drain.
	 */
	private static volatile boolean isUploading = false;
    private static boolean isLoggable = Constants.IS_LOGGABLE;
    private static boolean isTestMode = Constants.IS_TEST_MODE;
    
    /**
     * Unlike mAdvertisingId this flag is per instance, so it only reports setAdvertisingId calls
     * made on this instance.
     */
    private boolean hasAdvertisingId = false;
	/**
	 * Epoch seconds of the last tracked call; starts at 0, so the first updateSession normally
	 * opens a new session.
	 */
	private static long lastActionTime;
	private static long sessionExpirationTime = Constants.SESSION_EXPIRATION; //(sec)
	/**
	 * Session id in epoch seconds: the time at which the current session started.
	 */
	private static long sid = 0L;
	private static int mAge = 0;
	private static int mGender = 0;
	public static String mAdvertisingId = null;
	private static String userDeviceURI = null;
	
	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static NSWTrackManager getInstance() {
        if (sInstance == null) {
        	sInstance = new NSWTrackManager();
        }
        return sInstance;
    }
	
	/**
	 * Returns null when either argument is null; otherwise returns a new NSWTracker on every call.
	 */
	public NSWTracker getTracker(Context context, String applicationKey){
		if (context == null || applicationKey == null){
			return null;
		}
		return new NSWTracker(context, applicationKey);
	}
	
	/**
	 * Writes a static field through the instance, so test mode changes for every request built
	 * afterwards.
	 */
	public void setTestMode(boolean testMode){
		this.isTestMode = testMode;
	}
	
	public boolean isLoggable(){
		return this.isLoggable;
	}
	
	private boolean isTestMode(){
		return this.isTestMode;
	}
	
	/**
	 * Seconds, matching the second-resolution differences that updateSession compares against.
	 */
	public void setSessionExpirationTime(long sec){
		this.sessionExpirationTime = sec;
	}
	
	/**
	 * Sets only sid; because lastActionTime is left unchanged, the next updateSession may still
	 * replace this id.
	 */
	public void initSession(){
		sid = System.currentTimeMillis() / 1000;	
	}
	
	/**
	 * Starts a new session when the idle time goes past sessionExpirationTime and reports whether
	 * it did. For example, with expiration 1800, lastActionTime 1000 and curTime 2900, the gap is
	 * 1900 > 1800, so sid becomes 2900 and the method returns true.
	 */
	private boolean updateSession(){
		boolean isSessionChanged = false;
		long curTime = System.currentTimeMillis() / 1000;		
		// A negative gap means the clock went backwards, which also starts a new session.
		if (curTime - lastActionTime > this.sessionExpirationTime || curTime - lastActionTime < 0){
			//New Session
			sid = curTime;
			isSessionChanged = true;
		}
		// Updated on every call, so expiration measures time since the last tracked call, not
		// session length.
		lastActionTime = curTime;
		return isSessionChanged;
	}
	
	/**
	 * Any int is sent unchanged as the gen parameter; 0 is the default, and setGenderMale and
	 * setGenderFemale use 1 and 2.
	 */
	public void setGender(int gender){
		mGender = gender;
	}

	public void setGenderMale(){
		mGender = 1;
	}

	public void setGenderFemale(){
		mGender = 2;
	}

	private int getGender(){
		return mGender;
	}
	
	public void setAge(int age){
		mAge = age;
	}

	private int getAge(){
		return mAge;
	}	
	
    /**
     * The flag becomes true even for a null or empty id; such an id is then omitted from requests.
     */
    public void setAdvertisingId(String advertisingId){
    	mAdvertisingId = advertisingId;
    	hasAdvertisingId = true;
    }
    
    private String getAdvertisingId(){
    	return mAdvertisingId;
    }
	
    public boolean getHasAdvertisingId(){
    	return hasAdvertisingId;
    }
    
    public static String getSDKVersion(){
    	return Constants.SDK_VERSION;
    }
    
	
    /**
     * Records a screen view: builds a /track query and queues it. Returns without doing anything
     * if the context is gone or applicationKey or udid is null.
     */
    public void track(WeakReference<Context> ctxtRef, String applicationKey, String udid, String views) {
    	if (ctxtRef == null || ctxtRef.get() == null || applicationKey == null || udid == null ) return;
		String data = "";
		boolean isSessionChanged = false;
		
		Context context = ctxtRef.get();
    	String className = context.getClass().getName();
    	String pkg = context.getApplicationContext().getPackageName();
    	String referrer = PrefsManager.readPrefs(context, Constants.PREFS_INSTALL_REFERRER);
		
		String advertisingId = this.getAdvertisingId();
		// udid cannot be null here, so only an empty udid falls back to the device UDID derived
		// from the advertising id.
		if (udid == null || udid.length() == 0){
			udid = UserDevice.getDeviceUDID(context, advertisingId);
		}

    	// Runs before sid is appended so the request carries the id of the session it belongs to.
    	isSessionChanged = updateSession();

		data = "/track?";

		data += "tm=" + Utils.getDateNow("yyyyMMddHHmmss");			//현재 시간 (yyyyMMddHHmmss)
		data += "&appid=" + applicationKey;							//어플리케이션 키
		data += "&udid=" + udid;									//디바이스 고유 아이디
		data += "&sid=" + sid;										//세션 아이디
		data += "&flag=1";											//앱시작: 1
		// A null views falls back to the class name of the context, such as the Activity that was
		// passed in.
		data += "&view=" + Utils.encodeUrl(views == null ? className : views.trim());		//클래스 혹은 화면이름
		data += "&pkg=" + Utils.encodeUrl(pkg == null ? "" : pkg);			//패키지 이름
		data += "&referrer=" + Utils.encodeUrl(referrer == null ? "" : referrer);	//리퍼러
		data += "&net=" + Utils.encodeUrl(Utils.getNetworkStatus(context));	//네트웍 상태
		data += "&gen=" + this.getGender();							// 1:male, 2:female
		data += "&age=" + this.getAge();							// 사용자의 나이
		data += "&sdk_version=" + Utils.encodeUrl(this.getSDKVersion());	// SDK Version
		// The device query fragment is cached in a static field and rebuilt only when a new
		// session starts or when it is empty.
		if (isSessionChanged || this.userDeviceURI == null || this.userDeviceURI.length() <= 0){
			this.userDeviceURI = UserDevice.getUserDeviceToUri(context);
		}
		// Appended without encoding, unlike the other values.
		data += "&" + this.userDeviceURI;
		
		if (advertisingId != null && advertisingId.length() > 0){
			data += "&android_ad_id=" + Utils.encodeUrl(advertisingId);		//AdvertisingId
		}
		
		if (this.isTestMode()){
			data += "&tsmd=1";		//테스트 값 사용, 디버깅 용
		}
		
		// Takes the same lock as the drain loop so the entry cannot slip in between its empty
		// check and the clearing of isUploading.
		synchronized (queueLock) {
			queue.offer(data);
        }
		
    	// When offline the entry stays queued and is only sent when a later track call finds a
    	// connection.
    	if (Utils.isNetworkConnected(context)){
    		uploadTrack();
    	}
    	
    	if(this.isLoggable()){
    		Log.v(Constants.LOG_TAG, "Start View: " + data);
    	}
    }

    
    /**
     * Queues a /purchase query. price is appended with Double.toString, so 1.5 becomes "1.5" and
     * 10000000.0 becomes "1.0E7".
     */
    public void trackPurchaseEvent(WeakReference<Context> ctxtRef, String applicationKey, String udid, String productName, double price, String currency) {
    	if (ctxtRef == null || ctxtRef.get() == null || applicationKey == null || udid == null || productName == null || currency == null ) return;
		String data = "";
		boolean isSessionChanged = false;
		
		Context context = ctxtRef.get();
    	String pkg = context.getApplicationContext().getPackageName();
    	String referrer = PrefsManager.readPrefs(context, Constants.PREFS_INSTALL_REFERRER);

    	String advertisingId = this.getAdvertisingId();
		if (udid == null || udid.length() == 0){
			udid = UserDevice.getDeviceUDID(context, advertisingId);
		}

		// Trimmed before encoding, so surrounding spaces are never sent.
		productName = Utils.encodeUrl(productName.trim());
		currency = Utils.encodeUrl(currency.trim());
    	isSessionChanged = updateSession();
    	
    	data = "/purchase?";

		data += "tm=" + Utils.getDateNow("yyyyMMddHHmmss");			//현재 시간 (yyyyMMddHHmmss)
		data += "&appid=" + applicationKey;							//어플리케이션 키
		data += "&udid=" + udid;									//디바이스 고유 아이디
		data += "&sid=" + sid;										//세션 아이디
		
		data += "&product=" + productName;							//구매한 제품의 이름
		data += "&price=" + price;									//제품의 가격
		data += "&currency=" + currency;								//제품의 화폐 단위

		data += "&pkg=" + Utils.encodeUrl(pkg == null ? "" : pkg);			//패키지 이름
		data += "&referrer=" + Utils.encodeUrl(referrer == null ? "" : referrer);	//리퍼러
		data += "&net=" + Utils.encodeUrl(Utils.getNetworkStatus(context));	//네트웍 상태
		data += "&gen=" + this.getGender();							// 1:male, 2:female
		data += "&age=" + this.getAge();							// 사용자의 나이
		data += "&sdk_version=" + Utils.encodeUrl(this.getSDKVersion());	// SDK Version
		if (isSessionChanged || this.userDeviceURI == null || this.userDeviceURI.length() <= 0){
			this.userDeviceURI = UserDevice.getUserDeviceToUri(context);
		}
		data += "&" + this.userDeviceURI;

		if (advertisingId != null && advertisingId.length() > 0){
			data += "&android_ad_id=" + Utils.encodeUrl(advertisingId);		//AdvertisingId
		}

		if (this.isTestMode()){
			data += "&tsmd=1";		//테스트 값 사용, 디버깅 용
		}

		synchronized (queueLock) {
			queue.offer(data);
        }

    	if (Utils.isNetworkConnected(context)){
    		uploadTrack();
    	}
    	
    	if(this.isLoggable()){
    		Log.v(Constants.LOG_TAG, "Purchase Event: " + data);
    	}
    }
    
    /**
     * Queues an /event query with the trimmed, URL-encoded eventName as the action parameter;
     * otherwise it matches trackPurchaseEvent.
     */
    public void trackEvent(WeakReference<Context> ctxtRef, String applicationKey, String udid, String eventName) {
    	if (ctxtRef == null || ctxtRef.get() == null || applicationKey == null || udid == null || eventName == null ) return;
		String data = "";
		boolean isSessionChanged = false;
		
		Context context = ctxtRef.get();
    	String pkg = context.getApplicationContext().getPackageName();
    	String referrer = PrefsManager.readPrefs(context, Constants.PREFS_INSTALL_REFERRER);

		String advertisingId = this.getAdvertisingId();
		if (udid == null || udid.length() == 0){
			udid = UserDevice.getDeviceUDID(context, advertisingId);
		}

		eventName = Utils.encodeUrl(eventName.trim());
    	isSessionChanged = updateSession();

    	data = "/event?";

		data += "tm=" + Utils.getDateNow("yyyyMMddHHmmss");			//현재 시간 (yyyyMMddHHmmss)
		data += "&appid=" + applicationKey;							//어플리케이션 키
		data += "&udid=" + udid;									//디바이스 고유 아이디
		data += "&sid=" + sid;										//세션 아이디
		
		data += "&action=" + eventName;								//이벤트 이름
		
		data += "&pkg=" + Utils.encodeUrl(pkg == null ? "" : pkg);			//패키지 이름
		data += "&referrer=" + Utils.encodeUrl(referrer == null ? "" : referrer);	//리퍼러
		data += "&net=" + Utils.encodeUrl(Utils.getNetworkStatus(context));	//네트웍 상태
		data += "&gen=" + this.getGender();							// 1:male, 2:female
		data += "&age=" + this.getAge();							// 사용자의 나이
		data += "&sdk_version=" + Utils.encodeUrl(this.getSDKVersion());	// SDK Version
		if (isSessionChanged || this.userDeviceURI == null || this.userDeviceURI.length() <= 0){
			this.userDeviceURI = UserDevice.getUserDeviceToUri(context);
		}
		data += "&" + this.userDeviceURI;

		if (advertisingId != null && advertisingId.length() > 0){
			data += "&android_ad_id=" + Utils.encodeUrl(advertisingId);		//AdvertisingId
		}

		if (this.isTestMode()){
			data += "&tsmd=1";		//테스트 값 사용, 디버깅 용
		}

		synchronized (queueLock) {
			queue.offer(data);
        }

    	if (Utils.isNetworkConnected(context)){
    		uploadTrack();
    	}
    	
    	if(this.isLoggable()){
    		Log.v(Constants.LOG_TAG, "Event: " + data);
    	}
    }
    
    /**
     * Uses the same /event path as trackEvent and adds a goal parameter carrying goalId.
     */
    public void trackGoal(WeakReference<Context> ctxtRef, String applicationKey, String udid, String goalName, int goalId) {
    	if (ctxtRef == null || ctxtRef.get() == null || applicationKey == null || udid == null || goalName == null ) return;
		String data = "";
		boolean isSessionChanged = false;
		
		Context context = ctxtRef.get();
    	String referrer = PrefsManager.readPrefs(context, Constants.PREFS_INSTALL_REFERRER);
    	String pkg = context.getApplicationContext().getPackageName();

		String advertisingId = this.getAdvertisingId();
		if (udid == null || udid.length() == 0){
			udid = UserDevice.getDeviceUDID(context, advertisingId);
		}

		goalName = Utils.encodeUrl(goalName.trim());
    	isSessionChanged = updateSession();
    	
    	data = "/event?";

		data += "tm=" + Utils.getDateNow("yyyyMMddHHmmss");	//현재 시간 (yyyyMMddHHmmss)
		data += "&appid=" + applicationKey;					//어플리케이션 키
		data += "&udid=" + udid;							//디바이스 고유 아이디
		data += "&sid=" + sid;								//세션 아이디
		
		data += "&action=" + goalName;						//이벤트 이름
		data += "&goal=" + goalId;							// 목표 달성 아이디

		data += "&pkg=" + Utils.encodeUrl(pkg == null ? "" : pkg);			//패키지 이름
		data += "&referrer=" + Utils.encodeUrl(referrer == null ? "" : referrer);	//리퍼러
		data += "&net=" + Utils.encodeUrl(Utils.getNetworkStatus(context));	//네트웍 상태
		data += "&gen=" + this.getGender();							// 1:male, 2:female
		data += "&age=" + this.getAge();							// 사용자의 나이
		data += "&sdk_version=" + Utils.encodeUrl(this.getSDKVersion());	// SDK Version
		if (isSessionChanged || this.userDeviceURI == null || this.userDeviceURI.length() <= 0){
			this.userDeviceURI = UserDevice.getUserDeviceToUri(context);
		}
		data += "&" + this.userDeviceURI;

		if (advertisingId != null && advertisingId.length() > 0){
			data += "&android_ad_id=" + Utils.encodeUrl(advertisingId);		//AdvertisingId
		}

		if (this.isTestMode()){
			data += "&tsmd=1";		//테스트 값 사용, 디버깅 용
		}

		synchronized (queueLock) {
			queue.offer(data);
        }

    	if (Utils.isNetworkConnected(context)){
    		uploadTrack();
    	}
    	
    	if(this.isLoggable()){
    		Log.v(Constants.LOG_TAG, "Goal Event: " + data);
    	}
    }
    
    /**
     * Takes a Context directly rather than a WeakReference. pkg may be null and is sent as an
     * empty value; referrer must not be null.
     */
    public void trackInstall(Context context, String applicationKey, String udid, String pkg, String referrer) {
    	if (context == null || applicationKey == null || udid == null || referrer == null ) return;
		String data = "";
		boolean isSessionChanged = false;
    	// Encoded once here, so the query below appends pkg and referrer as they are.
    	referrer = Utils.encodeUrl(referrer);
		pkg = Utils.encodeUrl(pkg == null ? "" : pkg);			//패키지 이름

		String advertisingId = this.getAdvertisingId();
		if (udid == null || udid.length() == 0){
			udid = UserDevice.getDeviceUDID(context, advertisingId);
		}

    	isSessionChanged = updateSession();

    	data = "/install?";

		data += "tm=" + Utils.getDateNow("yyyyMMddHHmmss");		
		data += "&appid=" + applicationKey;							
		data += "&udid=" + udid;									//디바이스 고유 아이디
		data += "&sid=" + sid;										//세션 아이디

		data += "&pkg=" + pkg;			//패키지 이름
		data += "&referrer=" + referrer;	//리퍼러
		data += "&net=" + Utils.encodeUrl(Utils.getNetworkStatus(context));	//네트웍 상태
		data += "&gen=" + this.getGender();							// 1:male, 2:female
		data += "&age=" + this.getAge();							// 사용자의 나이
		data += "&sdk_version=" + Utils.encodeUrl(this.getSDKVersion());	// SDK Version
		if (isSessionChanged || this.userDeviceURI == null || this.userDeviceURI.length() <= 0){
			this.userDeviceURI = UserDevice.getUserDeviceToUri(context);
		}
		data += "&" + this.userDeviceURI;

		if (advertisingId != null && advertisingId.length() > 0){
			data += "&android_ad_id=" + Utils.encodeUrl(advertisingId);		//AdvertisingId
		}

		if (this.isTestMode()){
			data += "&tsmd=1";		//테스트 값 사용, 디버깅 용
		}

		synchronized (queueLock) {
			queue.offer(data);
        }

    	if (Utils.isNetworkConnected(context)){
    		uploadTrack();
    	}
    	
    	if(this.isLoggable()){
    		Log.v(Constants.LOG_TAG, "Install: " + data);
    	}
    }
    

	/**
	 * Schedules an immediate drain unless one is already running. Entries queued during a running
	 * drain are picked up by that drain's loop.
	 */
	private void uploadTrack(){	
		if (isUploading) return;
		scheduler.schedule(new UploadTrackRunnable(), 0, TimeUnit.SECONDS);
	}

	/**
	 * Drains the queue one entry at a time on the scheduler thread until it finds the queue empty.
	 */
	private static class UploadTrackRunnable implements Runnable {
		public UploadTrackRunnable() {
		}

		@Override
		public void run() {
			// Returns before setting isUploading, so an empty queue never leaves the flag set.
			if (queue.isEmpty()) return;
			isUploading = true;
			while(true){
				String data;
				synchronized (queueLock) {
					// peek, not poll: the entry stays at the head while it is being sent.
					data = queue.peek();
					if (data == null){
						isUploading = false;
						break;
					}
				}
				TryUpload tryUpload = new TryUpload();
				boolean result = tryUpload.upload(data);
				if (result){
					Log.v(Constants.LOG_TAG,String.format("Track complete : %s ", data));
				}else{
					Log.v(Constants.LOG_TAG,String.format("Track fail : %s ", data));
				}
				synchronized (queueLock) {
					// Removed whether or not the upload succeeded, so an entry that fails all its
					// retries is dropped and only logged.
					queue.poll();
				}
			}
		}
	}

	
	/**
	 * 상태 코드가 200이 아닌경우 재전송을 시도한다.
	 * (최대 30회 시도함)
	 */
	private static class TryUpload {
		/**
		 * Attempts remaining for one string; each TryUpload object is used for a single upload
		 * call.
		 */
		private int numberOfTriesLeft;

		public TryUpload(){
			this(Constants.DEFAULT_RETRIES);
		}
		
		public TryUpload(int numberOfRetries){
			this.numberOfTriesLeft = numberOfRetries;
		}
		
		public boolean canTryUpload(){
			if (this.numberOfTriesLeft > 0) return true;
			return false;
		}
		
		/**
		 * Sends data with GET, retrying after a non-200 status or an exception. With 3 tries: the
		 * count drops to 2, 1 and then 0 over three failures, with 300 ms sleeps between them, and
		 * after the third failure canTryUpload is false, so the method returns false after three
		 * attempts.
		 */
		public boolean upload(String data) {
			if (data == null) return false;
			while(true){
				HttpURLConnection conn = null;
				try {
					// Decremented before the request, so the constructor value is the total number
					// of attempts, not extra retries.
					this.numberOfTriesLeft--;
					// data already starts with a path such as "/track?", so it is appended
					// directly to the server URL.
					URL url = new URL(Constants.SERVER_URL + data);
					conn = (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(Constants.HTTP_SOCKET_TIMEOUT);
					conn.setReadTimeout(Constants.HTTP_SOCKET_TIMEOUT);
					conn.setUseCaches(false);
					conn.setRequestMethod("GET");
					// getResponseCode sends the request and waits for the reply, within the
					// connect and read timeouts set above.
					int statusCode = conn.getResponseCode();
					if (statusCode == HttpURLConnection.HTTP_OK){
						return true;
					}else{
						Log.v(Constants.LOG_TAG, "HttpURLConnection Error Code : " + statusCode);
						if (!canTryUpload()){
							break;
						}
					}
				} catch (Exception e) {
					Log.v(Constants.LOG_TAG, "Upload Error : " + e);
					if (!canTryUpload()){
						break;
					}
				} finally {
					// Runs on success, failure and exception alike, so each attempt releases its
					// own connection before the next one opens.
					if (conn != null){
						conn.disconnect();
					}
				}
				// An interrupt during the pause stops retrying, and upload returns false.
				try {
					//wait
					Thread.sleep(300);
				} catch (InterruptedException e) {
					break;
				}
			}
			return false;
		}

	}
	
	
}
