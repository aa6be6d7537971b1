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

	public void setUser(User user) {
		put("user_obj", user);
	}

	public String getDevice() {
		return getString("device");
	}

	public void setDevice(String device) {
		put("device", device);
	}

	public long getLoginCount() {
		return getLong("login_count");
	}

	public void setLoginCount(long loginCount) {
		put("login_count", loginCount);
	}

	public String getOs() {
		return getString("os");
	}

	public void setOs(String os) {
		put("os", os);
	}

	public String getOsVersion() {
		return getString("os_version");
	}

	public void setOsVersion(String osVersion) {
		put("os_version", osVersion);
	}

	public int getVersion() {
		return getInt("version");
	}

	public void setVersion(int version) {
		put("version", version);
	}

	public String getModel() {
		return getString("model");
	}

	public void setModel(String model) {
		put("model", model);
	}
}
