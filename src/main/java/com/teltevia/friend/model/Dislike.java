package com.teltevia.friend.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 只是个标记
 */
@AVClassName("Dislike")
public class Dislike extends AVObject {

}
