/*
 * Wraps the private "SEIMSP" preferences file for the whole process, storing every string value
 * encrypted through AESUtil and decrypting it on read, so callers such as SEIMSdkHelper work with
 * plain text only.
 */
package com.solveren.im.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class AppSharedPreferences {
	private static AppSharedPreferences appSharedPreferences;
	private SharedPreferences sharedPreferences;
	
	private AppSharedPreferences(Context context) {
		this.sharedPreferences = context.getSharedPreferences("SEIMSP", Context.MODE_PRIVATE);
	}
	
	public static AppSharedPreferences getInstance(Context context) {
		// Lazy singleton: only the first caller's context opens the preferences file, and later
		// contexts are ignored.
		if(appSharedPreferences == null) {
			appSharedPreferences = new AppSharedPreferences(context);
		}
		return appSharedPreferences;
	}
	 
	public String get(String key) {
		if(sharedPreferences == null) {
			return "";
		}
		String result = sharedPreferences.getString(key, "");
		// A missing key and a stored empty string both yield "" without calling decryption.
		if(!TextUtils.isEmpty(result)) {
			return AESUtil.decryptPassword(result);
		}
		return "";
	}
	
	public void set(String key, String value) {
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();  
			editor.putString(key, AESUtil.encryptPassword(value));
			editor.commit();
		}
	}
	
	public void remove(String... key) {
		SharedPreferences.Editor editor;
		// Each key gets its own editor and synchronous commit, so removing n keys means n separate
		// writes.
		for (String k : key) {
			editor = sharedPreferences.edit();  
			editor.remove(k).commit();
		}
	}
}
