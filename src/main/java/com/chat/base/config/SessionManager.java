/*
 * Keeps the signed-in user for the whole process in one shared instance: callers store a UserInfo,
 * and getUid and getNickname return its fields, or empty strings while no user is set.
 */
package com.chat.base.config;

public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    private UserInfo userInfo;

    public static class UserInfo {
        public final String uid;
        public final String name;

        public UserInfo(String uid, String name) {
            this.uid = uid;
            this.name = name;
        }
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getUid() {
        return userInfo == null ? "" : userInfo.uid;
    }

    public String getNickname() {
        return userInfo == null ? "" : userInfo.name;
    }
}
