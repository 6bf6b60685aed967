package com.telriza.nswitch.sdk;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The public interface to the SDK. The tracking itself is delegated to the NSWTrackManager singleton object.
 */
public class NSWTracker {

	/** 
	 * Reference to the Context upon which this NSWTracker object was created 
	 */
	private WeakReference<Context> ctxtRef = null;

	/** The appId string for this NSWTracker object */
	private String appId = null;
	/** The User Device Identifier string (from Google Advertising ID) for this NSWTracker object */
	private String udid = null;
	/** Tracks whether the installation has been recorded */
	private boolean isInstalled = false;
	
    /** Retry count per segment while the install record is missing */
	private int installCheck[] = new int[Constants.IDX_TRACK_MAX];
    /** Count when Google Advertising ID is null */
	private int advertisingIdCheck[] = new int[Constants.IDX_GAID_MAX];
	

	/** Scheduler for handling tracking calls in a separate worker thread */
	private final static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);


	/**
	 * Constructs a new NSWTracker object for the specific Android Context and application ID
	 * 
	 * @param context Context associated with this object
	 * @param appId Application ID for this object
	 */
	public NSWTracker(Context context, String appId) {

		// Only a weak reference is kept, so the tracker does not hold the Context alive. Every
		// later ctxtRef.get() may return null.
		this.ctxtRef = new WeakReference<Context>(context);
		this.appId = appId;
		this.isInstalled = false;
        // Counter slots are indexed by track type: 0 visit, 1 event, 2 purchase, 4 conversion.
        // Slot 3 is never used by the shown callers.
        for (int i=0; i<Constants.IDX_TRACK_MAX; i++) installCheck[i] = 0;
        for (int i=0; i<Constants.IDX_GAID_MAX; i++) advertisingIdCheck[i] = 0;

		// 환경 변수 읽기
		String temp = PrefsManager.readPrefs(context, Constants.PREFS_INSTALL_TIME);
		// A non-empty "IRT_" value means the install was already recorded, so the runnables skip
		// their install wait. readPrefs gives "" for an absent key and null on error.
		if (temp != null && temp.length() > 0) {
			this.isInstalled = true;
		}

		temp = PrefsManager.readPrefs(context, Constants.PREFS_GENDER);
		if (temp != null && temp.length()>0) {
			// The stored value comes from setGenderMale or setGenderFemale ("1" or "2") and
			// setAge. Integer.parseInt throws NumberFormatException on anything else.
			NSWTrackManager.getInstance().setGender(Integer.parseInt(temp));
		}

		temp = PrefsManager.readPrefs(context, Constants.PREFS_AGE);
		if (temp != null && temp.length()>0) {
			NSWTrackManager.getInstance().setAge(Integer.parseInt(temp));
		}

		// 구글 Advertising ID 확인.
		temp = PrefsManager.readPrefs(context, Constants.PREFS_ADVERTISING_ID);
		// A cached advertising ID yields the udid at once. Otherwise a background lookup starts,
		// and udid stays null until isInitialized derives it.
		if (temp != null && temp.length() > 0) {
			NSWTrackManager.getInstance().setAdvertisingId(temp);
			this.udid = UserDevice.getDeviceUDID(context, temp);
		}
		else {
			setAdvertisingID(context);
		}
	}

	/**
	 * 트랙매니저 객체 얻기.
	 */
	public NSWTrackManager getTrackManager() {
		return NSWTrackManager.getInstance();
	}
	
	/**
	 * 초기화 되었는지 파악.
	 */
	private boolean isInitialized() {
		
		// Returns false only when the reference or appId is null. A cleared weak reference still
		// counts as initialized, and readPrefs then returns null.
		if (this.ctxtRef==null || this.appId==null) return false;

		String temp = PrefsManager.readPrefs(this.ctxtRef.get(), Constants.PREFS_ADVERTISING_ID);
		// udid is derived as soon as the advertising ID shows up in prefs. Without one it becomes
		// "", so tracking calls never pass a null udid.
		if ((this.udid==null || this.udid.length()==0) && temp!=null && temp.length()>0) {
			this.udid = UserDevice.getDeviceUDID(this.ctxtRef.get(), temp);
		}
		else if (this.udid==null) {
			this.udid = "";
		}

		return true;
	}

	/**
	 * 연령 설정.
	 * @param age 연령
	 */
	public void setAge(int age) {
		// The manager is updated even when the Context is gone; only persisting the value is
		// skipped.
		NSWTrackManager.getInstance().setAge(age);
		if (this.ctxtRef==null) return;

		Context ctxt = this.ctxtRef.get();
		if (ctxt==null) return;
		PrefsManager.writePrefs(ctxt, Constants.PREFS_AGE, String.valueOf(age));
	}

	/**
	 * 성별 Male 설정.
	 */
	public void setGenderMale() {
		NSWTrackManager.getInstance().setGenderMale();
		if (this.ctxtRef==null) return;

		Context ctxt = this.ctxtRef.get();
		if (ctxt==null) return;
		PrefsManager.writePrefs(ctxt, Constants.PREFS_GENDER, "1");
	}

	/**
	 * 성별 Female 설정.
	 */
	public void setGenderFemale() {
		NSWTrackManager.getInstance().setGenderFemale();
		if (this.ctxtRef==null) return;

		Context ctxt = this.ctxtRef.get();
		if (ctxt==null) return;
		PrefsManager.writePrefs(ctxt, Constants.PREFS_GENDER, "2");
	}
	
	/**
	 * Google Advertising ID 설정.
	 * @param context Context
	 */
	private void setAdvertisingID(Context context) {
		if (context==null) return;
		
		final GetAndroidAdIdCommand	command = new GetAndroidAdIdCommand(context);
		command.execute();
	}
	
	/**
	 * 세션 시간 설정.
	 * @param seconds 세션 시간
	 */
	public void setSessionExpirationTime(long seconds) {
		NSWTrackManager.getInstance().setSessionExpirationTime(seconds);
	}

	/**
	 * 새로운 세션의 시작을 정의한다.
	 */
	public void initSession() {
		NSWTrackManager.getInstance().initSession();
	}

	/**
	 * 정기 방문 체크 트래킹.
	 */
	public void track() {
		if (this.isInitialized()==true) {
			// The delay is 0 seconds only when the install is recorded and the manager reports an
			// advertising ID. Otherwise it is 1 second, which paces the retry loop in
			// HandleTrackRunnable.
			scheduler.schedule(new HandleTrackRunnable(this, null, Constants.IDX_TRACK_START), this.isInstalled==true ? NSWTrackManager.getInstance().getHasAdvertisingId()==true ? 0 : 1 : 1, TimeUnit.SECONDS);
		}
		else {
			if (this.isLoggable()==true) Log.e(Constants.LOG_TAG, "track start failed.");
		}
	}
	
	/**
	 * 정기 트래킹.
	 * @param segment 세그먼트 이름
	 */
	public void track(String segment) {
		
		if (this.isInitialized()==true) {
			// An empty segment is normalized to null before scheduling.
			if (segment==null || segment.length()<=0) segment = null;
			scheduler.schedule(new HandleTrackRunnable(this, segment, Constants.IDX_TRACK_START), this.isInstalled==true ? NSWTrackManager.getInstance().getHasAdvertisingId()==true ? 0 : 1 : 1, TimeUnit.SECONDS);
		}
		else {
			if (this.isLoggable()==true) Log.e(Constants.LOG_TAG, "track start failed.");
		}
	}
	
	/**
	 * 구매시 트래킹.
	 * @param product 구매한 제품
	 * @param price 가격
	 * @param currency 통화
	 */
	public void trackPurchaseEvent(String product, double price, String currency) {
		
		if (this.isInitialized()==true) {
			// Purchases use slot 2 of both counter arrays.
			scheduler.schedule(new HandleTrackPurchaseRunnable(this, product, price, currency), this.isInstalled==true ? NSWTrackManager.getInstance().getHasAdvertisingId()==true ? 0 : 1 : 1, TimeUnit.SECONDS);
		}
		else {
			if (this.isLoggable()==true) Log.e(Constants.LOG_TAG, "track purchase event failed.");
		}
	}
	
	/**
	 * 세그먼트 트래킹.
	 * @param segment 세그먼트 이름
	 */
	public void trackEvent(String segment) {
		
		if (this.isInitialized()==true) {
			
			// Index 1 selects the event call and the event slot of both counters.
			scheduler.schedule(new HandleTrackRunnable(this, segment, Constants.IDX_TRACK_EVENT), this.isInstalled==true ? NSWTrackManager.getInstance().getHasAdvertisingId()==true ? 0 : 1 : 1, TimeUnit.SECONDS);
		}
		else {
			if (this.isLoggable()==true) Log.e(Constants.LOG_TAG, "track event failed.");
		}
	}
	
	/**
	 * 전환 이벤트 트래킹.
	 * @param segment 세그먼트 이름
	 */
	public void trackConversion(String segment) {
		
		if (this.isInitialized()==true) {
			
			// Index 4 selects the conversion, which is sent through trackGoal with 2.
			scheduler.schedule(new HandleTrackRunnable(this, segment, Constants.IDX_TRACK_CONVERSION), this.isInstalled==true ? NSWTrackManager.getInstance().getHasAdvertisingId()==true ? 0 : 1 : 1, TimeUnit.SECONDS);
		}
		else {
			if (this.isLoggable()==true) Log.e(Constants.LOG_TAG, "track conversion failed.");
		}
	}

	/**
	 * 로깅 정책 파악.
	 * @return 로깅 여부 
	 */
	private boolean isLoggable() {
		return NSWTrackManager.getInstance().isLoggable();
	}

	/**
	 * Test 모드 설정.
	 * @param test Test 여부 
	 */
	public void setTestMode(boolean test) {
		NSWTrackManager.getInstance().setTestMode(test);
	}
			
	/**
	 * Tracking 파라메터를 처리하고 설치여부 파악.
	 */
	private static class HandleTrackRunnable implements Runnable {

		/**
		 * The weak reference means a pending retry does not keep the tracker alive. If the tracker
		 * is collected, the run does nothing.
		 */
		private WeakReference<NSWTracker>	ref = null;
		private String	name = null;
		private int		idx = -1;

		/**
		 * Constructs a runnable for the specified tracker.
		 * 
		 * @param tracker Tracker
		 * @param action Action String
		 * @param trackIdx Track Index
		 */
		public HandleTrackRunnable(NSWTracker tracker, String action, int trackIdx) {
			
			this.ref = new WeakReference<NSWTracker>(tracker);
			this.name = action;
			this.idx = trackIdx;
		}

		/**
		 * Retries until the install record and advertising ID are available, then sends the tracking call.
		 */
		@Override
		public void run() {

			NSWTracker tracker = this.ref.get();
			if (tracker==null) return;
			// idx indexes installCheck, which has 5 slots. Values outside 0..4 are dropped.
			if (this.idx<0 || this.idx>=Constants.IDX_TRACK_MAX) return;

			// This is the first stage of the wait. Each pass rereads "IRT_" and bumps the counter
			// for this index on a miss. Re-entering the public method schedules the next pass 1
			// second later, so the wait is at most 30 passes.
			if (tracker.isInstalled==false && tracker.installCheck[this.idx]<Constants.INSTALL_CHECK_RETRY) {
				Log.d(Constants.LOG_TAG, "Referrer is null");
				tracker.isInstalled = tracker.readInstalled(this.idx);
				switch(this.idx) {
					
					case Constants.IDX_TRACK_START:
						tracker.track(this.name);
						break;
					case Constants.IDX_TRACK_EVENT:
						tracker.trackEvent(this.name);
						break;
					case Constants.IDX_TRACK_CONVERSION:
						tracker.trackConversion(this.name);
						break;
				}
			}
            else if (NSWTrackManager.getInstance().getHasAdvertisingId() == false && tracker.advertisingIdCheck[this.idx]<Constants.GAID_CHECK_RETRY) {
                tracker.readHasAdvertisingId(this.idx);
                Log.d(Constants.LOG_TAG,"Google Advertising ID is null");
                switch (this.idx) {

                    case Constants.IDX_TRACK_START:
                        tracker.track(this.name);
                        break;
                    case Constants.IDX_TRACK_EVENT:
                        tracker.trackEvent(this.name);
                        break;
                    case Constants.IDX_TRACK_CONVERSION:
                        tracker.trackConversion(this.name);
                        break;
                }
            } else {
				
				// The call is sent once the install record is present or 30 retries are spent, and
				// once the ID is present or 10 rechecks are spent.
				switch(this.idx) {
				
					case Constants.IDX_TRACK_START:
						NSWTrackManager.getInstance().track(tracker.ctxtRef, tracker.appId, tracker.udid, this.name);
						break;
					case Constants.IDX_TRACK_EVENT:
						NSWTrackManager.getInstance().trackEvent(tracker.ctxtRef, tracker.appId, tracker.udid, this.name);
						break;
					case Constants.IDX_TRACK_CONVERSION:
						NSWTrackManager.getInstance().trackGoal(tracker.ctxtRef, tracker.appId, tracker.udid, this.name, 2);
						break;
				}
				// The first send records the install itself. Later runs and new trackers then skip
				// the install wait.
				if (tracker.isInstalled==false) {
					tracker.writeInstalled();
					tracker.isInstalled = true;	
				}
			}
		}
	}
	
	/**
	 * Tracking 파라메터를 처리하고 설치여부 파악.
	 */
	private static class HandleTrackPurchaseRunnable implements Runnable {

		private WeakReference<NSWTracker>	ref = null;
		private String	name = null;
		private String	currency = null;
		private double	price = 0;

		/**
		 * Constructs a runnable for the specified tracker.
		 * 
		 * @param tracker Tracker
		 * @param product Product String
		 * @param price Price
		 * @param currency Currency String 
		 */
		public HandleTrackPurchaseRunnable(NSWTracker tracker, String product, double price, String currency) {
			
			this.ref = new WeakReference<NSWTracker>(tracker);
			this.name = product;
			this.currency = currency;
			this.price = price;
		}

		/**
		 * Retries until the install record and advertising ID are available, then sends the purchase tracking call.
		 */
		@Override
		public void run() {

			NSWTracker tracker = this.ref.get();
			if (tracker==null) return;

            // This uses the same two-stage wait as HandleTrackRunnable, counted in slot 2 of both
            // arrays.
            if (tracker.isInstalled==false && tracker.installCheck[Constants.IDX_TRACK_PURCHASE]<Constants.INSTALL_CHECK_RETRY) {

                tracker.isInstalled = tracker.readInstalled(Constants.IDX_TRACK_PURCHASE);
				tracker.trackPurchaseEvent(this.name, this.price, this.currency);
			}
            else if (NSWTrackManager.getInstance().getHasAdvertisingId() == false && tracker.advertisingIdCheck[Constants.IDX_TRACK_PURCHASE]<Constants.GAID_CHECK_RETRY) {
                tracker.readHasAdvertisingId(Constants.IDX_TRACK_PURCHASE);
                Log.d(Constants.LOG_TAG,"Google Advertising ID is null");
                tracker.trackPurchaseEvent(this.name, this.price, this.currency);
            } else {
				
				NSWTrackManager.getInstance().trackPurchaseEvent(tracker.ctxtRef, tracker.appId, tracker.udid, this.name, this.price, this.currency);
				if (tracker.isInstalled==false) {
					tracker.writeInstalled();
					tracker.isInstalled = true;	
				}
			}
		}
	}

	/**
	 * 설치 여부 파악.
	 * @param idx Segment Index
	 */
	private boolean readInstalled(int idx) {

		// Any non-empty stored value counts as installed. A miss bumps the counter for idx, and an
		// idx outside 0..4 is ignored.
		String temp = PrefsManager.readPrefs(this.ctxtRef.get(), Constants.PREFS_INSTALL_TIME);
			
		if (temp !=null && temp .length() > 0) {
			return true;
		}
		else {
			if (idx>=0 && idx<Constants.IDX_TRACK_MAX) {
				this.installCheck[idx]++;	
			}
		}
		
		return false;
	}

	/**
	 * 설치 되었음을 기록.
	 */
	private void writeInstalled() {
		
		// Stored as whole seconds, e.g. 1700000000123 ms becomes "1700000000".
		long curTime = (long) (System.currentTimeMillis() / 1000.0);
		PrefsManager.writePrefs(this.ctxtRef.get(), Constants.PREFS_INSTALL_TIME, String.valueOf(curTime));
	}

	/**
	 * 구글 Advertising ID 설정되었음을 기록.
	 * @param idx Segment Index
	 */
	private boolean readHasAdvertisingId(int idx) {

		String temp = PrefsManager.readPrefs(this.ctxtRef.get(), Constants.PREFS_ADVERTISING_ID);

		// On success the stored ID is pushed to the manager. The caller ignores the return value
		// and relies on the manager's flag instead.
		if (temp != null && temp.length() > 0) {
			NSWTrackManager.getInstance().setAdvertisingId(temp);
			return true;

		}else {
            // advertisingIdCheck has 6 slots, so its bound differs from readInstalled's.
            if (idx>=0 && idx<Constants.IDX_GAID_MAX) {
                this.advertisingIdCheck[idx]++;
            }
        }
		
		return false;
	}
}
