package app.feed.ui;

import androidx.fragment.app.Fragment;

/**
 * A screen that embeds an article list; the list hides the app bar search field inside it.
 */
public class EmbeddedFeedFragment extends Fragment {
}
