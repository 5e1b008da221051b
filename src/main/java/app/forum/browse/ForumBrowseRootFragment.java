/*
 * Hosts the forum browsing stack for one module. It inflates the frame that holds the stack,
 * places the first ForumBrowseFragment into it through its child fragment manager, and nested
 * fragments push further levels onto the same child back stack. onResume hands the host
 * MainActivity a BrowseRootCallback built around this fragment.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.roznama.records.R;

import app.callback.BrowseRootCallback;
import app.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
    public long moduleId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // ModuleId must be in the arguments; it is read here so the posted runnable can pass it
        // on.
        moduleId = bundle.getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Posting with zero delay defers the transaction until the current lifecycle call
            // returns; the isAdded check drops it if the fragment was removed meanwhile.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    // A fragment restored under this tag is kept, so the first level is created
                    // only once.
                    Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                    if (fragment == null) {
                        // Create new fragment to be placed in the root frame
                        fragment = new ForumBrowseFragment();

                        // Pass the module id to the fragment as an argument
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        fragment.setArguments(args);

                        // Retained so its fields, including a finished load task, survive activity
                        // recreation.
                        fragment.setRetainInstance(true);

                        // Put the fragment into the root frame
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        // No back stack entry is added, so this first level is the bottom of the
                        // stack.
                        transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            MainActivity mainActivity = (MainActivity) getActivity();
            // Registered again on each resume.
            mainActivity.setFragmentCallback(new BrowseRootCallback(mainActivity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
