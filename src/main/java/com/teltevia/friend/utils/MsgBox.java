/*
 * Shows alert dialogs with a message, an optional title and a fixed button layout. Every shorter
 * show overload fills in defaults and delegates to the seven-argument form. That form replaces
 * null listeners with do-nothing ones, skips blank text, maps the chosen layout to positive,
 * neutral and negative buttons, and shows the dialog at once.
 */
package com.teltevia.friend.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.teltevia.friend.R;

/**
 * 消息提示框
 */
public class MsgBox {

	/**
	 * Chooses which buttons appear and which of the three listeners each one uses, as mapped in
	 * the seven-argument show.
	 */
	public enum Buttons {
		AbortRetryIgnore, OK, OKCancel, RetryCancel, YesNo, YesNoCancel
	}

	/**
	 * 显示提示信息
	 * 
	 * @param activity
	 * @param msg
	 */
	public static void show(Activity activity, String msg) {
		// A single OK button with no title; tapping it runs a do-nothing listener.
		show(activity, msg, null, MsgBox.Buttons.OK, null, null, null);
	}

	/**
	 * 显示提示信息
	 * 
	 * @param activity
	 * @param msg
	 * @param listener1
	 */
	public static void show(Activity activity, String msg, DialogInterface.OnClickListener listener1) {
		show(activity, msg, null, MsgBox.Buttons.OK, listener1, null, null);
	}

	/**
	 * 显示提示信息
	 * 
	 * @param activity
	 * @param msg
	 * @param title
	 */
	public static void show(Activity activity, String msg, String title) {
		show(activity, msg, title, MsgBox.Buttons.OK, null, null, null);
	}

	/**
	 * 显示提示信息
	 * 
	 * @param activity
	 * @param msg
	 * @param title
	 * @param listener1
	 */
	public static void show(Activity activity, String msg, String title, DialogInterface.OnClickListener listener1) {
		show(activity, msg, title, MsgBox.Buttons.OK, listener1, null, null);
	}

	/**
	 * 显示提示信息
	 * 
	 * @param activity
	 * @param msg
	 * @param listener1
	 * @param listener2
	 */
	public static void show(Activity activity, String msg, DialogInterface.OnClickListener listener1,
			DialogInterface.OnClickListener listener2) {
		// Passing two listeners picks the YesNo layout: listener1 goes on Yes and listener2 on No.
		show(activity, msg, null, MsgBox.Buttons.YesNo, listener1, listener2, null);
	}

	/**
	 * 显示提示信息
	 * 
	 * @param activity
	 * @param msg
	 * @param title
	 * @param buttons
	 * @param listener1
	 * @param listener2
	 */
	public static void show(Activity activity, String msg, String title, MsgBox.Buttons buttons,
			DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
		// For OKCancel and RetryCancel the cancel button takes listener3, which this overload
		// leaves null, so listener2 is not attached in those layouts.
		show(activity, msg, title, buttons, listener1, listener2, null);
	}

	/**
	 * 显示提示信息
	 * 
	 * @param activity
	 * @param msg
	 * @param title
	 * @param buttons
	 * @param listener1
	 * @param listener2
	 * @param listener3
	 */
	public static void show(Activity activity, String msg, String title, MsgBox.Buttons buttons,
			DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2,
			DialogInterface.OnClickListener listener3) {
		// Null listeners become no-op listeners, so every button set below gets a listener object.
		if (null == listener1) {
			listener1 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
		}
		if (null == listener2) {
			listener2 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
		}
		if (null == listener3) {
			listener3 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
		}
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		// Null, empty or whitespace-only text leaves the message or title unset.
		if ((null != msg) && (msg.trim().length() > 0))
			b.setMessage(msg);
		if ((null != title) && (title.trim().length() > 0))
			b.setTitle(title);

		// listener1 always goes to the positive button. listener2 goes to the neutral button for
		// AbortRetryIgnore and YesNoCancel and to the negative button for YesNo. listener3 goes to
		// the negative button for AbortRetryIgnore, OKCancel, RetryCancel and YesNoCancel.
		switch (buttons) {
		case AbortRetryIgnore:
			b.setPositiveButton(R.string.abort, listener1);
			b.setNeutralButton(R.string.retry, listener2);
			b.setNegativeButton(R.string.ignore, listener3);
			break;
		case OK:
			b.setPositiveButton(R.string.ok, listener1);
			break;
		case OKCancel:
			b.setPositiveButton(R.string.ok, listener1);
			b.setNegativeButton(R.string.cancel, listener3);
			break;
		case RetryCancel:
			b.setPositiveButton(R.string.retry, listener1);
			b.setNegativeButton(R.string.cancel, listener3);
			break;
		case YesNo:
			b.setPositiveButton(R.string.yes, listener1);
			b.setNegativeButton(R.string.no, listener2);
			break;
		case YesNoCancel:
			b.setPositiveButton(R.string.yes, listener1);
			b.setNeutralButton(R.string.no, listener2);
			b.setNegativeButton(R.string.cancel, listener3);
			break;
		}
		// Builds and shows the dialog at once; no handle to it is returned to the caller.
		b.create().show();
	}
}
