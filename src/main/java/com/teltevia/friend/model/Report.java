/*
 * Cloud-stored report by one user about another user, with its type saved as an int from 0 to 5
 * and mapped to ReportType.
 */
package com.teltevia.friend.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("Report")
public class Report extends AVObject {

    public Report() {
        super();
    }

    public Report(User user, User bad_user) {
        super();
        this.setUser(user);
        this.setBadUser(bad_user);
    }

    /**
     * The constants are named only by their numbers; value() gives the int saved in "type".
     */
    public enum ReportType {
        _0(0), _1(1), _2(2), _3(3), _4(4), _5(5);

        private int value = 0;

        ReportType(int value) {
            this.value = value;
        }

        /**
         * Overloads the enum's String valueOf. The ints 1 to 5 map to their matching constants,
         * and any other int, such as 0, -1 or 6, gives _0, so this method never throws.
         */
        public static ReportType valueOf(int value) {
            switch (value) {
                case 1:
                    return ReportType._1;
                case 2:
                    return ReportType._2;
                case 3:
                    return ReportType._3;
                case 4:
                    return ReportType._4;
                case 5:
                    return ReportType._5;
                default:
                    return ReportType._0;
            }
        }

        public int value() {
            return this.value;
        }
    }

    public ReportType getReportType() {
        try {
            return ReportType.valueOf(this.getInt("type"));
        } catch (IllegalArgumentException e) {

        }
        return ReportType._0;
    }

    public void setReportType(ReportType type) {
        this.put("type", type.value());
    }

    /**
     * No cache: the bad user is resolved through getAVUser on every call.
     */
    public User getBadUser() {
        return this.getAVUser("bad_user", User.class);
    }

    public void setBadUser(User user) {
        this.put("bad_user", user);
    }

    public User getUser() {
        return this.getAVUser("user", User.class);
    }

    public void setUser(User user) {
        this.put("user", user);
    }
}
