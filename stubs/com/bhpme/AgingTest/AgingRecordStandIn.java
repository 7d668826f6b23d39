/*
 * Stand-in for the aging test app (com.bhpme.AgingTest), another program on the phone. The
 * launcher broadcasts update_aging_record_action after it rewrites the record data on a first
 * launch; the aging app answers with agui.finish.update.data, which closes the launcher's dialog.
 */
package com.bhpme.AgingTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AgingRecordStandIn extends BroadcastReceiver {
    public static final String ACTION_UPDATE = "update_aging_record_action";
    public static final String ACTION_FINISHED = "agui.finish.update.data";

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent(ACTION_FINISHED));
    }
}
