package com.appyet.activity.forum;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.roznama.records.R;

import java.util.concurrent.Callable;

import app.forum.helper.ForumHelper;
import app.helper.AsyncLoadTask;
import app.util.ColorUtils;
import app.util.ErrorLogger;

/** What the forum screens share: the toolbar, the module id, the error line and the submit task. */
abstract class ForumActivity extends AppCompatActivity {
    ApplicationContext appContext;
    long moduleId;
    TextView errorView;

    void setUp(int layoutRes, CharSequence title) {
        setContentView(layoutRes);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        try {
            String color = appContext.themeManager.getThemeConfig().ActionBarBgColor;
            toolbar.setBackgroundColor(Color.parseColor(color));
            toolbar.setTitleTextColor(ColorUtils.getForegroundColor(color));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        errorView = (TextView) findViewById(R.id.forum_error);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** The fields' texts as typed, or null with the error shown when one is empty or blank. */
    String[] filled(int... ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = ((EditText) findViewById(ids[i])).getText().toString();
            if (texts[i].trim().isEmpty()) {
                errorView.setText(R.string.forum_fill_in_all);
                return null;
            }
        }
        return texts;
    }

    /** Runs the forum call off the main thread: finishes with resultCode on success, else shows the error. */
    void submit(final Callable<ForumHelper.ActionResult> call, final int resultCode) {
        errorView.setText("");
        new AsyncLoadTask<Void, Void, ForumHelper.ActionResult>() {
            @Override
            public ForumHelper.ActionResult doInBackground(Void... params) {
                try {
                    return call.call();
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ForumHelper.ActionResult result) {
                if (result != null && result.success) {
                    setResult(resultCode);
                    finish();
                } else {
                    errorView.setText(result != null && !TextUtils.isEmpty(result.errorMessage)
                            ? result.errorMessage : getString(R.string.standard_error_message));
                }
            }
        }.execute();
    }
}
