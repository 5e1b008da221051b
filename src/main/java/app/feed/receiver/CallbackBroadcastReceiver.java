/*
 * Hands every received broadcast's intent to the callback given at construction; registering the
 * receiver is left to the caller.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackBroadcastReceiver extends BroadcastReceiver {
    private final BroadcastCallback callback;

    public CallbackBroadcastReceiver(BroadcastCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onBroadcastReceived(intent);
    }
}
