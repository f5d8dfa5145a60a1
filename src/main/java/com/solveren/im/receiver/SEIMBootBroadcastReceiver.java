/*
 * Handles two system broadcasts for the IM SDK. On boot completion it logs in again with the user
 * name and password stored as SDK properties, and logs the result from the login callback. On a
 * connectivity change with a network available, it checks by class name whether SEIMService is
 * running and only logs the outcome.
 */
package com.solveren.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.SEIMSdkHelper;

public class SEIMBootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Auto-login runs only while the SDK reports a logged-out state; otherwise the boot
			// event is ignored.
			if(SEIMSdk.getInstance().isLogout()) {
				String userId = SEIMSdk.getInstance().getProperty("loginUserName");
				String pwd = SEIMSdk.getInstance().getProperty("loginPwd");
				SEIMSdk.getInstance().login(userId, pwd, new SEIMSdk.SEIMLoginStatusListener() {
					@Override
					public void response(ErrorCode code) {
						String resultMsg = code.getMessage();
						if (code == ErrorCode.SUCCESS) {
							Log4j.debug("~~~~~~~~~~ SEIMBootBroadcastReceiver auto login success  ~~~~~~~~~~");
						} else {
							Log4j.debug("~~~~~~~~~~ SEIMBootBroadcastReceiver auto login fail info=" + resultMsg);
						}
					}
				});
			}
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			int status = SEIMSdkHelper.getNetworkState(context);
			// Wi-Fi or mobile results from getNetworkState pass this check; only NETWORN_NONE (0)
			// skips the service check.
			if (status != SEIMSdkHelper.NETWORN_NONE) {
				String serviceClassName = SEIMService.class.getName();
				Log4j.debug("~~~~~~~~~~ serviceClassName=" + serviceClassName);
				if(!SEIMSdkHelper.isServiceRunning(context, serviceClassName)) {
					Log4j.debug("~~~~~~~~~~ service not running");
				} else {
					Log4j.debug("~~~~~~~~~~ service running");
				}
			}
		}
	}

}
