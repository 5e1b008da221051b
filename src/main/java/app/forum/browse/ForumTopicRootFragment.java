package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import com.appyet.activity.MainActivity;
import com.roznama.records.R;

import app.callback.BrowseRootCallback;

/**
 * The root of a topic tab (and of the search screen): inflates forum_browse_root and puts a
 * ForumTopicFragment, given this fragment's arguments, into forum_browse_root_frame, where the
 * forum screens it opens replace one another.
 */
public class ForumTopicRootFragment extends Fragment {
    public static final String ARG_MODULE_ID = "ARG_MODULE_ID";
    public static final String ARG_DISPLAY_MODE = "ARG_DISPLAY_MODE";
    public static final String ARG_SEARCH_QUERY = "ARG_SEARCH_QUERY";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(new Bundle(getArguments()));
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_browse_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    /** Back goes up one forum screen inside this tab first, as in the forum root. */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setFragmentCallback(new BrowseRootCallback(mainActivity, this));
        }
    }
}
