package app.feed.widget;

/** A child screen that may handle the host's Up/back action itself. */
public interface HostCallbacks {
    boolean isHostActionHandled();

    void onHostAction();
}
