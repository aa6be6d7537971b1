/*
 * Local ActiveAndroid table storing a phone_md5 string and a display name per row; saving and
 * querying go through the inherited Model methods.
 */
package com.teltevia.friend.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "ContactBackup")
public class ContactBackup extends Model {

    @Column(name = "phone_md5")
    private String phone_md5;

    @Column(name = "display_name")
    private String display_name;

    public String getPhoneMD5() {
        return this.phone_md5;
    }

    public void setPhoneMD5(String phone_md5) {
        this.phone_md5 = phone_md5;
    }

    public String getDisplayName() {
        return this.display_name;
    }

    public void setDisplayName(String display_name) {
        this.display_name = display_name;
    }

}
