/*
 * Reads every phone number from the device contacts, keeps the ones that are 11 characters long
 * after stripping dashes, spaces and "+86", and turns them into MD5 hex strings. getPhoneContacts
 * does the one query and the filtering. Each public encoder calls it afresh and hashes the stored
 * number: one wraps each hash in a UserContact for the current user, and the other collects the
 * bare hashes into a JSON array.
 */
package com.teltevia.friend.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.alibaba.fastjson.JSONArray;
import com.teltevia.friend.model.User;
import com.teltevia.friend.model.UserContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactUtils {

	/**
	 * Looks up "data1", which is the value of Phone.NUMBER, so it reads the cleaned number that
	 * getPhoneContacts stored. The display name is not used, and User.getCurrentUser is called
	 * once per contact.
	 */
	public static List<UserContact> getEncryptedContacts(Context context) {
		List<HashMap<String, String>> contacts = getPhoneContacts(context);
		List<UserContact> userContacts = new ArrayList<UserContact>();
		for (int i = 0; i < contacts.size(); i++) {
			HashMap<String, String> contact = contacts.get(i);
			UserContact userContact = new UserContact(
					User.getCurrentUser(User.class),
					StringUtils.getMd5Hash(contact.get("data1")));
			userContacts.add(userContact);
		}
		return userContacts;
	}
	
	/**
	 * Gives the same hashes as getEncryptedContacts, in provider order; an empty contact list
	 * yields an empty array.
	 */
	public static JSONArray getEncryptedPhonesJSONArray(Context context) {
		List<HashMap<String, String>> contacts = getPhoneContacts(context);
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < contacts.size(); i++) {
			String md5 = StringUtils.getMd5Hash(contacts.get(i).get("data1"));
			jsonArray.add(md5);
		}
		return jsonArray;
	}
	
	/**
	 * 获取手机联系人中长度为11位的号码
	 */
	public static List<HashMap<String, String>> getPhoneContacts(Context context) {
		List<HashMap<String, String>> contacts = new ArrayList<HashMap<String, String>>();
		// 获取手机联系人
		String[] PROJECTION = new String[] { Phone.NUMBER,
				Phone.DISPLAY_NAME, };
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(Phone.CONTENT_URI, PROJECTION, null, null, null);
		// No cursor or no rows gives an empty list, and an existing cursor is closed before
		// returning.
		if (null == c || !c.moveToFirst()) {
			if (c != null) {
				c.close();
			}
			return contacts;
		}

		do {
			HashMap<String, String> contact = new HashMap<String, String>();

			// Cleanup example: "+86 123-4567-8901" loses the dashes, then "+86", then the spaces,
			// leaving "12345678901".
			contact.put(
					Phone.NUMBER,
					c.getString(c.getColumnIndex(Phone.NUMBER))
							.replace("-", "").replace("+86", "")
							.replace(" ", ""));
			contact.put(Phone.DISPLAY_NAME,
					c.getString(c.getColumnIndex(Phone.DISPLAY_NAME)));

			// Only results of exactly 11 characters are kept; anything else, such as a number with
			// another country prefix, is dropped. Duplicate numbers are not merged.
			if (contact.get(Phone.NUMBER).length() == 11) {
				contacts.add(contact);
			}
		} while (c.moveToNext());
		c.close();
		
		return contacts;
	}
}
