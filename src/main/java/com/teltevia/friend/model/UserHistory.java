/*
 * Declares the UserHistory cloud class, with no fields of its own.
 */
package com.teltevia.friend.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("UserHistory")
public class UserHistory extends AVObject {

}
