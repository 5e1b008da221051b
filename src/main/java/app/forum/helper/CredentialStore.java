/*
 * Stores one user name and password per forum module in the private "forum_credentials"
 * preferences, under the keys "user_" and "password_" followed by the module id. The getters
 * return null when nothing is stored. setCredentials writes both keys in one edit with apply(),
 * which saves in the background.
 */
package app.forum.helper;

import android.content.Context;
import android.content.SharedPreferences;

import app.forum.model.ForumModule;

/** The user name and password of each forum module, kept in SharedPreferences. */
public class CredentialStore {
    private final SharedPreferences prefs;

    public CredentialStore(Context context) {
        prefs = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumModule module) {
        return prefs.getString("user_" + module.moduleId, null);
    }

    public String getPassword(ForumModule module) {
        return prefs.getString("password_" + module.moduleId, null);
    }

    public void setCredentials(long moduleId, String userName, String password) {
        prefs.edit().putString("user_" + moduleId, userName)
                .putString("password_" + moduleId, password).apply();
    }
}
