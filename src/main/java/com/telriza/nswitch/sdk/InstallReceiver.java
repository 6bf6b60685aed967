/*
 * Handles the Play Store install-referrer broadcast. It stores the decoded referrer and the
 * install time, then reads the app id and an optional forwarding receiver class from manifest
 * meta-data and passes the broadcast on to that receiver. Finally it reports the install to
 * NSWTrackManager once a device id can be built. If no advertising id is stored yet, it runs
 * GetAndroidAdIdCommand and, acting as that command's listener, retries until an id appears or the
 * attempts run out. State is kept in fields because the asynchronous callback needs the context,
 * app id, package and referrer captured in onReceive.
 */
package com.telriza.nswitch.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public final class InstallReceiver extends BroadcastReceiver implements ThreadCommand.OnCommandCompletedListener {
    Context ctxt = null;
    Intent intent = null;
    NSWTrackManager manager = null;
    String udid = null;
    String pkg = null;
    String referrer = null;
    String appId = null;
    String receiverClassPath = null;

    String receiverName = null;
    /**
     * Index of the first colon in the app id meta-data value, or -1 when there is none.
     */
    int pos = -1;

    /**
     * Attempt budget for advertising-id lookups. It is decremented before each launch, so starting
     * from 5 the command runs at most five times before tracking goes ahead without an id.
     */
    int tryCommandCount = 5;

    @Override
    public void onReceive(Context context, Intent intent) {

        // handles only install referrer broadcasts
        if (Constants.INSTALL_REFERRER_ACTION.equals(intent.getAction())) {
            ctxt = context;
            this.intent = intent;
            manager = NSWTrackManager.getInstance();

            pkg = context.getPackageName();

            if (intent.hasExtra("referrer")) {
                referrer = intent.getStringExtra("referrer");
            }


            // A missing extra becomes an empty string, so decoding, trimming and storing below
            // never see null.
            if (referrer == null) referrer = "";

            // un-encode referrer in case it was encoded
            referrer = Utils.decodeUrl(referrer).trim();

            Log.v(Constants.LOG_TAG, "Install Referrer Received: " + referrer);

            PrefsManager.writePrefs(context, Constants.PREFS_INSTALL_REFERRER, referrer);
            // Milliseconds are divided by 1000.0 and truncated by the cast, so for example
            // 12345678 ms is stored as "12345".
            PrefsManager.writePrefs(context, Constants.PREFS_INSTALL_TIME, String.valueOf((long) (System.currentTimeMillis() / 1000.0)));

            try {
                PackageManager pm = context.getPackageManager();
                // Both flags are needed: GET_RECEIVERS fills info.receivers, and GET_META_DATA
                // fills each receiver's metaData.
                PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA);

                // If the app declares no receivers, info.receivers is null and the resulting
                // NullPointerException is caught below, which ends the scan.
                for (int i =0 ; i < info.receivers.length; i++) {
                    receiverName = info.receivers[i].name;

                    // Only receivers whose class name contains the SDK package are searched for
                    // meta-data.
                    if (receiverName != null && receiverName.indexOf(Constants.SDK_PACKAGE_NAME) != -1) {
                        if (appId == null) {
                            // toString lets non-string meta-data values work too. A missing key
                            // yields null here, and the resulting NullPointerException aborts the
                            // loop into the catch below.
                            appId = info.receivers[i].metaData.get("com.telriza.nswitch.sdk.AppId").toString();
                            if (appId != null && appId.length() > 0) {
                                // Everything up to and including the first colon is dropped, then
                                // the rest is trimmed; for example "app: 42 " becomes "42".
                                // Without a colon the value is kept untrimmed.
                                pos = appId.indexOf(":");
                                if (pos != -1) {
                                    appId = appId.substring(pos+1);
                                    appId = appId.trim();
                                }
                            }
                        }
                        if (receiverClassPath == null)
                            receiverClassPath = info.receivers[i].metaData.get("com.telriza.nswitch.sdk.ForwardInstallReceiver").toString();
                    }

                    // Stops scanning as soon as both values are found, so the first matching
                    // receiver that supplies each value wins.
                    if (appId != null && receiverClassPath != null)
                        break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(Constants.LOG_TAG, "(1)Failed to load meta-data, NameNotFound: " + e.getMessage());
            } catch (NullPointerException e) {
                Log.e(Constants.LOG_TAG, "(1)Failed to load meta-data, NullPointer: " + e.getMessage());
            } catch (Exception e) {
                Log.e(Constants.LOG_TAG, "(1)Failed to load meta-data : " + e.getMessage());
            }

            // Falls back to application-level meta-data for whichever value the receiver scan left
            // unset.
            if (appId == null || receiverClassPath == null) {
                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    // metaData is null when the application element declares none; the
                    // NullPointerException is caught and both values stay as they were.
                    Bundle bundle = ai.metaData;

                    if (appId == null) {
                        appId = bundle.getString("com.telriza.nswitch.sdk.AppId");

                        if (appId != null && appId.length() > 0) {
                            pos = appId.indexOf(":");
                            if (pos != -1) {
                                appId = appId.substring(pos+1);
                                appId = appId.trim();
                            }
                        }
                    }

                    if (receiverClassPath == null)
                        receiverClassPath = bundle.getString("com.telriza.nswitch.sdk.ForwardInstallReceiver");
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(Constants.LOG_TAG, "(2)Failed to load meta-data, NameNotFound: " + e.getMessage());
                } catch (NullPointerException e) {
                    Log.e(Constants.LOG_TAG, "(2)Failed to load meta-data, NullPointer: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, "(2)Failed to load meta-data : " + e.getMessage());
                }
            }

            // forward receiver
            if (receiverClassPath != null && receiverClassPath.length() > 0) {
                try {
                    Class forwardClass = Class.forName(receiverClassPath);
                    BroadcastReceiver forwardReceiver = (BroadcastReceiver)forwardClass.newInstance();
                    forwardReceiver.onReceive(context, intent);
                } catch (ClassNotFoundException e) {
                    Log.e(Constants.LOG_TAG, "Fail to broadcasting, ClassNotFound: " + e.getMessage());
                } catch (IllegalAccessException e) {
                    Log.e(Constants.LOG_TAG, "Fail to broadcasting, IllegalAccess: " + e.getMessage());
                } catch (InstantiationException e) {
                    Log.e(Constants.LOG_TAG, "Fail to broadcasting, Instantiation: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, "Fail to broadcasting : " + e.getMessage());
                }
            }

            // prepare UDID(safely GAID)
            String adid = PrefsManager.readPrefs(context, Constants.PREFS_ADVERTISING_ID);
            // With an advertising id already stored, the install is tracked right away on this
            // thread; otherwise the lookup runs asynchronously.
            if (adid != null && adid.length() != 0) {
                udid = UserDevice.getDeviceUDID(ctxt, adid);
                // send InstallReferrer
                completeTrackInstall();
            } else {
                if (ctxt != null)
                    setAdvertisingIdCommand();
            }
        }
    }

    public void setAdvertisingIdCommand() {
        tryCommandCount--;

        // get ADID first
        GetAndroidAdIdCommand command = new GetAndroidAdIdCommand(ctxt);
        // Registering this receiver as the listener routes the command's completion back to
        // onCommandCompleted.
        command.setOnCommandResult(this);
        command.execute();
    }

    @Override
    public void onCommandCompleted(com.telriza.nswitch.sdk.ThreadCommand command) {
        // Success is judged by reading the stored preference, which GetAndroidAdIdCommand writes
        // only when the lookup succeeds, rather than by the command's errorCode.
        String adid = PrefsManager.readPrefs(ctxt, Constants.PREFS_ADVERTISING_ID);

        if (adid != null && adid.length() != 0) {
            udid = UserDevice.getDeviceUDID(ctxt, adid);
            completeTrackInstall();
        } else if (tryCommandCount > 0) {
            setAdvertisingIdCommand();
        } else {
            // retries used up, continue without an advertising id
            udid = UserDevice.getDeviceUDID(ctxt, adid);
            completeTrackInstall();
        }
    }

    public void completeTrackInstall() {
        // All four values must be present. Otherwise each missing one is logged separately and
        // nothing is sent, since manager and ctxt are set only in onReceive.
        if (manager != null && ctxt != null && appId != null && udid != null) {
            manager.trackInstall(ctxt, appId, udid, pkg, referrer);
        } else {
            if (manager == null) {
                Log.v(Constants.LOG_TAG, "Failed to trackInstall, InavlidManager.");
            }
            if (ctxt == null) {
                Log.v(Constants.LOG_TAG, "Failed to trackInstall, InvalidContext.");
            }
            if (appId == null) {
                Log.v(Constants.LOG_TAG, "Failed to trackInstall, NotFoundAppID.");
            }
            if (udid == null) {
                Log.v(Constants.LOG_TAG, "Failed to trackInstall InvalidUserInfo.");

            }
        }
    }
}
