package app.callback;

import com.appyet.activity.MainActivity;

import app.forum.browse.ForumBrowseRootFragment;

/**
 * Lets Back go up one forum level inside the forum root before it leaves the screen.
 */
public class BrowseRootCallback {
    private final MainActivity mainActivity;
    private final ForumBrowseRootFragment rootFragment;

    public BrowseRootCallback(MainActivity mainActivity, ForumBrowseRootFragment rootFragment) {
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
