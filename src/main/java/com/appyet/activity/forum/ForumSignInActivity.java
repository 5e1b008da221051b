/*
 * Sign-in screen. When filled returns both the user name and password, submit runs the forum
 * helper's signIn call off the click handler and finishes with RESULT_OK. Only a result whose
 * success flag is set causes both values to be saved in the credential store for this module. The
 * result is returned to submit in either case.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.roznama.records.R;

import app.forum.helper.ForumHelper;

/** Signs in to the forum of ARG_MODULE_ID and keeps the user name and password on success. */
public class ForumSignInActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_forum_sign_in, getString(R.string.forum_sign_in));
        findViewById(R.id.forum_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] f = filled(R.id.forum_user_name, R.id.forum_password);
                if (f != null) {
                    submit(() -> {
                        ForumHelper.ActionResult result = appContext.forumHelper.signIn(moduleId, f[0], f[1]);
                        // Credentials are written only after a successful sign-in. A failed
                        // attempt leaves any earlier stored values as they were.
                        if (result.success) {
                            appContext.credentialStore.setCredentials(moduleId, f[0], f[1]);
                        }
                        return result;
                    }, RESULT_OK);
                }
            }
        });
    }
}
