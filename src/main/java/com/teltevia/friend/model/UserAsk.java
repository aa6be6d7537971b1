/*
 * Models a response record tied to a UserMatch, stored as "match_obj", and to a user, stored as
 * "user_obj". It holds a result stored as an int and read through the Result enum. getUserMatch
 * returns null instead of throwing when the pointer cannot be read. Only the match and the result
 * have setters here.
 */
package com.teltevia.friend.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * UserAsk 友人们的意见
 *
 */
@AVClassName("UserAsk")
public class UserAsk extends AVObject {
    public UserMatch getUserMatch() {
        UserMatch userMatch = null;
        try {
            userMatch = getAVObject("match_obj", UserMatch.class);
        } catch (Exception _e) {

        }
        return userMatch;
    }

    public void setUserMatch(UserMatch userMatch) {
        put("match_obj", userMatch);
    }

    public User getUser() {
        return getAVUser("user_obj", User.class);
    }

    public Result getResult() {
        return Result.valueOf(getInt("result"));
    }

    public void setResult(Result result) {
        put("result", result.value());
    }

    /**
     * Ints map 0 to Agree, 1 to Reject and 2 to Ignore; any other value, such as 9, reads as
     * Ignore.
     */
    public enum Result {
        Agree(0), Reject(1), Ignore(2);
        private int value = 1;
        private Result(int value) {
            this.value = value;
        }
        public static Result valueOf(int value) { // 手写的从int到enum的转换函数
            switch (value) {
                case 0:
                    return Agree;
                case 1:
                    return Reject;
                case 2:
                    return Ignore;
                default:
                    return Ignore;
            }
        }

        public int value() {
            return this.value;
        }
    }

}
