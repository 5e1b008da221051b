/*
 * Screen for posting a new topic in the forum named by the ARG_FORUM_ID extra. Once filled returns
 * the subject and text, submit runs the forum helper's newTopic call with result code
 * RESULT_FIRST_USER.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.roznama.records.R;

/** Posts a new topic in ARG_FORUM_ID; returns RESULT_FIRST_USER once it is posted. */
public class ForumNewTopicActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_forum_new_topic, getString(R.string.forum_new_topic));
        // The extra is read once, in onCreate, and captured by the click listener. If it is
        // absent, forumId is null and is passed to newTopic unchanged.
        final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        findViewById(R.id.forum_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] f = filled(R.id.forum_subject, R.id.forum_text);
                if (f != null) {
                    submit(() -> appContext.forumHelper.newTopic(moduleId, forumId, f[0], f[1]), RESULT_FIRST_USER);
                }
            }
        });
    }
}
