/*
 * Empty activity; all its behavior comes from BaseActivity.
 */
package com.teltevia.friend.ui;

public class RequestAskActivity extends BaseActivity {
}
