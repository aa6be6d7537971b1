/* Replacement for the cloud SDK's AVUser: rows of _User, login against the in-process store (Server)
 * and the current user, whose id is kept in the app's SharedPreferences. */
package com.avos.avoscloud;

import java.util.Map;

public class AVUser extends AVObject {
    static AVUser current;

    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        if (password != null) {
            put("password", password);
        }
    }

    /** Errors: 200 no username, 201 no password, 202 username taken. Logs the new user in. */
    public void signUpInBackground(final SignUpCallback callback) {
        Server.background(() -> {
            save();
            data.remove("password");
            setCurrent(this);
            return null;
        }, (r, e) -> callback.done(e));
    }

    /** Checks the old password (error 210 when wrong). */
    public void updatePasswordInBackground(final String oldPassword, final String newPassword,
            final UpdatePasswordCallback callback) {
        Server.background(() -> {
            Server.updatePassword(getObjectId(), oldPassword, newPassword);
            return null;
        }, (r, e) -> callback.done(e));
    }

    /** Errors: 210 wrong password, 211 unknown user. */
    public static AVUser logIn(String username, String password) throws AVException {
        return logIn(username, password, null);
    }

    public static <T extends AVUser> void logInInBackground(final String username, final String password,
            LogInCallback<T> callback, final Class<T> cls) {
        Server.background(() -> cls.cast(logIn(username, password, cls)), callback::done);
    }

    private static AVUser logIn(String username, String password, Class<?> cls) throws AVException {
        Map<String, Object> row = Server.logIn(username, password);
        AVUser user = (AVUser) create(cls, "_User");
        user.apply(row);
        setCurrent(user);
        return user;
    }

    public static synchronized void logOut() {
        current = null;
        Server.prefs().edit().remove("currentUser").commit();
    }

    private static synchronized void setCurrent(AVUser user) {
        current = user;
        Server.prefs().edit().putString("currentUser", user.getObjectId()).commit();
    }

    public static AVUser getCurrentUser() {
        return getCurrentUser(AVUser.class);
    }

    /** The same instance on every call until logOut (replaced once if it is not yet a cls). */
    public static synchronized <T extends AVUser> T getCurrentUser(Class<T> cls) {
        if (current == null) {
            String id = Server.prefs().getString("currentUser", null);
            Map<String, Object> row = id == null ? null : Server.get("_User", id);
            if (row != null) {
                current = (AVUser) create(null, "_User");
                current.apply(row);
            }
        }
        if (current != null && !cls.isInstance(current)) {
            current = convert(current, cls);
        }
        return cls.cast(current);
    }

    public static <T extends AVUser> T cast(AVUser user, Class<T> cls) {
        return convert(user, cls);
    }

    public static <T extends AVUser> AVQuery<T> getUserQuery(Class<T> cls) {
        return getQuery(cls);
    }
}
