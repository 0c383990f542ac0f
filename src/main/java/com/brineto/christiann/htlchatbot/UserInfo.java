/*
 * Wraps one UserClass in a package-visible field with no getter.
 */
package com.brineto.christiann.htlchatbot;

public class UserInfo {
    UserClass userClass;

    public UserInfo() {
    }

    public UserInfo(UserClass userClass) {
        this.userClass = userClass;
    }
}
