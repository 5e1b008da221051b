/*
 * Receives each broadcast that a CallbackBroadcastReceiver is given.
 */
package app.feed.receiver;

import android.content.Intent;

public interface BroadcastCallback {
    void onBroadcastReceived(Intent intent);
}
