package app.callback;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/**
 * Lets Back go up one forum level inside a forum root (browse or topic tab) before it leaves the screen.
 */
public class BrowseRootCallback {
    private final MainActivity mainActivity;
    private final Fragment rootFragment;

    public BrowseRootCallback(MainActivity mainActivity, Fragment rootFragment) {
        this.mainActivity = mainActivity;
        this.rootFragment = rootFragment;
    }

    /** Pops the forum root's own back stack; false when it is showing its first level or is not in view. */
    public boolean onBackPressed() {
        if (mainActivity.isFinishing() || !rootFragment.isResumed()
                || rootFragment.getChildFragmentManager().getBackStackEntryCount() == 0) {
            return false;
        }
        rootFragment.getChildFragmentManager().popBackStack();
        return true;
    }
}
