package com.teltevia.friend.model;

import android.os.Build;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.teltevia.friend.AppConfig;

@AVClassName("UserInfo")
public class UserInfo extends AVObject {

	/**
	 * Left empty for rows read from the cloud, so their stored values are not overwritten.
	 */
	public UserInfo() {
	}

	/**
	 * A new row starts with the given user, the app id as device, a login count of 1, the OS
	 * name, the SDK level as a string, the version code and the device model.
	 */
	public UserInfo(User user) {
		this.setUser(user);
		this.setDevice(AppConfig.getAppId());
		this.setLoginCount(1L);
		this.setOs("android");
		this.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));
		this.setVersion(AppConfig.getPackageInfo().versionCode);
		this.setModel(Build.MODEL);
	}

	public User getUser() {
		return getAVUser("user_obj", User.class);
	}

	public void setUser(User obj) {
		put("user_obj", obj);
	}

	public String getDevice() {
		return getString("device");
	}

	public void setDevice(String obj) {
		put("device", obj);
	}

	public long getLoginCount() {
		return getLong("login_count");
	}

	public void setLoginCount(long obj) {
		put("login_count", obj);
	}

	public String getOs() {
		return getString("os");
	}

	public void setOs(String obj) {
		put("os", obj);
	}

	public String getOsVersion() {
		return getString("os_version");
	}

	public void setOsVersion(String obj) {
		put("os_version", obj);
	}

	public int getVersion() {
		return getInt("version");
	}

	public void setVersion(int obj) {
		put("version", obj);
	}

	public String getModel() {
		return getString("model");
	}

	public void setModel(String obj) {
		put("model", obj);
	}
}
