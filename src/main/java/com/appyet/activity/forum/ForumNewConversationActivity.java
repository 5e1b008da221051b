/*
 * Screen for starting a private conversation. On submit it takes the recipients, subject and text
 * fields. It splits the recipients at commas and passes the forum helper's newConversation call to
 * submit with result code 1.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.roznama.records.R;

import java.util.Arrays;

/** Starts a conversation with the given user names; returns 1 once it is sent. */
public class ForumNewConversationActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_forum_new_conversation, getString(R.string.forum_new_conversation));
        findViewById(R.id.forum_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null from filled means no submission. Otherwise f[0], f[1] and f[2] are used
                // as recipients, subject and text, in the order the ids are passed.
                final String[] f = filled(R.id.forum_recipients, R.id.forum_subject, R.id.forum_text);
                if (f != null) {
                    // The pattern also removes whitespace around each comma, so "a , b,c" becomes
                    // [a, b, c].
                    submit(() -> appContext.forumHelper.newConversation(moduleId,
                            Arrays.asList(f[0].split("\\s*,\\s*")), f[1], f[2]), 1);
                }
            }
        });
    }
}
